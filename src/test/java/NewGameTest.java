import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

/** Main menu item 3 (新游戏) resets the progress, saves it in record 1 and loads stage 0. */
public class NewGameTest {
    @Test
    public void newGameResetsAndSavesProgressThenLoadsStageZero() throws Exception {
        GameHarness.toMenu();
        // a paid player (as the SMS panel saves it; stage 0 then starts its tutorial, not the panel)
        // who got as far as stage 6 and saved at stage 4, as the stage exits save it
        GameState.writeSetting(3, 1);
        // Saving record 0 here keeps setting 3; progress then goes to record 1.
        GameState.saveSlot(0);
        GameState.writeData(0, 6);
        GameState.writeData(1, 4);
        GameState.saveSlot(1);

        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(3, GameState.menuIndex);
        GameHarness.press(GameHarness.FIRE);
        // The player must exist as well: the screen can be in place before its stage is.
        GameHarness.waitFor("the game screen", new GameHarness.Condition() {
            public boolean holds() {
                try {
                    return GameHarness.screen() instanceof GameScreen && GameScreen.player != null;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 20000);

        assertEquals("stage 0 loads", 0, ((GameScreen) GameHarness.screen()).stage);
        assertEquals("player at stage 0's start", 40, GameScreen.player.x);
        assertEquals("farthest stage reset", 0, GameState.readValue(0));
        assertEquals("current stage reset", 0, GameState.readValue(1));
        // ByteBuffer reads big-endian by default: the farthest stage is at byte 0, the current
        // stage at byte 4.
        ByteBuffer saved = ByteBuffer.wrap(GameUtil.readRecord(1));
        assertEquals("farthest stage saved in record 1", 0, saved.getInt(0));
        assertEquals("current stage saved in record 1", 0, saved.getInt(4));
    }
}
