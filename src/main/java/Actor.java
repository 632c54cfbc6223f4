/*
 * Actor keeps every object of a level in the static array all, filled by loadAll and put back to
 * its start values by reset. cull refills activeList with the actors near the camera. act runs the
 * behaviour chosen by type: player input, guard patrol and sight, pickups, message points running
 * byte scripts, and scene members walking a path. update moves movers pixel by pixel against solid
 * tiles, and drawAll paints the active ones. scriptVars is shared, 12 ints per actor index, and
 * must be allocated before reset runs; activeList must exist before cull.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    public static Actor[] all;
    public static int count;
    public static Actor player;
    public static Vector activeList;
    public static Vector pendingList;
    public static int spawnCounter;
    public static Actor[] slotRefs = new Actor[8];
    /**
     * Twelve ints per actor, starting at index * 12. Slots 0 to 3 are used by message points and
     * finishScene, and reset clears all twelve.
     */
    public static int[] scriptVars;
    public static Actor levelTarget;
    public static boolean levelFlag;
    public static int[] indexTable = new int[16];
    public static int[] workTable;
    public static int[] workState;
    public static Vector workList;
    public static byte[] workBuffer;
    public static Actor[] sharedRefs = new Actor[12];
    public static Vector eventQueue = new Vector();
    public static Actor[] effectRefs = new Actor[4];

    public int x;
    public int y;
    public int type;
    public short[] params;
    public int flags;
    public int action;
    public boolean facingLeft;
    // left, top, right and bottom of the body around x, y (y is the feet)
    public int[] bounds = {-5, -22, 5, 0};
    /**
     * Positive is downward; update adds 1 per call up to 8 and moves by it.
     */
    public int velocityY;
    /**
     * Row of the current scene this actor plays in, or -1 outside a scene. While it is 0 or above,
     * update does not move the actor and a type 24 actor leads the scene.
     */
    public int sceneSlot = -1;
    public int itemCount;
    public int charge;
    public int maxCharge;
    public boolean lookingAhead;

    /**
     * Position in all, which also picks this actor's block in scriptVars.
     */
    private int index;
    private int sprite;
    private int anim;
    private int frame;
    /**
     * Start values read by loadAll and put back by reset.
     */
    private int startX;
    private int startY;
    private int startFlags;
    private int startAnim;
    private int velocityX;
    /**
     * Set by update when a horizontal step hit a wall; a guard turns around on it.
     */
    private boolean blocked;
    private boolean hidden;
    private boolean knockedOut;
    /**
     * While set, act walks the scene path instead of the type's own behaviour.
     */
    private boolean frozen;
    /**
     * Which point of the scene row walkPath is heading to.
     */
    private int pathStep;

    /**
     * Each actor: u8 type, u8 sprite (255 none), u8 anim, s16 x, s16 y, u16 flags (1 faces left),
     * u8 parameter count and that many shorts.
     */
    public static void loadAll(DataInputStream stream) throws Exception {
        // Read as an unsigned byte, so a level holds at most 255 actors; the previous array is
        // replaced.
        count = stream.readUnsignedByte();
        all = new Actor[count];
        for (int i = 0; i < count; i++) {
            Actor actor = all[i] = new Actor();
            actor.index = i;
            actor.type = stream.readUnsignedByte();
            actor.sprite = stream.readUnsignedByte();
            actor.startAnim = stream.readUnsignedByte();
            actor.startX = stream.readShort();
            actor.startY = stream.readShort();
            actor.startFlags = stream.readUnsignedShort();
            // The parameter count is one unsigned byte, so an actor has 0 to 255 shorts.
            actor.params = new short[stream.readUnsignedByte()];
            for (int j = 0; j < actor.params.length; j++) {
                actor.params[j] = stream.readShort();
            }
        }
    }

    // Keeps the actors near the view active; the player and scene members always are
    public static void cull(int cameraX, int cameraY) {
        activeList.removeAllElements();
        for (int i = 0; i < count; i++) {
            Actor actor = all[i];
            // The window runs from 64 px left of and above the camera to 64 px past the 128 by 103
            // view. For example, camera x 100 keeps x from 37 to 291.
            if (actor == player || actor.sceneSlot >= 0
                    || actor.x > cameraX - 64 && actor.x < cameraX + 192 && actor.y > cameraY - 64 && actor.y < cameraY + 167) {
                activeList.addElement(actor);
            }
        }
    }

    public static void drawAll(Graphics g, int cameraX, int cameraY) {
        // Clips to the 128 by 103 play area.
        Sprite.setClip(g, 0, 0, 128, 103);
        for (int i = 0; i < activeList.size(); i++) {
            Actor actor = (Actor) activeList.elementAt(i);
            // Sprite 255 marks an actor with no picture; getFrame wraps the ever-growing frame
            // count into the animation.
            if (!actor.hidden && actor.sprite != 255) {
                Sprite sprite = Sprite.all[actor.sprite];
                sprite.paintFrame(g, actor.x - cameraX, actor.y - cameraY, actor.facingLeft, false,
                        sprite.getFrame(actor.anim, actor.frame), 0, false);
            }
        }
    }

    private static boolean isSolid(int x, int y) {
        return GameCanvas.isGroundTile(GameCanvas.getTile(x, y));
    }

    public void init() {
        // A later call on another type 1 actor replaces the player.
        if (type == 1) {
            player = this;
        }
    }

    public void reset() {
        x = startX;
        y = startY;
        flags = startFlags;
        facingLeft = (flags & 1) != 0;
        action = 0;
        setAnim(startAnim);
        velocityX = 0;
        velocityY = 0;
        sceneSlot = -1;
        itemCount = 0;
        hidden = false;
        knockedOut = false;
        frozen = false;
        // Clears this actor's 12 script slots; for example, index 2 clears 24 to 35.
        for (int i = index * 12 + 11; i >= index * 12; i--) {
            scriptVars[i] = 0;
        }
        // Only the player gets its charge refilled to 100 and the camera focus.
        if (this == player) {
            charge = 100;
            maxCharge = 100;
            GameCanvas.setFocus(this, 0, true);
            GameCanvas.setChargeDisplay(0, false);
        }
    }

    public void restart() {
        reset();
    }

    public void update() {
        // The frame counter advances for every actor, so animations run even for actors that do
        // not move.
        frame++;
        // Only types 1, 2 and 4 outside a scene move, and not in action 21, which holds a shot
        // player still.
        if (sceneSlot >= 0 || type != 1 && type != 2 && type != 4 || action == 21) {
            return;
        }
        blocked = false;
        // With velocityX 0 the loop below does not run, so the sign chosen here does not matter.
        int step = velocityX > 0 ? 1 : -1;
        for (int i = velocityX; i != 0; i -= step) {
            // This is the column just past the leading edge: moving right from x it is x + 5,
            // moving left it is x - 6.
            int front = x + step + (step > 0 ? bounds[2] - 1 : bounds[0]);
            // Probes near the feet, 11 px up and at the head; a step is refused if any of the
            // three is solid.
            if (isSolid(front, y - 1) || isSolid(front, y - 11) || isSolid(front, y + bounds[1])) {
                blocked = true;
                break;
            }
            x += step;
        }
        // Gravity adds one more pixel per call, capped at 8 px.
        if (velocityY < 8) {
            velocityY++;
        }
        // Falls one pixel at a time and stops on the first row where onGround holds, so a fast
        // fall cannot pass through a floor.
        for (int i = velocityY; i > 0; i--) {
            if (onGround()) {
                velocityY = 0;
                break;
            }
            y++;
        }
        // Rising checks the row above the head at both side edges and ends the jump on a ceiling.
        for (int i = velocityY; i < 0; i++) {
            if (isSolid(x + bounds[0], y + bounds[1] - 1) || isSolid(x + bounds[2] - 1, y + bounds[1] - 1)) {
                velocityY = 0;
                break;
            }
            y--;
        }
    }

    public void act() {
        // A frozen actor follows its scene path whatever its type.
        if (frozen) {
            walkPath();
        } else if (type == 1) {
            actPlayer();
        } else if (type == 2) {
            actGuard();
        } else if (type == 3) {
            // A pickup acts once: hidden stops both drawing and further collection until reset.
            if (!hidden && touchesPlayer()) {
                hidden = true;
                // Kind 1 switches to mode 13 with params[1]; any other kind counts as an item for
                // the player.
                if (params[0] == 1) {
                    GameCanvas.setMode(13, params[1]);
                } else {
                    player.itemCount++;
                    GameCanvas.effectTimers[11] = 16;
                    GameCanvas.updateStat(2);
                    GameCanvas.playSound(9);
                }
            }
        } else if (type == 24) {
            // A type 24 actor with a scene slot leads the scene; otherwise it is a message point.
            if (sceneSlot >= 0) {
                leadScene();
            } else {
                actMessagePoint();
            }
        }
    }

    private void actPlayer() {
        // No control while shot, or during the first 3 frames of the knock-out move.
        if (action == 21 || action == 20 && frame < 3) {
            return;
        }
        // Cheat bit 8 doubles walking speed from 2 to 4 px.
        int speed = (GameCanvas.cheatFlags & 8) != 0 ? 4 : 2;
        int move = 0;
        // Each mask pairs two key bits so either key steers. Left wins when both sides are held.
        if (GameCanvas.isHeld(8 | 4096)) {
            move = -speed;
            facingLeft = true;
        } else if (GameCanvas.isHeld(32 | 8192)) {
            move = speed;
            facingLeft = false;
        }
        if (onGround()) {
            if (GameCanvas.isPressed(2 | 16384)) {
                // A jump starts at -10. Because update adds 1 before moving, the rise is 9 + 8 +
                // ... + 1 = 45 px unless a ceiling stops it. Action 11 is a standing jump, 12 a
                // running one.
                setAction(move == 0 ? 11 : 12, 2, move, -10);
            } else if (GameCanvas.isPressed(16 | 65536)) {
                knockOut();
            } else {
                // Standing still uses action and animation 0, walking uses 1.
                setAction(move == 0 ? 0 : 1, move == 0 ? 0 : 1, move, velocityY);
            }
        } else if (velocityY > 0) {
            // Falling (action 13) keeps the current fall speed and lets the player steer.
            setAction(13, 3, move, velocityY);
        } else {
            // While rising, only the horizontal speed changes, so the jump's action and animation
            // go on.
            velocityX = move;
        }
    }

    // Knocks down a guard within reach that faces away from Sam
    private void knockOut() {
        setAction(20, 4, 0, 0);
        for (int i = 0; i < activeList.size(); i++) {
            Actor guard = (Actor) activeList.elementAt(i);
            int dx = guard.x - x;
            // dx > 0 != facingLeft holds when the guard faces the same way as the line from Sam to
            // it, that is, away from him. Only the first such guard in activeList is hit.
            if (guard.type == 2 && !guard.knockedOut && Math.abs(dx) <= 16 && Math.abs(guard.y - y) < 12 && dx > 0 != guard.facingLeft) {
                guard.knockedOut = true;
                guard.setAction(22, 2, 0, 0);
                GameCanvas.updateStat(0);
                GameCanvas.addEffect(1, 8, 0, 0, guard.x, guard.y - 16);
                GameCanvas.playSound(8);
                return;
            }
        }
    }

    // params: patrol left x, patrol right x, sight range
    private void actGuard() {
        // A knocked-out guard stays still until reset.
        if (knockedOut) {
            return;
        }
        int dx = player.x - x;
        // The guard sees Sam when he stands on the side it faces, within params[2] px across and
        // 21 px up or down, and is not already shot. For example, a guard at 280 facing left with
        // range 40 sees Sam at 250 (dx -30).
        if (player.action != 21 && dx < 0 == facingLeft && Math.abs(dx) <= params[2] && Math.abs(player.y - y) < 22) {
            // The alarm that was on before this sighting gets Sam shot.
            boolean alarm = GameCanvas.meterFull;
            GameCanvas.tickMeter();
            GameCanvas.addEffect(3, 0xff0000, x, y - 18, player.x, player.y - 11);
            // The guard stops (action 3) while it fires its beam.
            setAction(3, 3, 0, velocityY);
            // Cheat bit 2 keeps Sam alive; otherwise he is shot and state 6 begins.
            if (alarm && (GameCanvas.cheatFlags & 2) == 0) {
                player.setAction(21, 5, 0, 0);
                GameCanvas.setState(6);
            }
            return;
        }
        // Turns at a wall or at a patrol end; for example, facing left at x params[0] or less.
        if (blocked || facingLeft && x <= params[0] || !facingLeft && x >= params[1]) {
            facingLeft = !facingLeft;
        }
        // Patrol walks 1 px per update.
        setAction(2, 1, facingLeft ? -1 : 1, velocityY);
    }

    // params: kind (4 the exit, 5 also shows the items still missing), text id, script index or -1
    private void actMessagePoint() {
        int base = index * 12;
        // Slot 0 makes the trigger fire once per reset.
        if (scriptVars[base] == 0 && touchesPlayer()) {
            scriptVars[base] = 1;
            // Stores the script index + 1, so a params[2] of -1 gives 0, meaning no script.
            scriptVars[base + 3] = params[2] + 1;
            // A text id above 0 is shown through mode 3; kind 5 also marks effectTimers[14].
            if (params[1] > 0) {
                GameCanvas.actorRef = index;
                GameCanvas.effectTimers[12] = params[1];
                if (params[0] == 5) {
                    GameCanvas.effectTimers[14] = 1;
                }
                GameCanvas.setMode(3, 1);
            }
        }
        // [1] waits for a scene, [2] is the step's offset, [3] the script index + 1 while it runs
        if (scriptVars[base + 3] == 0 || scriptVars[base + 1] != 0 || GameCanvas.mode != 0) {
            return;
        }
        // One command runs per call, so each dialogue line waits until mode returns to 0 before
        // the next command.
        byte[] script = GameCanvas.actorScripts[scriptVars[base + 3] - 1];
        int pc = scriptVars[base + 2];
        // Reading past the end gives 0, which the default case treats as the end of the script.
        switch (pc < script.length ? script[pc] : 0) {
            case 1:
                // dialogue line: mode, text id
                GameCanvas.setMode(script[pc + 1], readShort(script, pc + 2));
                pc += 4;
                break;
            // Starts a scene and sets the wait slot; finishScene(true) clears it so the script
            // goes on.
            case 2:
                pathStep = 0;
                scriptVars[base + 1] = 1;
                GameCanvas.beginScene(script[pc + 1], false, false);
                pc += 2;
                break;
            case 3: {
                // opens a door: x, y, rows, columns
                int doorX = readShort(script, pc + 1);
                int doorY = readShort(script, pc + 3);
                GameCanvas.setTiles(doorX, doorY, script[pc + 5], script[pc + 6], (byte) 0);
                // The mask is in pixels, 12 per row or column, with columns as width. For example,
                // 2 rows by 1 column make a mask 12 wide and 24 high.
                GameCanvas.setTileMask(doorX, doorY, script[pc + 6] * 12, script[pc + 5] * 12, false);
                GameCanvas.mapDirty = true;
                pc += 7;
                break;
            }
            case 4:
                GameCanvas.playSound(script[pc + 1]);
                pc += 2;
                break;
            // An unknown command ends the script by clearing slot 3; the trigger in slot 0 stays
            // set.
            default:
                scriptVars[base + 3] = 0;
                break;
        }
        scriptVars[base + 2] = pc;
    }

    private static int readShort(byte[] data, int offset) {
        // Reads big-endian signed 16 bits: bytes 0xFF, 0xFE give -2.
        return (short) (data[offset] << 8 | data[offset + 1] & 0xff);
    }

    private void leadScene() {
        walkPath();
        if (GameCanvas.focusActor == this) {
            // Aims the camera so the leader sits 64 px from the left and 51 px from the top of the
            // view, clamped to the level bounds.
            GameCanvas.moveCameraTowards(GameCanvas.clamp(x - 64, GameCanvas.boundMinX, GameCanvas.boundMaxX),
                    GameCanvas.clamp(y - 51, GameCanvas.boundMinY, GameCanvas.boundMaxY), 4);
        }
        short[][] scene = GameCanvas.scenes[GameCanvas.currentScene];
        // Column 0 of each scene row is an actor index; sceneStarting is set only once every
        // member has walked its whole path.
        for (int i = 0; i < scene.length; i++) {
            if (!all[scene[i][0]].pathDone()) {
                return;
            }
        }
        GameCanvas.sceneStarting = true;
    }

    private boolean pathDone() {
        // Points start at short 5 and take 4 shorts each. A row of 13 shorts therefore has two
        // points and is done at pathStep 2, since 9 + 8 > 13.
        return 9 + pathStep * 4 > GameCanvas.scenes[GameCanvas.currentScene][sceneSlot].length;
    }

    // Walks to the next point of the scene row; a text id above 0 is spoken on arrival
    private void walkPath() {
        if (pathDone()) {
            setAction(0, 0, 0, 0);
            return;
        }
        short[] row = GameCanvas.scenes[GameCanvas.currentScene][sceneSlot];
        // Each point holds action, x, y and text id.
        int k = 5 + pathStep * 4;
        int dx = row[k + 1] - x;
        if (dx != 0) {
            facingLeft = dx < 0;
        }
        // Moves at most 2 px per axis per call: going from x 10 to 15 takes 12, 14, 15.
        x += GameCanvas.clamp(dx, -2, 2);
        y += GameCanvas.clamp(row[k + 2] - y, -2, 2);
        setAction(row[k], 1, 0, 0);
        // Arrival needs an exact match on both axes, which the clamped steps reach without
        // overshooting.
        if (x == row[k + 1] && y == row[k + 2]) {
            pathStep++;
            if (row[k + 3] > 0) {
                GameCanvas.setMode(10, row[k + 3]);
            }
        }
    }

    private boolean touchesPlayer() {
        // Touching means within 9 px across and 19 px up or down.
        return Math.abs(player.x - x) < 10 && Math.abs(player.y - y) < 20;
    }

    // Action 33 hands a scene member back to its own behaviour
    public void setAction(int newAction, int newAnim, int speedX, int speedY) {
        // Action 33 unfreezes the actor and becomes action 0.
        if (newAction == 33) {
            frozen = false;
            newAction = 0;
        }
        // The animation restarts only when the action changes, so calling this each frame with the
        // same action keeps it playing; speeds are always replaced.
        if (action != newAction) {
            action = newAction;
            setAnim(newAnim);
        }
        velocityX = speedX;
        velocityY = speedY;
    }

    public void setAnim(int newAnim) {
        anim = newAnim;
        frame = 0;
    }

    public void resetPhysics() {
        action = 0;
        velocityX = 0;
        velocityY = 0;
    }

    public boolean onGround() {
        // Checks for a solid tile on the feet row at the left edge x - 5 or the right edge x + 4.
        return isSolid(x + bounds[0], y) || isSolid(x + bounds[2] - 1, y);
    }

    public int mirrorX(int dx) {
        return facingLeft ? -dx : dx;
    }

    public void freeze() {
        // Starts the scene path from its first point and stops horizontal motion.
        frozen = true;
        pathStep = 0;
        velocityX = 0;
    }

    public void finishScene(boolean resume) {
        // Clearing slot 1 lets a message point's script continue after its scene.
        if (resume) {
            scriptVars[index * 12 + 1] = 0;
        }
    }

    public void drawBeam(Graphics g, int fromX, int fromY, int toX, int toY) {
        Sprite.setClip(g, 0, 0, 128, 103);
        g.drawLine(fromX, fromY, toX, toY);
    }
}
