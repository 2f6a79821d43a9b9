import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Primary game canvas: LCDUI CommandListener, PlayerListener for sound, implements Runnable
 * for the thread loop, extends GameCanvas.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    int state;
    public GameUtil levelData;
    public int offsetX;
    public int offsetY;
    int restoreState;
    int previousState;
    private Thread gameThread;
    private long lastTime;
    protected long animTime;
    boolean active;
    boolean paused;
    boolean dirty;
    long lastFrameTime;
    long lastTick;
    long elapsedTicks;
    private int animTick;
    public int score;
    protected int level2;
    boolean dirty2;
    static final String[] mediaNames;
    private Player[] players;
    private InputStream[] resourceStreams;
    private int volume;
    public int[] currentRecord;
    public int currentId;
    public int selectedIndex;
    public int[] historyIds;
    public int[] historyArgs;
    public int historySize;
    public int[] keyBuffer;
    /** Soft key records; the action of key n is at index 4 + n * 4 + 3. */
    public int[] softKeys;
    static final Image[] iconImages;
    static final int[] boardIndexTable;
    static final int[] contentHeights;
    static final int[] rowIndexTable;
    static final int[] scrollPos;
    static char[][] textLines;
    static int[][] layoutTable;
    static int[][] layoutRows;
    static Image fontImage;
    static Image bannerImage;
    static String fontChars;
    static byte[] packedData;
    static int fontHeight;
    static int fontBaseline;
    public static int eventCount;
    static int baseIndex;
    static int frameCounter;
    static int coins;
    static int activeCount;
    static int delayCounter;
    static int currentBlock;
    static int currentY;
    static final int[] bitMasks;
    static int[] indexBuffer;
    static int[] valueBuffer;
    static final int[] xTable;
    static final int[] yTable;
    public static int[] boxes;
    public static int[] boardCells;
    public static int[] stateFlags;
    public static int[] bossSlots;
    public static int[] ballCells;
    public static int[] barTable;
    public static int[] blinkTable;
    public static int[] eventTable;
    public static int[] blockedAreas;
    public static int[] effects;
    public static int[] effectPool;
    public static int[] listTable;
    public static int[] bonusData;
    public static int[][] tileFlags;
    public static int[] groupSizes;
    public static Image[] blockImages;

    private void resetSoftKeys() {
        if (softKeys == null) {
            softKeys = new int[12];
            return;
        }
        for (int i = 0; i < softKeys.length; i++) {
            softKeys[i] = 0;
        }
    }

    private boolean triggerSoftKey(int key) {
        // Soft keys act only while the top nibble of state is 0x2. An action of 0 means the key is
        // unassigned.
        if ((state & 0xf0000000) != 536870912) return false;
        int action;
        if ((action = softKeys[4 + key * 4 + 3]) == 0) return false;
        queueAction(action);
        return true;
    }

    public final void commandAction(Command command, Displayable displayable) {}

    private int showMenu(int id, int selection) {
        showMenu(id);
        this.selectedIndex = selection;
        return id;
    }

    private int showMenu(int currentId) {
        elapsedTicks = 0L;
        lastTick = 0L;
        lastFrameTime = 0L;
        // Entering a menu from outside menu state starts a fresh history; moving between menus
        // keeps it.
        if ((state & 0xf000) != 8192) {
            clearMenuHistory();
            setState(0x2000 | currentId);
        } else {
            refreshMenu();
            setState(0x2000 | currentId);
        }
        this.currentId = currentId;
        currentRecord = readRecord(currentId);
        this.selectedIndex = currentRecord[3];
        int flags = currentRecord[1];
        int itemCount = currentRecord[2];
        // Flag 0x1000 keeps a menu out of the history, so back skips it.
        if ((flags & 0x1000) == 0) {
            historyIds[historySize++] = currentId;
        }
        if ((flags & 0xf00) == 256) {
            switch (flags & 0xff) {
                case 3:
                    setSoftKey(1027, 2, 0, 524288);
                    break;
                default:
                    // A back key is offered only when there is an earlier menu to return to.
                    if (historySize > 1) {
                        setSoftKey(1029, 1, 0, 1048576);
                        setSoftKey(1027, 2, 0, 524288);
                        break;
                    }
                    setSoftKey(1029, 1, 0, 1048576);
                    break;
            }
        } else if ((flags & 0xf00) == 512) {
            // Two soft key records follow the menu items
            int first;
            // Items take 4 ints each after a 4-int header, so with 3 items the key records start
            // at 16 and 20.
            int second = (first = 4 + itemCount * 4) + 4;
            setSoftKey(currentRecord[first + 0], currentRecord[first + 1], currentRecord[first + 2], currentRecord[first + 3]);
            setSoftKey(currentRecord[second + 0], currentRecord[second + 1], currentRecord[second + 2], currentRecord[second + 3]);
        }
        if ((state & 0xf0000000) == 536870912) {
            dirty2 = true;
        }
        return currentId;
    }

    private void menuBack() {
        if (historySize > 1) {
            historySize--;
            // Two steps back: one drops the current menu, the next reaches the previous one, which
            // showMenu pushes again. With history [A, B, C] this reopens B at index 1 with the
            // selection saved in historyArgs[1].
            historySize--;
            showMenu(historyIds[historySize], historyArgs[historySize]);
        }
    }

    private void clearMenuHistory() {
        historySize = 0;
    }

    private void handleAction(int action) {
        // The high 16 bits pick the action kind and the low 16 bits carry its argument. A value
        // with two kind bits set matches no case and does nothing.
        switch (action & ~0xffff) {
            case 65536:
                setState(4098);
                return;
            case 131072:
                setState(action & 0xffff);
                return;
            case 262144:
                showMenu(action & 0xffff);
                return;
            case 524288:
                menuBack();
                return;
            case 1048576:
                // An argument of 0 keeps the current selection.
                if ((action & 0xffff) > 0) {
                    this.selectedIndex = action & 0xffff;
                }
                selectMenuItem(this.selectedIndex);
                return;
            case 2097152:
                // Unlike 0x400000, this clears restoreState before entering state 0x3000.
                restoreState = 0;
                setState(12288);
                return;
            case 4194304:
                setState(12288);
                return;
            case 8388608:
                requestExit();
                return;
            case 16777216:
                // With no save and no running game, this turns into the new-game action.
                if (!hasSave() && !active) {
                    queueAction(2097152);
                    return;
                }
                queueAction(-1);
                return;
            case 33554432:
                if (active) {
                    endGame();
                }
                levelData.reset();
                clearMenuHistory();
                returnToTitle();
                return;
            case 67108864: {
                // Bits 8-15 name the option; each call steps it to its next value.
                int option = (action & 0xff00) >> 8;
                levelData.setOption(option, levelData.nextOptionValue(option));
                return;
            }
            default:
                return;
        }
    }

    private void selectMenuItem(int index) {
        if ((currentRecord[1] & 0x1000) == 0) {
            // The chosen index is saved in this menu's history slot so menuBack can restore it.
            historyArgs[historySize - 1] = index;
        }
        queueAction(currentRecord[4 + index * 4 + 3]);
    }

    private void updateState(long currentTime, int stateId, long startTime, long elapsed) {
        if (stateId == 4097) {
            showMenu(-1);
            resumeGame();
            return;
        }
        if (stateId == 536875012) {
            // Leaves only after 4 seconds of animation and a positive elapsed time.
            if (animTime > 4000L && elapsed > 0L) {
                returnToTitle();
                return;
            }
        } else if ((stateId & 0xf000) == 8192 || stateId == 536875009) {
            switch (stateId & 0xf0000000) {
                case 0:
                    resumeGame();
                    break;
                default:
                    break;
            }
            return;
        }
        // Matches 0x3000 states whose top nibble is 0.
        if ((stateId & 0xf000f000) == 12288) {
            // 262284 is 0x4008C, the open-menu action for record 140.
            setSoftKey(43, 2, 0, 262284);
        }
        advanceState(stateId);
    }

    private void prepareData(GameUtil data) {
        bindData(data);
    }

    private void loadData(GameUtil data) throws IOException {
        prepareData(data);
    }

    private void initData(GameUtil data) throws IOException {
        loadData(data);
    }

    private static void setArrowImages(Image up, Image down, Image side) {
        iconImages[0] = up;
        iconImages[1] = down;
        iconImages[2] = side;
    }

    private void setTextFromId(int slot, int recordId, int width) {
        String text = getText(recordId);
        layoutText(slot, text, width);
    }

    private void layoutText(int slot, String text, int width) {
        textLines[slot] = text.toCharArray();
        int spaceWidth = measureChar(' ');

        // Pass 0 only counts lines so the arrays can be sized. Pass 1 repeats the same break
        // decisions to fill them, so both passes must break identically or line indexes run past
        // the arrays.
        for (int pass = 0; pass < 2; pass++) {
            int line = -1;
            int lineWidth = 0;
            int wordWidth = 0;
            for (int pos = 0; pos < textLines[slot].length; pos++) {
                if (textLines[slot][pos] != ' ' && textLines[slot][pos] != '\n')
                    wordWidth += measureChar(textLines[slot][pos]);
                // A word ends at a space, newline, '_' or the last character. '~' is not a break,
                // so it holds words together and only becomes a space after layout.
                if (pos == textLines[slot].length - 1
                        || textLines[slot][pos] == ' ' || textLines[slot][pos] == '\n'
                        || textLines[slot][pos] == '_') {
                    // The first word always opens a line. Later words join it only if the line
                    // width plus the word plus one space still fits.
                    if (line != -1
                            && (pass == 0 ? lineWidth : layoutRows[slot][line]) + wordWidth + spaceWidth <= width) {
                        if (pass == 1) layoutRows[slot][line] += spaceWidth;
                        else lineWidth += spaceWidth;
                    } else {
                        line++;
                        lineWidth = 0;
                    }
                    if (pass == 1) {
                        layoutRows[slot][line] += wordWidth;
                        // The break character itself is recorded as the last index of this line.
                        layoutTable[slot][line + 1] = pos;
                    } else {
                        lineWidth += wordWidth;
                    }
                    if (textLines[slot][pos] == '\n') {
                        line++;
                        lineWidth = 0;
                    }
                    wordWidth = 0;
                }
            }
            if (pass == 0) {
                layoutRows[slot] = new int[line + 1];
                layoutTable[slot] = new int[line + 2];
                // Each entry holds the index before a line, so line 0 starts at -1 + 1 = 0. For
                // "ab cd" broken after the space the table is {-1, 2, 4}: line 0 is chars 0..2 and
                // line 1 is chars 3..4.
                layoutTable[slot][0] = -1;
            }
        }
        for (int i = 0; i < textLines[slot].length; i++) {
            if (textLines[slot][i] == '~') textLines[slot][i] = ' ';
        }
        for (int line = 0; line < layoutRows[slot].length; line++) {
            int endPos  = layoutTable[slot][line + 1] - layoutTable[slot][line];
            int startPos = layoutTable[slot][line] + 1;
            // The '_' check runs before the space check. A line-ending '_' shows as '-', while a
            // line-ending space becomes '_' and then '|' below.
            if (textLines[slot][startPos + endPos - 1] == '_') textLines[slot][startPos + endPos - 1] = '-';
            if (textLines[slot][startPos + endPos - 1] == ' ') textLines[slot][startPos + endPos - 1] = '_';
        }
        for (int i = 0; i < textLines[slot].length; i++) {
            if (textLines[slot][i] == '_') textLines[slot][i] = '|';
        }
        boardIndexTable[slot] = width;
        // One font height per line: 3 lines at 12 px give 36.
        contentHeights[slot] = getFontHeight() * layoutRows[slot].length;
        resetScroll(slot);
    }

    private void drawTextBox(int slot, Graphics g, int px, int py, int height, int anchor,
                             boolean showArrows) {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // scrollDown and drawArrow read this height, so scrolling is limited by the last drawn box
        // height.
        rowIndexTable[slot] = height;
        g.clipRect(px, py, boardIndexTable[slot], height);
        int lineHeight = getFontHeight();
        // Shorter content is centred vertically: height 40 and content 20 give (40 - 20) >> 1 =
        // 10. Taller content starts at the top and scrolls.
        int drawY = py + max(height - contentHeights[slot] >> 1, 0) - scrollPos[slot];
        for (int line = 0; line < layoutRows[slot].length; line++) {
            // Lines wholly outside the box are skipped; partly visible ones are drawn and cut by
            // the clip.
            if (drawY > py - lineHeight && drawY < py + height) {
                int start  = layoutTable[slot][line] + 1;
                int length = layoutTable[slot][line + 1] - layoutTable[slot][line];
                int lx = px;
                switch (anchor & 0xd) {
                    case 1: // HCENTER
                        // The shift binds looser than the minus, so this is (box width - line
                        // width) / 2.
                        lx += boardIndexTable[slot] - measureChars(textLines[slot], start, length) >> 1;
                        break;
                    case 8: // RIGHT
                        lx += boardIndexTable[slot] - measureChars(textLines[slot], start, length);
                        break;
                }
                drawCharsAligned(g, textLines[slot], start, length, lx, drawY, 20); // TOP | LEFT
            }
            drawY += lineHeight;
        }

        int arrowMargin = 1;
        if (showArrows) {
            int ah = iconImages[2].getHeight(), aw = iconImages[2].getWidth();
            // The upper half of the image sits above the box and its lower half below it, each
            // clipped to half the image height.
            g.setClip(px + (boardIndexTable[slot] >> 1) - (aw >> 1), py - (ah >> 1), aw, ah >> 1);
            g.drawImage(iconImages[2], px + (boardIndexTable[slot] >> 1), py - (ah >> 1), 17);
            g.setClip(px + (boardIndexTable[slot] >> 1) - (aw >> 1), py + height, aw, ah >> 1);
            g.drawImage(iconImages[2], px + (boardIndexTable[slot] >> 1), py + height - (ah >> 1), 17);
            arrowMargin = 6;
        }
        if (isOverflowing(slot, height)) {
            drawArrow(slot, g, px + (boardIndexTable[slot] >> 1), py - arrowMargin, 1); // top arrow
            drawArrow(slot, g, px + (boardIndexTable[slot] >> 1), py + height + arrowMargin, 0); // bottom arrow
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static boolean isOverflowing(int slot, int height) {
        return height < contentHeights[slot];
    }

    private int arrowReserve(int slot, int height, boolean showArrows) {
        int reserve = 0;
        // Reserves room for the half images outside the box, or for the scroll arrows when content
        // overflows.
        if (showArrows) reserve = (iconImages[2].getHeight() >> 1) + 3;
        else if (isOverflowing(slot, height)) reserve = iconImages[0].getHeight() + 1;
        return reserve;
    }

    private static int lineCount(int slot) {
        // A slot never laid out counts as 0 lines.
        return layoutRows[slot] != null ? layoutRows[slot].length : 0;
    }

    private static void drawArrow(int slot, Graphics graphics, int x, int y, int direction) {
        // Direction 0 is the bottom arrow, hidden once the end is reached; direction 1 is the top
        // arrow, hidden at scroll 0. Both are hidden when all content fits.
        if (direction == 0 && (contentHeights[slot] < rowIndexTable[slot] || rowIndexTable[slot] + scrollPos[slot] == contentHeights[slot]))
            return;
        if (direction == 1 && (contentHeights[slot] < rowIndexTable[slot] || scrollPos[slot] == 0))
            return;
        int w = iconImages[0].getWidth(), h = iconImages[0].getHeight();
        // animation bit: 0 or 1 based on elapsed time
        int bit = ((int) System.currentTimeMillis() >> 9) & 1; // toggles every ~512 ms
        int cx = x - (w >> 2), cy = y - (direction == 1 ? h : 0);
        graphics.setClip(cx, cy, w >> 1, h);
        // The icon holds two frames side by side. The clip shows half the width and the offset
        // picks the frame.
        graphics.drawImage(iconImages[0 + direction], cx - bit * (w >> 1), cy, 20); // TOP | LEFT
    }

    private static void resetScroll(int slot) {
        scrollPos[slot] = 0;
    }

    private static void scrollUp(int slot) {
        scrollPos[slot] -= 4;
        if (scrollPos[slot] < 0) scrollPos[slot] = 0;
    }

    private static void scrollDown(int slot) {
        scrollPos[slot] += 4;
        // With content 100 and height 40, scrolling stops at 60.
        if (scrollPos[slot] > max(0, contentHeights[slot] + 1 - rowIndexTable[slot])) {
            scrollPos[slot] = max(0, contentHeights[slot] - rowIndexTable[slot]);
        }
    }

    private void handleScrollKeys(int slot, long keyMask) {
        if ((keyMask & 0x40004L) != 0L) scrollUp(slot);
        if ((keyMask & 0x80100L) != 0L) scrollDown(slot);
    }

    private static void clearTextSlots() {
        for (int i = 0; i < 16; i++) {
            textLines[i] = null;
            layoutTable[i] = null;
            layoutRows[i] = null;
        }
    }

    private void loadFont(int resourceId) {
        try {
            // Stream layout: int image resource id, byte baseline, byte height, UTF glyph
            // characters, then 4 bytes per glyph. An IOException is swallowed, and fields read
            // before it keep their new values.
            DataInputStream in = openStream(resourceId);
            int imgResId = in.readInt();
            fontBaseline = in.readByte();
            fontHeight = in.readByte();
            fontChars = in.readUTF();
            packedData = new byte[fontChars.length() << 2];
            in.readFully(packedData);
            fontImage = loadImage(imgResId);
            bannerImage = loadImage(222);
        } catch (IOException ignored) {
        }
    }

    private static char fontCharAt(int index) {
        return fontChars.charAt(index);
    }

    private void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
        drawCharsAligned(g, chars, 0, chars.length, x, y, anchor);
    }

    private void drawCharsAligned(Graphics g, char[] chars, int offset, int length,
                                  int x, int y, int anchor) {
        if (chars == null) return;
        if (anchor == 0) anchor = 20; // default TOP | LEFT
        // LCDUI anchors: 2 is VCENTER, 32 BOTTOM, 64 BASELINE. TOP needs no shift.
        switch (anchor & 0x72) {
            case 2: // VCENTER
                y -= getFontHeight() >> 1;
                break;
            case 32: // BOTTOM
                y -= getFontHeight();
                break;
            case 64: // BASELINE
                y -= getFontBaseline();
                break;
        }
        switch (anchor & 13) {
            case 1: // HCENTER
                x -= measureChars(chars, offset, length) >> 1;
                break;
            case 8: // RIGHT
                x -= measureChars(chars, offset, length);
                break;
        }

        if (fontImage == null) return;
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            int idx = fontChars.indexOf(chars[i]);
            // Characters missing from the font draw nothing and advance 0, the same as in
            // measureChars.
            if (idx != -1) {
                int gx = packedData[(idx << 2) + 0] & 0xFF;
                int gy = packedData[(idx << 2) + 1] & 0xFF;
                int gw = packedData[(idx << 2) + 2] & 0xFF;
                int adv = packedData[(idx << 2) + 3] & 0xFF;
                // Each glyph record is 4 bytes: x and y in the font image, drawn width and
                // advance. Clipping to the glyph box and shifting the whole image leaves only that
                // glyph visible.
                g.clipRect(x, y, gw, fontHeight);
                g.drawImage(fontImage, x - gx, y - gy, 20); // TOP | LEFT
                // The clip is restored after every glyph because clipRect only narrows it.
                g.setClip(clipX, clipY, clipW, clipH);
                if (chars[i] == 'A' || chars[i] == 'Q' || chars[i] == 'H' || chars[i] == 'R') {
                    g.drawImage(bannerImage, x + 3, y + 12, 20);
                } else if (chars[i] == 'M') {
                    g.drawImage(bannerImage, x + 6, y + 12, 20);
                }
                x += adv;
            }
        }
    }

    private void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s != null) drawChars(g, s.toCharArray(), x, y, anchor);
    }

    private static int measureChars(char[] chars, int offset, int length) {
        if (fontChars == null) return 0;
        int width = 0;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            int idx = fontChars.indexOf(chars[i]);
            width += idx == -1 ? 0 : packedData[(idx << 2) + 3];
        }
        return width;
    }

    private static int measureChar(char c) {
        int idx;
        // Unlike measureChars, this needs fontChars set by a loadFont call that got past readUTF.
        if ((idx = fontChars.indexOf(c)) == -1) return 0;
        return packedData[(idx << 2) + 3];
    }

    private int measureString(String s) {
        char[] chars = s.toCharArray();
        return measureChars(chars, 0, chars.length);
    }

    private static int getFontHeight() {
        return fontHeight;
    }

    private static int getFontBaseline() {
        return fontBaseline;
    }

    private int loadDataBlock(final int resourceKey, int[] data, int offset) {
        int typeIndex = resourceKey >> 16 & 65535;
        int significantBits = dataBlockSize(resourceKey, data, offset);
        int[] block = tileFlags[typeIndex];
        // With a size of 0 the array is unchanged, and the post-processing below runs again on its
        // last record.
        if (significantBits != 0) {
            // Each call copies into a fresh, longer array, so references to the old array miss
            // later blocks. The static fields below are reassigned to the new one.
            block = new int[tileFlags[typeIndex].length + significantBits];
            System.arraycopy(tileFlags[typeIndex], 0, block, 0, tileFlags[typeIndex].length);
            System.arraycopy(data, offset, block, tileFlags[typeIndex].length, significantBits);
            tileFlags[typeIndex] = block;
        }

        switch (typeIndex) {
            case 1:
                ballCells = block;
                // In the appended 9-int record, [5] * 14 + [4] gives the index passed to
                // cellOffset and cellPixelX.
                ballCells[ballCells.length - 9 + 1] = cellOffset(ballCells[ballCells.length - 9 + 5] * 14 + ballCells[ballCells.length - 9 + 4]);
                ballCells[ballCells.length - 9 + 2] = cellPixelX(ballCells[ballCells.length - 9 + 5] * 14 + ballCells[ballCells.length - 9 + 4]);
                ballCells[ballCells.length - 9 + 3] = ballCells[ballCells.length - 9 + 2];
                ballCells[ballCells.length - 9 + 7] = this.sumBlockSizes(ballCells[ballCells.length - 9 + 6]);
                break;
            case 2:
                eventTable = block;
                break;
            case 5:
                bonusData = block;
                scalePosition(bonusData, bonusData.length - 7 + 1);
                break;
            case 6:
                boardCells = block;
                scalePosition(boardCells, boardCells.length - 4 + 1);
                break;
            case 7:
                boxes = block;
                scalePosition(boxes, boxes.length - 22 + 1);
                break;
            case 8:
                effects = block;
                scalePosition(effects, effects.length - 16 + 1);
                break;
            case 9:
                // Indices 4-6 count from the array start, so only the first record of this type is
                // scaled.
                block[4] = scaleY(block[4]);
                block[5] = scaleY(block[5]);
                block[6] = scaleY(block[6]);
                stateFlags = block;
                tileFlags[typeIndex] = block;
                break;
            case 10:
                effectPool = block;
                scalePosition(effectPool, effectPool.length - 6 + 1);
                break;
            case 11:
                blockedAreas = block;
                blockedAreas[blockedAreas.length - 8 + 1] = cellOffset(blockedAreas[blockedAreas.length - 8 + 4] * 14 + blockedAreas[blockedAreas.length - 8 + 3]);
                blockedAreas[blockedAreas.length - 8 + 2] = cellPixelX(blockedAreas[blockedAreas.length - 8 + 4] * 14 + blockedAreas[blockedAreas.length - 8 + 3]);
                break;
            case 12:
                barTable = block;
                // length - size is the start of the appended block.
                clearLowNibble(barTable, barTable.length - significantBits);
                rotateSprite(barTable, barTable.length - significantBits);
                buildRotations(barTable, barTable.length - significantBits);
                break;
            case 13:
                blinkTable = block;
                break;
            case 14:
                listTable = block;
                break;
            case 15:
                bossSlots = block;
                scalePosition(bossSlots, bossSlots.length - 5 + 1);
                // * 307 >> 8 scales by about 1.2: 100 gives 119.
                bossSlots[bossSlots.length - 5 + 3] = bossSlots[bossSlots.length - 5 + 3] * 307 >> 8;
                break;
            default:
                break;
        }

        return significantBits;
    }

    private static int dataBlockSize(int resourceKey, int[] data, int offset) {
        int typeIndex = resourceKey >> 16 & 65535;
        int size = groupSizes[typeIndex];
        switch (typeIndex) {
            case 2:
                // Sizes depend on counts inside the block: type 2 is 3 + 2n, type 12 is 24 + 4n²
                // (n = 3 gives 60), type 13 is 2 + 2n, type 14 is 3 plus two counts. Other types
                // use groupSizes.
                size = data[offset + 2] * 2 + 3;
                break;
            case 12:
                size = data[offset + 7] * data[offset + 7] * 4 + 24;
                break;
            case 13:
                size = data[offset + 1] * 2 + 2;
                break;
            case 14:
                size = data[offset + 1] + data[offset + 2] + 3;
        }

        return size;
    }

    private void scalePosition(int[] data, int index) {
        data[index] = scaleX(data[index]);
        data[index + 1] = scaleY(data[index + 1]);
    }

    private static int scaleX(int value) {
        // 3072 >> 8 is a factor of 12: 5 gives 60. Values above about 699,050 overflow the
        // multiplication.
        return value * 3072 >> 8;
    }

    private static int scaleY(int value) {
        return value * 3072 >> 8;
    }

    private static void scaleCell(int[] data, int index) {
        data[index] = 12 * data[index];
    }

    protected final int sumBlockSizes(int key) {
        int offset = 0;
        // The low 16 bits of key give the block number and the high 16 bits the type. Block sizes
        // vary, so the offset comes from walking every earlier block.
        for (int block = 0; block < (key & 0xffff); block++) {
            offset += dataBlockSize(key, tileFlags[key >> 16 & 0xffff], offset);
        }
        return offset;
    }

    /** Moves the high nibble down into cells whose low nibble is empty. */
    private static void clearLowNibble(int[] data, int offset) {
        // Covers n² ints from offset, where n is the int at offset + 7.
        int count = data[offset + 7] * data[offset + 7];
        for (int i = offset; i < offset + count; i++) {
            // A cell with only a high nibble gets it moved down; its other bits are dropped.
            if ((data[i] >> 4 & 0xf) != 0 && (data[i] & 0xf) == 0) {
                data[i] = data[i] >> 4 & 0xf;
            }
        }
    }

    private int[] readRecord(int recordOffset) {
        // Record layout: [1] flags, [2] item count, [3] initial selection, then 4 ints per item
        // with the action last.
        int rowCount = keyBuffer[recordOffset + 2];
        int size = rowCount * 4 + 4;
        // Flag 0x200 adds two 4-int soft key records after the items. The copy stops at the end of
        // keyBuffer and the rest of buf stays 0.
        if ((keyBuffer[recordOffset + 1] & 512) != 0) size += 8;
        int[] buf = new int[size];
        System.arraycopy(keyBuffer, recordOffset, buf, 0, Math.min(size, keyBuffer.length - recordOffset));
        return buf;
    }

    private static int absolute(int value) {
        if (value < 0) value = -value;
        return value;
    }

    private static int min(final int first, final int second) {
        return first < second ? first : second;
    }

    private static int max(final int first, final int second) {
        return first > second ? first : second;
    }

    private void init(GameUtil data) throws IOException {
        initData(data);
        // The canvas is published only after data init succeeds. An IOException leaves
        // GameMidlet.canvas unchanged.
        GameMidlet.canvas = this;
    }

    public final void advanceTick() {
        ++level2;
    }
}
