import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * On stage 1, once its enemies are beaten, walking into the open exit loads stage 2, and
 * records 0/1 of the progress hold the farthest and the current stage (2, 2), saved.
 */
public class NextStageTest {
    @Test
    public void beatTheEnemiesThenTheExitLoadsTheNextStage() throws Exception {
        GameHarness.toMenu();
        // a paid player (setting 3 saved as the SMS panel saves it) with a saved game at stage 1,
        // as stage 0's exit leaves it
        GameState.writeSetting(3, 1);
        // Record 0 holds the paid setting, record 1 holds the stage pair.
        GameState.saveSlot(0);
        GameState.writeData(0, 1);
        GameState.writeData(1, 1);
        GameState.saveSlot(1);
        // FIRE on item 0, "continue", loads the saved stage 1.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(GameScreen.class, 1);
        final GameScreen game = (GameScreen) GameHarness.screen();

        // fight the nearest enemy (close in, line up, hold FIRE); with none left, walk right to the exit.
        // Enemies falling dead are left alone; one standing (a dialogue stands them up) still counts.
        int key = 0;
        long end = System.currentTimeMillis() + 60000;
        // The loop ends when the exit loads another stage; if the player dies, the null check
        // fails first.
        while (game.stage == 1) {
            assertTrue("stage 1 cleared within 60 s", System.currentTimeMillis() < end);
            assertNotNull("the player lives", GameScreen.player);
            key = GameHarness.fight(key, new int[] { GameHarness.RIGHT, GameHarness.LEFT, GameHarness.DOWN, GameHarness.UP, GameHarness.FIRE });
        }
        // The last held key is released so it does not carry into stage 2.
        GameHarness.canvas.keyReleased(key);

        // Once state 1 is back, stage 2 is loaded and ready.
        GameHarness.waitScreen(GameScreen.class, 1);
        assertEquals("stage 2 loads", 2, game.stage);
        assertEquals("at its start", 40, GameScreen.player.x);
        assertEquals("farthest stage", 2, GameState.readValue(0));
        assertEquals("current stage", 2, GameState.readValue(1));
        ByteBuffer saved = ByteBuffer.wrap(GameUtil.readRecord(1));
        assertEquals("farthest stage saved", 2, saved.getInt(0));
        assertEquals("current stage saved", 2, saved.getInt(4));
    }
}
