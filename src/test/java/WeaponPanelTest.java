/*
 * Enters stage 1, opens the weapon panel with right soft, and equips weapons. Each one is picked
 * with the left/right cursor and FIRE, and the same keys then choose its slot. The test reads the
 * screen's slot array once by reflection and checks it after each equip and again after the panel
 * closes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Right soft in play opens the weapon panel (sub-state 9); left/right and FIRE equip weapons; right soft returns. */
public class WeaponPanelTest {
    @Test
    public void panelEquipsWeaponsIntoSlots() throws Exception {
        GameHarness.toMenu();
        // play stage 1 at once
        GameHarness.play(1);
        GameScreen game = (GameScreen) GameHarness.screen();
        // This is read once and never fetched again, so the later checks pass only if the panel
        // writes into this same array.
        int[] equipped = (int[]) field(game, "equippedWeapons");
        assertArrayEquals(new int[] { -1, -1, -1 }, equipped);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(GameScreen.class, 9);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);   // weapon 2
        GameHarness.press(GameHarness.FIRE);    // choose it
        GameHarness.press(GameHarness.RIGHT);   // slot 1
        GameHarness.press(GameHarness.FIRE);    // equip
        // Only slot 1 changes; -1 marks a slot that is still empty.
        assertArrayEquals(new int[] { -1, 2, -1 }, equipped);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);   // weapon 4
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT);    // slot 0
        GameHarness.press(GameHarness.FIRE);
        assertArrayEquals(new int[] { 4, 2, -1 }, equipped);
        assertEquals("the panel stays open", 9, GameState.currentState);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(GameScreen.class, 1);
        // The same GameScreen object comes back, so closing the panel resumes play instead of
        // building a new screen.
        assertSame(game, GameHarness.screen());
        assertArrayEquals("kept for play", new int[] { 4, 2, -1 }, equipped);
        int x = GameScreen.player.x;
        GameHarness.hold(GameHarness.RIGHT, 5);
        assertTrue("play goes on", GameScreen.player.x > x);
    }

    private static Object field(Object owner, String name) {
        return GameHarness.field(owner.getClass(), owner, name);
    }
}
