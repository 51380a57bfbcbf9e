import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startPassesTheStartAdAndEndsAtTheLicenceCheck() throws Exception {
        Phone.start("Limp");
        Phone.waitUntilEnded();
        assertTrue(VservManager.startMainApp);
        // GameCanvas.start() ran to its end: it started the frame loop after the check.
        assertNotNull(Phone.frameLoop());
    }
}
