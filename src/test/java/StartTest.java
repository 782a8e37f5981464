/*
 * Boots the game and walks the start-up screens by key presses: FIRE turns both logo pages, '0'
 * skips the intro to the cover, and FIRE opens the main menu. Each step waits for its screen class
 * and sub-state before the next key, so no press lands on the wrong screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Logo pages, cover with the intro, the main menu. */
public class StartTest {
    @Test
    public void logoPagesThenIntroThenMenu() throws Exception {
        GameHarness.boot();
        GameHarness.waitScreen(LogoScreen.class, 0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(LogoScreen.class, 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(IntroScreen.class, 0);
        assertNotNull("help text read from logo.pak", GameState.pendingText);
        assertNotNull("intro sprite sets loaded", Sprite.poseBlocks[46]);
        // Twenty idle frames must leave the state at 0, so the intro never ends by itself.
        GameHarness.frames(20);
        assertEquals("the intro runs until skipped", 0, GameState.currentState);

        GameHarness.press('0');
        GameHarness.waitScreen(IntroScreen.class, 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(IntroScreen.class, 2);
        assertEquals(0, GameState.menuIndex);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(2, GameState.menuIndex);
        GameHarness.press(GameHarness.UP);
        assertEquals(1, GameState.menuIndex);
        // Right soft leaves the menu and returns to the cover, which is sub-state 1.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(IntroScreen.class, 1);
    }
}
