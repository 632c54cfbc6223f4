/*
 * Remembers up to size recoloured module images per cache, found by sprite, module and palette.
 * Sprite.drawModule asks get first and puts what it builds.
 */
import javax.microedition.lcdui.Image;

// Recoloured sprite pieces; the oldest is replaced once the cache is full
public final class Cache {
    public static Cache[] entries = new Cache[4];

    private Sprite[] sprites;
    private int[] keys;
    private Image[] pieces;
    private int next;

    public Cache(int size) {
        sprites = new Sprite[size];
        keys = new int[size];
        pieces = new Image[size];
    }

    public Image get(Sprite sprite, int module, int palette) {
        // The key packs module above the palette's 8 bits: module 3, palette 2 gives 770.
        int key = module << 8 | palette;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == sprite && keys[i] == key) {
                return pieces[i];
            }
        }
        return null;
    }

    public void put(Sprite sprite, int module, int palette, Image piece) {
        sprites[next] = sprite;
        keys[next] = module << 8 | palette;
        pieces[next] = piece;
        // Slots fill in turn and wrap, so with size 4 the fifth put overwrites slot 0.
        next = (next + 1) % sprites.length;
    }
}
