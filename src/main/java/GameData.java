/**
 * Holds the game phase and four one-slot inventory counters, which reset zeroes.
 */
public final class GameData {
    public static int phase;
    public static int[][] inventory = new int[4][1];

    public static void reset() {
        phase = 0;
        for (int i = 0; i < inventory.length; i++) {
            inventory[i][0] = 0;
        }
    }
}
