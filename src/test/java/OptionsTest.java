/*
 * Checks the options menu (record 196) through Emu.open(item, menu), which picks an item and waits
 * for the named menu, reading options back with util.getOption. Tests run in name order: a_ flips
 * option 0 (music) and option 5 (hints) and checks that both survive a restart, b_ picks a
 * language from menu 32, and c_ erases saved records only after a Yes.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The options menu (record 196): toggles, language, reset records. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
    }

    static int option(int o) throws Exception {
        return (Integer) Emu.call("util.getOption", o);
    }

    @Test
    public void a_togglesShowAndHoldAcrossARestart() throws Exception {
        Emu.open(1, 196);
        // Values before the toggles, so the test works from either starting state.
        int music = option(0), hints = option(5);
        Emu.open(0, 196);
        Emu.open(2, 196);
        assertEquals(1 - music, option(0));
        assertEquals(1 - hints, option(5));
        // util.musicEnabled follows option 0.
        assertEquals(1 - music != 0, Emu.get("util.musicEnabled"));
        Emu.open(1, 196);
        assertEquals(1, option(1));
        // restart(true) reloads the options from storage.
        Emu.restart(true);
        assertEquals(1 - music, option(0));
        assertEquals(1 - hints, option(5));
        assertEquals(1, option(1));
    }

    @Test
    public void b_languageChosenAgainSwitchesEveryText() throws Exception {
        Emu.open(1, 196);
        Emu.open(3, 32);
        assertEquals(0, Emu.i("selectedIndex"));
        // Two Downs pick the third language; record 2 then stores 2 and the strings switch to the
        // "it" texts.
        Emu.press(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitMenu(196);
        assertEquals(StartTest.text("it", 1161), Emu.call("util.getString", 1161));
        assertEquals(2, ((byte[]) Emu.call("util.readRecord", 2))[0]);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitMenu(140);
    }

    @Test
    public void c_resetRecordsAsksThenErases() throws Exception {
        ((int[]) Emu.get("levelRecords"))[0] = 1234;
        // A saved record and doneMaskLow give the reset something to erase.
        Emu.set("doneMaskLow", 7);
        Emu.call("saveGame");
        Emu.open(1, 196);
        Emu.open(4, 0);
        // Soft-left on the question keeps everything.
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitMenu(196);
        assertEquals(1234, ((int[]) Emu.get("levelRecords"))[0]);
        Emu.open(4, 0);
        Emu.press(Emu.SOFT_RIGHT);
        // Yes erases: doneMaskLow goes back to 1 and record 0 reads null.
        Emu.waitMenu(20);
        assertEquals(0, ((int[]) Emu.get("levelRecords"))[0]);
        assertEquals(1, Emu.i("doneMaskLow"));
        assertNull(Emu.call("util.readRecord", 0));
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitMenu(140);
    }
}
