/*
 * These integration tests play level 0 at difficulty 3 through Emulator and check the guard alarm.
 * Tests run in name order on the one running game, so b7 starts from where a7 left Sam. The class
 * setup turns on the cheat that offers all difficulties, moves the menu cursor to 0 and starts a
 * new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 7 at difficulty 3 (one alarm ends the mission, one restart), level 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlarmIT {
    @BeforeClass
    public static void play() throws Exception {
        Emulator.toMainMenu();
        // "all levels enabled" also offers all four difficulties.
        Emulator.cheat(55);
        // Key -1 moves the cursor up until it rests on the first entry.
        while (Emulator.getInt("menuIndex") != 0) {
            Emulator.key(-1);
        }
        Emulator.newGame(3);
        assertEquals(3, Emulator.getInt("difficulty"));
    }

    /**
     * Sam is actor 0 of the level.
     */
    private static Object sam() throws Exception {
        return Emulator.actor(0);
    }

    private static Emulator.Condition mode(final int m) {
        return new Emulator.Condition() {
            public boolean test() throws Exception {
                return Emulator.getInt("mode") == m;
            }
        };
    }

    /** Sam at x on the ground, then waits until guard 4 is among the active actors. */
    private static void placeNearGuard(int x) throws Exception {
        // cull only activates actors near the camera, so the test waits for the guard to enter
        // activeList before checking.
        final Object guard = Emulator.actor(4);
        Emulator.setInt(sam(), "x", x);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() throws Exception {
                return ((java.util.Vector) Emulator.get("Actor", "activeList")).contains(guard);
            }
        }, 3000, "guard active");
    }

    /**
     * Sam at 300 is behind the guard, so the meter stays 0 and no mode opens.
     */
    @Test
    public void a7GuardFacingAwayDoesNotSeeSam() throws Exception {
        // Guard 4 starts at x 280 facing left and walks away from Sam at 300.
        placeNearGuard(300);
        Emulator.frames(5);
        assertEquals(0, Emulator.getInt("meter"));
        assertFalse(Emulator.getBoolean("meterRising"));
        assertEquals(0, Emulator.getInt("mode"));
    }

    @Test
    public void b7FirstAlarmEndsMissionThenRetryThenMenu() throws Exception {
        Object guard = Emulator.actor(4);
        // 40 px to the guard's left is in front of it, so it fires the red beam effect (type 3)
        // and the meter rises.
        Emulator.setInt(sam(), "x", Emulator.getInt(guard, "x") - 40);
        Emulator.waitForEffect(3, 0xff0000, 3000);
        assertTrue(Emulator.getInt("meter") > 0);
        assertTrue(Emulator.getBoolean("meterRising"));
        Emulator.waitFor(mode(15), 3000, "mission failed");
        assertEquals(73, Emulator.getInt("messageId"));
        assertEquals(1, ((int[]) Emulator.get("stats"))[3]);
        assertEquals(1, Emulator.getInt("alarmCount"));
        assertEquals(4, Emulator.state());

        // Key -6 retries: state 9 while the level reloads, then play again with one restart used
        // and Sam back at x 30.
        Emulator.key(-6);
        assertEquals(9, Emulator.state());
        Emulator.waitForState(4, 5000);
        Emulator.frames(2);
        assertEquals(0, Emulator.getInt("mode"));
        assertEquals(1, Emulator.getInt("restarts"));
        assertEquals(30, Emulator.getInt(sam(), "x"));

        // No restart left: -6 does nothing, -7 returns to the main menu.
        placeNearGuard(240);
        Emulator.waitFor(mode(15), 3000, "mission failed again");
        // With no restart left, -6 leaves the failed mode 15 open, and -7 goes back to the main
        // menu.
        Emulator.key(-6);
        assertEquals(4, Emulator.state());
        assertEquals(15, Emulator.getInt("mode"));
        Emulator.key(-7);
        assertEquals(3, Emulator.state());
        assertSame(Emulator.get("mainMenu"), Emulator.get("menuItems"));
    }
}
