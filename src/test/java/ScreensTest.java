/*
 * Drives each GameCanvas screen on one shared TestLimp: splash, main menu, topic list, topic
 * pages, the sound setting, help and about. It also calls the helpers readResource, loadTextBundle
 * and wrapText by reflection. Each test builds a fresh GameCanvas with midlet.open, while record
 * stores persist across tests. Screens are judged from the texts, fills, outlines and images that
 * Phone.Screen recorded, with SELECTION and SCROLL_THUMB picking out the selection outline and the
 * page's scroll thumb.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each screen of GameCanvas as the user drives it, behind the licence check. */
public class ScreensTest {

    private static final String TOPICS = "< Konu Başlıkları >";
    private static final String LAST_TITLE = "Medine Ziyareti ve Mescid-i Nebevi";
    private static final int SELECTION = 15606289;
    private static final int SCROLL_THUMB = 14540253;

    /**
     * Set once for the class; every test shares this MIDlet and its record stores.
     */
    private static TestLimp midlet;

    @BeforeClass
    public static void startPhone() {
        midlet = Phone.startTestLimp();
    }

    /**
     * Returns only the last frame; with times 0 it returns null.
     */
    private static Phone.Screen press(GameCanvas canvas, int action, int times) {
        Phone.Screen screen = null;
        for (int i = 0; i < times; i++) {
            screen = Phone.pressAction(canvas, action);
        }
        return screen;
    }

    private static GameCanvas topicList() throws Exception {
        GameCanvas canvas = midlet.open();
        Phone.mainMenu(canvas);
        // FIRE on the menu's first item, the topics entry, opens the list.
        Phone.pressAction(canvas, Canvas.FIRE);
        return canvas;
    }

    private static int selectionY(Phone.Screen screen) {
        return screen.shapes("#rect", SELECTION).get(0).y;
    }

    @Test
    public void splashGivesWayToTheMainMenuWithDecodedLabels() throws Exception {
        GameCanvas canvas = midlet.open();
        Phone.Screen splash = Phone.paint(canvas);
        assertFalse(splash.shows(TOPICS));
        // The splash is recognised by a fill in colour 16048132 and by the absence of the menu
        // label.
        assertFalse(splash.shapes("#fill", 16048132).isEmpty());
        assertTrue(Phone.mainMenu(canvas).shows(TOPICS));
    }

    @Test
    public void leftAndRightCycleTheMainMenuBothWays() throws Exception {
        GameCanvas canvas = midlet.open();
        Phone.mainMenu(canvas);
        assertTrue(Phone.pressAction(canvas, Canvas.LEFT).shows("< Çıkış >"));
        assertTrue(Phone.pressAction(canvas, Canvas.RIGHT).shows(TOPICS));
        // LEFT from topics reaches exit, so the menu wraps around; the order from topics is sound,
        // then help, two steps right.
        assertTrue(press(canvas, Canvas.RIGHT, 2).shows("< Yardım >"));
    }

    @Test
    public void topicListScrollsPastTheScreenAndBack() throws Exception {
        GameCanvas canvas = topicList();
        Phone.Screen top = Phone.paint(canvas);
        assertTrue(top.shows("Hac Rehberi"));
        assertTrue(top.shows("Hac Nedir?"));
        // The first screen of the list does not reach the Medine titles, so the list must scroll
        // to show them.
        assertFalse(top.has("Medine"));
        int firstY = selectionY(top);
        assertTrue(selectionY(Phone.pressAction(canvas, Canvas.DOWN)) > firstY);

        // After ten DOWN presses in all, the first topic has scrolled off. The last title appears
        // only in wrapped pieces, one of them holding Nebevi.
        Phone.Screen end = press(canvas, Canvas.DOWN, 9);
        assertFalse(end.shows("Hac Nedir?"));
        assertTrue(end.has("Medine"));
        assertFalse("the long title is wrapped", end.shows(LAST_TITLE));
        assertTrue(end.has("Nebevi"));

        // Ten UP presses undo the ten DOWN presses, bringing back the first topic and the
        // selection outline's original y.
        Phone.Screen back = press(canvas, Canvas.UP, 10);
        assertTrue(back.shows("Hac Nedir?"));
        assertEquals(firstY, selectionY(back));

        // The right soft key leaves the list for the main menu, which again shows the topics item.
        Phone.press(canvas, Phone.SOFT_RIGHT);
        assertTrue(Phone.paint(canvas).shows(TOPICS));
    }

    @Test
    public void topicPageLoadsScrollsAndMovesBetweenTopics() throws Exception {
        GameCanvas canvas = topicList();
        Phone.paint(canvas);
        Phone.pressAction(canvas, Canvas.FIRE);
        // paintUntil waits until a body word is drawn and the loading bar is gone.
        Phone.Screen page = Phone.paintUntil(canvas, "gücü");
        assertTrue(page.shows("Hac Nedir?"));
        // At the top of a page the scroll thumb's fill sits at y 0.
        assertEquals(0, page.shapes("#fill", SCROLL_THUMB).get(0).y);

        Phone.pressAction(canvas, Canvas.DOWN);
        Phone.Screen scrolled = Phone.paint(canvas);
        // The second drawn text is followed across one DOWN: it must be drawn higher, and the
        // thumb must leave y 0.
        String line = page.texts().get(1);
        assertTrue(scrolled.find(line).y < page.find(line).y);
        assertTrue(scrolled.shapes("#fill", SCROLL_THUMB).get(0).y > 0);
        Phone.pressAction(canvas, Canvas.UP);
        // UP restores exactly the first frame's texts, so one step down and one up cancel out.
        assertEquals(page.texts(), Phone.paint(canvas).texts());

        // RIGHT on a page moves to the next topic and LEFT back to the first, each waiting for its
        // text to finish loading.
        Phone.pressAction(canvas, Canvas.RIGHT);
        assertTrue(Phone.paintUntil(canvas, "İhrama Girmek").has("mikat"));
        Phone.pressAction(canvas, Canvas.LEFT);
        Phone.paintUntil(canvas, "gücü");

        // The left soft key brings up a screen that shows Tamam.
        Phone.press(canvas, Phone.SOFT_LEFT);
        assertTrue(Phone.paint(canvas).shows("Tamam"));

        // The last title is wider than its room, so it runs as a marquee after a second.
        press(canvas, Canvas.DOWN, 10);
        Phone.pressAction(canvas, Canvas.FIRE);
        Phone.Screen marquee = Phone.paintUntil(canvas, "Uhud");
        // In the marquee frame the full title is drawn exactly twice, so counting exact matches of
        // LAST_TITLE expects 2.
        int titles = 0;
        for (String text : marquee.texts()) {
            titles += text.equals(LAST_TITLE) ? 1 : 0;
        }
        assertEquals(2, titles);
        int startX = marquee.find(LAST_TITLE).x;
        // Over a second later and two frames on, the title's x must lie left of where it started.
        Thread.sleep(1100);
        Phone.paint(canvas);
        assertTrue(Phone.paint(canvas).find(LAST_TITLE).x < startX);
    }

    /**
     * Reads record 1 of the named store as one writeUTF string; the store must already exist,
     * since the create flag is false.
     */
    private static String record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void soundSettingTogglesIsKeptAndReadAtTheNextStart() throws Exception {
        GameCanvas canvas = midlet.open();
        Phone.mainMenu(canvas);
        assertTrue(Phone.pressAction(canvas, Canvas.RIGHT).shows("< Ses: Kapalı >"));
        // Stepping onto the sound item shows it off and the 'ses' record reads false; FIRE flips
        // both.
        assertEquals("false", record("ses"));
        assertTrue(Phone.pressAction(canvas, Canvas.FIRE).shows("< Ses: Açık >"));
        assertEquals("true", record("ses"));

        // A second canvas on the same MIDlet picks up the stored value, opening with sound on;
        // turning it off rewrites the record.
        GameCanvas next = midlet.open();
        Phone.mainMenu(next);
        assertTrue(Phone.pressAction(next, Canvas.RIGHT).shows("< Ses: Açık >"));
        assertTrue(Phone.pressAction(next, Canvas.FIRE).shows("< Ses: Kapalı >"));
        assertEquals("false", record("ses"));
    }

    /**
     * The last drawn text, which on help and about pages is the page marker checked below.
     */
    private static String last(Phone.Screen screen) {
        return screen.texts().get(screen.texts().size() - 1);
    }

    @Test
    public void helpAndAboutPageThroughTheirTextsAndReturnToTheMenu() throws Exception {
        // Each row holds the RIGHT presses from topics, the page's first text, and the menu label
        // expected after returning.
        String[][] pages = {{"2", "Yardım", "< Yardım >"}, {"3", "Hakkında", "< Hakkında >"}};
        for (String[] item : pages) {
            GameCanvas canvas = midlet.open();
            Phone.mainMenu(canvas);
            press(canvas, Canvas.RIGHT, Integer.parseInt(item[0]));
            Phone.pressAction(canvas, Canvas.FIRE);
            Phone.Screen first = Phone.paint(canvas);
            assertEquals(item[1], first.texts().get(0));
            // The first page's marker has a trailing '>' and no leading '<'; after RIGHT the
            // marker starts with '<'.
            assertEquals("  o >", last(first));
            Phone.Screen second = Phone.pressAction(canvas, Canvas.RIGHT);
            assertTrue(last(second).startsWith("< o"));
            assertFalse(second.texts().get(1).equals(first.texts().get(1)));
            // LEFT from the second page redraws the first page's texts exactly.
            assertEquals(first.texts(), Phone.pressAction(canvas, Canvas.LEFT).texts());
            // FIRE on a page returns to the main menu with the same item shown.
            Phone.pressAction(canvas, Canvas.FIRE);
            assertTrue(Phone.paint(canvas).shows(item[2]));
        }
    }

    @Test
    public void resReaderGivesEachPackedFileAndNullForAnUnknownName() throws Exception {
        GameCanvas canvas = midlet.open();
        // Known names are looked up with a leading '/', and this missing one without. The miss
        // must give null both before any read and after all of them.
        assertNull(Phone.call(canvas, "readResource", "missing.txt"));
        // Every file under src/main/res must come back byte for byte from the packed archive.
        for (File file : new File("src/main/res").listFiles()) {
            assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()),
                    (byte[]) Phone.call(canvas, "readResource", "/" + file.getName()));
        }
        assertNull(Phone.call(canvas, "readResource", "missing.txt"));
    }

    @Test
    public void textBundleMapsTheUtfPairsOfUtsToTurkishLetters() throws Exception {
        GameCanvas canvas = midlet.open();
        // Non-'#' lines of dil.txt are split at the first colon into key and value. Because the
        // sizes must match, a key repeated in the file would fail the test.
        Hashtable bundle = (Hashtable) Phone.call(canvas, "loadTextBundle", "dil.txt");
        int keys = 0;
        for (String line : Files.readAllLines(new File("src/main/res/dil.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                int colon = line.indexOf(':');
                assertEquals(line.substring(colon + 1), bundle.get(line.substring(0, colon)));
                keys++;
            }
        }
        assertEquals(keys, bundle.size());
    }

    @Test
    public void wrapTextBreaksAtLiteralNewlinesAndFitsWordsToTheWidth() throws Exception {
        GameCanvas canvas = midlet.open();
        Font font = Font.getFont(32, 1, 8);
        // A null text gives one line holding a single space. The two characters backslash and n
        // break the line and are not kept in either part.
        assertArrayEquals(new String[]{" "}, (String[]) Phone.call(canvas, "wrapText", null, font, 100));
        assertArrayEquals(new String[]{"bir", "iki"}, (String[]) Phone.call(canvas, "wrapText", "bir\\niki", font, 100));

        // Width 60 forces many breaks, and the long word cannot fit on any line.
        String text = "Tavaf Kabe'nin çevresinde yedi kez dönmektir ve uzuuuuuuuuuuuuuuuuuuuun bir kelime";
        String[] lines = (String[]) Phone.call(canvas, "wrapText", text, font, 60);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            joined.append(line);
            // A line may exceed 60 only when it holds a single word, spaces trimmed. Joining the
            // lines must rebuild the text, so no space is lost at a break.
            assertTrue(line, font.stringWidth(line) <= 60 || line.trim().indexOf(' ') < 0);
        }
        assertEquals(text, joined.toString());
        assertTrue(lines.length > 4);
    }
}
