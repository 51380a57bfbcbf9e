/*
 * MIDlet entry point that either shows the game canvas or, while the advert manager's static
 * startMainApp flag is false, hands control to the advert manager to show a start advert. The
 * isStartInstanceRunning flag stops a repeated startApp call from launching a second start advert.
 * Both pause and destroy forward to the static GameCanvas.stop, but pause does so only after the
 * main app may start.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Limp extends MIDlet  {

    private GameCanvas mainScreen;
  

 
     static Hashtable configHashTable;

     /**
      * Creates the canvas only once and reuses it when the app resumes; start runs before the
      * canvas becomes the current display.
      */
     public final void startMainApp() {
        if (mainScreen == null) {
            mainScreen = new GameCanvas(this);
        }
        mainScreen.start();
        Display.getDisplay(this).setCurrent(mainScreen);
    }

    public final void pauseMainApp() {
        GameCanvas.stop();
    }
    public void destroyMainApp(boolean unconditional) {
        GameCanvas.stop();
    }

    /**
     * Stops the game through destroyApp before the end advert is shown, using the same
     * configuration keys as the start advert.
     */
    public final void showEndAd() {
        destroyApp(false);
        configHashTable = new Hashtable();
        configHashTable.put("appId", "YOUR_APP_ID");
        configHashTable.put("viewMandatory", "true");
        VservManager vservManager = new VservManager(this, configHashTable);
        vservManager.showAtEnd();
    }
 

 public final void pauseApp() {

            // Until the main app may start, pausing does nothing.
            if (!VservManager.startMainApp) {
                return;
            }
            pauseMainApp();
        }

    public void destroyApp(boolean unconditional) {
        destroyMainApp(unconditional);
    }
    public void constructorMainApp() {
        mainScreen = null;
    }
    /**
     * Static and only ever set to true in this class, so the start advert is launched at most once
     * while the class stays loaded.
     */
    static boolean isStartInstanceRunning;
    /*
     * If the main app may start, show it. Otherwise show the Vserv advert,
     * once per running start instance.
     */
    protected void startApp() {

        if (VservManager.startMainApp) {
            startMainApp();
        } else {
            if (isStartInstanceRunning) {
                /*
                 * A previous start instance is already running. Hence return
                 * without doing anything
                 */
                return;
            }
            isStartInstanceRunning = true;
            configHashTable = new Hashtable();
            configHashTable.put("appId", "YOUR_APP_ID");
            configHashTable.put("viewMandatory", "true");
            VservManager vservManager = new VservManager(this, configHashTable);
            vservManager.showAtStart();
        }
    }
}
