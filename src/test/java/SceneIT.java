/*
 * Both tests drive level 0 to the scripted scene at message point 10: the first lets the scene
 * play out, the second skips it with -7. Name ordering makes the first test start a new game from
 * the main menu, and lets the second, which finds a MIDlet already running, restart the level
 * through the pause menu. toScene moves Sam onto the point, pages the texts 1025 and 1026, and
 * waits for scene 0. Both tests end by checking that the scene has released the camera focus and
 * that Sam walks on keys again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 11: message point 10 of level 0 runs scene 0 (Sam walks to x 412, Jamie to 424, Sam's
 * arrival speaks 1029), then play resumes and the script opens the door; -7 skips the scene.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneIT {
    @Test
    public void aSceneRunsItsPathsThenPlayResumes() throws Exception {
        toScene();
        Object leader = Emulator.actor(10);
        assertSame(leader, Emulator.get("focusActor"));
        assertEquals(1, Emulator.getInt("focusLock"));
        assertTrue("Sam held by the scene", Emulator.getBoolean("sceneActive"));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() throws Exception {
                return Emulator.getInt("currentScene") == 0 && effectTimers()[1] > 0;
            }
        }, 5000, "letterbox while the scene runs");
        // The camera is expected to settle 64 pixels left of the leader; with the leader at x 300,
        // target is 236.
        int target = Emulator.getInt(leader, "x") - 64;
        int before = Math.abs(Emulator.getInt("cameraX") - target);
        // Held left: keys must not move Sam while the scene walks him to the right.
        Emulator.press(-3);
        waitMode(10);
        Emulator.release(-3);
        // A zero starting distance is accepted because a camera already on target cannot come any
        // closer.
        assertTrue("camera moves to the leader", before == 0 || Math.abs(Emulator.getInt("cameraX") - target) < before);
        assertEquals(1029, Emulator.getInt("messageId"));
        assertEquals(0, Emulator.getInt("currentScene"));
        assertEquals(412, Emulator.getInt(Emulator.actor(0), "x"));
        assertEquals(424, Emulator.getInt(Emulator.actor(11), "x"));
        pageOut(1029);
        waitMode(10);
        assertEquals(1027, Emulator.getInt("messageId"));
        assertSceneOver();
        pageOut(1027);
        // getTile is static and is looked up through the game's own class loader; a 0 tile at
        // (460, 150) shows that the script opened the door.
        assertEquals(0, ((Number) Emulator.gameClass("GameCanvas").getMethod("getTile", new Class[] {int.class, int.class})
                .invoke(null, new Object[] {Integer.valueOf(460), Integer.valueOf(150)})).intValue());
        assertSamWalksLeft();
    }

    @Test
    public void bRightSoftKeySkipsTheScene() throws Exception {
        toScene();
        // Left soft key must not open the pause menu while the scene holds Sam.
        Emulator.key(-6);
        assertEquals(4, Emulator.state());
        assertEquals(0, Emulator.getInt("currentScene"));
        assertTrue("scene still walking", Emulator.getInt(Emulator.actor(0), "x") < 412);
        // Skipping ends the scene at once: both actors jump to their end positions, and play
        // resumes in mode 10 on text 1027 with no further walking.
        Emulator.key(-7);
        assertEquals(-1, Emulator.getInt("currentScene"));
        assertEquals(412, Emulator.getInt(Emulator.actor(0), "x"));
        assertEquals(424, Emulator.getInt(Emulator.actor(11), "x"));
        assertEquals(10, Emulator.getInt("mode"));
        assertEquals(1027, Emulator.getInt("messageId"));
        assertSceneOver();
        pageOut(1027);
        assertSamWalksLeft();
    }

    // Level 0 from a fresh start or restarted from the pause menu, Sam touches point 10 and the
    // texts before the scene are paged.
    private static void toScene() throws Exception {
        if (Emulator.midlet() == null) {
            Emulator.toMainMenu();
            Emulator.newGame(0);
        } else {
            // Restarting from the pause menu: -6 opens it (state 7), -2 and -5 choose the entry,
            // then -1 and -5 pick "Yes" above the preselected "No".
            Emulator.key(-6);
            Emulator.waitForState(7, 5000);
            Emulator.key(-2);
            Emulator.key(-5);
            Emulator.key(-1);
            Emulator.key(-5);
            Emulator.waitForState(9, 5000);
            // The level reload passes through state 9 before play resumes in state 4.
            Emulator.waitForState(4, 10000);
            Emulator.frames(3);
            // After the restart Sam is back at his start position, x 30.
            assertEquals(30, Emulator.getInt(Emulator.actor(0), "x"));
        }
        // Placing Sam at x 396 makes him touch message point 10 on the next frames.
        Emulator.setInt(Emulator.actor(0), "x", 396);
        waitMode(3);
        // In mode 3 the text id is held in effectTimers[12] rather than in messageId, which is
        // also how shown reads it.
        assertEquals(1025, effectTimers()[12]);
        pageOut(1025);
        waitMode(11);
        assertEquals(1026, Emulator.getInt("messageId"));
        pageOut(1026);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() throws Exception {
                return Emulator.getInt("currentScene") == 0;
            }
        }, 5000, "scene 0");
    }

    private static void assertSceneOver() throws Exception {
        assertEquals(-1, Emulator.getInt("currentScene"));
        assertTrue(!Emulator.getBoolean("sceneActive"));
        assertSame(Emulator.get("Actor", "player"), Emulator.get("focusActor"));
        assertEquals(0, Emulator.getInt("focusLock"));
    }

    private static void assertSamWalksLeft() throws Exception {
        Object sam = Emulator.actor(0);
        int x = Emulator.getInt(sam, "x");
        Emulator.hold(-3, 4);
        assertTrue("Sam walks on keys again", Emulator.getInt(sam, "x") < x);
    }

    private static int[] effectTimers() throws Exception {
        return (int[]) Emulator.get("effectTimers");
    }

    private static void waitMode(final int mode) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() throws Exception {
                return Emulator.getInt("mode") == mode;
            }
        }, 10000, "mode " + mode);
    }

    // Pages text id (shown in mode 3 or a dialogue mode) with -5 until it is gone.
    private static void pageOut(int id) throws Exception {
        // At most 10 presses are sent, so a text that never goes away fails the assertion below
        // instead of looping forever.
        for (int i = 0; i < 10 && shown(id); i++) {
            Emulator.key(-5);
        }
        assertTrue("paged out of text " + id, !shown(id));
    }

    private static boolean shown(int id) throws Exception {
        int mode = Emulator.getInt("mode");
        // Mode 0 means no text is shown. Mode 3 keeps its id in effectTimers[12], and any other
        // mode uses messageId.
        return mode == 3 ? effectTimers()[12] == id : mode != 0 && Emulator.getInt("messageId") == id;
    }
}
