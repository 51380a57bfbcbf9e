/*
 * Checks ArabicText two ways: wrapLines on a hand-built code point array, and drawText into a
 * recording Phone.Screen. In the drawText checks, the x of each glyph image drawn is compared with
 * textWidth to prove that the Arabic question mark and semicolon move the pen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** ArabicText, the Arabic version's text renderer: its line breaks and its punctuation. */
public class ArabicTextTest {

    private static final int BEH = 0xFE8F;

    @Test
    public void wrapLinesBreaksAtEachNewlineOfABlankLine() {
        // The two newlines in a row give an empty line between 'a' and 'b'. The trailing 0 shows
        // up in no line, and width 100 leaves room for no other break.
        int[][] lines = new ArabicText().wrapLines(new int[] {'a', '\n', '\n', 'b', 0}, 100);
        assertArrayEquals(new int[][] {{'a'}, {}, {'b'}}, lines);
    }

    /**
     * Draws at x 100 with the given horizontal anchor, and returns the images recorded in the
     * screen's current colour, in drawing order.
     */
    private static List<Phone.Screen.Drawn> images(ArabicText text, int[] shaped, int anchor) {
        Phone.Screen screen = new Phone.Screen();
        text.drawText(screen, shaped, 100, 0, Graphics.TOP | anchor);
        return screen.shapes("#image", screen.getColor());
    }

    @Test
    public void arabicQuestionMarkAndSemicolonTakeTheirAdvance() throws Exception {
        Phone.startTestLimp();
        ArabicText text = new ArabicText();
        // Puts a blank 300 by 300 image into the private currentImage field so drawText has an
        // image to draw from; startTestLimp must run first so MicroEmulator can create it.
        Field atlas = ArabicText.class.getDeclaredField("currentImage");
        atlas.setAccessible(true);
        atlas.set(text, Image.createImage(300, 300));
        for (int mark : new int[] {0x061F, 0x061B}) {
            List<Phone.Screen.Drawn> drawn = images(text, new int[] {BEH, mark, BEH}, Graphics.RIGHT);
            // Right-anchored, glyphs advance leftwards: the third image's x must equal the first's
            // minus the width of beh plus the mark.
            assertEquals(drawn.get(0).x - text.textWidth(new int[] {BEH, mark}), drawn.get(2).x);
            int alone = images(text, new int[] {BEH}, Graphics.LEFT).get(0).x;
            // Left-anchored, appending the mark must shift the beh's x right by exactly the mark's
            // width.
            assertEquals(alone + text.textWidth(new int[] {mark}), images(text, new int[] {BEH, mark}, Graphics.LEFT).get(0).x);
        }
    }
}
