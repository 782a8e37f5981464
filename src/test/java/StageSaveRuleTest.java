import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Rule: an exit saves the stage it leads to as the current stage (record 1 index 1), and as the
 * farthest (index 0) only when it is farther: going on below the farthest keeps the farthest.
 */
public class StageSaveRuleTest {
    @Test
    public void exitBelowTheFarthestStageKeepsTheFarthest() throws Exception {
        GameHarness.toMenu();
        // a paid player (record 0 saved) whose saved game is at stage 7, below the farthest stage 12
        GameState.writeSetting(3, 1);
        GameState.saveSlot(0);
        GameState.writeData(0, 12);
        GameState.writeData(1, 7);
        GameState.saveSlot(1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(GameScreen.class, 1);
        final GameScreen game = (GameScreen) GameHarness.screen();

        // set up, as walking and fighting there is long (NextStageTest does it): the player at the
        // exit; once the camera has brought out every enemy of the map, they are beaten
        GameScreen.player.x = 640;
        // Enemies not yet brought out are still entries named enemy in GameConfig; the wait ends
        // when none is left.
        GameHarness.waitFor("every enemy out", new GameHarness.Condition() {
            public boolean holds() {
                for (int i = 0; i < GameConfig.entries.length; i++) {
                    if (GameConfig.entries[i].name.startsWith("enemy")) {
                        return false;
                    }
                }
                return true;
            }
        }, 2000);
        // List 5 holds the enemies in the fight; emptying it counts as beating them all.
        CollisionLists.lists[5] = new Sprite[0];
        GameHarness.waitFor("stage 8", new GameHarness.Condition() {
            public boolean holds() {
                return game.stage == 8;
            }
        }, 2000);
        GameHarness.frames(2); // the frame that loads stage 8 saves afterwards

        // Stage 7 leads to 8, which is below 12, so only index 1 changes, both in memory and in
        // record 1.
        assertEquals("current stage", 8, GameState.readValue(1));
        assertEquals("the farthest stays", 12, GameState.readValue(0));
        // Record 1 is read as 4-byte ints: index 0 at byte 0, index 1 at byte 4.
        ByteBuffer saved = ByteBuffer.wrap(GameUtil.readRecord(1));
        assertEquals("current stage saved", 8, saved.getInt(4));
        assertEquals("the farthest saved stays", 12, saved.getInt(0));
    }
}
