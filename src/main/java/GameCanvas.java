/*
 * A full-screen MIDP canvas that shows a splash logo, a main menu, a scrollable list of topics,
 * the text of one topic, and paged help and about screens. A render thread repaints about every 60
 * ms, and paint dispatches on the static screen id; each paint method first reacts to the keys
 * captured for that frame and then draws. Labels, topic titles and help texts come from a
 * key:value text bundle, and each topic body comes from a numbered .txt entry, all read from the
 * XOR-encrypted /RES archive. Opening a topic is split in two: openTopic marks loading and calls
 * the settings object, and loadTopic wraps the text and switches to the topic screen. The sound
 * preference is read and saved through the same AudioPlayer object that starts and stops playback.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen state, the key bitmasks and the thread reference are static, so the render thread, the
 * key callbacks and stop() all work on the same values.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * These defaults are replaced in the constructor by getWidth and getHeight; every layout value
     * is then derived from the replaced size.
     */
    public int canvasWidth = 176;
    public int canvasHeight = 220;

    private String okLabel;
    private String backLabel;
    private String titleLabel;

    private String soundItem;
    private String soundOnLabel;
    private String soundOffLabel;

    private String helpLabel;
    private String aboutLabel;

    /**
     * smallFont draws body lines, labels and list entries; largeFont draws the list heading and
     * topic titles.
     */
    private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private static Limp midlet;
    private static Thread thread = null;
    /**
     * Screen ids used by paint: 100 main menu, 200 paged info, 201 topic text, 400 topic list, 800
     * splash; any other value is reset to 800.
     */
    private static int screen;

    /**
     * Set in initLayout from the canvas height and the small font height; topic scrolling uses
     * half of it as its bottom limit.
     */
    private int linesPerPage;
    private int margin = 5;
    private int sideMargin = 10;
    private int lineGap = 1;
    private int itemGap = 10;
    /**
     * firstVisible and lastVisible are indexes into topics for the window shown on the list
     * screen; cursor is the selected topic index and stays between them.
     */
    private int firstVisible = 0;
    private int lastVisible = 0;
    private int cursor;
    /**
     * Index into visibleLines of the first wrapped line of the selected topic, where paintTopics
     * draws the highlight.
     */
    private int selectedLine;

    /**
     * All wrapped lines of the visible topics, flattened in display order.
     */
    private String[] visibleLines;
    /**
     * lineOffsets[i] is the index in visibleLines of the first line of the i-th visible topic; the
     * extra last entry holds the total line count, so entry i+1 marks where topic i ends.
     */
    private int[] lineOffsets;
    /**
     * Temporary list of wrapped-line arrays, one per visible topic, used to build visibleLines and
     * lineOffsets.
     */
    private Vector visibleTopics;
    private Image arrow;
    private String[] topics;
    private Image icon;
    /**
     * Zero until the first splash frame stores the current time; the splash ends more than 1000 ms
     * after that.
     */
    private long timerStart = 0L;
    private Image logo;
    private Image splashImage = null;
    private String[] menuItems = null;
    /**
     * Index into menuItems of the entry shown between the arrows on the main menu.
     */
    private int selectedItem = 0;
    private String[] mainMenuItems;
    private Image background;
    /**
     * Which text the paged info screen shows: 202 rules, 203 about, 201 score, 666 no lines;
     * paintInfoPage also handles id 15.
     */
    private int infoId;
    /**
     * Zero-based page of infoLines shown by paintInfoPage, clamped to the last page index.
     */
    private int infoPage;
    private String[] infoLines = null;
    private String rulesText;
    private String aboutText;
    private static String title = null;
    /**
     * scrollBarWidth, scrollY and scrollBarHeight position the scroll thumb on the topic screen;
     * scrollIndex is the first infoLines entry drawn there.
     */
    private int scrollBarWidth;
    private int scrollY;
    private int scrollBarHeight;
    private int scrollIndex = 0;
    /**
     * Marquee state for long topic titles: titleOffset is the current pixel shift, titleWidth the
     * clip width, titleStep the pixels moved per frame (0 means no scrolling), titleScrollLength
     * the distance after which the title repeats, and titleTimer the pause timer.
     */
    private int titleOffset = 0;
    private int titleWidth = 0;
    private int titleStep = 0;
    private int titleScrollLength = 0;
    private long titleTimer = 0L;

    /**
     * Bitmasks built by keyToMask; keysHeld tracks keys currently down, keysPending keeps a press
     * until the next frame reads it, and keysPressed is the value paint took for the current
     * frame.
     */
    private static int keysPressed;
    private static int keysHeld;
    private static int keysPending;
    /**
     * Set to the press time in keyPressed; the topic screen negates it after its first scroll
     * step, so a negative value means auto-repeat timing has started.
     */
    private long lastKeyTime;

    /**
     * Used for reading and saving settings, starting and stopping playback and requesting topic
     * loads.
     */
    private AudioPlayer settings = new AudioPlayer(this);

    private boolean soundOn;
    private int topicIndex;
    /**
     * loadingTopic blocks openTopic while set; loadProgress climbs one unit per frame toward
     * loadTarget, both in percent of the progress bar.
     */
    private boolean loadingTopic = false;
    private int loadTarget;
    private int loadProgress;
    /**
     * Maps a two-byte sequence, packed as a Short, to the character code it stands for in text
     * bundles; built once from ut.s.
     */
    private Hashtable glyphMap;

    /**
     * Cycled by absolute byte position in readDecrypted, so each archive byte is XORed with the
     * key byte at its own offset.
     */
    private static final byte[] decryptKey = "ali eve git cantani al yemegini ye".getBytes();
    /**
     * resourceIndex maps an entry name to {offset within the data area, length}; resourceBase is
     * the byte length of the archive header; resourceMask is the first archive byte, XORed into
     * every decrypted byte.
     */
    private Hashtable resourceIndex = null;
    private int resourceBase;
    private byte resourceMask;

    /**
     * Fills all menu, label and text fields from the bundle; a missing fixed key makes toString
     * throw, which initLayout's empty catch swallows, leaving the fields after that point unset.
     */
    private void loadLabels() throws Exception {
        Hashtable labels = loadTextBundle("dil.txt");
        this.mainMenuItems = new String[5];
        this.mainMenuItems[0] = labels.get("MainMenuItems.0").toString();
        this.mainMenuItems[1] = labels.get("MainMenuItems.1").toString();
        this.mainMenuItems[2] = labels.get("MainMenuItems.2").toString();
        this.mainMenuItems[3] = labels.get("MainMenuItems.3").toString();
        this.mainMenuItems[4] = labels.get("MainMenuItems.4").toString();
        // The text of item 1, compared with the shown item in paintMainMenu to swap in the on or
        // off label.
        soundItem = this.mainMenuItems[1];
        okLabel = labels.get("TAMAM").toString();
        backLabel = labels.get("GERI").toString();
        titleLabel = labels.get("HAC_REHBERI").toString();
        this.soundOnLabel = labels.get("SES.ACIK").toString();
        this.soundOffLabel = labels.get("SES.KAPALI").toString();
        this.helpLabel = labels.get("YARDIM").toString();
        this.aboutLabel = labels.get("HAKKINDA").toString();
        // Topic titles are read from consecutive numbered keys starting at 0 and stop at the first
        // missing one; with keys .0, .1 and .2 present and .3 absent the list has three topics,
        // and a later .5 is never read.
        Vector topicList = new Vector();
        int index = 0;
        while (true) {
            String key = new StringBuffer("konu_basliklari.").append(index).toString();
            if (!labels.containsKey(key)) {
                break;
            }
            topicList.addElement(labels.get(key).toString());
            index++;
        }
        this.topics = new String[topicList.size()];
        for (int i = 0; i < this.topics.length; i++) {
            this.topics[i] = topicList.elementAt(i).toString();
        }
        this.rulesText = labels.get("kurallarTexts").toString();
        this.aboutText = labels.get("HakkindaTexts").toString();
    }

    /**
     * The splash screen id is set before the size is read, so the first paint shows the splash and
     * runs initLayout from there.
     */
    public GameCanvas(Limp limp) {
        setFullScreenMode(true);
        midlet = limp;
        showSplash();
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        // On a 176-wide screen reporting under 200 rows the height is taken as 208, and on a
        // 352-wide screen under 400 rows as 416; other sizes are used as reported.
        if (this.canvasWidth == 176 && this.canvasHeight < 200) {
            this.canvasHeight = 208;
        } else if (this.canvasWidth == 352 && this.canvasHeight < 400) {
            this.canvasHeight = 416;
        }
    }

    /**
     * Runs once, from the first splash frame, after the canvas size is final; all margins and gaps
     * scale with that size.
     */
    private void initLayout() {
        try {
            loadLabels();
        } catch (Exception ex) {
        }
        // Any stored value other than the exact string true turns sound off and writes false back,
        // so a missing or malformed setting ends as off.
        String soundSetting = readSetting("ses");
        if (soundSetting.equals("true")) {
            this.soundOn = true;
        } else {
            saveSetting("ses", "false");
            this.soundOn = false;
        }
        updateSound();
        // With a 208-pixel height: scrollBarHeight 26, margin 5, lineGap 2 and itemGap 9; with
        // width 176, sideMargin is 8.
        this.linesPerPage = this.canvasHeight / smallFont.getHeight() - 1;
        this.scrollBarHeight = this.canvasHeight / 8;
        this.margin = this.canvasHeight / 40;
        this.sideMargin = this.canvasWidth / 20;
        if (this.canvasHeight < 140) {
            this.lineGap = 0;
        } else {
            this.lineGap = this.canvasHeight / 100;
        }
        if (this.canvasHeight < 128) {
            this.itemGap = 0;
        } else if (this.canvasHeight < 140) {
            this.itemGap = 3;
        } else {
            this.itemGap = 7 + this.lineGap;
        }
    }

    /**
     * Always starts the list again at topic 0 with the window filled from the top.
     */
    private final void showTopics() {
        screen = 400;
        layoutTopics(0);
    }

    /**
     * Rebuilds the visible window of topics: mode 0 fills from topic 0, mode 1 moves the cursor
     * down and mode -1 moves it up, refilling the window only when the cursor would leave it. Each
     * topic is wrapped to the text width and takes lines × (font height + lineGap) pixels plus
     * itemGap after it, and topics are added while the running height stays within bottom - top.
     */
    private void layoutTopics(int mode) {
        if (this.visibleTopics == null) {
            this.visibleTopics = new Vector();
        } else {
            this.visibleTopics.removeAllElements();
        }
        // top and bottom bound the band between the heading line and the soft-key labels; only
        // bottom - top is used as the height limit.
        int top = this.margin + smallFont.getHeight() + this.lineGap;
        int bottom = (this.canvasHeight - this.margin) - smallFont.getHeight() - this.lineGap;
        int gap = this.lineGap;
        int spacing = this.itemGap;
        int textWidth = this.canvasWidth - (2 * this.sideMargin);
        int lineCount = 0;
        if (mode == 1) {
            // Moving below the last visible topic shifts the window down by one, first filling
            // backward from the new last topic and then adding following topics into any space
            // left.
            if (this.cursor + 1 > this.lastVisible) {
                if (this.lastVisible < this.topics.length - 1) {
                    this.lastVisible++;
                    this.cursor++;
                    int usedHeight = 0;
                    int count = 0;
                    // Backward fill inserts each block at the front, so visibleTopics stays in
                    // display order while count grows from the new last topic toward topic 0.
                    while (this.lastVisible - count >= 0) {
                        String[] lines = wrapText(this.topics[this.lastVisible - count], smallFont, textWidth);
                        int blockHeight = lines.length * (smallFont.getHeight() + gap);
                        if (usedHeight + blockHeight > bottom - top) {
                            break;
                        }
                        usedHeight = (usedHeight + blockHeight) + spacing;
                        count++;
                        lineCount += lines.length;
                        this.visibleTopics.insertElementAt(lines, 0);
                    }
                    // The window starts at the earliest topic that fit, counting back from
                    // lastVisible.
                    this.firstVisible = this.lastVisible - count + 1;
                    // Forward fill uses the height left over; on the first topic that does not
                    // fit, lastVisible is moved to the last one that did.
                    int extra = 1;
                    while (this.lastVisible + extra < this.topics.length) {
                        String[] lines = wrapText(this.topics[this.lastVisible + extra], smallFont, textWidth);
                        int blockHeight = lines.length * (smallFont.getHeight() + gap);
                        if (usedHeight + blockHeight > bottom - top) {
                            this.lastVisible += extra - 1;
                            break;
                        }
                        usedHeight += blockHeight + spacing;
                        extra++;
                        lineCount += lines.length;
                        this.visibleTopics.addElement(lines);
                    }
                }
            } else {
                // Moving inside the window adds nothing to visibleTopics, so the flattening below
                // is skipped and the previous visibleLines and lineOffsets stay; only selectedLine
                // moves.
                this.cursor++;
            }
        } else if (mode == -1) {
            // Moving up from the first visible topic shifts the window up by one and refills it
            // forward from the new first topic; at topic 0 nothing changes.
            if (this.cursor == this.firstVisible) {
                if (this.firstVisible > 0) {
                    this.firstVisible--;
                    this.cursor--;
                    int usedHeight = 0;
                    int count = 0;
                    while (this.firstVisible + count < this.topics.length) {
                        String[] lines = wrapText(this.topics[this.firstVisible + count], smallFont, textWidth);
                        int blockHeight = lines.length * (smallFont.getHeight() + gap);
                        if (usedHeight + blockHeight > bottom - top) {
                            break;
                        }
                        usedHeight = (usedHeight + blockHeight) + spacing;
                        count++;
                        lineCount += lines.length;
                        this.visibleTopics.addElement(lines);
                    }
                    this.lastVisible = (this.firstVisible + count) - 1;
                }
            } else {
                this.cursor--;
            }
        } else if (mode == 0) {
            // Example with a 160-pixel band, every topic wrapping to two 16-pixel lines and
            // itemGap 9: the heights used are 41, 82, 123 and 164; a fifth block would need 196 >
            // 160, so topics 0 to 3 are shown and lastVisible is 3.
            this.firstVisible = 0;
            this.cursor = 0;
            int usedHeight = 0;
            int count = 0;
            while (this.firstVisible + count < this.topics.length) {
                String[] lines = wrapText(this.topics[this.firstVisible + count], smallFont, textWidth);
                int blockHeight = lines.length * (smallFont.getHeight() + gap);
                if (usedHeight + blockHeight > bottom - top) {
                    break;
                }
                usedHeight = (usedHeight + blockHeight) + spacing;
                count++;
                lineCount += lines.length;
                this.visibleTopics.addElement(lines);
            }
            this.lastVisible = (this.firstVisible + count) - 1;
        }
        // Copies each topic's lines one after another and records where each one starts; for
        // blocks of 2, 3 and 1 lines lineOffsets becomes {0, 2, 5, 6}.
        if (this.visibleTopics.size() != 0) {
            this.visibleLines = new String[lineCount];
            this.lineOffsets = new int[this.visibleTopics.size() + 1];
            this.lineOffsets[0] = 0;
            for (int idx = 0; idx < this.visibleTopics.size(); idx++) {
                String[] lines = (String[]) this.visibleTopics.elementAt(idx);
                System.arraycopy(lines, 0, this.visibleLines, this.lineOffsets[idx], lines.length);
                this.lineOffsets[idx + 1] = this.lineOffsets[idx] + lines.length;
            }
        }
        // cursor - firstVisible is the cursor's position inside the window, and its offset is the
        // line where the highlight box begins.
        this.selectedLine = this.lineOffsets[this.cursor - this.firstVisible];
    }

    /**
     * Images are loaded on first use and cached; showMainMenu drops the arrow and background so
     * they reload when next needed.
     */
    private Image getArrow() {
        if (this.arrow == null) {
            this.arrow = loadImage("/arrow.png");
        }
        return this.arrow;
    }

    private Image getIcon() {
        if (this.icon == null) {
            this.icon = loadImage("/icon.png");
        }
        return this.icon;
    }

    /**
     * Fire or the 512 key opens the selected topic, the 1024 key returns to the main menu, and up
     * or down moves the cursor before the list is drawn.
     */
    private final void paintTopics(Graphics graphics) {
        if ((keysPressed & 256) == 0 && (keysPressed & 512) == 0) {
            if ((keysPressed & 1024) != 0) {
                showMainMenu();
                return;
            }
            if ((keysPressed & 2) != 0) {
                layoutTopics(-1);
            } else if ((keysPressed & 64) != 0) {
                layoutTopics(1);
            }
            graphics.drawImage(getBackground(), 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0);
            graphics.setFont(largeFont);
            graphics.drawString(this.titleLabel, this.canvasWidth / 2, this.margin, Graphics.TOP | Graphics.HCENTER);
            int lineY = this.margin + largeFont.getHeight() + this.lineGap;
            int offsetIdx = 1;
            graphics.setFont(smallFont);
            for (int line = 0; line < this.visibleLines.length; line++) {
                // The highlight spans from the selected line to the next topic boundary: a topic
                // with 3 remaining lines, lineGap 2 and font height 14 gives a box 3 × 16 + 4 = 52
                // pixels tall, drawn as two nested rectangles.
                if (line == this.selectedLine) {
                    graphics.setColor(15606289);
                    int highlightHeight = ((this.lineOffsets[offsetIdx] - line) * (this.lineGap + smallFont.getHeight())) + 4;
                    graphics.drawRect(this.sideMargin - 1, lineY - 2, (this.canvasWidth - (2 * this.sideMargin)) + 2, highlightHeight);
                    graphics.drawRect(this.sideMargin - 2, lineY - 3, (this.canvasWidth - (2 * this.sideMargin)) + 2 + 2, highlightHeight + 2);
                }
                graphics.setColor(0);
                graphics.drawString(this.visibleLines[line], this.canvasWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                // After the last line of a topic the next line moves down by itemGap instead of
                // lineGap, separating the topics.
                if (this.lineOffsets[offsetIdx] == line + 1) {
                    lineY += this.itemGap + smallFont.getHeight();
                    offsetIdx++;
                } else {
                    lineY += this.lineGap + smallFont.getHeight();
                }
            }
            // Each soft-key label is drawn first in white one pixel down and right, then in black
            // at its place, giving a shadow.
            graphics.setColor(-1);
            graphics.drawString(this.okLabel, this.sideMargin + 1, (this.canvasHeight - this.margin) + 1, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(this.backLabel, (this.canvasWidth - this.sideMargin) + 1, 1 + (this.canvasHeight - this.margin), Graphics.BOTTOM | Graphics.RIGHT);
            graphics.setColor(0);
            graphics.drawString(this.okLabel, this.sideMargin, this.canvasHeight - this.margin, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(this.backLabel, this.canvasWidth - this.sideMargin, this.canvasHeight - this.margin, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        openTopic(this.cursor);
    }

    /**
     * Only sets the screen id; the splash timer and logo are set up by the first paint of that
     * screen.
     */
    private static void showSplash() {
        screen = 800;
    }

    /**
     * The first frame records the start time, loads the logo and runs initLayout; frames more than
     * 1000 ms later drop the logo and switch to the main menu.
     */
    private void paintSplash(Graphics graphics) {
        if (this.timerStart == 0) {
            this.timerStart = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - this.timerStart > 1000 && this.timerStart != 0) {
            this.logo = null;
            showMainMenu();
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        graphics.setColor(16048132);
        graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        if (this.logo == null) {
            this.logo = loadImage("/pikomo.png");
            initLayout();
        }
        graphics.drawImage(this.logo, this.canvasWidth / 2, this.canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    private Image getSplash() {
        if (this.splashImage == null) {
            this.splashImage = loadImage("/splash.png");
        }
        return this.splashImage;
    }

    /**
     * The image cached by getSplash is the main menu's backdrop; the list and topic images are
     * dropped to save memory while the menu is shown.
     */
    private void showMainMenu() {
        screen = 100;
        this.background = null;
        this.arrow = null;
        getSplash();
        this.menuItems = this.mainMenuItems;
    }

    /**
     * Called before leaving the menu so the backdrop image can be reclaimed; getSplash reloads it
     * on return.
     */
    private final void clearSplash() {
        this.splashImage = null;
    }

    /**
     * Left and right cycle through the menu items, fire or the 512 key acts on the shown item, and
     * the item is then drawn as text between arrows over the backdrop.
     */
    private final void paintMainMenu(Graphics graphics) {
        if (keysPressed != 0) {
            if ((keysPressed & 4) != 0) {
                // Java's remainder keeps the sign, so from item 0 the result is -1, which the next
                // check turns into the last index; moving right wraps with the modulo alone, from
                // 4 back to 0 with five items.
                this.selectedItem = (this.selectedItem - 1) % this.menuItems.length;
                if (this.selectedItem < 0) {
                    this.selectedItem = this.menuItems.length - 1;
                }
            } else if ((keysPressed & 32) != 0) {
                this.selectedItem = (this.selectedItem + 1) % this.menuItems.length;
            } else if ((keysPressed & 256) != 0 || (keysPressed & 512) != 0) {
                switch (this.selectedItem) {
                    case 0:
                        clearSplash();
                        showTopics();
                        return;
                    case 1:
                        // Appending a boolean to the StringBuffer stores the text true or false,
                        // which initLayout reads back.
                        this.soundOn = !this.soundOn;
                        saveSetting("ses", new StringBuffer().append(this.soundOn).toString());
                        updateSound();
                        break;
                    case 2:
                        clearSplash();
                        showInfoScreen(202);
                        return;
                    case 3:
                        clearSplash();
                        showInfoScreen(203);
                        return;
                    case 4:
                        midlet.showEndAd();
                        return;
                }
            }
        }
        graphics.drawImage(getSplash(), 0, 0, Graphics.TOP | Graphics.LEFT);
        String label = this.menuItems[this.selectedItem];
        // The match is by text, so whenever the shown item equals item 1's text its label is
        // replaced by the current on or off label.
        if (this.menuItems[this.selectedItem].equals(this.soundItem)) {
            if (this.soundOn) {
                label = this.soundOnLabel;
            } else {
                label = this.soundOffLabel;
            }
        }
        String text = new StringBuffer("< ").append(label).append(" >").toString();
        graphics.setFont(smallFont);
        graphics.setColor(0);
        // The black copy is drawn one pixel lower and then the white copy over it, leaving a dark
        // shadow under the text.
        graphics.drawString(text, (this.canvasWidth / 2) + 1, (this.canvasHeight - this.margin) + 1, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(16777215);
        graphics.drawString(text, (this.canvasWidth / 2) + 1, this.canvasHeight - this.margin, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private Image getBackground() {
        if (this.background == null) {
            this.background = loadImage("/background.png");
        }
        return this.background;
    }

    /**
     * Drops the icon, the current text lines and the topic title before a screen change, then asks
     * for garbage collection.
     */
    private final void releaseResources() {
        this.icon = null;
        this.infoLines = null;
        title = null;
        System.gc();
    }

    /**
     * Wraps the selected text to the width minus 10 pixels and resets the page to 0; unknown ids
     * only change the screen.
     */
    private final void showInfoScreen(int id) {
        screen = 200;
        this.infoId = id;
        this.infoPage = 0;
        switch (this.infoId) {
            case 202:
                this.infoLines = wrapText(this.rulesText, smallFont, this.canvasWidth - 10);
                return;
            case 203:
                this.infoLines = wrapText(this.aboutText, smallFont, this.canvasWidth - 10);
                return;
            case 666:
                this.infoLines = null;
                return;
            case 201:
                // The score screen shows a heading, an empty line and the stored score setting.
                this.infoLines = new String[]{"\u015eU ANAK\u0130 SKOR:", "", readSetting("score")};
                return;
            default:
                return;
        }
    }

    /**
     * Does nothing on the last topic; openTopic itself ignores the call while a load is running.
     */
    private final void nextTopic() {
        if (this.topicIndex < this.topics.length - 1) {
            openTopic(this.topicIndex + 1);
            this.scrollY = 0;
        }
    }

    /**
     * Does nothing on topic 0.
     */
    private final void previousTopic() {
        if (this.topicIndex > 0) {
            openTopic(this.topicIndex - 1);
            this.scrollY = 0;
        }
    }

    /**
     * Draws the backdrop, an optional loading bar, the clipped title marquee, the text lines from
     * scrollIndex down, the icon and the scroll bar, and handles scrolling, back and previous or
     * next topic keys.
     */
    private void paintTopic(Graphics graphics) {
        graphics.drawImage(getBackground(), 0, 0, Graphics.TOP | Graphics.LEFT);
        // The bar fills by one percent per frame toward loadTarget; with width 176 the bar is 58
        // pixels, so at 50 percent 29 pixels are red.
        if (this.loadingTopic) {
            if (this.loadProgress < this.loadTarget) {
                this.loadProgress++;
            }
            int barWidth = this.canvasWidth / 3;
            graphics.setColor(0);
            graphics.fillRect(0, 0, barWidth, this.margin / 2);
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, (this.loadProgress * barWidth) / 100, this.margin / 2);
        }
        graphics.setFont(largeFont);
        graphics.setColor(0);
        // The clip limits the title to titleWidth pixels starting at sideMargin, keeping it clear
        // of the icon on the right; it is reset to the full canvas right after.
        graphics.setClip(this.sideMargin, 0, this.titleWidth, this.canvasHeight);
        graphics.drawString(title, this.sideMargin - this.titleOffset, this.margin, Graphics.TOP | Graphics.LEFT);
        if (this.titleStep != 0) {
            // Long titles scroll as a marquee, pausing at the start position
            graphics.drawString(title, (this.sideMargin - this.titleOffset) + this.titleScrollLength, this.margin, Graphics.TOP | Graphics.LEFT);
            // At offset 0 the title waits: titleTimer starts at 0, so the first frame only stores
            // the time and motion starts once more than 1000 ms have passed; on later returns to 0
            // the pause repeats only if the stored time is over 10000 ms old.
            if (this.titleOffset == 0) {
                if (System.currentTimeMillis() - this.titleTimer > 10000) {
                    this.titleTimer = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - this.titleTimer > 1000) {
                    // Moving titleStep pixels per frame, a 260-pixel cycle at step 3 needs 87
                    // frames before the offset wraps back to 0.
                    this.titleOffset = (this.titleOffset + this.titleStep) % this.titleScrollLength;
                }
            } else {
                this.titleOffset += this.titleStep;
                if (this.titleOffset >= this.titleScrollLength) {
                    this.titleOffset = 0;
                }
            }
        }
        graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        int lineY = this.margin + largeFont.getHeight() + this.lineGap;
        graphics.setFont(smallFont);
        // Lines are drawn until the next baseline would go past the canvas height minus one line
        // and lineGap.
        for (int idx = this.scrollIndex; idx < this.infoLines.length; idx++) {
            graphics.drawString(this.infoLines[idx], this.canvasWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += smallFont.getHeight() + this.lineGap;
            if (lineY > (this.canvasHeight - smallFont.getHeight()) - this.lineGap) {
                break;
            }
        }
        graphics.drawImage(getIcon(), this.canvasWidth - this.sideMargin, this.margin, Graphics.TOP | Graphics.RIGHT);
        // Holding up or down scrolls one line per frame, but only after 500 ms: the first frame
        // acts because lastKeyTime is positive and then negates it, and later frames act once now
        // + lastKeyTime, the time since the press, exceeds 500.
        if ((keysPressed & 2) != 0) {
            if (this.lastKeyTime > 0 || System.currentTimeMillis() + this.lastKeyTime > 500) {
                if (this.lastKeyTime > 0) {
                    this.lastKeyTime *= -1;
                }
                if (this.scrollIndex > 0) {
                    this.scrollIndex--;
                }
                int half;
                // The thumb position is scaled to the scroll range; with height 208, thumb 26, 40
                // lines and half 6, scrollIndex 17 places it at 182 × 17 / 34 = 91.
                if ((half = this.linesPerPage / 2) > 0 && this.infoLines.length > half) {
                    this.scrollY = (this.canvasHeight - this.scrollBarHeight) * this.scrollIndex / (this.infoLines.length - half);
                }
            }
        } else if ((keysPressed & 64) != 0) {
            if (this.lastKeyTime > 0 || System.currentTimeMillis() + this.lastKeyTime > 500) {
                if (this.lastKeyTime > 0) {
                    this.lastKeyTime *= -1;
                }
                int half = this.linesPerPage / 2;
                // Scrolling down stops when only half a page of lines remains below the first
                // drawn line.
                if (this.scrollIndex < this.infoLines.length - half) {
                    this.scrollIndex++;
                }
                if (half > 0 && this.infoLines.length > half) {
                    this.scrollY = (this.canvasHeight - this.scrollBarHeight) * this.scrollIndex / (this.infoLines.length - half);
                }
            }
        } else if ((keysPressed & 512) != 0) {
            clearKeys();
            releaseResources();
            showTopics();
            return;
        } else if ((keysPressed & 4) != 0) {
            // Left and right load the neighbouring topic; clearing the keys keeps a held key from
            // repeating the step on the next frame.
            clearKeys();
            previousTopic();
        } else {
            if ((keysPressed & 32) != 0) {
                clearKeys();
                nextTopic();
            }
        }
        // The track is filled in the last colour set (black from the title) along the right edge,
        // and the thumb in light grey over it.
        graphics.drawImage(getArrow(), this.scrollBarWidth, this.canvasHeight - this.scrollBarWidth, Graphics.BOTTOM | Graphics.LEFT);
        graphics.fillRect(this.canvasWidth - this.scrollBarWidth, 0, this.scrollBarWidth, this.canvasHeight);
        graphics.setColor(14540253);
        graphics.fillRect(this.canvasWidth - this.scrollBarWidth, this.scrollY, this.scrollBarWidth, this.scrollBarHeight);
    }

    /**
     * Pages infoLines: left and right change the page within range, and fire or the 512 key
     * returns to the main menu for ids 15, 201, 202 and 203.
     */
    private void paintInfoPage(Graphics graphics) {
        int perPage = this.infoId == 15 ? 6 : this.linesPerPage - 1;
        // pages is the last page index, not a count: 25 lines at 10 per page give 2 (pages 0 to
        // 2), while 20 lines give 2 minus 1 = 1.
        int pages = this.infoLines.length / perPage;
        if (this.infoLines.length % perPage == 0) {
            pages--;
        }
        if (keysPressed != 0) {
            if ((keysPressed & 4) != 0) {
                this.infoPage--;
                if (this.infoPage < 0) {
                    this.infoPage = 0;
                }
            } else if ((keysPressed & 32) != 0) {
                this.infoPage++;
                if (this.infoPage > pages) {
                    this.infoPage = pages;
                }
            } else if ((keysPressed & 256) != 0 || (keysPressed & 512) != 0) {
                switch (this.infoId) {
                    case 15:
                    case 201:
                    case 202:
                    case 203:
                        releaseResources();
                        showMainMenu();
                        screen = 100;
                        return;
                }
            }
        }
        graphics.drawImage(getBackground(), 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(873483);
        String header = "";
        switch (this.infoId) {
            case 202:
                header = this.helpLabel;
                break;
            case 203:
                header = this.aboutLabel;
                break;
        }
        graphics.setFont(smallFont);
        graphics.drawString(header, this.canvasWidth / 2, this.margin, Graphics.TOP | Graphics.HCENTER);
        // Row r of page p shows line p × perPage + r, one line below the heading, and rows past
        // the end stay empty.
        for (int row = 0; row < perPage; row++) {
            if (this.infoPage * perPage + row < this.infoLines.length) {
                graphics.drawString(this.infoLines[(this.infoPage * perPage) + row], this.canvasWidth / 2, this.margin + (row * smallFont.getHeight()) + smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
        String prevMark;
        // The footer shows < only when a previous page exists and > only when a later one does,
        // with o between them.
        if (this.infoPage > 0) {
            prevMark = "<";
        } else {
            prevMark = " ";
        }
        String navMid = new StringBuffer(String.valueOf(prevMark)).append(" o ").toString();
        String navFull;
        if (this.infoPage < pages) {
            navFull = new StringBuffer(String.valueOf(navMid)).append(">").toString();
        } else {
            navFull = new StringBuffer(String.valueOf(navMid)).append(" ").toString();
        }
        graphics.drawString(navFull, this.canvasWidth / 2, this.canvasHeight - this.margin, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Reads the keys for this frame, then every screen except the topic text clears held keys so
     * one press acts once; the topic screen keeps them for auto-repeat.
     */
    public final void paint(Graphics graphics) {
        keysPressed = takePressedKeys();
        switch (screen) {
            case 100:
                clearKeys();
                paintMainMenu(graphics);
                return;
            case 200:
                clearKeys();
                paintInfoPage(graphics);
                return;
            case 201:
                paintTopic(graphics);
                return;
            case 400:
                clearKeys();
                paintTopics(graphics);
                return;
            case 800:
                clearKeys();
                paintSplash(graphics);
                return;
            // Any unknown screen id falls back to the splash.
            default:
                clearKeys();
                screen = 800;
                return;
        }
    }

    /**
     * Reads the CCHECKER application property; when it is missing, cannot be read or differs from
     * the expected value, the MIDlet's showEndAd is called, and the render thread is started in
     * every case.
     */
    public final synchronized void start() {
        String appProperty = "";
        try {
            appProperty = ((MIDlet) midlet).getAppProperty("CCHECKER");
        } catch (Exception ex) {
        }
        if (appProperty == null) {
            appProperty = "";
        }
        try {
            if (!appProperty.equals("AKZERG")) {
                midlet.showEndAd();
            }
        } catch (Exception ex2) {
        }
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Clearing the shared reference makes run leave its loop after the current frame.
     */
    public static synchronized void stop() {
        thread = null;
    }

    /**
     * Each frame repaints and waits for the paint to finish; the loop stops when stop clears the
     * thread reference or on any exception, which is printed.
     */
    public final void run() {
        while (thread != null) {
            try {
                long startTime = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                long elapsed;
                // Frames are paced to 60 ms: a paint taking 15 ms is followed by a 45 ms wait, and
                // a paint taking 60 ms or more only yields.
                if ((elapsed = System.currentTimeMillis() - startTime) < 60) {
                    synchronized (this) {
                        wait(60L - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            } catch (Exception ex) {
                System.err.println(new StringBuffer("Exception [run]").append(ex).toString());
                return;
            }
        }
    }

    /**
     * Combines keys pressed since the last frame with keys still held, then forgets the pending
     * presses so they count once.
     */
    private static int takePressedKeys() {
        int pressed = keysPending | keysHeld;
        keysPending = 0;
        return pressed;
    }

    /**
     * Dropping the held bits means a key kept down acts only on the frame after it was pressed,
     * until it is pressed again.
     */
    private static void clearKeys() {
        keysHeld = 0;
        keysPending = 0;
    }

    /**
     * Key code -6 maps to 512, -7 to 1024, and other keys to bit 1 << game action, so up is 2,
     * left 4, right 32, down 64 and fire 256.
     */
    private int keyToMask(int keyCode) {
        int mask;
        if (keyCode == -6) {
            mask = 512;
        } else if (keyCode == -7) {
            mask = 1024;
        } else if (keyCode != 55 && keyCode != 57) {
            mask = 1 << getGameAction(keyCode);
        } else {
            mask = 0;
        }
        return mask;
    }

    /**
     * Copying the held bits into keysPending keeps a quick press visible to the next frame even if
     * it is released before that frame.
     */
    public final void keyPressed(int keyCode) {
        keysHeld |= keyToMask(keyCode);
        keysPending = keysHeld;
        this.lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Only the held bit is cleared, so a press still waiting in keysPending is delivered.
     */
    public final void keyReleased(int keyCode) {
        keysHeld &= ~keyToMask(keyCode);
    }

    public final void showNotify() {
        super.showNotify();
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Returns null after printing the path and stack trace when the image cannot be created;
     * callers draw whatever is returned.
     */
    private static Image loadImage(String path) {
        Image image;
        try {
            image = Image.createImage(path);
        } catch (Exception ex) {
            System.err.println(new StringBuffer("fileName=").append(path).append(", y\u00fcklenemedi.").toString());
            ex.printStackTrace();
            return null;
        }
        System.gc();
        return image;
    }

    private final String readSetting(String key) {
        return this.settings.loadSetting(key);
    }

    private final void saveSetting(String key, String value) {
        this.settings.saveSetting(key, value);
    }

    private void updateSound() {
        if (!this.soundOn) {
            this.settings.stopPlayback();
        } else {
            this.settings.startPlayback();
        }
    }

    /**
     * Ignored while a load is running; otherwise it records the topic, starts the progress bar
     * toward 10 percent and asks the settings object to load in the background.
     */
    private void openTopic(int topic) {
        if (this.loadingTopic) {
            return;
        }
        this.loadProgress = 0;
        this.topicIndex = topic;
        this.loadingTopic = true;
        this.settings.loadTopicInBackground();
        this.loadTarget = 10;
    }

    /**
     * Reads, decodes and wraps the body of topicIndex, raising loadTarget at each step so the bar
     * advances, then switches to the topic screen; a failure leaves the screen unchanged, but the
     * title and scroll setup below still run.
     */
    public final void loadTopic() {
        try {
            this.loadTarget = 50;
            // Topic i is stored as entry i + 1 plus .txt, so topic 0 reads 1.txt.
            byte[] data = readResource(new StringBuffer(String.valueOf(this.topicIndex + 1)).append(".txt").toString());
            this.loadProgress = 50;
            this.loadTarget = 55;
            String text = decodeUtf(data);
            this.loadProgress = 55;
            this.loadTarget = 100;
            // The leading newline gives the text an empty first line below the title.
            this.infoLines = wrapText(new StringBuffer("\n").append(text).toString(), smallFont, this.canvasWidth - (2 * this.sideMargin));
            title = this.topics[this.topicIndex];
            this.scrollIndex = 0;
            screen = 201;
        } catch (Exception ex) {
        }
        // With width 176, sideMargin 8 and a 16-pixel icon, titleWidth is 142; a 200-pixel title
        // then repeats every 200 + 71 = 271 pixels and moves 142 / 60 + 1 = 3 pixels per frame.
        this.titleWidth = ((this.canvasWidth - this.sideMargin) - getIcon().getWidth()) - this.sideMargin - 2;
        this.titleOffset = 0;
        this.titleScrollLength = largeFont.stringWidth(title);
        this.titleTimer = 0L;
        if (this.titleScrollLength <= this.titleWidth) {
            this.titleStep = 0;
        } else {
            this.titleScrollLength += this.titleWidth / 2;
            this.titleStep = (this.titleWidth / 60) + 1;
        }
        // With width 176 the bar is 3 pixels wide; it restarts at the top for each topic.
        this.scrollBarHeight = this.canvasHeight / 8;
        this.scrollY = 0;
        this.scrollBarWidth = this.canvasWidth / 50;
        // Reset even after a failed load, so openTopic accepts the next request.
        this.loadingTopic = false;
        getArrow();
    }

    // Reads a "key:value" text file; byte pairs listed in the <U> section of ut.s map to single characters
    private Hashtable loadTextBundle(String name) throws Exception {
        // The glyph table is parsed once and kept for every later bundle; only lines between <U>
        // and </U> are used, and a line is handled only when its newline is seen before the last
        // byte of ut.s.
        if (this.glyphMap == null) {
            byte[] bytes = readResource("/ut.s");
            int pos = 0;
            this.glyphMap = new Hashtable();
            pos++;
            byte raw;
            // Adding 256 and taking the remainder turns the signed byte into 0 to 255; cur always
            // holds the byte about to be processed while pos points past it.
            int cur = ((raw = bytes[0]) + 256) % 256;
            int inSection = 0;
            StringBuffer lineBuf = new StringBuffer();
            while (pos < bytes.length) {
                if (cur == 10) {
                    String lineText = lineBuf.toString();
                    lineBuf = new StringBuffer();
                    if (lineText.equals("<U>")) {
                        inSection = 1;
                    } else if (lineText.equals("</U>")) {
                        inSection = 0;
                    } else {
                        int colon;
                        // A mapping line has the form hi,lo:value, skips lines starting with #,
                        // and needs a colon after position 0 with text after it; lines that fail
                        // to parse are skipped.
                        if (inSection != 0 && !lineText.startsWith("#") && (colon = lineText.indexOf(58)) > 0 && colon < lineText.length() - 1) {
                            try {
                                int value = Integer.parseInt(lineText.substring(colon + 1, lineText.length()).trim());
                                int hi = Integer.parseInt(lineText.substring(0, lineText.indexOf(",")).trim());
                                int lo = Integer.parseInt(lineText.substring(lineText.indexOf(",") + 1, colon).trim());
                                short key = (short) (((((hi + 256) % 256) & 255) << 8) | (((lo + 256) % 256) & 255));
                                this.glyphMap.put(new Short(key), new Integer(value));
                            } catch (Exception ex) {
                            }
                        }
                    }
                } else if (cur != 13) {
                    lineBuf.append((char) cur);
                }
                byte raw2;
                cur = ((raw2 = bytes[pos++]) + 256) % 256;
            }
        }
        // Reads the bundle byte by byte with a two-byte window: a pair found in the glyph table
        // becomes one character, otherwise the first byte is added as a character and the window
        // slides by one; carriage returns are skipped.
        Hashtable table = new Hashtable();
        byte[] bytes;
        if ((bytes = readResource(name)) == null) {
            return null;
        }
        int pos = 0;
        StringBuffer lineBuf = new StringBuffer();
        int firstByte = -1;
        int secondByte = -1;
        int spare = 0;
        while (pos < bytes.length) {
            int skip;
            // firstByte is the byte being decided and secondByte its look-ahead; -1 marks an empty
            // slot, and after a matched pair both slots empty so the next bytes start a fresh
            // window.
            if (firstByte == -1) {
                byte raw;
                int code;
                if ((code = ((raw = bytes[pos++]) + 256) % 256) == 13) {
                    skip = 1;
                } else {
                    skip = 0;
                    firstByte = code;
                }
            } else if (secondByte == -1) {
                byte raw;
                int code;
                if ((code = ((raw = bytes[pos++]) + 256) % 256) == 13) {
                    skip = 1;
                } else {
                    skip = 0;
                    secondByte = code;
                }
            } else {
                byte raw;
                int code;
                if ((code = ((raw = bytes[pos++]) + 256) % 256) == 13) {
                    skip = 1;
                } else {
                    skip = 0;
                    firstByte = secondByte;
                    secondByte = code;
                }
            }
            if (skip == 0) {
                // A newline in the first slot ends the line: the key is the text before the first
                // colon and the value everything after it, so a:b:c gives key a and value b:c, x:
                // gives an empty value, and # lines or lines without a key are dropped.
                if (firstByte == 10) {
                    String lineText;
                    int colon;
                    if (!(lineText = lineBuf.toString()).startsWith("#") && (colon = lineText.indexOf(":")) > 0) {
                        String key = lineText.substring(0, colon);
                        if (colon == lineText.length() - 1) {
                            table.put(key, "");
                        } else {
                            table.put(key, lineText.substring(colon + 1, lineText.length()));
                        }
                    }
                    lineBuf = new StringBuffer();
                } else if (firstByte != -1 && secondByte != -1) {
                    Short glyph = new Short((short) (((firstByte & 255) << 8) | (secondByte & 255)));
                    if (this.glyphMap.containsKey(glyph)) {
                        lineBuf.append((char) ((Integer) this.glyphMap.get(glyph)).intValue());
                        firstByte = -1;
                        secondByte = -1;
                    } else {
                        lineBuf.append((char) firstByte);
                    }
                }
            }
        }
        // The look-ahead byte of a file that does not end with a newline is still to be added.
        int pending = secondByte != -1 ? secondByte : firstByte;
        if (pending != -1 && pending != 10) {
            lineBuf.append((char) pending);
        }
        String lineText;
        int colon;
        // The last line needs no trailing newline to be stored.
        if (!(lineText = lineBuf.toString()).startsWith("#") && (colon = lineText.indexOf(":")) > 0) {
            String key = lineText.substring(0, colon);
            if (colon == lineText.length() - 1) {
                table.put(key, "");
            } else {
                table.put(key, lineText.substring(colon + 1, lineText.length()));
            }
        }
        return table;
    }

    // Resources are packed in the encrypted "/RES" archive: a mask byte, an entry count,
    // then (length, name length, name) per entry, followed by the concatenated data
    private byte[] readResource(String name) throws Exception {
        // Builds the index on the first call; each call then opens the archive stream, skips to
        // the entry's data and decrypts it; a name not in the index returns null.
        if (name.startsWith("/")) {
            name = name.substring(1, name.length());
        }
        Object placeholder = null;
        int offset = 0;
        InputStream in;
        int base;
        // The first call reads the header from the stream and leaves the stream at the end of the
        // header, ready for the data skip below.
        if (this.resourceIndex == null) {
            this.resourceIndex = new Hashtable();
            in = getClass().getResourceAsStream("/RES");
            // The mask byte itself is not decrypted; decryption positions start at 1 after it, and
            // every later byte is decrypted with its absolute position in the archive.
            this.resourceMask = (byte) in.read();
            offset++;
            byte[] countBytes = readDecrypted(in, 4, 1);
            offset += 4;
            int entryCount = bytesToInt(countBytes);
            Vector entryNames = new Vector();
            // Entry names are kept in header order because the data area stores the entries in
            // that same order.
            for (int entryIdx = 0; entryIdx < entryCount; entryIdx++) {
                byte[] lengthBytes = readDecrypted(in, 4, offset);
                offset += 4;
                int length = bytesToInt(lengthBytes);
                byte[] nameLenBytes = readDecrypted(in, 4, offset);
                offset += 4;
                int nameLength = bytesToInt(nameLenBytes);
                byte[] nameBytes = readDecrypted(in, nameLength, offset);
                offset += nameLength;
                String entryName = new String(nameBytes);
                int[] entry = new int[2];
                entry[1] = length;
                this.resourceIndex.put(entryName, entry);
                entryNames.addElement(entryName);
            }
            // Data offsets are the running sum of the lengths in header order: entries of 100 and
            // 40 bytes start at 0 and 100, so the second one's bytes sit at resourceBase + 100.
            this.resourceBase = offset;
            int dataOffset = 0;
            for (int idx = 0; idx < entryNames.size(); idx++) {
                String entryName = entryNames.elementAt(idx).toString();
                int[] entry;
                (entry = (int[]) this.resourceIndex.get(entryName))[0] = dataOffset;
                dataOffset += entry[1];
            }
            base = this.resourceBase;
            if (!this.resourceIndex.containsKey(name)) {
                return null;
            }
        } else {
            // Later calls reopen the archive and skip the header byte by byte instead of parsing
            // it again.
            if (!this.resourceIndex.containsKey(name)) {
                return null;
            }
            in = getClass().getResourceAsStream("/RES");
            for (int skip = 0; skip < this.resourceBase; skip++) {
                in.read();
            }
            base = this.resourceBase;
        }
        int[] info = (int[]) this.resourceIndex.get(name);
        // base follows the absolute position while skipping, so the entry is decrypted with the
        // key bytes of its own offset.
        for (int idx = 0; idx < info[0]; idx++) {
            in.read();
            base++;
        }
        byte[] data = readDecrypted(in, info[1], base);
        in.close();
        return data;
    }

    /**
     * Each byte is XORed with the key byte at position modulo the key length and then with the
     * mask; position advances once per byte so consecutive bytes use consecutive key bytes.
     */
    private byte[] readDecrypted(InputStream stream, int length, int position) throws Exception {
        byte[] data = new byte[length];
        for (int idx = 0; idx < length; idx++) {
            data[idx] = (byte) stream.read();
            data[idx] = (byte) (data[idx] ^ decryptKey[position % decryptKey.length]);
            data[idx] = (byte) (data[idx] ^ this.resourceMask);
            position++;
        }
        return data;
    }

    // Little-endian 4-byte integer
    private static int bytesToInt(byte[] bytes) {
        // The last byte is shifted in first, making the first byte the least significant: {0x10,
        // 0x02, 0, 0} gives 0x0210, which is 528; any other array length returns
        // Integer.MIN_VALUE.
        int value = 0;
        if (bytes.length != 4) {
            return Integer.MIN_VALUE;
        }
        for (int idx = bytes.length - 1; idx >= 0; idx--) {
            int shifted;
            value = (shifted = value << 8) | (bytes[idx] & 255);
        }
        return value;
    }

    /**
     * Splits text into paragraphs at newlines and wraps each paragraph greedily at spaces to fit
     * maxWidth; empty paragraphs yield empty lines, and null text yields a single space.
     */
    private static String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null) {
            return new String[]{" "};
        }
        Vector paragraphs = new Vector();
        String joined;
        // Carriage returns become spaces and each two-character backslash-n sequence becomes a
        // real newline; the search resumes at the replacement point so each escape is replaced
        // once.
        for (int nl = (joined = text.replace('\r', ' ')).indexOf("\\n"); nl != -1; nl = (joined = new StringBuffer(String.valueOf(joined.substring(0, nl))).append("\n").append(joined.substring(nl + 2, joined.length())).toString()).indexOf("\\n", nl)) {
        }
        // Every newline ends a paragraph, and the text after the last newline, even if empty, is
        // one more paragraph.
        int start = -1;
        while (true) {
            int nextNl;
            if ((nextNl = joined.indexOf("\n", start + 1)) >= 0) {
                paragraphs.addElement(joined.substring(start + 1, nextNl));
                start = nextNl;
            } else {
                paragraphs.addElement(joined.substring(start + 1, joined.length()));
                System.gc();
                Vector wrapped = new Vector();
                for (int p = 0; p < paragraphs.size(); p++) {
                    String para = (String) paragraphs.elementAt(p);
                    Vector pieces = new Vector();
                    int wordStart = 0;
                    boolean more = true;
                    while (more) {
                        int nextSpace;
                        // Each segment after the first keeps its leading space, and segments are
                        // appended while the line stays within maxWidth. For one two three with
                        // one two at 60 pixels and the whole at 110, with a 100-pixel limit, the
                        // lines are one two and the space-led three.
                        if ((nextSpace = para.indexOf(" ", wordStart + 1)) > 0) {
                            String word = para.substring(wordStart, nextSpace);
                            wordStart = nextSpace;
                            boolean fit = true;
                            // A segment wider than maxWidth on its own is emitted as its own line
                            // without splitting.
                            if (font.substringWidth(word, 0, word.length()) > maxWidth) {
                                pieces.addElement(word);
                                continue;
                            }
                            while (fit) {
                                int nextSpace2;
                                if ((nextSpace2 = para.indexOf(" ", wordStart + 1)) > 0) {
                                    String candidate = new StringBuffer(String.valueOf(word)).append(para.substring(wordStart, nextSpace2)).toString();
                                    if (font.substringWidth(candidate, 0, candidate.length()) > maxWidth) {
                                        pieces.addElement(word);
                                        fit = false;
                                    } else {
                                        word = new StringBuffer(String.valueOf(word)).append(para.substring(wordStart, nextSpace2)).toString();
                                        wordStart = nextSpace2;
                                    }
                                } else {
                                    String candidate = new StringBuffer(String.valueOf(word)).append(para.substring(wordStart, para.length())).toString();
                                    // The last segment joins the current line only if the result
                                    // is strictly narrower than maxWidth; otherwise it goes on a
                                    // line of its own.
                                    if (font.substringWidth(candidate, 0, candidate.length()) < maxWidth) {
                                        pieces.addElement(new StringBuffer(String.valueOf(word)).append(para.substring(wordStart, para.length())).toString());
                                    } else {
                                        pieces.addElement(word);
                                        pieces.addElement(para.substring(wordStart, para.length()));
                                    }
                                    fit = false;
                                    more = false;
                                }
                            }
                        } else {
                            // A paragraph with no space after its first character, including an
                            // empty one, stays a single line whatever its width.
                            pieces.addElement(para.substring(wordStart, para.length()));
                            more = false;
                        }
                    }
                    for (int piece = 0; piece < pieces.size(); piece++) {
                        wrapped.addElement(pieces.elementAt(piece));
                    }
                }
                if (wrapped.size() == 0) {
                    return new String[]{" "};
                }
                String[] result = new String[wrapped.size()];
                for (int idx = 0; idx < result.length; idx++) {
                    result[idx] = (String) wrapped.elementAt(idx);
                }
                return result;
            }
        }
    }

    // Prefixes the length so the bytes can be read as modified UTF-8
    private static String decodeUtf(byte[] bytes) throws Exception {
        // DataInputStream.readUTF expects a two-byte big-endian length before modified UTF-8 data,
        // so the length is prepended: 300 bytes get the header 0x01 0x2C; only the low 16 bits of
        // the length are stored.
        byte[] withLength;
        (withLength = new byte[bytes.length + 2])[0] = (byte) (bytes.length >> 8);
        withLength[1] = (byte) (bytes.length & 255);
        System.arraycopy(bytes, 0, withLength, 2, bytes.length);
        System.gc();
        DataInputStream stream;
        String text = (stream = new DataInputStream(new ByteArrayInputStream(withLength))).readUTF();
        stream.close();
        return text;
    }
}
