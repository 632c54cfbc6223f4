/*
 * Plays level 0 through the shared emulator, each test starting from the state the previous one
 * left. The class setup reaches the main menu and turns on the all-levels cheat. The tests then
 * load the level, move Sam and check his collisions, and use up the restarts. They also work the
 * pause menu and hide and show the canvas, and at the end call the map loader directly with a
 * stream that gives short reads. The helpers choose and yes hold the key sequences for picking a
 * pause-menu entry and confirming. onGround calls the actor's method by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 5 (loading), 6 (play), 13 (pause menu) and 21 (suspend and resume), on level 0 at the
 * hardest difficulty (one restart). The tests share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelIT {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.toMainMenu();
        // cheat "all levels enabled", so the difficulty list shows all four
        Emulator.cheat(55);
        assertEquals(1, Emulator.getInt("cheatFlags"));
        // Walks the cursor up to the first entry, so the next test counts its key presses from
        // index 0.
        while (Emulator.getInt("menuIndex") != 0) {
            Emulator.key(-1);
        }
    }

    @Test
    public void a_loadingShowsBriefingThenLevelOpensWithWipeAndMusic() throws Exception {
        Emulator.key(-5);
        // Select opens the difficulty list; three steps down reach the fourth entry, which later
        // reads back as difficulty 3.
        for (int i = 0; i < 3; i++) {
            Emulator.key(-2);
        }
        Emulator.send(-5);
        // The loading screen, state 5, must open within 5000 ms.
        Emulator.waitForState(5, 5000);
        assertEquals(0, Emulator.getInt("menuIndex"));
        assertEquals(57, ((int[]) Emulator.get("lineBreaks"))[0]);
        assertTrue(Emulator.getInt("lineCount") > 3);
        // last keeps the highest loadStage seen, and steps counts how many times it rose while
        // state 5 lasts.
        int last = 0;
        int steps = 0;
        while (Emulator.state() == 5) {
            int stage = Emulator.getInt("loadStage");
            if (stage > last) {
                last = stage;
                steps++;
            }
            Thread.sleep(1);
        }
        // The bar must reach at least 95 in at least ten separate rises, so a jump straight to the
        // end fails.
        assertTrue("bar stopped at " + last, last >= 95 && steps >= 10);
        assertEquals(4, Emulator.state());
        // One frame into play, loadStage is back at 0.
        Emulator.frames(1);
        assertEquals(0, Emulator.getInt("loadStage"));
        assertEquals(3, Emulator.getInt("difficulty"));
        // effectTimers[25] starts at 2 for the opening wipe; the wait below expects -1 within 3000
        // ms.
        assertEquals(2, ((int[]) Emulator.get("effectTimers"))[25]);
        assertEquals(15, Emulator.getInt("currentSoundId"));
        assertEquals(Player.STARTED, ((Player) Emulator.get("currentSound")).getState());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() throws Exception {
                return ((int[]) Emulator.get("effectTimers"))[25] == -1;
            }
        }, 3000, "the opening wipe to end");
    }

    @Test
    public void b_samWalksJumpsLandsAndIsBlockedWhileTheCameraFollows() throws Exception {
        // Actor 0 is Sam, who starts at x 30.
        Object sam = Emulator.actor(0);
        assertNotNull(Emulator.get("hudImage"));
        assertTrue(Emulator.getBoolean("hudInitialized"));
        assertEquals(30, Emulator.getInt(sam, "x"));
        // The camera position before walking, compared once he has moved right.
        int camera = Emulator.getInt("cameraX");
        Emulator.press(-4);
        // Three frames pass before measuring, so the speed is taken once the walk is under way.
        Emulator.frames(3);
        int x = Emulator.getInt(sam, "x");
        long frame = Emulator.frame();
        Emulator.frames(10);
        // 2 px a frame, give or take the frame the two reads may be apart
        int moved = Emulator.getInt(sam, "x") - x - 2 * (int) (Emulator.frame() - frame);
        assertTrue("off by " + moved, Math.abs(moved) <= 2);
        Emulator.frames(4);
        Emulator.release(-4);
        Emulator.frames(4);
        assertTrue(Emulator.getInt("cameraX") > camera);

        x = Emulator.getInt(sam, "x");
        // Holding the other direction for three frames moves him left and turns him to face left.
        Emulator.hold(-3, 3);
        Emulator.frames(2);
        assertTrue(Emulator.getInt(sam, "x") < x);
        assertTrue(Emulator.field(sam, "facingLeft").getBoolean(sam));

        // A tap up makes him jump; his ground y is 168, so y below 150 shows he has risen.
        Emulator.key(-1);
        final Object actor = sam;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean test() throws Exception {
                return Emulator.getInt(actor, "y") < 150;
            }
        }, 2000, "Sam to rise");
        // Twenty more frames bring him back down onto the floor at y 168.
        Emulator.frames(20);
        assertEquals(168, Emulator.getInt(sam, "y"));
        assertTrue(onGround(sam));

        // a running jump from x 72 clears the platform's edge (x 96, top y 132)
        Emulator.setInt(sam, "x", 72);
        // One frame settles the new position before the run starts.
        Emulator.frames(1);
        Emulator.press(-4);
        Emulator.key(-1);
        Emulator.frames(12);
        Emulator.release(-4);
        Emulator.frames(3);
        // Landing on the platform top at y 132, not the floor at 168, shows the jump cleared the
        // edge.
        assertEquals(132, Emulator.getInt(sam, "y"));
        assertTrue(onGround(sam));

        // the wall at x 192: his rightmost pixel (x + 4) stops at 191
        Emulator.setInt(sam, "x", 180);
        Emulator.setInt(sam, "y", 168);
        // Eight frames at 2 px would carry him past the wall; he stops at x 187, and 187 + 4 =
        // 191.
        Emulator.hold(-4, 8);
        Emulator.frames(1);
        assertEquals(187, Emulator.getInt(sam, "x"));
        // away before the guard, now in view, comes close enough to see him
        Emulator.setInt(sam, "x", 30);
    }

    @Test
    public void c_outsideTheMapIsSolid() throws Exception {
        Object sam = Emulator.actor(0);
        // The collision map holds 48 bytes a row; the loop saves and clears the first byte of each
        // of the 14 rows.
        byte[] map = (byte[]) Emulator.get("collisionMap");
        byte[] border = new byte[14];
        // without the border wall at column 0 only the map's edge can stop him
        for (int row = 0; row < border.length; row++) {
            border[row] = map[row * 48];
            map[row * 48] = 0;
        }
        // The finally puts the wall bytes back even when the assertion fails, because later tests
        // share this map.
        try {
            Emulator.setInt(sam, "x", 20);
            Emulator.hold(-3, 12);
            Emulator.frames(2);
            // Twelve frames left from x 20 would go below 0; he stops at x 5.
            assertEquals(5, Emulator.getInt(sam, "x"));
        } finally {
            for (int row = 0; row < border.length; row++) {
                map[row * 48] = border[row];
            }
        }
    }

    @Test
    public void d_restartWithNoRestartsLeftReloadsTheLevel() throws Exception {
        // The first restart is confirmed and used, after which restarts reads 1.
        choose(1);
        yes();
        Emulator.waitForState(4, 5000);
        assertEquals(1, Emulator.getInt("restarts"));
        // The second restart asks with a different text, whose first line break is at 98, and goes
        // through loading, state 5, before play returns.
        choose(1);
        assertEquals(98, ((int[]) Emulator.get("lineBreaks"))[0]);
        yes();
        Emulator.waitForState(5, 2000);
        assertEquals(0, Emulator.getInt("menuIndex"));
        // Reloading may take up to 30 s; afterwards Sam is back at his start, x 30.
        Emulator.waitForState(4, 30000);
        Emulator.frames(15);
        assertEquals(30, Emulator.getInt(Emulator.actor(0), "x"));
    }

    @Test
    public void e_pauseMenuResumesRestartsTogglesSoundHelpsAndQuits() throws Exception {
        // -6 opens the pause menu, state 7, with the in-game list, and -7 closes it without
        // choosing.
        Emulator.key(-6);
        assertEquals(7, Emulator.state());
        assertSame(Emulator.get("ingameMenu"), Emulator.get("menuItems"));
        Emulator.key(-7);
        assertEquals(4, Emulator.state());
        // Entry 0 resumes play.
        choose(0);
        assertEquals(4, Emulator.state());

        // Moving Sam first makes the restart visible: afterwards he must be back at x 30.
        Emulator.hold(-4, 5);
        Emulator.frames(2);
        assertTrue(Emulator.getInt(Emulator.actor(0), "x") > 30);
        choose(1);
        assertSame(Emulator.get("confirmIds"), Emulator.get("menuItems"));
        // The confirmation opens with the cursor on index 1, so yes moves up once.
        assertEquals(1, Emulator.getInt("menuIndex"));
        assertEquals(92, ((int[]) Emulator.get("lineBreaks"))[0]);
        yes();
        // Right after confirming, the game is in state 9 before play returns.
        assertEquals(9, Emulator.state());
        Emulator.waitForState(4, 5000);
        assertEquals(30, Emulator.getInt(Emulator.actor(0), "x"));
        assertEquals(1, Emulator.getInt("restarts"));

        // choose(3) has already pressed select once, turning the music off (text 20). The next
        // select turns it back on (text 19), changing the entry in ingameMenu itself while the
        // menu stays open.
        choose(3);
        int[] menu = (int[]) Emulator.get("ingameMenu");
        assertFalse(Emulator.getBoolean("musicOn"));
        assertEquals(20, menu[3]);
        Emulator.key(-5);
        assertTrue(Emulator.getBoolean("musicOn"));
        assertEquals(19, menu[3]);

        // The next entry opens help as subMenu 93, and -7 returns to the pause menu.
        Emulator.key(-2);
        Emulator.key(-5);
        assertEquals(93, Emulator.getInt("subMenu"));
        Emulator.key(-7);
        assertEquals(0, Emulator.getInt("subMenu"));
        assertEquals(7, Emulator.state());

        // The entry below asks for confirmation with menuSel 21; backing out restores the same
        // ingameMenu and the game keeps running.
        Emulator.key(-2);
        Emulator.key(-5);
        assertSame(Emulator.get("confirmIds"), Emulator.get("menuItems"));
        assertEquals(21, Emulator.getInt("menuSel"));
        Emulator.key(-7);
        assertSame(menu, Emulator.get("menuItems"));
        assertTrue(Emulator.getBoolean("running"));

        // Three steps up reach the quit entry, menuSel 18; confirming it returns to the main menu,
        // state 3, with the cursor on index 1.
        for (int i = 0; i < 3; i++) {
            Emulator.key(-1);
        }
        Emulator.key(-5);
        assertEquals(18, Emulator.getInt("menuSel"));
        yes();
        assertEquals(3, Emulator.state());
        assertSame(Emulator.get("mainMenu"), Emulator.get("menuItems"));
        assertEquals(1, Emulator.getInt("menuIndex"));
    }

    @Test
    public void f_hidingPausesLoopAndSoundShowingOpensPauseMenu() throws Exception {
        // Continue, then level 0
        Emulator.key(-5);
        Emulator.key(-5);
        // Level loading may take up to 30 s.
        Emulator.waitForState(4, 30000);
        Emulator.frames(3);
        Player music = (Player) Emulator.get("currentSound");
        assertEquals(Player.STARTED, music.getState());
        Object canvas = Emulator.currentDisplayable();
        // hideNotify is invoked by reflection, as the platform would on hiding the canvas, and it
        // sets paused.
        canvas.getClass().getMethod("hideNotify", new Class[0]).invoke(canvas, new Object[0]);
        assertTrue(Emulator.getBoolean("paused"));
        // the frame under way when it was hidden still ends
        Thread.sleep(300);
        long frame = Emulator.frame();
        Thread.sleep(500);
        // No frame counted over 500 ms means the loop has halted, and the music player has left
        // STARTED.
        assertEquals(frame, Emulator.frame());
        assertTrue(music.getState() != Player.STARTED);
        // Showing the canvas again opens the pause menu instead of resuming; select then returns
        // to play.
        canvas.getClass().getMethod("showNotify", new Class[0]).invoke(canvas, new Object[0]);
        assertEquals(7, Emulator.state());
        Emulator.frames(2);
        Emulator.key(-5);
        assertEquals(4, Emulator.state());
    }

    @Test
    public void g_mapLayerIsReadWholeFromAStreamThatHandsOverPartsAtATime() throws Exception {
        byte[] layer = new byte[768];
        for (int i = 0; i < layer.length; i++) {
            // The values run from 1 to 251 and repeat, never 0, so any part left unread would show
            // up as zeros.
            layer[i] = (byte) (i % 251 + 1);
        }
        // a phone's resource stream may return fewer bytes than asked; this one gives 100 a read
        ByteArrayInputStream parts = new ByteArrayInputStream(layer) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        };
        // readBytes is static, so invoke gets null as its target; with 100-byte reads it must loop
        // eight times (7 × 100 + 68) to return all 768 bytes.
        Object read = Emulator.gameClass("GameCanvas")
                .getMethod("readBytes", new Class[] {DataInputStream.class, int.class}).invoke(null,
                        new Object[] {new DataInputStream(parts), new Integer(layer.length)});
        assertArrayEquals(layer, (byte[]) read);
    }

    private static boolean onGround(Object actor) throws Exception {
        // The null argument array means the method takes no arguments.
        return ((Boolean) actor.getClass().getMethod("onGround", new Class[0]).invoke(actor, null)).booleanValue();
    }

    /** Opens the pause menu and picks an entry. */
    private static void choose(int index) throws Exception {
        // Each -2 moves one entry down from the top, so index is the entry's position.
        Emulator.key(-6);
        for (int i = 0; i < index; i++) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
    }

    /** Confirmations open on "No". */
    private static void yes() throws Exception {
        // One step up moves from No to Yes before selecting.
        Emulator.key(-1);
        Emulator.key(-5);
    }
}
