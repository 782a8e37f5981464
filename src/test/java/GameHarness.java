import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real MIDlet in this JVM (MicroEmulator headless, in-memory record store)
 * and drives it with the keys and taps a player uses.
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static GameState canvas;

    public interface Condition {
        boolean holds();
    }

    /** Starts GameMIDlet and waits for its loop; frames then last 10 ms instead of 100. */
    public static void boot() throws Exception {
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
        canvas = ((GameMIDlet) GameUtil.midlet).game;
        Thread speed = new Thread(new Runnable() {
            public void run() {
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
        Field field = GameState.class.getDeclaredField("screen");
        field.setAccessible(true);
        return field.get(null);
    }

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
                    return type.isInstance(screen()) && GameState.currentState == state;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 20000);
        frames(2);
    }

    public static void frames(int count) {
        final int end = GameUtil.frame + count;
        waitFor(count + " frames", new Condition() {
            public boolean holds() {
                return GameUtil.frame >= end;
            }
        }, 20000 + count * 200L);
    }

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
        press('0');
        waitScreen(IntroScreen.class, 1);
        press(FIRE);
        waitScreen(IntroScreen.class, 2);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
