/*
 * Boots MicroEmulator headless inside the JUnit JVM, then acts on a GameCanvas directly by calling
 * keyPressed, paint and keyReleased on the test thread. Each paint goes into a fresh Screen that
 * draws into an offscreen image and records every string, rectangle and image with its position
 * and colour. Tests assert on that record, and waitFor is the shared polling loop for threads,
 * pages and the MIDlet's end.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/** MicroEmulator in this JVM, and the user's hands and eyes on a GameCanvas. */
final class Phone {

    /**
     * Raw key codes for the two soft keys; they are not game actions, so tests pass them to press,
     * not pressAction.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    /** Starts the phone with a MIDlet class, after any options such as --resizableDevice. */
    static void start(String... args) {
        // Loads the MIDlet with the system class loader, so tests and emulator share its classes
        // and their static fields.
        List<String> all = new ArrayList<String>(Arrays.asList("--appclassloader", "system"));
        all.addAll(Arrays.asList(args));
        Headless.main(all.toArray(new String[0]));
    }

    /** Starts the phone on TestLimp, stopped behind the licence check. */
    static TestLimp startTestLimp(String... options) {
        // Options first, the MIDlet class name last; with no options this is just TestLimp.
        String[] args = Arrays.copyOf(options, options.length + 1);
        args[options.length] = "TestLimp";
        start(args);
        // Set by the first TestLimp.startApp in this JVM, so this is that first instance.
        return TestLimp.midlet;
    }

    /** Waits until the MIDlet has ended and MicroEmulator is back in its MIDlet list. */
    static void waitUntilEnded() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
            }
        });
    }

    /** The thread running GameCanvas's frame loop, or null. */
    static Thread frameLoop() {
        // Found by stack content rather than name: any thread with a GameCanvas.run frame anywhere
        // on its stack counts, and if several do, whichever the map yields first is returned.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Polls every 20 ms until the condition returns neither null nor Boolean.FALSE, and hands back
     * that value. After ten seconds it fails the test, so the final return only satisfies the
     * compiler.
     */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    /**
     * One frame, painted synchronously on the caller's thread into a new Screen that holds nothing
     * else.
     */
    static Screen paint(GameCanvas canvas) {
        Screen screen = new Screen();
        canvas.paint(screen);
        return screen;
    }

    /** Presses and releases a key around one frame. */
    static Screen press(GameCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        // The frame is painted while the key is down, and the returned Screen is that frame, not
        // one after the release.
        Screen screen = paint(canvas);
        canvas.keyReleased(keyCode);
        return screen;
    }

    static Screen pressAction(GameCanvas canvas, int gameAction) {
        return press(canvas, canvas.getKeyCode(gameAction));
    }

    /** Shows the splash until the main menu opens, and returns the menu's first frame. */
    static Screen mainMenu(GameCanvas canvas) throws Exception {
        paint(canvas);
        paint(canvas);
        Thread.sleep(1100);
        paint(canvas);
        return paint(canvas);
    }

    /** Waits until a frame shows a text that holds the fragment, and no topic loading bar. */
    static Screen paintUntil(final GameCanvas canvas, final String fragment) throws Exception {
        return waitFor(new Callable<Screen>() {
            public Screen call() {
                Screen screen = paint(canvas);
                // Colour 16711680 marks the loading bar. While any fill of it is drawn, or the
                // fragment is absent, null makes waitFor paint again.
                return screen.has(fragment) && screen.shapes("#fill", 16711680).isEmpty() ? screen : null;
            }
        });
    }

    /**
     * Calls the first declared method with this name whatever its parameter types, so overloads
     * are not told apart. Inherited methods are not searched, and setAccessible lets it reach
     * private ones.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A Graphics that draws into an image and keeps what was drawn. */
    static final class Screen extends Graphics {

        /**
         * One recorded call: the drawn string, or the '#fill', '#rect' or '#image' marker, with
         * its x, y and the colour then set.
         */
        static final class Drawn {
            final String text;
            final int x, y, color;

            Drawn(String text, int x, int y, int color) {
                this.text = text;
                this.x = x;
                this.y = y;
                this.color = color;
            }
        }

        /**
         * Every call is forwarded to this 400 by 1000 image, which keeps colour, font and clip so
         * the getters report real state.
         */
        private final Graphics image = Image.createImage(400, 1000).getGraphics();
        final List<Drawn> drawn = new ArrayList<Drawn>();

        boolean shows(String text) {
            return find(text) != null;
        }

        boolean has(String fragment) {
            for (String text : texts()) {
                if (text.contains(fragment)) {
                    return true;
                }
            }
            return false;
        }

        Drawn find(String text) {
            for (Drawn d : drawn) {
                if (text.equals(d.text)) {
                    return d;
                }
            }
            return null;
        }

        List<String> texts() {
            List<String> texts = new ArrayList<String>();
            for (Drawn d : drawn) {
                // Drops empty strings and the '#' shape markers, keeping drawn text in order; a
                // real text starting with '#' is dropped too.
                if (d.text.length() > 0 && !d.text.startsWith("#")) {
                    texts.add(d.text);
                }
            }
            return texts;
        }

        /** The rectangles filled or drawn in a colour, as "#fill" or "#rect", or the images, as "#image". */
        List<Drawn> shapes(String kind, int color) {
            List<Drawn> shapes = new ArrayList<Drawn>();
            for (Drawn d : drawn) {
                if (d.text.equals(kind) && d.color == color) {
                    shapes.add(d);
                }
            }
            return shapes;
        }

        public void drawString(String text, int x, int y, int anchor) {
            // The colour is captured per call, and that captured value is what shapes later
            // filters on.
            drawn.add(new Drawn(text, x, y, image.getColor()));
            image.drawString(text, x, y, anchor);
        }

        public void fillRect(int x, int y, int width, int height) {
            drawn.add(new Drawn("#fill", x, y, image.getColor()));
            image.fillRect(x, y, width, height);
        }

        public void drawRect(int x, int y, int width, int height) {
            drawn.add(new Drawn("#rect", x, y, image.getColor()));
            image.drawRect(x, y, width, height);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            drawn.add(new Drawn("#image", x, y, image.getColor()));
            image.drawImage(img, x, y, anchor);
        }

        public void setColor(int rgb) {
            image.setColor(rgb);
        }

        public int getColor() {
            return image.getColor();
        }

        public void setFont(Font font) {
            image.setFont(font);
        }

        public void setClip(int x, int y, int width, int height) {
            image.setClip(x, y, width, height);
        }

        public int getClipX() {
            return image.getClipX();
        }

        public int getClipY() {
            return image.getClipY();
        }

        public int getClipWidth() {
            return image.getClipWidth();
        }

        public int getClipHeight() {
            return image.getClipHeight();
        }
    }
}
