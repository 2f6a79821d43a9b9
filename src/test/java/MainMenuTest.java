/*
 * Moves through the main menu (record 140) with keys, tests run in name order. Each test starts
 * from the item the last one left selected, picks its own item with Emu.select, then presses Fire
 * and waits for the menu it expects. e_ ends the MIDlet, so it has to run last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu (record 140): moving, help and about pages, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
    }

    @Test
    public void a_upAndDownMoveAndWrap() throws Exception {
        // no quick-save: Continue is dropped and 5 items remain
        assertEquals(5, Emu.ints("currentRecord")[2]);
        assertEquals(0, Emu.i("selectedIndex"));
        Emu.press(Emu.DOWN);
        assertEquals(1, Emu.i("selectedIndex"));
        // Up twice from item 1 reaches 0 and then wraps to 4.
        Emu.press(Emu.UP, Emu.UP);
        assertEquals(4, Emu.i("selectedIndex"));
        // Down from the last item wraps to 0.
        Emu.press(Emu.DOWN);
        assertEquals(0, Emu.i("selectedIndex"));
    }

    @Test
    public void b_helpPagesLeadOnAndBack() throws Exception {
        Emu.select(3);
        Emu.press(Emu.FIRE);
        // Help opens on page 92; Soft-right goes forward through 100, 108 and 116, and Soft-left
        // goes back.
        Emu.waitMenu(92);
        assertTrue(((int[]) Emu.get("contentHeights"))[0] > 0);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitMenu(100);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitMenu(92);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitMenu(100);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitMenu(108);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitMenu(116);
        Emu.press(Emu.SOFT_RIGHT);
        // Leaving the last page returns to the menu with Help still selected.
        Emu.waitMenu(140);
        assertEquals(3, Emu.i("selectedIndex"));
    }

    @Test
    public void c_aboutPageBackOnly() throws Exception {
        Emu.select(2);
        Emu.press(Emu.FIRE);
        Emu.waitMenu(84);
        // The About page has no right-hand button (slot 4 is 0), so Soft-left is the only way out.
        assertEquals(0, Emu.ints("buttonIds")[4]);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitMenu(140);
        assertEquals(2, Emu.i("selectedIndex"));
    }

    @Test
    public void d_exitNoReturnsToMenu() throws Exception {
        Emu.select(4);
        Emu.press(Emu.FIRE);
        // The exit question: Soft-left is No, Soft-right is Yes.
        Emu.waitMenu(124);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitMenu(140);
        assertEquals(4, Emu.i("selectedIndex"));
    }

    @Test
    public void e_exitYesEndsTheMidlet() throws Exception {
        Emu.select(4);
        Emu.press(Emu.FIRE);
        Emu.waitMenu(124);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitFor("MIDlet end", () -> Emu.midlet() == null, 5000);
    }
}
