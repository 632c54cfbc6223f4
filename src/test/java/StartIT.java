import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the intro, the splash, the sound question and the title lead to the main menu. */
public class StartIT {
    @Test
    public void startReachesMainMenu() throws Exception {
        Emulator.start();
        // Intro (state 0, ~85 frames), then the splash (state 10, ~50 frames): about 12 s. The
        // frame counter moves on only after the paint that changes the state, so 84 may be read.
        Emulator.waitForState(10, 20000);
        long splashStart = Emulator.frame();
        assertTrue("intro too short: " + splashStart, splashStart >= 84);
        Emulator.waitForState(1, 15000);
        assertTrue("splash too short", Emulator.frame() - splashStart >= 50);
        // Sound question (text 1049): -6 answers yes.
        Emulator.key(-6);
        Emulator.waitForState(2, 5000);
        assertTrue(Emulator.getBoolean("musicOn"));
        // Title: any key opens the main menu.
        Emulator.key(-5);
        Emulator.waitForState(3, 5000);
        assertEquals(3, Emulator.state());
        assertSame(Emulator.get("mainMenu"), Emulator.get("menuItems"));
    }
}
