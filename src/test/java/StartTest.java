/*
 * Runs the program from an empty record store, then again on the store the first run left, in name
 * order. watch starts a daemon thread that samples the canvas flags every 5 ms into seen, adding a
 * value only when it differs from the last one. assertOrder then checks that the given states
 * showed up in that order, and text reads one line from a language resource for the other test
 * classes too.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** First start and a second start on the same record store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static List<Integer> seen = new ArrayList<Integer>();

    static void watch() {
        seen.clear();
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    int f = Emu.flags();
                    synchronized (seen) {
                        // Unboxing makes this a value comparison, so a run of equal flags is
                        // logged once.
                        if (seen.isEmpty() || seen.get(seen.size() - 1) != f) {
                            seen.add(f);
                        }
                    }
                } catch (Exception e) {
                    // no canvas yet
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon thread, the sampler never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    static String text(String lang, int id) throws Exception {
        InputStream in = StartTest.class.getResourceAsStream("/res/lang_" + lang + ".txt");
        // Only a line starting with the id and '=' matches, so 101 does not match a line starting
        // 1013=. The rest of the line is returned raw, or null if no line matches.
        for (String l : new String(in.readAllBytes(), "UTF-8").split("\n")) {
            if (l.startsWith(id + "=")) {
                return l.substring(l.indexOf('=') + 1);
            }
        }
        return null;
    }

    static void assertOrder(int... states) throws Exception {
        // Waits up to a second for the last state, then walks seen once, moving k on at each next
        // expected state. Other states in between are allowed, so a seen list of a x b c passes
        // for a b c.
        Emu.waitFor("the watcher", () -> {
            synchronized (seen) {
                return seen.contains(states[states.length - 1]);
            }
        }, 1000);
        synchronized (seen) {
            int k = 0;
            for (int s : seen) {
                if (k < states.length && s == states[k]) {
                    k++;
                }
            }
            assertEquals("states seen in order " + hex(seen), states.length, k);
        }
    }

    static String hex(List<Integer> l) {
        StringBuilder b = new StringBuilder();
        for (int s : l) {
            b.append(Integer.toHexString(s)).append(' ');
        }
        return b.toString();
    }

    @Test
    public void a_firstStartReachesMainMenu() throws Exception {
        watch();
        Emu.start();
        Emu.waitMenu(32);
        // A first start shows menu 32 with currentRecord[2] at 5. DOWN and FIRE then make strings
        // come from the French file and store 1 in record 2.
        assertEquals(5, Emu.ints("currentRecord")[2]);
        Emu.press(Emu.DOWN, Emu.FIRE);
        Emu.waitMenu(56);
        assertEquals(1, ((byte[]) Emu.call("util.readRecord", 2))[0]);
        assertEquals(text("fr", 1180), Emu.call("util.getString", 1180));
        Emu.press(Emu.SOFT_RIGHT);
        // The main menu may take up to 30 seconds to appear.
        Emu.waitFor("main menu", () -> Emu.flags() == 0x2000208c, 30000);
        assertEquals(1, Emu.call("util.getOption", 1));
        assertOrder(0x10001000, 0x20002020, 0x20002038, 0x10001002, 0x20001002, 0x20001004, 0x20001008, 0x2000208c);
    }

    @Test
    public void b_secondStartSkipsLanguageList() throws Exception {
        Emu.call("util.setOption", 0, 0);
        Emu.call("util.destroyApp", true);
        Emu.waitFor("end", () -> Emu.midlet() == null, 5000);
        watch();
        Emu.start();
        Emu.waitMenu(56);
        // The second start reaches menu 56 without ever showing state 0x20002020, keeps French and
        // keeps option 0 at the 0 set before shutdown.
        assertFalse(hex(seen), seen.contains(0x20002020));
        assertEquals(text("fr", 1180), Emu.call("util.getString", 1180));
        assertEquals(0, Emu.call("util.getOption", 0));
        assertEquals(1, Emu.call("util.getOption", 1));
        assertFalse((Boolean) Emu.get("util.musicEnabled"));
    }
}
