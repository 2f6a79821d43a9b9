import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the start rests on: menu records, texts by language. */
public class RulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
    }

    @Test
    public void everyMenuTheCodeOpensHasItsType() throws Exception {
        int[][] idType = {{0, 3}, {8, 17}, {12, 3}, {20, 3}, {28, 16}, {32, 20}, {56, 3}, {84, 3}, {92, 3},
            {100, 3}, {108, 3}, {116, 3}, {124, 3}, {132, 3}, {140, 18}, {168, 0}};
        for (int[] it : idType) {
            int[] r = (int[]) Emu.call("readRecord", it[0]);
            assertEquals("type of " + it[0], it[1], r[1] & 0xff);
            assertEquals("length of " + it[0], 4 + 4 * r[2], r.length);
        }
        int[] main = (int[]) Emu.call("readRecord", 140);
        assertEquals(0x40000010, main[4 + 3]);
        assertEquals(0x40000 | 92, main[4 + 4 * 4 + 3]);
        assertEquals(0x40000 | 92, ((int[]) Emu.call("readRecord", 168))[4 + 3 * 4 + 3]);
    }

    @Test
    public void textsFollowTheSelectedLanguage() throws Exception {
        String en = (String) Emu.call("util.getString", 1037);
        Emu.call("util.select", "de");
        String de = (String) Emu.call("util.getString", 1037);
        assertEquals(StartTest.text("de", 1037), de);
        assertNotEquals(en, de);
        Emu.call("util.select", "xx");
        assertEquals(de, Emu.call("util.getString", 1037));
        assertEquals("", Emu.call("util.getString", 4242));
        Emu.call("util.select", "en");
        assertEquals(en, Emu.call("util.getString", 1037));
    }
}
