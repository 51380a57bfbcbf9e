/*
 * Runs a full-screen MIDP canvas that moves through a splash screen, a main menu, a topic list, a
 * scrolling topic page, a paged rules screen and a paged text screen. paint picks the screen from
 * screenState on every frame. A thread created in start repaints about every 60 ms. Key events
 * build static bit masks that paint reads once per frame, and each draw method both handles those
 * bits and draws its screen. Strings and topic texts are read from a packed "/RES" archive whose
 * bytes are XOR-decoded by file position and turned into int arrays by ArabicText. init runs on
 * the first splash frame and must finish before any other screen, because it builds the renderer
 * and loads the strings.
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

public final class HelpCanvas extends Canvas implements Runnable {

    // --- Ekran boyutları ---
    public int screenWidth = 176;
    /**
     * These defaults are replaced in the constructor by getWidth and getHeight. A 176-wide screen
     * shorter than 200 is then treated as 208 high, and a 352-wide screen shorter than 400 as 416.
     */
    public int screenHeight = 220;

    // --- Statik kaynaklar ---
    public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    // --- MIDlet ve döngü ---
    private static Limp midlet;
    /**
     * run keeps looping only while this field is non-null, so stop ends the loop on its next
     * check.
     */
    private static Thread gameThread = null;
    /**
     * Screen codes dispatched by paint: 100 main menu, 200 text page, 201 topic page, 400 topic
     * list, 800 splash and 900 rules. Any other value falls back to 800.
     */
    private static int screenState;

    // --- Sayfa satırı ---
    private int visibleRows;

    // --- Genel metinler ---
    private int[] okLabel, backLabel, guideLabel, helpLabel, aboutLabel;
    private int[] soundOnLabel, soundOffLabel;

    // --- Layout ---
    private int margin = 5;
    private int sideMargin = 10;
    private int lineGap = 1;
    private int itemSpacing = 10;

    // --- Metin çizici ---
    private ArabicText textRenderer;

    // --- Konu listesi ---
    private int firstVisibleTopic = 0;
    private int lastVisibleTopic = 0;
    /**
     * Absolute index into topicLines, kept between firstVisibleTopic and lastVisibleTopic by
     * refreshTopicWindow.
     */
    private int selectedTopic;
    /**
     * Index into topicRows of the first row of the selected topic, where the selection frame is
     * drawn.
     */
    private int selectedRow;
    /**
     * Wrapped rows of every visible topic, flattened in display order.
     */
    private int[][] topicRows;
    /**
     * Start row of each visible topic inside topicRows, plus one final entry for the total. Topic
     * k covers rows rowOffsets[k] up to rowOffsets[k+1]-1.
     */
    private int[] rowOffsets;
    /**
     * Scratch list of per-topic wrapped rows, filled by refreshTopicWindow before it is flattened.
     */
    private Vector topicBlocks;

    // --- Ok görsel ---
    private Image arrowImage;

    // --- Konu başlıkları ---
    private int[][] topicLines;

    // --- Başlık ikonu ---
    private Image iconImage;

    // --- Splash ve ana menü ---
    private long splashStartTime = 0;
    private Image logoImage;
    private Image splashImage = null;

    // --- Ana menü ---
    private int menuIndex = 0;
    private int[][] mainMenuItems;
    private int[] mainMenuWidths;

    // --- Arka plan ---
    private Image backgroundImage;

    // --- Sayfa ---
    private int pageId;
    private int pageNumber;
    private String[] wrappedLines = null;

    // --- Metinler ---
    private int[][] rulesLines;
    private String aboutContent;

    // --- Konu sayfası ---
    private int[] currentTopicLines = null;

    // --- Marquee ---
    private int scrollbarHeight;
    private int scrollPosition;
    private int scrollbarWidth;
    private int scrollOffset;

    /**
     * Current horizontal shift of the scrolling title, counted from 0 up to marqueeLength.
     */
    private int marqueeOffset = 0;
    private int marqueeWidth = 0;
    /**
     * Pixels the title moves per frame. A value of 0 means the title fits and stays still.
     */
    private int marqueeStep = 0;
    /**
     * Title width plus a half-width gap, which is the distance after which the second drawn copy
     * lines up with the first.
     */
    private int marqueeLength = 0;
    private long marqueeTime = 0;

    /**
     * Rule lines per page, computed in openPage for screen 900.
     */
    private int rowsPerPage;
    private int pageCount;

    // --- Tuş ---
    private static int pressedKeys;
    private static int heldKeys;
    /**
     * Keys pressed since the last frame. takeKeyState ORs them with heldKeys so that a press
     * shorter than one frame is still seen.
     */
    private static int pendingKeys;
    /**
     * Set to the press time in keyPressed, then negated by drawTopicPage after the first step so
     * it can measure the auto-repeat delay.
     */
    private long lastKeyTime;

    /**
     * Receives this canvas and is used here for loading and saving settings, for starting and
     * stopping playback, and for loadTopicInBackground.
     */
    private AudioPlayer settings = new AudioPlayer(this);

    private boolean soundEnabled;

    // --- Geçiş ---
    private int currentTopic;
    /**
     * True from startTransition until loadTopic finishes. While it is true, further
     * startTransition calls are ignored.
     */
    private boolean transitioning = false;
    private int transitionTarget;
    /**
     * Progress drawn in the bar, counted out of 100. drawTopicPage raises it by one per frame
     * until it reaches transitionTarget.
     */
    private int transitionProgress;
    private int[][] topicPageLines;

    /**
     * XOR key applied to each archive byte, indexed by the byte's position in the file modulo the
     * key length.
     */
    private static final byte[] decodeKey = "ali eve git cantani al yemegini ye".getBytes();

    /**
     * Maps an archive entry name to int[2], where [0] is the offset from the data start and [1] is
     * the length. Built on the first readResource call.
     */
    private Hashtable resourceIndex = null;
    /**
     * Byte position in "/RES" where entry data begins, just after the last header.
     */
    private int resourceDataOffset;
    /**
     * First byte of the archive. It is XORed into every later byte together with the key.
     */
    private byte resourceMask;

    /**
     * Loads "dil.txt" into a Hashtable and converts every label, topic title and the rules text
     * into renderer int arrays. A missing key makes get return null, so toString throws. init
     * swallows that exception, and fields not yet assigned stay null.
     */
    private void loadStrings() throws Exception {
        Hashtable props = loadProperties("dil.txt");

        mainMenuItems = new int[5][];
        mainMenuWidths = new int[5];

        // Menu entries are wrapped in " >" and "< " so the single visible item shows arrow
        // markers. drawMainMenu draws them without re-measuring.
        mainMenuItems[0] = textRenderer.shapeText(" >" + props.get("MainMenuItems.0").toString() + "< ");
        mainMenuItems[1] = textRenderer.shapeText(" >" + props.get("MainMenuItems.1").toString() + "< ");
        mainMenuItems[2] = textRenderer.shapeText(" >" + props.get("MainMenuItems.2").toString() + "< ");
        mainMenuItems[3] = textRenderer.shapeText(" >" + props.get("MainMenuItems.3").toString() + "< ");
        mainMenuItems[4] = textRenderer.shapeText(" >" + props.get("MainMenuItems.4").toString() + "< ");

        for (int i = 0; i < mainMenuItems.length; i++) {
            mainMenuWidths[i] = textRenderer.textWidth(mainMenuItems[i]);
        }

        okLabel = textRenderer.shapeText(props.get("TAMAM").toString());
        backLabel = textRenderer.shapeText(props.get("GERI").toString());
        guideLabel = textRenderer.shapeText(props.get("HAC_REHBERI").toString());
        soundOnLabel = textRenderer.shapeText("> " + props.get("SES.ACIK").toString() + " <");
        soundOffLabel = textRenderer.shapeText("> " + props.get("SES.KAPALI").toString() + " <");
        helpLabel = textRenderer.shapeText(props.get("YARDIM").toString());
        aboutLabel = textRenderer.shapeText(props.get("HAKKINDA").toString());

        Vector topics = new Vector();
        int index = 0;
        // Topic titles come from consecutive keys starting at index 0, and reading stops at the
        // first missing index. For example, keys 0, 1 and 3 give two topics.
        while (props.containsKey("konu_basliklari." + index)) {
            topics.addElement(props.get("konu_basliklari." + index).toString());
            index++;
        }

        topicLines = new int[topics.size()][];
        for (int i = 0; i < topicLines.length; i++) {
            topicLines[i] = textRenderer.shapeText(topics.elementAt(i).toString());
        }

        // The rules text becomes one shaped array, wrapped to 10 pixels less than the screen
        // width. drawRulesPage pages through these rows.
        rulesLines = textRenderer.wrapLines(
                textRenderer.shapeText(props.get("kurallarTexts").toString()),
                screenWidth - 10);
        aboutContent = props.get("HakkindaTexts").toString();
    }

    /**
     * Sets up full-screen mode and the splash state. init is postponed to the first splash frame.
     */
    public HelpCanvas(Limp midletRef) {
        // This must come before getWidth and getHeight so that they report the full-screen size
        // and not the size with soft-key bars.
        setFullScreenMode(true);
        midlet = midletRef;
        setSplashState();
        screenWidth = getWidth();
        screenHeight = getHeight();

        // The return skips the 352 check, which could not match anyway once the width is 176.
        if (screenWidth == 176 && screenHeight < 200) {
            screenHeight = 208;
            return;
        }
        if (screenWidth == 352 && screenHeight < 400) {
            screenHeight = 416;
        }
    }

    /**
     * Builds the text renderer, loads the strings, restores the sound setting and scales the
     * layout to the screen. As an example, 176x220 gives margin 5, sideMargin 8, lineGap 2,
     * itemSpacing 9 and scrollbarHeight 27.
     */
    private void init() {
        textRenderer = new ArabicText();
        textRenderer.loadImages();

        try {
            // A failed load leaves menu and topic arrays null. Drawing code does not check for
            // null.
            loadStrings();
        } catch (Exception ignored) {
        }

        // Any stored value other than "true", including a missing one, is rewritten as "false".
        // This way the setting exists after the first run.
        if (readSetting("ses").equals("true")) {
            soundEnabled = true;
        } else {
            writeSetting("ses", "false");
            soundEnabled = false;
        }

        applySoundSetting();
        // Number of menuFont lines that fit on the screen, less one. drawTopicPage uses half of
        // this as its scroll limit, and drawTextPage uses it for the lines per page.
        visibleRows = screenHeight / menuFont.getHeight() - 1;
        scrollbarHeight = screenHeight / 8;
        margin = screenHeight / 40;
        sideMargin = screenWidth / 20;

        if (screenHeight < 140) {
            lineGap = 0;
        } else {
            lineGap = screenHeight / 100;
        }

        // Gap between topic blocks in three tiers. Below 128 pixels it is 0, below 140 it is 3,
        // and otherwise it is 7 + lineGap.
        if (screenHeight < 128) {
            itemSpacing = 0;
        } else if (screenHeight < 140) {
            itemSpacing = 3;
        } else {
            itemSpacing = 7 + lineGap;
        }
    }

    /**
     * Switches to the topic list and rebuilds its window from topic 0.
     */
    private final void openTopicList() {
        screenState = 400;
        textRenderer.setImageVariant(0);
        refreshTopicWindow(0);
    }

    /**
     * Listeyi önceki, sonraki veya ilk öğelerden başlayarak ekrana sığdığı kadar oluştur.
     *
     * @param mode -1 önceki, 1 sonraki, 0 başlangıç
     */
    private void refreshTopicWindow(int mode) {
        // The window shows topics firstVisibleTopic..lastVisibleTopic, and selectedTopic is an
        // absolute index. Each call empties topicBlocks; if nothing is added,
        // topicRows and rowOffsets keep the previous build, so a move inside the window only
        // changes selectedRow.
        if (topicBlocks == null) {
            topicBlocks = new Vector();
        } else {
            topicBlocks.removeAllElements();
        }

        // The content band runs from below the title to above the bottom labels. If the line
        // height were 12 on a 220 screen (margin 5, gap 2), then contentTop is 19, hintTop is 201
        // and 182 pixels are free.
        int contentTop = margin + ArabicText.getLineHeight() + lineGap;
        int hintTop = screenHeight - margin - ArabicText.getLineHeight() - lineGap;
        int lineSpacing = lineGap;
        int itemGap = itemSpacing;
        int textWidth = screenWidth - 2 * sideMargin;
        int totalRows = 0;

        // Moving down inside the window only increments selectedTopic. At the window's bottom edge
        // the window grows by one topic and is repacked around the new last topic.
        if (mode == 1) {
            if (selectedTopic + 1 <= lastVisibleTopic) {
                selectedTopic++;
            } else if (lastVisibleTopic < topicLines.length - 1) {
                lastVisibleTopic++;
                selectedTopic++;

                int used = 0;
                int offset = 0;
                // Packs backwards from the new last topic, inserting each block at the front,
                // until the next block would not fit. Each block costs rows*(lineHeight+lineGap)
                // plus itemGap. With 14-pixel rows, two-row blocks and a gap of 9, 182 pixels hold
                // five blocks.
                while (lastVisibleTopic - offset >= 0) {
                    int[][] wrapped = textRenderer.wrapLines(topicLines[lastVisibleTopic - offset], textWidth);
                    int blockHeight = wrapped.length * (ArabicText.getLineHeight() + lineSpacing);
                    if (used + blockHeight > hintTop - contentTop) {
                        break;
                    }

                    used += blockHeight + itemGap;
                    offset++;
                    totalRows += wrapped.length;
                    topicBlocks.insertElementAt(wrapped, 0);
                }

                // offset topics were packed, ending at lastVisibleTopic, so the first one is
                // lastVisibleTopic-offset+1.
                firstVisibleTopic = lastVisibleTopic - offset + 1;

                int added = 1;
                // Uses any height left over to add topics after the new last one, appending them
                // at the end.
                while (lastVisibleTopic + added < topicLines.length) {
                    int[][] wrapped = textRenderer.wrapLines(topicLines[lastVisibleTopic + added], textWidth);
                    int blockHeight = wrapped.length * (ArabicText.getLineHeight() + lineSpacing);
                    if (used + blockHeight > hintTop - contentTop) {
                        // added is one past the last topic that fitted, so lastVisibleTopic ends
                        // on the last packed topic.
                        lastVisibleTopic += added - 1;
                        break;
                    }

                    used += blockHeight + itemGap;
                    added++;
                    totalRows += wrapped.length;
                    topicBlocks.addElement(wrapped);
                    if (added >= topicLines.length) {
                        break;
                    }
                }
            }
        } else if (mode == -1) {
            // Moving up inside the window only decrements. At the top edge the window starts one
            // topic earlier and is packed forwards from there.
            if (selectedTopic != firstVisibleTopic) {
                selectedTopic--;
            } else if (firstVisibleTopic > 0) {
                firstVisibleTopic--;
                selectedTopic--;

                int used = 0;
                int added = 0;
                // Forward packing stops when a block does not fit or when the list runs out.
                // lastVisibleTopic then becomes the last packed index.
                while (true) {
                    int[][] wrapped = textRenderer.wrapLines(topicLines[firstVisibleTopic + added], textWidth);
                    int blockHeight = wrapped.length * (ArabicText.getLineHeight() + lineSpacing);
                    if (used + blockHeight > hintTop - contentTop) {
                        break;
                    }

                    used += blockHeight + itemGap;
                    added++;
                    totalRows += wrapped.length;
                    topicBlocks.addElement(wrapped);
                    if (firstVisibleTopic + added >= topicLines.length) {
                        break;
                    }
                }

                lastVisibleTopic = firstVisibleTopic + added - 1;
            }
        } else if (mode == 0) {
            // Initial build: the window and the selection both start at topic 0 and are packed
            // forwards.
            firstVisibleTopic = 0;
            selectedTopic = 0;

            int used = 0;
            int offset = 0;
            while (true) {
                int[][] wrapped = textRenderer.wrapLines(topicLines[firstVisibleTopic + offset], textWidth);
                int blockHeight = wrapped.length * (ArabicText.getLineHeight() + lineSpacing);
                if (used + blockHeight > hintTop - contentTop) {
                    break;
                }

                used += blockHeight + itemGap;
                offset++;
                totalRows += wrapped.length;
                topicBlocks.addElement(wrapped);
                if (offset >= topicLines.length) {
                    break;
                }
            }

            lastVisibleTopic = firstVisibleTopic + offset - 1;
        }

        // Rebuilds the flat rows only when blocks were packed. Moves inside the window reuse the
        // previous arrays.
        if (topicBlocks.size() != 0) {
            topicRows = new int[totalRows][];
            rowOffsets = new int[topicBlocks.size() + 1];
            rowOffsets[0] = 0;

            for (int block = 0; block < topicBlocks.size(); block++) {
                int[][] wrapped;
                // Copies each block's rows after the previous ones and records running start rows.
                // Blocks of 2, 1 and 3 rows give rowOffsets 0, 2, 3, 6 and six rows in total.
                System.arraycopy(wrapped = (int[][]) topicBlocks.elementAt(block), 0, topicRows, rowOffsets[block], wrapped.length);
                rowOffsets[block + 1] = rowOffsets[block] + wrapped.length;
            }
        }

        // Puts the highlight on the first row of the selected topic, relative to the window's
        // first topic.
        selectedRow = rowOffsets[selectedTopic - firstVisibleTopic];
    }

    private Image getArrowImage() {
        if (arrowImage == null) {
            arrowImage = loadImage("/arrow.png");
        }
        return arrowImage;
    }

    private Image getIconImage() {
        if (iconImage == null) {
            iconImage = loadImage("/icon.png");
        }
        return iconImage;
    }

    /**
     * Acts on the frame's key bits before drawing. Fire (256) or the 512 key opens the selected
     * topic, the 1024 key returns to the menu, and up (2) or down (64) moves the selection.
     */
    private final void drawTopicList(Graphics graphics) {
        if ((pressedKeys & 256) != 0 || (pressedKeys & 512) != 0) {
            startTransition(selectedTopic);
            return;
        }

        if ((pressedKeys & 1024) != 0) {
            goToMainMenu();
            return;
        }

        if ((pressedKeys & 2) != 0) {
            refreshTopicWindow(-1);
        } else if ((pressedKeys & 64) != 0) {
            refreshTopicWindow(1);
        }

        graphics.drawImage(getBackgroundImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        textRenderer.drawText(graphics, guideLabel, screenWidth / 2, margin, Graphics.TOP | Graphics.HCENTER);

        int drawY = margin + ArabicText.getLineHeight() + lineGap;
        // block tracks the next topic boundary in rowOffsets. It starts at 1 because the end of
        // the first topic is stored in rowOffsets[1].
        int block = 1;
        for (int row = 0; row < topicRows.length; row++) {
            if (row == selectedRow) {
                graphics.setColor(15606289);
                // selectedRow is the first row of its topic, so rowOffsets[block]-row is that
                // topic's row count. Three rows with a 12-pixel line and a gap of 2 give a frame
                // 3*14+4 = 46 high.
                int selectionHeight = (rowOffsets[block] - row) * (lineGap + ArabicText.getLineHeight()) + 4;
                graphics.drawRect(sideMargin - 1, drawY - 2, screenWidth - 2 * sideMargin + 2, selectionHeight);
                graphics.drawRect(sideMargin - 2, drawY - 3, screenWidth - 2 * sideMargin + 2 + 2, selectionHeight + 2);
            }

            textRenderer.drawText(graphics, topicRows[row], screenWidth / 2, drawY, Graphics.TOP | Graphics.HCENTER);
            // After a topic's last row, the next row moves down by itemSpacing instead of lineGap,
            // which separates the topics.
            if (rowOffsets[block] == row + 1) {
                drawY += itemSpacing + ArabicText.getLineHeight();
                block++;
            } else {
                drawY += lineGap + ArabicText.getLineHeight();
            }
        }

        // The OK and back labels go at the bottom left and bottom right corners.
        textRenderer.drawText(graphics, okLabel, sideMargin, screenHeight - margin, Graphics.BOTTOM | Graphics.LEFT);
        textRenderer.drawText(graphics, backLabel, screenWidth - sideMargin, screenHeight - margin, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static void setSplashState() {
        screenState = 800;
    }

    /**
     * Shows the logo for a little over one second, measured from the first call, and then switches
     * to the main menu.
     */
    private void drawSplash(Graphics graphics) {
        // The first frame only records the start time. Later frames compare against it.
        if (splashStartTime == 0) {
            splashStartTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - splashStartTime > 1000 && splashStartTime != 0) {
            logoImage = null;
            goToMainMenu();
            return;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16048132);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // On the first frame the logo is loaded and init runs. Because of this the rendering setup
        // happens while the splash is on screen.
        if (logoImage == null) {
            logoImage = loadImage("/pikomo.png");
            init();
        }

        graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    private Image getSplashImage() {
        if (splashImage == null) {
            splashImage = loadImage("/splash.png");
        }
        return splashImage;
    }

    /**
     * Drops the background and arrow images, sets renderer variant -1 and preloads the splash
     * image used as the menu backdrop.
     */
    private void goToMainMenu() {
        screenState = 100;
        backgroundImage = null;
        arrowImage = null;
        textRenderer.setImageVariant(-1);
        getSplashImage();
    }

    private final void clearSplashImage() {
        splashImage = null;
    }

    /**
     * Shows one menu item at a time. Left (4) and right (32) cycle through the items, and fire or
     * the 512 key runs the item.
     */
    private final void drawMainMenu(Graphics graphics) {
        if (pressedKeys != 0) {
            if ((pressedKeys & 4) != 0) {
                // Adding the length before the modulo wraps backwards without a negative result.
                // From 0 it gives (0-1+5)%5 = 4.
                menuIndex = (menuIndex - 1 + mainMenuItems.length) % mainMenuItems.length;
            } else if ((pressedKeys & 32) != 0) {
                menuIndex = (menuIndex + 1) % mainMenuItems.length;
            } else if ((pressedKeys & 256) != 0 || (pressedKeys & 512) != 0) {
                switch (menuIndex) {
                    case 0:
                        clearSplashImage();
                        openTopicList();
                        return;
                    case 1:
                        // The sound item toggles the setting, saves it and applies it, then stays
                        // on the menu. Its label changes to soundOnLabel or soundOffLabel below.
                        soundEnabled = !soundEnabled;
                        writeSetting("ses", soundEnabled + "");
                        applySoundSetting();
                        break;
                    case 2:
                        clearSplashImage();
                        openPage(202);
                        return;
                    case 3:
                        clearSplashImage();
                        openPage(203);
                        return;
                    case 4:
                        midlet.showEndAd();
                        return;
                    default:
                        break;
                }
            }
        }

        // Items 0, 2 and 3 release this image before they leave, and goToMainMenu loads it again.
        graphics.drawImage(getSplashImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] selectedLine = mainMenuItems[menuIndex];
        if (menuIndex == 1) {
            if (soundEnabled) {
                selectedLine = soundOnLabel;
            } else {
                selectedLine = soundOffLabel;
            }
        }

        // Four copies drawn with variant 0, shifted one pixel diagonally each way, give a border
        // around the centred copy drawn last with variant -1.
        textRenderer.setImageVariant(0);
        textRenderer.drawText(graphics, selectedLine, screenWidth / 2 + 1, screenHeight - margin + 1, Graphics.BOTTOM | Graphics.HCENTER);
        textRenderer.drawText(graphics, selectedLine, screenWidth / 2 - 1, screenHeight - margin + 1, Graphics.BOTTOM | Graphics.HCENTER);
        textRenderer.drawText(graphics, selectedLine, screenWidth / 2 - 1, screenHeight - margin - 1, Graphics.BOTTOM | Graphics.HCENTER);
        textRenderer.drawText(graphics, selectedLine, screenWidth / 2 + 1, screenHeight - margin - 1, Graphics.BOTTOM | Graphics.HCENTER);
        textRenderer.setImageVariant(-1);
        textRenderer.drawText(graphics, selectedLine, screenWidth / 2, screenHeight - margin, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private Image getBackgroundImage() {
        if (backgroundImage == null) {
            backgroundImage = loadImage("/background.png");
        }
        return backgroundImage;
    }

    /**
     * Drops the topic-page images and texts and asks for a collection. Lazy getters reload them
     * when they are needed.
     */
    private final void releaseImages() {
        iconImage = null;
        wrappedLines = null;
        currentTopicLines = null;
        System.gc();
    }

    /**
     * 202 opens the paged rules screen (900). Any other id opens the text screen (200) with the
     * about text wrapped by wrapText.
     */
    private final void openPage(int pageType) {
        textRenderer.setImageVariant(0);
        if (pageType == 202) {
            screenState = 900;
            pageNumber = 0;
            // Rows per page are derived from the free height. For example, a 220 screen with
            // margin 5, a menuFont height of 13 and a line height of 12 gives 207/12-2 = 15.
            // pageCount rounds up, so 31 rules lines give 3 pages.
            rowsPerPage = (screenHeight - margin * 2 + 5 - menuFont.getHeight()) / ArabicText.getLineHeight() - 2;
            pageCount = (rulesLines.length - 1) / rowsPerPage + 1;
            return;
        }

        screenState = 200;
        pageId = pageType;
        pageNumber = 0;
        wrappedLines = wrapText(aboutContent, menuFont, screenWidth - 10);
    }

    /**
     * Stays on the last topic, otherwise starts loading the next one and resets the scrollbar to
     * the top.
     */
    private final void nextTopic() {
        if (currentTopic >= topicLines.length - 1) {
            return;
        }
        startTransition(currentTopic + 1);
        scrollPosition = 0;
    }

    private final void previousTopic() {
        if (currentTopic <= 0) {
            return;
        }
        startTransition(currentTopic - 1);
        scrollPosition = 0;
    }

    /**
     * Draws the topic page and handles its keys. Keys are not cleared for this screen in paint, so
     * a held up or down key keeps scrolling.
     */
    private void drawTopicPage(Graphics graphics) {
        graphics.drawImage(getBackgroundImage(), 0, 0, Graphics.TOP | Graphics.LEFT);

        if (transitioning) {
            // The bar creeps towards the current target one percent per frame between the jumps
            // that loadTopic makes.
            if (transitionProgress < transitionTarget) {
                transitionProgress++;
            }

            int progressWidth = screenWidth / 3;
            graphics.setColor(0);
            graphics.fillRect(0, 0, progressWidth, margin / 2);
            graphics.setColor(16711680);
            // The bar fills a third of the width. On a 176 screen that is 58 pixels, so at
            // progress 50 the red part is 29 pixels.
            graphics.fillRect(0, 0, progressWidth * transitionProgress / 100, margin / 2);
        }

        graphics.setFont(textFont);
        graphics.setColor(0);
        // The clip limits the title to the band left of the icon, so the scrolling text does not
        // overrun it.
        graphics.setClip(sideMargin, 0, marqueeWidth, screenHeight);
        textRenderer.drawText(graphics, currentTopicLines, sideMargin + marqueeOffset + marqueeWidth, margin, Graphics.TOP | Graphics.RIGHT);

        // A second copy drawn marqueeLength pixels further left fills the gap as the first copy
        // scrolls away, so the title appears to loop.
        if (marqueeStep != 0) {
            textRenderer.drawText(graphics, currentTopicLines, sideMargin + marqueeOffset + marqueeWidth - marqueeLength, margin, Graphics.TOP | Graphics.RIGHT);
            // At offset 0 the title waits at least one second after marqueeTime. marqueeTime is
            // refreshed only when it is more than 10 seconds old, so later laps skip the pause
            // until that time has passed.
            if (marqueeOffset == 0) {
                if (System.currentTimeMillis() - marqueeTime > 10000) {
                    marqueeTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - marqueeTime > 1000) {
                    marqueeOffset = (marqueeOffset + marqueeStep) % marqueeLength;
                }
            } else {
                marqueeOffset += marqueeStep;
                if (marqueeOffset >= marqueeLength) {
                    marqueeOffset = 0;
                }
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Body rows start below the title, and drawing stops once the next row would reach the
        // bottom line band.
        int drawY = margin + textFont.getHeight() + lineGap;

        for (int line = scrollOffset; line < topicPageLines.length; line++) {
            textRenderer.drawText(graphics, topicPageLines[line], screenWidth / 2, drawY, Graphics.TOP | Graphics.HCENTER);
            drawY += ArabicText.getLineHeight() + lineGap;
            if (drawY > screenHeight - ArabicText.getLineHeight() - lineGap) {
                break;
            }
        }

        graphics.drawImage(getIconImage(), screenWidth - sideMargin, margin, Graphics.TOP | Graphics.RIGHT);

        // lastKeyTime negatifse tuş tekrarı için bekleme süresi ölçülür
        if ((pressedKeys & 2) != 0) {
            // The first frame of a press scrolls and negates lastKeyTime. After that,
            // now+lastKeyTime is the time since the press, so a held key repeats every frame once
            // 500 ms have passed.
            if (lastKeyTime > 0L || System.currentTimeMillis() + lastKeyTime > 500L) {
                if (lastKeyTime > 0L) {
                    lastKeyTime *= -1L;
                }
                if (scrollOffset > 0) {
                    scrollOffset--;
                }

                int half;
                if ((half = visibleRows / 2) > 0 && topicPageLines.length > half) {
                    // The thumb position is proportional to scrollOffset over its limit. For
                    // example, with 40 lines, half 8 and offset 16 on a 220 screen with a 27-pixel
                    // thumb, it is 193*16/32 = 96.
                    scrollPosition = (screenHeight - scrollbarHeight) * scrollOffset / (topicPageLines.length - half);
                }
            }
        } else if ((pressedKeys & 64) != 0) {
            if (lastKeyTime > 0L || System.currentTimeMillis() + lastKeyTime > 500L) {
                if (lastKeyTime > 0L) {
                    lastKeyTime *= -1L;
                }

                int half = visibleRows / 2;
                // Scrolling stops half a screen before the end, so the last rows are still shown.
                if (scrollOffset < topicPageLines.length - half) {
                    scrollOffset++;
                }

                if (half > 0 && topicPageLines.length > half) {
                    scrollPosition = (screenHeight - scrollbarHeight) * scrollOffset / (topicPageLines.length - half);
                }
            }
        } else if ((pressedKeys & 512) != 0) {
            // The 512 key frees the page data and returns to the topic list. Left and right switch
            // topics after clearing the keys, so one press moves one topic.
            clearKeyState();
            releaseImages();
            openTopicList();
            return;
        } else if ((pressedKeys & 4) != 0) {
            clearKeyState();
            previousTopic();
        } else if ((pressedKeys & 32) != 0) {
            clearKeyState();
            nextTopic();
        }

        // Draws the arrow image, the dark scrollbar track on the right edge and the light thumb at
        // scrollPosition.
        graphics.drawImage(getArrowImage(), scrollbarWidth, screenHeight - scrollbarWidth, Graphics.BOTTOM | Graphics.LEFT);
        graphics.fillRect(screenWidth - scrollbarWidth, 0, scrollbarWidth, screenHeight);
        graphics.setColor(14540253);
        graphics.fillRect(screenWidth - scrollbarWidth, scrollPosition, scrollbarWidth, scrollbarHeight);
    }

    /**
     * Pages through rulesLines with left and right, clamped to the page range. Fire or the 512 key
     * returns to the menu.
     */
    private void drawRulesPage(Graphics graphics) {
        if ((pressedKeys & 4) != 0) {
            if (pageNumber > 0) {
                pageNumber--;
            }
            clearKeyState();
        } else if ((pressedKeys & 32) != 0) {
            if (pageNumber < pageCount - 1) {
                pageNumber++;
            }
            clearKeyState();
        } else if ((pressedKeys & 256) != 0 || (pressedKeys & 512) != 0) {
            goToMainMenu();
            screenState = 100;
            clearKeyState();
            return;
        }

        graphics.drawImage(getBackgroundImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        textRenderer.drawText(graphics, helpLabel, screenWidth / 2, margin, Graphics.TOP | Graphics.HCENTER);

        // Row slots past the end of the text on the last page are skipped.
        for (int line = 0; line < rowsPerPage; line++) {
            if (line + pageNumber * rowsPerPage < rulesLines.length) {
                textRenderer.drawText(graphics, rulesLines[line + pageNumber * rowsPerPage], screenWidth / 2,
                        (line + 1) * ArabicText.getLineHeight() + margin + 5, Graphics.TOP | Graphics.HCENTER);
            }
        }

        graphics.setFont(menuFont);
        graphics.drawString("< o >", screenWidth / 2, screenHeight - margin, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Shows wrappedLines in pages drawn with the canvas's current font. Left and right are
     * clamped, and fire or the 512 key returns to the menu for ids 15 and 201 to 203.
     */
    private void drawTextPage(Graphics graphics) {
        int linesPerPage = pageId == 15 ? 6 : visibleRows - 1;
        // Pages of linesPerPage lines, rounded up, minus one: 23 lines at 9 a page give 2, and 18
        // lines give 1.
        int lastPage = wrappedLines.length / linesPerPage;
        if (wrappedLines.length % linesPerPage == 0) {
            lastPage--;
        }

        // pageNumber is clamped after each step, so it stays between 0 and lastPage.
        if (pressedKeys != 0) {
            if ((pressedKeys & 4) != 0) {
                if (--pageNumber < 0) {
                    pageNumber = 0;
                }
            } else if ((pressedKeys & 32) != 0) {
                if (++pageNumber > lastPage) {
                    pageNumber = lastPage;
                }
            } else if ((pressedKeys & 256) != 0 || (pressedKeys & 512) != 0) {
                switch (pageId) {
                    case 15:
                    case 201:
                    case 202:
                    case 203:
                        releaseImages();
                        goToMainMenu();
                        screenState = 100;
                        return;
                    default:
                        break;
                }
            }
        }

        graphics.drawImage(getBackgroundImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(873483);

        int[] title = null;
        switch (pageId) {
            case 202:
                title = helpLabel;
                break;
            case 203:
                title = aboutLabel;
                break;
            default:
                break;
        }

        if (title != null) {
            textRenderer.drawText(graphics, title, screenWidth / 2, margin, Graphics.TOP | Graphics.HCENTER);
        }

        // Line slots past the end of the text on the last page are skipped.
        for (int line = 0; line < linesPerPage; line++) {
            if (pageNumber * linesPerPage + line < wrappedLines.length) {
                graphics.drawString(wrappedLines[pageNumber * linesPerPage + line], screenWidth / 2,
                        margin + (1 + line) * menuFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }

        // The marker shows which directions are open. On the first of three pages it is "  o >",
        // and on the last page it is "< o  ".
        String marker = "";
        if (pageNumber > 0) {
            marker = marker + "<";
        } else {
            marker = marker + " ";
        }

        marker = marker + " o ";
        if (pageNumber < lastPage) {
            marker = marker + ">";
        } else {
            marker = marker + " ";
        }

        graphics.drawString(marker, screenWidth / 2, screenHeight - margin, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Reads the frame's keys once and dispatches on screenState.
     */
    public final void paint(Graphics graphics) {
        // Takes the pending presses together with the held keys and clears the pending ones.
        pressedKeys = takeKeyState();

        // Screens 100, 200, 400 and 800 also clear the held keys, so each press acts on one frame
        // only there. Screens 201 and 900 keep them.
        switch (screenState) {
            case 100:
                clearKeyState();
                drawMainMenu(graphics);
                return;
            case 200:
                clearKeyState();
                drawTextPage(graphics);
                return;
            case 201:
                drawTopicPage(graphics);
                return;
            case 400:
                clearKeyState();
                drawTopicList(graphics);
                return;
            case 800:
                clearKeyState();
                drawSplash(graphics);
                return;
            case 900:
                drawRulesPage(graphics);
                return;
            // An unknown state resets to the splash screen.
            default:
                clearKeyState();
                screenState = 800;
                return;
        }
    }

    /**
     * Reads the CCHECKER application property and starts the repaint thread.
     */
    public final synchronized void start() {
        String checker = "";
        try {
            checker = midlet.getAppProperty("CCHECKER");
        } catch (Exception ignored) {
        }

        // getAppProperty returns null when the attribute is absent. It is replaced with an empty
        // string so that equals can be called on it.
        if (checker == null) {
            checker = "";
        }

        // Uygulama özelliği beklenen değeri taşımıyorsa çık
        try {
            // Any other value calls showEndAd; the thread below still starts.
            if (!checker.equals("AKZERG")) {
                midlet.showEndAd();
            }
        } catch (Exception ignored) {
        }

        // A new thread replaces the reference, and any older run loop keeps going while gameThread
        // is non-null.
        gameThread = new Thread(this);
        gameThread.start();
    }

    public static synchronized void stop() {
        gameThread = null;
    }

    /**
     * Each pass repaints and waits for serviceRepaints to finish, then sleeps out the rest of a 60
     * ms frame. Any exception ends the loop.
     */
    public final void run() {
        while (gameThread != null) {
            try {
                long frameStart = System.currentTimeMillis();
                repaint();
                serviceRepaints();

                long elapsed;
                // A frame that took 20 ms waits 40 ms. A frame that took 60 ms or more only
                // yields.
                if ((elapsed = System.currentTimeMillis() - frameStart) < 60L) {
                    synchronized (this) {
                        wait(60L - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            } catch (Exception exception) {
                System.err.println("Exception [run]" + exception);
                return;
            }
        }
    }

    /**
     * ORs the presses since the last call with the keys still held, then clears the pending set.
     */
    private static int takeKeyState() {
        int keys = pendingKeys | heldKeys;
        pendingKeys = 0;
        return keys;
    }

    /**
     * Clears both sets, so a key that is still held is ignored until it is pressed again.
     */
    private static void clearKeyState() {
        pendingKeys = 0;
        heldKeys = 0;
    }

    // Sol/sağ yazılım tuşları özel bitlere, diğerleri oyun eylemine göre bite eşlenir
    private int keyToMask(int keyCode) {
        int mask;
        // Codes -6 and -7 map to bits 512 and 1024. KEY_NUM7 (55) and KEY_NUM9 (57) map to no bit.
        // Every other key sets bit 1<<getGameAction, so UP gives 2, LEFT 4, RIGHT 32, DOWN 64 and
        // FIRE 256.
        if (keyCode == -6) {
            mask = 512;
        } else if (keyCode == -7) {
            mask = 1024;
        } else if (keyCode == 55 || keyCode == 57) {
            mask = 0;
        } else {
            mask = 1 << getGameAction(keyCode);
        }

        return mask;
    }

    /**
     * Adds the key to the held set and records the press time for auto-repeat.
     */
    public final void keyPressed(int keyCode) {
        heldKeys |= keyToMask(keyCode);
        // pendingKeys copies every held key, so a press released before the next frame is still
        // delivered once.
        pendingKeys = heldKeys;
        lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Release only clears the held bit. A press still pending is read on the next frame.
     */
    public final void keyReleased(int keyCode) {
        heldKeys &= ~keyToMask(keyCode);
    }

    public final void showNotify() {
        super.showNotify();
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Returns null after printing the error when the image cannot be created. Callers draw the
     * result without checking it.
     */
    private static Image loadImage(String resourceName) {
        Image image = null;
        try {
            image = Image.createImage(resourceName);
        } catch (Exception exception) {
            System.err.println("fileName=" + resourceName + ", yüklenemedi.");
            exception.printStackTrace();
            return null;
        }
        System.gc();
        return image;
    }

    private final String readSetting(String key) {
        return settings.loadSetting(key);
    }

    private final void writeSetting(String key, String value) {
        settings.saveSetting(key, value);
    }

    /**
     * Stops playback when sound is off and starts it when sound is on, using the current
     * soundEnabled value.
     */
    private void applySoundSetting() {
        if (!soundEnabled) {
            settings.stopPlayback();
            return;
        }
        settings.startPlayback();
    }

    /**
     * Records the topic, resets the progress bar to 0 with a target of 10 and asks settings to
     * load it in the background. A transition already in progress ignores the call.
     */
    private void startTransition(int topicId) {
        textRenderer.setImageVariant(0);
        if (transitioning) {
            return;
        }

        transitionProgress = 0;
        currentTopic = topicId;
        transitioning = true;
        settings.loadTopicInBackground();
        transitionTarget = 10;
        textRenderer.setImageVariant(0);
    }

    /**
     * Loads the current topic's text, sets up the title marquee and scrollbar, and switches to
     * screen 201. It raises transitionTarget in steps (50, 55, 100) that the progress bar follows.
     */
    public final void loadTopic() {
        try {
            backgroundImage = null;
            System.gc();
            textRenderer.setImageVariant(0);
            transitionTarget = 50;

            // Topic files are numbered from 1, so topic 0 reads "1.txt".
            byte[] data = readResource((currentTopic + 1) + ".txt");
            transitionProgress = 50;
            transitionTarget = 55;
            String text = decodeUtf(data);
            transitionProgress = 55;
            transitionTarget = 100;
            // A line break is put before the text before shaping and wrapping to the space between
            // the side margins.
            text = "\n" + text;

            topicPageLines = textRenderer.wrapLines(textRenderer.shapeText(text), screenWidth - 2 * sideMargin);
            currentTopicLines = topicLines[currentTopic];
            scrollOffset = 0;
            screenState = 201;
        } catch (Exception ignored) {
        }

        // The marquee band is the width between the side margins, less the icon width and 2
        // pixels. A 176 screen with sideMargin 8 and a 16-pixel icon gives 142, a step of 142/60+1
        // = 3, and a 200-pixel title gives a loop length of 200+71 = 271.
        marqueeWidth = screenWidth - sideMargin - getIconImage().getWidth() - sideMargin - 2;
        marqueeOffset = 0;
        marqueeLength = textRenderer.textWidth(currentTopicLines);
        marqueeTime = 0;
        if (marqueeLength <= marqueeWidth) {
            marqueeStep = 0;
        } else {
            marqueeLength += marqueeWidth / 2;
            marqueeStep = marqueeWidth / 60 + 1;
        }

        scrollbarHeight = screenHeight / 8;
        scrollPosition = 0;
        scrollbarWidth = screenWidth / 50;
        transitioning = false;
        getArrowImage();
    }

    /**
     * Parses "key:value" lines from an archive entry. Lines are trimmed, and empty ones and those
     * starting with '#' are skipped. The key ends at the first ':', so "a:b:c" gives key "a" and
     * value "b:c". A line beginning with ':' is ignored.
     */
    private Hashtable loadProperties(String resourcePath) throws Exception {
        byte[] data = readResource(resourcePath);
        Hashtable properties = new Hashtable();
        String raw = decodeUtf(data);

        int end = -1;
        // Each pass handles the text between the previous line break (end) and the next one
        // (begin). 10 is '\n' and 58 is ':'.
        for (int begin = raw.indexOf(10); begin != -1; begin = raw.indexOf(10, end + 1)) {
            String line;
            int separator;
            if ((line = raw.substring(end + 1, begin).trim()).length() != 0 && !line.startsWith("#")
                    && (separator = line.indexOf(58)) > 0) {
                properties.put(line.substring(0, separator), line.substring(separator + 1, line.length()));
            }

            end = begin;
        }

        // Handles the text after the last line break, which has no line break of its own to end
        // the loop.
        if (end > 0) {
            int separator;
            if ((separator = (raw = raw.substring(end + 1, raw.length()).trim()).indexOf(58)) > 0) {
                properties.put(raw.substring(0, separator), raw.substring(separator + 1, raw.length()));
            }
        }

        return properties;
    }

    // RES arşivi: maske baytı, kayıt sayısı, kayıt başlıkları (veri uzunluğu, ad uzunluğu, ad), ardından veriler
    private byte[] readResource(String path) throws Exception {
        // Entry names are stored without a leading slash, so "/x.txt" and "x.txt" find the same
        // entry.
        if (path.startsWith("/")) {
            path = path.substring(1, path.length());
        }

        InputStream stream = null;
        int position = 0;

        // The first call reads the whole header and builds the index, and the stream is then left
        // at the start of the data.
        if (resourceIndex == null) {
            resourceIndex = new Hashtable();
            stream = getClass().getResourceAsStream("/RES");
            // Position 0 holds the mask byte, so the entry count is decrypted with key index 1.
            resourceMask = (byte) stream.read();
            position++;

            byte[] rawCount = decryptRead(stream, 4, 1);
            position += 4;

            int entryCount = bytesToInt(rawCount);
            Vector pendingNames = new Vector();

            // Each header entry holds a 4-byte data length, a 4-byte name length and the name
            // bytes. position follows each read so the key index matches the file offset.
            for (int index = 0; index < entryCount; index++) {
                byte[] rawLength = decryptRead(stream, 4, position);
                position += 4;

                int dataLength = bytesToInt(rawLength);
                byte[] rawNameLength = decryptRead(stream, 4, position);
                position += 4;

                int nameLength = bytesToInt(rawNameLength);
                byte[] rawName = decryptRead(stream, nameLength, position);
                position += nameLength;

                String entryName = new String(rawName);
                int[] entryData;
                (entryData = new int[2])[1] = dataLength;
                resourceIndex.put(entryName, entryData);
                pendingNames.addElement(entryName);
            }

            // Data offsets are given in header order, starting at 0. Lengths 10, 20 and 5 give
            // offsets 0, 10 and 30.
            resourceDataOffset = position;
            position = 0;

            for (int index = 0; index < pendingNames.size(); index++) {
                String entryName = pendingNames.elementAt(index).toString();
                int[] entryData;
                (entryData = (int[]) resourceIndex.get(entryName))[0] = position;
                position += entryData[1];
            }

            // The stream already stands at resourceDataOffset, which matches the position used by
            // the reopen path below. An unknown name returns null.
            position = resourceDataOffset;
            if (!resourceIndex.containsKey(path)) {
                return null;
            }
        } else {
            if (!resourceIndex.containsKey(path)) {
                return null;
            }

            // Later calls reopen the archive and skip the header byte by byte to reach the data.
            stream = getClass().getResourceAsStream("/RES");
            for (int skip = 0; skip < resourceDataOffset; skip++) {
                stream.read();
            }

            position = resourceDataOffset;
        }

        // Skips to the entry and keeps position equal to the absolute file offset, which
        // decryptRead needs to pick the right key bytes.
        int[] entry = (int[]) resourceIndex.get(path);
        for (int skip = 0; skip < entry[0]; skip++) {
            stream.read();
            position++;
        }

        // The stream is closed only on this path. Earlier null returns leave it open.
        byte[] bytes = decryptRead(stream, entry[1], position);
        stream.close();
        return bytes;
    }

    // Her bayt, dosyadaki konumuna göre anahtar baytı ve maske ile XOR'lanır
    private byte[] decryptRead(InputStream stream, int length, int keyIndex) throws Exception {
        // Reads length bytes and XORs each one with decodeKey[keyIndex % key length] and with
        // resourceMask. keyIndex is the file offset of that byte. With a key of length k, the byte
        // at offset p uses key byte p mod k.
        byte[] data = new byte[length];
        for (int index = 0; index < length; index++) {
            data[index] = (byte) stream.read();
            data[index] ^= decodeKey[keyIndex % decodeKey.length];
            data[index] ^= resourceMask;
            keyIndex++;
        }

        return data;
    }

    /**
     * Builds an int from four little-endian bytes. Any other array length returns
     * Integer.MIN_VALUE.
     */
    private static int bytesToInt(byte[] bytes) {
        int value = 0;
        if (bytes.length != 4) {
            return Integer.MIN_VALUE;
        }

        // Starts at the last byte and shifts earlier bytes in below it. {16, 0, 0, 0} gives 16 and
        // {0, 1, 0, 0} gives 256, and the 255 mask stops sign extension.
        for (int index = bytes.length - 1; index >= 0; index--) {
            value = (value <<= 8) | (255 & bytes[index]);
        }

        return value;
    }

    /**
     * Splits text into lines that fit maxWidth in the given font. Null input or an empty result
     * gives a single " ".
     */
    private static String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null) {
            return new String[]{" "};
        }

        Vector lines = new Vector();
        String normalized;
        int lineBreak;
        // Replaces each literal backslash followed by n in the text with a real line break, one at
        // a time, until none is left. Carriage returns become spaces first.
        for (normalized = text.replace('\r', ' '); (lineBreak = normalized.indexOf("\\n")) != -1;
             normalized = (new StringBuffer(String.valueOf(normalized.substring(0, lineBreak)))).append("\n")
                     .append(normalized.substring(lineBreak + 2, normalized.length())).toString()) {
        }

        int sourceIndex = -1;
        // Splits at real line breaks. An empty line becomes an empty string, and the final text
        // after the last break is added after the loop.
        while ((lineBreak = normalized.indexOf("\n", sourceIndex + 1)) >= 0) {
            lines.addElement(normalized.substring(sourceIndex + 1, lineBreak));
            sourceIndex = lineBreak;
        }

        lines.addElement(normalized.substring(sourceIndex + 1, normalized.length()));
        System.gc();
        Vector wrapped = new Vector();

        for (int line = 0; line < lines.size(); line++) {
            String value = (String) lines.elementAt(line);
            Vector parts = new Vector();
            int position = 0;
            boolean hasMore = true;

            while (hasMore) {
                // Words are measured from the current position to the next space, so every word
                // after the first keeps its leading space. A search from position+1 skips the
                // space the position is on.
                if ((lineBreak = value.indexOf(" ", position + 1)) > 0) {
                    String word = value.substring(position, lineBreak);
                    position = lineBreak;
                    boolean expandWord = true;

                    // A word wider than maxWidth on its own goes on a line by itself without being
                    // split.
                    if (font.substringWidth(word, 0, word.length()) > maxWidth) {
                        parts.addElement(word);
                    } else {
                        // Adds further words while the joined text fits. On overflow it emits the
                        // line and returns to the outer loop at that space, so the next line
                        // begins with it. With "aa bb cc", when "aa bb" fits and "aa bb cc" does
                        // not, the lines are "aa bb" and " cc".
                        while (expandWord) {
                            int nextBreak;
                            if ((nextBreak = value.indexOf(" ", position + 1)) > 0) {
                                String candidate = (new StringBuffer(String.valueOf(word)))
                                        .append(value.substring(position, nextBreak)).toString();
                                if (font.substringWidth(candidate, 0, candidate.length()) > maxWidth) {
                                    parts.addElement(word);
                                    expandWord = false;
                                } else {
                                    word = (new StringBuffer(String.valueOf(word)))
                                            .append(value.substring(position, nextBreak)).toString();
                                    position = nextBreak;
                                }
                            } else {
                                // The final word is joined only when the result is strictly
                                // narrower than maxWidth. Otherwise it goes on its own line.
                                String candidate = (new StringBuffer(String.valueOf(word)))
                                        .append(value.substring(position, value.length())).toString();
                                if (font.substringWidth(candidate, 0, candidate.length()) < maxWidth) {
                                    parts.addElement((new StringBuffer(String.valueOf(word)))
                                            .append(value.substring(position, value.length())).toString());
                                } else {
                                    parts.addElement(word);
                                    parts.addElement(value.substring(position, value.length()));
                                }

                                expandWord = false;
                                hasMore = false;
                            }
                        }
                    }
                } else {
                    // No space after the current position means the rest is one line. A line
                    // without spaces is kept whole.
                    parts.addElement(value.substring(position, value.length()));
                    hasMore = false;
                }
            }

            for (int index = 0; index < parts.size(); index++) {
                wrapped.addElement(parts.elementAt(index));
            }
        }

        // Cannot happen once lines holds at least one entry, which it always does because the
        // final text is always added.
        if (wrapped.size() == 0) {
            return new String[]{" "};
        }

        String[] result = new String[wrapped.size()];
        for (int line = 0; line < result.length; line++) {
            result[line] = (String) wrapped.elementAt(line);
        }

        return result;
    }

    // Ham UTF baytlarının önüne uzunluk eklenip readUTF ile çözülür
    private static String decodeUtf(byte[] data) throws Exception {
        // Puts the data length in front as a two-byte big-endian count, the form readUTF expects.
        // 300 bytes give the prefix 1, 44, then modified UTF-8 decoding.
        byte[] bytes = new byte[data.length + 2];
        bytes[0] = (byte) (data.length >> 8);
        bytes[1] = (byte) (data.length & 255);
        System.arraycopy(data, 0, bytes, 2, data.length);
        System.gc();

        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        String result = stream.readUTF();
        stream.close();
        return result;
    }
}
