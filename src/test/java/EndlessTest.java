/*
 * Drives the endless level 56 (index 55) through the Emu harness, with tests run in name order so
 * each one starts where the last one left the game. a_ starts the level from the level select, b_
 * and c_ keep playing it, d_ tops it out and returns to the level select, and e_ starts it again
 * to lose it to the flood. Field writes that must land together are made in locked, under the
 * monitor of Emu.canvas(). Waits poll named fields with timeouts rather than counting frames.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The endless levels 51-55: scrolling, spawning, levelling up, the longer time kept. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndlessTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
        // Option 5 at 0 keeps hint dialogs from interrupting play.
        Emu.call("util.setOption", 5, 0);
        // Start on the level select (menu 28), which a_ browses.
        Emu.open(0, 28);
    }

    static int[] sf() throws Exception {
        return Emu.ints("stateFlags");
    }

    /**
     * Runs the check holding the canvas monitor; its result is ignored.
     */
    static void locked(Emu.Check c) throws Exception {
        synchronized (Emu.canvas()) {
            c.ok();
        }
    }

    @Test
    public void a_levelFiftySixIsOpenAndEndless() throws Exception {
        // Left from level 1 wraps round to the last level, index 55.
        Emu.press(Emu.LEFT);
        Emu.waitFor("level 56", () -> Emu.i("currentLevel") == 55, 2000);
        // 1020 in button slot 4 is the Play button that an open level shows.
        assertEquals(1020, Emu.ints("buttonIds")[4]);
        Emu.press(Emu.FIRE);
        Emu.play();
        assertEquals(0x800, sf()[0] & 0x800);
        // The board is 14 columns wide (cells are row * 14 + column) and has 38 rows here.
        assertEquals(14 * 38, Emu.ints("boardGrid").length);
        // the pools spawn at their first places: a pickup 28160 and a monster 56320 up
        Emu.waitFor("spawns", () -> Emu.ints("effectPool")[2] == 28160 && Emu.ints("effects")[2] == 56320, 2000);
        assertEquals(1, Emu.ints("effectPool")[0] & 1);
    }

    @Test
    public void b_everyMinuteTheLevelGoesUpAtMostTenTimes() throws Exception {
        // floodRecord[3] should rise by 5 at each level up.
        int speed = Emu.ints("floodRecord")[3];
        // 100 ms before the one-minute mark, so the first level up comes almost at once.
        Emu.set("elapsedMillis", 59900L);
        Emu.waitFor("level 1", () -> Emu.i("level") == 1, 2000);
        assertEquals(speed + 5, Emu.ints("floodRecord")[3]);
        // 218: square 70 -> 40 %, half 30 -> 60 % over ten levels
        int[] odds = Emu.ints("blinkTable");
        // Each level moves both odds by 3 points: level 1 gives 70 - 3 = 67 and 30 + 3 = 33, and
        // level 10 gives 40 and 60.
        assertEquals(67, odds[3]);
        assertEquals(33, odds[5]);
        int[] bonus = Emu.ints("bonusData");
        assertEquals(1102, bonus[Emu.i("currentIndex") + 3]);
        // A level up shows a message (phase 32), and 5 returns to play (phase 128).
        Emu.waitFor("message", () -> Emu.i("phase") == 32, 2000);
        Emu.press('5');
        Emu.waitFor("play", () -> Emu.i("phase") == 128, 3000);
        // Level and time are set under the lock so no frame sees the new level with the old time;
        // the ten-minute mark then raises level 9 to 10.
        locked(() -> {
            Emu.set("level", 9);
            Emu.set("elapsedMillis", 599900L);
            return true;
        });
        Emu.waitFor("level 10", () -> Emu.i("level") == 10, 2000);
        assertEquals(40, Emu.ints("blinkTable")[3]);
        assertEquals(60, Emu.ints("blinkTable")[5]);
        Emu.waitFor("message", () -> Emu.i("phase") == 32, 2000);
        Emu.press('5');
        // At the eleventh minute the level stays at 10, the cap.
        Emu.set("elapsedMillis", 659900L);
        Thread.sleep(500);
        assertEquals(10, Emu.i("level"));
    }

    @Test
    public void c_theBoardScrollsAndPlatformsSlideIn() throws Exception {
        // the camera follows the lowest creature: one high up on a column at the left edge
        locked(() -> {
            // Fills column 0 in rows 0-21 with full squares (0x31) and puts the creature at x one
            // cell, y row 22, on top of that column.
            int[] b = Emu.ints("boxes"), board = Emu.ints("boardGrid");
            for (int r = 0; r < 22; r++) {
                board[r * 14] = 0x31;
            }
            b[1] = 3072;
            b[2] = 22 * 3072;
            return true;
        });
        Emu.waitFor("scroll", () -> Emu.i("boardLimit") > 0, 10000);
        // Scrolling shifts rows down by boardLimit / 3072, so the row that took in the empty row
        // 22 is now empty; after one row that is row 21.
        assertEquals(0, Emu.ints("boardGrid")[(22 - Emu.i("boardLimit") / 3072) * 14]);
        int[] p = Emu.ints("blockedAreas");
        // Bit 1 of blockedAreas[0] marks a platform, and bit 4 holds while it slides in; clearing
        // bit 4 means it is in place.
        Emu.waitFor("platform", () -> (p[0] & 1) != 0, 5000);
        assertEquals(4, p[0] & 4);
        Emu.waitFor("in place", () -> (p[0] & 4) == 0, 5000);
        Emu.waitFor("a creature from it", () -> (Emu.ints("boxes")[22] & 1) != 0, 2000);
        // The next creature record, 22 ints on, stands one cell to the right of the platform's
        // p[1].
        assertEquals(p[1] + 3072, Emu.ints("boxes")[23]);
    }

    @Test
    public void d_aToppedOutEndlessLevelKeepsItsTime() throws Exception {
        // 125400 ms is kept as 125 whole seconds.
        Emu.set("elapsedMillis", 125400L);
        locked(() -> {
            int[] board = Emu.ints("boardGrid");
            // Full squares in columns 4-9 of every row leave pieces no room, so the level tops
            // out.
            for (int k = 0; k < board.length; k++) {
                if (k % 14 >= 4 && k % 14 <= 9) {
                    board[k] = 0x31;
                }
            }
            return true;
        });
        // Bits 2 and 4 of stateFlags[0] together mark a top-out.
        Emu.waitFor("topped out", () -> (sf()[0] & 6) == 6, 10000);
        // Press 5 for as long as the level is still running.
        while (Emu.flags() == 0x20003000) {
            Emu.press('5');
        }
        Emu.waitMenu(8);
        // Level 56 keeps its time at index 55 * 2 + 1 = 111, and a topped-out run still stores its
        // 125 seconds.
        assertEquals(125, Emu.ints("levelRecords")[111]);
        // Bit 2 of changeFlags is the one LevelTest.l_ shows set for a better time.
        assertEquals(2, Emu.i("changeFlags") & 2);
    }

    @Test
    public void e_anEndlessRunEndsWhenItsLastCreatureDrowns() throws Exception {
        // Confirms the record screen left by d_ to get back to the level select.
        Emu.press(Emu.FIRE, Emu.FIRE, Emu.FIRE, Emu.FIRE);
        Emu.waitMenu(28);
        assertEquals(55, Emu.i("currentLevel"));
        Emu.press(Emu.FIRE);
        Emu.play();
        Emu.set("elapsedMillis", 200400L);
        locked(() -> {
            // The flood top goes two cells and one unit above the creature's y, as LevelTest.i_
            // does with a creature at 0.
            Emu.ints("floodRecord")[2] = Emu.ints("boxes")[2] + 2 * 3072 + 1;
            return true;
        });
        // 0xa (bits 2 and 8) marks a lost level.
        Emu.waitFor("lost", () -> (sf()[0] & 0xa) == 0xa, 3000);
        String over = (String) Emu.call("util.getString", 1072);
        Emu.waitFor("the outcome", () -> new String(((char[][]) Emu.get("textLines"))[7]).replace('|', ' ').equals(over), 8000);
        while (Emu.flags() == 0x20003000) {
            Emu.press('5');
        }
        Emu.waitMenu(8);
        // The drowned run still keeps its 200 seconds as the longer time.
        assertEquals(200, Emu.ints("levelRecords")[111]);
    }
}
