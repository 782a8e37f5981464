/**
 * Static entry points that write two settings and save slot zero, or set the shared ready flag.
 */
public final class GameFlow {
    public static void startGame() {
        GameState.writeSetting(3, 1);
        GameState.writeSetting(2, 0);
        GameState.saveSlot(0);
    }

    public static void markReady() {
        GameState.ready = true;
    }
}
