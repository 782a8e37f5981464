import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The digit keys 2/4/6/8 (as the arrows) move the player and the camera follows;
 * a double tap forward dashes (action 2); 5 (as FIRE) chains the attacks 9 -> 10 -> 11 on an enemy.
 */
public class MoveAttackDashTest {
    @Test
    public void moveDashAndChainAttacks() throws Exception {
        GameHarness.toMenu();
        // stage 1 has enemies to hit
        GameHarness.play(1);
        final Sprite player = GameScreen.player;

        int y = player.y;
        GameHarness.hold('8', 8); // out of the line of the first enemy, an archer
        // Holding the key for 8 frames must cover at least 20 px.
        assertTrue("8 walks down", player.y - y >= 20);
        int x = player.x;
        GameHarness.hold('6', 30);
        // Holding it for 30 frames must cover at least 150 px.
        assertTrue("6 walks right", player.x - x >= 150);
        assertTrue("the camera follows", GameConfig.cameraX > 0);

        // x is taken before the taps, so the distance also counts any walking during them.
        x = player.x;
        // Two presses of 3 frames each make the double tap.
        GameHarness.press('6');
        GameHarness.press('6');
        GameHarness.waitFor("the dash", new GameHarness.Condition() {
            public boolean holds() {
                return player.actionIndex == 2;
            }
        }, 1000);
        GameHarness.frames(10);
        assertTrue("the dash carries the player forward", player.x - x >= 60);

        // close in on the nearest enemy (not one falling dead), line up, hold 5 until the chain's third attack
        int key = 0;
        int last = -1;
        boolean nineToTen = false;
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            assertTrue("the attacks chain within 20 s", System.currentTimeMillis() < end);
            // The keys follow fight's order: right, left, down, up, strike.
            key = GameHarness.fight(key, new int[] { '6', '4', '8', '2', '5' });
            int action = player.actionIndex;
            // A move from 10 to 11 ends the loop only after one from 9 to 10 has been seen.
            nineToTen |= last == 9 && action == 10;
            if (nineToTen && last == 10 && action == 11) {
                break;
            }
            last = action;
        }
        // The last held key is released so it does not stay down after the test.
        GameHarness.canvas.keyReleased(key);
    }
}
