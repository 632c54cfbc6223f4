/*
 * Plays level 0 at difficulty 0 from start to exit, then the last level, which the all-levels
 * cheat opens. Each test relies on where Sam and the script stand after the previous one. Sam is
 * moved by setting his x and y through reflection and running frames, or by holding a key until a
 * Condition holds. The mode value tells which text, dialogue or gadget page is open. pageUntil
 * presses select whenever play shows a non-zero mode, which carries the scripted texts forward.
 * endLevel checks the stats screen and the best score written to saveData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8, 9, 10 and 12 in one run of level 0 at difficulty 0, then the last level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionIT {
    @BeforeClass
    public static void play() throws Exception {
        Emulator.toMainMenu();
        // The game starts at difficulty 0.
        Emulator.newGame(0);
    }

    private static Object sam() throws Exception {
        return Emulator.actor(0);
    }

    /** Puts Sam on the ground (or the platform) at x and waits for the camera and cull. */
    private static void place(int x, int y) throws Exception {
        Emulator.setInt(sam(), "x", x);
        Emulator.setInt(sam(), "y", y);
        // Fifteen frames give the camera and cull time to catch up with the jump in position.
        Emulator.frames(15);
    }

    private static void walkUntil(int key, Emulator.Condition c) throws Exception {
        // The wait times out after 8000 ms; after release, two frames let the result settle.
        Emulator.press(key);
        Emulator.waitFor(c, 8000, "walking with " + key);
        Emulator.release(key);
        Emulator.frames(2);
    }

    private static Emulator.Condition mode(final int m) {
        return new Emulator.Condition() {
            public boolean test() throws Exception {
                return Emulator.getInt("mode") == m;
            }
        };
    }

    /** Pages texts and dialogues with -5 until c holds. */
    private static void pageUntil(Emulator.Condition c) throws Exception {
        // A 60 s limit stops the loop when the condition never holds.
        long end = System.currentTimeMillis() + 60000;
        while (!c.test()) {
            assertTrue("paging timed out", System.currentTimeMillis() < end);
            // Select is sent only during play with a message open, so paging never acts on menus
            // or other screens.
            if (Emulator.state() == 4 && Emulator.getInt("mode") != 0) {
                Emulator.send(-5);
            }
            // One frame per round lets the text advance between presses.
            Emulator.frames(1);
        }
    }

    private static int[] stats() throws Exception {
        return (int[]) Emulator.get("stats");
    }

    private static int[] timers() throws Exception {
        return (int[]) Emulator.get("effectTimers");
    }

    private static byte[] save() throws Exception {
        return (byte[]) Emulator.get("saveData");
    }

    @Test
    public void a8SeenDuringAlarmIsShotThenRetries() throws Exception {
        // Guard 4 at x 280 faces left: Sam at 240 is in his sight until the meter is full.
        place(240, 168);
        // Game over, state 6, must come within 10 s. By then the meter is full, the alarm is
        // counted in stats[3] and alarmCount, and Sam's action is 21.
        Emulator.waitForState(6, 10000);
        assertTrue(Emulator.getBoolean("meterFull"));
        assertEquals(1, stats()[3]);
        assertEquals(1, Emulator.getInt("alarmCount"));
        assertEquals(21, Emulator.getInt(sam(), "action"));
        // -6 works once the game-over picture is done: state 9, then play again.
        long end = System.currentTimeMillis() + 15000;
        // -6 is pressed on every round until the state changes, since presses made before the
        // picture ends do nothing.
        while (Emulator.state() == 6) {
            assertTrue("no retry", System.currentTimeMillis() < end);
            Emulator.key(-6);
        }
        assertEquals(9, Emulator.state());
        Emulator.waitForState(4, 5000);
        Emulator.frames(2);
        // The retry puts Sam back at x 30, spends one restart and empties the meter.
        assertEquals(30, Emulator.getInt(sam(), "x"));
        assertEquals(1, Emulator.getInt("restarts"));
        assertFalse(Emulator.getBoolean("meterFull"));
    }

    @Test
    public void b9KnockOutOnlyFromBehindAndGuardStaysDown() throws Exception {
        // Actor 4 is the guard; activeList is read from the Actor class.
        final Object guard = Emulator.actor(4);
        // Behind the guard (he faces left) until he is active, then in front of him.
        place(300, 168);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() throws Exception {
                return ((java.util.Vector) Emulator.get("Actor", "activeList")).contains(guard);
            }
        }, 3000, "guard active");
        assertTrue(Emulator.field(guard, "facingLeft").getBoolean(guard));
        // 12 px to his left is in front of him, since he faces left, and the hit with key 53 must
        // do nothing.
        Emulator.setInt(sam(), "x", Emulator.getInt(guard, "x") - 12);
        Emulator.key(53);
        assertFalse(Emulator.field(guard, "knockedOut").getBoolean(guard));
        assertEquals(0, stats()[0]);
        // The swing holds Sam for 3 frames.
        Emulator.frames(3);
        // 12 px to his right is behind him; after select there and the effect wait, stats[0] is 1
        // and knockedOut is set.
        Emulator.setInt(sam(), "x", Emulator.getInt(guard, "x") + 12);
        Emulator.send(-5);
        Emulator.waitForEffect(1, 8, 2000);
        assertEquals(1, stats()[0]);
        assertTrue(Emulator.field(guard, "knockedOut").getBoolean(guard));
        // In front of him again: the meter drains and stays empty.
        Emulator.setInt(sam(), "x", Emulator.getInt(guard, "x") - 30);
        // After 15 frames in his view the meter reads 0 and no second knock-out is counted.
        Emulator.frames(15);
        assertEquals(0, Emulator.getInt("meter"));
        assertEquals(1, stats()[0]);
    }

    @Test
    public void c9PickUpItemOnPlatform() throws Exception {
        // Actor 2 is the item, which becomes hidden once picked up.
        final Object item = Emulator.actor(2);
        // y 132 is the platform's top.
        place(100, 132);
        walkUntil(-4, new Emulator.Condition() {
            public boolean test() throws Exception {
                return Emulator.field(item, "hidden").getBoolean(item);
            }
        });
        assertEquals(1, Emulator.getInt(sam(), "itemCount"));
        // The pick-up starts effectTimers[11] and adds one to stats[2] and to Sam's itemCount.
        assertTrue(timers()[11] > 0);
        assertEquals(1, stats()[2]);
    }

    @Test
    public void d10MessagePointShowsOnceAndRightSoftKeyCancels() throws Exception {
        place(150, 168);
        // Mode 3 opens on the message point; effectTimers[12] holds its text id 1024 and [14]
        // reads 1.
        walkUntil(-4, mode(3));
        assertEquals(1024, timers()[12]);
        assertEquals(1, timers()[14]);
        // -7 closes the message and clears the text id.
        Emulator.key(-7);
        assertEquals(0, Emulator.getInt("mode"));
        assertEquals(0, timers()[12]);
        // Off the point and back over it: nothing opens again.
        Emulator.hold(-3, 10);
        Emulator.hold(-4, 25);
        Emulator.frames(2);
        assertTrue(Emulator.getInt(sam(), "x") > 175);
        assertEquals(0, Emulator.getInt("mode"));
    }

    @Test
    public void e9GadgetShowsItsTwoPages() throws Exception {
        // The gadget opens in mode 13 with effectTimers[17] at 15; one select shows mode 18, the
        // next closes it.
        place(365, 168);
        walkUntil(-4, mode(13));
        assertEquals(15, timers()[17]);
        Emulator.key(-5);
        assertEquals(18, Emulator.getInt("mode"));
        Emulator.key(-5);
        assertEquals(0, Emulator.getInt("mode"));
    }

    @Test
    public void f10ScriptedPointShowsTextThenDialogue() throws Exception {
        // He walks on right to the scripted point, text 1025. Paging runs until dialogue mode 11
        // with message 1026, and one more select leaves that mode.
        walkUntil(-4, mode(3));
        assertEquals(1025, timers()[12]);
        pageUntil(mode(11));
        assertEquals(1026, Emulator.getInt("messageId"));
        Emulator.key(-5);
        assertTrue(Emulator.getInt("mode") != 11);
    }

    @Test
    public void g12ExitEndsLevelSavesAndOpensNextLevel() throws Exception {
        // The script at point 10 runs on to the scene and opens the door at (460, 150).
        final java.lang.reflect.Method tile = Emulator.gameClass("GameCanvas").getMethod("getTile",
                new Class[] {int.class, int.class});
        // Paging goes on until the door tile at (460, 150) reads 0 and no message is open.
        pageUntil(new Emulator.Condition() {
            public boolean test() throws Exception {
                // getTile is static, so the target is null.
                Object t = tile.invoke(null, new Object[] {Integer.valueOf(460), Integer.valueOf(150)});
                return ((Number) t).intValue() == 0 && Emulator.getInt("mode") == 0;
            }
        });
        walkUntil(-4, mode(3));
        assertEquals(1028, timers()[12]);
        endLevel();
        // Ending level 0 raises saveData[1] to 2.
        assertEquals(2, save()[1]);
        anyKey();
        assertSame(Emulator.get("levelIds"), Emulator.get("menuItems"));
        // The level list opens with the cursor on the next level, index 1.
        assertEquals(1, Emulator.getInt("menuIndex"));
    }

    /** Pages the exit's text: the wipe, the stats screen and the saved best score. */
    private static void endLevel() throws Exception {
        // The exit opens mode 9, then effectTimers[25] reaches 1 for the closing wipe before the
        // stats screen, state 8.
        pageUntil(mode(9));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() throws Exception {
                return timers()[25] == 1;
            }
        }, 5000, "closing wipe");
        Emulator.waitForState(8, 5000);
        // A key left over from paging would leave the stats screen at once.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() throws Exception {
                // stateTicks above 3 shows the screen has stayed open a few frames.
                return Emulator.getInt("stateTicks") > 3;
            }
        }, 10000, "stats screen");
        assertEquals(8, Emulator.state());
        int[] scores = (int[]) Emulator.get("scores");
        assertEquals(6, stats().length);
        assertEquals(6, scores.length);
        // The saved best score must equal the sum of the six scores.
        int total = 0;
        for (int i = 0; i < 6; i++) {
            total += scores[i];
        }
        assertTrue(total > 0);
        byte[] save = save();
        // Each world and difficulty has a 3-byte slot from byte 5 on, seven worlds per difficulty:
        // world 0 at difficulty 0 is bytes 5 to 7, and world 6 at difficulty 0 is bytes 23 to 25.
        int offset = 5 + (Emulator.getInt("worldIndex") + 7 * Emulator.getInt("difficulty")) * 3;
        // The three bytes are read high byte first, each masked to 0..255 so that no byte is
        // sign-extended.
        assertEquals(total, (save[offset] & 0xff) << 16 | (save[offset + 1] & 0xff) << 8 | save[offset + 2] & 0xff);
    }

    /** Any key leaves the stats screen. */
    private static void anyKey() throws Exception {
        // Select is enough to leave; the game returns to state 3, showing a list.
        Emulator.send(-5);
        Emulator.waitForState(3, 10000);
    }

    @Test
    public void h12LastLevelShowsEndScreenAndUnlocksDifficulty() throws Exception {
        // "all levels enabled", typed in the level list
        Emulator.cheat(55);
        assertEquals(1, Emulator.getInt("cheatFlags") & 1);
        // Index 6 of the level list opens worldIndex 6.
        while (Emulator.getInt("menuIndex") != 6) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        Emulator.waitForState(4, 30000);
        Emulator.frames(3);
        assertEquals(6, Emulator.getInt("worldIndex"));
        // x 515 is close enough that walking right reaches the exit point.
        place(515, 168);
        walkUntil(-4, mode(3));
        endLevel();
        // After the last level, saveData[1] is 7, saveData[3] is 2 and bit 0 of saveData[4] is
        // set.
        assertEquals(7, save()[1]);
        assertEquals(2, save()[3]);
        assertEquals(1, save()[4] & 1);
        anyKey();
        Emulator.frames(2);
        // Leaving the stats screen here opens subMenu 88 with endImage loaded, not the level list.
        assertEquals(88, Emulator.getInt("subMenu"));
        assertNotNull(Emulator.get("endImage"));
    }
}
