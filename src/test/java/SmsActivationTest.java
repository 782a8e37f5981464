import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Stage 0 unpaid opens the SMS panel (GameScreen state 18) from /dcn.bin and /sms/*.pak.
 * Right soft gives the reminder, whose exit (left soft) returns to the cover; left soft sends,
 * the last send marks setting 3 paid and saves record 0.
 */
public class SmsActivationTest {
    @Test
    public void reminderExitsThenSendsActivate() throws Exception {
        GameHarness.toMenu();
        GameHarness.press(GameHarness.FIRE); // 继续游戏: the saved stage, 0
        GameHarness.waitScreen(GameScreen.class, 18);
        assertEquals("sMistiness1.pak: 2 messages", 2, GameScreen.smsTotal);
        assertEquals("dcn.bin's command", "KT7NNBB", GameScreen.smsCommand);
        assertEquals("10660000", GameScreen.smsNumber);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals("the reminder", 2, GameScreen.smsState);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(IntroScreen.class, 0);
        // Leaving through the reminder sends nothing: the low 4 bits of setting 3, the paid flag,
        // stay 0.
        assertEquals(0, GameState.readSetting(3) & 15);

        // '0' skips the intro to the menu, and FIRE there starts the saved stage, as in StartTest.
        GameHarness.press('0');
        GameHarness.waitScreen(IntroScreen.class, 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(IntroScreen.class, 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(GameScreen.class, 18);
        assertEquals(0, GameScreen.smsSent);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(1, GameScreen.smsSent);
        // Each send is counted from bit 4 of setting 3 and saved at once; one send of two leaves
        // the paid bits 0.
        assertEquals("one sent, not paid yet", 1 << 4, savedSetting3());
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(1, GameScreen.smsState);
        // The second send, the last of smsTotal, marks it paid and shows state 1.
        assertEquals("paid", 1, GameState.readSetting(3) & 15);
        assertEquals("paid, saved", 1, savedSetting3() & 15);
        GameHarness.press(GameHarness.SOFT_LEFT); // 确认
        GameHarness.waitFor("play", new GameHarness.Condition() {
            public boolean holds() {
                return GameState.currentState != 18;
            }
        }, 20000);
        assertTrue(GameHarness.screen() instanceof GameScreen);
    }

    private static int savedSetting3() {
        // Record 0 holds settings as 4-byte ints, so setting 3 starts at byte 12.
        return ByteBuffer.wrap(GameUtil.readRecord(0)).getInt(3 * 4);
    }
}
