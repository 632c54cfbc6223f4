/*
 * Runs the whole game on one full-screen canvas: run calls repaint in a loop, and each paint first
 * turns key events into per-frame edges, then switches on state to draw and update the intro,
 * menus, loading screen, play, pause, restart and score screens. Level loading is split into small
 * steps by loadStep, one per frame, reading the map, sprites, animations, actors, scenes, strings
 * and sounds from bundled resources before startLevel runs. During play updateGame advances
 * actors, scripted scenes, the meter and the camera, and drawGame draws a wrapping tile buffer,
 * the actors and a HUD driven by the effectTimers slots. Nearly all state is static and shared by
 * these methods, so the order of calls inside paint matters. Progress and best scores live in the
 * 89-byte saveData array, kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Cleared only by stopLoop; once false, run leaves its loop and destroys the MIDlet.
     */
    public static boolean running = true;
    /**
     * Set by hideNotify and cleared by showNotify; while set, run yields without painting, so
     * frameCount and all game logic stand still.
     */
    public static boolean paused;
    /**
     * Incremented once per painted frame by run; drives blink timing through modulo tests, the key
     * gap timing, and is reset to 0 by unloadLevel.
     */
    public static long frameCount;
    /**
     * One slot per key bit index 0 to 18 from keyToBit, holding frameCount at that key's latest
     * press or repeat.
     */
    private static long[] keyPressTimes = new long[19];
    private static long[] keyPressGaps = new long[19];
    /**
     * Releases that arrive before any frame saw the press. updateInput moves them into
     * keysToClear, so a tap between two frames still gives one frame with the key pressed and a
     * release on the frame after.
     */
    private static int keysReleasedPending;
    /**
     * Bits removed from keysHeld at the start of the next updateInput; a new press of the same key
     * cancels its bit in keyPressed.
     */
    private static int keysToClear;
    /**
     * Raw held mask written by the key callbacks; updateInput compares it with keysHeldPrev to
     * build keysPressedNow and keysReleasedNow, which stay fixed for the rest of the frame.
     */
    private static int keysHeld = 0;
    private static int keysHeldPrev = 0;
    private static int keysPressedNow = 0;
    private static int keysReleasedNow = 0;
    /**
     * True from the fill that reaches 100 until the meter drains back to zero in updateGame; while
     * true the HUD blinks and the red screen border flashes.
     */
    public static boolean meterFull;
    /**
     * Set by tickMeter and cleared at the start of every updateGame, so it means the meter was fed
     * during this update; when false the meter drains by 10 per update.
     */
    public static boolean meterRising;
    /**
     * Counts meter fills in updateStat(3); once it exceeds alarmLimits[difficulty], mode 15
     * starts.
     */
    public static int alarmCount;
    public static int meterStep;
    /**
     * Amount tickMeter adds per call, by difficulty. At difficulty 0 a step of 8 needs 13 calls to
     * fill (12 calls give 96, the 13th clamps 104 to 100); at difficulty 2 a step of 24 needs 5.
     */
    public static final int[] meterSteps = {8, 14, 24, 24};
    public static int meter;
    /**
     * Gameplay sub-mode read by updateGame; changed only through setMode, which also resets
     * modeArg and modeTicks.
     */
    public static int mode;
    private static int modeArg;
    private static int modeTicks;
    /**
     * 1-based number of the first wrapped line shown in text panels; it is passed as firstLine to
     * drawStringRange and moves forward by cursorStep (or 2) per page.
     */
    public static int cursorPos;
    public static int cursorStep;
    /**
     * Character budget passed as charLimit to drawStringRange; mode 3 grows it by 3 per update for
     * a typed-in look, while the dialogue modes set 1000 to show whole pages.
     */
    public static int shownChars;
    public static int pendingHits;
    /**
     * When either flag is set outside a skipped scene, updateGame clears both and re-culls actors
     * against the new camera position.
     */
    public static boolean cameraDirty;
    public static boolean cameraMoved;

    // Main menu entries (string ids)
    public static final int[] mainMenu = {1024, 1025, 19, 1058, 93, 1028, 1026, 21};
    // Difficulty menu entries
    public static final int[] difficultyIds = {1031, 1032, 1033, 1034};
    // Level menu entries
    public static final int[] levelIds = {1040, 1041, 1042, 1043, 1044, 1045, 1046};
    // Menu shown when leaving the promotion pages
    public static final int[] pauseIds = {23, 18};
    // Confirmation menu entries: yes, no
    public static final int[] confirmIds = {90, 91};
    // Promotion pages, each linked to one of the URLs below
    public static final int[] promoIds = {1053, 1054, 1055, 1056};

    /**
     * Id of the entry that opened the yes/no menu (18, 21, 24 or 1024); the yes/no handlers and
     * the back key use it to decide what to do and which entry to reselect.
     */
    public static int menuSel;
    /**
     * The last six non-empty pressed masks, newest at index 0; handleMenuInput shifts it on every
     * frame with a press and compares it against cheatCodes.
     */
    public static int[] keyHistory = new int[6];
    /**
     * Bits 0 to 3 are toggled by matching cheatCodes rows; bit 0x80 marks the run as cheated, and
     * updateStat(6) then sets every score factor to 0.
     */
    public static int cheatFlags;
    /**
     * Each row is compared with keyHistory, whose index 0 is the newest press, so a row lists the
     * key bits from the last one typed back to the first; the rows differ only in their first
     * entry, the final key.
     */
    public static final int[][] cheatCodes = {
        {64, 1, 4, 512, 32, 512},
        {128, 1, 4, 512, 32, 512},
        {256, 1, 4, 512, 32, 512},
        {512, 1, 4, 512, 32, 512}
    };
    /**
     * Drawn by drawCheatLines in bit order, one line for each active cheat bit.
     */
    public static final String[] cheatNames = {
        "all levels enabled",
        "sam is a legend",
        "level pass",
        "fast speed"
    };

    /**
     * Menu code tells menus apart by comparing this reference with the constant arrays, so it must
     * point at one of them rather than a copy; the sound entries are edited in place through it.
     */
    public static int[] menuItems = mainMenu;
    /**
     * Selected entry of the current menu; in state 5 it also carries the level number used for the
     * loading text (57 + menuIndex) and for loadStep.
     */
    public static int menuIndex;
    /**
     * Selected promotion page, used as an index into urls, promoIds and menuImages; up and down
     * wrap it over getMenuLength entries.
     */
    private static int urlIndex;

    /**
     * Graphics of the paint call in progress; the static drawing helpers draw through it, so they
     * are only valid while paint runs.
     */
    public static Graphics screen;
    /**
     * Top-level screen chosen in paint: 0 intro, 10 text and logo, 1 sound question, 2 title, 3
     * menus, 5 loading, 4 play, 7 pause menu, 6 restart prompt, 8 level scores, 9 restart in
     * progress.
     */
    public static int state = 0;
    /**
     * Page shown inside the menu states: 0 for the list, 93 for the two-page arrow panel, 1026 and
     * 88 for scrolling text pages, 1028 for best scores; setState resets it to 0.
     */
    public static int subMenu;
    /**
     * Frames since the last setState; paint increments it after each frame that finishes without
     * an exception.
     */
    public static int stateTicks;
    /**
     * Filled from /IGP.bin when the promotion pages open: indexes 0 to 2 are page pictures, 3 and
     * 4 are drawn at the left and right edges.
     */
    public static Image[] menuImages = new Image[6];
    /**
     * Loaded when the scores of level 6 are dismissed, shown on page 88 and released when that
     * page is left with the back key.
     */
    public static Image endImage;

    /**
     * Read from the application properties when the class initializes; a null or empty entry means
     * its promotion page offers no link.
     */
    public static final String[] urls = {
        GloftSCDA.instance.getAppProperty("URL-ASP2"),
        GloftSCDA.instance.getAppProperty("URL-PPTT"),
        GloftSCDA.instance.getAppProperty("URL-RF06"),
        GloftSCDA.instance.getAppProperty("URL-OPERATOR")
    };
    /**
     * Set by selecting a promotion page with a link; the next paint passes it to platformRequest
     * instead of drawing, and showNotify drops it.
     */
    public static String pendingUrl;
    /**
     * The pause screen redraws the game picture behind the menu only while this is set, then keeps
     * the last picture; menu changes set it to force a redraw.
     */
    public static boolean needsRepaint;
    /**
     * Slots shared by game logic and drawHud, each index with its own meaning: 0 black-screen
     * frames, 1 letterbox height, 5 top banner frames, 6 bar, 9 dialogue kind, 11 and 20 item
     * counters, 12 and 13 text panels, 17 and 23 popups, 19 timer seconds, 22 inventory count, 24
     * progress bar, 25 screen wipe. Several are zeroed by drawHud after one frame, so they must be
     * set again every update.
     */
    public static int[] effectTimers = new int[27];
    /**
     * Queue size for effects; addEffect drops new effects once this many are queued.
     */
    public static int maxEffects = 20;
    /**
     * One row per queued effect: index 0 is the type handled in drawHud (1 sprite animation, 2
     * line, 3 beam, 4 popup) and indexes 1 to 5 its arguments.
     */
    public static int[][] effects = new int[maxEffects][6];
    public static int effectCount;
    /**
     * x and y in screen pixels, a percent and a value stored by showBar for the next drawHud.
     */
    public static int[] effectRect = new int[4];
    /**
     * Remembers whether the dialogue box shows icon 11 or 14 across frames; updateGame resets it
     * to 0 whenever no scene runs.
     */
    public static int hudMode;
    /**
     * String id shown in the dialogue box and in the top banner.
     */
    public static int messageId;
    /**
     * Progress 0 to 10 of the screen wipe drawn by drawHud; it does not advance while paused.
     */
    public static int wipeStep;
    public static int rayOffset;
    /**
     * Shared by several pages: 0 or 1 selects the arrow panel page, it holds the y of the first
     * line for drawScrollingText, and on the loading screen it holds the y of the centred level
     * text.
     */
    public static int menuX;
    // In-game pause menu entries
    public static int[] ingameMenu = {23, 24, 18, 20, 93, 21};
    /**
     * Tiled down the left and right edges of the pause screen; loaded in the last loading stage
     * and released by unloadLevel.
     */
    public static Image netImage;
    /**
     * Set by drawSoftKeys when it swaps the labels; drawHud then blacks out a 5 by 4 corner at the
     * lower left, unless a panel drawn in the same frame cleared the flag.
     */
    public static boolean softKeyPatch;
    /**
     * Number of coming paint calls that clear all keys before reading input.
     */
    public static int keyResetFrames;
    /**
     * Gates all sound playback in playSound as well as the menu label; resetLevel turns it off for
     * its duration so replayed updates stay silent.
     */
    private static boolean musicOn = true;
    /**
     * Players indexed by sound id as stored in /sound; only ids selected by the loadSounds mask
     * are non-null.
     */
    private static Player[] sounds;
    private static Player currentSound;
    /**
     * Id of the sound last started; playSound uses it to keep a playing sound from being cut off
     * by one with a lower or equal id.
     */
    private static int currentSoundId = -1;
    /**
     * Four font sprites loaded from /font; glyph i of a font is its module i, and fontHeights
     * gives the line height per font.
     */
    public static Sprite[] fonts;
    /**
     * Extra pixels after each glyph; drawSelectScreen sets it to 0 or 2 while drawing and sets it
     * back to 1.
     */
    public static int charSpacing = 1;
    /**
     * Table for ids below 1024, loaded from string bank 0; slot 34 is overwritten by drawLiteral
     * as scratch.
     */
    public static String[] strings;
    /**
     * Table for ids from 1024 on; holds bank 1 in the menus and levelStringBank during a level,
     * and is dropped by unloadLevel.
     */
    public static String[] stringsAlt;
    /**
     * Cache filled by wrapText: index 0 holds the text id, then pairs of start and end character
     * indexes, end exclusive, with -2 pairs for blank lines.
     */
    public static int[] lineBreaks = new int[200];
    /**
     * Next free slot in lineBreaks, so a text has (lineCount - 1) / 2 lines; for example 5 lines
     * give lineCount 11.
     */
    public static int lineCount;
    public static final int[] fontHeights = {7, 20, 6, 9};
    /**
     * Restarts used since the level was loaded; compared with restartLimits[difficulty] and reset
     * to 0 by unloadLevel.
     */
    public static int restarts;
    /**
     * Two tile layers with one byte per map cell, row-major; tile value 255 is empty. Layer 1 is
     * drawn first and layer 0 over it.
     */
    public static byte[][] tileLayers;
    /**
     * One byte per cell: bits 0x60 are trigger bits, 0x40 also hides the layer 0 tile, the rest is
     * the tile kind returned by getTile; value 16 marks cells that restoreTiles turns back to 0.
     */
    public static byte[] collisionMap;
    /**
     * Two cells per byte with two flip bits per layer and cell; see drawTileRange for the bit
     * layout.
     */
    public static byte[] tileFlips;
    /**
     * Tiles per row in each tileset image (image width / 12), used to find a tile's source
     * rectangle.
     */
    public static byte[] tilesetColumns = new byte[2];
    public static Image[] tilesetImages = new Image[2];
    public static Sprite[] layerSprites = new Sprite[2];
    public static byte[] layerFlags = new byte[2];
    /**
     * scenes[scene][member] is a short array: index 0 is the actor index, 2 and 3 its start
     * position, and from index 5 groups of four whose second and third values are the coordinates
     * beginScene shifts.
     */
    public static short[][][] scenes;
    public static byte[][] actorScripts;
    public static int[][] tilesetIds = new int[2][];
    public static String[][] tilesetPaths = new String[2][];
    public static short[][] tileIndexMap = new short[2][];
    /**
     * Bit i selects entry i of the image resource; loadStep ORs a fixed set of bits into the
     * level's mask, and animMask works the same way for the animation resource.
     */
    public static long imageMask;
    public static long animMask;
    /**
     * Loading progress: 0 when not loading, advanced once per frame by loadStep until it passes
     * 100; while it is nonzero run skips the frame wait, so loading runs as fast as paint allows.
     */
    public static int loadStage;
    /**
     * Streams kept open between loadStep calls, so one resource can be read over several frames.
     */
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    /**
     * Number of the loaded level, 0 to 6; selects its map, actor and scene record, its music (15
     * or 16 by parity) and its save slot.
     */
    public static int worldIndex;
    /**
     * Set for levels 2 and 6; changes the camera framing, the sound set, the palette of sprite 5
     * effects and how scenes treat the player.
     */
    public static boolean specialMode;
    public static boolean pendingLoad;
    /**
     * String bank named by the level's actor record; loaded into stringsAlt at loading stage 94.
     */
    public static int levelStringBank;
    public static Image logoImage;
    /**
     * Index into scenes of the running scripted scene, or -1 when none runs.
     */
    public static int currentScene = -1;
    /**
     * Counts updates since beginScene, starting at -1.
     */
    public static int sceneTicks;
    /**
     * When the scene code sets this, the next gameplay update ends the running scene and releases
     * its members.
     */
    public static boolean sceneStarting;
    /**
     * True while the running scene includes the player; such a scene can be skipped with the key
     * for code -7 and hides the pause key.
     */
    public static boolean sceneActive;
    /**
     * True while paint runs a scene through to its end without drawing; dialogue pages then
     * advance on their own.
     */
    public static boolean inCutscene;
    /**
     * Map size in 12-pixel tiles; the world is mapCols * 12 by mapRows * 12 pixels.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * Undo log filled by setTiles with cell indexes and old values; restoreTiles replays it in
     * reverse, and resetActors empties it.
     */
    public static short[] undoCells = new short[128];
    public static byte[] undoValues = new byte[128];
    public static int undoCount = 0;
    /**
     * Off-screen ring buffer of tiles, 144 by 120 pixels; world pixel (x, y) is kept at (x mod
     * 144, y mod 120).
     */
    public static Image mapBuffer;
    public static Graphics mapBufferGfx;
    public static int mapBufferW;
    public static int mapBufferH;
    /**
     * 128 by 25 HUD image drawn at y 103; drawHudItem paints into it and the picture persists
     * until overwritten.
     */
    public static Image hudImage;
    public static Graphics hudGfx;
    /**
     * Forces drawMapView to redraw every visible tile on its next call instead of only newly
     * exposed ones.
     */
    public static boolean mapDirty;
    /**
     * Tile column and row range currently valid in mapBuffer; drawMapView compares it with the new
     * view to find what to redraw.
     */
    private static int drawMinX;
    private static int drawMinY;
    private static int drawMaxX;
    private static int drawMaxY;
    private static int bufOffsetX;
    private static int bufOffsetY;
    private static int viewW;
    private static int viewH;
    /**
     * Top-left corner of the 128 by 103 play view in world pixels.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Added to cameraY once, after the clamp in updateCamera, so it can push the view outside its
     * bounds for that frame.
     */
    public static int pendingScrollY;
    /**
     * Per-update camera steps in pixels; they ramp up by 4 while far from the target and halve the
     * distance when near.
     */
    public static int cameraVelX;
    public static int cameraVelY;
    /**
     * Allowed range for the camera's top-left corner, not the room itself: setCameraLimits
     * subtracts the view size from the right and bottom edges.
     */
    public static int boundMinX;
    public static int boundMaxX;
    public static int boundMinY;
    public static int boundMaxY;
    /**
     * While nonzero, updateCamera does not follow the focus actor and only marks the camera as
     * moved; beginScene sets 1 when the player is in a scene.
     */
    public static int focusLock;
    /**
     * When set, the next camera update jumps straight to the target and redraws the whole map;
     * setCameraLimits and setFocus set it.
     */
    private static boolean cameraSnap;
    public static Actor focusActor;
    /**
     * Actor the player is interacting with; flag 0x20 confines the camera to 132-pixel rooms and
     * flag 4 moves the camera with its vertical velocity.
     */
    public static Actor interactTarget;
    /**
     * Camera position computeCameraTarget wants for the focus actor, already clamped to the
     * bounds.
     */
    public static int targetX;
    public static int targetY;
    private static Random rng = new Random();
    /**
     * Sine values for 0 to 90 degrees read from /tri.bin in the constructor; sinCos folds every
     * other angle onto this range.
     */
    public static final int[] sinTable = new int[91];
    /**
     * Tangent values for angles 0 to 89 degrees in the same 16.16 fixed point that atan2 builds;
     * it searches this table linearly.
     */
    public static final int[] tanTable = new int[90];
    /**
     * Index 0 to 3 into the per-difficulty tables; taken from saveData[2] at start and when
     * opening the level list.
     */
    public static int difficulty;
    /**
     * Full-scale value of the bar drawn from effectTimers[24]: the red fill is value * 108 /
     * target + 1 pixels wide.
     */
    public static final int[] progressTargets = {210, 280, 350, 420};
    /**
     * Restarts allowed per difficulty; 10000 at difficulty 0 works as no limit.
     */
    public static final int[] restartLimits = {10000, 5, 3, 1};
    /**
     * Meter fills allowed per difficulty before mode 15 starts; at 0, the first fill triggers it.
     */
    public static final int[] alarmLimits = {10000, 3, 2, 0};
    /**
     * Points per unit of stats 0 to 4, applied in updateStat(6) before the difficulty factor.
     */
    public static final int[] scoreMultipliers = {200, -100, 1000, -200, -100};
    /**
     * Six per-level counters shown on the score screen; index 5 holds the start time in seconds
     * during play and the elapsed seconds afterwards.
     */
    public static int[] stats;
    public static int[] scores;
    /**
     * First three stats copied by resetActors; restoring them on restart drops what was collected
     * since then.
     */
    public static int[] statsSaved;
    /**
     * Reused: start of a pause, then the pause length; also the time mode 15 began.
     */
    public static long lastTimeMs;
    public static boolean hudInitialized;
    public static Actor[] actorList;
    public static boolean chargeMode;
    /**
     * Frames a mode 13 or 18 popup has been shown; both end after 40 frames or on a key.
     */
    public static int animFrame;
    /**
     * Index in Actor.all of the actor whose event runs when a mode 3 text panel closes; 0 means
     * none.
     */
    public static int actorRef;
    /**
     * Starts at -1 so the first intro paint sees tick 0, which clears the screen and creates the
     * stars.
     */
    public static int introTick = -1;
    /**
     * Colour of each of the eight star bands in the intro, as 0xRRGGBB values.
     */
    public static int[] starColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    /**
     * 320 entries: for each of 8 bands and 20 lines a left inset and a right inset; freed when the
     * intro ends.
     */
    public static int[] starPositions;
    /**
     * Saved progress: [0] promotion pages visited, [1] number of playable levels, [2] last
     * difficulty, [3] number of unlocked difficulties, [4] bit per completed difficulty, and from
     * [5] the best score of 7 levels at 4 difficulties, 3 bytes each, ending at byte 88.
     */
    public static byte[] saveData = new byte[89];

    /**
     * Reads the saved record first, so difficulty starts from the stored choice; then loads the
     * trig tables, string bank 0, fonts, menu sprites and sounds, and string bank 1. Any read
     * failure is swallowed and leaves the tables as they were.
     */
    public GameCanvas() {
        loadSave();
        difficulty = saveData[2];
        setFullScreenMode(true);
        Actor.slotRefs[0] = null;
        try {
            // /tri.bin holds 91 sine ints followed by 90 tangent ints, read in that order.
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/tri.bin"));
            for (int i = 0; i < 91; i++) {
                sinTable[i] = stream.readInt();
            }
            for (int i = 0; i < 90; i++) {
                tanTable[i] = stream.readInt();
            }
            stream.close();
        } catch (Exception e) {}
        loadStrings(0);
        loadFonts();
        loadMenu();
        loadStrings(1);
    }

    public final void run() {
        // Frame period is 83 ms, about 12 frames per second.
        long nextFrame = System.currentTimeMillis() + 83L;
        while (running) {
            if (paused) {
                Thread.yield();
                continue;
            }
            repaint();
            serviceRepaints();
            frameCount += 1L;
            // Waits for the deadline only while not loading; the last test also ends the wait if
            // the clock has gone back before the frame start, so a clock change cannot stall the
            // loop.
            while (System.currentTimeMillis() < nextFrame && loadStage == 0 && System.currentTimeMillis() >= nextFrame - 83L) {
                Thread.yield();
            }
            // The next deadline is measured from the end of the wait, so a slow frame lengthens
            // its own period instead of making later frames run faster to catch up.
            nextFrame = System.currentTimeMillis() + 83L;
        }
        // Reached only after stopLoop, from the yes answer to the exit question.
        GloftSCDA.instance.destroyApp(true);
        GloftSCDA.instance = null;
    }

    private static void stopLoop() {
        running = false;
    }

    /**
     * Runs once per frame at the start of paint. A key pressed and released between two frames:
     * the release goes to keysReleasedPending; this call moves it to keysToClear and still reports
     * the press; the next call removes the bit from keysHeld and reports the release.
     */
    private static void updateInput() {
        keysHeld &= ~keysToClear;
        keysToClear = keysReleasedPending;
        keysReleasedPending = 0;
        keysPressedNow = ~keysHeldPrev & keysHeld;
        keysReleasedNow = keysHeldPrev & ~keysHeld;
        keysHeldPrev = keysHeld;
    }

    /**
     * A key code that keyToBit does not map gives bit 0, which changes no mask; log2Floor(0) is 0,
     * so its timing is written to slot 0.
     */
    public final void keyPressed(int key) {
        int bit = keyToBit(key);
        keysHeld |= bit;
        // A press cancels a release scheduled for the next frame, so a quick release and press
        // keeps the key held.
        keysToClear &= ~bit;
        int index = log2Floor(bit);
        // keyPressGaps holds the frames between the two latest presses of this key. keyRepeated
        // counts as a press too.
        keyPressGaps[index] = frameCount - keyPressTimes[index];
        keyPressTimes[index] = frameCount;
    }

    public final void keyRepeated(int key) {
        keyPressed(key);
    }

    /**
     * A release of a key already seen by a frame clears it at once; keysReleasedNow then shows it
     * on the next updateInput.
     */
    public final void keyReleased(int key) {
        int bit = keyToBit(key);
        if ((bit & keysHeldPrev) == 0) {
            // released before the press was seen by a frame: release on the next frame
            keysReleasedPending |= bit;
            return;
        }
        keysHeld &= ~bit;
    }

    public static boolean isHeld(int keyMask) {
        return (keysHeld & keyMask) != 0;
    }

    /**
     * True only during the one frame after the press was seen by updateInput.
     */
    public static boolean isPressed(int keyMask) {
        return (keysPressedNow & keyMask) != 0;
    }

    /**
     * Also true when the key was pressed and released after updateInput in this frame, since
     * keysPressedNow keeps the bit for the whole frame.
     */
    public static boolean isDown(int keyMask) {
        return ((keysHeld | keysPressedNow) & keyMask) != 0;
    }

    public static boolean isReleased(int keyMask) {
        return (keysReleasedNow & keyMask) != 0;
    }

    /**
     * Looks only at the lowest bit of keyMask that was pressed this frame; true when fewer than 5
     * frames passed since that key's previous press or repeat.
     */
    public static boolean isDoubleTapped(int keyMask) {
        for (int i = 0; i < 19; i++) {
            int bit = 1 << i;
            if ((bit & keyMask) != 0 && isPressed(bit)) {
                return keyPressGaps[i] < 5L;
            }
        }
        return false;
    }

    private static boolean anyPressed() {
        return keysPressedNow != 0;
    }

    /**
     * Drops every key state, so the key that closed a panel or screen cannot act again on the next
     * frame.
     */
    public static void clearKeys() {
        keysHeld = 0;
        keysHeldPrev = 0;
        keysPressedNow = 0;
        keysReleasedNow = 0;
        keysToClear = 0;
        keysReleasedPending = 0;
    }

    /**
     * Same as clearKeys, limited to the bits in mask.
     */
    public static void clearKeyBits(int mask) {
        int keep = ~mask;
        keysHeld &= keep;
        keysHeldPrev &= keep;
        keysPressedNow &= keep;
        keysReleasedNow &= keep;
        keysToClear &= keep;
        keysReleasedPending &= keep;
    }

    /**
     * Maps key codes to 19 bits: digits 1 to 9 to bits 0 to 8, digit 0 to bit 9, pound to 10, star
     * to 11, and codes -1 to -7 to bits 14, 15, 12, 13, 16, 18 and 17.
     */
    private static int keyToBit(int keyCode) {
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 262144;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 512;
            case KEY_NUM1:
                return 1;
            case KEY_NUM2:
                return 2;
            case KEY_NUM3:
                return 4;
            case KEY_NUM4:
                return 8;
            case KEY_NUM5:
                return 16;
            case KEY_NUM6:
                return 32;
            case KEY_NUM7:
                return 64;
            case KEY_NUM8:
                return 128;
            case KEY_NUM9:
                return 256;
            default:
                return 0;
        }
    }

    /**
     * Called from the loading screen once loadStage passes 100, with all level data in place.
     */
    private static void startLevel() {
        // Clears the cheated mark and sets it again only if a cheat other than bit 0 is still on,
        // so turning cheats off before a level gives a clean run.
        cheatFlags &= ~0x80;
        // any cheat other than the first one marks the run as cheated
        for (int i = 0; i < 4; i++) {
            if (i != 0 && (cheatFlags & 1 << i) != 0) {
                cheatFlags |= 0x80;
                break;
            }
        }
        actorRef = 0;
        meterStep = meterSteps[difficulty];
        // Starts the level music, sound 15 or 16 by level parity, the same id loadStep added to
        // the sound mask.
        playSound(15 + worldIndex % 2);
        Actor.activeList = new Vector(30);
        Actor.pendingList = new Vector(4);
        // The camera may range over the whole map until a room or scene narrows it.
        setCameraLimits(0, 0, mapCols * 12, mapRows * 12);
        setMode(0, 0);
        for (int i = 0; i < Actor.count; i++) {
            Actor.all[i].init();
        }
        GameData.reset();
        resetActors();
        Actor.cull(cameraX, cameraY);
        // Two gameplay updates run before the first drawn frame.
        updateGame();
        updateGame();
    }

    /**
     * Feeds the meter by meterStep, capped at 100; the first call that reaches 100 marks it full,
     * counts the fill through updateStat(3) and plays sound 7.
     */
    public static void tickMeter() {
        meterRising = true;
        if (meter < 100) {
            meter += meterStep;
            if (meter > 100) {
                meter = 100;
            }
        }
        if (!meterFull && meter >= 100) {
            meterFull = true;
            updateStat(3);
            playSound(7);
        }
    }

    /**
     * Fills the meter at once; the fill is counted only if it was not already full.
     */
    public static void fillMeter() {
        if (!meterFull) {
            meterFull = true;
            updateStat(3);
            playSound(7);
        }
        meter = 100;
    }

    /**
     * Every mode change resets modeArg and modeTicks; the text modes also reset paging, and mode 9
     * cancels the running scene.
     */
    public static void setMode(int newMode, int arg) {
        if (newMode == 0) {
            effectTimers[4] = 0;
        }
        // Modes 10, 11, 12, 14 and 15 use the dialogue box. arg is the message id, shown
        // cursorStep (2) lines per page with all characters at once (shownChars 1000).
        if (newMode != 12 && newMode != 10 && newMode != 11 && newMode != 14 && newMode != 15) {
            if (newMode == 3) {
                // Mode 3 starts with no characters shown and grows shownChars in updateGame.
                shownChars = 0;
                cursorPos = 1;
                if (arg > 0) {
                    // A positive arg also closes a dialogue box left from an earlier mode.
                    effectTimers[9] = 0;
                }
                setEffectTimer(5, 0);
            } else if (newMode == 9) {
                currentScene = -1;
                playSound(13);
            }
        } else {
            messageId = arg;
            cursorPos = 1;
            cursorStep = 2;
            // 1000 characters is more than any page, so dialogue pages appear whole.
            shownChars = 1000;
            setEffectTimer(9, newMode);
            setEffectTimer(5, 0);
            if (newMode == 15) {
                // Mode 15 records when it began.
                lastTimeMs = System.currentTimeMillis();
            }
        }
        mode = newMode;
        modeArg = arg;
        modeTicks = 0;
    }

    /**
     * One gameplay update. Some modes only wait for keys or timers; the default branch advances
     * actors, the running scene, the camera and the meter.
     */
    private static void updateGame() {
        // Mask 786432 holds the bit of key code -6; it opens the pause menu except during scenes,
        // the mode 3 panels and mode 15.
        if (isPressed(786432) && !inCutscene && !sceneActive && mode != 15 && mode != 3) {
            menuIndex = 0;
            setState(7);
            return;
        }
        meterRising = false;
        modeTicks++;
        // Modes 1, 4 and 5 freeze gameplay completely.
        switch (mode) {
            case 1:
                return;
            case 3:
                setEffectTimer(1, 30);
                // This mode reveals 3 more characters per frame. The dialogue modes use 1000 to
                // show a page at once.
                shownChars += 3;
                if (effectTimers[12] > 0) {
                    // Mask 851984 holds the bits of key codes -6 and -5 and of digit 5.
                    if (isPressed(851984)) {
                        if (cursorPos + cursorStep > lineCount - 1 >> 1) {
                            shownChars = 0;
                            cursorPos = 1;
                            effectTimers[12] = 0;
                            effectTimers[16] = 0;
                            effectTimers[14] = 0;
                            effectTimers[21] = 0;
                            handleActorEvent();
                            clearKeys();
                            if (effectTimers[13] <= 0) {
                                return;
                            }
                            // After the effectTimers[12] panel closes, a pending effectTimers[13]
                            // panel takes over on the next update.
                            break;
                        }
                        cursorPos += 2;
                        return;
                    }
                    break;
                }
                // The effectTimers[13] panel closes back to mode 0 instead of running an actor
                // event.
                if (effectTimers[13] > 0) {
                    if (isPressed(851984)) {
                        if (cursorPos + cursorStep > lineCount - 1 >> 1) {
                            effectTimers[13] = 0;
                            effectTimers[1] = 0;
                            setMode(0, 0);
                            clearKeys();
                            return;
                        }
                        cursorPos += 2;
                        return;
                    }
                    break;
                }
                setMode(0, 0);
                return;
            case 4:
                return;
            case 5:
                return;
            case 7:
                // Mode 7 ends on key code -5 or digit 5 (mask 65552), or after 85 updates.
                if (!isPressed(65552) && modeTicks <= 85) {
                    break;
                }
                setMode(0, 0);
                return;
            case 9:
                // The first update starts the closing wipe; drawHud sets effectTimers[25] to -1
                // when it finishes, and only then does the level end.
                if (modeTicks == 1) {
                    setEffectTimer(25, 1);
                    return;
                }
                if (effectTimers[25] < 0) {
                    // Paints a black screen with soft keys under the score screen that follows.
                    clearScreen(0, false);
                    drawSoftKeys(33, 33);
                    unloadLevel();
                    // updateStat(6) turns the stats into scores, so it must run before the scores
                    // are summed.
                    updateStat(6);
                    setState(8);
                    int total = 0;
                    for (int i = 0; i < 6; i++) {
                        total += scores[i];
                    }
                    // Reloads the stored record first, so the changes go on top of what is saved.
                    loadSave();
                    int best = getBestScore(worldIndex, difficulty);
                    if (total > best) {
                        best = total;
                    }
                    // Save slot of this level and difficulty. For level 3 at difficulty 2: (3 +
                    // 14) * 3 + 5 = 56, bytes 56 to 58; the largest, level 6 at difficulty 3, ends
                    // at byte 88.
                    int offset = (worldIndex + 7 * difficulty) * 3 + 5;
                    // Stored big-endian in 24 bits, the layout getBestScore reads back.
                    saveData[offset] = (byte) ((best & 0xff0000) >> 16);
                    saveData[offset + 1] = (byte) ((best & 0xff00) >> 8);
                    saveData[offset + 2] = (byte) (best & 0xff);
                    // saveData[1] counts playable levels; finishing level w makes w + 2 playable,
                    // which opens level w + 1, capped at the 7 levels.
                    if (worldIndex + 2 > saveData[1]) {
                        saveData[1] = (byte) (worldIndex + 2);
                    }
                    if (saveData[1] > 7) {
                        saveData[1] = 7;
                    }
                    // Finishing the last level opens the next difficulty (count capped at 4) and
                    // sets this difficulty's completed bit, shown in the difficulty list as string
                    // 1039.
                    if (worldIndex == levelIds.length - 1) {
                        if (difficulty + 2 > saveData[3]) {
                            saveData[3] = (byte) (difficulty + 2);
                            if (saveData[3] > 4) {
                                saveData[3] = 4;
                            }
                        }
                        saveData[4] |= 1 << difficulty;
                    }
                    saveSave();
                    return;
                }
                break;
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
                // drawHud clears effectTimers[9] after drawing, so the box is requested again
                // every update.
                setEffectTimer(9, mode);
                shownChars = 1000;
                if (mode == 15) {
                    // Mode 15 offers a restart with key code -6 while restarts remain; key code -7
                    // goes back to the menus with the level list entry selected.
                    if (restartLimits[difficulty] - restarts > 0 && isPressed(786432)) {
                        setState(9);
                    }
                    if (isPressed(131072)) {
                        setState(3);
                        setMenuIndex(mainMenu, 1025);
                        return;
                    }
                    break;
                }
                // While a scene is skipped, pages advance every update without waiting for a key.
                if (!inCutscene && !isPressed(851984)) {
                    break;
                }
                if (cursorPos + cursorStep > lineCount - 1 >> 1) {
                    setMode(0, 0);
                    clearKeys();
                    return;
                }
                cursorPos += cursorStep;
                return;
            // Shows animation modeArg for up to 40 updates or until a key; difficulties 0 and 1
            // then show the mode 18 popup, harder ones go straight back to play.
            case 13:
                animFrame++;
                setEffectTimer(17, modeArg);
                if (!isPressed(851984) && animFrame < 40) {
                    break;
                }
                if (difficulty >= 2) {
                    setMode(0, 0);
                } else {
                    setMode(18, modeArg);
                }
                setEffectTimer(17, 0);
                animFrame = 0;
                clearKeys();
                return;
            case 18:
                animFrame++;
                setEffectTimer(23, modeArg);
                if (!isPressed(851984) && animFrame < 40) {
                    break;
                }
                setMode(0, 0);
                setEffectTimer(23, 0);
                animFrame = 0;
                clearKeys();
                return;
            default:
                // Every active actor is updated before any of them acts, so actions see this
                // update's state.
                for (int i = 0; i < Actor.activeList.size(); i++) {
                    ((Actor) Actor.activeList.elementAt(i)).update();
                }
                for (int i = 0; i < Actor.activeList.size(); i++) {
                    Actor actor = (Actor) Actor.activeList.elementAt(i);
                    // Actors of type 1 are left out of the act pass; the player acts separately
                    // after the others.
                    if (actor.type != 1) {
                        actor.act();
                    }
                }
                Actor.player.act();
                // Cleared after all actors have acted.
                pendingHits = 0;
                if (currentScene >= 0) {
                    // Mode 17 pauses the scene until a key in the modeArg mask is pressed.
                    if (mode == 17) {
                        if (isPressed(modeArg)) {
                            setMode(0, 0);
                            sceneTicks++;
                        }
                    } else {
                        cameraMoved = true;
                        sceneTicks++;
                        short[][] scene = scenes[currentScene];
                        Actor leader = Actor.all[scene[0][0]];
                        // The scene ends here: the camera returns to the player, and each member
                        // leaves the scene, drops the bit 30 flag beginScene set and gets action
                        // 33.
                        if (sceneStarting) {
                            sceneActive = false;
                            mapDirty = true;
                            setFocus(Actor.player, 0, false);
                            currentScene = -1;
                            for (int i = 0; i < scene.length; i++) {
                                Actor member = Actor.all[scene[i][0]];
                                member.sceneSlot = -1;
                                member.flags &= 0xbfffffff;
                                member.setAction(33, 0, 0, 0);
                            }
                            // Saved because finishScene may change inCutscene, and a skip in
                            // progress must go on.
                            boolean skipping = inCutscene;
                            leader.finishScene(true);
                            inCutscene = skipping;
                            Actor.cull(cameraX, cameraY);
                            // A leader with flag 0x20 clears the input now and on the next two
                            // paints.
                            if ((leader.flags & 0x20) != 0) {
                                keyResetFrames = 2;
                                clearKeys();
                            }
                            // Runs one normal update in the same frame, now with no scene.
                            updateGame();
                        } else if ((leader.flags & 0x20) != 0) {
                            // While such a scene runs, letterbox bars 30 pixels high are requested
                            // each update.
                            setEffectTimer(1, 30);
                        }
                    }
                    // During a scene the camera follows only when focus is on the player;
                    // otherwise scene code moves it.
                    if (focusActor == Actor.player) {
                        updateCamera();
                    }
                } else {
                    hudMode = 0;
                    updateCamera();
                }
                if ((cameraDirty || cameraMoved) && !inCutscene) {
                    cameraDirty = false;
                    cameraMoved = false;
                    Actor.cull(cameraX, cameraY);
                }
                // A full meter drains by 1 per update, so a fill lasts 100 updates, about 8
                // seconds. When it reaches 0 the full flag drops and the meter is set to 1, so the
                // next update's drain of 10 takes it back to 0.
                if (meterFull) {
                    drawHudItem(9, (int) frameCount % 2, 0);
                    if (meter > 0) {
                        meter--;
                    }
                    if (meter <= 0) {
                        meterFull = false;
                        meter++;
                        drawHudItem(100, 8, 0);
                    }
                } else if (!meterRising && meter > 0) {
                    meter -= 10;
                    if (meter <= 0) {
                        meter = 0;
                        drawHudItem(8, 0, 0);
                        drawHudItem(100, meter, 0);
                    }
                }
                if (meter > 0) {
                    drawHudItem(100, meter, 0);
                }
                break;
        }
    }

    /**
     * Preselects index 1, the id 91 entry.
     */
    private static void openConfirm(int item) {
        menuItems = confirmIds;
        menuSel = item;
        menuIndex = 1;
        needsRepaint = true;
    }

    /**
     * Compares a.length entries, so b must be at least as long.
     */
    private static boolean arraysEqual(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    private static void drawCheatLines(int x, int y) {
        int lineY = y;
        for (int i = 0; i < 4; i++) {
            if ((cheatFlags & 1 << i) != 0) {
                drawLiteral(screen, cheatNames[i], x, lineY, 20, 0, 0);
                lineY += 8;
            }
        }
    }

    /**
     * Number of selectable entries. For example saveData[1] = 3 makes only the first three levels
     * selectable; the difficulty list shows at least 2; cheat bit 0 shows all.
     */
    private static int getMenuLength() {
        if (menuItems == mainMenu && subMenu == 1028) {
            // On the best-scores page up and down cycle through the 4 difficulties.
            return 4;
        }
        int length = menuItems.length;
        if (menuItems == levelIds) {
            length = saveData[1];
        } else if (menuItems == difficultyIds) {
            length = saveData[3];
            if (length < 2) {
                length = 2;
            }
        }
        if ((cheatFlags & 1) != 0) {
            length = menuItems.length;
        }
        if (length > menuItems.length) {
            length = menuItems.length;
        }
        return length;
    }

    /**
     * Used when backing out of a sub-list: selects the main menu entry that leads to it.
     */
    private static void selectMenuItem() {
        if (menuItems == difficultyIds) {
            setMenuIndex(mainMenu, 1024);
            return;
        }
        if (menuItems == levelIds) {
            setMenuIndex(mainMenu, 1025);
            return;
        }
        if (menuItems == confirmIds) {
            setMenuIndex(mainMenu, menuSel);
            return;
        }
        if (menuItems == mainMenu && subMenu == 1028) {
            setMenuIndex(mainMenu, 1028);
        }
    }

    /**
     * Leaves menuIndex unchanged when id is not in items.
     */
    private static void setMenuIndex(int[] items, int id) {
        for (int i = 0; i < items.length; i++) {
            if (id == items[i]) {
                menuIndex = i;
                return;
            }
        }
    }

    private static void handleMenuInput() {
        // Any press goes into keyHistory first, so cheat codes are read on every menu screen
        // before the normal handling.
        if (anyPressed()) {
            for (int i = keyHistory.length - 1; i > 0; i--) {
                keyHistory[i] = keyHistory[i - 1];
            }
            keyHistory[0] = keysPressedNow;
            for (int i = 0; i < 4; i++) {
                if (arraysEqual(keyHistory, cheatCodes[i])) {
                    // A match toggles the cheat; turning on any cheat but the first marks the run
                    // as cheated.
                    cheatFlags ^= 1 << i;
                    if (i != 0) {
                        cheatFlags |= 0x80;
                    }
                    break;
                }
            }
        }
        // Mask 20490 holds key codes -1 and -3 and digits 2 and 4; mask 41120 below holds key
        // codes -2 and -4 and digits 6 and 8.
        if (isPressed(20490)) {
            // In the menu states a yes/no prompt ignores these keys and keeps its preselected
            // entry.
            if ((subMenu == 0 || subMenu == 1028) && (menuItems != confirmIds || state != 3)) {
                int length = getMenuLength();
                if (menuItems == promoIds) {
                    urlIndex--;
                    if (urlIndex < 0) {
                        urlIndex = length - 1;
                    }
                } else {
                    // skip the sound entry while no level has been unlocked
                    if (subMenu == 0 && (menuItems[menuIndex] == 19 || menuItems[menuIndex] == 20) && saveData[1] == 0 && (cheatFlags & 1) == 0) {
                        // From index 2 this lands on index 0, passing over index 1 (1025, the
                        // level list), which has nothing to show while saveData[1] is 0.
                        menuIndex -= 2;
                    } else {
                        menuIndex--;
                    }
                    if (menuIndex < 0) {
                        // Moving up from the first entry wraps to the last selectable one.
                        menuIndex = length - 1;
                    }
                }
                playSound(-1);
                return;
            }
            // On the arrow panel up shows page 0 and down shows page 1.
            if (subMenu == 93) {
                menuX = 0;
                return;
            }
        } else if (isPressed(41120)) {
            if ((subMenu == 0 || subMenu == 1028) && (menuItems != confirmIds || state != 3)) {
                int length = getMenuLength();
                if (menuItems == promoIds) {
                    urlIndex++;
                    urlIndex %= length;
                } else {
                    // Moving down from index 0 passes over the level list for the same reason,
                    // landing on index 2.
                    if (subMenu == 0 && menuItems[menuIndex] == 1024 && saveData[1] == 0 && (cheatFlags & 1) == 0) {
                        menuIndex += 2;
                    } else {
                        menuIndex++;
                    }
                    menuIndex %= length;
                }
                playSound(-1);
                return;
            }
            if (subMenu == 93) {
                menuX = 1;
                return;
            }
        } else if (subMenu == 0 && isPressed(851984)) {
            stopSound();
            if (menuItems != promoIds) {
                // In the menu states a yes/no prompt for 21 or 1024 acts only on a key in mask
                // 786432, using the preselected entry; other prompts and other states act on any
                // select key.
                if (menuItems[menuIndex] != 90 && menuItems[menuIndex] != 91 || menuSel != 21 && menuSel != 1024 || isPressed(786432) || state != 3) {
                    // Turning sound off plays no click; case 20 plays it after turning sound back
                    // on.
                    if (menuItems[menuIndex] != 19) {
                        playSound(10);
                    }
                    switch (menuItems[menuIndex]) {
                        case 18:
                            if (menuItems == pauseIds) {
                                setMenuIndex(mainMenu, 1058);
                                setState(3);
                                break;
                            }
                            openConfirm(18);
                            break;
                        case 19:
                            // Changes the shared menu array in place so the entry shows the new
                            // sound state; setState rewrites it from musicOn as well.
                            menuItems[menuIndex] = 20;
                            needsRepaint = true;
                            musicOn = false;
                            break;
                        case 20:
                            menuItems[menuIndex] = 19;
                            needsRepaint = true;
                            musicOn = true;
                            playSound(10);
                            break;
                        case 21:
                            openConfirm(21);
                            break;
                        case 23:
                            if (menuItems == pauseIds) {
                                // From the menu shown after leaving the promotion pages, this
                                // entry goes back to them.
                                menuItems = promoIds;
                            } else {
                                // setState(4) from the pause menu also adds the paused time to the
                                // level timer.
                                setState(4);
                            }
                            if (state == 4) {
                                // Clears keys and runs one update so the resume key does not act
                                // in play.
                                clearKeys();
                                updateGame();
                            }
                            // Cheat bit 4 ends the level at once through mode 9, then turns itself
                            // off.
                            if ((cheatFlags & 4) != 0) {
                                setMode(9, 0);
                                cheatFlags &= ~4;
                            }
                            break;
                        case 24:
                            openConfirm(24);
                            break;
                        case 90:
                            if (menuSel == 21) {
                                stopLoop();
                                break;
                            }
                            if (menuSel == 18) {
                                setState(3);
                                setMenuIndex(mainMenu, 1025);
                                break;
                            }
                            if (menuSel == 1024) {
                                menuItems = difficultyIds;
                                menuIndex = 0;
                                saveData[1] = 0;
                                saveSave();
                                break;
                            }
                            if (menuSel == 24) {
                                // With no restarts left, the level is loaded again from scratch;
                                // loading calls unloadLevel, which resets restarts to 0.
                                if (restartLimits[difficulty] - restarts <= 0) {
                                    menuIndex = worldIndex;
                                    setState(5);
                                    break;
                                }
                                setState(9);
                            }
                            break;
                        case 91:
                            // In the menu states this answer goes back to the main menu with the
                            // asking entry selected, or exits for 21.
                            if (state == 3) {
                                if (menuSel == 21) {
                                    stopLoop();
                                    break;
                                }
                                setState(3);
                                setMenuIndex(mainMenu, 1024);
                                break;
                            }
                            // During play the answer returns to the pause menu with the asking
                            // entry selected.
                            menuItems = ingameMenu;
                            setMenuIndex(ingameMenu, menuSel);
                            needsRepaint = true;
                            break;
                        case 93:
                            menuX = 0;
                            subMenu = 93;
                            break;
                        case 1024:
                            // With no progress saved a new game needs no confirmation; otherwise
                            // it asks first because it resets saveData[1].
                            if (saveData[1] == 0 && saveData[3] == 0) {
                                menuItems = difficultyIds;
                            } else {
                                openConfirm(1024);
                            }
                            menuIndex = 0;
                            break;
                        case 1025:
                            // The level list uses the difficulty stored with the save.
                            difficulty = saveData[2];
                            menuItems = levelIds;
                            menuIndex = 0;
                            break;
                        case 1026:
                            // 108 is the start y of the scrolling text, so it rises in from near
                            // the bottom.
                            menuX = 108;
                            subMenu = 1026;
                            break;
                        case 1028:
                            subMenu = 1028;
                            // The best-scores page starts at the current difficulty and reloads
                            // the record so the stored scores are shown.
                            menuIndex = difficulty;
                            loadSave();
                            break;
                        case 1031:
                        case 1032:
                        case 1033:
                        case 1034:
                            // The order of difficultyIds matches difficulty 0 to 3, so the index
                            // is the difficulty; a new game unlocks one level and starts loading
                            // level 0.
                            difficulty = menuIndex;
                            saveData[2] = (byte) menuIndex;
                            saveData[1] = 1;
                            saveSave();
                            menuIndex = 0;
                            setState(5);
                            break;
                        case 1040:
                        case 1041:
                        case 1042:
                        case 1043:
                        case 1044:
                        case 1045:
                        case 1046:
                            // menuIndex is the chosen level and is used by loadStep.
                            setState(5);
                            break;
                        case 1058:
                            menuItems = promoIds;
                            urlIndex = 0;
                            // /IGP.bin: 2 skipped bytes, five int end offsets (offsets[0] stays
                            // 0), then five images back to back; image i spans offsets[i] to
                            // offsets[i + 1].
                            dataStream = new DataInputStream("".getClass().getResourceAsStream("/IGP.bin"));
                            try {
                                dataStream.skip(2L);
                                int[] offsets = new int[6];
                                for (int i = 1; i < 6; i++) {
                                    offsets[i] = dataStream.readInt();
                                }
                                for (int i = 0; i < 5; i++) {
                                    byte[] data = new byte[offsets[i + 1] - offsets[i]];
                                    dataStream.readFully(data);
                                    menuImages[i] = Image.createImage(data, 0, offsets[i + 1] - offsets[i]);
                                }
                                dataStream.close();
                            } catch (Exception e) {}
                            dataStream = null;
                            // Marks the pages as visited, which stops the blinking marker on the
                            // main menu entry.
                            saveData[0] = 1;
                            saveSave();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            }
            // Selecting a page with a non-empty link stores it; the next paint opens it through
            // platformRequest.
            switch (menuItems[urlIndex]) {
                case 1053:
                case 1054:
                case 1055:
                case 1056:
                    if (urls[urlIndex] != null && !urls[urlIndex].equals("")) {
                        pendingUrl = urls[urlIndex];
                    }
                    break;
                default:
                    break;
            }
            if (pendingUrl != null) {
                playSound(10);
                return;
            }
        } else if (isPressed(131072)) {
            if (state != 3) {
                if (subMenu == 93) {
                    subMenu = 0;
                    needsRepaint = true;
                    return;
                }
                if (menuItems == confirmIds) {
                    menuItems = ingameMenu;
                    setMenuIndex(ingameMenu, menuSel);
                    needsRepaint = true;
                    return;
                }
                setState(4);
                return;
            }
            playSound(-1);
            if (menuItems == promoIds) {
                menuItems = pauseIds;
                menuIndex = 0;
                return;
            }
            if (menuItems == pauseIds) {
                menuItems = promoIds;
                return;
            }
            // Leaving the final page frees its image and restarts the menu music.
            if (subMenu == 88) {
                endImage = null;
                menuIndex = 0;
                stopSound();
                playSound(14);
            }
            if (menuItems != mainMenu || subMenu != 0) {
                selectMenuItem();
                setState(3);
            }
        }
    }

    /**
     * All screen changes go through here; entering state 3 from another state drops level data and
     * reloads the menu strings, sprites and sounds, while setState(3) in state 3 skips that
     * reload.
     */
    public static void setState(int newState) {
        if (state != newState && newState == 3) {
            unloadLevel();
            loadStrings(1);
            loadMenu();
        }
        if (newState == 7) {
            stopSound();
            if (musicOn) {
                // Syncs the sound entry of the pause menu with musicOn.
                ingameMenu[3] = 19;
            } else {
                ingameMenu[3] = 20;
            }
            menuItems = ingameMenu;
            menuIndex = 0;
            needsRepaint = true;
            lastTimeMs = System.currentTimeMillis();
        } else if (newState == 4) {
            if (state == 7) {
                // leaving the pause menu: the paused time is not counted
                lastTimeMs = System.currentTimeMillis() - lastTimeMs;
                stats[5] += lastTimeMs / 1000L;
            }
        } else if (newState == 3) {
            // After the scores of any level but the last, the level list opens with the next level
            // selected.
            if (state == 8 && worldIndex + 1 < levelIds.length) {
                menuItems = levelIds;
                menuIndex = worldIndex + 1;
            } else {
                if (musicOn) {
                    mainMenu[2] = 19;
                } else {
                    mainMenu[2] = 20;
                }
                menuItems = mainMenu;
                playSound(14);
            }
            loadSave();
        } else if (newState == 6) {
            playSound(12);
            lastTimeMs = System.currentTimeMillis();
        } else if (newState == 5) {
            // Wraps the level's loading text and centres it vertically: for 3 lines lineCount is
            // 7, 7 / 2 = 3, and menuX = 64 - 7 * 3 / 2 = 54.
            wrapText(57 + menuIndex, 112, 0);
            menuX = 64 - fontHeights[0] * (lineCount / 2) / 2;
        }
        state = newState;
        stateTicks = 0;
        // Any state change returns to the list page.
        subMenu = 0;
    }

    public final void paint(Graphics g) {
        // A pending link takes the whole frame: no drawing, input or state update happens in it.
        if (pendingUrl != null) {
            try {
                String url = pendingUrl;
                pendingUrl = null;
                GloftSCDA.instance.platformRequest(url);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        screen = g;
        try {
            if (keyResetFrames > 0) {
                clearKeys();
                keyResetFrames--;
            }
            // Input edges are computed once here, before any state logic, so every test in this
            // frame sees the same keys.
            updateInput();
            switch (state) {
                case 0: {
                    introTick++;
                    // After the 10 star frames sprite 30 runs: ticks 10 to 24 hold one frame,
                    // ticks 25 to 63 play animation 1 frame by frame, then the last animation
                    // stays.
                    if (!drawIntro(screen)) {
                        int tick = introTick - 10;
                        if (tick < 15) {
                            Sprite.all[30].drawFrame(screen, 64, 64, 2, 0, false);
                        } else if (tick < 54) {
                            Sprite.all[30].drawFrame(screen, 64, 64, 1, tick - 15, false);
                        } else {
                            Sprite.all[30].drawFrame(screen, 64, 64, 0, 0, false);
                        }
                    }
                    if (stateTicks > 84) {
                        setState(10);
                    }
                    break;
                }
                case 1:
                    clearScreen(-16777216, false);
                    drawStringRange(screen, 1049, 64, 34, 128, 1, 1000, 1000, 0, 0, 17, 2);
                    drawSoftKeys(91, 90);
                    // Mask 917504 holds key codes -6 and -7; -6 turns sound on and -7 turns it
                    // off.
                    if (isPressed(917504)) {
                        if (isPressed(786432)) {
                            musicOn = true;
                            playSound(14);
                        } else {
                            musicOn = false;
                        }
                        setState(2);
                        clearKeys();
                    }
                    break;
                case 2:
                    clearScreen(-16777216, false);
                    Sprite.all[29].drawFrame(screen, 64, 64, 0, 0, false);
                    // The text shows on 5 of every 10 frames.
                    if (frameCount % 10L < 5L) {
                        drawStringId(screen, 1048, 64, 108, 17, 0, 0);
                    }
                    if (anyPressed()) {
                        // Setting state first makes setState(3) skip the menu reload, since the
                        // constructor already loaded it.
                        state = 3;
                        setState(3);
                        if (saveData[1] == 0 && (cheatFlags & 1) == 0) {
                            menuIndex = 0;
                            break;
                        }
                        // With progress saved, the main menu opens on its second entry instead of
                        // the first.
                        menuIndex = 1;
                    }
                    break;
                case 3:
                    drawMenuScreen();
                    handleMenuInput();
                    break;
                case 4:
                    drawGame();
                    updateGame();
                    if (currentScene >= 0 && sceneActive && isPressed(131072)) {
                        // skip the running scene
                        inCutscene = true;
                        // Runs updates without drawing until the scene ends, mode 15 starts, or
                        // mode 17 waits for a key.
                        while (currentScene >= 0 && mode != 15) {
                            updateGame();
                            if (mode == 17) {
                                break;
                            }
                        }
                        Actor.cull(cameraX, cameraY);
                        inCutscene = false;
                        sceneActive = false;
                    }
                    break;
                case 5:
                    clearScreen(-16777216, false);
                    screen.setColor(64, 64, 64);
                    screen.drawLine(0, 6, 128, 6);
                    screen.drawLine(0, 21, 128, 21);
                    screen.drawLine(0, 118, 128, 118);
                    screen.drawLine(0, 122, 128, 122);
                    screen.fillRect(0, 8, 128, 11);
                    drawStripes(8, 64, true);
                    drawStripes(19, 64, true);
                    // Progress bar width is loadStage * 128 / 100 and the text is capped at 100
                    // percent, since loading ends above 100.
                    drawStripes(120, loadStage * 128 / 100, true);
                    screen.drawRoundRect(4, 27, 116, 75, 6, 6);
                    drawStringId(screen, 52, 64, 11, 1, 0, 0);
                    drawLiteral(screen, "" + Math.min(loadStage, 100) + "%", 64, 107, 1, 0, 0);
                    Sprite.setClip(screen, 0, 0, 128, 128);
                    drawStringRange(screen, 57 + menuIndex, 64, menuX, 112, 1, 1000, 1000, 0, 0, 1, 2);
                    // When loading has finished the level starts and the opening wipe
                    // (effectTimers[25] = 2) runs over its first frames.
                    if (loadStage > 100) {
                        loadStage = 0;
                        startLevel();
                        setState(4);
                        clearScreen(-16777216, false);
                        updateStat(5);
                        setEffectTimer(25, 2);
                        break;
                    }
                    // One loading stage per frame, so the screen keeps redrawing while data loads.
                    loadStep(menuIndex);
                    break;
                case 6: {
                    clearScreen(0, false);
                    // The first frame starts the closing wipe; the game keeps drawing under it
                    // until drawHud sets the timer to -1.
                    if (stateTicks == 1) {
                        setEffectTimer(25, 1);
                        drawGame();
                        break;
                    }
                    if (effectTimers[25] > 0) {
                        drawGame();
                        break;
                    }
                    Sprite sprite = Sprite.all[18];
                    int lastFrame = sprite.getFrameCount(26) - 1;
                    // The animation starts 12 frames after the state began and holds on its last
                    // frame.
                    int frame = Math.min(stateTicks - 12, lastFrame);
                    sprite.drawFrame(screen, 64, 64, 26, frame, false);
                    if (frame == lastFrame) {
                        if (difficulty > 0) {
                            int textEnd = drawStringId(screen, 96, 61, 72, 3, 0, 0);
                            drawLiteral(screen, " " + (restartLimits[difficulty] - restarts), textEnd, 72, 2, 0, 0);
                        }
                        // Difficulty 0 allows 10000 restarts.
                        if (restartLimits[difficulty] - restarts <= 0) {
                            drawSoftKeys(18, 33);
                        } else {
                            drawSoftKeys(18, 24);
                            if (isPressed(786432)) {
                                setState(9);
                            }
                        }
                        if (isPressed(131072)) {
                            setState(3);
                            setMenuIndex(mainMenu, 1025);
                        }
                    }
                    break;
                }
                case 7:
                    // The game picture is redrawn only when the menu changes, so the menu sits
                    // over a still frame.
                    if (needsRepaint) {
                        drawGame();
                        Sprite.setClip(screen, 0, 0, 128, 128);
                        screen.setColor(-16777216);
                        screen.fillRect(0, 0, 128, 30);
                        screen.fillRect(0, 99, 128, 30);
                        screen.setColor(-9993830);
                        screen.drawLine(0, 29, 128, 29);
                        screen.drawLine(0, 99, 128, 99);
                        if (netImage != null) {
                            screen.setClip(0, 30, 128, 68);
                            // Tiles netImage every 10 pixels from y 30 to 98, once at the left
                            // edge and once right-anchored at x 128.
                            for (int y = 30; y <= 98; y += 10) {
                                screen.drawImage(netImage, 0, y, 20);
                                screen.drawImage(netImage, 128, y, 24);
                            }
                            screen.setClip(0, 0, 128, 128);
                        }
                        needsRepaint = false;
                    }
                    if (subMenu == 93) {
                        drawArrowPanel();
                        drawSoftKeys(89, 33);
                    } else {
                        drawSelectScreen();
                        drawSoftKeys(89, 86);
                    }
                    handleMenuInput();
                    break;
                case 8:
                    drawStatsScreen(screen);
                    if (anyPressed()) {
                        setState(3);
                        // After the last level the menus open on the final page, whose text
                        // scrolls up from y 110.
                        if (worldIndex == 6) {
                            subMenu = 88;
                            menuX = 110;
                            if (endImage == null) {
                                try {
                                    endImage = Image.createImage("/end.png");
                                } catch (Exception e) {}
                            }
                        }
                        // Stats are cleared so the next level starts counting from 0.
                        for (int i = 0; i < stats.length; i++) {
                            stats[i] = 0;
                        }
                    }
                    break;
                case 9:
                    effectTimers[25] = 0;
                    clearScreen(0, false);
                    Sprite.all[18].drawFrame(screen, 64, 64, 25, 0, false);
                    if (stateTicks > 9) {
                        // resetLevel switches to state 4, so this block runs only once.
                        restarts++;
                        updateStat(4);
                        // Puts the first three stats back to the values saved at the level start.
                        System.arraycopy(statsSaved, 0, stats, 0, 3);
                        resetLevel();
                        resetLevel();
                    }
                    stopSound();
                    break;
                case 10:
                    clearScreen(-16777216, false);
                    if (stateTicks < 12) {
                        drawStringRange(screen, 1050, 64, 30, 128, 1, 1000, 7, 0, 0, 17, 1);
                    } else if (stateTicks < 25 && stateTicks >= 12) {
                        drawStringRange(screen, 1050, 64, 30, 128, 8, 1000, 1000, 0, 0, 17, 1);
                    } else {
                        drawStringRange(screen, 1051, 64, 10, 128, 1, 1000, 1000, 0, 0, 17, 1);
                        screen.drawImage(logoImage, 64, 99, 3);
                        drawStringId(screen, 1052, 64, 69, 17, 0, 0);
                    }
                    if (stateTicks > 50) {
                        setState(1);
                    }
                    break;
                default:
                    break;
            }
            // Skipped when a state throws, since the increment is inside the try.
            stateTicks++;
        } catch (Exception e) {}
    }

    /**
     * Draws the map, then the actors, then the HUD over them; an exception ends the frame's
     * drawing without stopping the game.
     */
    private static void drawGame() {
        try {
            drawMapView(cameraX, cameraY);
            Actor.drawAll(screen, cameraX, cameraY);
            drawHud();
        } catch (Exception e) {}
    }

    public static void setEffectTimer(int index, int value) {
        effectTimers[index] = value;
    }

    /**
     * A full queue drops the new effect.
     */
    public static void addEffect(int type, int arg1, int arg2, int arg3, int arg4, int arg5) {
        if (effectCount < maxEffects) {
            effects[effectCount][0] = type;
            effects[effectCount][1] = arg1;
            effects[effectCount][2] = arg2;
            effects[effectCount][3] = arg3;
            effects[effectCount][4] = arg4;
            effects[effectCount][5] = arg5;
            effectCount++;
        }
    }

    // Replaces the effect with the last one and returns the index to continue from
    private static int removeEffect(int index) {
        // Example: with 5 effects, removing index 1 copies effect 4 into 1 and returns 0, so the
        // caller's i++ processes the moved effect. Removing the last one returns its index, and
        // the caller's loop then ends.
        effectCount--;
        if (index < effectCount) {
            System.arraycopy(effects[effectCount], 0, effects[index], 0, effects[effectCount].length);
            index--;
        }
        return index;
    }

    /**
     * Measures only up to the first '|', the in-string line break, so the result is the first
     * line's width.
     */
    private static int measureText(String text, int font) {
        int end = text.indexOf('|');
        if (end == -1) {
            end = text.length();
        }
        return stringWidth(text, 0, end, font);
    }

    public static void showPopup(int id, int x, int y, int side) {
        String text = getString(id);
        wrapText(id, 128, 2);
        int lines = (lineCount - 1) / 2;
        int width = measureText(text, 2) + 10;
        int height = lines * (fontHeights[2] + 2) + 8;
        int top = y - (height + cameraY);
        int left;
        if (side == 1) {
            left = x - (width + cameraX);
            // A box entirely off the screen is not drawn; otherwise it is pushed back inside the
            // 128-pixel width.
            if (left + width < 0) {
                return;
            }
            if (left < 0) {
                left = 0;
            }
        } else {
            left = x - cameraX;
            if (left > 128) {
                return;
            }
            if (left + width > 128) {
                left = 128 - width;
            }
        }
        screen.setColor(16777215);
        screen.fillRoundRect(left, top, width, height, 5, 5);
        screen.setColor(0);
        screen.drawRoundRect(left, top, width, height, 5, 5);
        drawStringRange(screen, id, left + 5, top + 4, 128, 1, 1000, 1000, 2, 0, 4, 3);
    }

    /**
     * The bar is drawn by drawHud on the next frame only.
     */
    public static void showBar(int x, int y, int percent, int value) {
        effectTimers[6] = 1;
        effectRect[0] = x - cameraX;
        effectRect[1] = y - cameraY;
        effectRect[2] = percent;
        effectRect[3] = value;
    }

    public static void drawBar(Graphics g, int x, int y, int width, int filled) {
        Sprite.setClip(g, 0, 0, 128, 128);
        // Colour goes from red at empty to green at full: 20 of 40 gives level 127, colour (128,
        // 127, 0).
        int level = 255 * filled / width;
        g.setColor(255 - level, level, 0);
        g.fillRect(x, y, filled, 4);
        g.setColor(-16777216);
        g.drawRect(x, y, width, 4);
    }

    private static void drawHud() {
        boolean drawStrip = true;
        boolean showCounters = true;
        boolean showSoftKeys = true;
        boolean showTimer = true;
        // Black-screen frames count down except while paused, and hide everything else.
        if (effectTimers[0] > 0) {
            if (state != 7) {
                effectTimers[0]--;
            }
            clearScreen(-16777216, false);
            return;
        }
        if (effectTimers[6] > 0) {
            drawBar(screen, effectRect[0] - 20, effectRect[1], 40, 40 * effectRect[2] / 100);
            if (state != 7) {
                // The bar shows for one frame; while paused it stays because the game picture is
                // redrawn unchanged.
                effectTimers[6] = 0;
            }
        }
        // A full meter flashes a red border every fifth frame outside the pause menu.
        if (meterFull && state != 7 && frameCount % 5L == 0L) {
            screen.setColor(16711680);
            screen.drawRect(0, 0, 127, 102);
            screen.drawRect(1, 1, 125, 100);
        }
        if (effectCount > 0) {
            for (int i = 0; i < effectCount; i++) {
                switch (effects[i][0]) {
                    case 1: {
                        // A negative frame is a delay: it counts up to 0 before the animation
                        // starts.
                        if (effects[i][3] < 0) {
                            effects[i][3]++;
                            break;
                        }
                        int spriteId = effects[i][1];
                        Sprite sprite = Sprite.all[spriteId];
                        int palette = 0;
                        // Sprite 5 in specialMode and sprite 8 in GameData phase 6 use palette 1.
                        if (specialMode && spriteId == 5) {
                            palette = 1;
                        } else if (GameData.phase == 6 && spriteId == 8) {
                            palette = 1;
                        }
                        sprite.paintFrame(screen, effects[i][4] - cameraX, effects[i][5] - cameraY, false, false,
                                sprite.getFrame(effects[i][2], effects[i][3]), palette, true);
                        // While paused the frame does not advance, so the pause picture matches
                        // the frozen game.
                        if (7 != state) {
                            effects[i][3]++;
                        }
                        // The effect is removed after its animation's last frame.
                        if (effects[i][3] >= sprite.getFrameCount(effects[i][2])) {
                            effects[i][3] = 0;
                            i = removeEffect(i);
                        }
                        break;
                    }
                    case 2:
                        screen.setColor(effects[i][1]);
                        screen.drawLine(effects[i][2] - cameraX, effects[i][3] - cameraY, effects[i][4] - cameraX, effects[i][5] - cameraY);
                        // Line, beam and popup effects last one frame; while paused they stay so
                        // the redrawn picture matches.
                        if (7 != state) {
                            i = removeEffect(i);
                        }
                        break;
                    case 3:
                        screen.setColor(effects[i][1]);
                        Actor.player.drawBeam(screen, effects[i][2] - cameraX, effects[i][3] - cameraY, effects[i][4] - cameraX, effects[i][5] - cameraY);
                        if (7 != state) {
                            i = removeEffect(i);
                        }
                        break;
                    case 4:
                        showPopup(effects[i][1], effects[i][2], effects[i][3], effects[i][4]);
                        if (7 != state) {
                            i = removeEffect(i);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (effectTimers[1] > 0) {
            // letterbox bars
            showTimer = false;
            // effectTimers[1] is the bar height, cleared after drawing, so bars stay only while
            // logic requests them each update.
            int barHeight = effectTimers[1];
            Sprite.setClip(screen, 0, 0, 128, 128);
            screen.setColor(-16777216);
            screen.fillRect(0, 0, 128, barHeight);
            screen.fillRect(0, 128 - barHeight, 128, barHeight);
            screen.setColor(-9993830);
            screen.drawLine(0, barHeight - 1, 128, barHeight - 1);
            int bottom = 128 - (barHeight - 1);
            screen.drawLine(0, bottom, 128, bottom);
            effectTimers[1] = 0;
            drawStrip = false;
            if (mode == 0 && currentScene == -1) {
                drawSoftKeys(33, 97);
            } else if (effectTimers[9] <= 0) {
                drawSoftKeys(33, 25);
            }
            softKeyPatch = false;
        }
        if (effectTimers[9] > 0) {
            // dialogue box
            int kind = effectTimers[9];
            Sprite sprite = Sprite.all[18];
            screen.setColor(0);
            int frameColor = -12566464;
            screen.fillRect(0, 95, 128, 39);
            screen.setColor(frameColor);
            drawStripes(96, 64, true);
            screen.drawLine(0, 117, 128, 117);
            // The bottom gauge frame is inset 28 pixels from each side, or 52 for kind 15.
            int inset = kind == 15 ? 48 : 24;
            inset += 4;
            screen.drawRect(inset, 117, 126 - (inset << 1), 8);
            drawStripes(125, 64, true);
            screen.setColor(0);
            screen.drawLine(0, 125, inset, 125);
            screen.drawLine(128 - inset - 2, 125, 128, 125);
            screen.fillRect(inset + 1, 117, 125 - (inset << 1), 4);
            screen.setColor(frameColor);
            screen.drawRect(1, 97, 17, 18);
            sprite.drawFrame(screen, 3, 98, 16, kind == 10 ? 1 : 0, true);
            screen.setColor(0);
            screen.fillRect(0, 0, 128, 29);
            drawStripes(0, 64, true);
            drawStripes(29, 64, true);
            // Kind or hudMode 11 shows icon 17, any other kind shows icon 19; hudMode keeps the
            // choice across frames.
            if (kind == 14 || kind == 15 || hudMode == 14 || kind == 11 || hudMode == 11) {
                int icon = 19;
                if (kind != 11 && hudMode != 11) {
                    hudMode = 14;
                } else {
                    hudMode = 11;
                    icon = 17;
                }
                if (effectTimers[26] > 0 || kind == 15) {
                    screen.setColor(frameColor);
                    screen.drawRect(109, 5, 17, 18);
                    sprite.drawFrame(screen, 112, 6, icon, 0, true);
                }
            }
            int textX;
            int textY;
            if (kind == 10) {
                textX = 24;
                textY = 99;
                screen.setColor(2368548);
                screen.fillRoundRect(20, 97, 107, 18, 5, 5);
                screen.setColor(5526099);
                screen.drawRoundRect(20, 97, 107, 18, 5, 5);
            } else {
                textX = 3;
                textY = 6;
                screen.setColor(2368548);
                screen.fillRoundRect(1, 4, 107, 18, 5, 5);
                screen.setColor(5526099);
                screen.drawRoundRect(1, 4, 107, 18, 5, 5);
            }
            // The box text pages with cursorPos and cursorStep at 5 pixels between lines.
            drawStringRange(screen, messageId, textX, textY + 1, 107, cursorPos, shownChars, cursorStep, 0, 5, 4, 1);
            effectTimers[9] = 0;
            drawStrip = false;
            showCounters = false;
            if (kind == 15) {
                // Kind 15 shows the retry label only while restarts remain.
                if (restartLimits[difficulty] - restarts > 0) {
                    drawSoftKeys(18, 24);
                } else {
                    drawSoftKeys(18, 33);
                }
            } else if (currentScene >= 0 && !sceneActive) {
                drawSoftKeys(27, 97);
            } else {
                drawSoftKeys(27, 25);
            }
            showSoftKeys = false;
            softKeyPatch = false;
        }
        if (drawStrip) {
            drawHudStrip(screen);
        }
        if (softKeyPatch) {
            screen.setColor(0);
            screen.setClip(0, 0, 128, 128);
            screen.fillRect(0, 122, 5, 4);
            softKeyPatch = false;
        }
        if (effectTimers[10] > 0) {
            switch (effectTimers[10]) {
                case 1:
                    Sprite.all[23].drawFrame(screen, 64, 63, 11, stateTicks, false);
                    break;
                default:
                    break;
            }
            effectTimers[10] = 0;
        }
        // effectTimers[11] tracks 5 items and [20] tracks 3. A value above 1 counts down each
        // frame and makes the icon blink through value % 2; the counter shows while the player has
        // fewer than needed or while it blinks.
        if (showCounters && (effectTimers[11] > 0 || effectTimers[20] > 0)) {
            int anim = -1;
            Sprite sprite = null;
            int blink = 0;
            int needed = 0;
            if (effectTimers[11] > 0) {
                if (effectTimers[11] > 1) {
                    // Takes the value before the decrement.
                    blink = effectTimers[11]--;
                }
                anim = 5;
                sprite = Sprite.all[25];
                needed = 5;
            } else if (effectTimers[20] > 0) {
                if (effectTimers[20] > 1) {
                    blink = effectTimers[20]--;
                }
                anim = 11;
                sprite = Sprite.all[21];
                needed = 3;
            }
            if (Actor.player.itemCount < needed || blink > 0) {
                sprite.drawFrame(screen, 100, 30, anim, blink % 2, true);
                String count = Actor.player.itemCount + "/" + needed;
                drawLiteral(screen, count, 108, 25, 64, 0, 2);
            }
        }
        if (effectTimers[5] > 0) {
            wrapText(messageId, 128, 0);
            // Banner height: 2 lines give 2 * (7 + 3) + 2 = 22 pixels.
            int height = (lineCount - 1) / 2 * (fontHeights[0] + 3) + 2;
            screen.setColor(0);
            screen.fillRect(0, 0, 128, height);
            screen.setColor(-1);
            screen.drawLine(0, height - 1, 128, height - 1);
            drawStringRange(screen, messageId, 64, 3, 128, 1, 1000, 1000, 0, 0, 1, 0);
            effectTimers[5]--;
            showCounters = false;
        }
        // Key code -7 closes the text panels at once and runs the pending actor event.
        if (isPressed(131072) && (effectTimers[12] > 0 || effectTimers[13] > 0)) {
            effectTimers[12] = 0;
            effectTimers[13] = 0;
            clearKeys();
            handleActorEvent();
        } else if (effectTimers[12] > 0) {
            int titleId = 37;
            if (effectTimers[21] > 0) {
                titleId = 55;
            }
            if (effectTimers[16] == 0) {
                drawStringId(screen, titleId, 64, 6, 3, 0, 0);
            }
            int textId = effectTimers[12];
            // With effectTimers[14] or [21] set, the panel shows how many items remain (5 or 3
            // minus the player's count), or text 41 or 56 once none remain.
            if (effectTimers[14] <= 0 && effectTimers[21] <= 0) {
                drawStringRange(screen, textId, 3, 102, 128, cursorPos, shownChars, 2, 0, 0, 4, 2);
            } else {
                int remaining = 0;
                int doneId = 0;
                if (effectTimers[14] > 0) {
                    remaining = 5 - Actor.player.itemCount;
                    doneId = 41;
                } else if (effectTimers[21] > 0) {
                    remaining = 3 - Actor.player.itemCount;
                    doneId = 56;
                }
                if (remaining > 0) {
                    String prefix = getString(35);
                    String suffix = getString(36);
                    String text = prefix + remaining + " " + suffix;
                    drawLiteral(screen, text, 3, 102, 64, 0, 0);
                } else {
                    drawStringRange(screen, doneId, 3, 102, 128, 1, 1000, 2, 0, 0, 4, 0);
                }
            }
            drawSoftKeys(27, 25);
            showSoftKeys = false;
            softKeyPatch = false;
        } else if (effectTimers[13] > 0) {
            drawStringId(screen, 38, 64, 6, 3, 0, 0);
            int textId = effectTimers[13];
            drawStringRange(screen, textId, 3, 102, 128, cursorPos, shownChars, 2, 0, 0, 4, 0);
            drawSoftKeys(27, 25);
            showSoftKeys = false;
            softKeyPatch = false;
        }
        if (effectTimers[23] > 0) {
            Sprite.all[18].drawFrame(screen, 64, 51, 31, 0, true);
            if (modeArg == 15) {
                drawStringId(screen, 78, 64, 39, 3, 0, 0);
            } else if (modeArg == 20) {
                drawStringRange(screen, 82, 64, 36, 128, 1, 1000, 1000, 0, 0, 1, 0);
            }
        }
        if (effectTimers[17] > 0) {
            Sprite sprite = Sprite.all[18];
            // The first 20 frames cycle frames 0 to 2, then frame 1 holds.
            if (animFrame < 20) {
                sprite.drawFrame(screen, 64, 51, modeArg, animFrame % 3, true);
            } else {
                sprite.drawFrame(screen, 64, 51, modeArg, 1, true);
            }
            int textId = 33;
            if (modeArg == 15) {
                textId = 64;
            } else if (modeArg == 20) {
                textId = 65;
            }
            drawStringRange(screen, textId, 64, 36, 128, 1, 1000, 1000, 0, 0, 1, 0);
        }
        if (showCounters && effectTimers[22] > 0 && effectTimers[17] == 0) {
            Sprite sprite = Sprite.all[26];
            int amount = GameData.inventory[3][0];
            if (amount > 0) {
                String text = "x" + amount;
                sprite.drawFrame(screen, 10, 17, 5, 0, true);
                drawLiteral(screen, text, 18, 12, 64, 0, 2);
            } else {
                effectTimers[22] = 0;
            }
        }
        if (showSoftKeys && sceneActive) {
            drawSoftKeys(33, 25);
        }
        if (showCounters && effectTimers[19] > 0 && showTimer && effectTimers[24] >= -1) {
            // Shown as m:ss: 75 seconds gives "1:15", 65 gives "1:05".
            int minutes = effectTimers[19] / 60;
            int seconds = effectTimers[19] % 60;
            String text = "" + minutes + ":" + seconds;
            if (seconds < 10) {
                text = "" + minutes + ":0" + seconds;
            }
            drawLiteral(screen, text, 64, 12, 3, 3, 0);
            // On level 6 the value stays; elsewhere it must be set again every update.
            if (worldIndex != 6) {
                effectTimers[19] = 0;
            }
        }
        if (showCounters && effectTimers[24] > 0) {
            int health = effectTimers[24];
            drawLiteral(screen, "Jamie", 64, 75, 3, 3, 0);
            screen.setColor(16711680);
            // Example: at difficulty 1 the target is 280, so a value of 140 fills 140 * 108 / 280
            // + 1 = 55 pixels.
            screen.fillRect(10, 90, health * 108 / progressTargets[difficulty] + 1, 4);
            screen.setColor(0);
            screen.drawRect(9, 89, 110, 5);
            screen.setColor(-7625282);
            screen.drawRect(8, 88, 112, 7);
            screen.drawRect(7, 87, 114, 9);
        }
        if (effectTimers[25] > 0) {
            // closing (1) or opening (2) screen wipe
            int step;
            // Timer value 1 closes, covering the screen from the top and bottom; 2 opens by
            // running the steps backwards.
            if (effectTimers[25] == 1) {
                step = wipeStep;
            } else {
                step = 11 - wipeStep;
            }
            // At step 3 each band is 32 pixels high; at step 6 the bands meet at 64 and a white
            // centre line appears, shrinking by 64 / 5 pixels of inset per step.
            int height = 64 * step / 6;
            screen.setColor(0);
            screen.fillRect(0, 0, 128, height);
            screen.fillRect(0, 128 - height, 128, 128);
            if (step >= 6) {
                int inset = 64 * (step - 6) / 5;
                screen.setColor(16777215);
                screen.drawLine(inset, 64, 128 - inset, 64);
            }
            if (state != 7) {
                wipeStep++;
            }
            if (wipeStep >= 11) {
                wipeStep = 0;
                // -1 tells mode 9 and state 6 that the wipe is done.
                effectTimers[25] = -1;
            }
            // Keys are ignored while the wipe runs.
            clearKeys();
        }
    }

    /**
     * Two pages: page 0 shows text 94 with a down arrow at the bottom, page 1 text 95 with an up
     * arrow at the top; the text is centred on y 64.
     */
    private static void drawArrowPanel() {
        clearScreen(-16777216, false);
        int textId = 94;
        screen.setColor(-1);
        drawStringId(screen, 93, 64, 6, 17, 0, 0);
        if (menuX == 0) {
            screen.fillTriangle(64, 127, 67, 122, 61, 122);
        } else {
            textId = 95;
            screen.fillTriangle(64, 15, 67, 20, 61, 20);
        }
        wrapText(textId, 128, 0);
        int top = 64 - (lineCount - 1) / 2 * (fontHeights[0] + 2) / 2;
        drawStringRange(screen, textId, 64, top, 128, 1, 1000, 1000, 0, 0, 17, 2);
    }

    private static void drawMenuScreen() {
        Sprite.setClip(screen, 0, 0, 128, 128);
        screen.setColor(0);
        screen.fillRect(0, 0, 128, 128);
        clearScreen(-16777216, false);
        // The main menu shows only the selected entry's label, over sprite 29 animations, instead
        // of a list.
        if (menuItems == mainMenu) {
            if (subMenu == 1026) {
                clearScreen(-16777216, false);
                drawStringId(screen, 1026, 64, 6, 17, 0, 0);
                drawScrollingText(1047, 20, 108, 4);
                drawSoftKeys(89, 33);
            } else if (subMenu == 93) {
                drawArrowPanel();
                drawSoftKeys(89, 33);
            } else if (subMenu == 88) {
                clearScreen(-16777216, false);
                drawStringId(screen, 88, 64, 5, 17, 3, 0);
                screen.drawImage(endImage, 64, 20, 17);
                drawScrollingText(1047, 70, 117, 2);
                drawSoftKeys(89, 33);
            } else if (subMenu == 1028) {
                clearScreen(-16777216, false);
                drawStringId(screen, 87, 64, 5, 17, 0, 0);
                drawStringId(screen, 1031 + menuIndex, 64, 16, 17, 0, 0);
                Sprite.all[29].drawFrame(screen, 64, 20, 4, (int) frameCount, false);
                int y = 25;
                int total = 0;
                for (int i = 0; i < levelIds.length; i++) {
                    drawStringId(screen, levelIds[i], 5, y, 20, 0, 0);
                    // Best scores of every level at the shown difficulty, summed into a total
                    // line.
                    int best = getBestScore(i, menuIndex);
                    drawLiteral(screen, "" + best, 123, y, 24, 0, 0);
                    total += best;
                    y += 11;
                }
                screen.setColor(16777215);
                screen.drawLine(5, y, 123, y);
                y += 5;
                drawStringId(screen, 49, 5, y, 20, 0, 0);
                drawLiteral(screen, "" + total, 123, y, 24, 0, 0);
                drawSoftKeys(89, 33);
            } else {
                Sprite sprite = Sprite.all[29];
                sprite.drawFrame(screen, 64, 64, 0, 0, false);
                sprite.drawFrame(screen, 63, 112, menuItems[menuIndex] == 1058 ? 4 : 2, (int) frameCount, false);
                int color = 0;
                if (menuItems[menuIndex] == 1058) {
                    color = 2;
                    // Until the promotion pages have been visited, a marker blinks on their entry.
                    if (saveData[0] == 0) {
                        try {
                            if (frameCount % 8L < 4L) {
                                sprite.drawFrame(screen, 116, 115, 3, 0, false);
                            }
                        } catch (Exception e) {}
                    }
                }
                drawStringId(screen, menuItems[menuIndex], 64, 108, 17, 0, color);
                drawStringId(screen, 1060, 64, 120, 17, 0, 0);
                drawSoftKeys(33, 86);
            }
        } else if (menuItems != promoIds && menuItems != pauseIds) {
            if (menuItems == confirmIds) {
                clearScreen(-16777216, false);
            } else {
                Sprite.all[29].paintFrame(screen, 64, 64, false, false, 0, 1, false);
            }
            if (menuItems == confirmIds) {
                // Text 1061 asks about starting a new game; 92 is used for every other question.
                drawStringRange(screen, menuSel == 1024 ? 1061 : 92, 64, 34, 128, 1, 1000, 1000, 0, 0, 33, 6);
            } else {
                int titleId = 33;
                if (menuItems == difficultyIds) {
                    titleId = 1029;
                } else if (menuItems == levelIds) {
                    titleId = 1030;
                }
                drawStringId(screen, titleId, 64, 3, 17, 0, 0);
                int y = 45;
                int length = getMenuLength();
                for (int i = 0; i < length; i++) {
                    int color = 1;
                    if (i == menuIndex) {
                        color = 5;
                    }
                    // Each difficulty takes two lines: its name and a status, 1039 once completed
                    // or 1035 + i otherwise.
                    if (menuItems == difficultyIds) {
                        int statusId;
                        if ((saveData[4] & 1 << i) != 0) {
                            statusId = 1039;
                        } else {
                            statusId = 1035 + i;
                        }
                        drawStringId(screen, menuItems[i], 64, y, 17, 0, color);
                        y += 9;
                        drawStringId(screen, statusId, 64, y, 17, 0, color);
                    } else {
                        drawStringId(screen, menuItems[i], 64, y, 17, 0, color);
                    }
                    y += 10;
                }
            }
            drawSoftKeys(89, 86);
        } else {
            clearScreen(-16777216, false);
            // A page offers its link only when its URL is non-empty and the pages themselves, not
            // their menu, are shown.
            boolean hasUrl = urls[urlIndex] != null && !urls[urlIndex].equals("") && menuItems == promoIds;
            // Pages 0 to 2 show their picture; the last page shows sprite 30 instead.
            if (urlIndex < 3) {
                screen.setClip(0, 0, 128, 128);
                screen.drawImage(menuImages[3], 0, 51, 20);
                screen.drawImage(menuImages[4], 117, 51, 20);
                screen.drawImage(menuImages[urlIndex], 64, 2, 17);
                drawStringRange(screen, promoIds[urlIndex], 64, 102, 128, 1, 1000, 1000, 0, 0, 17, 2);
                // The select hint blinks, shown for 4 frames out of 8.
                if (hasUrl && (frameCount / 4L & 1L) == 0L) {
                    screen.setColor(-65536);
                    screen.fillRect(3, 38, 120, 18);
                    drawStringRange(screen, 1059, 64, 41, 128, 1, 1000, 1000, 0, 0, 17, 0);
                }
            } else {
                screen.setClip(0, 0, 128, 128);
                screen.drawImage(menuImages[3], 0, 64, 20);
                screen.drawImage(menuImages[4], 117, 64, 20);
                Sprite.all[30].drawFrame(screen, 64, 30, 0, 0, false);
                drawStringRange(screen, 1056, 64, 54, 104, 1, 1000, 1000, 0, 0, 17, 2);
                if (hasUrl && (frameCount / 4L & 1L) == 0L) {
                    String text = getString(1057);
                    int width = stringWidth(text, 0, text.length(), 0) + 6;
                    screen.setColor(-65536);
                    screen.setClip(0, 0, 128, 128);
                    screen.fillRect(64 - width / 2, 106, width, 10);
                    drawStringId(screen, 1057, 64, 107, 17, 0, 0);
                }
            }
            if (menuItems == pauseIds) {
                screen.setColor(-16777216);
                screen.fillRoundRect(24, 30, 80, 48, 4, 4);
                screen.setColor(-1);
                screen.drawRoundRect(24, 30, 80, 48, 4, 4);
                int y = 40;
                for (int i = 0; i < menuItems.length; i++) {
                    screen.setColor(-16777216);
                    screen.fillRect(22, y - 3, 84, 14);
                    screen.setColor(-10066330);
                    screen.drawRect(22, y - 3, 84, 14);
                    int color = 1;
                    if (i == menuIndex) {
                        color--;
                    }
                    drawStringId(screen, menuItems[i], 64, y + 2, 17, 0, color);
                    y += 18;
                }
            }
            if (isPressed(786432)) {
                subMenu = 0;
            }
            if (menuItems == pauseIds) {
                drawSoftKeys(89, 86);
            } else {
                // The right label 1062 appears only when the page has a link.
                drawSoftKeys(97, hasUrl ? 1062 : 33);
            }
        }
        if (subMenu == 0) {
            drawCheatLines(5, 5);
        }
    }

    // Draws a separator line with a shaded highlight around the given center
    private static void drawStripes(int pos, int center, boolean horizontal) {
        rayOffset += 3;
        if (rayOffset > 168) {
            rayOffset = -40;
        }
        screen.setColor(64, 64, 64);
        if (horizontal) {
            screen.drawLine(0, pos, 128, pos);
            int offset = 0;
            // Shades go from 208 down to 68 in steps of 4, 36 shades, so the highlight reaches 36
            // pixels each side of center.
            for (int shade = 208; shade > 64; shade -= 4) {
                screen.setColor(shade, shade, shade);
                int left = center - offset;
                screen.drawLine(left, pos, left, pos);
                int right = center + offset;
                screen.drawLine(right, pos, right, pos);
                offset++;
            }
        } else {
            screen.drawLine(pos, 0, pos, 128);
            int offset = 0;
            for (int shade = 208; shade > 64; shade -= 4) {
                screen.setColor(shade, shade, shade);
                int top = center - offset;
                screen.drawLine(pos, top, pos, top);
                int bottom = center + offset;
                screen.drawLine(pos, bottom, pos, bottom);
                offset++;
            }
        }
    }

    /**
     * Shows the pause menu list, or for a yes/no prompt the question above the two answers; a
     * restart request with no restarts left shows text 98 instead.
     */
    private static void drawSelectScreen() {
        Sprite.setClip(screen, 0, 0, 128, 103);
        drawStringId(screen, 22, 64, 10, 17, 1, 0);
        charSpacing = 0;
        int top;
        if (menuItems == ingameMenu) {
            top = 34;
        } else {
            if (menuSel == 24 && restartLimits[difficulty] - restarts <= 0) {
                charSpacing = 2;
                drawStringRange(screen, 98, 64, 32, 128, 1, 1000, 1000, 0, 5, 17, 1);
                charSpacing = 0;
            } else {
                drawStringRange(screen, 92, 64, 34, 128, 1, 1000, 1000, 3, 0, 17, 1);
            }
            top = 74;
        }
        for (int i = 0; i < menuItems.length; i++) {
            int color = 0;
            if (i == menuIndex) {
                color = 1;
            }
            drawStringId(screen, menuItems[i], 64, top + 10 * i, 17, 3, color);
        }
        charSpacing = 1;
        if (subMenu == 0) {
            drawCheatLines(5, 5);
        }
    }

    /**
     * The play area is the 128 by 103 region above the HUD strip; otherwise 130 rows are filled.
     */
    private static void clearScreen(int color, boolean playArea) {
        screen.setColor(color);
        if (playArea) {
            Sprite.setClip(screen, 0, 0, 128, 103);
            screen.fillRect(0, 0, 128, 103);
            return;
        }
        Sprite.setClip(screen, 0, 0, 128, 130);
        screen.fillRect(0, 0, 128, 130);
    }

    /**
     * Label 25 is always drawn on the right: when it is passed as leftId the labels swap and
     * softKeyPatch is set.
     */
    private static void drawSoftKeys(int rightId, int leftId) {
        if (leftId == 25) {
            int swap = rightId;
            rightId = leftId;
            leftId = swap;
            softKeyPatch = true;
        }
        Sprite.setClip(screen, 0, 0, 128, 128);
        drawStringId(screen, leftId, 2, 119, 20, 0, 0);
        drawStringId(screen, rightId, 128, 119, 24, 0, 0);
    }

    /**
     * Called by the platform when the canvas is hidden; painting stops through paused and sound
     * stops.
     */
    public final void hideNotify() {
        paused = true;
        stopSound();
    }

    public final void showNotify() {
        paused = false;
        clearKeys();
        // Returning during play opens the pause menu, but not on the first frame of play.
        if (state == 4 && stateTicks > 1) {
            menuIndex = 0;
            setState(7);
        } else if (state == 7) {
            if (subMenu != 93) {
                if (menuItems == confirmIds) {
                    menuIndex = 1;
                } else {
                    menuIndex = 0;
                }
            }
            needsRepaint = true;
        } else if (state == 3) {
            if (menuItems == promoIds) {
                menuItems = pauseIds;
                menuIndex = 0;
            } else if (menuItems == pauseIds) {
                menuIndex = 0;
            }
        }
        // A link requested before the interruption is dropped.
        pendingUrl = null;
    }

    // Loads the sounds whose bit is set in the mask
    private static void loadSounds(long mask) {
        try {
            releaseSounds();
            // /sound starts with a count byte, then each sound as an unsigned short size followed
            // by MIDI data. Sounds not in the mask are skipped over, so only selected ones take
            // memory.
            DataInputStream stream = new DataInputStream("/sound".getClass().getResourceAsStream("/sound"));
            int count = stream.readUnsignedByte();
            sounds = new Player[count];
            for (int i = 0; i < count; i++) {
                // Garbage is collected before each sound to keep peak memory low.
                System.gc();
                int size = stream.readUnsignedShort();
                if ((1L << i & mask) != 0L) {
                    byte[] data = new byte[size];
                    stream.readFully(data, 0, size);
                    InputStream in = new ByteArrayInputStream(data);
                    sounds[i] = Manager.createPlayer(in, "audio/midi");
                    sounds[i].realize();
                    in.close();
                } else {
                    stream.skip(size);
                }
            }
            stream.close();
            currentSoundId = -1;
        } catch (Exception e) {}
    }

    /**
     * Closes every loaded player, from the last to the first.
     */
    private static void releaseSounds() {
        if (sounds != null) {
            for (int i = sounds.length - 1; i >= 0; i--) {
                if (sounds[i] != null) {
                    sounds[i].close();
                }
                sounds[i] = null;
            }
            sounds = null;
        }
        currentSound = null;
    }

    public static void playSound(int id) {
        // Negative ids, such as the -1 used by menu navigation, play nothing. A missing or
        // unloaded sound throws and is ignored.
        if (musicOn && id >= 0) {
            try {
                // a playing sound is only interrupted by one with a higher id
                if (sounds[id] == null || currentSound != null && currentSound.getState() == Player.STARTED && currentSoundId >= id) {
                    return;
                }
                stopSound();
                currentSound = sounds[id];
                currentSound.start();
                currentSoundId = id;
            } catch (Exception e) {}
        }
    }

    /**
     * Stops without clearing currentSound; playSound checks the player state instead.
     */
    private static void stopSound() {
        try {
            if (currentSound == null) {
                return;
            }
            currentSound.stop();
        } catch (Exception e) {}
    }

    /**
     * /font holds the four font sprites one after another.
     */
    private static void loadFonts() {
        try {
            resourceStream = "/font".getClass().getResourceAsStream("/font");
            dataStream = new DataInputStream(resourceStream);
            fonts = new Sprite[4];
            for (int i = 0; i < 4; i++) {
                fonts[i] = new Sprite();
                fonts[i].load(dataStream);
                fonts[i].prepare(2);
            }
            Sprite.setCacheSize(2, 40);
            dataStream.close();
            dataStream = null;
            resourceStream = null;
            System.gc();
        } catch (Exception e) {}
    }

    /**
     * Space is 4 pixels. Codes 33 to 126 use glyph code - 33; characters in the extra list use
     * glyph 94 + their list position; anything else counts as 4 pixels.
     */
    private static int charWidth(int ch, int font) {
        if (ch != 32) {
            if (ch >= 33 && ch < 127) {
                return fonts[font].getModuleWidth(ch - 33) + charSpacing;
            }
            int index = "\u00a1\u00bf\u00c0\u00c1\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00d3\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00ed\u00f1\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u00e3\u00c3\u00ef"
                    .indexOf(ch);
            if (index >= 0) {
                return fonts[font].getModuleWidth(index + 126 - 33 + 1) + charSpacing;
            }
        }
        return 4;
    }

    private static int stringWidth(String text, int start, int end, int font) {
        int width = 0;
        // end may run past the text; the loop stops at the text length.
        for (int i = start; i < end && i < text.length(); i++) {
            width += charWidth(text.charAt(i), font);
        }
        return width;
    }

    private static void loadStrings(int bank) {
        try {
            // /string holds records of a bank byte, a size and a UTF string; records of other
            // banks are skipped by size. A missing bank ends in an exception and leaves the tables
            // as they were.
            DataInputStream stream = new DataInputStream("/string".getClass().getResourceAsStream("/string"));
            while (stream.readUnsignedByte() != bank) {
                stream.skip(stream.readUnsignedShort());
            }
            String text = stream.readUTF();
            stream.close();
            if (bank == 0) {
                // Entries are separated by char 126.
                strings = splitString(text, 126);
            } else {
                stringsAlt = splitString(text, 126);
                if (bank == 1) {
                    String version = GloftSCDA.instance.getAppProperty("MIDlet-Version");
                    if (version != null) {
                        // string 1047 holds the "x.x.x" version placeholder
                        int index = getString(1047).indexOf("x.x.x");
                        // stringsAlt[23] is id 1047, since ids from 1024 on index stringsAlt at id
                        // - 1024.
                        stringsAlt[23] = getString(1047).substring(0, index) + version
                                + getString(1047).substring(index + 5);
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * First counts the pieces, then cuts them. A trailing separator adds no empty last piece:
     * "a~b~" gives two pieces, while "a~~b" gives three with an empty middle one; an empty text
     * gives none.
     */
    public static String[] splitString(String text, int separator) {
        int count = 0;
        int length = text.length();
        int index;
        for (int start = 0; start < length; start = index + 1) {
            index = text.indexOf(separator, start);
            count++;
            if (index == -1) {
                break;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        int pos = 0;
        int part = 0;
        while (pos < length) {
            int end = text.indexOf(separator, pos);
            // indexOf returns -1 when no separator is left, so the piece runs to the end of the
            // text.
            if (end < start) {
                end = length;
            }
            parts[part] = text.substring(start, end);
            start = pos = end + 1;
            part++;
        }
        return parts;
    }

    // Splits a string into lines; lineBreaks holds the cached text id followed by start/end pairs
    public static void wrapText(int id, int maxWidth, int font) {
        // The cache key is the id alone, so a later call with the same id but another width or
        // font reuses the earlier breaks; unloadLevel resets lineBreaks[0] to -1.
        if (id == lineBreaks[0]) {
            return;
        }
        lineBreaks[0] = id;
        // Paragraphs are separated by '|' (char 124) and words by spaces (char 32).
        String[] paragraphs = splitString(getString(id), 124);
        lineCount = 1;
        int offset = 0;
        int slot = 1;
        for (int p = 0; p < paragraphs.length; p++) {
            // An empty paragraph gives a -2 pair, which draws nothing but still takes a line's
            // height.
            if (paragraphs[p].length() == 0) {
                lineBreaks[slot] = -2;
                lineBreaks[slot + 1] = -2;
                slot += 2;
            } else {
                int lineStart = 0;
                String[] words = splitString(paragraphs[p], 32);
                int width = 0;
                int chars = 0;
                for (int w = 0; w < words.length; w++) {
                    chars += words[w].length();
                    width += charWidth(32, font) + stringWidth(words[w], 0, words[w].length(), font);
                    if (w <= words.length - 2) {
                        // Breaks before the next word when it would pass maxWidth; each word's
                        // width includes a space before it.
                        if (width + charWidth(32, font) + stringWidth(words[w + 1], 0, words[w + 1].length(), font) > maxWidth) {
                            width = 0;
                            // Indexes point into the whole string: offset counts earlier paragraph
                            // characters and p the '|' separators between them. For "ab cd" on one
                            // line: start 0, end 0 + 0 + 4 + 1 = 5, the text length.
                            lineBreaks[slot] = offset + p + lineStart;
                            lineBreaks[slot + 1] = offset + p + chars + w;
                            lineStart = chars + w + 1;
                            slot += 2;
                        }
                    } else {
                        lineBreaks[slot] = offset + p + lineStart;
                        lineBreaks[slot + 1] = offset + p + chars + w;
                        slot += 2;
                    }
                }
                offset += paragraphs[p].length();
            }
        }
        lineCount = slot;
    }

    // Returns false when the character limit cut the text short
    public static boolean drawStringRange(Graphics g, int id, int x, int y, int maxWidth, int firstLine, int charLimit,
            int maxLines, int font, int color, int anchor, int lineGap) {
        // A negative id draws nothing and reports the text as complete.
        if (id < 0) {
            return true;
        }
        wrapText(id, maxWidth, font);
        if (firstLine > 1) {
            firstLine = (firstLine << 1) - 1;
        }
        int end = Math.min(firstLine - 1 + (maxLines << 1), lineCount);
        for (int line = firstLine; line < end; line += 2) {
            // When the character budget runs out inside a line, only charLimit characters of it
            // are drawn and the rest of the text is skipped.
            if (lineBreaks[line + 1] - lineBreaks[line] + 1 >= charLimit) {
                drawStringPart(g, id, lineBreaks[line], lineBreaks[line] + charLimit, x, y, anchor, font, color);
                return false;
            }
            int right = drawStringPart(g, id, lineBreaks[line], lineBreaks[line + 1], x, y, anchor, font, color);
            charLimit -= lineBreaks[line + 1] - lineBreaks[line] + 1;
            if (right != -1) {
                y += fontHeights[font] + lineGap;
            }
        }
        return true;
    }

    private static void drawScrollingText(int id, int top, int bottom, int step) {
        wrapText(id, 128, 0);
        screen.setClip(0, top, 128, bottom - top);
        int lineHeight = fontHeights[0] + 3;
        int firstLine = (top - menuX) / lineHeight;
        if (firstLine < 1) {
            firstLine = 1;
        } else if (firstLine > (lineCount - 1) / 2) {
            // scrolled past the end: restart from the bottom
            menuX = bottom;
            return;
        }
        int lastLine = firstLine + (bottom - top + lineHeight) / lineHeight;
        int y = menuX + (firstLine - 1) * lineHeight;
        drawStringRange(screen, id, 64, y, 128, firstLine, 1000, lastLine, 0, 0, 17, 3);
        menuX -= step;
    }

    public static int drawStringId(Graphics g, int id, int x, int y, int anchor, int font, int color) {
        return drawStringPart(g, id, 0, 1000, x, y, anchor, font, color);
    }

    private static int drawLiteral(Graphics g, String text, int x, int y, int anchor, int font, int color) {
        // Draws any text by storing it in slot 34 of strings first.
        strings[34] = text;
        return drawStringPart(g, 34, 0, 1000, x, y, anchor, font, color);
    }

    private static int drawStringPart(Graphics g, int id, int start, int end, int x, int y, int anchor, int font, int color) {
        String text = getString(id);
        if (text == null) {
            return x;
        }
        // Anchor bit 1 centres the text, rounding half its width up; bit 8 aligns its right end to
        // x.
        if ((anchor & 9) != 0) {
            int width = stringWidth(text, start, end, font);
            if ((anchor & 1) != 0) {
                x -= width + 1 >> 1;
            } else {
                x -= width;
            }
        }
        int left = x;
        for (int i = start; i < end && i < text.length(); i++) {
            char ch = text.charAt(i);
            // '|' starts a new line at the original left x, one font height plus 1 pixel lower.
            if (ch == '|') {
                x = left;
                y = y + fontHeights[font] + 1;
            } else {
                int glyph = -1;
                if (ch != ' ') {
                    if (ch >= '!' && ch < '\u007f') {
                        glyph = ch - 33;
                        fonts[font].drawModule(g, glyph, color, x, y, 0);
                    } else if ((glyph = "\u00a1\u00bf\u00c0\u00c1\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00d3\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00ed\u00f1\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u00e3\u00c3\u00ef"
                            .indexOf(ch)) >= 0) {
                        glyph = glyph + 126 - 33 + 1;
                        // Glyphs from the extra list are drawn 2 pixels higher.
                        fonts[font].drawModule(g, glyph, color, x, y - 2, 0);
                    }
                }
                if (glyph >= 0) {
                    x += fonts[font].getModuleWidth(glyph) + charSpacing;
                } else {
                    x += 4;
                }
            }
        }
        // Returns the x after the last character, which callers use to draw more text after it.
        return x;
    }

    // Ids from 1024 on refer to the second string table
    public static String getString(int id) {
        if (id == -1) {
            return null;
        }
        String[] table;
        // Example: id 1047 reads stringsAlt[23]; id -1 gives null, which drawStringPart treats as
        // nothing to draw.
        if (id >= 1024) {
            id %= 1024;
            table = stringsAlt;
        } else {
            table = strings;
        }
        return table[id];
    }

    /**
     * Resets every actor and snapshots the first three stats, so a later restart goes back to this
     * point.
     */
    public static void resetActors() {
        Actor.spawnCounter = 0;
        for (int i = 0; i < Actor.all.length; i++) {
            Actor.all[i].reset();
        }
        System.arraycopy(stats, 0, statsSaved, 0, 3);
        undoCount = 0;
    }

    private static void resetLevel() {
        // Sound is off during the reset so the replayed updates make no sound; musicOn is restored
        // at the end.
        boolean music = musicOn;
        musicOn = false;
        sceneActive = false;
        setCameraLimits(0, 0, mapCols * 12, mapRows * 12);
        clearKeys();
        setMode(0, 0);
        currentScene = -1;
        Actor.activeList.removeAllElements();
        Actor.spawnCounter = 0;
        // Undoes all tile changes made since the level start or the last reset.
        restoreTiles();
        meterFull = false;
        meter = 0;
        alarmCount = 0;
        for (int i = 0; i < Actor.all.length; i++) {
            Actor.all[i].restart();
        }
        // Switching from state 9 to 4 does no pause-time accounting.
        setState(4);
        Actor.levelFlag = false;
        Actor.levelTarget = null;
        pendingLoad = false;
        interactTarget = null;
        Actor.cull(cameraX, cameraY);
        updateGame();
        updateGame();
        updateGame();
        mapDirty = true;
        setEffectTimer(5, 0);
        setEffectTimer(17, 0);
        setEffectTimer(23, 0);
        setEffectTimer(26, 0);
        effectTimers[12] = 0;
        effectTimers[13] = 0;
        effectTimers[16] = 0;
        effectTimers[19] = 0;
        effectTimers[14] = 0;
        effectTimers[21] = 0;
        effectCount = 0;
        targetX = 0;
        musicOn = music;
    }

    /**
     * Drops every reference to level data and resets level state, so memory can be collected
     * before the next load or the menu reload.
     */
    private static void unloadLevel() {
        for (int i = 0; i < Actor.indexTable.length; i++) {
            Actor.indexTable[i] = -1;
        }
        netImage = null;
        meter = 0;
        specialMode = false;
        pendingLoad = false;
        focusLock = 0;
        for (int i = 0; i < 27; i++) {
            effectTimers[i] = 0;
        }
        focusActor = null;
        interactTarget = null;
        tileLayers = null;
        frameCount = 0L;
        tileFlips = null;
        collisionMap = null;
        for (int i = 1; i >= 0; i--) {
            tilesetIds[i] = null;
            tilesetPaths[i] = null;
            tileIndexMap[i] = null;
            layerSprites[i] = null;
            tilesetImages[i] = null;
            layerFlags[i] = 0;
        }
        mapBufferGfx = null;
        mapBuffer = null;
        hudInitialized = false;
        hudImage = null;
        hudGfx = null;
        chargeMode = false;
        animFrame = 0;
        // Invalidates the wrapText cache, since the string tables change next.
        lineBreaks[0] = -1;
        lineCount = 1;
        for (int i = 0; i < 8; i++) {
            Actor.slotRefs[i] = null;
        }
        meterFull = false;
        alarmCount = 0;
        restarts = 0;
        focusActor = null;
        Actor.player = null;
        Actor.activeList = null;
        Actor.pendingList = null;
        Actor.eventQueue.removeAllElements();
        Actor.workBuffer = null;
        Actor.workList = null;
        Actor.workTable = null;
        Actor.workState = null;
        Actor.levelFlag = false;
        Actor.levelTarget = null;
        Actor.all = null;
        Sprite.all = null;
        Sprite.releaseCache(1);
        Sprite.releaseCache(0);
        Sprite.releaseCache(3);
        Sprite.images = null;
        for (int i = Cache.entries.length - 1; i >= 0; i--) {
            Cache.entries[i] = null;
        }
        for (int i = 11; i >= 0; i--) {
            Actor.sharedRefs[i] = null;
        }
        for (int i = 3; i >= 0; i--) {
            Actor.effectRefs[i] = null;
        }
        actorScripts = null;
        scenes = null;
        stringsAlt = null;
        Actor.scriptVars = null;
        Actor.spawnCounter = 0;
        currentScene = -1;
        sceneActive = false;
        menuImages = new Image[6];
    }

    // Performs one step of loading a level; loadStage above 100 means done
    private static void loadStep(int level) {
        // Every branch advances loadStage once and returns; skipped numbers such as 3 to 6 only
        // move the progress bar further.
        step: {
            try {
                System.gc();
                if (loadStage < 2) {
                    loadStage++;
                } else if (loadStage == 2) {
                    stats = null;
                    statsSaved = null;
                    releaseSounds();
                    loadStage++;
                } else if (loadStage == 3) {
                    unloadLevel();
                    loadStage = 6;
                } else if (loadStage == 6) {
                    fonts = null;
                    Sprite.releaseCache(2);
                    loadFonts();
                    worldIndex = level;
                    if (worldIndex == 2 || worldIndex == 6) {
                        specialMode = true;
                    }
                    loadStage = 7;
                } else if (loadStage == 7) {
                    resourceStream = "/maps".getClass().getResourceAsStream("/maps");
                    loadStage = 8;
                } else {
                    if (loadStage < 10) {
                        dataStream = new DataInputStream(resourceStream);
                        // /maps holds records of a level byte, a size and the level data; the
                        // search stops at this level's record, leaving the stream at its data for
                        // the next stages.
                        while (true) {
                            int id = dataStream.readUnsignedByte();
                            int size = dataStream.readUnsignedShort();
                            if (id == level) {
                                loadStage = 10;
                                break step;
                            }
                            dataStream.skip(size);
                        }
                    }
                    if (loadStage < 14) {
                        // The same fixed bits (5, 8, 9, 18, 22 and 28) are added to both masks for
                        // every level.
                        long mask = 0x10440320L;
                        imageMask = dataStream.readLong() | mask;
                        animMask = dataStream.readLong() | mask;
                        mapCols = dataStream.readUnsignedShort();
                        mapRows = dataStream.readUnsignedShort();
                        dataStream.skip(4L);
                        tileLayers = new byte[2][];
                        int cells = mapCols * mapRows;
                        tileLayers[1] = readBytes(dataStream, cells);
                        tileLayers[0] = readBytes(dataStream, cells);
                        // Flip bits take half a byte per cell, rounded up: 15 cells need 8 bytes.
                        tileFlips = readBytes(dataStream, (cells >> 1) + cells % 2);
                        collisionMap = readBytes(dataStream, cells);
                        loadStage = 14;
                    } else if (loadStage < 15) {
                        for (int layer = 1; layer >= 0; layer--) {
                            int count = dataStream.readUnsignedByte();
                            tilesetIds[layer] = new int[count];
                            tilesetPaths[layer] = new String[count];
                            for (int i = 0; i < count; i++) {
                                tilesetIds[layer][i] = dataStream.readUnsignedByte();
                                tilesetPaths[layer][i] = "/" + dataStream.readUTF() + ".png";
                            }
                            // The stored length is in bytes, so it is halved to count shorts.
                            int entries = dataStream.readUnsignedShort() >> 1;
                            tileIndexMap[layer] = new short[entries];
                            for (int i = 0; i < entries; i++) {
                                tileIndexMap[layer][i] = dataStream.readShort();
                            }
                        }
                        loadStage = 15;
                    } else if (loadStage < 16) {
                        dataStream.close();
                        dataStream = null;
                        resourceStream = null;
                        loadStage = 16;
                    } else if (loadStage < 17) {
                        loadStage = 17;
                    } else if (loadStage < 25) {
                        // Stage 17 loads the first image of layer 1, stage 21 the first image of
                        // layer 0 and then both column counts, and the loop leaves at 25.
                        int layer = loadStage == 17 ? 1 : 0;
                        tilesetImages[layer] = Image.createImage(tilesetPaths[layer][0]);
                        if (loadStage != 17) {
                            tilesetColumns[0] = (byte) (tilesetImages[0].getWidth() / 12);
                            tilesetColumns[1] = (byte) (tilesetImages[1].getWidth() / 12);
                        }
                        loadStage += 4;
                    } else if (loadStage < 30) {
                        loadStage = 30;
                    } else if (loadStage < 31) {
                        loadStage = 31;
                    } else if (loadStage < 32) {
                        loadStage = 32;
                    } else if (loadStage < 33) {
                        resourceStream = "/image".getClass().getResourceAsStream("/image");
                        dataStream = new DataInputStream(resourceStream);
                        loadStage = 33;
                    } else if (loadStage < 34) {
                        int count = dataStream.readUnsignedShort();
                        Sprite.images = new Image[count];
                        Sprite.all = new Sprite[count];
                        loadStage = 34;
                    } else if (loadStage < 78) {
                        loadStage++;
                        // One sprite per frame; loading moves on when loadNext reports no more, or
                        // after 44 frames when the stage reaches 78.
                        if (!Sprite.loadNext(dataStream, imageMask)) {
                            loadStage = 78;
                        }
                    } else if (loadStage < 79) {
                        dataStream.close();
                        dataStream = null;
                        resourceStream = null;
                        loadStage = 79;
                    } else if (loadStage < 80) {
                        resourceStream = "/anim".getClass().getResourceAsStream("/anim");
                        dataStream = new DataInputStream(resourceStream);
                        loadStage = 80;
                    } else if (loadStage < 88) {
                        Sprite.loadAnims(dataStream, animMask);
                        loadStage = 88;
                    } else if (loadStage < 89) {
                        dataStream.close();
                        dataStream = null;
                        resourceStream = null;
                        loadStage = 89;
                    } else if (loadStage < 90) {
                        resourceStream = "/actors".getClass().getResourceAsStream("/actors");
                        dataStream = new DataInputStream(resourceStream);
                        loadStage = 90;
                    } else {
                        if (loadStage < 91) {
                            // /actors uses the same level-record layout as /maps.
                            while (true) {
                                int id = dataStream.readUnsignedByte();
                                int size = dataStream.readUnsignedShort();
                                if (id == level) {
                                    Actor.loadAll(dataStream);
                                    // Twelve script variables per actor.
                                    Actor.scriptVars = new int[Actor.all.length * 12];
                                    loadStage = 91;
                                    break step;
                                }
                                dataStream.skip(size);
                            }
                        }
                        if (loadStage < 92) {
                            int count = dataStream.readUnsignedShort();
                            actorScripts = new byte[count][];
                            for (int i = 0; i < count; i++) {
                                actorScripts[i] = readBytes(dataStream, dataStream.readUnsignedShort());
                            }
                            loadStage = 92;
                        } else if (loadStage < 93) {
                            // Layout: scene count, then per scene a member count, then per member
                            // a length in bytes followed by its shorts.
                            int sceneCount = dataStream.readUnsignedByte();
                            scenes = new short[sceneCount][][];
                            for (int i = 0; i < sceneCount; i++) {
                                int members = dataStream.readUnsignedByte();
                                scenes[i] = new short[members][];
                                for (int j = 0; j < members; j++) {
                                    int length = dataStream.readUnsignedShort() >> 1;
                                    scenes[i][j] = new short[length];
                                    for (int k = 0; k < length; k++) {
                                        scenes[i][j][k] = dataStream.readShort();
                                    }
                                }
                            }
                            levelStringBank = dataStream.readUnsignedByte();
                            loadStage = 93;
                        } else if (loadStage < 94) {
                            dataStream.close();
                            dataStream = null;
                            resourceStream = null;
                            loadStage = 94;
                        } else if (loadStage < 95) {
                            loadStrings(levelStringBank);
                            loadStage = 95;
                        } else if (loadStage < 96) {
                            createMapBuffers();
                            stats = new int[6];
                            statsSaved = new int[6];
                            loadStage = 96;
                        } else if (loadStage < 97) {
                            // Devices reporting more than 800000 bytes of total memory get larger
                            // sprite caches.
                            if (Runtime.getRuntime().totalMemory() > 800000L) {
                                Sprite.setCacheSize(1, 80);
                                Sprite.setCacheSize(0, 160);
                                Sprite.setCacheSize(3, 160);
                            } else {
                                Sprite.setCacheSize(1, 53);
                                Sprite.setCacheSize(0, 106);
                                Sprite.setCacheSize(3, 106);
                            }
                            loadStage = 97;
                        } else if (loadStage < 98) {
                            if (specialMode) {
                                // Both masks add the level's music, 15 + worldIndex % 2, parsed as
                                // 1L << (15 + worldIndex % 2).
                                loadSounds(0x8000000000003f84L | 1L << 15 + worldIndex % 2);
                            } else {
                                loadSounds(0x80000000000037fbL | 1L << 15 + worldIndex % 2);
                            }
                            loadStage = 98;
                        } else if (loadStage < 99) {
                            netImage = Image.createImage("/net.png");
                            loadStage = 99;
                        } else {
                            // Stages 99 and 100 only advance; reaching 101 ends loading in paint.
                            loadStage++;
                        }
                    }
                }
            } catch (Exception e) {}
        }
        System.gc();
    }

    /**
     * Replaces Sprite.all with the menu sprites, loads the logo image once, and loads only sounds
     * 10 and 14 (mask bits 10 and 14), the ones the menus play.
     */
    private static void loadMenu() {
        try {
            resourceStream = "/menuimage".getClass().getResourceAsStream("/menuimage");
            dataStream = new DataInputStream(resourceStream);
            int count = dataStream.readUnsignedShort();
            Sprite.images = new Image[count];
            Sprite.all = new Sprite[count];
            for (int i = 0; i < count; i++) {
                Sprite.all[i] = new Sprite();
            }
            while (Sprite.loadNext(dataStream, -1L)) {}
            if (logoImage == null) {
                logoImage = Image.createImage("/ubilogo.png");
            }
            dataStream.close();
            dataStream = null;
            resourceStream = null;
            resourceStream = "/menuanim".getClass().getResourceAsStream("/menuanim");
            dataStream = new DataInputStream(resourceStream);
            Sprite.loadAnims(dataStream, -1L);
            dataStream.close();
            dataStream = null;
            resourceStream = null;
            Sprite.setCacheSize(0, 20);
            loadSounds(0x8000000000004400L);
        } catch (Exception e) {}
    }

    /**
     * Marks every member with its slot and flag bit 30 and freezes all but the leader (member 0).
     * A scene with the player becomes skippable and locks the camera on the leader.
     */
    public static void beginScene(int sceneId, boolean keepLeaderPosition, boolean shiftPath) {
        currentScene = sceneId;
        sceneTicks = -1;
        sceneStarting = false;
        sceneActive = false;
        inCutscene = false;
        short[][] scene = scenes[sceneId];
        boolean hasPlayer = false;
        int shiftX = 0;
        int shiftY = 0;
        for (int i = 0; i < scene.length; i++) {
            short[] entry = scene[i];
            Actor actor = Actor.all[entry[0]];
            actor.sceneSlot = i;
            actor.flags |= 0x40000000;
            if (i != 0) {
                actor.freeze();
            }
            if (actor == Actor.player) {
                hasPlayer = true;
                sceneActive = true;
                // Outside specialMode, a player in action 11, 12 or 13 is reset to animation 0
                // with its physics reset.
                if ((actor.action == 11 || actor.action == 12 || actor.action == 13) && !specialMode) {
                    actor.setAnim(0);
                    actor.resetPhysics();
                }
            } else if (actor.type == 41) {
                if (actor.params[0] == 5) {
                    hudMode = 14;
                } else if (actor.params[0] == 4) {
                    hudMode = 11;
                }
            }
            // Taken from member 1 before its stored position is overwritten below; example: stored
            // (100, 50) and actual (112, 50) give a shift of (12, 0).
            if (i == 1 && shiftPath) {
                shiftX = actor.x - entry[2];
                shiftY = actor.y - entry[3];
            }
            // The leader moves to the stored start unless keepLeaderPosition; every other member's
            // stored position is replaced by where it stands.
            if (!keepLeaderPosition && i == 0) {
                actor.x = entry[2];
                actor.y = entry[3];
            } else {
                entry[2] = (short) actor.x;
                entry[3] = (short) actor.y;
            }
        }
        if (hasPlayer) {
            setFocus(Actor.all[scene[0][0]], 1, false);
        }
        if (shiftPath) {
            for (int i = 0; i < scene.length; i++) {
                short[] entry = scene[i];
                // Shifts the second and third value of each group of four from index 5 by the same
                // offset.
                for (int j = 5; j < entry.length; j += 4) {
                    entry[j + 1] += shiftX;
                    entry[j + 2] += shiftY;
                }
            }
        }
        effectTimers[26] = 0;
    }

    /**
     * Returns 0x20 when the cell has that trigger bit without 0x40, otherwise 0, also outside the
     * map.
     */
    public static int getTileTrigger(int x, int y) {
        int col = x / 12;
        int row = y / 12;
        if (col < mapCols && x >= 0) {
            if (row < mapRows && y >= 0) {
                int flags = collisionMap[row * mapCols + col] & 0x60;
                if (flags != 0 && (flags & 0x40) == 0) {
                    return flags;
                }
                return 0;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Sets or clears bit 0x40 on whole tiles; sizes are cut down to full tiles, so a width of 30
     * covers 2 columns.
     */
    public static void setTileMask(int x, int y, int width, int height, boolean clear) {
        int col = x / 12;
        int row = y / 12;
        int index = row * mapCols + col;
        int rows = height / 12;
        int cols = width / 12;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (clear) {
                    collisionMap[index + c] &= ~0x40;
                } else {
                    collisionMap[index + c] |= 0x40;
                }
            }
            index += mapCols;
        }
    }

    /**
     * Returns the cell without its trigger bits, or -1 outside the map; cells with the top bit set
     * come back as negative bytes.
     */
    public static byte getTile(int x, int y) {
        int col = x / 12;
        int row = y / 12;
        if (col < mapCols && x >= 0) {
            if (row < mapRows && y >= 0) {
                return (byte) (collisionMap[row * mapCols + col] & ~0x60);
            }
            return -1;
        }
        return -1;
    }

    // Changes tiles and remembers the old values so that restoreTiles can undo them
    public static void setTiles(int x, int y, int rows, int cols, byte value) {
        int col = x / 12;
        int row = y / 12;
        int rowStart = row * mapCols + col;
        for (int r = 0; r < rows; r++) {
            int index = rowStart;
            for (int c = 0; c < cols; c++) {
                byte old = collisionMap[index];
                // Changes to or from 16 are not logged; restoreTiles clears every 16 to 0 instead.
                if (value != 16 && old != 16) {
                    undoCells[undoCount] = (short) index;
                    undoValues[undoCount] = old;
                    undoCount++;
                }
                collisionMap[index] = (byte) (value | collisionMap[index] & 0x60);
                index++;
            }
            rowStart += mapCols;
        }
    }

    /**
     * Replays the log from the newest entry back, so a cell changed twice ends with its value
     * before the first change.
     */
    private static void restoreTiles() {
        while (undoCount-- > 0) {
            try {
                collisionMap[undoCells[undoCount]] = undoValues[undoCount];
            } catch (Exception e) {}
        }
        undoCount = 0;
        for (int i = collisionMap.length - 1; i >= 0; i--) {
            if (collisionMap[i] == 16) {
                collisionMap[i] = 0;
            }
        }
    }

    /**
     * The buffer is 144 x 120. Both sizes are multiples of 12, so tiles wrap cleanly. They
     * also hold the most tiles a 128 x 103 view can touch: 12 columns and 10 rows when not aligned
     * to the grid.
     */
    private static void createMapBuffers() {
        // The HUD image starts all black, as the background for drawHudItem.
        bufOffsetX = 0;
        bufOffsetY = 0;
        viewW = 128;
        viewH = 103;
        mapBufferW = 144;
        mapBufferH = 120;
        mapBuffer = Image.createImage(mapBufferW, mapBufferH);
        mapBufferGfx = mapBuffer.getGraphics();
        hudImage = Image.createImage(128, 25);
        hudGfx = hudImage.getGraphics();
        hudGfx.setColor(0);
        hudGfx.fillRect(0, 0, 128, 25);
        mapDirty = true;
    }

    // The map buffer wraps around; only tiles that came into view are redrawn
    private static void drawMapView(int x, int y) {
        int left = x / 12;
        int top = y / 12;
        int right = (x + viewW) / 12;
        int bottom = (y + viewH) / 12;
        if (mapDirty) {
            mapDirty = false;
            drawTileRange(left, top, right, bottom);
            drawMinX = left;
            drawMinY = top;
            drawMaxX = right;
            drawMaxY = bottom;
        } else {
            if (drawMinX != left || drawMaxX != right) {
                int from;
                int to;
                // Moving left or up draws the new columns or rows on that side; otherwise the new
                // ones on the right or bottom. Moving right from x 0 to 5 redraws only column 11,
                // since (5 + 128) / 12 is 11.
                if (drawMinX >= left && drawMaxX >= right) {
                    from = left;
                    to = drawMinX - 1;
                } else {
                    from = drawMaxX + 1;
                    to = right;
                }
                drawTileRange(from, top, to, bottom);
                drawMinX = left;
                drawMaxX = right;
            }
            if (drawMinY != top || drawMaxY != bottom) {
                int from;
                int to;
                if (drawMinY >= top && drawMaxY >= bottom) {
                    from = top;
                    to = drawMinY - 1;
                } else {
                    from = drawMaxY + 1;
                    to = bottom;
                }
                drawTileRange(left, from, right, to);
                drawMinY = top;
                drawMaxY = bottom;
            }
        }
        int srcX = (x + mapBufferW) % mapBufferW;
        int srcY = (y + mapBufferH) % mapBufferH;
        int endX = (x + viewW) % mapBufferW;
        int endY = (y + viewH) % mapBufferH;
        // Example: at x 100, srcX is 100 and endX is 228 % 144 = 84, so the view wraps: 44 pixels
        // come from 100 to 143 and 84 pixels from 0.
        if (endX > srcX) {
            if (endY > srcY) {
                Sprite.drawRegion(screen, mapBuffer, srcX, srcY, viewW, viewH, 0, bufOffsetX, bufOffsetY);
                return;
            }
            Sprite.drawRegion(screen, mapBuffer, srcX, srcY, viewW, viewH - endY, 0, bufOffsetX, bufOffsetY);
            Sprite.drawRegion(screen, mapBuffer, srcX, 0, viewW, endY, 0, bufOffsetX, bufOffsetY + viewH - endY);
            return;
        }
        if (endY > srcY) {
            Sprite.drawRegion(screen, mapBuffer, srcX, srcY, viewW - endX, viewH, 0, bufOffsetX, bufOffsetY);
            Sprite.drawRegion(screen, mapBuffer, 0, srcY, endX, viewH, 0, bufOffsetX + viewW - endX, bufOffsetY);
            return;
        }
        Sprite.drawRegion(screen, mapBuffer, srcX, srcY, viewW - endX, viewH - endY, 0, bufOffsetX, bufOffsetY);
        Sprite.drawRegion(screen, mapBuffer, srcX, 0, viewW - endX, endY, 0, bufOffsetX, bufOffsetY + viewH - endY);
        Sprite.drawRegion(screen, mapBuffer, 0, srcY, endX, viewH - endY, 0, bufOffsetX + viewW - endX, bufOffsetY);
        Sprite.drawRegion(screen, mapBuffer, 0, 0, endX, endY, 0, bufOffsetX + viewW - endX, bufOffsetY + viewH - endY);
    }

    private static void drawTileRange(int fromCol, int fromRow, int toCol, int toRow) {
        // Buffer position of a tile is its world position modulo the buffer size; column -1 goes
        // to x 132.
        int startX = (fromCol * 12 + mapBufferW) % mapBufferW;
        int drawY = (fromRow * 12 + mapBufferH) % mapBufferH;
        int cols = mapCols;
        int rows = mapRows;
        for (int row = fromRow; row <= toRow; row++) {
            int drawX = startX;
            for (int col = fromCol; col <= toCol; col++) {
                int cell;
                // Cells outside the map are filled black.
                if (col >= 0 && col < cols && row >= 0 && row < rows) {
                    cell = row * cols + col;
                } else {
                    cell = -1;
                }
                Sprite.setClip(mapBufferGfx, drawX, drawY, 12, 12);
                if (cell >= 0) {
                    byte flips = tileFlips[cell >> 1];
                    int collision = collisionMap[cell] & 0x60;
                    for (int layer = 1; layer >= 0; layer--) {
                        int tile = tileLayers[layer][cell] & 0xff;
                        if (tile != 255) {
                            // each cell has two flip bits per layer, packed two cells per byte
                            int transform = 0;
                            // Parses as 1 << (5 - 4 * (cell & 1) + 2 * layer): an even cell uses
                            // bits 0x20 and 0x10 for layer 0 and 0x80 and 0x40 for layer 1; an odd
                            // cell uses 0x02 and 0x01, or 0x08 and 0x04.
                            int bit = 1 << 5 - ((cell & 1) << 2) + (layer << 1);
                            if ((flips & bit) != 0) {
                                transform = 1;
                            }
                            if ((flips & bit >> 1) != 0) {
                                transform |= 2;
                            }
                            int index = tileIndexMap[layer][tile] & 0xff;
                            byte perRow = tilesetColumns[layer];
                            // Example: 10 tiles per row and index 23 give source (36, 24).
                            int srcY = index / perRow * 12;
                            int srcX = index % perRow * 12;
                            // A cell with bit 0x40 keeps its layer 1 tile but hides layer 0.
                            if (layer != 0 || (collision & 0x40) == 0) {
                                Sprite.drawRegion(mapBufferGfx, tilesetImages[layer], srcX, srcY, 12, 12, transform, drawX, drawY);
                            }
                        } else if (layer > 0) {
                            mapBufferGfx.setColor(0);
                            mapBufferGfx.fillRect(drawX, drawY, 12, 12);
                        }
                    }
                } else {
                    mapBufferGfx.setColor(0);
                    mapBufferGfx.fillRect(drawX, drawY, 12, 12);
                }
                drawX += 12;
                if (drawX >= mapBufferW) {
                    drawX -= mapBufferW;
                }
            }
            drawY += 12;
            if (drawY >= mapBufferH) {
                drawY -= mapBufferH;
            }
        }
    }

    public static void addScrollY(int amount) {
        pendingScrollY += amount;
    }

    /**
     * A snap request stays set until an updateCamera uses it.
     */
    public static void setFocus(Actor actor, int lock, boolean snap) {
        focusLock = lock;
        focusActor = actor;
        cameraSnap = snap || cameraSnap;
    }

    /**
     * Puts the point at screen (64, 51), the centre of the 128 by 103 view; a negative coordinate
     * leaves that axis unchanged.
     */
    public static void centerCamera(int x, int y) {
        if (x >= 0) {
            cameraX = x - 64;
            cameraX = clamp(cameraX, boundMinX, boundMaxX);
        }
        if (y >= 0) {
            cameraY = y - 51;
            cameraY = clamp(cameraY, boundMinY, boundMaxY);
        }
    }

    public static boolean isGroundTile(int tile) {
        return tile == -127 || tile == -1 || tile == -125 || tile == -124 || tile == 2;
    }

    /**
     * Picks a camera target for the actor from its action. By default it searches down for ground
     * and places it 79 pixels from the top, 24 above the HUD, with the actor 102 pixels from the
     * left when facing left and 25 otherwise.
     */
    public static void computeCameraTarget(Actor actor) {
        int action = actor.action;
        if (specialMode) {
            targetY = actor.y - 51;
            // In specialMode, looking ahead outside a scene puts the actor 16 pixels from the left
            // edge.
            if (Actor.player.lookingAhead) {
                if (currentScene < 0) {
                    targetX = actor.x - 16;
                } else {
                    targetX = cameraX;
                }
            } else {
                targetX = actor.x - 64;
            }
        } else if (action != 17 && action != 35 && action != 19 && action != -8 && action != 66 && action != 82 && action != 83 && action != 76
                && action != 77 && action != 103 && action != -20 && action != 40) {
            if (action != 68 && action != 69 && action != -28 && action != 64 && action != -9 && action != 51 && action != 58) {
                if (action == 128) {
                    targetY = actor.y - 41;
                    targetX = actor.x - 64;
                } else if (action != 65 && action != 66 && action != 83) {
                    if (action != 16 && action != -29 && action != 15) {
                        // look for the ground below the actor
                        targetY = (actor.y / 12 + 1) * 12;
                        targetX = actor.x;
                        // getTile returns -1 outside the map, which counts as ground, so the
                        // search ends at the map's bottom.
                        while (!isGroundTile(getTile(targetX, targetY))) {
                            targetY += 12;
                        }
                        targetY -= 79;
                        if (actor.facingLeft) {
                            targetX = actor.x - 102;
                        } else {
                            targetX = actor.x - 25;
                        }
                    }
                } else {
                    targetY = actor.y - 82;
                    targetX = actor.x - 64;
                }
            } else {
                targetY = actor.y - 51;
                targetX = actor.x - 64;
            }
        } else {
            targetY = actor.y - 82;
            if (actor.facingLeft) {
                targetX = actor.x - 102;
            } else {
                targetX = actor.x - 25;
            }
        }
        targetX = clamp(targetX, boundMinX, boundMaxX);
        targetY = clamp(targetY, boundMinY, boundMaxY);
    }

    /**
     * Moves the camera toward the focus actor's target unless focusLock is set, then clamps it and
     * applies pending scroll.
     */
    private static void updateCamera() {
        if (0 == focusLock) {
            if (interactTarget != null) {
                Actor player = Actor.player;
                if ((interactTarget.flags & 0x20) != 0 && (player.onGround() || boundMinX == 0 && boundMinY == 0)) {
                    // limit the camera to the 132 pixel room around the player
                    int centerX = player.x + player.mirrorX((player.bounds[0] + player.bounds[2]) / 2);
                    // Rooms are 132 pixels wide: a centre x of 300 gives a left of 266 and a right
                    // of 394, leaving the camera exactly one x position. Vertically a centre y of
                    // 150 gives a top of 132 and a camera range of 132 to 161.
                    int roomLeft = centerX / 132 * 132 + 2;
                    int roomRight = roomLeft + 128;
                    int centerY = player.y + (player.bounds[1] + player.bounds[3]) / 2;
                    int roomTop = centerY - centerY % 132;
                    int roomBottom = roomTop + 132;
                    if (roomRight != boundMaxX || roomBottom != boundMaxY) {
                        setCameraLimits(roomLeft, roomTop, roomRight, roomBottom);
                    }
                }
            }
            if (boundMaxY - boundMinY > 0 || boundMaxX - boundMinX > 0) {
                computeCameraTarget(focusActor);
                if (cameraSnap) {
                    cameraSnap = false;
                    cameraX = targetX;
                    cameraY = targetY;
                    mapDirty = true;
                } else {
                    int dx = targetX - cameraX;
                    // Far from the target (more than 16 pixels) the speed grows by 4 per update up
                    // to 16: 4, 8, 12, 16 for a 100-pixel gap. Near the target it moves half the
                    // gap, 5 for 10 pixels.
                    if (Math.abs(dx) > 16) {
                        int step = 16 * dx / Math.abs(dx);
                        if (Math.abs(cameraVelX) < Math.abs(step)) {
                            cameraVelX += 4 * step / Math.abs(step);
                        } else {
                            cameraVelX = step;
                        }
                    } else {
                        cameraVelX = dx / 2;
                    }
                    int dy = targetY - cameraY;
                    if (Math.abs(dy) > 12) {
                        int step = 12 * dy / Math.abs(dy);
                        // Action 128 takes the full vertical speed at once.
                        if (Math.abs(cameraVelY) < Math.abs(step) && focusActor.action != 128) {
                            cameraVelY += 4 * step / Math.abs(step);
                        } else {
                            cameraVelY = step;
                        }
                    } else {
                        cameraVelY = dy / 2;
                    }
                    cameraX += cameraVelX;
                    cameraY += cameraVelY;
                }
                cameraDirty = true;
                cameraMoved = true;
            }
            cameraX = clamp(cameraX, boundMinX, boundMaxX);
            cameraY = clamp(cameraY, boundMinY, boundMaxY);
            cameraY += pendingScrollY;
            pendingScrollY = 0;
            // An interaction target with flag 4 carries the camera with its vertical velocity,
            // stopping at y 0.
            if (interactTarget != null && (interactTarget.flags & 4) != 0) {
                cameraY += interactTarget.velocityY;
                if (cameraY < 0) {
                    cameraY = 0;
                    return;
                }
            }
        } else {
            cameraDirty = true;
            cameraMoved = true;
        }
    }

    // Moves the camera at most maxStep pixels towards the point; true once it is there
    public static boolean moveCameraTowards(int x, int y, int maxStep) {
        int dx = x - cameraX;
        int dy = y - cameraY;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        if (absX >= absY) {
            if (absX > maxStep) {
                absY = maxStep * absY / absX;
                absX = maxStep;
            }
        } else if (absY > maxStep) {
            absX = maxStep * absX / absY;
            absY = maxStep;
        }
        int stepX;
        if (dx < 0) {
            stepX = -absX;
        } else {
            stepX = absX;
        }
        int stepY;
        if (dy < 0) {
            stepY = -absY;
        } else {
            stepY = absY;
        }
        cameraX += stepX;
        cameraY += stepY;
        return stepX == 0 && stepY == 0;
    }

    /**
     * Takes a room rectangle in world pixels and stores the matching camera range; a 480 by 240
     * map gives an x range up to 352 and a y range up to 137. A room smaller than the view leaves
     * one position. Nothing happens when the range is unchanged.
     */
    public static void setCameraLimits(int left, int top, int right, int bottom) {
        right -= 128;
        bottom -= 103;
        if (boundMinX != left || boundMaxX != right || boundMinY != top || boundMaxY != bottom) {
            if (right < left) {
                right = left;
            }
            if (bottom < top) {
                bottom = top;
            }
            boundMinX = left;
            boundMaxX = right;
            boundMinY = top;
            boundMaxY = bottom;
            cameraSnap = true;
            if (focusActor != null) {
                updateCamera();
            }
            cameraDirty = true;
            cameraMoved = true;
        }
    }

    /**
     * Numbers 132-pixel rooms as row * 100 + column: (300, 150) is room 102.
     */
    public static int roomIndex(int x, int y) {
        return y / 132 * 100 + x / 132;
    }

    public static byte[] readBytes(DataInputStream stream, int length) throws Exception {
        byte[] data = new byte[length];
        stream.readFully(data);
        return data;
    }

    /**
     * When min is above max the result is max.
     */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Inclusive of both ends, which may be passed in either order: 3 to 5 gives value % 3 + 3.
     */
    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int swap = min;
            min = max;
            max = swap;
        }
        int value = rng.nextInt();
        if (value < 0) {
            value = -value;
        }
        return value % (max - min + 1) + min;
    }

    /**
     * Binary search for the highest set bit: 4096 gives 12 and 262144 gives 18; 0 gives 0.
     */
    private static int log2Floor(int value) {
        int result;
        int limit;
        if (value >= 65536) {
            result = 16;
            limit = 16777216;
        } else {
            result = 0;
            limit = 256;
        }
        int limit2;
        if (value >= limit) {
            result += 8;
            limit2 = limit << 4;
        } else {
            limit2 = limit >> 4;
        }
        int limit3;
        if (value >= limit2) {
            result += 4;
            limit3 = limit2 << 2;
        } else {
            limit3 = limit2 >> 2;
        }
        int limit4;
        if (value >= limit3) {
            result += 2;
            limit4 = limit3 << 1;
        } else {
            limit4 = limit3 >> 1;
        }
        if (value >= limit4) {
            result++;
        }
        return result;
    }

    // Fixed-point square root with 8 fractional bits (Newton iteration)
    public static int isqrt(int value) {
        int guess = value;
        while (true) {
            int next = guess + value / guess * 256 >> 1;
            // Stops when a step changes the guess by less than 256, one whole unit in this fixed
            // point, and returns the guess from before that step.
            if ((guess >= next ? guess - next : next - guess) < 256) {
                return guess;
            }
            guess = next;
        }
    }

    /**
     * large * 246 / 256 + small * 102 / 256: for (3, 4) this is (984 + 306) >> 8 = 5.
     */
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int small;
        int large;
        if (dx < dy) {
            small = dx;
            large = dy;
        } else {
            small = dy;
            large = dx;
        }
        return (large << 8) - (large << 3) - (large << 1) + (small << 6) + (small << 5) + (small << 2) + (small << 1) >> 8;
    }

    /**
     * dx + dy minus 5/8 of the smaller, in shifts: (30, 40) gives 70 - 15 - 7 + 3 = 51.
     */
    public static int fastDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int small = dx > dy ? dy : dx;
        return dx + dy - (small >> 1) - (small >> 2) + (small >> 3);
    }

    // Sine (sine == true) or cosine of an angle in degrees, from the lookup table
    public static int sinCos(int angle, boolean sine) {
        int sign = 1;
        if (angle > 360 || angle < -360) {
            angle %= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        if (sine) {
            if (angle > 180) {
                angle -= 180;
                sign = -1;
            }
            if (angle > 90) {
                angle = 180 - angle;
            }
            return sinTable[angle] * sign;
        }
        if (angle > 180) {
            angle = 360 - angle;
        }
        if (angle > 90) {
            angle = 180 - angle;
            sign = -1;
        }
        return sinTable[90 - angle] * sign;
    }

    // Angle in degrees of the vector (x, y)
    public static int atan2(int x, int y) {
        int negX = 0;
        int negY = 0;
        if (x < 0) {
            x = -x;
            negX = 1;
        }
        if (y < 0) {
            y = -y;
            negY = 1;
        }
        if (x == 0) {
            if (negY == 1) {
                return 270;
            }
            return 90;
        }
        if (y == 0) {
            if (negX == 1) {
                return 180;
            }
            return 0;
        }
        // The ratio is built in 16.16 fixed point, and the first angle whose table value exceeds
        // it is taken, then mapped to the vector's quadrant.
        int tan = (y << 16) / x;
        int angle;
        for (angle = 1; angle < 90 && tan >= tanTable[angle]; angle++) {}
        if (negX == 0) {
            if (negY == 0) {
                return angle;
            }
            return 360 - angle;
        }
        if (negY == 0) {
            return 180 - angle;
        }
        return 180 + angle;
    }

    /**
     * Adds 1 to stats[stat], except for 5 and 6, which record the start time and compute the level
     * scores.
     */
    public static void updateStat(int stat) {
        switch (stat) {
            case 3:
                // Counts meter fills. Once the count passes alarmLimits[difficulty], mode 15
                // starts with message 73; at difficulty 3 (limit 0) the first fill does it. The
                // break then also adds to stats[3].
                if (++alarmCount > alarmLimits[difficulty]) {
                    setMode(15, 73);
                }
                break;
            case 5:
                // Stores the start second; case 6 subtracts it to get elapsed seconds.
                stats[5] = (int) (System.currentTimeMillis() / 1000L);
                return;
            case 6: {
                // level finished: compute the scores
                stats[5] = (int) (System.currentTimeMillis() / 1000L - stats[5]);
                stats[0] -= stats[1];
                scores = new int[6];
                int factor = 1;
                // The factor doubles with each difficulty step, 1, 2, 4 or 8, and is 0 for a
                // cheated run.
                for (int i = 0; i < difficulty; i++) {
                    factor *= 2;
                }
                if ((cheatFlags & 0x80) != 0) {
                    factor = 0;
                }
                scores[0] = stats[0] * scoreMultipliers[0] * factor;
                scores[1] = stats[1] * scoreMultipliers[1] * factor;
                scores[2] = stats[2] * scoreMultipliers[2] * factor;
                int penalty = stats[3] * scoreMultipliers[3];
                // Penalties are capped at -1000 before the factor: at difficulty 2, seven of stat
                // 3 give -1400, capped to -1000, then -4000.
                if (penalty < -1000) {
                    penalty = -1000;
                }
                scores[3] = penalty * factor;
                int penalty2 = stats[4] * scoreMultipliers[4];
                if (penalty2 < -1000) {
                    penalty2 = -1000;
                }
                scores[4] = penalty2 * factor;
                // Finishing in under 180 seconds doubles the time bonus.
                int timeBonus = 2000;
                if (stats[5] < 180) {
                    timeBonus = 4000;
                }
                scores[5] = timeBonus * factor;
                return;
            }
            default:
                break;
        }
        stats[stat]++;
    }

    /**
     * One row per stat: label 43 + i, its count and its score, then the total of the scores.
     */
    private static void drawStatsScreen(Graphics g) {
        Sprite.setClip(g, 0, 0, 128, 128);
        g.setColor(-16777216);
        g.fillRect(0, 0, 128, 128);
        drawStringId(g, 54, 64, 2, 1, 0, 0);
        Sprite.setClip(g, 0, 0, 128, 128);
        g.setColor(-12303292);
        g.drawRoundRect(2, 12, 123, 96, 2, 2);
        drawStringId(g, 42, 64, 16, 17, 0, 0);
        int total = 0;
        for (int i = 0; i < 6; i++) {
            int y = 10 + (i + 2) * 10;
            drawStringId(g, 43 + i, 6, y, 20, 0, 0);
            drawLiteral(g, "" + stats[i], 93, y, 24, 0, 0);
            String score = "" + scores[i];
            total += scores[i];
            drawLiteral(g, score, 121, y, 24, 0, 0);
        }
        Sprite.setClip(g, 0, 0, 128, 128);
        g.drawLine(2, 90, 125, 90);
        drawStringId(g, 49, 6, 95, 20, 0, 0);
        drawLiteral(g, "" + total, 121, 95, 24, 0, 0);
        if ((frameCount / 4L & 1L) == 0L) {
            drawStringRange(g, 50, 64, 110, 128, 1, 1000, 1000, 0, 0, 17, 0);
        }
    }

    private static void drawHudStrip(Graphics g) {
        Sprite.setClip(g, 0, 0, 128, 128);
        g.drawImage(hudImage, 0, 103, 0);
    }

    /**
     * Draws into the HUD image, not the screen, so the picture stays until overwritten; the first
     * call draws item 0 as the background. Item 2 turns value out of max into a frame: max 30 with
     * 4 frames gives 10 per frame, so 15 shows frame 2. Item 100 is the meter bar: 50 gives 13
     * pixels.
     */
    public static void drawHudItem(int item, int value, int max) {
        if (!hudInitialized) {
            hudInitialized = true;
            drawHudItem(0, 0, 0);
        }
        Sprite sprite = Sprite.all[18];
        switch (item) {
            case 2: {
                int perFrame = max / (sprite.getFrameCount(item) - 1);
                value = (value + perFrame - 1) / perFrame;
                break;
            }
            case 100:
                hudGfx.setColor(-16777216);
                hudGfx.fillRect(98, 5, 25, 2);
                hudGfx.setColor(16711680);
                hudGfx.fillRect(98, 5, value * 26 / 100, 2);
                return;
            default:
                break;
        }
        sprite.drawFrame(hudGfx, 64, 0, item, value >= 0 ? value : 0, false);
    }

    /**
     * While charging with charge left, shows item 13 at frame amount / 8, with a small positive
     * amount rounded up to 1 (20 gives 2); otherwise item 14 and the charge gauge.
     */
    public static void setChargeDisplay(int amount, boolean charging) {
        chargeMode = charging;
        if (chargeMode && Actor.player.charge > 0) {
            int level = amount / 8;
            if (amount > 0 && level == 0) {
                level = 1;
            } else if (amount < 0) {
                level = 0;
            }
            if (level > 0) {
                drawHudItem(13, level, 28);
                return;
            }
            drawHudItem(14, 0, 0);
            drawHudItem(2, Actor.player.charge, Actor.player.maxCharge);
            return;
        }
        drawHudItem(14, 0, 0);
        drawHudItem(2, Actor.player.charge, Actor.player.maxCharge);
    }

    /**
     * Runs when a mode 3 text panel closes: an actor of type 24 with parameter 4 ends the level
     * through mode 9; others return to mode 0 unless another panel is pending.
     */
    private static void handleActorEvent() {
        if (actorRef != 0) {
            Actor actor = Actor.all[actorRef];
            if (actor.type == 24 && actor.params[0] == 4) {
                setMode(9, 0);
                actorRef = 0;
                return;
            }
            if (effectTimers[13] <= 0) {
                setMode(0, 0);
            }
        }
    }

    /**
     * Each line's insets are random 0 to 49 plus 20 per band plus (line - 10) squared, so lines
     * far from the middle row and outer bands come out shorter.
     */
    private static void initStars() {
        starPositions = new int[320];
        int index = 0;
        for (int band = 0; band < 8; band++) {
            for (int line = 0; line < 20; line++) {
                int distance = line - 10;
                if (distance < 0) {
                    distance = -distance;
                }
                int curve = distance * distance;
                starPositions[index++] = Math.abs(rng.nextInt() % 50) + band * 20 + curve;
                starPositions[index++] = Math.abs(rng.nextInt() % 50) + band * 20 + curve;
            }
        }
    }

    /**
     * Draws the first bands bands as lines from y 54 to 73; spread pushes both ends out by 10
     * pixels per unit.
     */
    private static void drawStars(Graphics g, int bands, int spread) {
        int index = 0;
        for (int band = 0; band < bands; band++) {
            g.setColor(starColors[band]);
            for (int line = 0; line < 20; line++) {
                int left = starPositions[index++] - spread * 10;
                int right = 128 - starPositions[index++] + spread * 10;
                if (left < right) {
                    g.drawLine(left, 54 + line, right, 54 + line);
                }
            }
        }
    }

    // Returns true while the intro animation is still running
    private static boolean drawIntro(Graphics g) {
        if (introTick == 0) {
            clearScreen(0, false);
        }
        if (introTick == 0) {
            initStars();
        }
        if (introTick >= 1 && introTick <= 9) {
            clearScreen(0, false);
        }
        // Ticks 1 to 4 draw 2, 4, 6 and 8 bands with spread 14, 10, 6 and 2; ticks 5 to 8 draw 2,
        // 4, 6 and 8 bands with spread equal to that count.
        if (introTick >= 1 && introTick <= 4) {
            int bands = introTick * 2;
            drawStars(g, bands, 2 * (9 - bands));
        }
        if (introTick >= 5 && introTick <= 8) {
            int bands = (introTick - 4) * 2;
            drawStars(g, bands, bands);
        }
        if (introTick > 9) {
            starPositions = null;
            clearScreen(0, false);
            return false;
        }
        return true;
    }

    /**
     * Reads record 1 into saveData; with no record the current contents stay, which are zeros on
     * first start.
     */
    private static void loadSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("SC4", true);
            if (store.getNumRecords() != 0) {
                store.getRecord(1, saveData, 0);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Writes all 89 bytes, adding the record the first time.
     */
    private static void saveSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("SC4", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(saveData, 0, 89);
            } else {
                store.setRecord(1, saveData, 0, 89);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    // Best score of a level at a difficulty, stored as 3 bytes from offset 5
    private static int getBestScore(int level, int diff) {
        int offset = (level + 7 * diff) * 3 + 5;
        // Each byte is masked to 0 to 255 before combining, since Java bytes are signed.
        return (saveData[offset] << 16 & 0xff0000 | saveData[offset + 1] << 8 & 0xff00 | saveData[offset + 2] & 0xff) & 0xffffff;
    }
}
