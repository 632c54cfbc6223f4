import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 14: with sound on the menu music plays through MMAPI, and the main menu's sound entry turns
 * sound off and on. (Answering the sound question with no is checked by SaveIT's second start.)
 */
public class SoundIT {
    private static Player current() throws Exception {
        return (Player) Emulator.get("currentSound");
    }

    @Test
    public void soundEntryTurnsSoundOffAndOn() throws Exception {
        Emulator.toMainMenu();
        // The sound question's yes started the menu music, sound 14.
        assertTrue(Emulator.getBoolean("musicOn"));
        assertEquals(14, Emulator.getInt("currentSoundId"));
        assertSame(((Object[]) Emulator.get("sounds"))[14], current());
        assertEquals(Player.STARTED, current().getState());

        // Without an unlocked level, right passes over "continue" to "Sound: on".
        int[] menu = (int[]) Emulator.get("mainMenu");
        Emulator.key(-4);
        assertEquals(2, Emulator.getInt("menuIndex"));
        assertEquals(19, menu[2]);
        Player music = current();
        Emulator.key(-5);
        assertFalse(Emulator.getBoolean("musicOn"));
        assertEquals(20, menu[2]);
        assertTrue(music.getState() != Player.STARTED);

        Emulator.key(-5);
        assertTrue(Emulator.getBoolean("musicOn"));
        assertEquals(19, menu[2]);
        assertEquals(Player.STARTED, current().getState());
    }
}
