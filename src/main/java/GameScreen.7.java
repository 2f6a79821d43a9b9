import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
        implements PlayerListener, Runnable, CommandListener {
    public int offsetX;
    public int offsetY;
    int depth;
    int state;
    private Thread gameThread;
    private long lastTime;
    protected int level2;

    public int selectedIndex;

    public int[] cellFlags;
    public int[] keyBuffer;
    public int[] buttonIds;
    static char[][] textLines;
    static int[][] layoutTable;
    static int[][] layoutRows;
    public static boolean gameOver;
    public static int eventCount;
    static boolean paused2;
    static long elapsedMillis;
    static long idleTime;
    static long bonusTimer;
    static int phase;
    static int baseIndex;
    static int frameCounter2;
    static int coins;
    static int activeCount;
    static int bestLevel;
    static int power;
    static int buttonSet;
    static int bonus;
    static int health;
    static int cameraX;
    static int fadeLevel;
    static int currentIndex;
    static int elapsed;
    static int panelSize;
    static int itemWidth;
    static int focusIndex;
    static int columnCount;
    static int level;
    static int hazardSeq;
    static int lives;
    static final int[] bitMasks;
    static int minCol;
    static int maxRow;
    static int pendingSpawns;
    static int minRow;
    static int[] boardCells2;
    static final int[] cameraFlags;
    static final int[] angleTable;
    static final int[] backupState;
    public static int[] activeSprites;
    public static int[] cellSizes;
    public static int[][] pieceTable;
    static int[][] collisionGrid;
    static final Image[] frameImages;
    public static Image[] iconImages2;
    static int[] bonusTable;
    static int[] ruleTable;
    static int[] flagTable;
    public static int[] boxes;
    public static int[] stateFlags;
    public static int[] bossSlots;
    public static int[] ballCells;
    public static int[] barTable;
    public static int[] blinkTable;
    public static int[] eventTable;
    public static int[] effects;
    public static int[] effectPool;
    public static int[] bonusData;

    private void drawCell(Graphics graphics, int index, int[] table, int shape, int x, int y, int sizeIndex) {
        int first = index;
        int second = index;
        // The index of -1 is tested first, so table[-1 + 3] is never read. When the fallback
        // applies, both colours come from barTable through the top two bytes of shape.
        if (index == -1 || table[index + 3] == 0) {
            first = activeSprites[shape >> 24 & 0xff];
            second = activeSprites[shape >> 16 & 0xff];
            table = barTable;
        }
        // fully opaque colours are drawn as shapes, a few special values as icons
        if ((table[first + 3] & ~0xffffff) == -16777216) {
            // When both halves share one colour and the low byte is one of these four codes, the
            // whole square is filled in one call.
            if (first == second && ((shape & 0xff) == 49 || (shape & 0xff) == 19 || (shape & 0xff) == 36 || (shape & 0xff) == 66)) {
                graphics.setColor(table[first + 3]);
                graphics.fillRect(x, y, cellSizes[sizeIndex], cellSizes[sizeIndex]);
                return;
            }
            // The low nibble selects the first part, paired with the top byte of shape. The second
            // nibble selects the second part, paired with byte 2, and uses the second colour.
            if ((shape & 0xf) != 0) {
                drawCellPart(graphics, x, y, shape >> 8 & 0xff0000 | shape & 0xf, sizeIndex, table[first + 3]);
            }
            if ((shape & 0xf0) != 0) {
                drawCellPart(graphics, x, y, shape & 0xff0000 | shape >> 4 & 0xf, sizeIndex, table[second + 3]);
                return;
            }
        } else if ((shape & 0xff) == 36) {
            if (table[first + 3] == 286331153) {
                // Anchor 20 is TOP | LEFT, so x and y are the icon's top-left corner.
                graphics.drawImage(iconImages2[18], x, y, 20);
                return;
            }
            if (table[first + 3] == 572662306) {
                graphics.drawImage(iconImages2[17], x, y, 20);
                return;
            }
            if (table[first + 3] == 858993459) {
                graphics.drawImage(iconImages2[16], x, y, 20);
                return;
            }
            if (table[first + 3] == 1145324612) {
                graphics.drawImage(iconImages2[15], x, y, 20);
            }
        }
    }

    /**
     * A bubble sort of 9-int records, ascending by fields 1 + 2. It swaps whole records. The
     * strict < keeps records with equal sums in their order. Fewer than two records leaves the
     * array unchanged.
     */
    private static void sortCards() {
        for (int outer = 0; outer < ballCells.length - 9; outer += 9) {
            for (int inner = 0; inner < ballCells.length - 9 - outer; inner += 9) {
                if (ballCells[inner + 9 + 1] + ballCells[inner + 9 + 2] < ballCells[inner + 1] + ballCells[inner + 2]) {
                    for (int k = 0; k < 9; k++) {
                        int tmp = ballCells[inner + k];
                        ballCells[inner + k] = ballCells[inner + k + 9];
                        ballCells[inner + k + 9] = tmp;
                    }
                }
            }
        }
    }

    private void showPauseText() {
        layoutText(14, levelLabel() + '\n' + levelTitle() + '\n' + getText(1031), 152);
        layoutText(15, getText(1047), 152);
        // Bit 0 of phase is the pause flag. Restarting bonusTimer makes the reminder text wait its
        // full delay.
        phase |= 1;
        bonusTimer = 0;
    }

    private void resumeGame() {
        // -2 clears only bit 0, restoring the mode value that advance switches on.
        phase &= -2;
        setKeyLabels(1189, 1073741836, 1189, 1073741836);
        buttonSet = 4;
        bonus = 4;
        if (currentIndex != -1) {
            layoutDialog();
        }
        paused2 = false;
    }

    private static boolean isPaused() {
        return (phase & 0x1) != 0;
    }

    private static int getMode() {
        return phase;
    }

    private void setMode(int newPhase, int newBaseIndex) {
        switch (newPhase) {
            case 32:
                switch (newBaseIndex) {
                    case 1:
                        layoutText(0, getText(1047), 160);
                        break;
                    case 2:
                        layoutDialog();
                        newBaseIndex = 0;
                        break;
                }
                break;

            case 64:
                buildMenu();
                switch (newBaseIndex) {
                    case 1:
                    case 8:
                    case 16:
                    case 64:
                    case 128:
                    case 256:
                        playTone(6553);
                        break;
                }
                break;
            case 128:
                bonusTable = null;
                ruleTable = null;
                // Both tables are dropped here. updateMobs and mode 512 check them for null.
                stateFlags[0] |= 0x81;
                break;
            case 256:
                clearArray(cameraFlags);
                clearArray(angleTable);
                clearArray(backupState);
                stateFlags[11] = 0;
                for (int idx = 0; idx < boardCells2.length; idx++) {
                    // The board is 14 cells wide, and the array index is row * 14 + column.
                    boolean leftEdge = idx % 14 == 0;
                    boolean rightEdge = (idx + 1) % 14 == 0;
                    int count = 0;
                    if (isSpecialTile(boardCells2[idx])) {
                        count++;
                        if (idx < 14) {
                            count++;
                        } else if (isSpecialTile(boardCells2[idx - 14])) {
                            count++;
                        }
                        if (leftEdge) {
                            count++;
                        } else if (isSpecialTile(boardCells2[idx - 1])) {
                            count++;
                        }
                        if (rightEdge) {
                            count++;
                        } else if (isSpecialTile(boardCells2[idx + 1])) {
                            count++;
                        }
                        if (idx < boardCells2.length - 14 && isSpecialTile(boardCells2[idx + 14])) {
                            count++;
                        }
                    }
                    // Each special tile scores 1, plus 1 for each of the top, left and right sides
                    // that is a board edge or a special neighbour. The bottom counts only for a
                    // special tile below. For example, an isolated special tile in the top-left
                    // corner scores 3, adding 30.
                    stateFlags[11] += count * 10;
                }

                break;
            case 512:
            case 2048:
                playTone(6553);
                if (bonusTable != null) {
                    // Clears bit 0 of every 22-int record in all three tables. The first two may
                    // be null after mode 128.
                    for (int idx = 0; idx < bonusTable.length; idx += 22) {
                        bonusTable[idx + 0] &= ~1;
                    }
                }
                if (ruleTable != null) {
                    for (int idx = 0; idx < ruleTable.length; idx += 22) {
                        ruleTable[idx + 0] &= ~1;
                    }
                }
                for (int idx = 0; idx < boxes.length; idx += 22) {
                    boxes[idx + 0] &= ~1;
                }
                break;
            case 1024:
                applyTemplate(0, newBaseIndex, 136);
                applyTemplate(1, newBaseIndex, 144);
                applyTemplate(2, newBaseIndex, 144);
                break;

        }
        idleTime = 0;
        frameCounter2 = 0;
        coins = 0;
        // phase and baseIndex are assigned only after the entry work above. applyTemplate
        // therefore still sees the outgoing baseIndex as flagsOld, so keep this order. Assigning
        // phase also drops the pause bit.
        phase = newPhase;
        baseIndex = newBaseIndex;
    }

    private void buildMenu() {
        layoutText(4, getText(1047), 144);
        layoutText(1, levelLabel(), 136);
        layoutText(2, levelTitle(), 136);
        if ((stateFlags[0] & 0x800) != 0) {
            layoutText(3, getText(1073), 144);
        } else {
            layoutText(3, getText(1074), 144);
            initMobs();
        }
    }

    /**
     * Actions fire only for bits newly set compared with the current template at baseIndex, so
     * re-entering a screen with the same flags does not re-spawn anything. Bits 0xc00 are masked
     * out of both sides and only select the tone.
     */
    private void applyTemplate(int slot, int base, int width) {
        int flagsNew = flagTable[base + slot] & 0xfffff3ff;
        int flagsOld = flagTable[baseIndex + slot] & 0xfffff3ff;
        boolean wasFlagged = (flagTable[base + slot] & 0xc00) != 0;
        if ((flagsNew & 2) != 0 && (flagsOld & 2) == 0) {
            initTowers(0);
        }

        if ((flagsNew & 4) != 0 && (flagsOld & 4) == 0) {
            initTowers(GameUtil.random(3));
        }

        // Suppressed while stateFlags[0] has bit 0x800, matching buildMenu.
        if ((flagsNew & 8) != 0 && (flagsOld & 8) == 0
                && (stateFlags[0] & 0x800) == 0) {
            initMobs();
        }

        if ((flagsNew & 48) != 0 && (flagsOld & 48) == 0) {
            resetEnemies();
        }

        if ((flagsNew & 64) != 0 && (flagsOld & 64) == 0) {
            setCost(10);
        }

        if ((flagsNew & 0x80) != 0 && (flagsOld & 0x80) == 0) {
            setCost(11);
        }

        addLabels(slot, base, width);
        if (wasFlagged) {
            playTone(6553);
        }
    }

    private void addLabels(int slot, int base, int width) {
        int flags = flagTable[base + slot] & 0xfffff3ff;
        int labelId = -1;
        // The first set bit wins, in this priority order.
        if ((stateFlags[0] & 4) != 0) {
            labelId = 1059;
        } else if ((stateFlags[0] & 0x800) != 0) {
            labelId = 1072;
        } else if ((stateFlags[0] & 8) != 0) {
            labelId = 1062;
        } else if ((stateFlags[0] & 0x10) != 0) {
            labelId = 1065;
        } else if ((stateFlags[0] & 0x20) != 0) {
            labelId = 1068;
        } else if ((stateFlags[0] & 2) != 0) {
            labelId = 1071;
        }
        if ((flags & 2) != 0) {
            layoutText(7, (getText(labelId)), width);
        }
        if ((flags & 4) != 0) {
            layoutText(7, (getText(labelId)), width);
        }
        if ((flags & 1) != 0) {
            layoutText(5, levelLabel(), width);
            layoutText(6, levelTitle(), width);
        }
        if ((flags & 256) != 0) {
            layoutText(13, (getText(1047)), width);
        }
        if ((flags & 8) != 0) {
            if ((stateFlags[0] & 0x800) != 0) {
                layoutText(8, (getText(1073)), width);
            } else {
                layoutText(8, (getText(1074)), width);
            }
        }
        if ((flags & 8) != 0) {
            layoutText(9, (getText(1075)), width);
        }
        if ((flags & 0x20) != 0) {
            layoutText(10, (getText(1076)), width);
        }
        if ((flags & 64) != 0) {
            layoutText(11, (getText(1077)), width);
        }
        if ((flags & 0x80) != 0) {
            layoutText(12, (getText(1078)), width);
        }
    }

    private static void initTowers(int hazard) {
        int tower = 24;
        if ((stateFlags[0] & 4) != 0) {
            tower = 67;
        } else if ((stateFlags[0] & 8) != 0) {
            tower = 78;
        } else if ((stateFlags[0] & 0x10) != 0) {
            tower = 86;
        } else if ((stateFlags[0] & 0x20) != 0) {
            tower = 66;
        } else if ((stateFlags[0] & 2) != 0) {
            tower = 24;
        }
        ruleTable = new int[5 * 22];
        for (int idx = 0; idx < ruleTable.length; idx += 22) {
            ruleTable[idx + 0] |= 1;
            ruleTable[idx + 4] = tower;
            // + binds tighter than <<, so the random value plus 1 is what gets shifted.
            ruleTable[idx + 5] = GameUtil.random(5) + 1 << 8;
            ruleTable[idx + 3] = 256;
        }
        hazardSeq = hazard;
    }

    /**
     * In 0x800 mode the count comes from hazardSeq, which applyRequests raises. Otherwise it
     * counts boxes that have bit 8.
     */
    private static int countTowers() {
        int count = 0;
        int towers;
        if ((stateFlags[0] & 0x800) != 0) {
            towers = hazardSeq;
        } else {
            towers = count;
            for (int idx = 0; idx < boxes.length; idx += 22) {
                if ((boxes[idx + 0] & 8) != 0) {
                    towers++;
                }
            }
        }
        return towers;
    }

    private static void initMobs() {
        int count;
        // A stateFlags[8] of 0 means one mob per box record.
        if ((count = stateFlags[8]) == 0) {
            count = boxes.length / 22;
        }
        bonusTable = new int[22 * count];
        for (int idx = 0; idx < bonusTable.length; idx += 22) {
            bonusTable[idx + 0] |= 1;
            // Two independent draws: 86 on the first, 78 on the second, otherwise 67.
            bonusTable[idx + 4] = ((GameUtil.random(10) == 9) ? 86
                    : ((GameUtil.random(10) == 8) ? 78 : 67));
            bonusTable[idx + 5] = GameUtil.random(5) + 1 << 8;
            bonusTable[idx + 3] = 256;
        }
    }

    private static void resetEnemies() {
        int mobFrame = (stateFlags[0] & 0x10) != 0 ? 86 : 66;
        for (int idx = 0; idx < boxes.length; idx += 22) {
            boxes[idx + 4] = 24;
            if ((boxes[idx + 0] & 4) != 0) {
                boxes[idx + 4] = mobFrame;
                boxes[idx + 0] |= 1;
                boxes[idx + 5] = GameUtil.random(5) + 1 << 8;
            }
        }
    }

    private static void updateMobs(long now) {
        if (bonusTable != null) {
            for (int idx = 0; idx < bonusTable.length; idx += 22) {
                AssetLoader.tickEntity(now, bonusTable, idx);
                // An idle entity (state 0) whose field 7 passes a random threshold between 1000
                // and 1999 is switched to state 30.
                if (AssetLoader.entityState(bonusTable, idx) == 0 && bonusTable[idx + 7] > GameUtil.random(1000) + 1000) {
                    AssetLoader.setEntityState(bonusTable, idx, 30);
                }
            }
        }
        if (ruleTable != null) {
            for (int idx = 0; idx < ruleTable.length; idx += 22) {
                AssetLoader.tickEntity(now, ruleTable, idx);
                if (AssetLoader.entityState(ruleTable, idx) == 0 && ruleTable[idx + 7] > GameUtil.random(1000) + 1000) {
                    AssetLoader.setEntityState(ruleTable, idx, 30);
                }
            }
        }
    }

    private static void updateEnemies(long now, boolean flagged) {
        for (int idx = 0; idx < boxes.length; idx += 22) {
            AssetLoader.tickEntity(now, boxes, idx);
            if (AssetLoader.entityState(boxes, idx) == 0 && boxes[idx + 7] > GameUtil.random(1000) + 1000) {
                AssetLoader.setEntityState(boxes, idx, (flagged) ? 5 : 30);
            }
        }
    }

    /**
     * Runs only when gameOver is set. Bit 0x400 re-lays out every text currently shown. Bit 0x800
     * handles a single item per call.
     */
    private void runTimers(long events) {

        int slot = 0;
        if (gameOver && (events & 0x400L) != 0L) {
            if (isPaused()) {
                showPauseText();
            }
            if ((phase & 0x400) != 0) {
                addLabels(0, baseIndex, 136);
                addLabels(1, baseIndex, 144);
                addLabels(2, baseIndex, 144);
            }
            if ((phase & 0x40) != 0) {
                buildMenu();
            }
            if (currentIndex != -1) {
                layoutDialog();
            }
        }

        // eventCount is a round-robin cursor over bonusData records (7 ints), then effects (16),
        // then effectPool (6), then one level-up command, after which it wraps to 0.
        if (gameOver && (events & 0x800L) != 0L) {
            int bonusPos = 0;
            while (bonusPos < bonusData.length - 7) {
                if (eventCount == slot) {
                    activateEntity(bonusPos);
                    eventCount++;
                    return;
                }
                bonusPos += 7;
                slot++;
            }
            int effectPos = 0;
            while (effectPos < effects.length) {
                if (eventCount == slot) {
                    queueEnemyDeathCommand(effectPos);
                    eventCount++;
                    return;
                }
                effectPos += 16;
                slot++;
            }
            int poolPos = 0;
            while (poolPos < effectPool.length) {
                if (eventCount == slot) {
                    queueEffectCommand(poolPos);
                    eventCount++;
                    return;
                }
                poolPos += 6;
                slot++;
            }
            if (eventCount == slot) {
                queueLevelUpCommand();
                eventCount = 0;
                return;
            }
        }
    }

    private void advance(long delta, long padState, long keyMask) {
        int count = 0;
        runTimers(keyMask);
        // While paused, nothing below runs. runTimers has already run, so queued text and commands
        // still go out.
        if (isPaused()) {
            bonusTimer += delta;
            if ((keyMask & 0x100020L) != 0L) {
                resumeGame();
            }
            // The text is shown once past 10000 by jumping the timer to 20001. The reset at 25000
            // restarts the count, so after the first showing it repeats about every 15000.
            if (bonusTimer > 10000L && bonusTimer < 20000L) {
                layoutText(0, getText(1047), 160);
                bonusTimer = 20001L;
            }
            if (bonusTimer > 25000L) {
                bonusTimer = 0;
            }
            return;
        }
        idleTime += delta;
        switch (phase) {
            case 2:
                // Sets bit 0 on at most six unset ball records per frame. Only a scan that reaches
                // the end without breaking moves on to mode 4.
                int found = 0;
                int scan;
                for (scan = 0; scan < ballCells.length; scan += 9) {
                    if ((ballCells[scan + 0] & 1) == 0) {
                        ballCells[scan + 0] |= 1;
                        if (++found > 5) {
                            break;
                        }
                    }
                }
                if (scan == ballCells.length) {
                    setMode(4, 0);
                }
                break;

            case 32:
                // Dialogs without bit 0x40000000 only run the script. AssetLoader ticks only when
                // both bits 0x8000000 and 0x20 are set.
                if ((bonusData[currentIndex + 0] & 0x40000000) == 0) {
                    if ((bonusData[currentIndex + 0] & 0x8000020) == 134217760) {
                        AssetLoader.tick(delta);
                    }
                    runScript();
                    break;
                }
                // falls through to the playing update
            case 128:
                elapsedMillis += delta;
                updateEnvelopes(delta);
                updateLevelProgress(delta);
                tryPlaceBlock();
                updateCarSpeed(delta);
                updatePlayer(padState, keyMask);
                AssetLoader.tick(delta);
                applyRequests();
                runScript();
                if ((stateFlags[0] & 2) != 0) {
                    setMode(256, 0);
                }
                // Bit 0x80 is set on entering mode 128, so it stays visible for exactly one
                // playing frame.
                stateFlags[0] &= ~0x80;
                break;
            case 64:
                // The key skips any attract stage from 4 to 128 to stage 256. This runs before the
                // inner switch, so stage 256 already polls its timer in the same frame.
                if (baseIndex >= 4 && baseIndex <= 128 && (keyMask & 0x100020L) != 0L) {
                    setMode(64, 256);
                }
                // Stages run 1, 2, 4, 8, 16, 32, 64, 128, then loop back to 4. Stages 2, 4 and 32
                // wait on idleTime. The others wait on the tone that setMode plays on entry.
                switch (baseIndex) {
                    case 1:
                        if (isTimerDone(delta)) {
                            setMode(64, 2);
                        }
                        break;
                    case 2:
                        if (idleTime > 500L || (keyMask & 0x100020L) != 0L) {
                            setMode(64, 4);
                        }
                        break;

                    case 4:
                        updateMobs(delta);
                        if (idleTime > 10000L) {
                            setMode(64, 8);
                        }
                        break;

                    case 8:
                        if (isTimerDone(delta)) {
                            setMode(64, 16);
                        }
                        break;
                    case 16:
                        if (isTimerDone(delta)) {
                            setMode(64, 32);
                        }
                        break;
                    case 32:
                        if (idleTime > 5000L) {
                            setMode(64, 64);
                        }
                        break;

                    case 64:
                        if (isTimerDone(delta)) {
                            setMode(64, baseIndex << 1);
                        }
                        break;

                    case 128:
                        if (isTimerDone(delta)) {
                            setMode(64, 4);

                        }
                        break;

                    case 256:
                        if (isTimerDone(delta)) {
                            setMode(128, 0);
                        }
                        break;
                }
                break;
            case 256: {
                updatePlayerState();
                updateCarSpeed(delta);
                AssetLoader.tick(delta);
                updateEnvelopes(delta);

                if (idleTime > 1000L) {
                    if ((stateFlags[0] & 0x830) != 0) {
                    }
                    playSound(1, -1);
                    setMode(512, 0);
                }
                break;
            }
            case 512:
            case 1024:
            case 2048:
                updatePlayerState();
                updateCarSpeed(delta);
                updateEnvelopes(delta);
                decayEnvelopeLevels();

                boolean flagged = (stateFlags[0] & 0x30) != 0;
                int autoMode = (stateFlags[0] & 0x800) != 0 ? 1 : 0;
                updateMobs(delta);
                updateEnemies(delta, flagged);
                if ((phase & 0x200) != 0) {
                    if (isTimerDone(delta) || applyPendingEnvelope(keyMask)) {
                        setMode(1024, 0);
                    }
                } else if ((phase & 0x800) != 0) {
                    if (isTimerDone(delta) || applyPendingEnvelope(keyMask)) {
                        applyOutcome(autoMode != 0 || flagged);
                        setMode(8, 0);
                    }
                } else {
                    // Locked when baseIndex is 0 or any of the three slot flags has a 0xc00 bit. A
                    // locked screen advances on the timer, a pending envelope or a key, whatever
                    // its threshold.
                    boolean locked = baseIndex == 0
                            || !(baseIndex != 0 && (((flagTable[baseIndex + 0] | flagTable[baseIndex + 1]) | flagTable[baseIndex + 2])
                            & 0xc00) == 0);
                    // The sign bit of field 3 lets the key jump straight to mode 2048. The
                    // remaining 31 bits are the next screen's kind.
                    int kind = flagTable[baseIndex + 3] & 0x7fffffff;
                    int threshold = flagTable[baseIndex + 4];
                    if ((flagTable[baseIndex + 3] & 0x80000000) != 0 && (keyMask & 0x100020L) != 0L) {
                        setMode(2048, 0);
                    } else {
                        // A threshold above 0 auto-advances once idleTime exceeds it. A threshold
                        // of 0 on an unlocked screen waits for the key. Negative thresholds select
                        // the stock payout below.
                        if (locked || threshold >= 0) {
                            if ((locked && (isTimerDone(delta) || applyPendingEnvelope(keyMask)))
                                    || (!locked && threshold > 0 && idleTime > threshold)
                                    || (keyMask & 0x100020L) != 0L) {
                                switch (kind) {
                                    case 65536:
                                        if (flagged) {
                                            setMode(1024, 25);
                                        } else if (stateFlags[9] == 0) {
                                            if (countTowers() == 0) {
                                                setMode(1024, 120);
                                            } else {
                                                setMode(1024, 160);
                                            }
                                        } else {
                                            setMode(1024, 25);
                                        }
                                        break;
                                    case 65537:
                                        if (countTowers() != 0) {
                                            setMode(1024, 35);
                                        } else {
                                            setMode(1024, 55);
                                        }
                                        break;
                                    case 65538:
                                        if (flagged) {
                                            setMode(1024, 50);
                                        } else {
                                            setMode(1024, 115);
                                        }
                                        break;
                                    case 65540:
                                        if (autoMode != 0) {
                                            setMode(1024, 165);
                                        } else {
                                            setMode(1024, 20);
                                        }
                                        break;
                                    default:
                                        // Templates are 5 ints wide, so a kind is turned into a
                                        // base index by multiplying by 5. For example, kind 7
                                        // opens the record at flagTable[35].
                                        setMode(1024, kind * 5);
                                        break;
                                }

                            }
                        } else {
                            switch (threshold) {
                                case -1:
                                    if (spendStock(keyMask, 10)) {
                                        setMode(1024, kind * 5);
                                    }
                                    break;
                                case -2:
                                    if (spendStock(keyMask, 11)) {
                                        setMode(1024, kind * 5);
                                    }
                                    break;
                            }
                        }
                    }
                }
                break;
        }
        updateTurretFlags();
        updateMonsterBehaviour();
        updateObjects();
        updateEntityStates(delta, padState, keyMask);
        updateViewport(padState);
        updateParticles();
        updateEffect();
    }

    /**
     * Set when the template first shows the stock, so the per-step amount is a tenth of the
     * starting value.
     */
    private static void setCost(int index) {
        power = stateFlags[index] / 10;
    }

    /**
     * A key press banks the whole stock at once and ends. Otherwise, counter values 11 to 19 move
     * power per step and value 20 moves the remainder, so nothing is lost to rounding. For
     * example, a stock of 250 gives power 25: nine steps move 225, then the last 25 goes at 20.
     * The method reports done only after 20.
     */
    private static boolean spendStock(long pressed, int index) {
        boolean spent = false;
        if (pressed != 0) {
            bestLevel += stateFlags[index];
            stateFlags[index] = 0;
            spent = true;
        } else if (frameCounter2 > 10 && frameCounter2 < 20) {
            bestLevel += power;
            stateFlags[index] -= power;
        } else if (frameCounter2 == 20) {
            bestLevel += stateFlags[index];
            stateFlags[index] = 0;
        } else if (frameCounter2 > 20) {
            spent = true;
        }
        return spent;
    }

    /**
     * A target of -1 keeps the previous target. The request is carried out by applyRequests on the
     * next playing frame.
     */
    private static void requestAction(int target, boolean fire) {
        if (target != -1) {
            stateFlags[7] = target;
        }
        if (fire) {
            stateFlags[0] |= 0x400;
            // This sets phase directly, without the resets that setMode performs.
            if (target == 1) {
                phase = 128;
            }
        }
    }

    private void applyRequests() {
        if ((stateFlags[0] & 0x400) != 0) {
            switch (stateFlags[7]) {
                case 2:
                    for (int idx = 0; idx < boxes.length; idx += 22) {
                        if ((boxes[idx + 0] & 1) != 0) {
                            boxes[idx + 0] |= 4;
                            boxes[idx + 4] = 66;
                            boxes[idx + 5] = 256;
                        }
                    }
                    break;
                case 4:
                    for (int idx = 0; idx < boxes.length; idx += 22) {
                        if ((boxes[idx + 0] & 1) != 0) {
                            boxes[idx + 0] |= 8;
                            boxes[idx + 4] = 20;
                            boxes[idx + 5] = 256;
                            hazardSeq++;
                        }
                    }
                    break;
                case 8:
                    if (bossSlots != null && bossSlots.length > 0) {
                        activeCount = -(bossSlots[2] / 12);
                    }
                    break;
                case 16:
                    if (bossSlots != null && bossSlots.length > 0) {
                        bossSlots[0] |= 4;
                        bossSlots[3] = 0;
                    }
                    break;
                case 32:
                    for (int idx = 0; idx < effects.length; idx += 16) {
                        effects[idx + 0] &= ~1;
                    }
                    break;
                case 64:
                    for (int idx = 0; idx < effectPool.length; idx += 6) {
                        if ((effectPool[idx + 0] & 1) != 0) {
                            applyEffectAction(idx);
                        }
                    }
                    break;
                case 128:
                    setMode(16, 0);
                    break;
            }
            // Cleared after dispatch, so each request acts once.
            stateFlags[0] &= ~0x400;
        }
    }

    private void playTone(int tone) {
        startEnvelope(bitMasks, 0, tone);
    }

    /**
     * The argument is ignored. This polls the fade of envelope slot 0 in bitMasks, the same slot
     * that playTone starts, so a timed stage lasts as long as the tone started by setMode.
     */
    private boolean isTimerDone(long now) {
        return stepEnvelopeFade(bitMasks, 0);
    }
}
