import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real MIDlet in this JVM (MicroEmulator headless, in-memory record store)
 * and drives it with the keys and taps a player uses.
 */
public final class GameHarness {
    /**
     * Negative codes go straight to keyPressed; digit keys are passed elsewhere as their char
     * values, such as '0' or '6'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static GameState canvas;

    public interface Condition {
        boolean holds();
    }

    /** Starts GameMIDlet and waits for its loop; frames then last 10 ms instead of 100. */
    public static void boot() throws Exception {
        // Headless.main runs the emulator and does not hand back control, so it gets its own
        // thread; this thread polls for the MIDlet instead.
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet" });
            }
        }).start();
        waitFor("the MIDlet", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null;
            }
        }, 20000);
        // canvas is set only here, so press, hold and tap need boot first.
        canvas = ((GameMIDlet) GameUtil.midlet).game;
        Thread speed = new Thread(new Runnable() {
            public void run() {
                // The value is rewritten every 2 ms, so any other value set in between lasts only
                // briefly; the daemon flag keeps this loop from holding the JVM open.
                while (true) {
                    GameState.frameDelay = 10;
                    sleep(2);
                }
            }
        });
        speed.setDaemon(true);
        speed.start();
    }

    public static Object screen() throws Exception {
        return field(GameState.class, null, "screen");
    }

    /** A private field of the game's (instance null: a static one). */
    public static Object field(Class owner, Object instance, String name) {
        // Reflection failures become AssertionError, so callers fail the test without handling
        // checked exceptions.
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(instance);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The deadline is checked only after a failed poll, so a condition that holds at the deadline
     * still passes.
     */
    public static void waitFor(String what, Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    public static void waitScreen(final Class type, final int state) {
        waitFor(type.getName() + " state " + state, new Condition() {
            public boolean holds() {
                try {
                    // Any exception while reading the screen counts as not yet there, and the wait
                    // goes on.
                    return type.isInstance(screen()) && GameState.currentState == state;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 20000);
        // Two more frames let the new screen run before the caller sends keys.
        frames(2);
    }

    public static void frames(int count) {
        // Counting starts from the current frame, so frames already past never count; the timeout
        // grows by 200 ms a frame, so 10 frames allow 22000 ms.
        final int end = GameUtil.frame + count;
        waitFor(count + " frames", new Condition() {
            public boolean holds() {
                return GameUtil.frame >= end;
            }
        }, 20000 + count * 200L);
    }

    /**
     * The key stays down for two frames, so at least one whole frame sees it; the frame after the
     * release lets the game see the key up before the next press.
     */
    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    public static void hold(int keyCode, int count) {
        canvas.keyPressed(keyCode);
        frames(count);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    public static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        frames(2);
        canvas.pointerReleased(x, y);
        frames(1);
    }

    /** From the start to the cover's main menu. */
    public static void toMenu() throws Exception {
        boot();
        waitScreen(IntroScreen.class, 0);
        // '0' moves the cover from state 0 to state 1, and FIRE moves it to state 2, the menu.
        press('0');
        waitScreen(IntroScreen.class, 1);
        press(FIRE);
        waitScreen(IntroScreen.class, 2);
    }

    /**
     * From the menu into play at a saved stage: the current stage (record 1) is what "continue",
     * menu item 0, loads; setting 3 = 1 (paid) keeps stage 0's SMS panel away.
     */
    public static GameScreen play(int stage) throws Exception {
        // Both values are written before FIRE, since "continue" reads them when it is chosen.
        GameState.writeSetting(3, 1);
        GameState.writeData(1, stage);
        press(FIRE);
        waitScreen(GameScreen.class, 1);
        return (GameScreen) screen();
    }

    /**
     * From the menu, a new game (menu item 3) for a paid player (setting 3 = 1: no SMS panel), its
     * first tutorial dialogue paged through with '0': play on stage 0.
     */
    public static void newGame() {
        GameState.writeSetting(3, 1);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitScreen(GameScreen.class, 8);
        // At most 10 pages; if the dialogue is still open after that, the method returns in state
        // 8 without failing.
        for (int i = 0; i < 10 && GameState.currentState != 1; i++) {
            press('0');
        }
    }

    /**
     * A frame of plain fighting: with a dialogue open, page it with the strike key (released, then
     * pressed anew); else close in on the nearest enemy still standing (one a dialogue stood up again
     * counts), line up and strike; with none, walk right. keys: right, left, down, up, strike.
     * Returns the key held now.
     */
    public static int fight(int held, int[] keys) {
        Sprite player = GameScreen.player;
        Sprite enemy = null;
        for (int i = 0; i < CollisionLists.lists[5].length; i++) {
            Sprite e = CollisionLists.lists[5][i];
            // An enemy counts while it has health or its action is below 3; nearest means by x
            // distance only.
            if ((e.stats[0] > 0 || e.actionIndex < 3) && (enemy == null || Math.abs(e.x - player.x) < Math.abs(enemy.x - player.x))) {
                enemy = e;
            }
        }
        int want = keys[0];
        if (GameState.currentState == 8) {
            // Strike and nothing take turns, so each page gets a fresh press.
            want = held == 0 ? keys[4] : 0;
        } else if (enemy != null) {
            int dx = enemy.x - player.x;
            // The player walks towards the enemy while it is more than 38 px off or behind him;
            // facing 0 pairs with an enemy to the right (dx > 0).
            if (Math.abs(dx) > 38 || dx > 0 != (player.facing == 0)) {
                want = dx > 0 ? keys[0] : keys[1];
            } else if (Math.abs(enemy.y - player.y) > 10) {
                want = enemy.y > player.y ? keys[2] : keys[3];
            } else {
                want = keys[4];
            }
        }
        // Keys change only when the wanted key differs, so a key stays held across frames; the
        // first call, with held 0, sends keyReleased(0).
        if (want != held) {
            canvas.keyReleased(held);
            if (want != 0) {
                canvas.keyPressed(want);
            }
        }
        // One frame per call keeps the caller's loop in step with the game.
        frames(1);
        return want;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
