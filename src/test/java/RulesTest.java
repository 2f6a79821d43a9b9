/*
 * Checks data rules the game relies on by calling its methods directly: the layout of menu
 * records, string lookup by language, the save record format and the sparse array encoding. All
 * tests share a single boot, and the language test sets English back at its end.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on: menu records, texts by language, the records and the quick-save arrays. */
public class RulesTest {
    @BeforeClass
    public static void boot() throws Exception {
        Emu.boot();
    }

    @Test
    public void everyMenuTheCodeOpensHasItsType() throws Exception {
        // Pairs of a menu id and the type it must hold in the low byte of word 1.
        int[][] idType = {{0, 3}, {8, 17}, {12, 3}, {20, 3}, {28, 16}, {32, 20}, {56, 3}, {84, 3}, {92, 3},
            {100, 3}, {108, 3}, {116, 3}, {124, 3}, {132, 3}, {140, 18}, {168, 0}};
        for (int[] it : idType) {
            int[] r = (int[]) Emu.call("readRecord", it[0]);
            assertEquals("type of " + it[0], it[1], r[1] & 0xff);
            // Word 2 counts entries of four ints after a four-int header, so a count of 5 means 24
            // ints.
            assertEquals("length of " + it[0], 4 + 4 * r[2], r.length);
        }
        int[] main = (int[]) Emu.call("readRecord", 140);
        // Main-menu entry 0 ends in 0x40000010 at index 7. Entry 4 (index 4+16+3) and pause entry
        // 3 (index 19) both end in 0x40000 | 92, matching the menu 92 that PauseTest reaches from
        // pause item 3.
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
        // An unknown language keeps the current one, and an unknown id gives an empty string.
        Emu.call("util.select", "xx");
        assertEquals(de, Emu.call("util.getString", 1037));
        assertEquals("", Emu.call("util.getString", 4242));
        Emu.call("util.select", "en");
        assertEquals(en, Emu.call("util.getString", 1037));
    }

    @Test
    public void recordsRoundTripAndABadRecordIsRefused() throws Exception {
        int[] values = (int[]) Emu.get("levelRecords");
        values[7] = 4321;
        ((byte[]) Emu.get("recordInitials"))[6] = 30;
        Emu.set("doneMaskLow", 0x13);
        Emu.call("saveGame");
        byte[] saved = (byte[]) Emu.call("util.readRecord", 0);
        // A full save is 803 bytes. doneMaskLow is set to 1 before loading, so the load must bring
        // back 0x13.
        assertEquals(803, saved.length);
        Emu.set("doneMaskLow", 1);
        Emu.call("loadGame");
        assertEquals(4321, ((int[]) Emu.get("levelRecords"))[7]);
        assertEquals(30, ((byte[]) Emu.get("recordInitials"))[6]);
        assertEquals(0x13, Emu.i("doneMaskLow"));
        // truncated, then wrongly tagged: both are refused and the records start afresh
        Emu.call("util.writeRecord", 0, java.util.Arrays.copyOf(saved, 400), true);
        Emu.call("loadGame");
        assertEquals(0, ((int[]) Emu.get("levelRecords"))[7]);
        assertEquals(1, Emu.i("doneMaskLow"));
        // Changing only the first byte gets the record refused, and recordInitials resets to -1.
        saved[0] = 0x78;
        Emu.call("util.writeRecord", 0, saved, true);
        Emu.call("loadGame");
        assertEquals(0, ((int[]) Emu.get("levelRecords"))[7]);
        assertEquals(-1, ((byte[]) Emu.get("recordInitials"))[6]);
    }

    @Test
    public void quickSaveArraysAreWrittenSparse() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        Emu.call("writeSparse", data, new int[] {0, 5, 0, 7});
        Emu.call("writeSparse", data, null);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        // Both calls together write 28 bytes.
        assertEquals(4 * 6 + 4, out.size());
        int[] into = {9, 9, 9, 9};
        // readSparse fills the given array and returns that same array, writing the zeros too, so
        // the 9s are gone.
        assertSame(into, Emu.call("readSparse", in, into));
        assertArrayEquals(new int[] {0, 5, 0, 7}, into);
        int[] kept = {3};
        // Reading the entry written for null leaves the target array untouched.
        assertSame(kept, Emu.call("readSparse", in, kept));
        assertEquals(3, kept[0]);
    }
}
