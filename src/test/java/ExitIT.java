/*
 * Drives the game through the Exit entry on the main menu. The first select only swaps in the
 * confirmation list. Backing out restores the main menu at the same cursor, and confirming stops
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 19: Exit asks first; -7 backs out, -6 ends the MIDlet. */
public class ExitIT {
    @Test
    public void exitEndsMidletAfterConfirmation() throws Exception {
        Emulator.toMainMenu();
        // Back from the first entry wraps to the last, Exit (21).
        Emulator.key(-3);
        // Wrapping lands on index 7, which holds text id 21.
        assertEquals(21, ((int[]) Emulator.get("mainMenu"))[Emulator.getInt("menuIndex")]);
        Emulator.key(-5);
        assertSame(Emulator.get("confirmIds"), Emulator.get("menuItems"));
        assertEquals(21, Emulator.getInt("menuSel"));
        Emulator.key(-7);
        assertSame(Emulator.get("mainMenu"), Emulator.get("menuItems"));
        // Backing out keeps the cursor on Exit at index 7, so the second select reaches the same
        // confirmation.
        assertEquals(7, Emulator.getInt("menuIndex"));
        assertFalse(Emulator.ended());
        Emulator.key(-5);
        assertSame(Emulator.get("confirmIds"), Emulator.get("menuItems"));
        Emulator.send(-6);
        // The end is polled for up to 5000 ms instead of checked at once.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() throws Exception {
                return Emulator.ended();
            }
        }, 5000, "MIDlet ended");
    }
}
