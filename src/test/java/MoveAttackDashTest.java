import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 10: the digit keys 2/4/6/8 (as the arrows) move the player and the camera follows;
 * a double tap forward dashes (action 2); 5 (as FIRE) chains the attacks 9 -> 10 -> 11 on an enemy.
 */
public class MoveAttackDashTest {
    @Test
    public void moveDashAndChainAttacks() throws Exception {
        GameHarness.toMenu();
        // a saved game at stage 1 (as its exit on stage 0 saves it): stage 1 has enemies to hit
        GameState.writeData(0, 1);
        GameState.writeData(1, 1);
        GameState.saveSlot(1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(GameScreen.class, 1);
        final Sprite player = GameScreen.player;

        int y = player.y;
        GameHarness.hold('8', 8); // out of the line of the first enemy, an archer
        assertTrue("8 walks down", player.y - y >= 20);
        int x = player.x;
        GameHarness.hold('6', 30);
        assertTrue("6 walks right", player.x - x >= 150);
        assertTrue("the camera follows", GameConfig.cameraX > 0);

        x = player.x;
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
            Sprite enemy = null;
            for (int i = 0; i < CollisionLists.lists[5].length; i++) {
                Sprite e = CollisionLists.lists[5][i];
                if ((e.stats[0] > 0 || e.actionIndex < 3) && (enemy == null || Math.abs(e.x - player.x) < Math.abs(enemy.x - player.x))) {
                    enemy = e;
                }
            }
            int want = '6';
            if (GameState.currentState == 8) {
                want = 0; // stage 1's dialogue: 5 turns its pages (key released, then pressed anew)
                if (key == 0) {
                    want = '5';
                }
            } else if (enemy != null) {
                int dx = enemy.x - player.x;
                if (Math.abs(dx) > 38 || dx > 0 != (player.facing == 0)) {
                    want = dx > 0 ? '6' : '4';
                } else if (Math.abs(enemy.y - player.y) > 10) {
                    want = enemy.y > player.y ? '8' : '2';
                } else {
                    want = '5';
                }
            }
            if (want != key) {
                GameHarness.canvas.keyReleased(key);
                if (want != 0) {
                    GameHarness.canvas.keyPressed(want);
                }
                key = want;
            }
            GameHarness.frames(1);
            int action = player.actionIndex;
            nineToTen |= last == 9 && action == 10;
            if (nineToTen && last == 10 && action == 11) {
                break;
            }
            last = action;
        }
        GameHarness.canvas.keyReleased(key);
    }
}
