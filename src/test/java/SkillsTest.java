import static org.junit.Assert.*;

import org.junit.Test;

/** With full mana, '#', '0' and '*' use the weapons equipped in slots 0, 1 and 2. */
public class SkillsTest {
    @Test
    public void skillKeysUseTheEquippedWeapons() throws Exception {
        GameHarness.toMenu();
        // play stage 1 at once
        GameHarness.play(1);
        final Sprite player = GameScreen.player;

        // the weapon panel: weapon 2 (skill 3, the fireball) in slot 0, weapon 4 (skill 5, the tentacles)
        // in slot 1, weapon 5 (skill 6, the orbs) in slot 2
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(GameScreen.class, 9);
        int[] keys = { GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.FIRE, GameHarness.FIRE,
                GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.FIRE, GameHarness.RIGHT, GameHarness.FIRE,
                GameHarness.RIGHT, GameHarness.FIRE, GameHarness.RIGHT, GameHarness.FIRE };
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
        }
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(GameScreen.class, 1);

        assertEquals("mana starts full", 100, player.stats[1]);
        GameHarness.press('#');
        // Only action 4 of set 9 counts here, the fireball, since '#' uses slot 0.
        waitEffect(4, 4);
        // The next key is pressed only after the player is back to action 0, so mana alone decides
        // it.
        waitSkillOver(player);
        assertTrue("the skill costs mana", player.stats[1] < 100);

        GameHarness.press('0');
        GameHarness.frames(10);
        // Mana is below 100 after the fireball, so '0' must start no effect and leave the player's
        // action at 0.
        assertEquals("no skill without full mana", -1, effect(15, 15));
        assertEquals(0, player.actionIndex);

        player.stats[1] = 100; // strikes and flasks refill it; skip the fight
        GameHarness.press('0');
        waitEffect(15, 15);
        waitSkillOver(player);

        player.stats[1] = 100;
        GameHarness.press('*');
        waitEffect(17, 22);
        // This is read as soon as an orb shows, so 100 less the cost gives exactly 50.
        assertEquals("the orbs cost half the mana", 50, player.stats[1]);
    }

    private static void waitEffect(final int first, final int last) {
        GameHarness.waitFor("a skill effect (action " + first + ")", new GameHarness.Condition() {
            public boolean holds() {
                return effect(first, last) >= 0;
            }
        }, 5000);
    }

    private static void waitSkillOver(final Sprite player) {
        GameHarness.waitFor("the end of the skill", new GameHarness.Condition() {
            public boolean holds() {
                return player.actionIndex == 0;
            }
        }, 10000);
    }

    // the action of an effect_aoyi sprite (set 9) in [first, last], or -1
    private static int effect(int first, int last) {
        // Only list 9 is searched, and the set is checked too, as only effect_aoyi sprites (set 9)
        // count.
        Sprite[] effects = CollisionLists.lists[9];
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].spriteSet == 9 && effects[i].actionIndex >= first && effects[i].actionIndex <= last) {
                return effects[i].actionIndex;
            }
        }
        return -1;
    }
}
