/*
 * Opens the in-play pause overlay with left soft and tries both of its items. While
 * GameState.pendingBytes holds the two items, held RIGHT leaves player.x unchanged, so the world
 * is frozen. FIRE on item 0 clears pendingBytes and the player moves again; item 1 returns to
 * IntroScreen state 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Left soft in play opens the pause overlay; 继续游戏 resumes, 返回主菜单 goes to the cover. */
public class PauseTest {
    @Test
    public void leftSoftPausesContinueResumesAndBackGoesToTheCover() throws Exception {
        GameHarness.toMenu();
        GameHarness.newGame();
        assertEquals("in play", 1, GameState.currentState);

        GameHarness.press(GameHarness.SOFT_LEFT);
        assertNotNull("the overlay is open", GameState.pendingBytes);
        assertEquals("two items", 2, GameState.pendingBytes.length);
        assertEquals(0, GameState.menuIndex);
        // Taken once the overlay is open, so the frozen check and the later moving check compare
        // against the same spot.
        int x = GameScreen.player.x;
        GameHarness.hold(GameHarness.RIGHT, 10);
        assertEquals("the world stands still under the overlay", x, GameScreen.player.x);

        GameHarness.press(GameHarness.FIRE); // 继续游戏
        assertNull("继续游戏 closes the overlay", GameState.pendingBytes);
        assertEquals(1, GameState.currentState);
        GameHarness.hold(GameHarness.RIGHT, 10);
        assertTrue("the game runs again", GameScreen.player.x > x);

        GameHarness.press(GameHarness.SOFT_LEFT);
        assertNotNull(GameState.pendingBytes);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameState.menuIndex);
        GameHarness.press(GameHarness.FIRE); // 返回主菜单
        GameHarness.waitScreen(IntroScreen.class, 0);
    }
}
