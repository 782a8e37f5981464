import static org.junit.Assert.*;

import org.junit.Test;

/** The bosses of stages 10, 20 and 27; each one's death shows its dialogue, then stage 11 / 21 / the ending text, then the cover. */
public class BossesTest {
    @Test
    public void eachBossDeathShowsItsDialogueThenTheNextStageOrTheEnding() throws Exception {
        GameHarness.toMenu();

        // Arguments are the stage, the boss's sprite set and its talk.pak dialogue entry.
        beatBoss(10, 30, 10);
        waitStage(11);
        backToMenu();

        beatBoss(20, 30, 12);
        waitStage(21);
        backToMenu();

        beatBoss(27, 31, 14);
        // Sub-state 7 shows the ending text instead of a next stage.
        GameHarness.waitScreen(GameScreen.class, 7);
        ScrollingTextBox ending = (ScrollingTextBox) field(GameHarness.screen(), "talkBox");
        assertEquals("the ending text is talk.pak entry 8", talk(8), join(ending.lines));
        assertEquals("the last stage stays the saved one", 27, GameState.readValue(1));
        GameHarness.waitFor("the cover after the ending text", new GameHarness.Condition() {
            public boolean holds() {
                return isScreen(IntroScreen.class);
            }
        }, 30000);
    }

    // Continues at the boss's stage, kills the boss, checks its dialogue and pages through it.
    private static void beatBoss(int stage, final int bossSet, int dialogId) throws Exception {
        // reach the stage quickly: the saved current stage is what "continue" (menu item 0) loads;
        // setting 3 = 1 (paid) keeps stage 0's SMS panel away
        GameState.writeData(1, stage);
        GameState.writeSetting(3, 1);
        // FIRE picks item 0 only if the cursor is already there.
        assertEquals(0, GameState.menuIndex);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(GameScreen.class, 1);
        assertEquals(stage, ((GameScreen) GameHarness.screen()).stage);

        // the boss waits at the far end behind the stage's enemies: put the player past them, near it; the
        // camera follows and the boss spawns once in view
        GameScreen.player.setPosition(620, 250);
        GameHarness.waitFor("the boss", new GameHarness.Condition() {
            public boolean holds() {
                return enemy(bossSet) != null;
            }
        }, 5000);
        final Sprite boss = enemy(bossSet);
        boss.stats[0] = 1; // a short fight: one hit instead of hundreds of health points
        // Held, not tapped: FIRE stays down for the whole fight and is released once the dialogue
        // shows.
        GameHarness.canvas.keyPressed(GameHarness.FIRE);
        GameHarness.waitFor("the boss's death dialogue", new GameHarness.Condition() {
            public boolean holds() {
                // Sub-state 3 is the dead count; 8 is the boss's death dialogue.
                if (GameState.currentState == 3) {
                    throw new AssertionError("the player died in the boss fight");
                }
                if (boss.stats[0] > 0 && GameScreen.player != null) {
                    // keep the player beside the boss, on its side away from the other enemies (a boss may
                    // charge away)
                    GameScreen.player.setPosition(boss.x + 20, boss.y);
                }
                return GameState.currentState == 8;
            }
        }, 15000);
        GameHarness.canvas.keyReleased(GameHarness.FIRE);
        assertTrue("the boss is gone", boss.stats[0] <= 0 && enemy(bossSet) == null);
        // Two frames let the dialogue state set up its lines before they are read.
        GameHarness.frames(2);
        String[] lines = (String[]) field(GameHarness.screen(), "dialogLines");
        assertEquals("dialogue " + dialogId, talk(dialogId), join(lines));
        // One FIRE per line, and the state must still be the dialogue before each press.
        for (int i = 0; i < lines.length; i++) {
            assertEquals(8, GameState.currentState);
            GameHarness.press(GameHarness.FIRE);
        }
    }

    private static void waitStage(final int stage) throws Exception {
        GameHarness.waitFor("stage " + stage, new GameHarness.Condition() {
            public boolean holds() {
                try {
                    // During a screen change the screen may not be a GameScreen. A failed cast or
                    // other exception counts as not yet.
                    return ((GameScreen) GameHarness.screen()).stage == stage && GameState.currentState == 1;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 10000);
        assertEquals("the current stage saved", stage, GameState.readValue(1));
    }

    // pause overlay, 返回主菜单, then the cover's menu
    private static void backToMenu() {
        GameHarness.press(GameHarness.SOFT_LEFT);
        // DOWN moves the overlay cursor to its second item, 返回主菜单.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(IntroScreen.class, 0);
        // The cover's sub-states 0, 1 and 2 are stepped through with '0' and then FIRE; sub-state
        // 2 holds the menu.
        GameHarness.press('0');
        GameHarness.waitScreen(IntroScreen.class, 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(IntroScreen.class, 2);
    }

    private static Sprite enemy(int set) {
        Sprite[] enemies = CollisionLists.lists[5];
        for (int i = 0; i < enemies.length; i++) {
            // Returns the first enemy of the set, or null once it has left the list; the death
            // check relies on that.
            if (enemies[i].spriteSet == set) {
                return enemies[i];
            }
        }
        return null;
    }

    private static boolean isScreen(Class type) {
        try {
            return type.isInstance(GameHarness.screen());
        } catch (Exception e) {
            return false;
        }
    }

    private static String talk(int entry) {
        return GameUtil.decodeString(GameUtil.loadTableEntry("/talk.pak", entry));
    }

    private static String join(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(i > 0 ? "\n" : "").append(lines[i]);
        }
        return text.toString();
    }

    private static Object field(Object owner, String name) {
        return GameHarness.field(owner.getClass(), owner, name);
    }
}
