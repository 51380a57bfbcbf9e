/*
 * Checks that pauseApp stops the GameCanvas frame-loop thread, and that a later startApp keeps
 * Limp's main screen object and starts a fresh loop. The midlet is started through Limp's own path
 * on the display's event thread. A latch keeps the event thread busy so queued work stays pending
 * until the assertions are done, and releasing it lets the MIDlet end.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseStopsTheFrameLoopAndResumeReturnsThroughTheCheck() throws Exception {
        final TestLimp midlet = Phone.startTestLimp();
        final Display display = Display.getDisplay(midlet);
        final CountDownLatch endAdClosed = new CountDownLatch(1);
        // Start as Limp does; the end ad that the check asks for then stays up until released.
        display.callSerially(new Runnable() {
            public void run() {
                midlet.startApp();
                display.callSerially(new Runnable() {
                    public void run() {
                        try {
                            endAdClosed.await();
                        } catch (InterruptedException e) {
                        }
                    }
                });
            }
        });
        Callable<Thread> frameLoop = new Callable<Thread>() {
            public Thread call() {
                return Phone.frameLoop();
            }
        };
        // Polls for up to ten seconds until some thread has GameCanvas.run on its stack.
        Thread loop = Phone.waitFor(frameLoop);
        Field mainScreen = Limp.class.getDeclaredField("mainScreen");
        mainScreen.setAccessible(true);
        Object screen = mainScreen.get(midlet);

        // join waits at most five seconds, so a loop that ignores the pause fails the assertFalse
        // instead of hanging the test.
        midlet.pauseApp();
        loop.join(5000);
        assertFalse(loop.isAlive());

        midlet.startApp();
        // Resuming must not build a new main screen; the field still holds the object read before
        // the pause.
        assertSame(screen, mainScreen.get(midlet));
        assertNotSame(loop, Phone.waitFor(frameLoop));
        endAdClosed.countDown();
        Phone.waitUntilEnded();
    }
}
