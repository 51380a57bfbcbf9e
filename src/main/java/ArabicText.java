/*
 * Turns Arabic strings into presentation-form code points, measures and word-wraps them, and draws
 * them right to left from a bitmap glyph atlas. shapeText reverses embedded Latin-1 runs and picks
 * ligature, medial, final, initial or isolated forms from formTable. Its int[] output is what
 * wrapLines, textWidth and drawText take. charToIndex turns each code point into a glyph index,
 * and the two glyphData ints at that index give the glyph's atlas cell and metrics. An atlas image
 * must be selected with loadImages or setImageVariant before drawText reads currentImage.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Arabic text rendering.
 *
 * Handles Arabic letter joining (isolated, initial, medial, final forms),
 * LA ligatures (4 variants), text measurement in pixels,
 * word wrapping, and RTL glyph rendering from a bitmap atlas.
 */
public final class ArabicText
{
	/**
	 * Atlas image that drawText clips glyphs from; it stays null until loadImages loads both
	 * images or setImageVariant selects one.
	 */
	private Image currentImage;

	/**
	 * Presentation forms per base letter, indexed by (char - U+0621).
	 * Columns: [keep as is flag, isolated, initial, medial, final]; 0 means no such form.
	 */
	public int[][] formTable;

	/// <summary>Glyph data, two ints per glyph: packed x, y, width, height in the atlas, then packed x offset, y offset and advance. 0xDEADBEEF marks a missing glyph.</summary>
	public static final int[] glyphData = new int[] { 256, 2295808, -501742570, 33949696, 1137183496, 17174016, 641011990, 397568,
			1644170779, 17043712, -1827072233, 17177088, 3609622, 17176064, 1506149384, 17172224, 1358956316, 17172992,
			1476396828, 33950208, -1280177398, 396288, -745467888, 17371648, 667419657, 35129344, -1111750652, 34736640,
			-860224508, 35129344, 1934166038, 395264, -1523577322, 17174784, -584120042, 33952000, -1288761834,
			17174784, -1053880810, 17174784, 926224406, 397568, -2026762474, 17174784, -818999786, 17174784, 5049878,
			17174784, 239930902, 17174784, 474811926, 17174784, -514325488, 51120640, -1153104875, 51120640, 11341584,
			17437184, 951914251, 17568256, 262999824, 17437184, -1775235306, 33952256, 2068318230, 395264, -828109300,
			17175040, 13767171, 2035968, 1023412764, 17173504, 1593836316, 33949440, 1191184924, 17173504, 2009272326,
			17699328, 331875593, 34540032, -513276658, 34212352, -2070476527, 17238784, -977533180, 1312256,
			-1597963003, 16975360, -2017262074, 16910080, -1514076923, 18548224, -524942077, 17106432, -1916664570,
			16909824, 315753731, 18548224, -1430452987, 16975360, -1178860539, 16975104, 399574786, 198400, -793115644,
			16844544, -726006780, 18614016, 1422263560, 101585152, -1571091436, 33886208, 1942225927, 51644928,
			415761673, 34540032, 1639648011, 33951744, -469761527, 196608, -658897916, 18089472, -593426420, 17566208,
			1203441163, 65536, 1824066315, 65536, -1698626043, 458752, -961477110, 131072, -1095628790, 131072,
			-591789052, 524288, 734530568, 262144, -465239550, 655360, -477363710, 655360, -1832777723, 458752,
			499647753, 196608, 935857160, 1703936, 517014273, 720896, 1321600520, 263680, 1573260039, 330496,
			1757809415, 327680, -542308599, 196608, -1346566907, 1769472, -1262746363, 458752, -460455422, 655360,
			583533833, 1638400, -1683485938, 34409984, -736622825, 132864, 1783171350, 133120, -1894185960, 33621760,
			-619182313, 67328, 709561878, 527872, 944442902, 527872, -1577057255, 33949440, -1677720039, 17172224,
			898109202, 34345728, 613028114, 856320, 1420495120, 526336, 1571490064, 526336, -515570925, 50726656,
			-1702689262, 17172224, -1116859886, 17634048, -815001070, 17634048, 1686571282, 854016, 1837500690, 854016,
			1316292883, 330240, 1414138902, 134144, 1722421775, 17371904, 2024346127, 17371904, -1919481583, 460800,
			-1768486639, 460800, 9048594, 17175296, 311038482, 17175296, -1185281772, 264192, -1034352364, 264192,
			1194594326, 17568000, 1463029782, 17568000, 10227985, 921600, 295440657, 921600, 1731399702, 17568000,
			1999769622, 17568000, 2008617226, 921600, -2001202934, 921600, 251662365, 17109248, 520097821, 17109248,
			580653329, 462848, 865866001, 462848, -562165746, 34212352, -1499133938, 34212352, -1421473771, 33753600,
			-1287321579, 33753600, 766315792, 920832, 984419600, 920832, -1172828905, 462080, -954725097, 462080,
			-1617618416, 17701632, -1181476336, 17701632, -860810487, 987648, 13177609, 987648, 2038296, 17177344,
			438114840, 17177344, -1754197230, 397824, -1435561198, 397824, -1602019567, 17637376, -1082122479, 17637376,
			146610187, 857856, 549263371, 857856, -1509941480, 17178624, -989847784, 17178624, 1735661586, 399104,
			2138249234, 399104, -1085992684, 266240, -800780012, 266240, 6492436, 266240, 291705108, 266240, 576917780,
			266240, 861999380, 266240, 1147212052, 266240, 1432359188, 266240, 1713049368, 17436672, 1179323926,
			17567232, -1079767283, 724992, 1438321675, 854784, 3871, 16977920, 788532765, 17108480, 1985941268, 266240,
			1149766674, 396032, -883354093, 17110784, 7804435, 17110784, 1615464982, 133376, -1369765100, 264704,
			874320152, 17306112, 1159467288, 17306112, -1589245419, 198912, 1131744019, 330240, 376901395, 17108992,
			628559635, 17108992, 1620642833, 461568, 1821969425, 461568, 1964641560, 17108480, -2112221928, 17108480,
			1467222035, 329472, 1601439763, 329472, 1351092754, 17828608, 1518799378, 17828608, -1716056822, 920576,
			-1498215158, 920576, -2092429547, 17371136, -1840771307, 17371136, 1988495634, 395264, 2139425042, 395264,
			12388364, 17566208, 2023230481, 461824, 1202392336, 593408, 880086803, 790016, 1150946833, 855552,
			1385827857, 855552, 514658064, 34476800, -1364913907, 1315072, -2057498860, 34476800, -1968697073, 1249536,
			-2004547310, 854016, -1853552366, 854016, -1441263593, 200704, 339153430, 201216, -1912599015, 16846592,
			1444679704, 69632, -2147480038, 17174272, 1879052314, 331776, -1805840876, 17174272, 1717571604, 331776,
			-559038737, -559038737 };

	/**
	 * Builds formTable with one row per code point from U+0621 to U+064A, 42 rows in all, so
	 * shapeText can index it by ch - U+0621 for any letter in that range.
	 */
	public ArabicText()
	{
		// Rows flagged 1 (U+063B to U+063F) are copied through unshaped. The U+0640 row maps to
		// itself as its isolated form and has no joining forms, though shapeText still treats
		// U+0640 as joinable on both sides. Letters with only isolated and final forms join to the
		// letter before them but not to the one after.
		this.formTable = new int[][] {
			{ 0, 65152, 0, 0, 0 },
			{ 0, 65153, 0, 0, 65154 },
			{ 0, 65155, 0, 0, 65156 },
			{ 0, 65157, 0, 0, 65158 },
			{ 0, 65159, 0, 0, 65160 },
			{ 0, 65161, 65163, 65164, 65162 },
			{ 0, 65165, 0, 0, 65166 },
			{ 0, 65167, 65169, 65170, 65168 },
			{ 0, 65171, 0, 0, 65172 },
			{ 0, 65173, 65175, 65176, 65174 },
			{ 0, 65177, 65179, 65180, 65178 },
			{ 0, 65181, 65183, 65184, 65182 },
			{ 0, 65185, 65187, 65188, 65186 },
			{ 0, 65189, 65191, 65192, 65190 },
			{ 0, 65193, 0, 0, 65194 },
			{ 0, 65195, 0, 0, 65196 },
			{ 0, 65197, 0, 0, 65198 },
			{ 0, 65199, 0, 0, 65200 },
			{ 0, 65201, 65203, 65204, 65202 },
			{ 0, 65205, 65207, 65208, 65206 },
			{ 0, 65209, 65211, 65212, 65210 },
			{ 0, 65213, 65215, 65216, 65214 },
			{ 0, 65217, 65219, 65220, 65218 },
			{ 0, 65221, 65223, 65224, 65222 },
			{ 0, 65225, 65227, 65228, 65226 },
			{ 0, 65229, 65231, 65232, 65230 },
			{ 1, 0, 0, 0, 0 },
			{ 1, 0, 0, 0, 0 },
			{ 1, 0, 0, 0, 0 },
			{ 1, 0, 0, 0, 0 },
			{ 1, 0, 0, 0, 0 },
			{ 0, 1600, 0, 0, 0 },
			{ 0, 65233, 65235, 65236, 65234 },
			{ 0, 65237, 65239, 65240, 65238 },
			{ 0, 65241, 65243, 65244, 65242 },
			{ 0, 65245, 65247, 65248, 65246 },
			{ 0, 65249, 65251, 65252, 65250 },
			{ 0, 65253, 65255, 65256, 65254 },
			{ 0, 65257, 65259, 65260, 65258 },
			{ 0, 65261, 0, 0, 65262 },
			{ 0, 65263, 0, 0, 65264 },
			{ 0, 65265, 65267, 65268, 65266 }
		};
	}

	/// <summary>Load both color variants of the font image.</summary>
	public final void loadImages()
	{
		// An IOException from either load is swallowed; an image loaded before the failure stays
		// set, and currentImage is switched to the black variant only when both loads succeed.
		try
		{
			this.whiteImage = Image.createImage("/arab_beyaz.png");
			this.blackImage = Image.createImage("/arab_siyah.png");
			this.currentImage = this.blackImage;
		}
		catch (IOException ex)
		{
		}
	}

	/// <summary>Map Unicode char to glyph atlas index.</summary>
	private static int charToIndex(int ch)
{
    // Lookup is by exact value; any code point not listed, including the unshaped base letters
    // U+0621 to U+064A, falls through to index 0, the same glyph as space and NUL. Example: 65269,
    // a lam-alef result of shapeText, maps to 200, so its data sits at glyphData[400] and
    // glyphData[401].
    switch (ch)
    {
        case -1: return 208;
        case 0: case 32: return 0; case 33: return 1; case 34: return 2;
        case 35: return 3; case 36: return 4; case 37: return 5; case 38: return 6;
        case 39: return 7; case 40: return 8; case 41: return 9; case 42: return 10;
        case 43: return 11; case 44: return 12; case 45: return 13; case 46: return 14;
        case 47: return 15; case 48: return 16; case 49: return 17; case 50: return 18;
        case 51: return 19; case 52: return 20; case 53: return 21; case 54: return 22;
        case 55: return 23; case 56: return 24; case 57: return 25; case 58: return 26;
        case 59: return 27; case 60: return 28; case 61: return 29; case 62: return 30;
        case 63: return 31; case 92: return 32; case 94: return 33; case 95: return 34;
        case 123: return 35; case 124: return 36; case 125: return 37; case 126: return 38;
        case 1548: return 39; case 1563: return 40; case 1567: return 41;
        // Indices 43 to 50 (U+064B to U+0652) are the range drawText treats as marks that take no
        // pen advance.
        case 1600: return 42; case 1611: return 43; case 1612: return 44; case 1613: return 45;
        case 1614: return 46; case 1615: return 47; case 1616: return 48; case 1617: return 49;
        case 1618: return 50; case 1619: return 51; case 1620: return 52; case 1621: return 53;
        case 1632: return 54; case 1642: return 55;

        case 1643: return 56;
        case 1644: return 57;
        case 1645: return 58;
        case 1648: return 59;
        case 1748: return 60;
        case 1749: return 61;
        case 1750: return 62;
        case 1751: return 63;
        case 1752: return 64;
        case 1753: return 65;
        case 1754: return 66;
        case 1755: return 67;
        case 1756: return 68;
        case 1759: return 69;
        case 1760: return 70;
        case 1761: return 71;
        case 1762: return 72;
        case 1763: return 73;
        case 1764: return 74;
        case 1765: return 75;
        case 1766: return 76;
        case 1767: return 77;
        case 1768: return 78;
        case 1770: return 79;
        case 1771: return 80;
        case 1772: return 81;
        case 1773: return 82;
        case 65152: return 83;
        case 65153: return 84;
        case 65154: return 85;
        case 65155: return 86;
        case 65156: return 87;
        case 65157: return 88;
        case 65158: return 89;
        case 65159: return 90;
        case 65160: return 91;
        case 65161: return 92;
        case 65162: return 93;
        case 65163: return 94;
        case 65164: return 95;
        case 65165: return 96;
        case 65166: return 97;
        case 65167: return 98;
        case 65168: return 99;
        case 65169: return 100;
        case 65170: return 101;
        case 65171: return 102;
        case 65172: return 103;
        case 65173: return 104;
        case 65174: return 105;
        case 65175: return 106;
        case 65176: return 107;
        case 65177: return 108;
        case 65178: return 109;
        case 65179: return 110;
        case 65180: return 111;
        case 65181: return 112;
        case 65182: return 113;
        case 65183: return 114;
        case 65184: return 115;
        case 65185: return 116;
        case 65186: return 117;
        case 65187: return 118;
        case 65188: return 119;
        case 65189: return 120;
        case 65190: return 121;
        case 65191: return 122;
        case 65192: return 123;
        case 65193: return 124;
        case 65194: return 125;
        case 65195: return 126;
        case 65196: return 127;
        case 65197: return 128;
        case 65198: return 129;
        case 65199: return 130;
        case 65200: return 131;
        case 65201: return 132;
        case 65202: return 133;
        case 65203: return 134;
        case 65204: return 135;
        case 65205: return 136;
        case 65206: return 137;
        case 65207: return 138;
        case 65208: return 139;
        case 65209: return 140;
        case 65210: return 141;
        case 65211: return 142;
        case 65212: return 143;
        case 65213: return 144;
        case 65214: return 145;
        case 65215: return 146;
        case 65216: return 147;
        case 65217: return 148;
        case 65218: return 149;
        case 65219: return 150;
        case 65220: return 151;
        case 65221: return 152;
        case 65222: return 153;
        case 65223: return 154;
        case 65224: return 155;
        case 65225: return 156;
        case 65226: return 157;
        case 65227: return 158;
        case 65228: return 159;
        case 65229: return 160;
        case 65230: return 161;
        case 65231: return 162;
        case 65232: return 163;
        case 65233: return 164;
        case 65234: return 165;
        case 65235: return 166;
        case 65236: return 167;
        case 65237: return 168;
        case 65238: return 169;
        case 65239: return 170;
        case 65240: return 171;
        case 65241: return 172;
        case 65242: return 173;
        case 65243: return 174;
        case 65244: return 175;
        case 65245: return 176;
        case 65246: return 177;
        case 65247: return 178;
        case 65248: return 179;
        case 65249: return 180;
        case 65250: return 181;
        case 65251: return 182;
        case 65252: return 183;
        case 65253: return 184;
        case 65254: return 185;
        case 65255: return 186;
        case 65256: return 187;
        case 65257: return 188;
        case 65258: return 189;
        case 65259: return 190;
        case 65260: return 191;
        case 65261: return 192;
        case 65262: return 193;
        case 65263: return 194;
        case 65264: return 195;
        case 65265: return 196;
        case 65266: return 197;
        case 65267: return 198;
        case 65268: return 199;
        case 65269: return 200;
        case 65270: return 201;
        case 65271: return 202;
        case 65272: return 203;
        case 65273: return 204;
        case 65274: return 205;
        case 65275: return 206;
        case 65276: return 207;
    }
    return 0;
}

	/**
	 * Fixed line height in pixels; drawText subtracts it from y for a BOTTOM anchor, so y then
	 * names the top of the line.
	 */
	public static int getLineHeight()
	{
		return 30;
	}

	/**
	 * Both atlas variants, filled by loadImages or lazily by setImageVariant; a failed load leaves
	 * the field null.
	 */
	private Image blackImage, whiteImage;

	/**
	 * An index of -1 picks the white image and any other value the black one, loading it first if
	 * it is still null. If that load throws, the exception is swallowed and currentImage becomes
	 * null.
	 */
	public final void setImageVariant(int index)
	{
		if (index == -1)
		{
			if (this.whiteImage == null)
			{
				try { this.whiteImage = Image.createImage("/arab_beyaz.png"); } catch (Exception ex) {}
			}
			this.currentImage = this.whiteImage;
		}
		else
		{
			if (this.blackImage == null)
			{
				try { this.blackImage = Image.createImage("/arab_siyah.png"); } catch (Exception ex) {}
			}
			this.currentImage = this.blackImage;
		}
	}

	/**
	 * Draw shaped Arabic text right to left, clipping each glyph out of the atlas image.
	 * Diacritics are placed above the preceding letter.
	 */
	public final void drawText(Graphics g, int[] s, int x, int y, int anchor)
	{
		// s is expected in shapeText's output form.
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= getLineHeight();

		// Save clip
		int xClip = g.getClipX();
		// The caller's clip is saved because each glyph narrows the clip to its own cell, and it
		// is restored after the last glyph.
		int yClip = g.getClipY();
		int wClip = g.getClipWidth();
		int hClip = g.getClipHeight();

		// drawY and plusX hold the mark anchor taken from the last base glyph. posX is the pen
		// offset from x: it starts at 0 and grows negative as glyphs advance leftward.
		int drawY = 0, plusX = 0, posX = 0;

		// Calculate total text width for LEFT/HCENTER alignment
		int sumWidth = 0;
		// The width pass sums the advance byte of every glyph except missing ones and marks, just
		// as the render loop moves the pen, so the alignment offset uses the width actually drawn.
		for (int i = 0; i < s.length; i++)
		{
			int idx = charToIndex(s[i]);
			int xExist = glyphData[idx << 1];
			if (xExist != -559038737 && (idx < 43 || idx > 50))
			{
				sumWidth += (glyphData[(idx << 1) + 1] & 0xFF00) >> 8;
			}
		}
		// x becomes the right edge of the text: LEFT adds the full width, HCENTER adds half, and
		// any other horizontal anchor leaves x as the right edge. Example: LEFT at x=10 with width
		// 40 starts the pen at 50.
		if ((anchor & Graphics.LEFT) != 0)
			x += sumWidth;
		else if ((anchor & Graphics.HCENTER) != 0)
			x += sumWidth / 2;

		// Render each glyph
		boolean afterShadda = false;
		// Entries are drawn in array order while the pen moves left, so s[0] ends up rightmost;
		// this is why shapeText keeps logical order and reverses Latin runs.
		for (int i = 0; i < s.length; i++)
		{
			int ch = s[i];
			int iLook = charToIndex(ch);
			// The first int packs atlas x, atlas y, cell width and cell height, one byte each from
			// high to low. The second int packs offsetX, offsetY and advance in its top three
			// bytes.
			int packedCell = glyphData[iLook << 1];
			if (packedCell == -559038737) continue;

			int atlasX = (packedCell & 0xFF000000) >>> 24;
			int atlasY = (packedCell & 0xFF0000) >> 16;
			int cellWidth = (packedCell & 0xFF00) >> 8;
			int cellHeight = packedCell & 0xFF;
			// offsetX uses a signed shift, so a top byte of 0x80 or more gives a negative offset;
			// offsetY and advance always come out between 0 and 255.
			int offsetX = (glyphData[(iLook << 1) + 1] & 0xFF000000) >> 24;
			int offsetY = (glyphData[(iLook << 1) + 1] & 0xFF0000) >> 16;
			int advance = (glyphData[(iLook << 1) + 1] & 0xFF00) >> 8;

			// Indices 43..50 (U+064B..U+0652) are drawn as marks over the previous base letter and
			// take no pen advance.
			if (iLook >= 43 && iLook <= 50)
			{
				// A fatha or damma right after a shadda is raised 5 pixels so it sits above it.
				// drawY keeps that change for later marks until the next base glyph resets it.
				if (iLook == 46 || iLook == 47) // fatha or damma
					if (afterShadda) drawY -= 5;

				// Marks are placed from plusX, near the middle of the previous base glyph, instead
				// of from posX, so they never move the pen.
				int xx = x + plusX - offsetX - cellWidth;
				int yy = drawY + offsetY;
				int clipLeft = Math.max(xx, xClip);
				int clipTop = Math.max(yy, yClip);
				// Clip to the glyph's cellWidth x cellHeight cell at (xx, yy), intersected with the
				// caller's clip. Then draw the whole atlas shifted back by the cell's atlas position, so
				// only that cell shows.
				g.setClip(clipLeft, clipTop, Math.min(xx + cellWidth, xClip + wClip) - clipLeft, Math.min(yy + cellHeight, yClip + hClip) - clipTop);
				g.drawImage(this.currentImage, x + plusX - offsetX - atlasX - cellWidth, drawY + offsetY - atlasY, Graphics.LEFT | Graphics.TOP);

				// Only a shadda sets the flag; any other mark, and every base glyph, clears it.
				if (iLook != 49) afterShadda = false; else afterShadda = true; // shadda
			}
			else
			{
				afterShadda = false; // reset
				// The pen starts at x and moves left by each advance; a glyph's cell spans
				// cellWidth pixels ending offsetX pixels left of the pen.
				int xx = x + posX - offsetX - cellWidth;
				// Base glyphs sit at y plus their own vertical offset.
				int yy = y + offsetY;
				int clipLeft = Math.max(xx, xClip);
				int clipTop = Math.max(yy, yClip);
				g.setClip(clipLeft, clipTop, Math.min(xx + cellWidth, xClip + wClip) - clipLeft, Math.min(yy + cellHeight, yClip + hClip) - clipTop);
				g.drawImage(this.currentImage, x + posX - offsetX - atlasX - cellWidth, y + offsetY - atlasY, Graphics.LEFT | Graphics.TOP);
				// plusX is this glyph's pen position minus half its cell width, plus one, and
				// drawY is 12 pixels above this glyph's top; any marks that follow use both.
				// Example: posX 0 and width 10 give plusX -4.
				plusX = posX - (cellWidth / 2) + 1;
				drawY = y + offsetY - 12;
				// The pen advances only after the mark anchors are set, because the anchors use
				// this glyph's pen position.
				posX -= advance;
			}
		}

		// Restore clip
		g.setClip(xClip, yClip, wClip, hClip);
	}

	/**
	 * Code points 0 to 0xFF count as Latin-1; for a char the lower bound always holds.
	 */
	private static boolean isLatin1(char c)
	{
		return (c >= 0x00) && (c <= 0xFF);
	}

	/**
	 * Shape Arabic text: reorder RTL, join letters, handle LA ligatures.
	 */
	public final int[] shapeText(String str)
	{
		// 1) Reverse segments of Latin1 chars (numbers, Latin text within Arabic)
		int runStart = -1;
		// Step 1 finds each maximal run of Latin-1 characters (digits, spaces, Latin letters,
		// punctuation) and reverses it in place. The string length never changes, so i stays
		// valid. Because drawText lays glyphs out leftward from the right edge, the reversal makes
		// such runs read left to right. Example: letter, '1', '2', letter becomes letter, '2',
		// '1', letter.
		for (int i = 0; i < str.length(); )
		{
			if (runStart == -1)
			{
				if (isLatin1(str.charAt(i)))
					runStart = i;
			}
			else
			{
				if (!isLatin1(str.charAt(i)))
				{
					StringBuffer buf = new StringBuffer(str.substring(runStart, i));
					str = new StringBuffer(str.substring(0, runStart)).append(buf.reverse().toString())
						.append(str.substring(i, str.length())).toString();
					runStart = -1;
				}
			}
			i++;
		}
		// A run still open at the end of the string is reversed here.
		if (runStart != -1)
		{
			int i = str.length();
			StringBuffer buf = new StringBuffer(str.substring(runStart, i));
			str = new StringBuffer(str.substring(0, runStart)).append(buf.reverse().toString())
				.append(str.substring(i, str.length())).toString();
		}

		// 2) Pad with three spaces on each side so neighbours can be looked up safely
		StringBuffer padBuffer = new StringBuffer(str);
		// Three pad spaces are enough because the neighbour checks skip at most two marks before
		// reading a third code point, so every arrTxt[i-3] and arrTxt[i+3] read for an Arabic
		// letter stays in bounds.
		padBuffer.append(' ').append(' ').append(' ');
		padBuffer.insert(0, ' ').insert(0, ' ').insert(0, ' ');
		String padded = padBuffer.toString();
		int count = 0;
		char[] arrTxt = padded.toCharArray();
		int len = padded.length();
		// shaped has one slot more than the padded text. A lam-alef pair writes one value for two
		// characters, so unused tail slots stay 0.
		int[] shaped = new int[padded.length() + 1];
		shaped[len] = 0; // terminator

		for (int i = 0; i < len; i++)
		{
			boolean before = true, after = true;

			// Only U+0621 to U+064A are shaped; everything else, marks and pad spaces included, is
			// copied unchanged. For a letter the form is chosen in this order: lam-alef ligature,
			// then medial if both sides join, final if only the side before joins, initial if only
			// the side after joins, else isolated. A 0 in the table falls through to the next
			// choice. Example: U+0628 between two joining letters gives 65170, its medial column.
			if (arrTxt[i] >= 0x621 && arrTxt[i] <= 0x64A)
			{
				// before stays true only if the preceding letter has an initial or medial form or
				// is U+0640. after stays true only if the following letter has a medial or final
				// form or is U+0640. Any code point outside U+0621 to U+064A, such as a space,
				// breaks the join.
				if (this.formTable[arrTxt[i] - 'ء'][0] == 0)
				{
					// Check before
					if (arrTxt[i - 1] < 0x655 && arrTxt[i - 1] > 0x64B)
					{
						// Up to two preceding code points in U+064C to U+0654 are skipped as
						// marks, and the code point before them is judged instead.
						if (arrTxt[i - 2] < 0x655 && arrTxt[i - 2] > 0x64B)
						{
							if (arrTxt[i - 3] < 0x621 || arrTxt[i - 3] > 0x64A || this.formTable[arrTxt[i - 3] - 'ء'][2] == 0 && this.formTable[arrTxt[i - 3] - 'ء'][3] == 0 && arrTxt[i - 3] != 0x640)
								before = false;
						}
						else if (arrTxt[i - 2] < 0x621 || arrTxt[i - 2] > 0x64A || this.formTable[arrTxt[i - 2] - 'ء'][2] == 0 && this.formTable[arrTxt[i - 2] - 'ء'][3] == 0 && arrTxt[i - 2] != 0x640)
							before = false;
					}
					else if (arrTxt[i - 1] < 0x621 || arrTxt[i - 1] > 0x64A || this.formTable[arrTxt[i - 1] - 'ء'][2] == 0 && this.formTable[arrTxt[i - 1] - 'ء'][3] == 0 && arrTxt[i - 1] != 0x640)
						before = false;

					// Check after
					if (arrTxt[i + 1] < 0x655 && arrTxt[i + 1] > 0x64B)
					{
						// The same mark skipping applies on the following side, looking as far as
						// i+3.
						if (arrTxt[i + 2] < 0x655 && arrTxt[i + 2] > 0x64B)
						{
							if (arrTxt[i + 3] < 0x621 || arrTxt[i + 3] > 0x64A || this.formTable[arrTxt[i + 3] - 'ء'][3] == 0 && this.formTable[arrTxt[i + 3] - 'ء'][4] == 0 && arrTxt[i + 3] != 0x640)
								after = false;
						}
						else if (arrTxt[i + 2] < 0x621 || arrTxt[i + 2] > 0x64A || this.formTable[arrTxt[i + 2] - 'ء'][3] == 0 && this.formTable[arrTxt[i + 2] - 'ء'][4] == 0 && arrTxt[i + 2] != 0x640)
							after = false;
					}
					else if (arrTxt[i + 1] < 0x621 || arrTxt[i + 1] > 0x64A || this.formTable[arrTxt[i + 1] - 'ء'][3] == 0 && this.formTable[arrTxt[i + 1] - 'ء'][4] == 0 && arrTxt[i + 1] != 0x640)
						after = false;

					// LA ligature check
					if (arrTxt[i] == 'ل' && after && (arrTxt[i + 1] == 'آ' || arrTxt[i + 1] == 'أ' || arrTxt[i + 1] == 'إ' || arrTxt[i + 1] == 'ا'))
					{
						// A lam directly followed by one of the four alef forms, with after set,
						// becomes one ligature code. When before holds, the even code is chosen;
						// otherwise the code one below it.
						if (before)
						{
							if (arrTxt[i + 1] == 'آ') shaped[count++] = 65270;
							else if (arrTxt[i + 1] == 'أ') shaped[count++] = 65272;
							else if (arrTxt[i + 1] == 'إ') shaped[count++] = 65274;
							else shaped[count++] = 65276;
						}
						else
						{
							if (arrTxt[i + 1] == 'آ') shaped[count++] = 65269;
							else if (arrTxt[i + 1] == 'أ') shaped[count++] = 65271;
							else if (arrTxt[i + 1] == 'إ') shaped[count++] = 65273;
							else shaped[count++] = 65275;
						}
						// The alef is consumed together with the lam, so the loop skips it.
						i++;
						continue;
					}
					// medial
					else if (before && after && this.formTable[arrTxt[i] - 'ء'][3] != 0)
						shaped[count++] = this.formTable[arrTxt[i] - 'ء'][3];
					// final
					else if (before && this.formTable[arrTxt[i] - 'ء'][4] != 0)
						shaped[count++] = this.formTable[arrTxt[i] - 'ء'][4];
					// initial
					else if (after && this.formTable[arrTxt[i] - 'ء'][2] != 0)
						shaped[count++] = this.formTable[arrTxt[i] - 'ء'][2];
					// isolated
					else if (this.formTable[arrTxt[i] - 'ء'][1] != 0)
						shaped[count++] = this.formTable[arrTxt[i] - 'ء'][1];
					// no presentation form
					else
						shaped[count++] = arrTxt[i];
				}
				else
					shaped[count++] = arrTxt[i];
			}
			else
				shaped[count++] = arrTxt[i];
		}
		// Dropping three slots at each end removes the leading pad spaces. The result has
		// str.length()+1 entries and ends in trailing pad spaces, or zeros when several ligatures
		// shorten the output; wrapLines ignores the last entry. Example: a two-letter word gives
		// three entries, the last a space.
		int[] result = new int[shaped.length - 3 * 2];
		System.arraycopy(shaped, 3, result, 0, result.length);
		return result;
	}

	/**
	 * Advance in pixels of one code point, read through its glyph index. Marks and missing glyphs
	 * are not excluded.
	 */
	private int charWidth(int ch)
	{
		return (glyphData[(charToIndex(ch) << 1) + 1] & 0xFF00) >> 8;
	}

	/**
	 * Measures the whole array, including the trailing pad entry that shapeText adds.
	 */
	public final int textWidth(int[] text)
	{
		return measureRange(text, 0, text.length);
	}

	/**
	 * Sums the advances of count entries from start. Unlike drawText's width pass it does not skip
	 * marks or missing glyphs, so textWidth can differ from the width drawText aligns with.
	 */
	private int measureRange(int[] text, int start, int count)
	{
		int w = 0;
		for (int i = start; i < start + count; i++)
			w += (glyphData[(charToIndex(text[i]) << 1) + 1] & 0xFF00) >> 8;
		return w;
	}

	/// <summary>
	/// Word-wrap Arabic text into lines that fit within maxWidth pixels.
	/// Also breaks at literal "\n" sequences (92, 110) and plain 0x0A newlines.
	/// </summary>
	public final int[][] wrapLines(int[] text, int maxWidth)
	{
		// Each line is a new array copied from a slice of text. A space at a wrap point stays at
		// the end of the earlier line, while backslash-n and 0x0A are dropped.
		Vector lines = new Vector();
		int lineStart = 0, lineWidth = 0;

		int i;
		// The loop stops before the last entry, which in shapeText's output is padding; this also
		// keeps text[i + 1] in bounds for the backslash-n test.
		for (i = 0; i < text.length - 1; i++)
		{
			int cw = charWidth(text[i]);
			if (lineWidth + cw > maxWidth)
			{
				// Find last space to break at
				int wrapPnt = i;
				// Scans back for a space just before position i, so the line breaks after that
				// space. If there is none after lineStart, i returns to wrapPnt and the line is
				// cut at the overflowing character.
				while (text[i - 1] != 32) // 32 = space
				{
					i--;
					if (i <= lineStart) { i = wrapPnt; break; }
				}
				int[] line = new int[i - lineStart];
				System.arraycopy(text, lineStart, line, 0, i - lineStart);
				lines.addElement(line);

				lineStart = i;
				// The new line already holds everything from the break through the overflowing
				// character, so its width covers wrapPnt - lineStart + 1 entries and the loop
				// resumes after wrapPnt. Example: every width 5, maxWidth 20, text 'ab cde':
				// overflow at index 4 breaks after the space at 2, giving line 'ab ' and a new
				// width of 10 for 'c' and 'd'.
				lineWidth = measureRange(text, lineStart, wrapPnt - lineStart + 1);
				i = wrapPnt;
			}
			else if (text[i] == 92 && text[i + 1] == 110) // '\\' 'n'
			{
				int[] line = new int[i - lineStart];
				System.arraycopy(text, lineStart, line, 0, i - lineStart);
				lines.addElement(line);
				// Both characters of the escape are skipped: lineStart moves past the 'n', and i
				// += 1 plus the loop's i++ does the same.
				lineStart = i + 2;
				i += 1;
				lineWidth = 0;
			}
			else if (text[i] == 0x0A)
			{
				int[] line = new int[i - lineStart];
				System.arraycopy(text, lineStart, line, 0, i - lineStart);
				lines.addElement(line);
				// A real newline is dropped, and the next line starts just after it.
				lineStart = i + 1;
				lineWidth = 0;
			}
			else
				lineWidth += cw;
		}

		// Final line
		int[] lastLine = new int[i - lineStart];
		// The rest of the text, up to where the loop stopped, becomes the last line, so the result
		// always holds at least one line, possibly empty.
		System.arraycopy(text, lineStart, lastLine, 0, i - lineStart);
		lines.addElement(lastLine);

		int[][] result = new int[lines.size()][];
		for (int n = 0; n < result.length; n++)
			result[n] = (int[]) lines.elementAt(n);
		return result;
	}
}
