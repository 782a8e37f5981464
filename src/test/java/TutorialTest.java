import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Stage 0's tutorial shows dialogues 1-5 in turn, each closing on '0' or a tap, each step
 * waiting for its move (walk, attack, dash); the exit opens only after the tutorial (stage 0 has no
 * enemies, so "no enemies left" must not open it).
 */
public class TutorialTest {
    @Test
    public void dialoguesOneToFiveThenTheExitOpens() throws Exception {
        GameHarness.toMenu();
        GameState.writeSetting(3, 1); // paid: stage 0 starts without the SMS panel
        // Three DOWNs reach the fourth menu item, which starts stage 0 here.
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);

        assertEquals(1, nextDialogue());
        GameHarness.press('0'); // dialogue 1 has two pages
        // State 8 stays for the second page instead of going back to play.
        assertEquals("second page of dialogue 1", 8, GameState.currentState);
        String[] pages = (String[]) field("dialogLines");
        // The talk box must show the second page, its lines joined.
        assertEquals(pages[1], String.join("", ((ScrollingTextBox) field("talkBox")).lines));
        GameHarness.press('0');

        GameHarness.waitScreen(GameScreen.class, 1);
        GameHarness.hold(GameHarness.RIGHT, 40); // walk
        assertTrue("the player walks", GameScreen.player.x > 200);
        assertTrue("the camera follows", GameConfig.cameraX > 0);
        assertEquals("walking was the move asked for", 2, nextDialogue());
        // A tap closes dialogue 2, as '0' does for the others.
        GameHarness.tap(120, 100);

        GameHarness.waitScreen(GameScreen.class, 1);
        GameHarness.hold(GameHarness.RIGHT, 30); // on toward the exit, until it is in view
        GameHarness.hold(GameHarness.FIRE, 10);
        assertEquals("attacking was the move asked for", 3, nextDialogue());
        GameHarness.press('0');

        GameHarness.waitScreen(GameScreen.class, 1);
        GameHarness.hold(GameHarness.LEFT, 1); // turn away from the exit
        GameHarness.frames(6);
        GameHarness.press(GameHarness.LEFT); // dash: a double tap forward
        GameHarness.press(GameHarness.LEFT);
        assertEquals("dashing was the move asked for", 4, nextDialogue());
        GameHarness.press('0');

        assertEquals(5, nextDialogue());
        final Sprite exit = exit();
        // In view is taken here as less than two screen widths past the camera's left edge.
        assertTrue("the exit is in view", exit.x < GameConfig.cameraX + 2 * GameConfig.cameraWidth);
        // an exit once opened stays open, so this holds for the whole time it has been in view
        assertFalse("no enemies on stage 0, yet the exit stays shut during the tutorial", exit.visible);
        GameHarness.press('0');

        GameHarness.waitFor("the exit to open", new GameHarness.Condition() {
            public boolean holds() {
                // An open exit is shown and at action 1.
                return exit.visible && exit.actionIndex == 1;
            }
        }, 5000);
        // stepDone marks the tutorial as finished; the stage is still 0, so the exit has opened
        // but has not been taken.
        assertTrue((Boolean) field("stepDone"));
        assertEquals(0, ((GameScreen) GameHarness.screen()).stage);
    }

    // waits for the next dialogue over stage 0 and gives its id
    private static int nextDialogue() throws Exception {
        GameHarness.waitFor("a dialogue", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.currentState == 8;
            }
        }, 10000);
        // dialogId is read off the screen by its field name.
        return ((Integer) field("dialogId")).intValue();
    }

    private static Object field(String name) throws Exception {
        return GameHarness.field(GameScreen.class, GameHarness.screen(), name);
    }

    private static Sprite exit() {
        // The exit marker is the sprite of set 0 in list 0.
        for (int i = 0; i < CollisionLists.lists[0].length; i++) {
            if (CollisionLists.lists[0][i].spriteSet == 0) {
                return CollisionLists.lists[0][i];
            }
        }
        throw new AssertionError("no exit marker");
    }
}
