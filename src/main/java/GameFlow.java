public final class GameFlow {
    public static void startGame() {
        GameState.setStage(3, 1);
        GameState.setFlag(2, 0);
        GameState.applyOptions(0);
    }

    public static void markReady() {
        GameState.ready = true;
    }
}
