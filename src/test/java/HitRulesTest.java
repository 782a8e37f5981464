import static org.junit.Assert.*;

import org.junit.Test;

/** Rules of hits: an enemy's arrow costs the player 5 health; the player's strikes cost an enemy health and give mana. */
public class HitRulesTest {
    /**
     * These are fields because the anonymous Conditions below write them; captured locals could
     * not be assigned.
     */
    private int firstDrop = -1;
    private int health;
    private int action;

    @Test
    public void arrowsHurtThePlayerAndHisStrikesHurtEnemiesAndGiveMana() throws Exception {
        GameHarness.toMenu();
        // reach stage 13 (an archer first) quickly
        GameHarness.play(13);
        final Sprite player = GameScreen.player;

        // 100 px left of the archer (x 311, y 271), in its line of fire; walking there takes long
        player.setPosition(211, 271);
        GameHarness.waitFor("the archer", new GameHarness.Condition() {
            public boolean holds() {
                return CollisionLists.lists[5].length > 0;
            }
        }, 5000);
        final Sprite archer = CollisionLists.lists[5][0];
        // Sprite set 27 with 40 health pins this as the archer; the later health checks count from
        // 40.
        assertEquals(27, archer.spriteSet);
        assertEquals(40, archer.stats[0]);
        GameHarness.waitFor("an arrow", new GameHarness.Condition() {
            public boolean holds() {
                // the archer wanders: keep the player in its line, 100 px off, so the wait is short
                if (player.stats[0] == 100 && (player.y != archer.y || Math.abs(archer.x - 100 - player.x) > 20)) {
                    player.setPosition(archer.x - 100, archer.y);
                }
                // Health and action are read in the same poll that sees the hit, before later
                // frames change the action.
                health = player.stats[0];
                action = player.actionIndex;
                return health < 100;
            }
        }, 10000);
        assertEquals("an arrow takes 5", 95, health);
        assertEquals("and throws the player back", 4, action);
        // The arrow must not cost the archer health.
        assertEquals(40, archer.stats[0]);

        player.stats[1] = 0; // mana spent (a used skill empties it), so the gain shows
        // FIRE stays pressed for the whole wait and is released only after the archer is gone.
        GameHarness.canvas.keyPressed(GameHarness.FIRE);
        GameHarness.waitFor("the archer's death", new GameHarness.Condition() {
            public boolean holds() {
                // keep the player beside the archer (its arrows throw him back) so the fight is short
                if (archer.stats[0] > 0 && Math.abs(archer.x - player.x) > 32) {
                    player.setPosition(archer.x - 30, archer.y);
                }
                // This records the first loss seen, as 40 minus the health at that poll.
                if (firstDrop < 0 && archer.stats[0] < 40) {
                    firstDrop = 40 - archer.stats[0];
                }
                // The archer is gone once the list is empty or its first entry is another sprite.
                return CollisionLists.lists[5].length == 0 || CollisionLists.lists[5][0] != archer;
            }
        }, 20000);
        GameHarness.canvas.keyReleased(GameHarness.FIRE);
        assertEquals("the first strike takes 2", 2, firstDrop);
        assertTrue(archer.stats[0] <= 0);
        assertTrue("strikes give mana", player.stats[1] > 0);
    }
}
