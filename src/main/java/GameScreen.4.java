import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

    public GameUtil levelData;
    public int offsetX;
    public int offsetY;

    int  depth;
     int state;
    private Thread gameThread;
    long elapsedTicks;
    long lastFrameTime;
    long lastTick;
     public int score;

    static final String[] MIME_TYPES;
     private boolean[] keyHeld;
     public int selectedIndex;
     public int[] cellFlags;

    static final int[] cellOffsets;
    static int currentLevel;
    static boolean paused2;
    static int phase;
    static int frameCounter2;
    static int coins;
    static int activeCount;
    static int power;
    static int cameraX;
    static int cameraY;
    static int boardTop;
    static int currentBlock;
    static int boardLimit;
    static int dirtyFlags;
    static int[] boardCells2;
    static final int[] angleTable;
    static final int[] blockPatternD;
    static final int[] backupState;
    static final int[] activeBlock;
    static int[] enemies;
    static int[] bufferB;
    public static int[] activeSprites;
    public static int[] cellSizes;
    static int[] altColors;
    static int[] entityStates;
    static int[][] collisionGrid;
    static int[] labelWidths;
    static int[] health2;
    static int[][] frameTable;
    static int[][] layers;
     static int[] ammo2;
    static int[][] flagGrid;
    static int[] spriteTimers;
     static int[][] edgeTable;

    public static Image[] iconImages2;

    static final int[] xOffsets;

    static final int[] yOffsets;

    static   byte[] blockData;
    static int[] decayTimers;
    public static int[] boxes;
    public static int[] boardCells;
    public static int[] stateFlags;
    public static int[] bossSlots;
    public static int[] ballCells;
    public static int[] barTable;
    public static int[] effects;
    public static int[] effectPool;
    public static int[] bonusData;
    public static int[][] tileFlags;
    public static final String[] helpTexts;

    static byte bitsB;

    private void initGame(boolean flag)
    {
        activeSprites = new int[countObjects()];
        for(int i = 0; i < activeSprites.length; i++)
        {
            activeSprites[i] = offsetOfObject(i);
            int j = activeSprites[i];
            // Each object's cell block starts 24 ints past its offset and holds 4*n*n ints, where
            // n = barTable[j + 7]; for n = 3 that is 36 entries.
            int k = 24 + j + ((barTable[j + 7] * barTable[j + 7]) << 2);
            for(int l = 24 + j; l < k; l++)
            {
                // A cell with a nonzero low nibble is tagged with the object index from bit 24,
                // and one with a nonzero second nibble from bit 16.
                if((barTable[l] & 0xf) != 0)
                    barTable[l] |= i << 24;
                if((barTable[l] & 0xf0) != 0)
                    barTable[l] |= i << 16;
            }

        }

        initColumns();
        updateBoardLimit();
        cameraX = stateFlags[4];
        if(phase != 2)
            setMode(8, 0);
        int[] ai;
        if(!flag)
        {
            // Adds room for one 7-int record and keeps the old ones. tileFlags[5] must be pointed
            // at the new array, or it keeps the old one.
            ai = new int[7 + bonusData.length];
            System.arraycopy(bonusData, 0, ai, 0, bonusData.length);
            bonusData = ai;
            tileFlags[5] = bonusData;
            stateFlags[0] |= 0x4000;
            spawnObject(angleTable);
            // From level 50 on, the header index comes from stateFlags[1]; below that it is the
            // tens digit, so level 37 uses 3.
            if(currentLevel >= 50)
                drawHeader(stateFlags[1]);
            else
                drawHeader(currentLevel / 10);
            allocateGrids();
            // Effects are 16-int records; field 11 selects a 4-byte group in blockData.
            for(int i1 = 0; i1 < effects.length; i1 += 16)
                setSpriteData(effects, i1, effects[i1 + 11] + 8, blockData[(effects[i1 + 11] << 2) + 0], blockData[(effects[i1 + 11] << 2) + 1], blockData[(effects[i1 + 11] << 2) + 2], blockData[(effects[i1 + 11] << 2) + 3]);

            if(bossSlots != null && bossSlots.length != 0)
            {
                currentBlock = bossSlots[2];
                activeCount = 0;
            }
            // Bonus records are 7 ints long; only those with bit 0 set are activated.
            for(int j1 = 0; j1 < bonusData.length; j1 += 7)
            {
                if((bonusData[j1 + 0] & 1) != 0)
                    activateEntity(j1);
            }
            if((stateFlags[0] & 0x2000) != 0)
            {
                // 78 ints hold 13 records of 6.
                effectPool = new int[78];
                tileFlags[10] = effectPool;
                int k1 = GameUtil.random(10) + 2;
                int i2 = 1;
                int j2 = 2;
                // k1 starts in 2..11; 6, 7 and 8 are moved down to 2, 3 and 4.
                if(k1 >= 6 && k1 <= 8)
                    k1 -= 4;
                int k2;
                // Zigzag the column between 2 and 12 while advancing the row by 4 per entry
                for(k2 = 0; k2 < effectPool.length; k2 += 6)
                {
                    effectPool[k2 + 0] |= 1;
                    effectPool[k2 + 3] = 5;
                    effectPool[k2 + 4] = -1;
                    // Starting from 11 the columns run 13→10, 8, 6, 4, 2, then 0→4.
                    if((k1 += j2) > 12)
                    {
                        k1 = 10;
                        j2 = -2;
                    }
                    if(k1 < 2)
                    {
                        k1 = 4;
                        j2 = 2;
                    }
                    effectPool[k2 + 1] = toPixelX(k1);
                    effectPool[k2 + 2] = toPixelXOffset(i2);
                    i2 += 4;
                }

                boardCells[0] |= 1;
                // After the loop k2 is one record past the end, so k2 - 6 is the last record.
                boardCells[1] = effectPool[k2 - 6 + 1];
                boardCells[2] += 0x27000;
                updateBoardLimit();
                // Both are set 6144 (24 pixels in 8-bit fixed point) behind boardCells[2].
                cameraX = boardCells[2] - 6144;
                stateFlags[4] = boardCells[2] - 6144;
            }
        }
        // LevelArrays keeps references, so this must follow every reallocation above, including
        // edgeTable in allocateGrids.
        LevelArrays.boxes = boxes;
        LevelArrays.boardCells = boardCells;
        LevelArrays.stateFlags = stateFlags;
        LevelArrays.bossSlots = bossSlots;
        LevelArrays.effects = effects;
        LevelArrays.boardCells2 = boardCells2;
        LevelArrays.edgeTable = edgeTable;
    }


    private void drawHeader(int i)
    {
    	 iconImages2[0x17] = loadImage(yOffsets[i]);
         iconImages2[0x16] = loadImage(xOffsets[i]);
         setSpriteData(decayTimers,
                 0,
                 0x17,
                 1,
                 2,
                 iconImages2[23].getWidth() >> 2,
                 iconImages2[23].getHeight() + 1);
    }

    /**
     * Allocates the per-level grids and fills the edge table with -1.
     */
    private static void allocateGrids()
    {
    	entityStates = new int[282];
        collisionGrid  = new int[15][21];
        labelWidths = new int[282];
        health2 = new int[282];
        frameTable   = new int[15][21];
        layers = new int[15][21];
        ammo2 = new int[282];
        flagGrid  = new int[15][21];
        spriteTimers = new int[282];
        // One 84-entry row per 22 ints of boxes; -1 marks an unused slot.
        edgeTable = new int[boxes.length / 22][84];
        for(int i = 0; i < edgeTable.length; i++)
        {
            for(int j = 0; j < edgeTable[i].length; j++)
                edgeTable[i][j] = -1;

        }

    }

    private void resetState()
    {
        frameCounter2 = 0;
        coins = 0;
        setViewBounds(1189,
            1073741836, 1189,
            1073741836);
        for(int i = 0; i < ballCells.length; i += 9)
            stampPiece(ballCells, i, barTable);

        if((stateFlags[0] & 0x800) != 0)
            updateSpawners(0L);
        updateInputFlag();
        findBlockPlacement();
        setMode(64, 1);
    }

    private void syncFlags()
    {
        updateInputFlag();
    }

    private void updateInputFlag()
    {
        if(isStoreOpen())
            stateFlags[0] |= 0x100;
        else
            stateFlags[0] &= -257;
    }

    // Fixed-point coordinates (8 fraction bits, 12-pixel cells) to an index in a 14-column grid
    static final int gridIndex(int i, int j)
    {
        // Example: i = boardLimit + 2*3072 and j = 5*3072 give 2*14 + 5 = 33.
        i = (i - boardLimit) / 12 >> 8;
        j = j / 12 >> 8;
        return i * 14 + j;
    }

    private static int gridIndexOf(int ai[], int i)
    {
        return gridIndex(ai[i + 2], ai[i + 1]);
    }

    private static int toPixelX(int i)
    {
        return (i << 8) * 12;
    }

    private static int toPixelXOffset(int i)
    {
        return (i << 8) * 12 + boardLimit;
    }

    private static int pixelToColumn(int i)
    {
        return (i - boardLimit) / 12 >> 8;
    }

    static final int pixelToRow(int i) { return i / 12 >> 8; }

    static final int toScreenRow(int i) { return 4 + (i >> 8); }

    private static int fromScreenRow(int i)
    {
        // Parsed as (i - 4) << 8, the inverse of toScreenRow.
        return i - 4 << 8;
    }

    /**
     * Parsed as (cameraX - i) >> 8, so the screen value falls as i grows.
     */
    static final int toScreenX(int i) { return (cameraX - i >> 8) + 220 - 2; }

    private static int fromScreenX(int i)
    {
        // Inverse of toScreenX: toScreenX(fromScreenX(x)) returns x.
        return cameraX - (i + 2 - 220 << 8);
    }

    private static int screenRowOf(int i)
    {
        return toScreenRow(cellOffset(i));
    }

    private static int screenYOf(int i)
    {
        return toScreenX(cellPixelX(i)) - 12;
    }

    static int cellOffset(int i)
    {
        // Only -14..-1 wrap to 0..13; smaller values still give a negative remainder.
        if(i < 0)
            i += 14;
        return (i % 14) * 12 << 8;
    }

    /**
     * Integer division by 14 yields the row.
     */
    final static int cellPixelX(int gs) { return (gs/14 * 12 << 8) + boardLimit; }

    private static int pixelXFor(int i)
    {
        return (i * 12 << 8) + boardLimit;
    }

    private static int lookupFrame2(int[] ai, int i, int[] ai1)
    {
        return ai1[ai[i + 7] + 3];
    }




}
