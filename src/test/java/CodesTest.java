/*
 * Drives the running game through the emulator to check the keypad code 7 8 3 8 3 plus a digit on
 * the level select, in debug mode and inside a level. The tests run in name order on one booted
 * game, and each starts where the previous one left off: the level select opened in boot, the
 * unlock from b, and the language and debug state from c. Codes are typed as key presses. Their
 * effects are read back through the canvas's fields and methods and through the record store.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The keypad codes 7 8 3 8 3 j. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CodesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
        Emu.open(0, 28);
    }

    static void code(int j) throws Exception {
        // Char arithmetic gives the digit's key code, so j = 6 presses '6'.
        Emu.press('7', '8', '3', '8', '3', '0' + j);
    }

    /** In a level: types the code after a clear and closes the dialogs that hold the request back. */
    static void request(int j) throws Exception {
        Emu.press(Emu.UP);
        code(j);
        long end = System.currentTimeMillis() + 5000;
        // The request counts as taken once enteredCodes is back to 0 and bit 0x400 of
        // stateFlags[0] is clear. On timeout the loop just returns, and the caller's waitFor
        // reports the failure.
        while ((Emu.i("enteredCodes") != 0 || (Emu.ints("stateFlags")[0] & 0x400) != 0) && System.currentTimeMillis() < end) {
            if (Emu.i("phase") == 32) {
                Emu.press('5');
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void a_aCodeThatDoesNotFollowAClearIsNotTaken() throws Exception {
        // '1' is not a clear, so the code typed after it leaves only the first level done (mask 1)
        // and level 1 still locked.
        Emu.press('1');
        code(8);
        Thread.sleep(200);
        assertEquals(1, Emu.i("doneMaskLow"));
        assertTrue((Boolean) Emu.call("isLevelLocked", 1));
    }

    @Test
    public void b_unlockAllOnTheLevelSelect() throws Exception {
        Emu.press(Emu.UP);
        code(8);
        // Unlocking sets both done masks to all bits and stores them in progress record 0, whose
        // bytes 5 and 12 are checked below.
        Emu.waitFor("unlocked", () -> Emu.i("doneMaskLow") == -1 && Emu.i("doneMaskHigh") == -1, 2000);
        assertEquals(0, Emu.i("enteredCodes"));
        byte[] saved = (byte[]) Emu.call("util.readRecord", 0);
        assertEquals(-1, saved[5]);
        assertEquals(-1, saved[12]);
        Emu.press(Emu.RIGHT);
        Emu.waitFor("level 2", () -> Emu.i("currentLevel") == 1, 2000);
        assertFalse((Boolean) Emu.call("isLevelLocked", 1));
        assertEquals(1020, Emu.ints("buttonIds")[4]);
    }

    @Test
    public void c_debugModeStarStepsTheLanguage() throws Exception {
        code(9);
        Emu.waitFor("debug", () -> (Boolean) Emu.get("debugMode"), 2000);
        Emu.press('*');
        // Each * writes the next language index to record 2 and loads that table, so index 1 gives
        // the French text for id 1020.
        Emu.waitFor("next language", () -> ((byte[]) Emu.call("util.readRecord", 2))[0] == 1, 2000);
        assertEquals(StartTest.text("fr", 1020), Emu.call("util.getString", 1020));
        Emu.press('*');
        Emu.waitFor("next language", () -> ((byte[]) Emu.call("util.readRecord", 2))[0] == 2, 2000);
        Emu.press(Emu.UP);
        code(9);
        Emu.waitFor("debug off", () -> !(Boolean) Emu.get("debugMode"), 2000);
        // With debug mode off again, * must leave the stored language at index 2.
        Emu.press('*');
        Thread.sleep(300);
        assertEquals(2, ((byte[]) Emu.call("util.readRecord", 2))[0]);
    }

    @Test
    public void d_inALevelTheCodesMakeRequests() throws Exception {
        Emu.call("util.setOption", 5, 0);
        Emu.set("currentLevel", 0);
        Emu.press(Emu.FIRE);
        Emu.waitFor("intro", () -> Emu.flags() == 0x20003000 && Emu.i("phase") == 64, 15000);
        code(0);
        Emu.waitFor("start playing", () -> Emu.i("phase") == 128, 2000);
        // the path row is cleared, so the keys typed cannot lead the creature home meanwhile
        synchronized (Emu.canvas()) {
            for (int c = 1; c < 10; c++) {
                Emu.ints("boardGrid")[14 + c] = 0;
            }
        }
        int[] flood = Emu.ints("floodRecord");
        request(4);
        Emu.waitFor("flood stopped", () -> (flood[0] & 4) != 0 && flood[3] == 0, 2000);
        request(5);
        Emu.waitFor("monsters gone", () -> (Emu.ints("effects")[0] & 1) == 0, 2000);
        request(6);
        Emu.waitFor("weapon taken", () -> (Emu.ints("stateFlags")[0] & 0x200) != 0, 2000);
        assertEquals(40, Emu.i("ammo"));
        // draining brings the flood to the floor, 12 units per step
        request(3);
        Emu.waitFor("drain", () -> Emu.i("floodShift") != 0, 2000);
        assertTrue(flood[2] < 0 && Emu.i("floodShift") > 0);
        request(2);
        Emu.waitFor("towers", () -> (Emu.ints("boxes")[0] & 8) != 0, 2000);
        assertEquals(20, Emu.ints("boxes")[4]);
        // No creature was saved (stateFlags[9] is 0) and the only one stands as a tower, so
        // AssetLoader.tick sets 10 and both bits 8 and 2 show the loss.
        Emu.waitFor("lost", () -> (Emu.ints("stateFlags")[0] & 0xa) == 0xa, 3000);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitMenu(168);
        Emu.select(2);
        Emu.press(Emu.FIRE);
        Emu.play();
        request(7);
        Emu.waitFor("free look", () -> Emu.i("phase") == 16, 2000);
        int y = Emu.i("cameraX");
        Emu.hold(Emu.UP, 500);
        assertTrue(Emu.i("cameraX") > y);
        // debug mode: # steps through the level's dialogs, * to the next language, laid out anew
        Emu.press(Emu.UP);
        code(9);
        Emu.waitFor("debug", () -> (Boolean) Emu.get("debugMode"), 2000);
        Emu.call("util.setOption", 5, 1);
        Emu.press('#');
        Emu.waitFor("first dialog", () -> Emu.i("phase") == 32 && Emu.i("currentIndex") == 0, 2000);
        Emu.press('#');
        Emu.waitFor("second dialog", () -> Emu.i("currentIndex") == 7, 2000);
        Emu.press('*');
        Emu.waitFor("next language", () -> ((byte[]) Emu.call("util.readRecord", 2))[0] == 3, 2000);
        // Spaces, '|' and line breaks are removed from the laid-out line, and literal \n and
        // spaces from the raw German text. This compares only the characters, whatever the layout.
        String shown = new String(((char[][]) Emu.get("textLines"))[0]).replaceAll("[ |\n]", "");
        assertEquals(StartTest.text("de", 1191).replace("\\n", "").replace(" ", ""), shown);
    }
}
