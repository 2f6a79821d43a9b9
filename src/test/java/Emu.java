import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the real GameUtil MIDlet in MicroEmulator's headless mode, in this JVM. Keys go through
 * the emulator's display; the game's classes come from the emulator's MIDlet class loader, so
 * their members are read by reflection.
 */
public class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Object common;

    /** Starts GameUtil; a later call starts it again with the same (memory) record store. */
    public static void start() throws Exception {
        if (common == null) {
            org.microemu.app.Headless.main(new String[] {"GameUtil"});
            Method m = Class.forName("org.microemu.app.Common").getDeclaredMethod("getInstance");
            m.setAccessible(true);
            common = m.invoke(null);
        } else {
            common.getClass().getMethod("initMIDlet", boolean.class).invoke(common, true);
        }
        waitFor("canvas", () -> canvas() != null, 10000);
    }

    public static MIDlet midlet() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().equals("GameUtil") ? m : null;
    }

    public static Object canvas() {
        MIDlet m = midlet();
        return m == null ? null : MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent();
    }

    public static void press(int key) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
        d.keyPressed(key);
        Thread.sleep(120);
        d.keyReleased(key);
        Thread.sleep(120);
    }

    public static void press(int... keys) throws Exception {
        for (int k : keys) {
            press(k);
        }
    }

    /** Holds a key down for ms milliseconds. */
    public static void hold(int key, long ms) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
        d.keyPressed(key);
        Thread.sleep(ms);
        d.keyReleased(key);
        Thread.sleep(120);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of the canvas (static or not), or of GameUtil when the name starts with "util.". */
    public static Object get(String name) throws Exception {
        Object o = canvas();
        if (name.startsWith("util.")) {
            o = midlet();
            name = name.substring(5);
        }
        Field f = field(o.getClass(), name);
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : o);
    }

    public static int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    public static void set(String name, Object value) throws Exception {
        Object o = canvas();
        Field f = field(o.getClass(), name);
        f.set(Modifier.isStatic(f.getModifiers()) ? null : o, value);
    }

    /** Calls a method of the canvas, or of GameUtil when the name starts with "util.". */
    public static Object call(String name, Object... args) throws Exception {
        Object o = canvas();
        if (name.startsWith("util.")) {
            o = midlet();
            name = name.substring(5);
        }
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, Check c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.ok()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + ", flags=0x" + Integer.toHexString(i("flags")));
    }

    public static int flags() throws Exception {
        return i("flags");
    }

    /** Waits until the canvas shows menu record id, interactive. */
    public static void waitMenu(int id) throws Exception {
        waitFor("menu " + id, () -> flags() == (0x20002000 | id) && (Boolean) call("isMenuIdle"), 10000);
    }

    /** From a first start: English, sound off, past splash, logo and title to the main menu. */
    public static void boot() throws Exception {
        boot(false);
    }

    /** As boot(), answering the sound question with Yes or No. */
    public static void boot(boolean sound) throws Exception {
        start();
        waitMenu(32);
        press(FIRE);
        waitMenu(56);
        press(sound ? SOFT_RIGHT : SOFT_LEFT);
        skipIntro();
    }

    /** Moves the menu selection down to item index. */
    public static void select(int index) throws Exception {
        for (int k = 0; k < 8 && i("selectedIndex") != index; k++) {
            press(DOWN);
        }
        if (i("selectedIndex") != index) {
            throw new AssertionError("cannot select " + index);
        }
    }

    /** Opens item index of the current menu and waits for menu id. */
    public static void open(int index, int id) throws Exception {
        select(index);
        int from = flags();
        press(FIRE);
        try {
            waitFor("the menu to leave", () -> flags() != from || i("commandState") != 0 || from == (0x20002000 | id), 3000);
        } catch (AssertionError e) {
            press(FIRE); // a rare press that no frame took
        }
        waitMenu(id);
    }

    /** Waits for a level to load and presses 5 through its intro until play runs. */
    public static void play() throws Exception {
        waitFor("level", () -> flags() == 0x20003000, 15000);
        long end = System.currentTimeMillis() + 15000;
        while (i("phase") != 128 && System.currentTimeMillis() < end) {
            press('5');
        }
        waitFor("play", () -> i("phase") == 128, 1000);
    }

    /** Ends the MIDlet and starts it again on the same record store, up to the main menu. */
    public static void restart(boolean sound) throws Exception {
        call("util.destroyApp", true);
        waitFor("end", () -> midlet() == null, 5000);
        start();
        waitMenu(56);
        press(sound ? SOFT_RIGHT : SOFT_LEFT);
        skipIntro();
    }

    /** Presses keys through splash, logo and title until the main menu is up. */
    public static void skipIntro() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (flags() != 0x2000208c && System.currentTimeMillis() < end) {
            if (flags() == 0x20001002 || flags() == 0x20001004) {
                press(FIRE);
            }
            Thread.sleep(100);
        }
        waitMenu(140);
    }
}
