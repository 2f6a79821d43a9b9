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
        Emu.press('7', '8', '3', '8', '3', '0' + j);
    }

    @Test
    public void a_aCodeThatDoesNotFollowAClearIsNotTaken() throws Exception {
        Emu.press('1');
        code(8);
        Thread.sleep(200);
        assertEquals(1, Emu.i("doneMaskLow"));
        assertTrue((Boolean) Emu.call("isTileFlagged", 1));
    }

    @Test
    public void b_unlockAllOnTheLevelSelect() throws Exception {
        Emu.press(Emu.UP);
        code(8);
        Emu.waitFor("unlocked", () -> Emu.i("doneMaskLow") == -1 && Emu.i("doneMaskHigh") == -1, 2000);
        assertEquals(0, Emu.i("score"));
        byte[] saved = (byte[]) Emu.call("util.readRecord", 0);
        assertEquals(-1, saved[5]);
        assertEquals(-1, saved[12]);
        Emu.press(Emu.RIGHT);
        Emu.waitFor("level 2", () -> Emu.i("currentLevel") == 1, 2000);
        assertFalse((Boolean) Emu.call("isTileFlagged", 1));
        assertEquals(1020, Emu.ints("buttonIds")[4]);
    }

    @Test
    public void c_debugModeStarStepsTheLanguage() throws Exception {
        code(9);
        Emu.waitFor("debug", () -> (Boolean) Emu.get("gameOver"), 2000);
        Emu.press('*');
        Emu.waitFor("next language", () -> ((byte[]) Emu.call("util.readRecord", 2))[0] == 1, 2000);
        assertEquals(StartTest.text("fr", 1020), Emu.call("util.getString", 1020));
        Emu.press('*');
        Emu.waitFor("next language", () -> ((byte[]) Emu.call("util.readRecord", 2))[0] == 2, 2000);
        Emu.press(Emu.UP);
        code(9);
        Emu.waitFor("debug off", () -> !(Boolean) Emu.get("gameOver"), 2000);
        Emu.press('*');
        Thread.sleep(300);
        assertEquals(2, ((byte[]) Emu.call("util.readRecord", 2))[0]);
    }
}
