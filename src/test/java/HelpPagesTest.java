import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** On a 240 px high screen, where the help text has twice linesPerPage lines, paging still reaches its last line. */
public class HelpPagesTest {

    @Test
    public void helpPagesReachTheLastLine() throws Exception {
        GameCanvas canvas = Phone.startTestLimp("--resizableDevice", "176", "240").open();
        Phone.mainMenu(canvas);
        Phone.pressAction(canvas, Canvas.RIGHT);
        Phone.pressAction(canvas, Canvas.RIGHT);
        Phone.pressAction(canvas, Canvas.FIRE);
        Phone.Screen page = Phone.paint(canvas);
        for (int i = 0; i < 4; i++) {
            page = Phone.pressAction(canvas, Canvas.RIGHT);
        }
        assertTrue(page.shows("Çıkış: Programı kapatır."));
    }
}
