/*
 * Drives the running game to stage 2, kills the player on the grabbing hands and checks the dead
 * count of sub-state 3. A tap on its right button keeps the sub-state, and FIRE revives the player
 * with full health where he fell. A second death lets the count run down until the cover returns.
 * The count's private field is read by reflection each time the harness polls.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** At health 0 the dead count (sub-state 3) runs 10..0; a tap on its buttons opens no weapon panel; FIRE revives; at 0 the cover returns. */
public class DeathTest {
    /**
     * Each distinct count value seen, in order, while waiting for the cover.
     */
    private final List counts = new ArrayList();

    @Test
    public void deadCountRevivesOnFireAndEndsOnTheCover() throws Exception {
        GameHarness.toMenu();
        // reach stage 2 (the grabbing hands trap) quickly
        GameHarness.play(2);
        final GameScreen game = (GameScreen) GameHarness.screen();

        Sprite dead = dieOnTheHands();
        assertEquals(3, GameState.currentState);
        assertNull(GameScreen.player);
        // Waiting until the count has left 10 shows it is running before the tap.
        GameHarness.waitFor("the count to start", new GameHarness.Condition() {
            public boolean holds() {
                return deadTimer(game) < 10;
            }
        }, 5000);
        tapWidget(Widget.SOFT_RIGHT); // the dead count's right button
        assertEquals("a tap on the dead count leaves the weapon panel shut", 3, GameState.currentState);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(GameScreen.class, 1);
        Sprite player = GameScreen.player;
        assertNotNull("revived", player);
        assertEquals(100, player.stats[0]);
        assertEquals("where he fell", dead.x, player.x);
        assertEquals(dead.y, player.y);

        dieOnTheHands();
        GameHarness.waitFor("the count to end on the cover", new GameHarness.Condition() {
            public boolean holds() {
                int count = deadTimer(game);
                // A value is added only when it differs from the last one, so a count held over
                // several polls appears once.
                if (counts.isEmpty() || ((Integer) counts.get(counts.size() - 1)).intValue() != count) {
                    counts.add(Integer.valueOf(count));
                }
                try {
                    return GameHarness.screen() instanceof IntroScreen;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 20000);
        // Entering the cover resets the sub-state to 0.
        assertEquals(0, GameState.currentState);
        // the first step may come at once, and 0 lasts one frame
        List expected = new ArrayList();
        for (int count = 10; count >= 0; count--) {
            expected.add(Integer.valueOf(count));
        }
        // If 10 was not caught before its first step, the expected list starts at 9; subList then
        // requires every step to have been seen in order, none skipped.
        int from = ((Integer) counts.get(0)).intValue() == 10 ? 0 : 1;
        assertEquals(expected.subList(from, from + counts.size()), counts);
        assertTrue("the count ran down to 1 at least: " + counts, counts.contains(Integer.valueOf(1)));
    }

    // Puts the player, with his last 10 health points (a short fight), on the hands trap; returns him dead.
    private static Sprite dieOnTheHands() {
        final Sprite player = GameScreen.player;
        // Ten health points keep the fight short; the trap is the first sprite of collision list
        // 10.
        player.stats[0] = 10;
        Sprite hands = CollisionLists.lists[10][0];
        assertEquals(37, hands.spriteSet);
        player.setPosition(hands.x, hands.y);
        // Returns once sub-state 3 starts; GameScreen.player is then null, so the revive is
        // checked against this returned sprite's position.
        GameHarness.waitScreen(GameScreen.class, 3);
        return player;
    }

    private static void tapWidget(int type) {
        for (int i = 0; i < GameState.widgetList.length; i++) {
            Widget widget = GameState.widgetList[i];
            if (widget.type == type) {
                // Taps the widget's centre; the test fails if no widget of that type is on the
                // screen.
                GameHarness.tap(widget.drawX + widget.width / 2, widget.drawY + widget.height / 2);
                return;
            }
        }
        fail("no widget of type " + type);
    }

    private static int deadTimer(GameScreen game) {
        return ((Byte) GameHarness.field(GameScreen.class, game, "deadTimer")).intValue();
    }
}
