import static org.junit.Assert.*;

import org.junit.Test;

/** Main menu item 0 (继续游戏) loads the game at the saved current stage. */
public class ContinueTest {
    @Test
    public void continueLoadsTheSavedCurrentStage() throws Exception {
        GameHarness.toMenu();
        // what the game saves once boss 1 of stage 10 falls: its dialogue's goToScene(11) saves the
        // current stage 11 only, the farthest stays 10 (the two differ, so the test tells them apart)
        GameState.writeData(0, 10);
        GameState.writeData(1, 11);
        // saveSlot(1) stores progress: index 0 is the farthest stage and index 1 the current one.
        GameState.saveSlot(1);

        assertEquals(0, GameState.menuIndex);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(GameScreen.class, 1);

        GameScreen game = (GameScreen) GameHarness.screen();
        assertEquals("the saved current stage loads", 11, game.stage);
        assertEquals("the farthest stage is known to the stage", 10, game.savedStage);
        assertEquals("player at the stage's start", 40, GameScreen.player.x);
        Sprite exit = null;
        for (int i = 0; i < CollisionLists.lists[0].length; i++) {
            // The exit is sprite set 0 in list 0, and its timer holds the stage it leads to. If
            // there are several, the last one is kept.
            if (CollisionLists.lists[0][i].spriteSet == 0) {
                exit = CollisionLists.lists[0][i];
            }
        }
        assertEquals("map 11's exit leads to stage 12", 12, exit.timer);
        assertEquals("progress kept", 11, GameState.readValue(1));
    }
}
