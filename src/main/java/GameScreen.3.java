import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public int offsetX;
    int depth;
    long lastFrameTime;
    long lastTick;
    protected int stepCount;
    private short[] playerSounds;
    public int selectedIndex;

    public static int eventCount;
    static boolean busy;
    static boolean gameOver2;
    static long elapsedMillis;
    static long idleTime;
    static int phase;
    static int baseIndex;
    static int frameCounter2;
    static int coins;
    static int activeCount;
    static int delayCounter;
    static int ammo;
    static int bestLevel;
    static int power;
    static int buttonSet;
    static int bonus;
    static int health;
    static int cameraX;
    static int cameraY;
    static int boardTop;
    static int currentBlock;
    static int fadeLevel;
    static int currentIndex;
    static int elapsed;
    static int panelSize;
    static int itemWidth;
    static int focusIndex;
    static int columnCount;
    static int boardLimit;
    static int level;
    static int hazardSeq;
    static int lives;
    static final int[] bitMasks;
    static int pendingSpawns;
    static int[] boardCells2;
    static int[] cellVisited;
    static final int[] cameraFlags;
    static final int[] angleTable;
    static final int[] backupState;
    static final int[] activeBlock;
    static int[] enemies;
    static int[] bufferB;
    public static int[] cellSizes;
    public static int[][] pieceTable;
    static int[] altColors;
    static int[] entityStates;
    static int[][] collisionGrid;
    static int[] labelWidths;
    static int[] health2;
    static int[][] frameTable;
    static int[][] layers;
    static int[] ammo2;
    static int[][] flagGrid;
    static int[] gridCells;
    static int[][] edgeTable;
    static final Image[] frameImages;
    static int[] imageIds;
    public static Image[] iconImages2;
    public static int[] palette;
    static byte[] blockData;
    static int[] decayTimers;
    static int[] dotOffsets;
    static int[] markOffsets;
    static int[] tiltValues;
    static int[] bonusTable;
    static int[] ruleTable;
    static int[] flagTable;
    static int[] levelSizes;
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

    static Graphics screenGraphics;

    // Rotates each of the three square grids a quarter turn into the following block,
    // advancing the direction stored in each non-zero nibble (1..4).
    private static void rotateSprite(int[] data, int base) {
        int size;
        int area = (size = data[base + 7]) * size;
        int srcBase;
        int dstBase = (srcBase = base + 24) + area;

        // Each pass reads the block the previous pass just wrote, so the grids are chained: one
        // call fills the three blocks after the first with the 90, 180 and 270 degree turns. Data
        // must hold four blocks from base + 24; for size 3 the blocks start at base + 24, 33, 42
        // and 51.
        for (int pass = 0; pass < 3; pass++) {
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    // Clockwise quarter turn: with size 3, the cell at row 0, col 0 lands at index
                    // 2, the top-right corner.
                    int dstIndex = col * size + (size - row - 1);
                    data[dstBase + dstIndex] = data[srcBase + (row * size + col)];

                    if ((data[dstBase + dstIndex] >> 4 & 0xf) > 0) {
                        int nibble = data[dstBase + dstIndex] >> 4 & 0xf;
                        // Non-zero directions cycle 1, 2, 3, 4, 1; a zero nibble stays zero.
                        if (++nibble > 4) nibble = 1;
                        data[dstBase + dstIndex] = nibble << 4 | data[dstBase + dstIndex] & 0xf;
                    }

                    if ((data[dstBase + dstIndex] & 0xf) > 0) {
                        int nibble = data[dstBase + dstIndex] & 0xf;
                        if (++nibble > 4) nibble = 1;
                        data[dstBase + dstIndex] = data[dstBase + dstIndex] & 0xf0 | nibble;
                    }
                }
            }
            srcBase += area;
            dstBase += area;
        }
    }

    private static int lookupFrame(int[] table, int index, int[] frames) {
        return frames[table[index + 7] + 7];
    }

    /**
     * The offset and tilt tables must be loaded before drawSprite uses them, and the level starts
     * last so that it finds the tables, images and counters already in place.
     */
    private void loadResources(int level) {
        markOffsets = GameUtil.loadArray(207); stepCount++;
        dotOffsets  = GameUtil.loadArray(206); stepCount++;
        tiltValues  = GameUtil.loadArray(205); stepCount++;
        blockData = loadBytes(128);
        loadIcons();
        initStateCounts();
        AssetLoader.init();
        loadTables();
        initParticles();
        startLevel(level);
    }

    private void startLevel(int newPhase) {
        resetState3();  stepCount++;
        // initCellGroups must run before initExtraGroup, because it allocates tileFlags and
        // groupSizes, which initExtraGroup writes into.
        initCellGroups(); stepCount++;
        initExtraGroup(); stepCount++;
        resetEnvelopeLevels();
        stepCount++;
        phase      = newPhase;
        baseIndex = 0;
        // decayTimers is allocated by initStateCounts, which must run before this.
        decayTimers[18] = 0;
        // Per-level arrays are dropped here and allocated again when the level is built.
        boardCells2 = null;
        entityStates = null;
        collisionGrid = null;
        labelWidths = null;
        health2 = null;
        frameTable = null;
        layers = null;
        ammo2 = null;
        flagGrid = null;
        gridCells = null;
        edgeTable = null;
    }

    private static void loadTables() {
        cellSizes  = GameUtil.loadArray(215);
        altColors  = GameUtil.loadArray(216);
        palette = GameUtil.loadArray(217);
        flagTable  = GameUtil.loadArray(219);
        levelSizes = GameUtil.loadArray(218);

        pieceTable = new int[3][24];
        for (int index = 0; index < 3; index++) {
            int value = cellSizes[index];

            // Every entry is either 0 or the cell size for that row, so cellSizes must hold at
            // least three values. The rows allocated above are replaced here.
            pieceTable[index] = new int[]{0, 0, value + 0 + 0, value + 0 + 0, 0, value + 0 + 0, 0, 0, value + 0 + 0, 0, 0, value + 0 + 0, 0, 0, value + 0 + 0, 0, value + 0 + 0, value + 0 + 0, value + 0 + 0, 0, value + 0 + 0, value + 0 + 0, 0, value + 0 + 0};
        }
    }

    private Image[] buildPageImages() {

        for (int index = 0; index < 28; index++) {
            // -1 marks a slot with no image; such slots keep their previous contents. imageIds and
            // iconImages2 must both hold at least 28 entries.
            if (imageIds[index] != -1) {
                iconImages2[index] = loadImage(imageIds[index]);
                stepCount++;
            }
        }

        return iconImages2;
    }

    private void loadIcons() {
        iconImages2 = buildPageImages();

        // A failed load skips the rest of this block, so the slots from that one on keep their
        // previous contents.
        try {
            frameImages[8]  = loadImage(172); stepCount++;
            frameImages[9]  = loadImage(168); stepCount++;
            frameImages[10] = loadImage(169); stepCount++;
            frameImages[11] = loadImage(171); stepCount++;
            frameImages[12] = loadImage(170); stepCount++;
            frameImages[13] = loadImage(173); stepCount++;
        } catch (Exception e) {}

        // Colour values are ARGB ints; -16777216 is opaque black.
        frameImages[0] = createSolidImage(20, 20, 14548923);
        Graphics gfxBlue = frameImages[0].getGraphics();
        stepCount++;
        drawBevelButton(gfxBlue, 0, 0, 20, 20, 0, -16777216);
        stepCount++;
        frameImages[1] = createSolidImage(64, 20, 14548923);
        Graphics gfxRed = frameImages[1].getGraphics();
        drawBevelButton(gfxRed, 0, 0, 64, 20, 0, -12889709);
        stepCount++;
        frameImages[2] = createSolidImage(30, 16, 14548923);
        Graphics gfxGreen = frameImages[2].getGraphics();
        drawBevelButton(gfxGreen, 0, 0, 30, 16, 0, -12889709);
        // Minus binds tighter than the shift, so the icon is centred vertically: an icon 10 high
        // is drawn at y = 3. Anchor 20 is TOP | LEFT.
        gfxGreen.drawImage(frameImages[10], 2, 16 - frameImages[10].getHeight() >> 1, 20);
        frameImages[3] = createSolidImage(30, 16, 14548923);
        Graphics gfxWide = frameImages[3].getGraphics();
        drawBevelButton(gfxWide, 0, 0, 30, 16, 0, -65536);
        gfxWide.drawImage(frameImages[10], 2, 16 - frameImages[10].getHeight() >> 1, 20);
        stepCount++;
        frameImages[4] = createSolidImage(30, 16, 14548923);
        Graphics gfxTall = frameImages[4].getGraphics();
        drawBevelButton(gfxTall, 0, 0, 30, 16, 0, -12889709);
        stepCount++;
        frameImages[5] = createSolidImage(46, 20, 14548923);
        Graphics gfxLabel = frameImages[5].getGraphics();
        drawBevelButton(gfxLabel, 0, 0, 46, 20, 0, -12889709);
        stepCount++;
        frameImages[6] = createSolidImage(38, 20, 14548923);
        Graphics gfxIcon = frameImages[6].getGraphics();
        drawBevelButton(gfxIcon, 0, 0, 38, 20, 0, -12889709);
        gfxIcon.drawImage(frameImages[11], 4, 20 - frameImages[11].getHeight() >> 1, 20);
        stepCount++;
    }

    private void saveState(DataOutputStream stream) throws Exception {
        stream.writeLong(idleTime);
        stream.writeLong(elapsedMillis);
        stream.writeInt(phase);
        stream.writeInt(baseIndex);
        stream.writeInt(frameCounter2);
        stream.writeInt(coins);
        stream.writeInt(activeCount);
        stream.writeInt(delayCounter);
        stream.writeInt(ammo);
        stream.writeInt(bestLevel);
        stream.writeInt(power);
        stream.writeInt(health);
        stream.writeInt(cameraX);
        stream.writeInt(cameraY);
        stream.writeInt(boardTop);
        stream.writeInt(currentBlock);
        stream.writeInt(fadeLevel);
        stream.writeInt(currentIndex);
        stream.writeInt(elapsed);
        stream.writeInt(panelSize);
        stream.writeInt(itemWidth);
        stream.writeInt(focusIndex);
        stream.writeInt(columnCount);
        stream.writeInt(boardLimit);
        stream.writeInt(level);
        stream.writeInt(hazardSeq);
        stream.writeInt(lives);
        writeSparse(stream, bitMasks);
        writeSparse(stream, boardCells2);
        writeSparse(stream, cameraFlags);
        writeSparse(stream, angleTable);
        writeSparse(stream, backupState);
        writeSparse(stream, bufferB);
        writeSparse(stream, decayTimers);
        writeSparse(stream, bonusTable);
        writeSparse(stream, ruleTable);

        for (int index = 0; index < tileFlags.length; index++) {
            writeSparse(stream, tileFlags[index]);
        }

    }

    // Writes the length, the number of non-zero entries, then an index/value pair for each of them.
    private static void writeSparse(DataOutputStream stream, int[] values) throws IOException {
        if (values == null || values.length == 0) {
            stream.writeInt(0);
            return;
        }
        // For {0, 5, 0, 7} this writes 4, 2, then 1, 5 and 3, 7. A null array and an empty one are
        // both written as a single 0.
        stream.writeInt(values.length);
        int count = 0;

        for (int index = 0; index < values.length; index++) {
            if (values[index] != 0) {
                count++;
            }
        }

        stream.writeInt(count);

        for (int index = 0; index < values.length; index++) {
            if (values[index] != 0) {
                stream.writeInt(index);
                stream.writeInt(values[index]);
            }
        }

    }

    private void loadState(DataInputStream stream) throws Exception {
        // The read order must match saveState field for field; any change to one must be made to
        // the other.
        idleTime = stream.readLong();
        elapsedMillis = stream.readLong();
        phase = stream.readInt();
        baseIndex   = stream.readInt();
        frameCounter2 = stream.readInt();
        coins     = stream.readInt();
        activeCount = stream.readInt();
        delayCounter = stream.readInt();
        ammo       = stream.readInt();
        bestLevel  = stream.readInt();
        power      = stream.readInt();
        health      = stream.readInt();
        cameraX     = stream.readInt();
        cameraY     = stream.readInt();
        boardTop         = stream.readInt();
        currentBlock       = stream.readInt();
        fadeLevel        = stream.readInt();
        currentIndex    = stream.readInt();
        elapsed        = stream.readInt();
        panelSize          = stream.readInt();
        itemWidth    = stream.readInt();
        focusIndex   = stream.readInt();
        columnCount     = stream.readInt();
        boardLimit      = stream.readInt();
        level     = stream.readInt();
        hazardSeq    = stream.readInt();
        lives   = stream.readInt();
        // bitMasks, cameraFlags, angleTable and backupState are final, so the return value is
        // dropped. They load in place only when the stored length equals their current length;
        // otherwise the data goes into a new array that is discarded.
        readSparse(stream, bitMasks);
        // A stored length of 0 returns the argument unchanged, so a null or empty array saved by
        // writeSparse keeps the current value on load rather than becoming null.
        boardCells2 = readSparse(stream, boardCells2);
        readSparse(stream, cameraFlags);
        readSparse(stream, angleTable);
        readSparse(stream, backupState);
        bufferB = readSparse(stream, bufferB);
        decayTimers = readSparse(stream, decayTimers);
        bonusTable = readSparse(stream, bonusTable);
        ruleTable = readSparse(stream, ruleTable);

        for (int index = 0; index < tileFlags.length; index++) {
            tileFlags[index] = readSparse(stream, tileFlags[index]);
        }

        // readSparse may return a new array, so the named aliases are pointed back at the
        // tileFlags entries after loading.
        boardCells = tileFlags[6];
        boxes        = tileFlags[7];
        stateFlags       = tileFlags[9];
        bossSlots        = tileFlags[15];
        ballCells        = tileFlags[1];
        blinkTable     = tileFlags[13];
        eventTable     = tileFlags[2];
        blockedAreas  = tileFlags[11];
        effects        = tileFlags[8];
        effectPool   = tileFlags[10];
        listTable = tileFlags[14];
        bonusData        = tileFlags[5];
        // Labels and the menu are not part of the stream; they are rebuilt from the loaded phase
        // bits and baseIndex.
        if ((phase & 0x400) != 0) {
            addLabels(0, baseIndex, 136);
            addLabels(1, baseIndex, 144);
            addLabels(2, baseIndex, 144);
        }

        if ((phase & 0x40) != 0) {
            buildMenu();
        }

        showPauseText();
    }

    // Reads the format of writeSparse; the array is reallocated only when its length differs.
    private static int[] readSparse(DataInputStream stream, int[] values) throws IOException {
        int length;

        if ((length = stream.readInt()) != 0) {
            if (values == null || values.length != length) {
                values = new int[length];
            }

            int pairs = stream.readInt();
            int index = 0;

            for (; pairs > 0; pairs--) {
                // The stored value is the absolute index of the next non-zero entry. Entries must
                // arrive in increasing order, and an index at or past the length throws
                // ArrayIndexOutOfBoundsException.
                int gap = stream.readInt();

                while (index < gap) {
                    values[index++] = 0;
                }

                values[index++] = stream.readInt();
            }

            // Zeros are written explicitly, so a reused array needs no clearing beforehand.
            while (index < values.length) {
                values[index++] = 0;
            }
        }

        return values;
    }

    public final void drawSprite(int spriteId, int col, int row, int offX, int offY, boolean flipped, int kind, int step) {
        int baseX = toScreenRow(col) + offX;
        int baseY = toScreenX(row) + offY;
        drawImageRegion(screenGraphics, spriteId, baseX, baseY, flipped);
        int startX = -1;
        int startY = -1;
        int endX = -1;
        int endY = -1;

        if (kind == 55) {
            startX = baseX + 24;
            startY = baseY + 5;
            endX = startX;
            // The shift applies to the difference, so the line grows in eighths towards y = 220.
            // With startY = 60 and step 4, endY = 60 + 20 * 4 = 140.
            endY = startY + (220 - startY >> 3) * step;
        }
        else if (kind == 56) {
            startX = baseX + 2;
            startY = baseY + 5;
            endX = startX;
            endY = startY + (220 - startY >> 3) * step;
        }
        else if (kind == 57) {
            startX = baseX + 24;
            startY = baseY + 5;
            endX = startX;
            // The same eighths in reverse: step 0 reaches furthest, step 8 leaves a zero-length
            // line.
            endY = startY + (220 - startY >> 3) * (8 - step);
        }
        else if (kind == 58) {
            startX = baseX + 2;
            startY = baseY + 5;
            endX = startX;
            endY = startY + (220 - startY >> 3) * (8 - step);
        }
        else if (kind == 54) {
            startX = baseX + 24;
            startY = baseY + 5;
            endX = startX;
            // The line always ends at y = 220.
            endY = startY + (220 - startY);
        }
        else if (kind == 59) {
            startX = baseX + 2;
            startY = baseY + 5;
            endX = startX;
            endY = startY + (220 - startY);
        }
        else if (kind == 49) {
            // Offsets are stored as x, y pairs, so step n reads entries 2n and 2n + 1.
            startX = baseX + dotOffsets[step << 1];
            startY = baseY + dotOffsets[(step << 1) + 1];
            endX = startX;
            endY = startY + (220 - startY);
        }
        else if (kind == 61) {
            startX = baseX + markOffsets[step << 1];
            startY = baseY + markOffsets[(step << 1) + 1];
            endX = startX;
            endY = startY + (220 - startY);
        }
        else if (kind == 62) {
            startX = baseX + 27;
            startY = baseY + 5;
            endX = startX + step;
            endY = startY + (220 - startY);
        }
        else if (kind == 64) {
            startX = baseX + 2;
            startY = baseY + 5;
            endX = startX - step;
            endY = startY + (220 - startY);
        }
        else if (kind == 63) {
            startX = baseX + 27;
            startY = baseY + 5;
            // The tilt value is scaled by 10/256 and shifted by 10, so the end point sits to the
            // right of startX for tilt values above -256.
            endX = startX + ((tiltValues[step] * 10 >> 8) + 10);
            // With startY = 20 and step 5, endY = 20 + 10 * 15 = 170. The division truncates, so
            // at step 0 the line may stop short of y = 220.
            endY = startY + (220 - startY) / 20 * (20 - step);
            drawBackdrop(screenGraphics, endX, endY, tiltValues[step] > 0);
        }
        else if (kind == 65) {
            startX = baseX + 2;
            startY = baseY + 5;
            endX = startX - ((tiltValues[step] * 10 >> 8) + 10);
            endY = startY + (220 - startY) / 20 * (20 - step);
            drawBackdrop(screenGraphics, endX, endY, tiltValues[step] < 0);
        }

        // -1 marks an unmatched kind, for which only the image is drawn.
        if (startX != -1) {
            screenGraphics.setColor(-16777216);
            screenGraphics.drawLine(startX, startY, endX, endY);
        }
    }

    private static void fillBorderBox(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        // The clip is left set to the box; callers must reset it before drawing elsewhere.
        graphics.setClip(x, y, width, height);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(8635883);
        // Width and height less one keep the outline inside the filled area.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    private static void drawBevelButton(Graphics graphics, int x, int y, int width, int height, int style, int color) {
        Image image;

        // Nothing is drawn while the corner image for the style is null, leaving whatever the
        // caller filled beforehand.
        if ((image = style == 0 ? frameImages[7] : frameImages[8]) == null) {
            return;
        }

        // The corner image is split into four radius-sized quadrants; each corner below clips to
        // one quadrant and offsets the image so that quadrant shows.
        int radius = image.getWidth() >> 1;

        // Buttons no larger than the radius in either direction are left undrawn.
        if (width > radius && height > radius) {
            graphics.setClip(x, y, width, height);
            graphics.setColor(color);

            if (style == 0) {
                // Style 0 insets the fill by half the radius, or by 1 when the radius is 1, so the
                // fill does not show past the rounded corners.
                int inset = radius == 1 ? 1 : radius >> 1;
                graphics.fillRect(x + inset, y + inset, width - (inset << 1), height - (inset << 1));
            }
            else if (style == 1) {
                graphics.fillRect(x, y + radius, width, height - (radius << 1));
                graphics.fillRect(x + radius, y, width - (radius << 1), height);
            }

            graphics.setClip(x, y, radius, radius);
            graphics.drawImage(image, x, y, 20);
            graphics.setClip(x + width - radius, y, radius, radius);
            graphics.drawImage(image, x + width - (radius << 1), y, 20);
            graphics.setClip(x, y + height - radius, radius, radius);
            graphics.drawImage(image, x, y + height - (radius << 1), 20);
            graphics.setClip(x + width - radius, y + height - radius, radius, radius);
            graphics.drawImage(image, x + width - (radius << 1), y + height - (radius << 1), 20);
            // The clip is left set to the whole button when this returns.
            graphics.setClip(x, y, width, height);
            graphics.setColor(style == 0 ? -8139277 : -16050092);

            if (style == 0) {
                graphics.fillRect(x + radius, y, width - (radius << 1), radius >> 1);
                graphics.fillRect(x, y + radius, radius >> 1, height - (radius << 1));
                graphics.fillRect(x + width - (radius >> 1), y + radius, radius >> 1, height - (radius << 1));
                graphics.fillRect(x + radius, y + height - (radius >> 1), width - (radius << 1), radius >> 1);
                return;
            }

            if (style == 1) {
                graphics.drawLine(x + width - 1, y + radius, x + width - 1, y + height - radius);
                graphics.drawLine(x + radius, y + height - 1, x + width - radius, y + height - 1);
                graphics.setColor(-13218158);
                graphics.drawLine(x + radius, y, x + width - radius, y);
                graphics.drawLine(x, y + radius, x, y + height - radius);
                graphics.drawLine(x + width - 2, y + radius, x + width - 2, y + height - radius);
                graphics.drawLine(x + radius, y + height - 2, x + width - radius, y + height - 2);
                graphics.setColor(-8139277);
                graphics.drawLine(x + radius, y + 1, x + width - radius, y + 1);
                graphics.drawLine(x + 1, y + radius, x + 1, y + height - radius);
                graphics.drawLine(x + width - 3, y + radius, x + width - 3, y + height - radius);
                graphics.drawLine(x + radius, y + height - 3, x + width - radius, y + height - 3);
            }
            return;
        }
    }

    private static void initColumns() {
        // Requires stateFlags to hold at least one entry; the empty array set by initCellGroups
        // would throw here.
        int rows = (stateFlags[0] & 0x800) != 0 ? 38 : 84;
        boardCells2 = new int[14 * rows];
        cellVisited = new int[14 * rows];
        // With 84 rows this is 63 * 3072 = 193536; with 38 rows it is 17 * 3072 = 52224.
        columnCount = (rows - 18 - 3) * 3072;
    }

    private static void resetState3() {
        bufferB = new int[128];
        focusIndex = -1;
        currentIndex = -1;
        pendingSpawns = 10;
        fadeLevel = -512;
        // Both camera X and fade level start at -512.
        cameraX = fadeLevel;
        cameraY = -1;
        boardLimit = 0;
        eventCount = 0;
        delayCounter = 0;
        ammo = 0;
        bestLevel = 0;
        elapsedMillis = 0L;
        level = 0;
        hazardSeq = 0;

        for (int index = 0; index < bitMasks.length; index++) {
            bitMasks[index] = 0;
        }

        clearArray(cameraFlags);
        clearArray(angleTable);
        clearArray(backupState);
        clearArray(enemies);
        clearArray(activeBlock);
        busy = true;
        gameOver2 = false;
    }

    public static void clearArray(int[] values) {
        // A null array is ignored.
        if (values == null) {
            return;
        }

        for (int index = values.length - 1; index >= 0; index--) {
            values[index] = 0;
        }

    }

    private static void initCellGroups() {
        int[] empty = new int[0];
        // All groups share one zero-length array, which is never written to.
        bonusData = empty;
        listTable = empty;
        effectPool = empty;
        effects = empty;
        blockedAreas = empty;
        eventTable = empty;
        blinkTable = empty;
        ballCells = empty;
        bossSlots = empty;
        boxes = empty;
        boardCells = empty;
        stateFlags = empty;

        // An existing table is reused, so slots 0 and 4 keep whatever they held before.
        if (tileFlags == null) {
            tileFlags = new int[16][];
        }

        tileFlags[6] = boardCells;
        tileFlags[7] = boxes;
        tileFlags[9]        = stateFlags;
        tileFlags[15]       = bossSlots;
        tileFlags[1]        = ballCells;
        tileFlags[13]     = blinkTable;
        tileFlags[2]     = eventTable;
        tileFlags[11]  = blockedAreas;
        tileFlags[8]        = effects;
        tileFlags[10]  = effectPool;
        // Slot 3 is null, so writeSparse stores it as length 0 and readSparse leaves it null.
        tileFlags[3]  = null;
        tileFlags[14] = listTable;
        tileFlags[5]        = bonusData;
        if (groupSizes == null) {
            groupSizes = new int[16];
        }

        groupSizes[6]  = 4;
        groupSizes[7]  = 22;
        groupSizes[9]  = 12;
        groupSizes[15] = 5;
        groupSizes[1]  = 9;
        groupSizes[13] = 2;
        groupSizes[2]  = 3;
        groupSizes[11] = 8;
        groupSizes[8]  = 16;
        groupSizes[10] = 6;
        groupSizes[3]  = 0;
        groupSizes[14] = 3;
        groupSizes[5]  = 7;
    }

    private static void initExtraGroup() {
        barTable = new int[0];
        tileFlags[12] = barTable;
        groupSizes[12] = 24;
    }

    private void initStateCounts() {
        // Allocates the 44 counters that startLevel and the save stream rely on.
        decayTimers = new int[44];
        setSpriteData(decayTimers, 11, 1, 1, 2, 3, 15);
        stepCount++;
        setSpriteData(decayTimers, 22, 2, 1, 8, 8, 8);
        stepCount++;
    }
}
