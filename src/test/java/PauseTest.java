/*
 * Drives one running game through the pause menu and its exits in a fixed name order, so each test
 * starts where the previous one stopped. The boot step opens a level and plays, and most tests
 * leave play going again. Test c leaves the pause menu open for d to pick from, and z ends the
 * program, so it must sort last. The helpers pause, saveAndQuit, resumed and piece wrap the waits
 * and snapshots the tests repeat, and quick-save checks go through the RSGAME store and
 * currentRecord[2].
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause menu (168), quick-save and continue, music, exit from the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot(true);
        // Emu.open(i, id) is used throughout as: pick item i, then wait for menu id.
        Emu.open(0, 28);
        Emu.press(Emu.FIRE);
        Emu.play();
    }

    /**
     * Opens the pause menu from play with the right soft key and blocks until menu 168 is up, so
     * callers must be in play and not already in a menu.
     */
    static void pause() throws Exception {
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitMenu(168);
    }

    /** Pause menu, Save & quit: the quick-save is written and the main menu shows. */
    static void saveAndQuit() throws Exception {
        pause();
        Emu.open(4, 140);
    }

    static void resumed() throws Exception {
        // A resumed level first comes back paused: the flags must reach 0x20003000 and isPaused
        // must turn true before key '5' lets play go on, which phase 128 confirms.
        Emu.waitFor("level", () -> Emu.flags() == 0x20003000, 15000);
        Emu.waitFor("paused", () -> (Boolean) Emu.call("isPaused"), 5000);
        Emu.press('5');
        Emu.waitFor("play", () -> Emu.i("phase") == 128, 2000);
    }

    static int[] piece() throws Exception {
        // Copies the current piece so later writes to the returned array cannot change the
        // snapshot; the tests compare only element 1.
        return ((int[]) Emu.get("currentPiece")).clone();
    }

    @Test
    public void a_musicLoopsInALevelAndStopsInMenus() throws Exception {
        // Music slot 0 must hold sound 129 before its Player is checked.
        Emu.waitFor("music", () -> ((short[]) Emu.get("playerSounds"))[0] == 129, 5000);
        Player music = ((Player[]) Emu.get("players"))[0];
        // A playsLeft of -1 is what the test name reads as looping without end.
        assertEquals(-1, Emu.i("playsLeft"));
        assertEquals(Player.STARTED, music.getState());
        pause();
        // Pausing stops the track, and a stopped MIDP Player is back in PREFETCHED, ready to start
        // again.
        assertEquals(Player.PREFETCHED, music.getState());
        Emu.select(0);
        Emu.press(Emu.FIRE);
        resumed();
    }

    @Test
    public void b_resumeReturnsWhereItWas() throws Exception {
        Thread.sleep(600);
        pause();
        long t = (Long) Emu.get("elapsedMillis");
        int[] p = piece();
        // FIRE on the pause menu continues the level, which comes back paused, so the clock can be
        // checked before play resumes.
        Emu.press(Emu.FIRE);
        Emu.waitFor("level", () -> Emu.flags() == 0x20003000, 15000);
        Emu.waitFor("paused", () -> (Boolean) Emu.call("isPaused"), 5000);
        assertEquals(p[1], piece()[1]);
        // The clock must stay at its paused value, and still hold it 300 ms later, until '5'
        // restarts play.
        assertEquals(t, Emu.get("elapsedMillis"));
        Thread.sleep(300);
        assertEquals(t, Emu.get("elapsedMillis"));
        Emu.press('5');
        Emu.waitFor("play", () -> Emu.i("phase") == 128, 2000);
    }

    @Test
    public void c_hidingPausesAndHelpAndOptionsReturnToPause() throws Exception {
        // Hiding and showing the canvas during play is enough to bring up the pause menu.
        Emu.call("hideNotify");
        Emu.call("showNotify");
        Emu.waitMenu(168);
        // Item 3 leads to menu 92, and the right soft key then walks through 100, 108 and 116 and
        // back to the pause menu, which keeps item 3 selected.
        Emu.open(3, 92);
        for (int id : new int[] {100, 108, 116}) {
            Emu.press(Emu.SOFT_RIGHT);
            Emu.waitMenu(id);
        }
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitMenu(168);
        assertEquals(3, Emu.i("selectedIndex"));
        // Item 1 opens menu 196, and choosing item 2 there must flip option 5, so 0 becomes 1 and
        // 1 becomes 0.
        Emu.open(1, 196);
        int hints = (Integer) Emu.call("util.getOption", 5);
        Emu.open(2, 196);
        assertEquals(1 - hints, Emu.call("util.getOption", 5));
        // Leaves the pause menu open for d, which picks from it without pausing again.
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitMenu(168);
    }

    @Test
    public void d_restartLevelStartsItAgain() throws Exception {
        // Item 2 restarts the level, which comes back in intro phase 64 with the clock at zero and
        // byteBuffer cleared.
        Emu.select(2);
        Emu.press(Emu.FIRE);
        Emu.waitFor("intro", () -> Emu.flags() == 0x20003000 && Emu.i("phase") == 64, 15000);
        assertEquals(0L, Emu.get("elapsedMillis"));
        assertNull(Emu.get("byteBuffer"));
        Emu.play();
    }

    @Test
    public void e_saveAndQuitThenContinue() throws Exception {
        Thread.sleep(500);
        pause();
        int[] p = piece();
        // After Save & quit, currentRecord[2] reads 6 and the RSGAME store exists; FIRE on the
        // main menu then continues with the same piece as before saving.
        Emu.open(4, 140);
        assertEquals(6, Emu.ints("currentRecord")[2]);
        assertNotNull(Emu.call("util.readStore", "RSGAME"));
        Emu.press(Emu.FIRE);
        resumed();
        assertEquals(p[1], piece()[1]);
    }

    @Test
    public void f_continueAfterTheProgramIsStartedAgain() throws Exception {
        saveAndQuit();
        // The quick-save must survive a full restart of the program, so currentRecord[2] still
        // reads 6 afterwards.
        Emu.restart(true);
        assertEquals(6, Emu.ints("currentRecord")[2]);
        Emu.press(Emu.FIRE);
        resumed();
    }

    @Test
    public void g_anotherLevelOverAQuickSaveAsksFirst() throws Exception {
        saveAndQuit();
        // Choosing another level while RSGAME exists brings up menu 12. The left soft key goes
        // back to 28 and keeps the save, while the right one starts the level and deletes the
        // save.
        Emu.open(1, 28);
        Emu.press(Emu.FIRE);
        Emu.waitMenu(12);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitMenu(28);
        assertNotNull(Emu.call("util.readStore", "RSGAME"));
        Emu.press(Emu.FIRE);
        Emu.waitMenu(12);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitFor("intro", () -> Emu.flags() == 0x20003000 && Emu.i("phase") == 64, 15000);
        assertNull(Emu.call("util.readStore", "RSGAME"));
        Emu.play();
    }

    @Test
    public void h_winningTheLastLevelOfAWorldShowsTheWorldMessage() throws Exception {
        saveAndQuit();
        // Sets bits 0 and 9 of doneMaskLow (value 513) and moves to level 9, the level whose win
        // should show the world message.
        Emu.set("doneMaskLow", 1 | 1 << 9);
        Emu.open(1, 28);
        Emu.set("currentLevel", 9);
        Emu.press(Emu.FIRE);
        Emu.waitMenu(12);
        Emu.press(Emu.SOFT_RIGHT);
        // Turns off option 5, the same one c toggled, before play starts.
        Emu.call("util.setOption", 5, 0);
        Emu.play();
        // After these keys the level must reach phase 512 or more. Then '5' is pressed until the
        // flags leave the play value, and FIRE until they leave 0x20002008.
        Emu.press(Emu.UP, '7', '8', '3', '8', '3', '1');
        Emu.waitFor("results", () -> Emu.i("phase") >= 512, 5000);
        while (Emu.flags() == 0x20003000) {
            Emu.press('5');
        }
        Emu.waitMenu(8);
        while (Emu.flags() == 0x20002008) {
            Emu.press(Emu.FIRE);
        }
        Emu.waitMenu(132);
        // Builds the expected message from text 1013 with %A and %B replaced by texts 1007 and
        // 1008. The file keeps line breaks as a backslash and n, while textLines holds real
        // newlines, so both sides drop breaks and spaces, and the regex also drops '|'.
        String text = StartTest.text("en", 1013).replace("%A", StartTest.text("en", 1007)).replace("%B", StartTest.text("en", 1008));
        assertEquals(text.replace("\\n", "").replace(" ", ""), new String(((char[][]) Emu.get("textLines"))[0]).replaceAll("[ |\n]", ""));
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitMenu(28);
        // Leaving the message slides the level list to level 10, which must now be unlocked.
        Emu.waitFor("unlock slide", () -> Emu.i("currentLevel") == 10 && Emu.i("slideDirection") == 0, 3000);
        assertFalse((Boolean) Emu.call("isLevelLocked", 10));
        Emu.press(Emu.FIRE);
        Emu.play();
    }

    @Test
    public void z_exitFromThePauseMenu() throws Exception {
        pause();
        // Item 5 opens the confirmation menu 124, and the right soft key ends the MIDlet; this is
        // why the test is named to run last.
        Emu.open(5, 124);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitFor("MIDlet end", () -> Emu.midlet() == null, 5000);
    }
}
