/*
 * Starts the MIDlet headless and waits until its first menu is up and paused. Then it presses keys
 * on Canvas2 and reads private fields by reflection. choose, press and waitFor are built on each
 * other, so a test reads like a walk through the menus, and the static m set by start is used by
 * every other helper.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless context (memory record stores) and
 * presses keys on its Canvas2. Surefire gives each test class its own JVM.
 */
public class Emu {
    /**
     * Key codes as Canvas2 receives them; BACK (-7) is one of the two codes that pause a race.
     */
    public static final int OK = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public static Micro m;

    public static Micro start() {
        // The system class loader lets the test read the same Micro class and its static flags as
        // the running MIDlet.
        Headless.main(new String[] {"--appclassloader", "system", "Micro"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Micro, 10000);
        m = (Micro) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> Micro.initialized && m.controller.currentScreen != null && Micro.paused, 30000);
        return m;
    }

    public static void waitFor(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms; fail throws AssertionError, which ends the loop.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases each key in turn. */
    public static void press(int... keys) {
        for (int k : keys) {
            m.view.keyPressed(k);
            m.view.keyReleased(k);
            // The pause gives the app time to react before the next key.
            sleep(120);
        }
    }

    public static String title() {
        ListView screen = m.controller.currentScreen;
        return screen == null ? null : screen.title;
    }

    public static Object get(Object o, String name) {
        return field(o, name, false, null);
    }

    public static void set(Object o, String name, Object value) {
        field(o, name, true, value);
    }

    private static Object field(Object o, String name, boolean write, Object value) {
        // Walks up the superclasses, because getDeclaredField finds only the fields declared by
        // that class, private ones included.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                if (write) {
                    f.set(o, value);
                }
                // A write also returns the new value.
                return f.get(o);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The labels of the current screen's rows. */
    public static List<String> rows() {
        List<String> out = new ArrayList<>();
        for (Object item : (Vector) get(m.controller.currentScreen, "items")) {
            // The label field depends on the row type: title for MenuItem, text for TextLine,
            // label otherwise.
            String field = item instanceof MenuItem ? "title" : item instanceof TextLine ? "text" : "label";
            out.add((String) get(item, field));
        }
        return out;
    }

    public static String message() {
        return (String) get(m.view, "message");
    }

    /** Focuses the row with this label, from the top, and selects it with the left soft key. */
    public static void choose(String label) {
        // Matches the first row with exactly this label, including any trailing ">".
        int index = rows().indexOf(label);
        if (index < 0) {
            fail(label + " not in " + rows());
        }
        m.controller.currentScreen.scrollToIndex(index);
        press(OK);
    }

    /** Stores a time for bike class 0 in a track's score store, as a finished run would. */
    public static void storeTime(int level, int track, String name, long time) {
        ScoreStore scores = new ScoreStore();
        scores.open(level, track);
        // Bike class 0 and the given time, under the given name.
        scores.insertRecord(0, name.getBytes(), time);
        scores.flush();
        scores.close();
    }

    /** From the main menu: 开始游戏, then 开始; waits until the race runs. */
    public static void startRace() {
        choose("开始游戏>");
        choose("开始");
        waitFor(() -> m.view.gameActive && !Micro.paused, 5000);
    }

    /** The result screen shows and takes the left soft key, which counts once okVisible is set. */
    public static boolean atResult() {
        // A result screen titled 完成! counts only once okVisible is true.
        return "完成!".equals(title()) && (Boolean) get(m.controller, "okVisible");
    }

    /** Holds accelerate until the result screen shows. */
    public static void rideToResult() {
        m.view.keyPressed(UP);
        // The long timeout allows a full ride.
        waitFor(Emu::atResult, 90000);
        m.view.keyReleased(UP);
    }
}
