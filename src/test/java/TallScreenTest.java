import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** On a screen where every topic fits, the topic list opens and moves without running past its topics. */
public class TallScreenTest {

    @Test
    public void topicListWhereEveryTopicFits() throws Exception {
        GameCanvas canvas = Phone.startTestLimp("--resizableDevice", "176", "600").open();
        Phone.mainMenu(canvas);
        Phone.pressAction(canvas, Canvas.FIRE);
        Phone.Screen list = Phone.paint(canvas);
        assertTrue(list.shows("Hac Nedir?") && list.has("Medine"));
        for (int i = 0; i < 11; i++) {
            Phone.pressAction(canvas, Canvas.DOWN);
        }
        for (int i = 0; i < 11; i++) {
            Phone.pressAction(canvas, Canvas.UP);
        }
        Phone.pressAction(canvas, Canvas.FIRE);
        Phone.paintUntil(canvas, "gücü");
    }
}
