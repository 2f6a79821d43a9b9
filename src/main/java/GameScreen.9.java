import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener,
        Runnable, CommandListener {

    public int offsetX;
    public int offsetY;
    int depth;
    int state;
    long elapsedTicks;
    long lastFrameTime;
    long lastTick;
    public int score;
    protected int level2;

    static final String[] MIME_TYPES;
    public int selectedIndex;

    static byte[] packedData;
    static boolean paused2;
    static boolean busy;

    static boolean gameOver2;

    static long elapsedMillis;

    static int phase;

    static int activeCount;

    static int delayCounter;
    static int buttonSet;
    static int bonus;
    static int burstCount;
    static int health;

    static int cameraX;

    static int currentBlock;
    static int currentIndex;
    static int level;

    static int lives;

    static int dirtyFlags;

    static final char[] charBuffer;
    static final char[] glyphs;

    static int[] boardCells2;
    static final int[] cameraFlags;

    static final int[] angleTable;
    static final int[] blockPatternD;
    static final int[] backupState;
    static final int[] activeBlock;
    public static int[] activeSprites;

    static int[] altColors;

    static int[] entityStates;

    static int[] decayTimers;

    public static int[] boxes;
    public static int[] boardCells;
    public static int[] stateFlags;
    public static int[] bossSlots;

    public static int[] barTable;

    public static int[] blinkTable;

    public static int[] eventTable;

    public static int[] bonusData;
    static Graphics screenGraphics;
    public static int[] endTable;
    public static String message;

    private static void updateCarSpeed(long elapsed) {
        if (bossSlots.length == 0) {
            return;
        }

        // bossSlots[4] is 8.8 seconds and is turned into milliseconds: 512 gives 2000 ms. Once
        // passed, bit 0 turns the scroll on.
        if (elapsedMillis > (bossSlots[4] * 1000) >> 8) {
            bossSlots[0] |= 1;
        }

        // Bit 4 means the scroll moved this update and is rebuilt on every call.
        bossSlots[0] &= ~(1 << 4);

        if ((bossSlots[0] & (1 << 0)) != 0 && bossSlots[3] > 0) {
            if ((bossSlots[0] & (1 << 2)) != 0 && bossSlots[3] > 0) {

                if ((bossSlots[0] & (1 << 3)) != 0) {
                    bossSlots[2] += 3 << 8;
                    if (bossSlots[2] > currentBlock) {
                        // 3 << 3 covers bits 3 and 4 together.
                        bossSlots[0] &= ~(3 << 3);
                    } else {
                        bossSlots[0] |= (1 << 4);
                    }
                } else {
                    if (currentBlock > bossSlots[2] + (12 << 8)) {
                        bossSlots[0] |= (3 << 3);
                    } else {
                        // Speed is bossSlots[3] (8.8) times 12 units per second. Example: 256 at
                        // elapsed 50 ms adds 256*12*50/1000 = 153.
                        currentBlock += bossSlots[3] * 12 * elapsed / 1000;
                    }
                }
            } else {
                bossSlots[2] += bossSlots[3] * 12 * elapsed / 1000;
                currentBlock = bossSlots[2];
                bossSlots[0] |= (3 << 3);
            }
        }

        /* work off the pending shift one step per update */
        if (activeCount > 0) {
            // One unit per call; bit 4 records that the scroll moved this update.
            bossSlots[2] += +1 << 8;
            activeCount--;
            bossSlots[0] |= (1 << 4);
            currentBlock = bossSlots[2];
        } else if (activeCount < 0) {
            bossSlots[2] -= 1 << 8;
            activeCount++;
            bossSlots[0] |= (1 << 4);
            currentBlock = bossSlots[2];
        }
    }

    private void updatePlayer(long buttons, long pressedButtons) {
        // Input runs before the spawn and the move so a keypress acts on this update's position.
        updateInput(buttons, pressedButtons);

        trySpawnPlayer();
        if ((cameraFlags[0] & (1 << 0)) != 0) {

            if (moveObject(cameraFlags, 0, barTable, false)) {
                clearArray(cameraFlags);
                clearArray(backupState);
                // The locked block is cleared along with its landing copy before a new placement
                // is looked up.
                findBlockPlacement();
            }
            advanceCar(backupState, 0, cameraFlags, 0, barTable);
        }
    }

    private void advanceCar(int[] dst, int dstOffset, int[] src, int srcOffset,
                            int[] bars) {
        if ((src[srcOffset + 0] & (1 << 0)) != 0) {

            System.arraycopy(src, srcOffset, dst, dstOffset, 9);
            snapY(dst, dstOffset, dst[dstOffset + 2]);
            boolean hit = false;
            // Drops a copy 6 units at a time until it hits or passes 36 units below cameraX, then
            // backs up one step and snaps, giving the landing spot.
            while (!hit && dst[dstOffset + 2] > cameraX - (36 << 8)) {
                if (!(hit =
                        probeCollision(
                                dst, dstOffset, dst[dstOffset + 1],
                                dst[dstOffset + 2], bars, false)))
                    dst[dstOffset + 2] -= (1 << 8) * 6;
            }
            dst[dstOffset + 2] += (1 << 8) * 6;
            snapY(dst, dstOffset, dst[dstOffset + 2]);
        }
    }

    private boolean moveObject(int[] data, int offset, int[] bars, boolean preview) {
        boolean locked = false;

        boolean boosted = (data[offset + 0] & (1 << 3)) != 0;

        int oldY = data[offset + 2];

        boolean enemy = getObjectKind(data[offset + 7], barTable) == 0;

        if ((data[offset + 0] & ((1 << 4))) != 0 &&
                (data[offset + 0] & ((1 << 5) | (1 << 6))) != 0) {
            /* sideways slide towards the target column */
            int step;
            // Step is the remaining y gap cut to whole units and clamped to 1..3 units, or 6 units
            // when boosted. Example: gap 0x2A0 gives 0x200, and gap 0x80 gives 0, which becomes 1
            // << 8.
            step = absolute(data[offset + 2] - data[offset + 3]) & ~0xFF;
            if (step > (3 << 8))
                step = (3 << 8);
            if (step <= 0)
                step = 1 << 8;
            if (boosted)
                step = (1 << 8) * 6;
            // Bit 10 is set by setSteeringLock and cleared after every slide update, so the first
            // slide step never counts as arrived.
            boolean arrived = (data[offset + 0] & (1 << 10)) == 0;
            if ((data[offset + 0] & (1 << 6)) != 0) {
                /* slide right */
                if ((arrived &= (data[offset + 1] + step >
                        lives)))
                    step = lives - data[offset + 1];
                data[offset + 1] += step;
            } else if ((data[offset + 0] & (1 << 5)) != 0) {
                /* slide left */
                if ((arrived &= (data[offset + 1] - step <
                        lives)))
                    step = data[offset + 1] - lives;
                data[offset + 1] -= step;
            }

            // Each slide moves y down by as much as x moves sideways, so the block travels
            // diagonally.
            data[offset + 2] -= step;
            data[offset + 3] -= step;

            if (arrived || data[offset + 1] >> 8 ==
                    pixelToRow(data[offset + 1]) * 12) {
                snapY(data, offset, data[offset + 2]);
                data[offset + 0] &= ~((1 << 6) | (1 << 5) | (1 << 4));
            }
            data[offset + 0] &= ~((1 << 10));
        } else {
            if (boosted) {
                data[offset + 2] -= (1 << 8) * 6;
                data[offset + 3] -= (1 << 8) * 6;
            } else {
                updateSpring(data, offset);
                if (toScreenX(data[offset + 2]) >=
                        55)
                    stateFlags[0] |= (1 << 12);
            }

            if (enemy && data[offset + 2] <
                    bossSlots[2] - (24 << 8)) {
                startEffect(toScreenRow(data[offset + 1]) + 12,
                        toScreenX(data[offset + 2]) - 12,
                        lookupFrame2(data, offset, bars),
                        0xffdaae50);
                // Each ±24 queued here is paid off one unit per updateCarSpeed call, so
                // bossSlots[2] shifts two cells over 24 updates.
                activeCount -= 24;
                locked = true;
            } else if (data[offset + 2] <
                    bossSlots[2] - (132 << 8)) {
                activeCount += 24;
                locked = true;
            } else {
                boolean clamp = clampToBounds(data, offset,
                        true, bars);
                int result;
                if (((result =
                        collideAll(data, offset, true, bars, preview)) & (
                                1 << 9)) != 0) {
                    data[offset + 0] &= ~((1 << 6) | (1 << 5) | (
                            1 << 4));
                    alignToGrid(data, offset);

                    if (data[offset + 2] <= data[offset + 3]) {
                        setSteeringLock(data, offset, bars);
                        if ((data[offset + 0] & ((1 << 5) | (1 << 6))) !=
                                0) {
                            /* set flag for next update */
                            data[offset + 0] |= (1 << 4);
                        } else if (isLegalMove(data, offset, result, bars)) {
                            int color;
                            if ((color = processMarkedTile(
                                    data, offset, bars)) != 0) {
                                /* start particle effect */
                                if (!preview) {
                                    startEffect(toScreenRow(data[offset + 1]) +
                                                    getBlockTop(data, offset,
                                                            bars) * 12 + getBlockBottom(data,
                                                    offset, bars) *
                                                    6,
                                            toScreenX(data[offset + 2]) -
                                                    getBlockLeft(data, offset,
                                                            bars) * 12,
                                            lookupFrame2(
                                                    data, offset, bars),
                                            color);
                                }
                                locked = true;
                            } else if (!clamp && !boosted) {
                                dampSpring(data, offset);
                            }

                            // Records are 4 ints; when phase is 128 slot 3 of every record is
                            // zeroed.
                            for (int i = 0; i < boardCells.length; i += 4) {
                                if (phase == 128)
                                {
                                    decayTimers[18] = 0;
                                    boardCells[i + 3] = 0;
                                }
                            }
                        } else if (!clamp && !boosted) {
                            /* dampen jump on illegal collision */
                            dampSpring(data, offset);
                        }
                    } else {
                        // Moving up: the target is put half a unit ahead so the drop restarts.
                        data[offset + 3] = data[offset + 2] +
                                128;
                    }
                } else if ((result & (1 << 8)) != 0 || clamp) {
                    alignToGrid(data, offset);

                    if (data[offset + 2] <= data[offset + 3]) {
                        if (!clamp && !boosted) {
                            dampSpring(data, offset);
                        }
                    } else {
                        data[offset + 3] = data[offset + 2] + 128;
                    }
                }

            }
        }

        // A move under 12/256 of a unit counts as stalled. Unboosted blocks settle on the third
        // stalled update in a row (health > 2), boosted ones at once, and neither settles while a
        // slide is pending (bit 4).
        if (absolute(
                data[offset + 2] - oldY) < 12) {
            /* count updates without vertical progress */
            health++;

            /* settle once it has stalled long enough */
            if ((boosted && (data[offset + 0] & (1 << 4)) == 0) || (!boosted
                    && (data[offset + 0] & (1 << 4)) == 0 && health > 2)) {
                int x;
                int y;
                x = toScreenRow(data[offset + 1]) +
                        getBlockTop(data, offset, bars) * 12 +
                        getBlockBottom(data, offset, bars) * 6;
                y = toScreenX(data[offset + 2]) -
                        getBlockLeft(data, offset, bars) * 12;

                if (!preview)
                    spawnEffect(5, x, y - 32);
                if (enemy) {
                    startEffect(
                            x,
                            y - 12,
                            lookupFrame2(data, offset, bars),
                            0xffdaae50);

                    if (data[offset + 2] < bossSlots[2]) {
                        activeCount -= 24;
                    }

                    locked = true;
                }
                if (!locked) {
                    trackHeight(data, offset, bars);
                    locked = true;

                    /* push nearby boxes away from the settled block */
                    for (int i = 0; i < boxes.length; i += 22) {
                        if ((boxes[i + 0] & 1) != 0) {
                            int kind = Entity.getKind(boxes, i);
                            // 22528 is 88 << 8 and 12288 is 48 << 8, so only boxes within 88 units
                            // across and 48 units along y are pushed.
                            if (absolute(boxes[i + 1] - data[offset + 1]) < 22528
                                    && absolute(boxes[i + 2] - data[offset + 2]) < 12288) {
                                if (kind == 0) {
                                    if (boxes[i + 1] < data[offset + 1]) {
                                        // Clearing 0x1b000 first leaves at most one direction bit
                                        // on a kind 0 box; a box at exactly the same x is left
                                        // alone.
                                        boxes[i + 0] &= ~0x1b000;
                                        boxes[i + 0] |= 0x10000;
                                    } else if (boxes[i + 1] > data[offset + 1]) {
                                        boxes[i + 0] &= ~0x1b000;
                                        boxes[i + 0] |= 0x8000;
                                    }
                                } else if (kind != 28 && kind != 24 && kind != 22) {
                                    if ((kind == 29 || kind == 25 || kind == 23)
                                            && data[offset + 1] < boxes[i + 1]) {
                                        boxes[i + 0] |= 0x4000;
                                        boxes[i + 0] |= 0x1000;
                                    }
                                } else if (data[offset + 1] > boxes[i + 1]) {
                                    boxes[i + 0] |= 0x4000;
                                    boxes[i + 0] |= 0x2000;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            health = 0;
        }

        return locked;
    }

    private static boolean isAirborne(int[] data, int offset) {
        if ((data[offset + 0] & (1 << 4)) != 0) {
            return true;
        }

        return false;
    }

    private void updateInput(long buttons, long pressedButtons) {
        if ((cameraFlags[0] & (1 << 0)) == 0) {
            return;
        }

        if ((buttons & 0x10010L) != 0L) {
            // buttonSet is a hold-repeat counter. A fresh press moves at once (0 to -1), then the
            // reset to 4 makes a held key move again only on every fifth update.
            buttonSet--;
            int tile = pixelToRow(cameraFlags[1] - (12 << 8)) * 12 <<
                    8;
            // Three probes: the target cell, one unit over and one unit past the cell edge. The
            // move is allowed if either the current y or the snapped y (minimumY) is clear.
            boolean collision =
                    probeCollision(cameraFlags, 0, tile, cameraFlags[2], barTable, true);
            collision |=
                    probeCollision(cameraFlags, 0, cameraFlags[1] - (1 << 8),
                            cameraFlags[2], barTable, true);
            collision |= probeCollision(cameraFlags, 0, tile + (1 << 8),
                    cameraFlags[2], barTable, true);
            boolean blocked = false;
            int minimumY = pixelXFor(pixelToColumn(cameraFlags[3]));

            if (cameraFlags[3] > minimumY && cameraFlags[2] < minimumY) {
                blocked =
                        probeCollision(cameraFlags, 0, tile, minimumY,
                                barTable, true);
                blocked |=
                        probeCollision(cameraFlags, 0,
                                cameraFlags[1] - (1 << 8), minimumY,
                                barTable, true);
                blocked |= probeCollision(cameraFlags, 0, tile + (1 << 8),
                        minimumY, barTable, true);
            } else {
                // No snapped y is available unless it lies between y and target y, so only the
                // current y can be used.
                blocked = true;
            }

            if (!collision || !blocked) {
                if (buttonSet < 0) {
                    cameraFlags[1] = tile;

                    // When the snapped y is clear, y and target y shift together so the drop
                    // distance left is kept.
                    if (!blocked) {
                        int offset = minimumY - cameraFlags[2];

                        cameraFlags[2] += offset;
                        cameraFlags[3] += offset;
                    }
                    buttonSet = 1 <<
                            2;

                    bonus = 0;
                    cameraFlags[0] &= ~((1 << 6) | (1 << 5) | (
                            1 << 4));
                }
            }

        } else {
            buttonSet = 0;
        }

        if ((buttons & 0x20040L) != 0L) {
            bonus--;
            int tile = pixelToRow(cameraFlags[1] + (12 << 8)) * 12 <<
                    8;
            boolean collision =
                    probeCollision(cameraFlags, 0, tile, cameraFlags[2], barTable, true);
            collision |=
                    probeCollision(cameraFlags, 0, cameraFlags[1] + (1 << 8),
                            cameraFlags[2], barTable, true);
            collision |= probeCollision(cameraFlags, 0, tile - (1 << 8),
                    cameraFlags[2], barTable, true);
            boolean blocked = false;
            int minimumY = pixelXFor(pixelToColumn(cameraFlags[3]));

            if (cameraFlags[3] > minimumY && cameraFlags[2] < minimumY) {
                blocked =
                        probeCollision(cameraFlags, 0, tile, minimumY,
                                barTable, true);
                blocked |=
                        probeCollision(cameraFlags, 0,
                                cameraFlags[1] + (1 << 8), minimumY,
                                barTable, true);
                blocked |= probeCollision(cameraFlags, 0, tile - (1 << 8),
                        minimumY, barTable, true);
            } else {
                blocked = true;
            }

            if (!collision || !blocked) {
                if (bonus < 0) {
                    cameraFlags[1] = tile;

                    if (!blocked) {
                        int offset = minimumY - cameraFlags[2];

                        cameraFlags[2] += offset;
                        cameraFlags[3] += offset;
                    }
                    bonus = 1 <<
                            2;

                    // Moving one way resets the other way's repeat counter, so reversing direction
                    // moves at once.
                    buttonSet = 0;

                    cameraFlags[0] &= ~((1 << 6) | (1 << 5) | (
                            1 << 4));
                }
            }

        } else {
            bonus = 0;
        }

        if ((pressedButtons & 0x140024L) != 0L
                && !isAirborne(cameraFlags, 0) && !hasSprite(cameraFlags[7], barTable)) {
            System.arraycopy(cameraFlags, 0, blockPatternD, 0, 9);
            int from = blockPatternD[8];
            int to = (blockPatternD[8] + 1) & 3;
            blockPatternD[8] = to;
            // Trial rotation happens in blockPatternD and is copied back only if it does not
            // collide. Example with blocks=3, hotspot (0,0), from=0: the first rotatePoint gives
            // (0,0) and one more quarter turn gives (2,0), so x shifts by -2 cells (-24 << 8) to
            // keep the hotspot fixed.
            int hotspotX = barTable[blockPatternD[7] + 5];
            int hotspotY = barTable[blockPatternD[7] + 6];

            if (hotspotX != -1) {
                /* keep the hotspot in place while rotating */
                int blocks = lookupFrame(blockPatternD, 0, barTable);
                rotatePoint(hotspotX, hotspotY, from, blocks);
                int x = endTable[0];
                int y = endTable[1];

                rotatePoint(x, y, 1, blocks);
                x = x - endTable[0];
                y = y - endTable[1];

                x *= 12;
                y *= 12;
                x <<= 8;
                y <<= 8;
                // Grid y grows opposite to world y, so the y delta is negated before it is applied
                // to both y and target y.
                y = -y;
                blockPatternD[1] += x;
                blockPatternD[2] += y;
                blockPatternD[3] += y;
            }

            boolean rotate = true;

            clampToBounds(blockPatternD, 0, true, barTable);

            if (probeCollision(blockPatternD, 0, blockPatternD[1],
                    blockPatternD[2], barTable, false)) {
                rotate = false;
            }

            if (rotate) {
                System.arraycopy(blockPatternD, 0, cameraFlags, 0, 9);
            }
            buttonSet = 0;
            bonus = 0;
            cameraFlags[0] &= ~((1 << 6) | (1 << 5) | (
                    1 << 4));
        }

        // Target y only advances while it is ahead of y and no slide is pending.
        if (!isAirborne(cameraFlags, 0) && cameraFlags[3] > cameraFlags[2]) {

            if ((buttons & 0x80100L) != 0L) {

                {
                    if (burstCount < 4) {
                        burstCount++;
                    }
                    // Soft drop grows from 1536/4 = 384 per update up to the full 1536 after four
                    // held updates; otherwise target y advances level * 38 per update.
                    cameraFlags[3] += (1 << 8) * 6 /
                            (4 -
                                    burstCount + 1);
                }
            } else {
                cameraFlags[3] += level * 38;
            }

            if ((buttons & 0x80100L) == 0L) {
                burstCount = 0;
            }
        }

    }

    /**
     * Turns (x, y) a quarter turn per step inside a blocks-by-blocks grid: (x, y) becomes
     * (blocks-1-y, x). Zero or negative from leaves the point as given. The result is written to
     * the shared endTable, so read it before the next call.
     */
    private static int[] rotatePoint(int x, int y, int from, int blocks) {
        int tempX = 0;
        int tempY = 0;
        for (int i = 0; i < from; i++) {
            tempX = x;
            tempY = y;

            x = blocks - 1 - tempY;
            y = tempX;
        }

        endTable[0] = x;
        endTable[1] = y;

        return endTable;
    }

    private static void clearTileFlags() {
        for (int i = 0; i < boardCells2.length; i++) {
            // Clears bits 8 to 15 of every cell; the joint nibbles in the low byte are kept.
            boardCells2[i] &=
                    ~((1 << 8) | (1 << 9) | (1 << 10) | (1 << 11) |
                            (1 << 12) | (1 << 13) | (1 << 14) |
                            (1 << 15));
        }
    }

    private void trySpawnPlayer() {
        if ((cameraFlags[0] & (1 << 0)) == 0 && !busy && !gameOver2
                && (phase != 32 ||
                (bonusData[currentIndex + 0] & (1 << 30)) != 0) && (stateFlags[0] & (1 << 7)) == 0) {
            if (countObjects() == 0) {
                return;
            }

            // angleTable holds the next piece; when it is empty the current piece is rolled
            // directly.
            if ((angleTable[0] & (1 << 0)) == 0) {
                spawnObject(cameraFlags);
            } else {
                System.arraycopy(angleTable, 0, cameraFlags, 0, 9);
            }
            stateFlags[0] &= ~(1 << 12);

            int type;
            {
                type = lookupFrame(cameraFlags, 0, barTable);
            }
            cameraFlags[2] = cameraX + (220 << 8);
            // (14 - size) >> 1 cells centres the block on a 14-column board: size 4 gives 5 cells,
            // x = 60 << 8.
            cameraFlags[1] = (14 - type >> 1) * 12 << 8;

            cameraFlags[3] = cameraFlags[2];
            clearTileFlags();
            // If the new block collides at spawn, bits 1 and 2 of stateFlags are set and the piece
            // and its landing copy are cleared.
            if (probeCollision(cameraFlags, 0, cameraFlags[1], cameraFlags[2], barTable, false)) {
                stateFlags[0] |= 6;
                clearArray(cameraFlags);
                clearArray(backupState);
            } else {
                if (delayCounter > 0) {
                    // While delayCounter is positive, the preview is rebuilt with the same kind
                    // and rotation, so that piece repeats.
                    setObjectFrame(angleTable, angleTable[6] & 0xFFFF,
                            angleTable[8]);
                    delayCounter--;
                } else {
                    spawnObject(angleTable);
                }
            }
        }
    }

    private void spawnObject(int[] data) {
        int kind = -1;
        int rotation = 0;

        if (eventTable != null && eventTable.length != 0) {
            // Records have variable length from recordLength. Only the first record with bit 0 set
            // is used; it hands out (kind, rotation) pairs in order and switches itself off, index
            // back to 0, when all are used.
            for (int i = 0; i < eventTable.length; i += recordLength(131072, eventTable, i)) {
                if ((eventTable[i + 0] & (1 << 0)) != 0) {
                    int index = eventTable[i + 1];
                    int count = eventTable[i + 2];

                    if (index < count) {
                        kind = eventTable[i + 3 + (index << 1)];
                        rotation = eventTable[i + 3 + (index << 1) + 1];
                        kind &= 0xFFFF;
                        eventTable[i + 1]++;

                        if (eventTable[i + 1] >= count) {
                            eventTable[i + 0] &= ~(1 << 0);
                            eventTable[i + 1] = 0;
                        }
                    }
                    break;
                }
            }
        }

        if (kind == -1) {
            if (blinkTable != null && blinkTable.length != 0) {
                /* weighted random pick */
                int rand = GameUtil.randomInt(100);

                int count = blinkTable[1];
                int sum = 0;
                int index = 0;
                // blinkTable holds count at index 1, then (kind, chance) pairs from index 2. Both
                // range ends are inclusive, so a roll on a boundary picks the earlier entry, and
                // no match picks entry 0.
                for (int i = 0; i < count; i++) {
                    int chance = blinkTable[2 + (i << 1) + 1];
                    if (rand >= sum && rand <= sum + chance) {
                        index = i;

                        break;
                    }
                    sum += chance;
                }
                kind = blinkTable[2 + (index << 1)];
                kind &= 0xFFFF;
            } else {
                kind = GameUtil.randomInt(countObjects());
            }

            rotation = GameUtil.randomInt(4);
        }
        setObjectFrame(data, kind, rotation);
    }

    private void setObjectFrame(int[] data, int kind, int rotation) {
        int sprite = activeSprites[kind];
        clearArray(data);

        data[0] |= (1 << 0);
        // Kind sits in the low 16 bits; the rest of the word carries 3 << 18, so readers mask with
        // 0xFFFF.
        data[6] = (3 << 18) + kind;
        data[7] = sprite;
        if (!hasSprite(sprite, barTable)) {
            data[8] = rotation;
        }
    }

    private static boolean hasSprite(int i, int[] table) {
        if ((table[i + 3] & 0xFF000000) != 0xFF000000) {
            return true;
        }

        return false;
    }

    private static int getObjectKind(int i, int[] table) {
        // Top nibble of word 3 minus one: nibble 0 gives -1, and nibble 1 gives kind 0, which
        // moveObject treats as enemy.
        return ((table[i + 3] >> 28) & 0xf) -
                1;
    }

    private static int countObjects() {
        int i = 0;
        int count = 0;
        while (i < barTable.length) {
            int size = barTable[i + 7];
            // Each barTable record is 24 header ints plus size*size*4 cell ints: size 3 takes 60
            // ints. An empty table counts 0.
            i += 24 + size * size * 4;
            count++;
        }

        return count;
    }

    private static int offsetOfObject(int n) {
        int i = 0;

        for (int j = 0; j < n; j++) {
            int size = barTable[i + 7];
            i += 24 + size * size * 4;
        }

        return i;
    }

    private static void snapY(int[] data, int offset, int y) {
        int nearest;

        if (y < 0) {
            // Rounds y down to a cell boundary and moves the target y by the same amount: 3100
            // gives 3072, and -1 gives -3072.
            nearest = (y + (12 << 8) >> 8) / 12 * (12 << 8) -
                    (12 << 8);
        } else {
            nearest = (y >> 8) /
                    12 * (12 << 8);
        }
        int offset2 = nearest - data[offset + 2];
        data[offset + 2] += offset2;
        data[offset + 3] += offset2;
    }

    private static void alignToGrid(int[] data, int offset) {
        // Rounds y to a cell and, while y is not above the target, one cell further. Example:
        // y=3100 gives 3072 - 3100 + 3072, ending at 6144.
        int offset2 = data[offset + 2] / 12 >> 8;
        offset2 = offset2 * (12 << 8) - data[offset + 2];
        if (data[offset + 2] <= data[offset + 3] && (data[offset + 2] > 0 ||
                data[offset + 2] <= -12)) {
            offset2 += (12 << 8);
        }

        data[offset + 2] += offset2;
        data[offset + 3] += offset2;
    }

    private void setSteeringLock(int[] data, int offset, int[] bars) {
        int gfx = lookupFrame(data, offset, bars);
        int tileX = gridIndexOf(data, offset);
        // The board is 14 cells wide, so a row down is -14 in boardCells2 and col adds 1.
        int cellX = tileX + (gfx - 1) * 14;
        int col = 0;
        int row = 0;
        int offset2 = 0;
        int flags = 0;
        int slideLeft = 0;
        int slideRight = 0;
        /* can the block slide right, unless a matching joint holds it */
        if (!probeCollision(data, offset, data[offset + 1] +
                (12 << 8), data[offset + 2] - (12 << 8), bars, true) &&
                !probeCollision(data, offset,
                        data[offset + 1] +
                                (1 << 8) * 6, data[offset + 2] -
                        (1 << 8) * 6, bars, true)) {
            slideRight = 1;
            loop:
            for (row = gfx - 1; row >= 0; row--) {
                for (col = 0; col < gfx; col++) {
                    int x = cellX - row * 14 + col;
                    int y = row * gfx + col;

                    if (y < 0 || x < 0) {
                        continue;
                    }
                    offset2 = getTileAt(data, offset, y, bars);
                    if (offset2 == 0)
                    {
                        continue;
                    }
                    if ((((boardCells2[x] & 0xF) == 0 &&
                            (boardCells2[x] >> 4 & 0xF) == 0) ||
                            ((offset2 & 0xF) == 0 && (offset2 >> 4 & 0xF) ==
                                    0)))
                    {
                        continue;
                    }

                    // Low and high nibbles hold joint codes; a board 4 against a block 2 holds the
                    // block from sliding right, and 1 against 3 holds it from sliding left.
                    if (((boardCells2 [x] & 0xF) == 4 &&
                            (boardCells2 [x] >> 4 & 0xF) == 0 &&
                            (offset2 & 0xF) == 2 &&
                            (offset2 >> 4 & 0xF) == 0) ||
                            ((boardCells2 [x] & 0xF) == 4 &&
                                    (boardCells2 [x] >> 4 & 0xF) == 0 &&
                                    (offset2 & 0xF) == 0 &&
                                    (offset2 >> 4 & 0xF) == 2) ||
                            ((boardCells2 [x] & 0xF) == 0 &&
                                    (boardCells2 [x] >> 4 & 0xF) == 4 &&
                                    (offset2 & 0xF) == 2 &&
                                    (offset2 >> 4 & 0xF) == 0) ||
                            ((boardCells2 [x] & 0xF) == 0 &&
                                    (boardCells2 [x] >> 4 & 0xF) == 4 &&
                                    (offset2 & 0xF) == 0 &&
                                    (offset2 >> 4 & 0xF) == 2)) {
                        slideRight = 0;
                        break loop;
                    }
                }
            }
        }

        /* same check for sliding left */
        if (!probeCollision(
                data, offset, data[offset + 1] -
                        (12 << 8), data[offset + 2] -
                        (12 << 8), bars, true) &&
                !probeCollision(
                        data, offset, data[offset + 1] -
                                (1 << 8) * 6, data[offset + 2] -
                        (1 << 8) * 6, bars, true)) {
            slideLeft = 1;
            loop:
            for (row = gfx - 1; row >= 0; row--) {
                for (col = 0; col < gfx; col++) {
                    int x = cellX - row * 14 + col;
                    int y = row * gfx + col;

                    if (y < 0 || x < 0) {
                        continue;
                    }
                    offset2 = getTileAt(data, offset, y, bars);
                    if (offset2 == 0)
                    {
                        continue;
                    }
                    if ((((boardCells2[x] & 0xF) == 0 &&
                            (boardCells2[x] >> 4 & 0xF) == 0) ||
                            ((offset2 & 0xF) == 0 && (offset2 >> 4 & 0xF) ==
                                    0)))
                    {
                        continue;
                    }

                    if (((boardCells2 [x] & 0xF) == 1 &&
                            (boardCells2 [x] >> 4 & 0xF) == 0 &&
                            (offset2 & 0xF) == 3 &&
                            (offset2 >> 4 & 0xF) == 0) ||
                            ((boardCells2 [x] & 0xF) == 1 &&
                                    (boardCells2 [x] >> 4 & 0xF) == 0 &&
                                    (offset2 & 0xF) == 0 &&
                                    (offset2 >> 4 & 0xF) == 3) ||
                            ((boardCells2 [x] & 0xF) == 0 &&
                                    (boardCells2 [x] >> 4 & 0xF) == 1 &&
                                    (offset2 & 0xF) == 3 &&
                                    (offset2 >> 4 & 0xF) == 0) ||
                            ((boardCells2 [x] & 0xF) == 0 &&
                                    (boardCells2 [x] >> 4 & 0xF) == 1 &&
                                    (offset2 & 0xF) == 0 &&
                                    (offset2 >> 4 & 0xF) == 3)) {
                        slideLeft = 0;
                        break loop;
                    }
                }
            }
        }

        if (slideLeft != 0) {
            flags = (1 << 5) | (1 << 10);
            lives = data[offset + 1] - (12 << 8);
        }

        // Right is checked last, so when both sides are free the block slides right. lives becomes
        // the target x one cell over.
        if (slideRight != 0) {
            flags = (1 << 6) | (1 << 10);
            lives = data[offset + 1] + (12 << 8);
        }

        data[offset + 0] |= flags;
    }
}
