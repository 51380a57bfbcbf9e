/*
 * Stand-in for the Vserv ad service, which is not rebuilt here: it shows no ad.
 * The start "ad" closes at once and starts the main app; the end "ad" closes at
 * once and ends the MIDlet. Both close on the event thread, after the call that
 * asked for them has returned, as the real ad's close command would.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class VservManager implements Runnable {

    public static boolean startMainApp = false;

    private MIDlet midlet;
    private boolean atEnd;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        Display.getDisplay(midlet).callSerially(this);
    }

    public void showAtEnd() {
        atEnd = true;
        Display.getDisplay(midlet).callSerially(this);
    }

    public void run() {
        if (atEnd) {
            midlet.notifyDestroyed();
        } else {
            startMainApp = true;
            ((Limp) midlet).startMainApp();
        }
    }
}
