import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public GameUtil levelData;
    public int offsetX;
    public int offsetY;
    int state;
    int level;
    private Thread gameThread;
    private long lastTime;
    protected long animTime;
    boolean active;
    private static final int[] powersOfTwo = {
            1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048,
            4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608,
            16777216, 33554432
    };
    private int[] keyCodes = {
            48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -11, -7, -6, -3, -4, -1, -2, -5, -8, 42, 48,
            35, -11
    };
    protected int loadProgress;
    private Player[] players;
    private int volume;
    public int[] currentRecord;
    public int selectedIndex;
    public int[] buttonIds;
    static int currentLevel;
    static int frameCounter2;
    static final char[] numberChars;
    static int[] lookupTable;
    public static int[][] triangleData;
    static int[] auxValues;
    public static Image[] spriteSheets;
    public static int[][] animData;
    public static Image[] thumbnails;
    public static Image arrowImage;
    public static int[] colors;
    static Image[] uiImages;
    static int scrollOffset;
    static int cursorValue;
    static int progress;
    static byte selectionStyle;
    static int effectState;
    static int[] frameIndexes;
    static byte[] iconIndices;
    static byte[] flagBytes;
    static byte[] cellCodes;
    static int[] pageValues;
    static int[] menuData;
    static byte[] cellStates;
    static byte cursorPosition;
    static char[] singleChar;
    static byte changeFlags;
    public static int[] pixelBuffer;
    public static Image waveMask;

    private void drawMenu(Graphics graphics) {
        int titleId = this.currentRecord[0];
        int itemCount = this.currentRecord[2];
        int menuType = this.currentRecord[1] & 255;
        this.drawBackground(graphics);
        graphics.setClip(0, 0, 176, 220);
        // Items are 24 px apart. With 5 items, listHeight is 96 and the first item lands at y 65,
        // centring the list on y 113 inside the 27..200 clip.
        int listHeight = (itemCount - 1) * 24;
        if (titleId != -1) {
            this.drawString(graphics, this.getText(titleId), 88, 13, 3);
            graphics.setClip(4, 2, 169, 217);
            graphics.setColor(-16777216);
            graphics.drawLine(0, 27, 176, 27);
            graphics.setClip(0, 0, 176, 220);
        }
        // First line below the title rule at y 27.
        int top = 27 + (getFontHeight() >> 1) + 2;
        switch (menuType) {
            case 3: {
                if ((this.currentRecord[5] & 1) != 0) {
                    int margin = this.getTextBoxMargin(0, 173, true);
                    this.drawTextBox(0, graphics, 11, 27 + margin + 2, 173 - (margin << 1) - 2, 1, true);
                }
                break;
            }
            case 16: {
                int y = this.drawPageHeader(graphics, 17, top, currentLevel);
                this.drawPanel(graphics, y, 56, currentLevel, true, frameIndexes, iconIndices);
                y += 50;
                graphics.setClip(0, 0, 176, 220);
                this.drawString(graphics, this.getText(1056), 88, y, 17);
                y += getFontHeight();
                this.drawString(graphics, this.getText(1057), 58, y, 17);
                this.drawString(graphics, this.getText(1058), 116, y, 17);
                y += getFontHeight();
                // pageValues holds two values per level: the even entry is shown as a plain
                // number, the odd one through formatNumber.
                this.drawString(graphics, "" + pageValues[currentLevel << 1], 58, y, 17);
                int length = formatNumber(pageValues[(currentLevel << 1) + 1]);
                this.drawChars(graphics, numberChars, 0, length, 116, y, 17);
                y += getFontHeight();
                // cellCodes holds 6 cells per level, shown as two groups of three.
                this.drawCodeDigits(graphics, currentLevel * 6, 0, 58, y);
                this.drawCodeDigits(graphics, currentLevel * 6, 3, 116, y);
                break;
            }
            case 17: {
                int y = this.drawPageHeader(graphics, 17, top, currentLevel);
                this.drawPanel(graphics, y, 34, cursorValue, false, menuData, cellStates);
                graphics.setClip(0, 0, 176, 220);
                y += 50;
                this.drawString(graphics, this.getText(1056), 88, y, 17);
                y += getFontHeight();
                // A value of 3 shows both columns. Otherwise bit 1 chooses the first column and
                // its absence the second.
                if (changeFlags == 3) {
                    this.drawString(graphics, this.getText(1057), 58, y, 17);
                    this.drawString(graphics, this.getText(1058), 116, y, 17);
                    y += getFontHeight();
                    this.drawString(graphics, "" + pageValues[currentLevel << 1], 58, y, 17);
                    int length = formatNumber(pageValues[(currentLevel << 1) + 1]);
                    this.drawChars(graphics, numberChars, 0, length, 116, y, 17);
                    y += getFontHeight();
                    this.drawCodeDigits(graphics, currentLevel * 6, 0, 58, y);
                    this.drawCodeDigits(graphics, currentLevel * 6, 3, 116, y);
                    break;
                }
                boolean bl = (changeFlags & 1) != 0;
                this.drawString(graphics, this.getText(bl ? 1057 : 1058), 88, y, 17);
                y += getFontHeight();
                if (bl) {
                    this.drawString(graphics, "" + pageValues[currentLevel << 1], 88, y, 17);
                } else {
                    int length = formatNumber(pageValues[(currentLevel << 1) + 1]);
                    this.drawChars(graphics, numberChars, 0, length, 88, y, 17);
                }
                y += getFontHeight();
                this.drawCodeDigits(graphics, currentLevel * 6, bl ? 0 : 3, 88, y);
                break;
            }
            default: {
                int y = 27 + (86 - (listHeight >> 1));
                int index = 0;
                int offset = 4;
                while (index < itemCount) {
                    graphics.setClip(0, 27, 176, 173);
                    int textId = this.currentRecord[offset + 0];
                    int flags = this.currentRecord[offset + 1];
                    String string = this.getText(textId);
                    String string2 = this.getText(1035);
                    String string3 = this.getText(1036);
                    // the item shows the state of an option in place of "%N"
                    int option = -1;
                    // Flags are checked in order 16, 32, 64, so the lowest set bit picks the
                    // option. An option value of 1 uses text 1035, anything else 1036.
                    if ((flags & 16) != 0) {
                        option = 0;
                    } else if ((flags & 32) != 0) {
                        option = 1;
                    } else if ((flags & 64) != 0) {
                        option = 5;
                    }
                    if (option != -1) {
                        string = replaceAll(string, "%N", this.levelData.getOption(option) == 1 ? string2 : string3);
                    }
                    if (this.selectedIndex == index) {
                        drawButton(graphics, 88, y, 116, 21, 3, selectionStyle == 1);
                    }
                    this.drawString(graphics, string, 88, y, 3);
                    y += 24;
                    index++;
                    offset += 4;
                }
                break;
            }
        }
        // A nonzero buttonIds[4] or buttonIds[8] is the text id of the right or left soft button.
        if (this.buttonIds[4] != 0) {
            graphics.setClip(0, 0, 176, 220);
            drawButton(graphics, 118, 201, 66, 35, 20, false);
            graphics.setClip(0, 0, 176, 220);
            this.drawString(graphics, this.getText(this.buttonIds[4]), 125, 219, 36);
        }
        if (this.buttonIds[8] != 0) {
            graphics.setClip(0, 0, 176, 220);
            drawButton(graphics, -8, 201, 66, 35, 20, false);
            graphics.setClip(0, 0, 176, 220);
            this.drawString(graphics, this.getText(this.buttonIds[8]), 51, 219, 40);
        }
        // scrollOffset is 16.16 fixed point, and its integer part is the y of the bottom bar.
        this.drawBottomBar(graphics, scrollOffset >> 16, 0);
    }

    private void drawCodeDigits(Graphics graphics, int n, int n2, int n3, int n4) {
        // The three characters are centred on n3, spaced one 'W' width plus 1 apart.
        int n5 = this.getCharWidth('W');
        n3 -= n5 + 1;
        this.drawText(graphics, this.getCodeChar(n, n2 + 0), n3, n4, 17);
        this.drawText(graphics, this.getCodeChar(n, n2 + 1), (n3 += n5 + 1), n4, 17);
        this.drawText(graphics, this.getCodeChar(n, n2 + 2), n3 + n5 + 1, n4, 17);
    }

    private char[] getCodeChar(int n, int n2) {
        // the character under the cursor blinks
        boolean bl = ((int) this.animTime >> 7 & 1) == 1;
        if (!isAnimating()) {
            bl = false;
        }
        // singleChar is a shared buffer overwritten on every call, so the caller must draw it
        // before asking for the next character.
        singleChar[0] = cursorPosition == n2 && bl ? ' ' : this.getCellChar(n + n2);
        return singleChar;
    }

    private char getCellChar(int n) {
        byte by = cellCodes[n];
        // A code of -1 is an empty cell, shown as '.'.
        if (by != -1) {
            return toCodeChar(by);
        }
        return '.';
    }

    private int drawPageHeader(Graphics graphics, int n, int n2, int n3) {
        // Level numbers are shown 1-based. The return value is the y below the two header lines.
        this.drawString(graphics, replaceAll(this.getText(1055), "%N", "" + (n3 + 1)), 88, n2, 3);
        this.drawString(graphics, this.getText(1103 + n3), 88, n2 += getFontHeight(), 3);
        return n2 += getFontHeight();
    }

    private void drawPanel(Graphics graphics, int n, int n2, int n3, boolean bl, int[] arrn, byte[] arrby) {
        this.drawSideBorders(graphics, n + 21);
        // The slide offset is progress * 11008 / 65536, roughly 0.168 of progress. For example,
        // progress 256 gives 43.
        int n4 = progress * 11008 >> 16;
        int n5 = 17 - n4;
        this.drawCard(graphics, n5, n, n4, n3, n2, bl, arrn, arrby);
        n5 += 50;
        this.drawCard(graphics, n5, n, n4, n3 + 1, n2, bl, arrn, arrby);
        this.drawCard(graphics, n5 + 50, n, n4, n3 + 2, n2, bl, arrn, arrby);
        graphics.setClip(0, 0, 176, 220);
        this.drawFrame(graphics, 17, n, false);
        this.drawFrame(graphics, 67, n, true);
        this.drawFrame(graphics, 117, n, false);
    }

    private void drawSideBorders(Graphics graphics, int n) {
        int n2 = (int) this.animTime >> 8 & 1;
        if (!isAnimating()) {
            n2 = 0;
        }
        graphics.drawImage(uiImages[7], 0 + n2, n, 6);
        graphics.drawImage(uiImages[8], 176 - n2, n, 10);
    }

    private void drawFrame(Graphics graphics, int n, int n2, boolean bl) {
        // The pulse runs 3, 2, 1, 0, 1, 2 as animTime advances, and holds at 1 when not animating.
        int n4 = abs(((int) this.animTime >> 7) % 6 - 3);
        if (!isAnimating()) {
            n4 = 1;
        }
        if (bl) {
            graphics.setColor(-69);
            graphics.drawRect(n - 2 - n4, n2 - 2 - n4, 45 + (n4 << 1), 45 + (n4 << 1));
            graphics.drawRect(n - 1 - n4, n2 - 1 - n4, 43 + (n4 << 1), 43 + (n4 << 1));
        } else {
            graphics.setColor(-5579265);
            graphics.drawRect(n - 2, n2 - 2, 45, 45);
        }
    }

    private void drawCard(Graphics graphics, int n, int n2, int n3, int n4, int n5, boolean bl, int[] arrn, byte[] arrby) {
        // The clip stays at the fixed slot (n + n3) while the card itself is drawn shifted by -n3.
        // Together with the neighbour, this shows the slide.
        graphics.setClip(n + n3, n2, 42, 42);
        // The neighbour card is anchored TOP|RIGHT. When sliding left it ends 1 px before this
        // card (n - 1). Otherwise it ends at n + 85, so its left edge is at n + 43, 1 px past this
        // card's 42-pixel width.
        int n8 = n - (n3 < 0 ? 1 : -85);
        // A card at slot index k shows tile k - 1, wrapped into [0, n5). So the middle of the
        // three cards shows tile n3.
        int tile = wrapIndex(n4, -1, n5);
        Image image;
        if (bl && isSpecialTile(tile)) {
            image = this.getTileImage(tile, arrn, arrby);
        } else {
            image = this.getCardImage(tile, arrn, arrby);
        }
        graphics.drawImage(image, n, n2, 20);
        boolean marked = isSpecialTile(tile) || effectState >> 16 == tile;
        if (bl && marked) {
            Image image2;
            if (tile >= 51) {
                image2 = uiImages[13];
            } else {
                image2 = uiImages[12];
            }
            // The high 16 bits of effectState name the marked tile. The low 16 bits set the reveal
            // density: the larger they are, the more 4x4 blocks are drawn.
            if ((effectState & 65535) > 0) {
                // the mark appears in random 4x4 blocks
                for (int dx = 0; dx < 42; dx += 4) {
                    for (int dy = 0; dy < 42; dy += 4) {
                        if (GameUtil.random(20) < (effectState & 65535)) {
                            graphics.setClip(n + dx, n2 + dy, 4, 4);
                            graphics.drawImage(image2, n + (42 - image2.getWidth() >> 1), n2 + (42 - image2.getHeight() >> 1), 20);
                        }
                    }
                }
            } else {
                graphics.drawImage(image2, n + (42 - image2.getWidth() >> 1), n2 + (42 - image2.getHeight() >> 1), 20);
            }
        }
        if (n3 != 0) {
            int nextTile = wrapIndex(n4, n3 < 0 ? -2 : 0, n5);
            Image image1;
            if (bl && isSpecialTile(nextTile)) {
                image1 = this.getTileImage(nextTile, arrn, arrby);
            } else {
                image1 = this.getCardImage(nextTile, arrn, arrby);
            }
            graphics.drawImage(image1, n8, n2, 24);
            if (bl && isSpecialTile(nextTile)) {
                Image image2;
                if (nextTile >= 51) {
                    image2 = uiImages[13];
                } else {
                    image2 = uiImages[12];
                }
                graphics.drawImage(image2, n8 - (42 - image2.getWidth() >> 1), n2 + (42 - image2.getHeight() >> 1), 24);
            }
        }
    }

    /**
     * Handles a single wrap only, so n + n2 must lie in [-n3, 2*n3). For example, wrapIndex(0, -1,
     * 10) returns 9.
     */
    private static int wrapIndex(int n, int n2, int n3) {
        int n4;
        if ((n4 = n + n2) < 0) {
            n4 = n3 + n4;
        }
        if (n4 >= n3) {
            n4 -= n3;
        }
        return n4;
    }

    private static void drawButton(Graphics graphics, int n, int n2, int n3, int n4, int n5, boolean bl) {
        // An anchor of 0 is treated as TOP|LEFT (20). Masks 50 and 13 pick out the vertical and
        // horizontal anchor bits.
        if (n5 == 0) {
            n5 = 20;
        }
        switch (n5 & 50) {
            case 2: {
                n2 -= n4 >> 1;
                break;
            }
            case 32: {
                n2 -= n4;
                break;
            }
            default:
                break;
        }
        switch (n5 & 13) {
            case 1: {
                n -= n3 >> 1;
                break;
            }
            case 8: {
                n -= n3;
                break;
            }
            default:
                break;
        }
        int n6 = bl ? 5 : 4;
        int n7 = uiImages[n6].getHeight();
        int width = uiImages[n6].getWidth();
        // The button image is a left cap n8 + 8 wide, an 8-pixel middle column and a right cap.
        // Only the caps and copies of the middle column are drawn.
        int n8 = width - 8 >> 1;
        int n9 = n + n3 - (8 + n8);
        int n10 = n4 - n7;
        int n11 = n10 == 0 ? n7 : (n7 >> 1) + 1;
        // The caller's clip is saved here and restored at the end, because this method overwrites
        // it many times.
        int n12 = graphics.getClipX();
        int n13 = graphics.getClipY();
        int n14 = graphics.getClipWidth();
        int n15 = graphics.getClipHeight();
        graphics.setClip(n, n2, n8 + 8, n11);
        graphics.drawImage(uiImages[n6], n, n2, 20);
        if (n10 != 0) {
            for (int i2 = 0; i2 < n10; ++i2) {
                if (n2 + i2 < 220) {
                    graphics.setClip(n, n2 + n11 + i2, n8 + 8, 1);
                    // The image is shifted up by i2 while the clip moves down by i2, so image row
                    // n11 is repeated n10 times to stretch the button to height n4.
                    graphics.drawImage(uiImages[n6], n, n2 + i2, 20);
                }
            }
        }
        graphics.setClip(n, n2 + n11 + n10, n8 + 8, n11);
        graphics.drawImage(uiImages[n6], n, n2 + n10, 20);
        // Columns start at an offset chosen so that the 8-pixel steps land exactly on n9, where
        // the last copy draws the right cap ending at n + n3.
        for (int n16 = n + (n8 + (n3 - (n8 << 1)) % 8); n16 <= n9; n16 += 8) {
            if (n16 >= 0 && n16 <= 176) {
                graphics.setClip(n16, n2, width - n8, n11);
                graphics.drawImage(uiImages[n6], n16 - n8, n2, 20);
                if (n10 != 0) {
                    for (int i3 = 0; i3 < n10; ++i3) {
                        if (n2 + i3 < 220) {
                            graphics.setClip(n16, n2 + n11 + i3, width - n8, 1);
                            graphics.drawImage(uiImages[n6], n16 - n8, n2 + i3, 20);
                        }
                    }
                }
                if (n2 + n11 + n10 < 220) {
                    graphics.setClip(n16, n2 + n11 + n10, width - n8, n11);
                    graphics.drawImage(uiImages[n6], n16 - n8, n2 + n10, 20);
                }
            }
        }
        graphics.setClip(n12, n13, n14, n15);
    }

    private void drawBottomBar(Graphics graphics, int n, int n2) {
        // Missing wave images (failed load) disable the whole bar.
        if (uiImages[21] == null) {
            return;
        }
        if (n < 220) {
            // n is rounded down to an even y. The layout is the 8-pixel top strip, then 120 pixels
            // of gradient body, then a solid fill to the screen bottom.
            int n4 = n & ~1;
            graphics.setClip(0, n4, 176, 8);
            // The strip image is shifted up by 0 to 40 in steps of 8, so the 8-pixel clip shows
            // one frame of a back-and-forth animation.
            int n3 = abs((frameCounter2 >> 1) % 10 - 5) * 8;
            // uiImages[21 + 2k] is the gradient body and uiImages[22 + 2k] the top strip for
            // colour k, with k from 0 to 4.
            for (int i2 = 0; i2 < 176; i2 += uiImages[21 + (n2 << 1) + 1].getWidth()) {
                graphics.drawImage(uiImages[21 + (n2 << 1) + 1], i2, n4 - n3, 20);
            }
            graphics.setClip(0, 0, 176, 220);
            n4 += 8;
            for (int i3 = 0; i3 < 176; i3 += 16) {
                graphics.drawImage(uiImages[21 + (n2 << 1)], i3, n4, 20);
            }
            n4 += 120;
            graphics.setColor(colors[n2]);
            graphics.fillRect(0, n4, 176, 220 - n4);
        }
    }

    private void loadImages() {
        colors = GameUtil.readIntArray(193);
        try {
            loadWaveMask();
            for (int i2 = 0; i2 < 5; ++i2) {
                uiImages[21 + (i2 << 1)] = this.createWaveBody(i2);
                uiImages[21 + (i2 << 1) + 1] = this.createWaveTop(i2);
                this.loadProgress++;
            }
        } catch (Exception exception) {
            // images that failed stay null; drawBottomBar skips drawing then
        }
        // The shared buffers are needed only while building, and are dropped even if loading
        // failed.
        releaseWaveBuffers();
    }

    private Image createWaveBody(int n) {
        return buildGradientImage(n);
    }

    private Image createWaveTop(int n) {
        return buildTintedMask(n);
    }

    private static String replaceAll(String string, String string2, String string3) {
        int n;
        // Each pass searches from the start of the updated string, so string3 must not contain
        // string2 or the loop never ends.
        do {
            if ((n = string.indexOf(string2)) >= 0) {
                string = new StringBuffer().append(string.substring(0, n)).append(string3).append(string.substring(n + string2.length())).toString();
            }
        } while (n >= 0);
        return string;
    }

    public MainCanvas(GameUtil levelData) throws IOException {
        // With false, key events are still delivered to keyPressed and related methods.
        super(false);
        int[] is = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
        this.volume = 100;
        this.readState(levelData);
    }

    private static void loadWaveMask() throws IOException {
        waveMask = GameUtil.readImage(194);
        // The buffer must hold both the 16x120 gradient (1920 pixels) and the whole mask.
        pixelBuffer = new int[max(1920, waveMask.getHeight() * waveMask.getWidth())];
    }

    private static void releaseWaveBuffers() {
        pixelBuffer = null;
        waveMask = null;
    }

    private static Image buildGradientImage(int n) {
        int n3 = 0;
        int n2 = 135;
        for (int i2 = 0; i2 < 120; ++i2) {
            for (int i3 = 0; i3 < 16; ++i3) {
                // colors[n] is ORed under the alpha byte, so colors entries need a zero top byte.
                // Alpha rises by 1 per row, from 135 to 254 over 120 rows.
                pixelBuffer[n3++] = (n2 & 255) << 24 | colors[n];
            }
            ++n2;
        }
        Image image = Image.createRGBImage(pixelBuffer, 16, 120, true);
        return image;
    }

    private static Image buildTintedMask(int n) {
        int n2 = waveMask.getWidth();
        int n3 = waveMask.getHeight();
        waveMask.getRGB(pixelBuffer, 0, n2, 0, 0, n2, n3);
        for (int i2 = 0; i2 < n2 * n3; ++i2) {
            // Only opaque black pixels take the tint. Alpha 0x87 (135) matches the first row of
            // the gradient body, so the strip joins it without a step.
            if (pixelBuffer[i2] == -16777216) {
                pixelBuffer[i2] = 0x87000000 | colors[n];
            }
        }
        Image image = Image.createRGBImage(pixelBuffer, n2, n3, true);
        return image;
    }

    public final void initThumbnails(int n) {
        thumbnails = new Image[n];
        arrowImage = this.loadImage(156);
    }

    public static void loadThumbnail(int n, byte[] arrby, int n2, int n3) {
        // initThumbnails must have sized the array first. n2 and n3 are the offset and length into
        // arrby.
        thumbnails[n] = Image.createImage(arrby, n2, n3);
    }

    private static void drawThumbnail(Graphics graphics, int n, int n2, int n3, boolean bl) {
        int n4 = thumbnails[n].getWidth();
        int n5 = thumbnails[n].getHeight();
        graphics.drawRegion(thumbnails[n], 0, 0, n4, n5, bl ? 2 : 0, n2, n3, 20);
    }

    private static void drawArrow(Graphics graphics, int n, int n2, boolean bl) {
        // Mirrored, the arrow is anchored at its left edge. Otherwise it is anchored at its right
        // edge.
        graphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), bl ? 2 : 0, n, n2, bl ? 20 : 24);
    }

    private static void drawSpriteFrame(Graphics graphics, int[] arrn, int n, int n2, int n3, int n4) {
        Image image = spriteSheets[arrn[n + 10]];
        int n5 = arrn[n + 3];
        int n6 = arrn[n + 4];
        // Frames are laid out arrn[n + 6] per row. For example, with 4 per row, frame 6 is column
        // 2, row 1.
        int n7 = n4 % arrn[n + 6] * n5;
        int n8 = n4 / arrn[n + 6] * n6;
        // the top bit of the first entry mirrors the frame
        int transform = (arrn[n + 0] & 0x80000000) != 0 ? 2 : 0;
        int n9 = arrn[n + 8];
        int n10 = arrn[n + 9];
        if (transform != 0) {
            // When mirrored, the hotspot x is measured from the frame's right edge.
            n9 = n5 - n9;
        }
        n2 -= n9;
        n3 -= n10;
        graphics.setClip(n2, n3, n5, n6);
        graphics.drawRegion(image, n7, n8, n5, n6, transform, n2, n3, 20);
    }

    private static void drawTriangle(Graphics graphics, int n, int n2, int n3, int n4, int n5) {
        // The low 16 bits pick the triangle, 1-based, and 0 draws nothing. Triangle k uses entries
        // 6(k-1) to 6(k-1)+5 of triangleData[n4], as three x,y pairs.
        if ((n3 &= 65535) == 0) {
            return;
        }
        n3--;
        int n6 = n3 * 6;
        graphics.setColor(n5);
        graphics.fillTriangle(n + triangleData[n4][n6 + 0], n2 + triangleData[n4][n6 + 1], n + triangleData[n4][n6 + 2], n2 + triangleData[n4][n6 + 3], n + triangleData[n4][n6 + 4], n2 + triangleData[n4][n6 + 5]);
    }
}
