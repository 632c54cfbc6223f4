import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Job 22: the progress saved in record store SC4 is read when the MIDlet starts again. */
public class SaveIT {
    /**
     * Starts the jar again the way the emulator started it first: Common.initMIDlet opens it in a
     * new class loader and starts MIDlet-1, while the emulator and its memory record stores stay
     * (a second Headless.main would make new, empty ones). Emulator is then pointed at the new
     * MIDlet, so its helpers drive the new game.
     */
    private static void restart() throws Exception {
        final MIDlet old = Emulator.midlet();
        // The old game thread closes the emulator's players on its way out; opening the jar does
        // that again, and the two must not overlap (IndexOutOfBoundsException in
        // MIDletBridge.closeMediaPlayers). The thread clears GloftSCDA.instance last.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() throws Exception {
                return Emulator.get("GloftSCDA", "instance") == null;
            }
        }, 5000, "the first game to end");
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != null && m != old && "GloftSCDA".equals(m.getClass().getName());
            }
        }, 20000, "GloftSCDA started again");
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        setEmulator("midlet", midlet);
        setEmulator("loader", midlet.getClass().getClassLoader());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() {
                Displayable d = Emulator.currentDisplayable();
                return d != null && "GameCanvas".equals(d.getClass().getName());
            }
        }, 20000, "the new GameCanvas current");
    }

    private static void setEmulator(String name, Object value) throws Exception {
        Field f = Emulator.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        Emulator.toMainMenu();
        // Choosing difficulty 1 saves it and unlocks the first level.
        Emulator.newGame(1);
        // The opening wipe drops input for 11 frames.
        Emulator.frames(10);
        ClassLoader firstLoader = Emulator.loader();
        // Exit from the pause menu: its last entry, then "Yes" above the preselected "No".
        Emulator.key(-6);
        Emulator.key(-1);
        Emulator.key(-5);
        Emulator.key(-1);
        // The loop stops after this frame, so no frames are waited for.
        Emulator.send(-5);
        restart();
        assertNotSame(firstLoader, Emulator.loader());
        Emulator.waitForState(1, 30000);
        // Job 14: this time the sound question is answered with no; nothing plays.
        Emulator.key(-7);
        Emulator.waitForState(2, 5000);
        Emulator.key(-5);
        Emulator.waitForState(3, 5000);
        assertFalse(Emulator.getBoolean("musicOn"));
        assertNull(Emulator.get("currentSound"));
        assertEquals(20, ((int[]) Emulator.get("mainMenu"))[2]);

        byte[] save = (byte[]) Emulator.get("saveData");
        assertEquals(1, save[1]);
        assertEquals(1, save[2]);
        assertEquals(1, Emulator.getInt("difficulty"));
        // With a level unlocked the menu opens on "continue".
        assertEquals(1025, ((int[]) Emulator.get("menuItems"))[Emulator.getInt("menuIndex")]);
    }
}
