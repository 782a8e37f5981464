import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Menu item 4 ends the main loop and the MIDlet is destroyed. */
public class ExitTest {
    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        GameHarness.toMenu();
        final MIDlet game = GameUtil.midlet;
        // Four presses of DOWN from item 0 land on item 4, checked next.
        for (int i = 0; i < 4; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(4, GameState.menuIndex);
        // The context exists before FIRE, so the null it waits for below can only come from the
        // destroy.
        assertNotNull(MIDletBridge.getMIDletContext(game));
        // not GameHarness.press: it waits for frames, and there will be none
        GameHarness.canvas.keyPressed(GameHarness.FIRE); // 退出游戏
        // destroyApp -> notifyDestroyed: MicroEmulator drops the MIDlet's context and starts its own launcher MIDlet
        GameHarness.waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(game) == null, 5000);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
        // An unchanged frame counter after 200 ms shows the loop thread itself stopped, not just
        // its screen.
        int frame = GameUtil.frame;
        GameHarness.sleep(200);
        assertEquals("the main loop has ended", frame, GameUtil.frame);
    }
}
