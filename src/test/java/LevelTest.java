/*
 * Plays level 1 through the Emu harness and then tests the rules it rests on, with tests run in
 * name order on one shared game. a_ to f_ follow on from one another: f_ begins on the level
 * select at level 2, where e_ leaves it. g_ to k_ each restart level 1 with fresh before changing
 * fields or calling game methods inside locked, which holds the Emu.canvas() monitor so several
 * writes and calls act as one step. l_ calls finishLevel directly under the lock. The helpers wrap
 * field reads (piece, sf, phase), polling waits (spawned, drop, dialogWaits) and text lookups
 * (text, shows).
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing a level: level 1 from the level select, the falling piece, the creature, win and lose
 * with their records (a_ to f_, one per job, in play order), then the rules they rest on.
 * Level 1 (make_res.py): base squares in row 0 and a path in row 1, columns 1-9, with a gap at
 * (1, 5); the creature at column line 2, the weapon at (1, 4), the monster at (1, 8), the goal
 * at node (1, 9); a platform under row line 3, columns 10-13.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /**
     * Positions are in units of 3072 per cell, and board indexes are row * 14 + column: GAP is (1,
     * 5), GOAL (1, 9) and LEDGE (3, 11). LEVEL is the Emu.flags() value while a level is running.
     */
    static final int CELL = 3072, GAP = 14 + 5, GOAL = 14 + 9, LEDGE = 3 * 14 + 11, LEVEL = 0x20003000;
    /**
     * Set by d_ to the two result counts it sums.
     */
    static int total;

    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
    }

    /**
     * Returns whatever the check returns.
     */
    static Object locked(Emu.Check c) throws Exception {
        synchronized (Emu.canvas()) {
            return c.ok();
        }
    }

    static int[] piece() throws Exception {
        return Emu.ints("currentPiece");
    }

    static int[] sf() throws Exception {
        return Emu.ints("stateFlags");
    }

    static boolean full(int cell) throws Exception {
        // Passes the cell's whole value to the game's isFullSquare.
        return (Boolean) Emu.call("isFullSquare", Emu.ints("boardGrid")[cell]);
    }

    static int phase() throws Exception {
        return Emu.i("phase");
    }

    /** Waits for a new piece of kind k near the top of the screen. */
    static void spawned(int k) throws Exception {
        // A piece counts as new when bit 0 of piece[0] is set, the low 16 bits of piece[6] equal
        // k, and piece[2] is more than 150 * 256 = 38400 past cameraX.
        Emu.waitFor("piece " + k, () -> (piece()[0] & 1) != 0 && (piece()[6] & 0xffff) == k
            && piece()[2] > Emu.i("cameraX") + 150 * 256, 10000);
    }

    /** Holds Down in short steps until the board cell has the value. */
    static void drop(int cell, int value) throws Exception {
        long end = System.currentTimeMillis() + 6000;
        // Compares only the low byte of the cell and gives up after 6 s, so a piece that misses
        // the cell fails the assertion below with the cell named.
        while ((Emu.ints("boardGrid")[cell] & 0xff) != value && System.currentTimeMillis() < end) {
            Emu.hold(Emu.DOWN, 150);
        }
        assertEquals("landed in " + cell, value, Emu.ints("boardGrid")[cell] & 0xff);
    }

    /** Text slot s shows text id (spaces at line ends are laid out as '|'). */
    static void shows(int s, String text) throws Exception {
        char[][] t = (char[][]) Emu.get("textLines");
        // In the expected text '~' stands for a space, so trailing spaces can be written.
        assertEquals(text.replace('~', ' '), new String(t[s]).replace('|', ' '));
    }

    static String text(int id) throws Exception {
        return (String) Emu.call("util.getString", id);
    }

    /** A dialog waits for 5 (shown, not one that lets play go on). */
    static boolean dialogWaits() throws Exception {
        int k = Emu.i("currentIndex");
        // A negative currentIndex means no dialog. The entry must have bit 0x20 set and bit
        // 0x40000000 clear.
        return phase() == 32 && k >= 0 && (Emu.ints("bonusData")[k] & 0x40000020) == 0x20;
    }

    /** Level 1 from the start, hints off: restarted from the pause menu, or from the level select. */
    static void fresh() throws Exception {
        Emu.call("util.setOption", 5, 0);
        // During a level, Soft-right opens menu 168, whose item 2 restarts the level; on the level
        // select, setting currentLevel to 0 picks level 1.
        if (Emu.flags() == LEVEL) {
            Emu.press(Emu.SOFT_RIGHT);
            Emu.waitMenu(168);
            Emu.select(2);
        } else {
            Emu.set("currentLevel", 0);
        }
        Emu.press(Emu.FIRE);
        // Level start can take a while, so the wait for the intro (phase 64) allows 15 s.
        Emu.waitFor("intro", () -> Emu.flags() == LEVEL && phase() == 64, 15000);
        Emu.play();
        // The first piece of level 1 is kind 0.
        spawned(0);
    }

    // ---- the jobs ----

    @Test
    public void a_playOpensLevelOneAndAKeyStartsIt() throws Exception {
        // Level select, menu 28.
        Emu.open(0, 28);
        assertEquals(0, Emu.i("currentLevel"));
        assertEquals(1020, Emu.ints("buttonIds")[4]);
        Emu.press(Emu.FIRE);
        Emu.waitFor("intro", () -> Emu.flags() == LEVEL && phase() == 64, 15000);
        // The title is text 1055 with %N replaced by the level number.
        shows(1, text(1055).replace("%N", "1"));
        shows(2, text(1103));
        shows(3, text(1074));
        assertNull("music is off: no player", ((Object[]) Emu.get("players"))[0]);
        // The gap at (1, 5) is open between full squares, and the goal cell is full.
        assertTrue(full(GAP - 1) && full(GAP + 1) && !full(GAP) && full(GOAL));
        // Without a key the intro stays on phase 64.
        Thread.sleep(600);
        assertEquals("the intro waits", 64, phase());
        while (phase() == 64) {
            Emu.press('5');
        }
        // The level's first dialog, index 0, waits for 5 before the first piece comes.
        Emu.waitFor("the hint", () -> dialogWaits() && Emu.i("currentIndex") == 0, 3000);
        shows(0, text(1190));
        Emu.press('5');
        spawned(0);
        assertEquals(128, phase());
    }

    @Test
    public void a_theFrameInPlayPaintsTheWholeScreen() throws Exception {
        // The test treats magenta 0xFF00FF as unpainted: it fills the image with it, paints one
        // frame under the lock and counts pixels still that colour.
        Image img = Image.createImage(176, 220);
        Graphics g = img.getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, 176, 220);
        locked(() -> {
            Emu.call("paint", g);
            return true;
        });
        int[] px = new int[176 * 220];
        img.getRGB(px, 0, 176, 0, 0, 176, 220);
        int left = 0;
        for (int p : px) {
            left += (p & 0xFFFFFF) == 0xFF00FF ? 1 : 0;
        }
        assertEquals("pixels left unpainted", 0, left);
    }

    @Test
    public void b_thePieceMovesRotatesDropsAndLands() throws Exception {
        // piece[1] / CELL is the column and piece[8] the rotation frame.
        assertEquals("spawn column", 6, piece()[1] / CELL);
        Emu.press(Emu.LEFT);
        assertEquals(5, piece()[1] / CELL);
        // Six Rights go from column 5 to 11.
        Emu.press(Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT, Emu.RIGHT);
        assertEquals(11, piece()[1] / CELL);
        // Up and 5 each turn the piece one step, from 0 to 1 and then 2.
        Emu.press(Emu.UP);
        assertEquals(1, piece()[8]);
        Emu.press('5');
        assertEquals(2, piece()[8]);
        int y = piece()[2];
        Thread.sleep(400);
        // Fall over 400 ms with no key; holding Down for the same time must cover more than twice
        // that.
        int plain = y - piece()[2];
        y = piece()[2];
        Emu.hold(Emu.DOWN, 400);
        assertTrue("Down drops faster", y - piece()[2] > 2 * plain);
        // Lands the piece on the platform, leaving 0x13 in the ledge cell.
        drop(LEDGE, 0x13);
        // the two halves of the sequence fill the gap
        for (int rot : new int[] {0, 2}) {
            spawned(1);
            assertEquals(rot, piece()[8]);
            Emu.press(Emu.LEFT);
            // The rotation-0 half leaves 1 in the gap, and the rotation-2 half completes it to
            // 0x31.
            drop(GAP, rot == 0 ? 1 : 0x31);
        }
        assertTrue(full(GAP));
    }

    @Test
    public void c_theCreatureWalksThePathToTheGoal() throws Exception {
        List<Integer> cols = new ArrayList<Integer>();
        int[] path = null;
        long end = System.currentTimeMillis() + 25000;
        // sf()[9] turns nonzero once the creature is saved; the loop polls every 40 ms for up to
        // 25 s.
        while (sf()[9] == 0 && System.currentTimeMillis() < end) {
            int[] b = Emu.ints("boxes");
            if (b[6] == 8 && path == null) {
                // The path is copied once, when the creature first walks (b[6] == 8).
                path = ((int[][]) Emu.get("creaturePaths"))[0].clone();
            }
            // Records each new column the walking creature reaches, keeping its y at 0.
            if (b[6] == 8 && (cols.isEmpty() || cols.get(cols.size() - 1) != b[1] / CELL)) {
                cols.add(b[1] / CELL);
                assertEquals("walks in front of row 1", 0, b[2]);
            }
            // Any waiting dialog is answered so that play goes on.
            if (dialogWaits()) {
                Emu.press('5');
            }
            Thread.sleep(40);
        }
        assertEquals("saved", 1, sf()[9]);
        int n = 0;
        // The path ends with -1; n becomes the index of its last node.
        while (path[n + 1] != -1) {
            n++;
        }
        assertEquals("the drawn path ends at the goal", GOAL, path[n]);
        for (int k = 1; k <= n; k++) {
            assertEquals("along row 1", path[k - 1] + 1, path[k]);
        }
        // Columns must strictly rise: the creature never turns back.
        for (int k = 1; k < cols.size(); k++) {
            assertTrue(cols.toString(), cols.get(k) > cols.get(k - 1));
        }
        assertTrue(cols.toString(), cols.contains(8));
        // Mask 9 on the weapon: 8 set and bit 1 clear.
        assertEquals("the weapon taken", 8, Emu.ints("effectPool")[0] & 9);
        assertEquals("the monster knocked into the flood", 0, Emu.ints("effects")[0] & 1);
        // With mask 0x3a, a win gives 0x12 (bits 0x2 and 0x10), where i_'s loss gives 0xa.
        assertEquals(0x12, sf()[0] & 0x3a);
        Emu.waitFor("level over", () -> phase() >= 256, 2000);
    }

    @Test
    public void d_aWinIsCountedRecordedAndUnlocksTheNextLevel() throws Exception {
        Emu.waitFor("results", () -> phase() == 512, 3000);
        // The result screen (phase 512) holds two counts in sf()[10] and sf()[11].
        total = sf()[10] + sf()[11];
        // Whole seconds with the fraction dropped: 30500 ms gives 30.
        int seconds = (int) ((Long) Emu.get("elapsedMillis") / 1000);
        assertTrue(sf()[10] > 0 && sf()[11] > 0);
        Emu.waitFor("outcome", () -> phase() == 1024 && Emu.i("baseIndex") == 5, 3000);
        shows(7, text(1065));
        // Counting ends at baseIndex 15 with both counts moved into levelScore.
        Emu.waitFor("paid out", () -> Emu.i("baseIndex") == 15, 6000);
        assertEquals(total, Emu.i("levelScore"));
        assertEquals(0, sf()[10] + sf()[11]);
        // The screen stays at 15 until 5 is pressed.
        Thread.sleep(500);
        assertEquals("waits for 5", 15, Emu.i("baseIndex"));
        Emu.press('5');
        Emu.waitMenu(8);
        // Each level has two record ints, value then seconds, so level 1 uses 0 and 1.
        assertEquals(total, Emu.ints("levelRecords")[0]);
        assertEquals(seconds, Emu.ints("levelRecords")[1]);
        assertEquals(3, Emu.i("doneMaskLow"));
        // initials A, B, C: the wheel starts on '.', Right turns it on, 5 keeps the letter and
        // takes it on to the next place; after the third the time's places are filled alike
        for (int k = 0; k < 3; k++) {
            Emu.press(Emu.RIGHT, Emu.FIRE);
        }
        assertEquals(5, Emu.i("initialsCursor"));
        Emu.press(Emu.FIRE);
        Emu.waitMenu(28);
        assertEquals("ABCABC", initials(0));
        // effectState holds the new level in its high half and the won level in its low half: a
        // win on level 1 gives 1 << 16 | 0. After the slide it becomes -65536, with -1 in the high
        // half and 0 in the low half.
        assertEquals("the unlock animation", 1, Emu.i("effectState") >> 16);
        Emu.waitFor("slides to level 2", () -> Emu.i("currentLevel") == 1 && Emu.i("effectState") == -65536, 3000);
        assertFalse((Boolean) Emu.call("isLevelLocked", 1));
        // saved: a new start shows the record and the unlocked level
        Emu.restart(false);
        Emu.open(0, 28);
        assertEquals("saved with the level played", 0, Emu.i("currentLevel"));
        assertEquals(total, Emu.ints("levelRecords")[0]);
        assertEquals(seconds, Emu.ints("levelRecords")[1]);
        assertEquals("ABCABC", initials(0));
        assertFalse((Boolean) Emu.call("isLevelLocked", 1));
        // Moves to level 2 for e_.
        Emu.press(Emu.RIGHT);
    }

    static String initials(int level) throws Exception {
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < 6; k++) {
            // Each level has six initials cells, from level * 6 to level * 6 + 5.
            s.append((char) (Character) Emu.call("getCellChar", level * 6 + k));
        }
        return s.toString();
    }

    @Test
    public void e_aToppedOutLevelIsLostAndStoresNothing() throws Exception {
        // Copies taken so the loss can be shown to change neither records nor initials.
        int[] records = Emu.ints("levelRecords").clone();
        byte[] codes = ((byte[]) Emu.get("recordInitials")).clone();
        assertEquals(1, Emu.i("currentLevel"));
        Emu.press(Emu.FIRE);
        Emu.waitFor("intro", () -> Emu.flags() == LEVEL && phase() == 64, 15000);
        while (phase() == 64) {
            Emu.press('5');
        }
        Emu.waitFor("the hint", () -> dialogWaits(), 3000);
        Emu.press('5');
        spawned(0);
        Emu.press(Emu.LEFT, Emu.LEFT, Emu.LEFT);
        // a column of squares from the path up past the spawn row
        locked(() -> {
            // A column of full squares at the spawn column 6, rows 2-21, leaves the next piece no
            // room to appear.
            for (int r = 2; r < 22; r++) {
                Emu.ints("boardGrid")[r * 14 + 6] = 0x31;
            }
            return true;
        });
        Emu.hold(Emu.DOWN, 1500);
        Emu.waitFor("topped out", () -> (sf()[0] & 6) == 6, 5000);
        Emu.waitFor("outcome", () -> phase() == 1024 && Emu.i("baseIndex") == 5, 5000);
        // Text 1059 is the outcome shown after a loss.
        shows(7, text(1059));
        Emu.waitFor("the end screen", () -> Emu.i("baseIndex") == 15, 6000);
        Emu.press('5');
        Emu.waitMenu(28);
        assertArrayEquals(records, Emu.ints("levelRecords"));
        assertArrayEquals(codes, (byte[]) Emu.get("recordInitials"));
        assertEquals(3, Emu.i("doneMaskLow"));
        assertEquals(1, Emu.i("currentLevel"));
    }

    @Test
    public void f_theLevelSelectBrowsesCardsLocksAndRecords() throws Exception {
        // Index 2, level 3, is still locked.
        Emu.press(Emu.RIGHT);
        assertEquals(2, Emu.i("currentLevel"));
        assertTrue((Boolean) Emu.call("isLevelLocked", 2));
        Emu.waitFor("no Play", () -> Emu.ints("buttonIds")[4] != 1020, 1000);
        Emu.press(Emu.FIRE);
        Thread.sleep(500);
        // Fire on a locked level leaves the level-select flags unchanged.
        assertEquals("a locked level cannot be played", 0x2000201c, Emu.flags());
        // cards: open levels 1 and 2 show their level, locked 3 and 4 the world card and the lock
        assertEquals("[0, 1, -1, -1, -1]", Arrays.toString(Emu.ints("renderedTiles")));
        Emu.press(Emu.LEFT, Emu.LEFT);
        assertEquals(0, Emu.i("currentLevel"));
        Emu.waitFor("Play", () -> Emu.ints("buttonIds")[4] == 1020, 1000);
        int t = Emu.ints("levelRecords")[1];
        // Seconds shown as mm:ss: 75 gives "01:15".
        String time = String.format("%02d:%02d", t / 60, t % 60);
        Emu.waitFor("its best time drawn", () -> new String((char[]) Emu.get("glyphs")).startsWith(time), 1000);
        Emu.press(Emu.LEFT);
        // Left from level 1 wraps to index 55.
        assertEquals("wraps to level 56, open from the start", 55, Emu.i("currentLevel"));
        assertFalse((Boolean) Emu.call("isLevelLocked", 55));
        Emu.waitFor("no time yet", () -> new String((char[]) Emu.get("glyphs")).startsWith("00:00"), 1000);
    }

    // ---- the rules ----

    static boolean probe(int[] p, int col, int row) throws Exception {
        // Tests the piece's current frame at a cell position given in whole cells; true means it
        // would collide.
        return (Boolean) Emu.call("probeCollision", p, 0, col * CELL, row * CELL, Emu.ints("barTable"), false);
    }

    @Test
    public void g_aPieceCollidesWithHalvesPlatformsFloorAndWalls() throws Exception {
        fresh();
        locked(() -> {
            int[] b = Emu.ints("boardGrid"), p = piece();
            // A lone half (value 1) in the gap, against which only the matching half fits.
            b[GAP] = 1;
            Emu.call("setObjectFrame", p, 1, 2);
            assertFalse("the matching half fits", probe(p, 5, 1));
            p[8] = 0;
            assertTrue("the same half does not", probe(p, 5, 1));
            Emu.call("setObjectFrame", p, 0, 0);
            // Column 4 of row 1 is a full square.
            assertTrue(probe(p, 4, 1));
            // The platform blocks at row 2 but not at row 3; row -1 is the floor and column 14 is
            // past the 14-wide board.
            assertTrue("platform", probe(p, 11, 2));
            assertFalse(probe(p, 11, 3));
            assertTrue("floor", probe(p, 12, -1));
            assertTrue("wall", probe(p, 14, 5));
            assertFalse(probe(p, 12, 0));
            // Up turns a half in place, unless it would overlap the half beside it
            Emu.call("setObjectFrame", p, 1, 2);
            // Puts the half on the gap, in frame 2, with both p[2] and p[3] at row 1 before
            // sending the key mask 0x40000.
            p[1] = 5 * CELL;
            p[2] = p[3] = CELL;
            Emu.call("updateInput", 0L, 0x40000L);
            assertEquals("refused", 2, p[8]);
            // With the gap cleared, the same turn goes from frame 2 to 3.
            b[GAP] = 0;
            Emu.call("updateInput", 0L, 0x40000L);
            assertEquals(3, p[8]);
            return true;
        });
    }

    @Test
    public void h_halvesMakeSquaresAndAGroupWithoutSupportFalls() throws Exception {
        // Pairs of a cell value and whether it is a full square: 0x13, 0x31, 0x24 and 0x42 are
        // full, and 0x12, 0x14, 0x11, 3 and 0x30 are not.
        int[][] cells = {{0x13, 1}, {0x31, 1}, {0x24, 1}, {0x42, 1}, {0x12, 0}, {0x14, 0}, {0x11, 0}, {3, 0}, {0x30, 0}};
        for (int[] c : cells) {
            assertEquals(Integer.toHexString(c[0]), c[1] == 1, Emu.call("isFullSquare", c[0]));
        }
        fresh();
        // floating is (6, 12), over the platform; onPath is (2, 3), resting on the path row below
        // it.
        int floating = 6 * 14 + 12, onPath = 2 * 14 + 3;
        locked(() -> {
            int[] b = Emu.ints("boardGrid");
            b[floating] = 0x31;
            b[onPath] = 0x31;
            // The square with nothing under it leaves the grid and becomes the active falling
            // block.
            Emu.call("findBlockPlacement");
            assertEquals("lifted", 0, b[floating]);
            assertEquals(1, Emu.ints("activeBlock")[0] & 1);
            return true;
        });
        // It falls onto the platform at (3, 12).
        Emu.waitFor("landed on the platform", () -> full(LEDGE + 1) && (Emu.ints("activeBlock")[0] & 1) == 0, 5000);
        assertTrue("a square joined to the base stays", full(onPath));
    }

    @Test
    public void i_aCreatureWaitsForAPathFallsIsSavedOnlyAtAFullGoalAndDrowns() throws Exception {
        fresh();
        int[] b = Emu.ints("boxes");
        Thread.sleep(400);
        // While the gap is open, planning finds no path and leaves -1 in the first node.
        assertEquals("no path with the gap open", -1, ((int[][]) Emu.get("creaturePaths"))[0][0]);
        assertEquals(2 * CELL, b[1]);
        locked(() -> {
            // of a far goal down to the left and a near one to the right, the near one is the target
            int[] goals = Emu.ints("boardCells");
            int target = b[14];
            // Two four-int goal entries; with these, planning sets b[14] to 4, the offset of the
            // second entry, which is the near one by the comment above. The saved table and b[14]
            // are put back afterwards.
            Emu.set("boardCells", new int[] {1, 0, 0, 0, 1, 3 * CELL, 0, 0});
            Emu.call("planCreaturePath", 0, false);
            assertEquals(4, b[14]);
            Emu.set("boardCells", goals);
            b[14] = target;
            // the camera follows a creature on the board's top row
            b[2] = 83 * CELL;
            Emu.call("updateViewport", 0L);
            b[2] = 0;
            return true;
        });
        locked(() -> {
            // Clears the monster so nothing but the fall acts on the creature.
            Emu.ints("effects")[0] = 0;
            b[1] = 12 * CELL;
            b[2] = 6 * CELL;
            return true;
        });
        // State 15 while falling, then 0 once it rests at y = 3 cells on the platform.
        Emu.waitFor("falling", () -> b[6] == 15, 1000);
        Emu.waitFor("on the platform", () -> b[6] == 0 && b[2] == 3 * CELL, 3000);
        locked(() -> {
            // Breaking the square beside the goal clears bit 4 of the goal's flags and leaves
            // 0x20.
            Emu.ints("boardGrid")[GOAL - 1] = 0;
            return true;
        });
        Emu.waitFor("goal not ready", () -> (Emu.ints("boardCells")[0] & 0x24) == 0x20, 1000);
        locked(() -> {
            // Standing on the goal does not save the creature while the goal is not ready.
            b[1] = 9 * CELL;
            b[2] = 0;
            return true;
        });
        Thread.sleep(300);
        assertEquals("not saved", 0, sf()[9]);
        locked(() -> {
            // Raises the flood to two cells and one unit, above the creature at y 0.
            Emu.ints("floodRecord")[2] = 2 * CELL + 1;
            return true;
        });
        // Drowning sets bit 0x100 of b[0] and state 14.
        Emu.waitFor("drowned", () -> (b[0] & 0x100) != 0 && b[6] == 14, 1000);
        assertEquals("lost", 0xa, sf()[0] & 0x3e);
        Emu.waitFor("level over", () -> phase() >= 256, 1000);
    }

    @Test
    public void j_theFloodRisesAfterItsDelayAndWarns() throws Exception {
        fresh();
        int[] w = Emu.ints("floodRecord");
        locked(() -> {
            // Sets floodRecord[4] to 256 before the flood starts.
            w[4] = 256;
            return true;
        });
        // The flood starts two cells below 0.
        assertEquals(-2 * CELL, w[2]);
        Emu.waitFor("rising", () -> (w[0] & 1) != 0, 3000);
        assertTrue((Long) Emu.get("elapsedMillis") > 1000);
        // The warning is dialog 7, with text 1191.
        Emu.waitFor("the warning", () -> dialogWaits() && Emu.i("currentIndex") == 7, 1000);
        shows(0, text(1191));
        assertEquals("the flood blinks", 2, w[0] & 2);
        long t = (Long) Emu.get("elapsedMillis");
        int y = w[2];
        Thread.sleep(300);
        // While the dialog waits, neither the clock nor the flood moves.
        assertEquals("play waits", t, Emu.get("elapsedMillis"));
        assertEquals(y, w[2]);
        Emu.press('5');
        Emu.waitFor("play", () -> phase() == 128, 2000);
        assertEquals(0, w[0] & 2);
        locked(() -> {
            int y0 = w[2];
            for (int k = 0; k < 20; k++) {
                // Twenty updates of 50 ms each, made straight from the test thread.
                Emu.call("updateFlood", 50L);
            }
            // speed 32 is 32 * 307 >> 8 = 38 (8.8 cells a second): 38 * 12 * 50 / 1000 per update
            assertEquals(20 * 22, w[2] - y0);
            return true;
        });
    }

    /** A script that sets bit 0x10000 << n of stateFlags[0] when its condition words hold. */
    static int[] script(int flags, int n, int... cond) {
        // Layout: flags, condition count, 5, the condition words, then the five action words that
        // set the bit; the length is 8 plus the number of condition words.
        int[] r = Arrays.copyOf(new int[] {flags, cond.length, 5}, 8 + cond.length);
        System.arraycopy(cond, 0, r, 3, cond.length);
        System.arraycopy(new int[] {512, 9 << 16, 0, 0x10000 << n, 0}, 0, r, 3 + cond.length, 5);
        return r;
    }

    @Test
    public void k_scriptConditionsAndActions() throws Exception {
        // S and W are the targets that the conditions and actions name.
        int S = 9 << 16, W = 15 << 16;
        int[][] list = {
            script(3, 0, 4, S, 0, 0x4000, 0x4000),           // mask test, one-shot
            script(1, 1, 8, S, 10, 777, 0),                  // ==
            script(1, 2, 16, S, 10, 777, 0),                 // > (no)
            script(1, 3, 32, S, 10, 778, 0),                 // <
            script(1, 4, 64, S, 10, 777, 0),                 // >=
            script(1, 5, 128, S, 10, 776, 0),                // <= (no)
            script(1, 6, 8 | 0x4000 | 0x1000, W, 1, 0, -512),   // a pair, in file units
            script(1, 7, 8, S, 10, 0, 0, 8, S, 10, 777, 0, 2),  // false OR true
            script(1, 8, 8, S, 10, 777, 0, 8, S, 10, 0, 0, 1),  // true AND false (no)
            script(1, 11, 8, S, 10, 777, 0, 8, S, 10, 0, 0, 8, S, 10, 777, 0, 2, 1),  // true AND (false OR true)
            script(1, 9),                                    // no condition (no)
            script(0, 10, 4, S, 0, 0, 0),                    // disabled (no)
            {1, 5, 10, 4, S, 0, 0, 0, 256 | 0x4000 | 0x1000, W, 1, 256, -256, 1024, 5 << 16 | 1, 0, 0, 0},
        };
        int[] all = new int[0];
        // All entries are concatenated into one flat table.
        for (int[] r : list) {
            all = Arrays.copyOf(all, all.length + r.length);
            System.arraycopy(r, 0, all, all.length - r.length, r.length);
        }
        int[] table = all;
        fresh();
        locked(() -> {
            // 777 is the value that the conditions on S at 10 compare against.
            sf()[10] = 777;
            Emu.set("listTable", table);
            ((int[][]) Emu.get("levelBlocks"))[14] = table;
            Emu.call("runScript");
            // Bits for entries 0, 1, 3, 4, 6, 7 and 11 only, as 0x10000 << n.
            assertEquals(Integer.toHexString(sf()[0]), 0x10000 | 0x2 << 16 | 0x8 << 16 | 0x10 << 16 | 0x40 << 16 | 0x80 << 16 | 0x800 << 16,
                sf()[0] & 0xfff0000);
            // The one-shot entry's flags go from 3 to 2 after it fires, and the plain entry keeps
            // 1.
            assertEquals("one-shot", 2, table[0]);
            assertEquals(1, table[list[0].length]);
            int[] w = Emu.ints("floodRecord");
            // File units scale by 12 here: 256 gives CELL and -256 gives -CELL.
            assertEquals(CELL, w[1]);
            assertEquals(-CELL, w[2]);
            assertEquals("the dialog it names", 7, Emu.i("currentIndex"));
            assertEquals(32, phase());
            // a dialog flagged for hints shows only with the hints option on
            Emu.call("activateEntity", 0);
            assertEquals(-1, Emu.i("currentIndex"));
            assertEquals(128, phase());
            Emu.call("util.setOption", 5, 1);
            Emu.call("activateEntity", 0);
            assertEquals(0, Emu.i("currentIndex"));
            assertEquals(32, phase());
            return true;
        });
    }

    static void win(int level, int value, long ms) throws Exception {
        // Fills in the level, score and time, then finishes the level as a win.
        Emu.set("currentLevel", level);
        Emu.set("levelScore", value);
        Emu.set("elapsedMillis", ms);
        Emu.call("finishLevel", true);
    }

    @Test
    public void l_aWinKeepsTheBetterValueAndTimeAndOpensLevels() throws Exception {
        locked(() -> {
            int[] pv = Emu.ints("levelRecords");
            // Level 20 keeps its record at 40 and 41, and 30500 ms gives 30 s. changeFlags 3 means
            // both value and time improved.
            win(20, 500, 30500);
            assertEquals(500, pv[40]);
            assertEquals(30, pv[41]);
            assertEquals(3, Emu.i("changeFlags"));
            assertFalse((Boolean) Emu.call("isLevelLocked", 21));
            assertEquals(21 << 16 | 20, Emu.i("effectState"));
            // A lower value keeps 500, and the shorter 20 s replaces 30, so only bit 2 is set.
            win(20, 400, 20000);
            assertEquals(500, pv[40]);
            assertEquals("shorter is better", 20, pv[41]);
            assertEquals(2, Emu.i("changeFlags"));
            // levels 51-55 rank the longer time better
            win(52, 0, 40000);
            win(52, 0, 50000);
            // Index 52 * 2 + 1 = 105 keeps 50, the longest time; a shorter 30 changes nothing, so
            // changeFlags is 0.
            assertEquals(50, pv[105]);
            win(52, 0, 30000);
            assertEquals(50, pv[105]);
            assertEquals(0, Emu.i("changeFlags"));
            // the end of a world opens the next level and a bonus level
            assertTrue((Boolean) Emu.call("isLevelLocked", 54));
            // Winning index 9 opens both index 10 and index 54.
            win(9, 1, 1000);
            assertFalse((Boolean) Emu.call("isLevelLocked", 10));
            assertFalse((Boolean) Emu.call("isLevelLocked", 54));
            return true;
        });
    }
}
