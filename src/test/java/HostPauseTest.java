/*
 * Drives the host's pauseApp through MicroEmulator's MIDletAccess at two points. On the cover,
 * GameState.paused is set, the screen goes black and SoundPlayer's player is dropped until FIRE
 * resumes. In play, paused stays false; awaitingInput is set instead and the music stops until any
 * key. The checks read the emulator's display image and, by reflection, the player, so they see
 * what a user sees and hears.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/** The host pauses the MIDlet (pauseApp): the cover shows paused until FIRE; in play the game waits for any key. */
public class HostPauseTest {
    @Test
    public void pausedCoverWaitsForFireAndPausedPlayWaitsForAnyKey() throws Exception {
        GameHarness.toMenu();
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameUtil.midlet);
        host.pauseApp();
        assertTrue(GameState.paused);
        // Polled rather than checked at once, so the frames that redraw the cover and drop the
        // player have time to run.
        GameHarness.waitFor("the paused cover: black, its music released",
                () -> screenPixel(5, 5) == 0xff000000 && player() == null, 5000);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("the paused cover ignores the menu keys", 0, GameState.menuIndex);
        GameHarness.press(GameHarness.FIRE);
        assertFalse("FIRE resumes", GameState.paused);
        // Five frames give FIRE time to open a menu item, had it chosen one, before the screen
        // type is checked.
        GameHarness.frames(5);
        assertTrue("and only resumes: no item chosen", GameHarness.screen() instanceof IntroScreen);
        assertEquals(2, GameState.currentState);
        assertEquals(Player.STARTED, player().getState());
        GameHarness.waitFor("the menu drawn again", () -> screenPixel(5, 5) != 0xff000000, 5000);

        GameHarness.newGame();
        assertEquals("in play", 1, GameState.currentState);

        // Here pauseApp keeps the player, only moved back to PREFETCHED, where the cover released
        // it.
        host.pauseApp();
        GameHarness.waitFor("the game waiting for a key", () -> GameState.awaitingInput, 5000);
        assertFalse(GameState.paused);
        assertEquals("the music stopped", Player.PREFETCHED, player().getState());
        GameHarness.frames(5);
        assertTrue("still waiting", GameState.awaitingInput);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertFalse("any key resumes", GameState.awaitingInput);
        // Left soft in play would open the pause overlay; a null pendingBytes shows the key went
        // to resuming.
        assertNull("the resuming key does nothing else (left soft would pause)", GameState.pendingBytes);
        assertEquals(1, GameState.currentState);
        assertEquals("the play music again", Player.STARTED, player().getState());
    }

    /**
     * SoundPlayer's static player field, read by reflection; null while the cover is paused.
     */
    private static Player player() {
        return (Player) GameHarness.field(SoundPlayer.class, null, "player");
    }

    /** What the emulator's screen shows. */
    private static int screenPixel(int x, int y) {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
