import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Runs the packaged MIDlet (system property game.jar) in MicroEmulator's headless mode inside the
 * test JVM. The game's classes are loaded from the jar by the emulator's MIDlet class loader (so
 * their getResourceAsStream finds the jar's resources); the tests reach them only by reflection.
 *
 * One MIDlet per JVM: start() is idempotent, and the game keeps its state in statics.
 */
public final class Emulator {
    /** A condition polled by waitFor. */
    public interface Condition {
        boolean test() throws Exception;
    }

    private static MIDlet midlet;
    private static ClassLoader loader;

    private Emulator() {}

    /** Starts the MIDlet once and waits until its canvas is current. */
    public static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        String jar = System.getProperty("game.jar");
        if (jar == null || !new java.io.File(jar).isFile()) {
            throw new IllegalStateException("game.jar not found: " + jar);
        }
        // Headless.main adds "--rms memory" itself; the jar path (ending in .jar) is opened as
        // a MIDlet suite and its MIDlet-1 is started. main returns once startApp has returned.
        // No --quit, so the emulator never calls System.exit when the MIDlet ends.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", jar});
        waitFor(new Condition() {
            public boolean test() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != null && "GloftSCDA".equals(m.getClass().getName());
            }
        }, 20000, "MIDlet GloftSCDA started");
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        waitFor(new Condition() {
            public boolean test() throws Exception {
                Displayable d = currentDisplayable();
                return d != null && "GameCanvas".equals(d.getClass().getName());
            }
        }, 20000, "GameCanvas current");
    }

    public static MIDlet midlet() {
        return midlet;
    }

    /** The class loader that loaded the game from the jar. */
    public static ClassLoader loader() {
        return loader;
    }

    public static Class gameClass(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    /** The current Displayable of the game, or null once the MIDlet has ended. */
    public static Displayable currentDisplayable() {
        try {
            return Display.getDisplay(midlet).getCurrent();
        } catch (NullPointerException e) {
            // Display.getDisplay throws once the MIDlet's context was destroyed.
            return null;
        }
    }

    // ---- static fields of game classes ----

    private static Field field(String className, String name) throws Exception {
        Field f = gameClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    public static int getInt(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    public static boolean getBoolean(String className, String name) throws Exception {
        return field(className, name).getBoolean(null);
    }

    public static void setInt(String className, String name, int value) throws Exception {
        field(className, name).setInt(null, value);
    }

    /** Shorthands for GameCanvas statics. */
    public static Object get(String name) throws Exception {
        return get("GameCanvas", name);
    }

    public static int getInt(String name) throws Exception {
        return getInt("GameCanvas", name);
    }

    public static boolean getBoolean(String name) throws Exception {
        return getBoolean("GameCanvas", name);
    }

    public static void setInt(String name, int value) throws Exception {
        setInt("GameCanvas", name, value);
    }

    public static int state() throws Exception {
        return getInt("state");
    }

    public static long frame() throws Exception {
        return ((Number) get("frameCount")).longValue();
    }

    // ---- keys ----

    private static void call(String method, int code) throws Exception {
        Object c = currentDisplayable();
        c.getClass().getMethod(method, new Class[] {int.class}).invoke(c, new Object[] {new Integer(code)});
    }

    public static void press(int code) throws Exception {
        call("keyPressed", code);
    }

    public static void release(int code) throws Exception {
        call("keyReleased", code);
    }

    /**
     * Press and release on the emulator's event thread between two paints, where real keys come
     * (from the test thread they race with updateInput), then 3 frames: the game sees the key for
     * exactly one frame, and a press of the same key before the frame that clears the last is lost.
     */
    public static void key(int code) throws Exception {
        send(code);
        frames(3);
    }

    public static void send(final int code) {
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    press(code);
                    release(code);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** Holds a key down for n frames. */
    public static void hold(int code, int n) throws Exception {
        press(code);
        frames(n);
        release(code);
    }

    /** Waits until the game queues an effect of this type whose first argument is arg. */
    public static void waitForEffect(final int type, final int arg, long timeoutMs) throws Exception {
        waitFor(new Condition() {
            public boolean test() throws Exception {
                int[][] effects = (int[][]) get("effects");
                for (int i = 0; i < getInt("effectCount"); i++) {
                    if (effects[i][0] == type && effects[i][1] == arg) {
                        return true;
                    }
                }
                return false;
            }
        }, timeoutMs, "effect " + type + ", " + arg);
    }

    /** Types a cheat in the main menu: 0 6 0 3 1, then the last digit key. */
    public static void cheat(int lastKey) throws Exception {
        int[] keys = {48, 54, 48, 51, 49, lastKey};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
        }
    }

    /** Waits until n more frames have run (frameCount changes n times; loading a level resets it). */
    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            final long last = frame();
            waitFor(new Condition() {
                public boolean test() throws Exception {
                    return frame() != last;
                }
            }, 30000L, "frameCount to move on from " + last);
        }
    }

    // ---- waiting ----

    /** Polls the condition every 10 ms; fails with an AssertionError after timeoutMs. */
    public static void waitFor(Condition c, long timeoutMs, String what) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.test()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what
                        + describe());
            }
            Thread.sleep(10);
        }
    }

    public static void waitFor(Condition c, long timeoutMs) throws Exception {
        waitFor(c, timeoutMs, "condition");
    }

    /** Waits until GameCanvas.state == s. */
    public static void waitForState(final int s, long timeoutMs) throws Exception {
        waitFor(new Condition() {
            public boolean test() throws Exception {
                return state() == s;
            }
        }, timeoutMs, "state " + s);
    }

    private static String describe() {
        try {
            return " (state=" + state() + ", frameCount=" + frame() + ", stateTicks="
                    + getInt("stateTicks") + ", ended=" + ended() + ")";
        } catch (Throwable t) {
            return "";
        }
    }

    // ---- end of the MIDlet ----

    /**
     * True once the MIDlet has called notifyDestroyed (MIDlet's private "destroyed" flag) or the
     * emulator no longer has it as its current MIDlet (after notifyDestroyed the emulator starts
     * its Launcher MIDlet). The game thread then clears GloftSCDA.instance.
     */
    public static boolean ended() throws Exception {
        if (midlet == null) {
            return false;
        }
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(midlet) || MIDletBridge.getCurrentMIDlet() != midlet;
    }

    // ---- shared paths ----

    /** Starts the game and answers the sound question with -6, then leaves the title: state 3. */
    public static void toMainMenu() throws Exception {
        start();
        waitForState(1, 30000);
        key(-6);
        waitForState(2, 5000);
        key(-5);
        waitForState(3, 5000);
    }

    /** From the main menu with no saved game: New game, the difficulty at that index, then play. */
    public static void newGame(int difficulty) throws Exception {
        key(-5);
        for (int i = 0; i < difficulty; i++) {
            key(-2);
        }
        key(-5);
        waitForState(4, 120000);
        // the opening wipe drops all keys while it runs
        frames(12);
    }

    /** Actor.all[index] of the running level. */
    public static Object actor(int index) throws Exception {
        return java.lang.reflect.Array.get(get("Actor", "all"), index);
    }

    /** A field of a game object, public or private. */
    public static Field field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static int getInt(Object target, String name) throws Exception {
        return field(target, name).getInt(target);
    }

    public static void setInt(Object target, String name, int value) throws Exception {
        field(target, name).setInt(target, value);
    }
}
