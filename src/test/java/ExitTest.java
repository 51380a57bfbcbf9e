/*
 * Moves the main menu left onto the exit item, fires it, and waits for the end ad to end the
 * MIDlet.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitShowsTheEndAdWhichEndsTheMidlet() throws Exception {
        GameCanvas canvas = Phone.startTestLimp().open();
        Phone.mainMenu(canvas);
        assertTrue(Phone.pressAction(canvas, Canvas.LEFT).shows("< Çıkış >"));
        Phone.pressAction(canvas, Canvas.FIRE);
        Phone.waitUntilEnded();
    }
}
