import static org.junit.Assert.*;

import org.junit.Test;

/** Traps (stage 2): the grabbing hands hurt at a touch; the fire jet hurts while it burns. */
public class TrapsTest {
    /**
     * These are fields, not locals, so the anonymous conditions can keep the values they saw at
     * the moment they held.
     */
    private int health;
    private int action;
    private int fireAction;

    @Test
    public void handsAndFireHurtThePlayer() throws Exception {
        GameHarness.toMenu();
        // reach stage 2 quickly
        GameHarness.play(2);
        final Sprite player = GameScreen.player;
        final Sprite hands = trap(37);

        // step onto the hands (placed there: walking would bring the stage's enemies into the fight)
        player.setPosition(hands.x, hands.y);
        GameHarness.waitFor("the hands' grip", new GameHarness.Condition() {
            public boolean holds() {
                health = player.stats[0];
                action = player.actionIndex;
                // Health and action are read in the same check, so the asserts see both as they
                // were at the grip.
                return health < 100 && action != 0;
            }
        }, 5000);
        assertEquals("the hands take 10", 90, health);
        assertEquals("and throw the player", 4, action);
        GameHarness.waitFor("the player to get up", new GameHarness.Condition() {
            public boolean holds() {
                return player.actionIndex == 0;
            }
        }, 5000);
        assertEquals(90, player.stats[0]);

        // just right of the fire jet (x 450), within its flame; set up: the stage cleared of enemies,
        // spawned or still on the map, so that only the flame can hurt here
        for (int i = GameConfig.entries.length - 1; i >= 0; i--) {
            if (GameConfig.entries[i].name.startsWith("enemy")) {
                GameConfig.entries = GameConfig.removeEntry(GameConfig.entries, i, -1);
            }
        }
        CollisionLists.lists[5] = new Sprite[0];
        CollisionLists.lists[6] = new Sprite[0];
        player.setPosition(470, 250);
        // The jet may not be in list 10 yet when the player lands there, so it is waited for
        // before it is read.
        GameHarness.waitFor("the fire jet", new GameHarness.Condition() {
            public boolean holds() {
                return trap(38) != null;
            }
        }, 5000);
        final Sprite fire = trap(38);
        assertEquals(450, fire.x);
        GameHarness.waitFor("the flame", new GameHarness.Condition() {
            public boolean holds() {
                health = player.stats[0];
                fireAction = fire.actionIndex;
                // Below 90 means the first flame hit, and the jet's action is taken in that same
                // check.
                return health < 90;
            }
        }, 10000);
        assertEquals("the flame takes 10", 80, health);
        assertEquals("it hurts while it burns (action 3)", 3, fireAction);
    }

    private static Sprite trap(int set) {
        Sprite[] traps = CollisionLists.lists[10];
        for (int i = 0; i < traps.length; i++) {
            // Traps are told apart by sprite set: 37 is the hands, 38 the fire jet.
            if (traps[i].spriteSet == set) {
                return traps[i];
            }
        }
        return null;
    }
}
