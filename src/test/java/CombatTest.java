import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Enemies approach and attack, hits cost health (the HUD bar), props break and drop items, items heal. */
public class CombatTest {
    private Sprite enemy;
    private Sprite item;
    private int healthAtPickup;

    @Test
    public void enemiesApproachAndHitPropsDropItemsThatHeal() throws Exception {
        GameHarness.toMenu();
        // reach stage 12 quickly (a swordsman, an archer, a wine jar)
        GameHarness.play(12);
        final Sprite player = GameScreen.player;
        // In these tests list 1 holds props, list 2 dropped items and list 5 enemies in view.
        final Sprite jar = CollisionLists.lists[1][0];
        assertEquals(34, jar.spriteSet);
        assertEquals(100, player.stats[0]);
        assertEquals("the HUD shows full health", 100, healthBar());

        // a few steps right: the camera follows and the first enemy comes into view, out of reach
        GameHarness.hold(GameHarness.RIGHT, 27);
        GameHarness.waitFor("an enemy", new GameHarness.Condition() {
            public boolean holds() {
                return CollisionLists.lists[5].length > 0;
            }
        }, 5000);
        assertTrue(distanceToNearestEnemy(player) > 100);
        GameHarness.waitFor("an enemy to come near", new GameHarness.Condition() {
            public boolean holds() {
                // The wait also ends if the enemy strikes first, so a wrong distance is reported
                // by the next assert rather than as a timeout.
                return distanceToNearestEnemy(player) <= 60 || player.stats[0] < 100;
            }
        }, 30000);
        assertTrue("it came of its own, to striking distance", distanceToNearestEnemy(player) <= 60);
        GameHarness.waitFor("the enemy's blow", new GameHarness.Condition() {
            public boolean holds() {
                // where it stops is up to its AI: keep the player within its reach so the fight is short,
                // but off the jar
                if (Math.abs(enemy.x - player.x) > 32 && player.stats[0] == 100) {
                    // min keeps the player left of both: at least 30 from the enemy and 40 from
                    // the jar.
                    player.setPosition(Math.min(enemy.x - 30, jar.x - 40), enemy.y);
                }
                return player.stats[0] < 100;
            }
        }, 20000);
        GameHarness.frames(2);
        assertTrue(player.stats[0] < 100);
        assertEquals("the HUD bar shrinks with the health", player.stats[0], healthBar());

        // the wine jar: stand where a strike reaches it but its drop lies just out of the player's reach
        assertEquals("the jar is still whole", 0, jar.actionIndex);
        GameHarness.waitFor("the player on his feet again", new GameHarness.Condition() {
            public boolean holds() {
                return player.actionIndex <= 1;
            }
        }, 5000);
        player.setPosition(jar.x - 33, jar.y);
        GameHarness.frames(3);
        assertEquals("walking up to the jar does not break it", 0, jar.actionIndex);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the jar to break and drop an item", new GameHarness.Condition() {
            public boolean holds() {
                return CollisionLists.lists[1].length == 0 && CollisionLists.lists[2].length == 1;
            }
        }, 5000);
        item = CollisionLists.lists[2][0];
        assertEquals(36, item.spriteSet);
        assertEquals(jar.x, item.x);
        assertTrue("hurt before the pickup", player.stats[0] < 100);
        item.setAction(3, 0); // the drop's kind is random (3-5 heal): make it the full-health flask
        // Held until the pickup, because the flask lies just beyond the player's reach.
        GameHarness.canvas.keyPressed(GameHarness.RIGHT);
        GameHarness.waitFor("the pickup", new GameHarness.Condition() {
            public boolean holds() {
                boolean taken = CollisionLists.lists[2].length == 0;
                // Health is read in the same poll that sees the pickup, not in a later one.
                healthAtPickup = player.stats[0];
                return taken;
            }
        }, 5000);
        GameHarness.canvas.keyReleased(GameHarness.RIGHT);
        assertEquals("the flask heals", 100, healthAtPickup);
    }

    private int distanceToNearestEnemy(Sprite player) {
        int nearest = Integer.MAX_VALUE;
        Sprite[] enemies = CollisionLists.lists[5];
        for (int i = 0; i < enemies.length; i++) {
            // Strict <, so among equal distances the first in the list is kept; it is also stored
            // in enemy.
            if (Math.abs(enemies[i].x - player.x) < nearest) {
                nearest = Math.abs(enemies[i].x - player.x);
                enemy = enemies[i];
            }
        }
        return nearest;
    }

    // The width of the HUD's health bar (drawn at 68,28) in a frame painted here.
    private static int healthBar() {
        Image screen = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        // At most seven paints; the seventh failure is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                GameHarness.canvas.paint(screen.getGraphics());
                break;
            } catch (RuntimeException e) {
                // the game thread resized a sprite list while this thread painted: paint again
                if (attempt > 5) {
                    throw e;
                }
            }
        }
        int[] row = new int[120];
        // Reads row 32 from x 68. The first pixel sets the colour and the width is the run of that
        // colour, capped at 120. Full health gives 100, so one pixel per health point.
        screen.getRGB(row, 0, row.length, 68, 32, row.length, 1);
        int width = 0;
        while (width < row.length && row[width] == row[0]) {
            width++;
        }
        return width;
    }
}
