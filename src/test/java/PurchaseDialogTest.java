import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Main menu item 2 (正版激活) runs a PaymentTask on its own thread; PayScreen asks with
 * 确定 (left soft) / 返回 (right soft). Declining, or confirming and getting the billing
 * stand-in's unpaid answer (an OK notice), returns to the cover unpaid; a paid answer saves
 * setting 3 = 1 in record 0 (GameFlow.startGame).
 */
public class PurchaseDialogTest {
    @Test
    public void declineThenUnpaidThenPaid() throws Exception {
        GameHarness.toMenu();
        chooseActivation();
        assertEquals("the fee tip from dcn.bin", "激活正版需发送短信，信息费4元，不含通信费。", PayScreen.message);
        assertTrue("确定 and 返回", PayScreen.okShown && PayScreen.cancelShown);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(IntroScreen.class, 0);
        // ready only marks that the purchase ended, whether paid or not.
        assertTrue("declined: the purchase ended unpaid", GameState.ready);
        // The low four bits of setting 3 are zero: unpaid.
        assertEquals(0, GameState.readSetting(3) & 15);

        // Clearing it means the next round's true can only come from its own answer.
        GameState.ready = false; // nothing reads it; cleared so the next round shows its own answer
        toMenuFromCover();
        chooseActivation();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the billing's unpaid notice", new GameHarness.Condition() {
            public boolean holds() {
                try {
                    // The notice shows only OK, so left soft is its one way back.
                    return GameHarness.screen() instanceof PayScreen && PayScreen.listener != null
                            && "计费失败，请稍后重试。".equals(PayScreen.message) && PayScreen.okShown && !PayScreen.cancelShown;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 20000);
        // Two frames let the notice take keys before the press.
        GameHarness.frames(2);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(IntroScreen.class, 0);
        assertTrue("confirmed but unpaid", GameState.ready);
        assertEquals(0, GameState.readSetting(3) & 15);

        // paid stays true for the rest of this JVM.
        PaymentFlow.paid = true; // the billing stand-in answers paid
        toMenuFromCover();
        chooseActivation();
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitScreen(IntroScreen.class, 0);
        assertEquals(1, GameState.readSetting(3));
        // The settings are 4-byte ints in record 0, so setting 3 sits at byte 12.
        assertEquals("saved in record 0", 1, ByteBuffer.wrap(GameUtil.readRecord(0)).getInt(3 * 4));

        // a message whose last character wraps onto a line of its own
        PayScreen.message = "激活正版需发送短信，信息费4元，不含通信费。激活正版需发送短信，信息费4元，不含通信费。";
        // Taking the first line of a long message and adding one character to it must wrap just
        // that character onto a second line.
        String first = lines(new PayScreen())[0];
        PayScreen.message = first + "。";
        assertArrayEquals(new String[] { first, "。" }, lines(new PayScreen()));
    }

    private static String[] lines(PayScreen screen) {
        return (String[]) GameHarness.field(PayScreen.class, screen, "lines");
    }

    private static void chooseActivation() {
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(2, GameState.menuIndex);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(PayScreen.class, 0);
    }

    private static void toMenuFromCover() {
        // Each purchase ends on cover state 0, so the cover keys are needed again to reach the
        // menu.
        GameHarness.press('0');
        GameHarness.waitScreen(IntroScreen.class, 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(IntroScreen.class, 2);
    }
}
