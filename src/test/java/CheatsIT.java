import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 20: the cheat codes typed in the main menu. */
public class CheatsIT {
    private static int[] items() throws Exception {
        return (int[]) Emulator.get("menuItems");
    }

    @Test
    public void cheatsChangeTheGame() throws Exception {
        Emulator.toMainMenu();
        Emulator.cheat(55);
        assertEquals(1, Emulator.getInt("cheatFlags"));
        // Typing a code again switches it off; the first cheat does not count as cheating.
        Emulator.cheat(55);
        assertEquals(0, Emulator.getInt("cheatFlags"));
        Emulator.cheat(55);
        Emulator.cheat(56);
        Emulator.cheat(57);
        Emulator.cheat(48);
        assertEquals(0x8f, Emulator.getInt("cheatFlags"));

        // All levels enabled: "continue" is reachable and lists all seven levels (up wraps to 6).
        for (int i = 0; i < 8 && items()[Emulator.getInt("menuIndex")] != 1025; i++) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        assertSame(Emulator.get("levelIds"), items());
        Emulator.key(-1);
        assertEquals(6, Emulator.getInt("menuIndex"));
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.waitForState(4, 30000);
        // The opening wipe drops input for 11 frames.
        Emulator.frames(12);

        // Fast speed: 4 px a frame instead of 2.
        Object sam = Emulator.actor(0);
        Emulator.press(-4);
        Emulator.frames(2);
        int x = Emulator.getInt(sam, "x");
        long frame = Emulator.frame();
        Emulator.frames(10);
        int dx = Emulator.getInt(sam, "x") - x;
        long frames = Emulator.frame() - frame;
        Emulator.release(-4);
        assertTrue("Sam walked " + dx + " px in " + frames + " frames", dx >= 3 * frames);

        // Sam is a legend: guard 4 (x 280, facing left) sees him, fills the meter and keeps
        // seeing him with the meter full, but does not shoot.
        Emulator.frames(2);
        Emulator.setInt(sam, "x", 250);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() throws Exception {
                return Emulator.getBoolean("meterFull");
            }
        }, 10000, "guard 4 to fill the meter");
        Emulator.frames(5);
        assertEquals(4, Emulator.state());
        assertTrue(Emulator.getInt(sam, "action") != 21);

        // Level pass: resuming from the pause menu ends the level; cheating zeroed the scores.
        Emulator.key(-6);
        assertEquals(7, Emulator.state());
        Emulator.key(-5);
        Emulator.waitForState(8, 10000);
        assertEquals(0, Emulator.getInt("cheatFlags") & 4);
        int[] scores = (int[]) Emulator.get("scores");
        for (int i = 0; i < 6; i++) {
            assertEquals("score " + i, 0, scores[i]);
        }
    }
}
