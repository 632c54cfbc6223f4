import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 2, 3, 4, 16, 17 and 18: the main menu and its entries. One game runs through all tests in
 * name order: menus first, then a new game, the level list and the hi-scores of that difficulty.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuIT {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.toMainMenu();
    }

    private static byte save(int i) throws Exception {
        return ((byte[]) Emulator.get("saveData"))[i];
    }

    private static int index() throws Exception {
        return Emulator.getInt("menuIndex");
    }

    /** Moves forward on the main menu to the entry with this text id and selects it. */
    private static void select(int id) throws Exception {
        int[] main = (int[]) Emulator.get("mainMenu");
        for (int i = 0; main[index()] != id; i++) {
            assertTrue("entry " + id + " not reached", i < main.length);
            Emulator.key(-4);
        }
        Emulator.key(-5);
    }

    /** In play: -6 until the pause menu opens (input is dropped while the opening wipe runs). */
    private static void pause() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() throws Exception {
                Emulator.key(-6);
                return Emulator.state() == 7;
            }
        }, 10000, "pause menu");
    }

    /** From a running level: pause menu, "quit" (18), up to "yes", back on the main menu. */
    private static void quitToMenu() throws Exception {
        pause();
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.key(-1);
        Emulator.key(-5);
        Emulator.waitForState(3, 60000);
        assertSame(Emulator.get("mainMenu"), Emulator.get("menuItems"));
    }

    /** Waits for the loading screen, then for play (loading sounds is slow here). */
    private static void loads(int level) throws Exception {
        Emulator.waitForState(5, 3000);
        Emulator.waitForState(4, 120000);
        assertEquals(level, Emulator.getInt("worldIndex"));
    }

    @Test
    public void a_mainMenuMovesAndSkipsContinue() throws Exception {
        assertEquals(0, save(1));
        assertEquals(0, index());
        // "continue" (index 1) is passed over both ways while no level is unlocked.
        Emulator.key(-4);
        assertEquals(2, index());
        Emulator.key(-1);
        assertEquals(0, index());
        Emulator.key(-3);
        assertEquals(7, index());
        Emulator.key(-2);
        assertEquals(0, index());
        assertEquals(0, save(0));
        select(1058);
        assertSame(Emulator.get("promoIds"), Emulator.get("menuItems"));
        // Back through the pages' menu: -7, then its second entry (18).
        Emulator.key(-7);
        Emulator.key(-2);
        Emulator.key(-5);
        assertSame(Emulator.get("mainMenu"), Emulator.get("menuItems"));
        assertEquals(3, index());
        // Returning to the menu reloads the record, so the "seen" mark was saved.
        assertEquals(1, save(0));
    }

    @Test
    public void b_helpPagesFollowArrows() throws Exception {
        select(93);
        assertEquals(93, Emulator.getInt("subMenu"));
        assertEquals(0, Emulator.getInt("menuX"));
        Emulator.key(-4);
        assertEquals(1, Emulator.getInt("menuX"));
        Emulator.key(-1);
        assertEquals(0, Emulator.getInt("menuX"));
        Emulator.key(-2);
        assertEquals(1, Emulator.getInt("menuX"));
        Emulator.key(-7);
        assertEquals(0, Emulator.getInt("subMenu"));
        assertEquals(4, index());
    }

    @Test
    public void c_aboutScrollsCreditsWithVersion() throws Exception {
        String version = Emulator.midlet().getAppProperty("MIDlet-Version");
        assertEquals("1.0.0", version);
        String credits = ((String[]) Emulator.get("stringsAlt"))[1047 - 1024];
        assertTrue(credits, credits.indexOf(version) >= 0 && credits.indexOf("x.x.x") < 0);
        select(1026);
        assertEquals(1026, Emulator.getInt("subMenu"));
        int top = Emulator.getInt("menuX");
        Emulator.frames(3);
        assertTrue("credits do not scroll", Emulator.getInt("menuX") < top);
        Emulator.key(-7);
        assertEquals(0, Emulator.getInt("subMenu"));
    }

    @Test
    public void d_newGameConfirmsThenStartsLevelOne() throws Exception {
        // Cheat "level pass" (0 6 0 3 1 9) for e_: the next resume from the pause menu ends the
        // level. '6' also moves the menu on.
        Emulator.cheat(57);
        assertEquals(4, Emulator.getInt("cheatFlags") & 4);
        // No save yet: straight to the difficulty list; the first entry starts a game.
        select(1024);
        assertSame(Emulator.get("difficultyIds"), Emulator.get("menuItems"));
        Emulator.key(-5);
        loads(0);
        quitToMenu();
        assertEquals(1, save(1));
        select(1024);
        assertSame(Emulator.get("confirmIds"), Emulator.get("menuItems"));
        assertEquals(1024, Emulator.getInt("menuSel"));
        Emulator.key(-5);
        Emulator.key(53);
        assertSame(Emulator.get("confirmIds"), Emulator.get("menuItems"));
        Emulator.key(-6);
        assertSame(Emulator.get("difficultyIds"), Emulator.get("menuItems"));
        assertEquals(0, save(1));
        // Nothing completed yet: two difficulties, so the cursor wraps after the second.
        Emulator.key(-2);
        assertEquals(1, index());
        Emulator.key(-2);
        assertEquals(0, index());
        Emulator.key(-1);
        assertEquals(1, index());
        Emulator.key(-5);
        loads(0);
        assertEquals(1, Emulator.getInt("difficulty"));
        assertEquals(1, save(2));
        assertEquals(1, save(1));
    }

    @Test
    public void e_continueListsUnlockedLevels() throws Exception {
        // Resuming with "level pass" on ends level 0 and unlocks level 1; a key leaves the stats
        // for the level list, -7 for the main menu.
        pause();
        Emulator.key(-5);
        Emulator.waitForState(8, 30000);
        Emulator.key(-7);
        Emulator.waitForState(3, 60000);
        Emulator.key(-7);
        assertSame(Emulator.get("mainMenu"), Emulator.get("menuItems"));
        assertEquals(2, save(1));
        select(1025);
        assertSame(Emulator.get("levelIds"), Emulator.get("menuItems"));
        Emulator.key(-2);
        assertEquals(1, index());
        Emulator.key(-2);
        assertEquals(0, index());
        Emulator.key(-1);
        Emulator.key(-5);
        loads(1);
        assertEquals(1, Emulator.getInt("difficulty"));
    }

    @Test
    public void f_hiScoresPageByDifficulty() throws Exception {
        quitToMenu();
        select(1028);
        assertEquals(1028, Emulator.getInt("subMenu"));
        // Opens on the page of the current difficulty (1); four pages wrap both ways.
        assertEquals(1, index());
        Emulator.key(-4);
        Emulator.key(-2);
        assertEquals(3, index());
        Emulator.key(-4);
        assertEquals(0, index());
        Emulator.key(-3);
        assertEquals(3, index());
        Emulator.key(-5);
        assertEquals(1028, Emulator.getInt("subMenu"));
        Emulator.key(-7);
        assertEquals(0, Emulator.getInt("subMenu"));
        assertEquals(5, index());
    }
}
