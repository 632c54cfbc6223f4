/*
 * Sprite loads sprite sheets from a stream. loadNext reads one image with its module rectangles
 * and palettes, and loadAnims later adds frames and animations to sprites already loaded; both
 * skip ids missing from a bit mask. A frame is a list of module pieces with offsets and flip bits:
 * paintFrame places them, mirroring the whole frame when asked. drawModule draws each piece
 * straight from the sheet or recoloured for a palette. Recoloured pieces go through the Cache slot
 * chosen by prepare, so the pixel swap runs once per cached piece.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Both arrays are indexed by sprite id; loadNext fills both, so they must already be large
     * enough.
     */
    public static Sprite[] all;
    public static Image[] images;
    // Graphics.drawRegion transforms for the flip bits: none, mirrored across, flipped down, both
    private static final int[] transforms = {0, 2, 1, 3};

    private Image image;
    // x, y, width and height of each module in the image
    private short[] modules;
    // palettes[0] lists the image's own colours, palettes[k] what they turn into in palette k
    private int[][] palettes;
    // module, dx, dy and flip bits of each piece of a frame
    private short[][] frames;
    /**
     * Each animation lists frame indices in order.
     */
    private short[][] anims;
    /**
     * Slot of Cache.entries that drawModule uses, set by prepare; 0 until then.
     */
    private int cacheId;

    public static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        if (width > 0 && height > 0) {
            // Anchor 20 is TOP | LEFT, so x, y is the piece's top-left corner.
            g.drawRegion(image, srcX, srcY, width, height, transforms[transform & 3], x, y, 20);
        }
    }

    // Reads the next sprite record; false once the stream holds no more
    public static boolean loadNext(DataInputStream stream, long mask) throws Exception {
        // A record header is an id byte and a 16-bit length; -1 at end of stream means no more
        // records.
        int id = stream.read();
        if (id < 0) {
            return false;
        }
        int size = stream.readUnsignedShort();
        // Ids not set in the mask are skipped by reading their length in bytes.
        if ((mask & 1L << id) == 0L) {
            stream.readFully(new byte[size]);
            return true;
        }
        // An existing Sprite is reloaded in place, so references to it stay valid.
        if (all[id] == null) {
            all[id] = new Sprite();
        }
        all[id].load(stream);
        images[id] = all[id].image;
        return true;
    }

    public static void loadAnims(DataInputStream stream, long mask) throws Exception {
        int id;
        while ((id = stream.read()) >= 0) {
            int size = stream.readUnsignedShort();
            Sprite sprite = all[id];
            if ((mask & 1L << id) == 0L || sprite == null) {
                stream.readFully(new byte[size]);
                continue;
            }
            // Each frame is a piece count followed by 4 shorts per piece; for example, 2 pieces
            // read 8 shorts.
            sprite.frames = new short[stream.readUnsignedShort()][];
            for (int i = 0; i < sprite.frames.length; i++) {
                sprite.frames[i] = readShorts(stream, stream.readUnsignedByte() * 4);
            }
            // Each animation is a frame count byte followed by that many frame indices.
            sprite.anims = new short[stream.readUnsignedByte()][];
            for (int i = 0; i < sprite.anims.length; i++) {
                sprite.anims[i] = readShorts(stream, stream.readUnsignedByte());
            }
        }
    }

    private static short[] readShorts(DataInputStream stream, int count) throws Exception {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = stream.readShort();
        }
        return values;
    }

    public static void setCacheSize(int id, int size) {
        Cache.entries[id] = new Cache(size);
    }

    public static void releaseCache(int id) {
        Cache.entries[id] = null;
    }

    public void load(DataInputStream stream) throws Exception {
        // Modules take 4 shorts each. Palettes come as a count and a colour count, then that many
        // ints for each palette.
        modules = readShorts(stream, stream.readUnsignedShort() * 4);
        palettes = new int[stream.readUnsignedByte()][stream.readUnsignedByte()];
        for (int p = 0; p < palettes.length; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                palettes[p][c] = stream.readInt();
            }
        }
        byte[] png = new byte[stream.readUnsignedShort()];
        stream.readFully(png);
        // The sheet is PNG data decoded by Image.createImage.
        image = Image.createImage(png, 0, png.length);
    }

    public void prepare(int cacheId) {
        this.cacheId = cacheId;
    }

    public int getModuleWidth(int module) {
        // Module m starts at short 4m; its width is the third value.
        return modules[(module << 2) + 2];
    }

    public int getFrameCount(int anim) {
        return anims[anim].length;
    }

    public int getFrame(int anim, int index) {
        // The index wraps, so in an animation of 4 frames index 9 shows entry 1.
        return anims[anim][index % anims[anim].length];
    }

    public void drawFrame(Graphics g, int x, int y, int anim, int index, boolean fullClip) {
        paintFrame(g, x, y, false, false, getFrame(anim, index), 0, fullClip);
    }

    // fullClip opens the clip to the whole screen first, for drawing over a view that left it narrowed
    public void paintFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int palette, boolean fullClip) {
        if (fullClip) {
            g.setClip(0, 0, 128, 128);
        }
        short[] pieces = frames[frame];
        for (int i = 0; i < pieces.length; i += 4) {
            int module = pieces[i] << 2;
            int dx = pieces[i + 1];
            int dy = pieces[i + 2];
            int transform = pieces[i + 3];
            if (flipX) {
                // Mirroring reflects the piece around the frame origin: dx 3 with width 8 becomes
                // -11, covering -11 to -3 instead of 3 to 11, and the piece's mirror bit flips.
                dx = -dx - modules[module + 2];
                transform ^= 1;
            }
            if (flipY) {
                dy = -dy - modules[module + 3];
                transform ^= 2;
            }
            drawModule(g, pieces[i], palette, x + dx, y + dy, transform);
        }
    }

    public void drawModule(Graphics g, int module, int palette, int x, int y, int transform) {
        int m = module << 2;
        int width = modules[m + 2];
        int height = modules[m + 3];
        // Palette 0, or one that does not exist, draws the sheet's own colours.
        if (palette <= 0 || palette >= palettes.length) {
            drawRegion(g, image, modules[m], modules[m + 1], width, height, transform, x, y);
            return;
        }
        Cache cache = Cache.entries[cacheId];
        Image piece = null;
        // With no cache in that slot, the recolouring is redone on every draw.
        if (cache != null) {
            piece = cache.get(this, module, palette);
        }
        if (piece == null) {
            int[] pixels = new int[width * height];
            image.getRGB(pixels, 0, width, modules[m], modules[m + 1], width, height);
            for (int i = 0; i < pixels.length; i++) {
                // A pixel equal to a colour of palettes[0] takes the colour at the same position
                // in the chosen palette; other pixels stay as they are.
                for (int c = 0; c < palettes[0].length; c++) {
                    if (pixels[i] == palettes[0][c]) {
                        pixels[i] = palettes[palette][c];
                        break;
                    }
                }
            }
            // processAlpha true keeps the sheet's transparent pixels.
            piece = Image.createRGBImage(pixels, width, height, true);
            if (cache != null) {
                cache.put(this, module, palette, piece);
            }
        }
        drawRegion(g, piece, 0, 0, width, height, transform, x, y);
    }
}
