/*
 * runs the game's JAR in a headless MicroEmulator on a background thread, and lets tests send key
 * events and read or write the game's objects by reflection. The display object is the way in:
 * screen() asks it for the current screen number, and current() picks that screen from its screens
 * array, from which races and karts are reached. Every wait polls a condition every 20 ms and
 * fails with "timed out" past its deadline, so taps and checks chain without fixed delays.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// the game's MIDlet running inside MicroEmulator, driven through the phone's keys
final class Phone {
    /**
     * key codes handed unchanged to keyPressed and keyReleased
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Check {
        boolean holds() throws Exception;
    }

    // starts the game's JAR in the headless emulator (record stores in memory, or as told) and waits for its canvas
    static void start(final String... options) throws Exception {
        // the display from any earlier start is kept, so a second start in the same JVM waits for
        // a new display instead of taking the old one at once
        final Object before = display();
        Thread phone = new Thread(new Runnable() {
            public void run() {
                String[] args = new String[options.length + 1];
                System.arraycopy(options, 0, args, 0, options.length);
                // the options come first and the JAR path, from the game.jar system property,
                // comes last
                args[options.length] = System.getProperty("game.jar");
                Headless.main(args);
            }
        });
        // a daemon thread, so the emulator never keeps the JVM alive after the tests
        phone.setDaemon(true);
        phone.start();
        waitFor(new Check() {
            public boolean holds() {
                return display() != null && display() != before;
            }
        }, 20000);
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object display() {
        Object current = access() == null ? null : access().getCurrent();
        // anything but the game's GameDisplay reads as null, whether no MIDlet is running or
        // another displayable is shown
        return current != null && current.getClass().getName().equals("GameDisplay") ? current : null;
    }

    static void press(int key) {
        access().keyPressed(key);
    }

    static void release(int key) {
        access().keyReleased(key);
    }

    // a key pressed and released, then time for the game to act on it
    static void tap(int key) throws Exception {
        press(key);
        Thread.sleep(250);
        release(key);
        Thread.sleep(150);
    }

    static int screen() throws Exception {
        return ((Integer) call(display(), "getCurrentScreen")).intValue();
    }

    static Object current() throws Exception {
        return ((Object[]) get(display(), "screens"))[screen()];
    }

    static Class type(String name) throws Exception {
        // classes load through the running MIDlet's class loader, so the static fields read with
        // stat belong to the MIDlet started last
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    static Object call(Object target, String method) throws Exception {
        // getMethod finds public methods only, inherited ones included; setAccessible allows
        // calling a public method declared on a non-public class
        Method m = target.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    static Field field(Class type, String name) throws Exception {
        // walks up from the object's own class, so private and inherited fields are both found;
        // the first class that declares the name wins, and if none does a NoSuchFieldException
        // carries the name
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ex) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static Object stat(String type, String name) throws Exception {
        return field(type(type), name).get(null);
    }

    static void setStat(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // the check runs before any sleep, so a condition that already holds returns at once
        while (!check.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void waitForScreen(final int screen) throws Exception {
        waitFor(new Check() {
            public boolean holds() throws Exception {
                return screen() == screen;
            }
        }, 10000);
    }

    static void waitState(final Object race, final int state) throws Exception {
        waitFor(new Check() {
            public boolean holds() throws Exception {
                return num(race, "state") == state;
            }
        }, 8000);
    }

    // Continue (no saved game), a mode of the mode menu: the race screen's kart select
    static Object modeRace(int mode) throws Exception {
        choose(1);
        waitForScreen(3);
        choose(mode);
        waitForScreen(13);
        return current();
    }

    // sound off, through the loading screen and the logo, any key: the main menu
    static void toMainMenu(String... options) throws Exception {
        start(options);
        tap(SOFT_RIGHT);
        waitForScreen(2);
        tap(FIRE);
        waitForScreen(15);
    }

    // the main menu's entries from the top, by UP/DOWN
    static void choose(int row) throws Exception {
        // the cursor must start on the top row because rows are counted as DOWN taps from there,
        // so choose(2) is DOWN, DOWN, FIRE
        for (int i = 0; i < row; i++) {
            tap(DOWN);
        }
        tap(FIRE);
    }
}
