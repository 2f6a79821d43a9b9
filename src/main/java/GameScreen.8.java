import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Game pools are flat int arrays with fixed strides: effectPool 6, effects 16, blockedAreas 8,
 * boxes 22, boardCells 4. In each slot, bit 0x1 of the first int marks it active. Board cells are
 * indexed row * 14 + column.
 */
public final class GameScreen extends GameCanvas
        implements PlayerListener, Runnable, CommandListener {

    public int mode;
    int canvasWidth;
    int canvasHeight;
    public int selection;
    protected int level2;
    static final String[] MIME_TYPES;
    private InputStream[] resourceStreams;
    private boolean[] keyHeld;
    public int volume;
    static final int[] boardIndexTable;
    static int[][] layoutTable;
    static Image fontImage;
    static Image bannerImage;
    static String fontChars;
    public static boolean gameOver;
    static boolean gameOver2;
    static long elapsedMillis;
    static int phase;
    static int frameCounter2;
    static int coins;
    static int activeCount;
    static int delayCounter;
    static int ammo;
    static int health;
    static int cameraX;
    static int boardLimit;
    static int level;
    static int hazardSeq;
    static int lives;
    static final int[] bitMasks;
    static int minCol;
    static int minRow;
    static int maxRow;
    static int maxCol;
    static int dirtyFlags;
    static int pendingSpawns;
    static int[] boardCells2;
    static int[] cellVisited;
    static final int[] cameraFlags;
    static final int[] angleTable;
    static final int[] blockPatternD;
    static final int[] activeBlock;
    static int[] enemies;
    public static int[][] pieceTable;
    static int[][] collisionGrid;
    static final Image[] frameImages;
    public static Image[] iconImages2;
    static byte[] blockData;
    static int[] decayTimers;
    static int[] levelSizes;
    static final int[] shapeCycleA;
    static final int[] shapeCycleB;
    static final int[] shapeCycleC;
    static final int[] shapeCycleD;
    static final int[] shapeCycleE;
    static final int[] shapeCycleF;
    static final int[] shapeCycleG;
    public static int[] boxes;
    public static int[] boardCells;
    public static int[] stateFlags;
    public static int[] bossSlots;
    public static int[] blinkTable;
    public static int[] blockedAreas;
    public static int[] effects;
    public static int[] effectPool;
    public static int[] bonusData;
    public static int[][] tileFlags;
    public static Image background;

    private boolean updateBitMask(final long l) {
        return GameScreen.resetBitMask(bitMasks, 0, l);
    }

    /**
     * Any of bits 0x100000 or 0x20 in n2 puts the pair back at rest at (0, 65536).
     */
    private static boolean resetBitMask(final int[] array, final int n, final long n2) {
        boolean b = false;
        if ((n2 & 0x100020L) != 0x0L) {
            array[n + 0] = 0;
            array[n + 1] = 65536;
            b = true;
        }
        return b;
    }

    private static void resetEnvelope(final int[] array, final int n, final int n2) {
        array[n + 0] = 0;
        array[n + 1] = n2;
    }

    /**
     * Slot n is a velocity and slot n+1 a position, with 65536 as the floor. Each call adds 6144
     * to the velocity, then moves by velocity*50>>8; the first step from rest moves 1200. Past
     * 65536 the velocity reverses at 70/256 of its size. The method returns true only once a
     * bounce would move less than 65536, leaving (0, 65536).
     */
    private static boolean stepEnvelopeFade(final int[] array, final int n) {
        final int[] array2 = array;
        final int n2 = n + 0;
        array2[n2] = array2[n2] + 6144;
        final int[] array3 = array;
        final int n3 = n + 1;
        array3[n3] = array3[n3] + ((array[n + 0] * 50) >> 8);
        if (array[n + 1] > 65536) {
            array[n + 0] = -((array[n + 0] * 70) >> 8);
            array[n + 1] = 65536;
            if (absValue(array[n + 0] * 50) < 65536) {
                array[n + 0] = 0;
                array[n + 1] = 65536;
                return true;
            }
        }
        return false;
    }

    private void updateEnvelopes(final long n) {
        // Zeroing channel 2's timer every call keeps it in the rising window while gameOver2
        // holds.
        if (GameScreen.gameOver2) {
            GameScreen.bitMasks[3] = 0;
        }
        stepEnvelopeChannel(n, 2, 50000, 10000, 47);
        stepEnvelopeChannel(n, 4, 50000, 10000, 39);
    }

    /**
     * Slot n2+1 is a timer fed with n. While it is negative, the level in slot n2 drops one per
     * call down to -n5. From 0 up to n4 it rises one per call back to 0. At n4 the timer restarts
     * at -n3, so each cycle is n3 falling then n4 rising.
     */
    private static void stepEnvelopeChannel(final long n, final int n2, final int n3, final int n4, final int n5) {
        final int[] bitMasks = GameScreen.bitMasks;
        final int n6 = n2 + 1;
        bitMasks[n6] += (int) n;
        if (GameScreen.bitMasks[n6] < 0) {
            if (GameScreen.bitMasks[n2] > -n5) {
                final int[] bitMasks2 = GameScreen.bitMasks;
                final int n7 = n2;
                --bitMasks2[n7];
            }
        } else if (GameScreen.bitMasks[n2 + 1] < n4) {
            if (GameScreen.bitMasks[n2] < 0) {
                final int[] bitMasks3 = GameScreen.bitMasks;
                final int n8 = n2;
                ++bitMasks3[n8];
            }
        } else {
            GameScreen.bitMasks[n2 + 1] = -n3;
        }
    }

    /**
     * 5000 lies inside the 0 to 10000 window, so both levels climb back toward 0.
     */
    private static void resetEnvelopeLevels() {
        GameScreen.bitMasks[3] = 5000;
        GameScreen.bitMasks[5] = 5000;
    }

    /**
     * Not clamped: a level below -n5 just stops falling in stepEnvelopeChannel until the rising
     * window brings it back.
     */
    private static void decayEnvelopeLevels() {
        final int[] bitMasks = GameScreen.bitMasks;
        final int n = 2;
        bitMasks[n] -= 2;
        final int[] bitMasks2 = GameScreen.bitMasks;
        final int n2 = 4;
        bitMasks2[n2] -= 2;
    }

    private void updateLevelProgress(final long millis) {
        if ((stateFlags[0] & 0x800) != 0x0) {
            updateSpawners(millis);
            final int minutes = (int) (elapsedMillis / 60000L);
            // The level follows whole elapsed minutes and stops updating once it reaches 10.
            if (GameScreen.level != minutes
                    && GameScreen.level < 10) {
                GameScreen.level = minutes;
                queueLevelUpCommand();
                bossSlots[3] += 5;
                // levelSizes holds triples (key, low, high), and blinkTable holds blinkTable[1]
                // pairs (key, value) from index 2. Every positive value with a matching key is
                // rescaled to low + (high - low) * level / 10. Example: low 4, high 14, level 3
                // gives 7. Values of 0 stay 0.
                for (int i = 0; i < levelSizes.length; i += 3) {
                    for (int j = 0; j < blinkTable[1]; ++j) {
                        final int n2 = blinkTable[2 + (j << 1)];
                        final int n3;
                        if ((n3 = blinkTable[2 + (j << 1) + 1]) > 0 && n2 == levelSizes[i]) {
                            final int n4 = levelSizes[i + 1] + (levelSizes[i + 2] - levelSizes[i + 1]) * level / 10;
                            blinkTable[2 + (j << 1) + 1] = n4;
                        }
                    }
                }
            }
        }
    }

    private void queueLevelUpCommand() {
        // The last seven ints of bonusData are one shared command record. Every queue method
        // overwrites all of it and passes its offset to activateEntity.
        final int n = GameScreen.bonusData.length - 7;
        GameScreen.bonusData[n + 0] = -536801791;
        GameScreen.bonusData[n + 1] = 22528;
        GameScreen.bonusData[n + 2] = GameScreen.cameraX;
        GameScreen.bonusData[n + 3] = 1102;
        GameScreen.bonusData[n + 4] = 0;
        GameScreen.bonusData[n + 5] = 0;
        GameScreen.bonusData[n + 6] = 0;
        activateEntity(n);
    }

    private void updateSpawners(final long n) {
        final int n2 = GameScreen.cameraX + 59392;
        final int n3 = GameUtil.randomInt(3) + 2;
        spawnFromPool(effectPool, 6, 28160, 7 + (GameUtil.randomInt(2) - 1), n2);
        spawnFromPool(effects, 16, 56320, 14 - n3, n2);
        final int n4 = n2 - 12288;
        final int spawnedIndex = spawnFromPool(blockedAreas, 8, 84480, 14 - n3, n4);
        for (int n6 = 0; n6 < blockedAreas.length; n6 += 8) {
            if ((blockedAreas[n6 + 0] & 0x1) != 0x0) {
                // Snaps the entry to its board cell, keeping the two cell coordinates in slots 3
                // and 4 and the cell's position in slots 1 and 2.
                final int n7 = blockedAreas[n6 + 1];
                final int n8 = blockedAreas[n6 + 2];
                blockedAreas[n6 + 3] = pixelToRow(n7);
                blockedAreas[n6 + 4] = pixelToColumn(n8);
                final int n9 = blockedAreas[n6 + 4] * 14 + blockedAreas[n6 + 3];
                blockedAreas[n6 + 1] = cellOffset(n9);
                blockedAreas[n6 + 2] = cellPixelX(n9);
                // When a blocked area's fall settles, a box is released only while at most level
                // >> 1 boxes are active. At level 5 that means up to three boxes.
                if ((blockedAreas[n6 + 0] & 0x4) != 0x0 && stepEnvelopeFade(blockedAreas, n6 + 6)) {
                    blockedAreas[n6 + 0] &= ~0x4;
                    // Release a new box only while few enough are active for the current level
                    int activeBoxes = 0;
                    for (int j = 0; j < boxes.length; j += 22) {
                        if ((boxes[j + 0] & 0x1) != 0x0) {
                            activeBoxes++;
                        }
                    }
                    if (activeBoxes <= level >> 1) {
                        for (int j = 0; j < boxes.length; j += 22) {
                            if ((boxes[j + 0] & 0x1) == 0x0) {
                                boxes[j + 0] = 1;
                                boxes[j + 1] = blockedAreas[n6 + 1] + 3072;
                                boxes[j + 2] = GameScreen.cameraX + 59392;
                                boxes[j + 5] = (GameUtil.randomInt(5) + 1) << 8;
                                boxes[j + 3] = 256;
                                boxes[j + 4] = 8;
                                break;
                            }
                        }
                    }
                }
            }
            // Set after the step above, so the new entry's fall only begins advancing on the next
            // call.
            if (n6 == spawnedIndex) {
                resetEnvelope(blockedAreas, n6 + 6, 6553);
                final int[] array = blockedAreas;
                final int n10 = n6 + 0;
                array[n10] |= 4;
            }
        }
    }

    private static int spawnFromPool(final int[] array, final int n, final int n2, final int n3, final int n4) {
        final int n5 = -1;
        // Gap between spawns, in steps of 3072. At level 0 it is 18. At level 10 it falls to 18 *
        // stride / length. Example: a 64-int pool with stride 16 gives 18 at level 0, 18 - 14*5/10
        // = 11 at level 5, and 4 at level 10.
        final int n6 = 18 - (18 - 18 * n / array.length) * GameScreen.level / 10;
        int max = 0;
        // Scans every slot, inactive ones included, so the last position left in slot 2 still sets
        // where the next spawn goes.
        for (int i = 0; i < array.length; i += n) {
            if (array[i + 2] > max) {
                max = array[i + 2];
            }
        }
        int c = GameUtil.randomInt(10) + 2;
        int n7;
        // With no positive slot-2 value yet, the first spawn goes to the default position n2 and
        // column n3, not to a random column.
        if (max == 0) {
            n7 = n2;
            c = n3;
        } else {
            n7 = max + n6 * 3072;
        }
        // Nothing spawns while the next position is past the horizon n4. The result is the slot
        // offset, or -1 when too far or no slot is free.
        if (n7 <= n4) {
            for (int k = 0; k < array.length; k += n) {
                if ((array[k + 0] & 0x1) == 0x0) {
                    final int[] array6 = array;
                    final int n8 = k + 0;
                    array6[n8] |= 1;
                    array[k + 1] = toPixelX(c);
                    array[k + 2] = n7;
                    return k;
                }
            }
            return n5;
        }
        return n5;
    }

    private void updateTurretFlags() {
        for (int i = 0; i < GameScreen.boardCells.length; i += 4) {
            final int gridIndex = gridIndex(GameScreen.boardCells[i + 2], GameScreen.boardCells[i + 1]);
            if (isSpecialTile(GameScreen.boardCells2[gridIndex])) {
                final int[] boardCells = GameScreen.boardCells;
                final int n = i + 0;
                boardCells[n] &= 0xFFFFFFBF;
            } else {
                final int[] array = GameScreen.boardCells;
                final int n2 = i + 0;
                array[n2] |= 0x40;
            }
            if (isSpecialTile(GameScreen.boardCells2[gridIndex - 1])) {
                final int[] boardCells2 = GameScreen.boardCells;
                final int n3 = i + 0;
                boardCells2[n3] &= 0xFFFFFFDF;
            } else {
                final int[] array2 = GameScreen.boardCells;
                final int n4 = i + 0;
                array2[n4] |= 0x20;
            }
            // Bit 0x4 is set only when neither 0x40 nor 0x20 is set, that is, when both this cell
            // and the one before it are special tiles.
            if ((GameScreen.boardCells[i + 0] & 0x60) == 0x0) {
                final int[] array3 = GameScreen.boardCells;
                final int n5 = i + 0;
                array3[n5] |= 0x4;
            } else {
                final int[] array4 = GameScreen.boardCells;
                final int n6 = i + 0;
                array4[n6] &= 0xFFFFFFFB;
            }
        }
    }

    private void queueEnemyDeathCommand(final int n) {
        final int n2 = GameScreen.bonusData.length - 7;
        final int n3 = (GameScreen.effects[n + 1] < 21504) ? 34816 : 69632;
        GameScreen.bonusData[n2 + 0] = 1879048705 | n3;
        GameScreen.bonusData[n2 + 1] = -1;
        GameScreen.bonusData[n2 + 2] = -1;
        GameScreen.bonusData[n2 + 3] = 1097 + GameScreen.effects[n + 11];
        GameScreen.bonusData[n2 + 4] = 0;
        GameScreen.bonusData[n2 + 5] = 0;
        // The high half tags the source pool and the low half holds the slot number (offset / 16).
        // queueEffectCommand uses 655360 with offset / 6.
        GameScreen.bonusData[n2 + 6] = 524288 | n / 16;
        activateEntity(n2);
    }

    private void updateMonsterBehaviour() {
        for (int n7 = 0; n7 < GameScreen.effects.length; n7 += 16) {
            if ((GameScreen.effects[n7 + 0] & 0x1) != 0x0) {
                if (GameScreen.effects[n7 + 2] <= GameScreen.bossSlots[2]) {
                    final int[] effects = GameScreen.effects;
                    final int n = n7 + 0;
                    effects[n] &= 0xFFFFFFFE;
                }
                if ((GameScreen.effects[n7 + 0] & 0x20) != 0x0) {
                    // + binds tighter than >>, so this is the midpoint between the position and
                    // the target in slots 13 and 14. Each call halves the distance.
                    final int n2 = GameScreen.effects[n7 + 1] + GameScreen.effects[n7 + 13] >> 1;
                    final int n3 = GameScreen.effects[n7 + 2] + GameScreen.effects[n7 + 14] >> 1;
                    // Once the midpoint lands in the same 256-unit step as the position, the
                    // monster snaps to the target, 0x20 and 0x08 are cleared, and the death record
                    // is queued. Example: 1000 toward 0 goes 500, 250, then snaps.
                    if (GameScreen.effects[n7 + 1] >> 8 == n2 >> 8 && GameScreen.effects[n7 + 2] >> 8 == n3 >> 8) {
                        final int[] effects2 = GameScreen.effects;
                        final int n4 = n7 + 0;
                        effects2[n4] &= 0xFFFFFFD7;
                        GameScreen.effects[n7 + 1] = GameScreen.effects[n7 + 13];
                        GameScreen.effects[n7 + 2] = GameScreen.effects[n7 + 14];
                        queueEnemyDeathCommand(n7);
                    } else {
                        GameScreen.effects[n7 + 1] = n2;
                        GameScreen.effects[n7 + 2] = n3;
                    }
                }
                int[] array = null;
                int n5 = 0;
                switch (GameScreen.effects[n7 + 11]) {
                    case 0: {
                        if ((GameScreen.effects[n7 + 0] & 0x8) != 0x0) {
                            array = GameScreen.shapeCycleC;
                            n5 = 3;
                            break;
                        }
                        if ((GameScreen.effects[n7 + 0] & 0xC0) == 0x0) {
                            final int[] array5 = GameScreen.effects;
                            final int n6 = n7 + 0;
                            array5[n6] |= 0x40;
                        }
                        if ((GameScreen.effects[n7 + 0] & 0x40) != 0x0) {
                            array = GameScreen.shapeCycleD;
                            n5 = 15;
                            if (GameUtil.randomInt(32) > 16) {
                                final int[] array2 = GameScreen.effects;
                                final int n7b = n7 + 0;
                                array2[n7b] &= 0xFFFFFFBF;
                                final int[] array6 = GameScreen.effects;
                                final int n8 = n7 + 0;
                                array6[n8] |= 0x80;
                            }
                        }
                        // Tested after the 0x40 branch, so a monster switched to 0x80 above takes
                        // cycle E in the same call and may switch straight back.
                        if ((GameScreen.effects[n7 + 0] & 0x80) != 0x0) {
                            array = GameScreen.shapeCycleE;
                            n5 = 7;
                            if (GameUtil.randomInt(32) > 8) {
                                final int[] array3 = GameScreen.effects;
                                final int n9 = n7 + 0;
                                array3[n9] &= 0xFFFFFF7F;
                                final int[] array4 = GameScreen.effects;
                                final int n10 = n7 + 0;
                                array4[n10] |= 0x40;
                            }
                        }
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        if ((GameScreen.effects[n7 + 0] & 0x8) != 0x0) {
                            array = GameScreen.shapeCycleF;
                            n5 = 3;
                            // Frame 5 ends the 0x8 state and restarts the frame at 0.
                            if (GameScreen.effects[n7 + 7] == 5) {
                                final int[] array7 = GameScreen.effects;
                                final int n11 = n7 + 0;
                                array7[n11] &= 0xFFFFFFF7;
                                final int[] array8 = GameScreen.effects;
                                final int n12 = n7 + 7;
                                array8[n12] = 0;
                                break;
                            }
                            break;
                        } else {
                            array = GameScreen.shapeCycleG;
                            n5 = 31;
                            break;
                        }
                    }
                    case 3: {
                        advanceFrame(GameScreen.effects, n7);
                        break;
                    }
                    case 4: {
                        if ((GameScreen.effects[n7 + 0] & 0x8) != 0x0) {
                            array = GameScreen.shapeCycleA;
                        } else {
                            array = GameScreen.shapeCycleB;
                        }
                        n5 = 31;
                        break;
                    }
                }
                // Advances frame slot 7 only when the bits of coins under mask n5 are all zero.
                // With n5 = 3 that is every fourth value. A frame not found before the last entry,
                // the last entry included, wraps to array[0].
                if (array != null) {
                    if ((GameScreen.coins & n5) == 0x0) {
                        boolean b = false;
                        for (int i = 0; i < array.length - 1; ++i) {
                            if (GameScreen.effects[n7 + 7] == array[i]) {
                                GameScreen.effects[n7 + 7] = array[i + 1];
                                b = true;
                                break;
                            }
                        }
                        if (!b) {
                            GameScreen.effects[n7 + 7] = array[0];
                        }
                    }
                }
            }
        }
    }

    final int findMonsterAt(final int n, final boolean b) {
        int n2 = -1;
        for (int i = 0; i < GameScreen.effects.length; i += 16) {
            // Skips monsters with any of the 0x38 state bits set. The cell n and the one 14 after
            // it are both tested, and the first hit wins, or -1.
            if ((GameScreen.effects[i + 0] & 0x1) != 0x0 && (GameScreen.effects[i + 0] & 0x38) == 0x0) {
                final int gridIndex = gridIndex(GameScreen.effects[i + 2], GameScreen.effects[i + 1]);
                if (isAdjacentCell(n, gridIndex, b) || isAdjacentCell(n + 14, gridIndex, b)) {
                    n2 = i;
                    break;
                }
            }
        }
        return n2;
    }

    private void updateBoardFlags() {
        for (int i = 0; i < GameScreen.boardCells.length; i += 4) {
            // Above phase 128 every cell is held on frame 1 and no timers advance here.
            if (GameScreen.phase > 128) {
                GameScreen.boardCells[i + 3] = 1;
            } else if ((GameScreen.boardCells[i + 0] & 0x4) != 0x0) {
                if ((GameScreen.frameCounter2 & 0xF) == 0x0) {
                    GameScreen.boardCells[i + 3] = nextFrameIndex(GameScreen.decayTimers, 0, GameScreen.boardCells[i + 3]);
                }
                if ((GameScreen.frameCounter2 & 0x7) == 0x0) {
                    advanceFrame(GameScreen.decayTimers, 11);
                }
            }
        }
        advanceFrame(GameScreen.decayTimers, 22);
    }

    final int findBulletAt(final int n, final boolean b) {
        int n2 = -1;
        for (int i = 0; i < GameScreen.effectPool.length; i += 6) {
            if ((GameScreen.effectPool[i + 0] & 0x1) != 0x0) {
                final int gridIndex = gridIndex(GameScreen.effectPool[i + 2], GameScreen.effectPool[i + 1]);
                if (isAdjacentCell(n, gridIndex, b) || isAdjacentCell(n + 14, gridIndex, b)) {
                    n2 = i;
                    break;
                }
            }
        }
        return n2;
    }

    /**
     * True when n is n2, the index before it, or those two shifted back by 14. b adds n2 + 1 and
     * n2 + 1 - 14.
     */
    private static boolean isAdjacentCell(final int n, final int n2, final boolean b) {
        if (n == n2 || n == n2 - 1 || n == n2 - 14 || n == n2 - 1 - 14 || (b && n == n2 + 1)
                || (b && n == n2 + 1 - 14)) {
            return true;
        }
        return false;
    }

    final void applyEffectAction(final int n) {
        // Row and x are taken before the switch, since the reward effect is placed at the pickup's
        // position.
        final int screenRow = toScreenRow(GameScreen.effectPool[n + 1]);
        final int screenX = toScreenX(GameScreen.effectPool[n + 2]);
        int c = 200;
        switch (GameScreen.effectPool[n + 3]) {
            case 0: {
                c = 300 + c;
                break;
            }
            case 1: {
                setObjectFrame(GameScreen.angleTable, 8, 0);
                break;
            }
            case 2: {
                GameScreen.delayCounter = 4;
                System.arraycopy(GameScreen.cameraFlags, 0, GameScreen.angleTable, 0, 9);
                break;
            }
            // Slot 5 packs the tileFlags row in its high 16 bits. A pickup with 0x20 clears bit
            // 0x1 there; others set it.
            case 3: {
                int n4;
                if ((n4 = GameScreen.effectPool[n + 5]) != -1) {
                    final int n5 = sumBlockSizes(n4);
                    if ((GameScreen.effectPool[n + 0] & 0x20) != 0x0) {
                        GameScreen.tileFlags[n4 >> 16 & 0xFFFF][n5 + 0] &= 0xFFFFFFFE;
                    } else {
                        final int[] array2 = GameScreen.tileFlags[n4 >> 16 & 0xFFFF];
                        final int n6 = n5 + 0;
                        array2[n6] |= 0x1;
                    }
                    break;
                }
                break;
            }
            case 4: {
                final int[] array3 = GameScreen.stateFlags;
                final int n6 = 0;
                array3[n6] |= 512;
                GameScreen.ammo = 40;
                break;
            }
        }
        spawnEffect(c, screenRow, screenX);
        int n7;
        // Slot 4, when not -1, names a linked record that is activated too.
        if ((n7 = GameScreen.effectPool[n + 4]) != -1) {
            activateEntity(sumBlockSizes(n7));
        }
        // The active bit is dropped and 0x8 is set before queuing, and the queue reads only slots
        // 1 and 3, which are unchanged here.
        final int[] effectPool = GameScreen.effectPool;
        final int n8 = n + 0;
        effectPool[n8] &= 0xFFFFFFFE;
        final int[] effectPool2 = GameScreen.effectPool;
        final int n9 = n + 0;
        effectPool2[n9] |= 8;
        queueEffectCommand(n);
    }

    private void queueEffectCommand(final int n) {
        final int n2 = GameScreen.bonusData.length - 7;
        if (GameScreen.effectPool[n + 3] == 5) {
            GameScreen.bonusData[n2 + 0] = 69121;
            // Type 5 records take an increasing id from hazardSeq; other types use a fixed id per
            // type.
            GameScreen.bonusData[n2 + 3] = 1084 + GameScreen.hazardSeq++;
        } else {
            final int n3 = (GameScreen.effectPool[n + 1] < 21504) ? 34816 : 69632;
            GameScreen.bonusData[n2 + 0] = 1879048705 | n3;
            GameScreen.bonusData[n2 + 3] = 1079 + GameScreen.effectPool[n + 3];
        }
        GameScreen.bonusData[n2 + 1] = -1;
        GameScreen.bonusData[n2 + 2] = -1;
        GameScreen.bonusData[n2 + 4] = 0;
        GameScreen.bonusData[n2 + 5] = 0;
        GameScreen.bonusData[n2 + 6] = 655360 | n / 6;
        activateEntity(n2);
    }

    private void tryPlaceBlock() {
        if ((GameScreen.activeBlock[0] & 0x1) != 0x0) {
            final boolean b = moveObject(GameScreen.activeBlock, 0, GameScreen.enemies, false);
            // A true move result or an inactive block both end the fall. Then the next loose group
            // is searched for.
            if (b || (GameScreen.activeBlock[0] & 0x1) == 0x0) {
                clearArray(GameScreen.activeBlock);
                clearArray(GameScreen.enemies);
                clearTileFlags();
                findBlockPlacement();
            }
        }
    }

    /**
     * Relies on cellVisited being at least as long as boardCells2.
     */
    private static void clearCellVisited() {
        for (int i = 0; i < GameScreen.boardCells2.length; ++i) {
            GameScreen.cellVisited[i] = 0;
        }
    }

    private void findBlockPlacement() {
        clearCellVisited();
        // Start value for minRow. The flood only lowers it, so it must not be below any row index
        // on the board.
        final int n = (((GameScreen.stateFlags[0] & 0x800) != 0x0) ? 38 : 84);
        int n3 = 1;
        for (int i = 0; i < GameScreen.boardCells2.length; ++i) {
            if ((GameScreen.boardCells2[i] & 0xFF) != 0x0 && GameScreen.cellVisited[i] == 0) {
                GameScreen.minCol = 14;
                GameScreen.maxCol = 0;
                GameScreen.maxRow = 0;
                GameScreen.minRow = n;
                final int floodResult;
                // Only a group whose flood count is 0 is lifted off the board as a falling block.
                // Groups that count any resting cell stay where they are.
                if ((floodResult = floodCellGroup(i, 15, 0, n3)) == 0) {
                    final int maxRectSize = max(GameScreen.maxCol - GameScreen.minCol + 1, GameScreen.maxRow - GameScreen.minRow + 1);
                    final int n7 = GameScreen.maxRow * 14 + GameScreen.minCol;
                    final int n8 = 24 + maxRectSize * maxRectSize * 4;
                    // The array is reused when it is large enough, and cleared so no cells from
                    // the previous block carry over.
                    if (GameScreen.enemies.length < n8) {
                        GameScreen.enemies = new int[n8];
                    } else {
                        clearArray(GameScreen.enemies);
                    }
                    final int[] enemies = GameScreen.enemies;
                    final int n9 = 0;
                    enemies[n9] |= 1;
                    GameScreen.enemies[1] = 0;
                    GameScreen.enemies[2] = 0;
                    GameScreen.enemies[3] = 0;
                    GameScreen.enemies[4] = 0;
                    GameScreen.enemies[5] = -1;
                    GameScreen.enemies[6] = -1;
                    GameScreen.enemies[7] = maxRectSize;
                    // Move the group's cells out of the board into the falling block's grid
                    int n19 = 0;
                    for (int j = 0; j < maxRectSize; ++j) {
                        for (int k = 0; k < maxRectSize; ++k) {
                            int n20;
                            // Negative indices are skipped, but n19 still advances so the grid
                            // layout stays square.
                            if ((n20 = (GameScreen.maxRow - j) * 14 + (GameScreen.minCol + k)) >= 0) {
                                if ((GameScreen.cellVisited[n20] & 0xFFFF) == n3) {
                                    final int[] array11 = GameScreen.enemies;
                                    final int n21 = 24 + n19;
                                    array11[n21] |= (GameScreen.boardCells2[n20] & 0xFF00F0);
                                    GameScreen.boardCells2[n20] &= ~0xFFFFF0;
                                }
                                if ((GameScreen.cellVisited[n20] & 0x7FFF0000) == n3 << 16) {
                                    final int[] array13 = GameScreen.enemies;
                                    final int n23 = 24 + n19;
                                    array13[n23] |= (GameScreen.boardCells2[n20] & ~0xFFFFF0);
                                    GameScreen.boardCells2[n20] &= 0xFF00F0;
                                }
                            }
                            ++n19;
                        }
                    }
                    final int leftEdge = findLeftEdge(GameScreen.enemies, 0, 0);
                    final int rightEdge = findRightGap(GameScreen.enemies, 0, 0);
                    final int topEdge = findTopEdge(GameScreen.enemies, 0, 0);
                    final int bottomEdge = findBottomGap(GameScreen.enemies, 0, 0);
                    final int n25 = maxRectSize - (leftEdge + rightEdge);
                    final int n26;
                    if ((n26 = maxRectSize - (topEdge + bottomEdge)) < 0 || n25 < 0) {
                        clearArray(GameScreen.enemies);
                    } else {
                        final int[] enemies2 = GameScreen.enemies;
                        final int n27 = 8;
                        final int n28 = topEdge;
                        enemies2[n27] = n28;
                        final int[] enemies3 = GameScreen.enemies;
                        final int n29 = 9;
                        final int n30 = rightEdge;
                        enemies3[n29] = n30;
                        final int[] enemies4 = GameScreen.enemies;
                        final int n31 = 10;
                        final int n32 = n26;
                        enemies4[n31] = n32;
                        final int[] enemies5 = GameScreen.enemies;
                        final int n33 = 11;
                        final int n34 = n25;
                        enemies5[n33] = n34;
                        clearArray(GameScreen.activeBlock);
                        final int[] activeBlock = GameScreen.activeBlock;
                        final int n35 = 0;
                        activeBlock[n35] |= 9;
                        GameScreen.activeBlock[1] = cellOffset(n7);
                        GameScreen.activeBlock[2] = cellPixelX(n7) - (maxRectSize - 1) * 3072;
                        GameScreen.activeBlock[3] = GameScreen.activeBlock[2];
                        GameScreen.activeBlock[6] = 786432;
                        // A true result from the trial move drops this block and the search goes
                        // on. A false result keeps it active and stops the search, so at most one
                        // block falls at a time.
                        final boolean b2 = moveObject(GameScreen.activeBlock, 0, GameScreen.enemies, true);
                        if (!b2) {
                            break;
                        }
                        clearArray(GameScreen.enemies);
                        clearArray(GameScreen.activeBlock);
                    }
                }
                ++n3;
            }
        }
    }

    /**
     * Marks every cell reachable from n as group n4 and returns how many of those cells count as
     * resting. A neighbour index outside the board counts 1, an empty cell (0) or one this group
     * already marked in either half counts 0, and any cell isEmptyCell rejects counts 1. n2 is the
     * step that reached the cell: 1 for +14, 2 for -14, 4 for -1, 8 for +1.
     */
    private int floodCellGroup(final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        if (n >= 0 && n < GameScreen.boardCells2.length) {
            if ((GameScreen.cellVisited[n] & 0xFFFF) != n4 && (GameScreen.cellVisited[n] & 0x7FFF0000) != n4 << 16) {
                if (GameScreen.boardCells2[n] == 0) {
                    return 0;
                }
                if (!isEmptyCell(n)) {
                    ++n5;
                }
                final int n6 = n % 14;
                final int n7 = n / 14;
                if (n6 < GameScreen.minCol) {
                    GameScreen.minCol = n6;
                }
                if (n6 > GameScreen.maxCol) {
                    GameScreen.maxCol = n6;
                }
                if (n7 > GameScreen.maxRow) {
                    GameScreen.maxRow = n7;
                }
                if (n7 < GameScreen.minRow) {
                    GameScreen.minRow = n7;
                }
                final boolean specialTile;
                if (specialTile = isSpecialTile(GameScreen.boardCells2[n])) {
                    // A whole tile claims both halves, so the move loop in findBlockPlacement
                    // takes both of its bit sets.
                    GameScreen.cellVisited[n] = (n4 << 16) | n4;
                    final int n8;
                    n5 = (n8 = n5 + floodCellGroup(n + 14, 1, n3, n4)) + floodCellGroup(n - 14, 2, n3, n4);
                    // The column tests keep -1 and +1 steps from wrapping into the neighbouring
                    // row of the 14-wide board.
                    if (n6 > 0) {
                        n5 += floodCellGroup(n - 1, 4, n3, n4);
                    }
                    if (n6 < 13) {
                        n5 += floodCellGroup(n + 1, 8, n3, n4);
                    }
                } else {
                    final int n10 = n4 << 16;
                    // Swap bytes 2 and 3 and the two low nibbles, keeping byte 1
                    if ((GameScreen.boardCells2[n] & 0xF0) != 0x0) {
                        GameScreen.boardCells2[n] = ((GameScreen.boardCells2[n] << 8) & 0xFF000000) | ((GameScreen.boardCells2[n] >> 8) & 0xFF0000) | ((GameScreen.boardCells2[n] >> 4) & 0xF) | ((GameScreen.boardCells2[n] << 4) & 0xF0) | (GameScreen.boardCells2[n] & 0xFF00);
                    }
                    // A split tile (kinds 1 to 4) passes the flood on only for two entry steps,
                    // each turned to one fixed exit. Only the high half of cellVisited is marked,
                    // and only when the entry matches. An entry that matches neither leaves the
                    // cell unmarked, so the group can still enter it from another side.
                    if (GameScreen.boardCells2[n] != 0x0) {
                        if (hasTileKind(GameScreen.boardCells2[n], 1)) {
                            if ((n2 & 0x8) == 0x8) {
                                final int[] cellVisited;
                                final int n12 = (cellVisited = GameScreen.cellVisited)[n] = (cellVisited[n] | n10);
                                final int n13 = n;
                                n5 += floodCellGroup(n13 - 14, 2, n3, n4);
                            }
                            if ((n2 & 0x1) == 0x1) {
                                final int[] cellVisited2;
                                final int n14 = (cellVisited2 = GameScreen.cellVisited)[n] = (cellVisited2[n] | n10);
                                if (n6 > 0) {
                                    n5 += floodCellGroup(n - 1, 4, n3, n4);
                                }
                            }
                        } else if (hasTileKind(GameScreen.boardCells2[n], 2)) {
                            if ((n2 & 0x2) == 0x2) {
                                final int[] cellVisited3;
                                final int n15 = (cellVisited3 = GameScreen.cellVisited)[n] = (cellVisited3[n] | n10);
                                if (n6 > 0) {
                                    n5 += floodCellGroup(n - 1, 4, n3, n4);
                                }
                            }
                            if ((n2 & 0x8) == 0x8) {
                                final int[] cellVisited4;
                                final int n16 = (cellVisited4 = GameScreen.cellVisited)[n] = (cellVisited4[n] | n10);
                                final int n17 = n;
                                n5 += floodCellGroup(n17 + 14, 1, n3, n4);
                            }
                        } else if (hasTileKind(GameScreen.boardCells2[n], 3)) {
                            if ((n2 & 0x2) == 0x2) {
                                final int[] cellVisited5;
                                final int n18 = (cellVisited5 = GameScreen.cellVisited)[n] = (cellVisited5[n] | n10);
                                if (n6 < 13) {
                                    n5 += floodCellGroup(n + 1, 8, n3, n4);
                                }
                            }
                            if ((n2 & 0x4) == 0x4) {
                                final int[] cellVisited6;
                                final int n19 = (cellVisited6 = GameScreen.cellVisited)[n] = (cellVisited6[n] | n10);
                                final int n20 = n;
                                n5 += floodCellGroup(n20 + 14, 1, n3, n4);
                            }
                        } else if (hasTileKind(GameScreen.boardCells2[n], 4)) {
                            if ((n2 & 0x4) == 0x4) {
                                final int[] cellVisited7;
                                final int n21 = (cellVisited7 = GameScreen.cellVisited)[n] = (cellVisited7[n] | n10);
                                final int n22 = n;
                                n5 += floodCellGroup(n22 - 14, 2, n3, n4);
                            }
                            if ((n2 & 0x1) == 0x1) {
                                final int[] cellVisited8;
                                final int n23 = (cellVisited8 = GameScreen.cellVisited)[n] = (cellVisited8[n] | n10);
                                if (n6 < 13) {
                                    n5 += floodCellGroup(n + 1, 8, n3, n4);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            n5 = 1;
        }
        return n5;
    }

    /**
     * Cells in the first row (index below 14) never count as empty.
     */
    private static boolean isEmptyCell(final int n) {
        if (n < 14) {
            return false;
        }
        if (!isCellInRange(n) && !isCellInRange(n - 14)) {
            return true;
        }
        return false;
    }

    private static void updateBoardLimit() {
        if (bossSlots.length > 0) {
            bossSlots[3] = 0;
            final int[] bossSlots = GameScreen.bossSlots;
            final int n = 0;
            bossSlots[n] &= 0xFFFFFFFB;
            // Sets activeCount to -12 only when bossSlots[2] is at least 6144 ahead of cameraX.
            if (GameScreen.bossSlots[2] >= GameScreen.cameraX + 6144) {
                activeCount = -12;
            } else {
                GameScreen.activeCount = 0;
            }
        }
    }
}
