import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Rule: on a stage > 0 the exit stays shut while enemies are about and opens once none is left
 * (stage 0's rule, the tutorial, is in TutorialTest).
 */
public class ExitRuleTest {
    @Test
    public void exitOpensOnceNoEnemyIsLeft() throws Exception {
        GameHarness.toMenu();
        // stage 7: enemies at x 309, 419 and 529, the exit at 660
        final GameScreen game = GameHarness.play(7);
        // exit() fails the test at once if stage 7 shows no exit marker, so the checks below never
        // run against a missing sprite.
        final Sprite exit = exit();

        // set up: the player where one fights the first two enemies (walking there is long)
        // the camera comes to 200: enemies out, the third (529) not yet within reach
        GameScreen.player.x = 380;
        GameHarness.waitFor("the camera", new GameHarness.Condition() {
            public boolean holds() {
                return GameConfig.cameraX == 200;
            }
        }, 2000);
        // With both enemies out, the shut-exit check below tests the rule while enemies are about.
        assertEquals("the first two enemies are out", 2, CollisionLists.lists[5].length);
        // Two frames let the game apply its exit rule to the current enemy list before the marker
        // is read.
        GameHarness.frames(2);
        assertFalse("enemies about: the exit is shut", exit.visible);

        // set up: the enemies beaten, as the player standing here would beat them
        CollisionLists.lists[5] = new Sprite[0];
        // The wait must run several frames: the exit opens on the game's own update, not at the
        // moment the list is emptied.
        GameHarness.waitFor("the exit to open", new GameHarness.Condition() {
            public boolean holds() {
                // Visible alone is not enough: action 1 is the opened exit.
                return exit.visible && exit.actionIndex == 1;
            }
        }, 2000);
        // Opening the exit must not move the player on to another stage.
        assertEquals(7, game.stage);
    }

    private static Sprite exit() {
        // The exit is the first sprite in list 0 with sprite set 0.
        for (int i = 0; i < CollisionLists.lists[0].length; i++) {
            if (CollisionLists.lists[0][i].spriteSet == 0) {
                return CollisionLists.lists[0][i];
            }
        }
        throw new AssertionError("no exit marker");
    }
}
