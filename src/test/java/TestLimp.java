/**
 * Limp for the tests: its first start stops behind the licence check, so the tests drive
 * the GameCanvas screens themselves; any later start takes Limp's own path.
 */
public class TestLimp extends Limp {

    static TestLimp midlet;

    protected void startApp() {
        if (midlet == null) {
            midlet = this;
        } else {
            super.startApp();
        }
    }

    /** Creates the main screen as startMainApp does, without start() and its check. */
    GameCanvas open() {
        return new GameCanvas(this);
    }
}
