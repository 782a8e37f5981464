/*
 * Tests PayCodes.createPayInfo, whose arguments come in the order cp, game, action, machine and
 * fee. Malformed arguments throw IllegalArgumentException with one message per argument. Valid
 * ones yield a PayInfo whose content, number, count, price and tip come from /dcn.bin.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** PayCodes.createPayInfo's checks and the content it builds from /dcn.bin. */
public class PayCodesTest {
    @Test
    public void rejectsInvalidArguments() {
        // Each case breaks one argument: a two-digit cp, a letter in the game id, a one-digit
        // action, a letter in the machine id, a fee of 3.
        rejects("无效厂商、游戏ID！", "19", "005", "00", "000", "4");
        rejects("无效厂商、游戏ID！", "109", "0a5", "00", "000", "4");
        rejects("无效动作ID！", "109", "005", "0", "000", "4");
        rejects("无效机型ID！", "109", "005", "00", "00x", "4");
        rejects("无效计费金额！", "109", "005", "00", "000", "3");
    }

    @Test
    public void buildsTheFeeFromDcnBin() {
        PayInfo info = PayCodes.createPayInfo("109", "005", "00", "000", "4");
        // DJSMSCode1 decodes to "KT|001", DJSMSShortCode1 1: "KT" + base62(109005001)
        assertEquals("KT7NNBB", info.feeContent);
        assertEquals("10660000", info.feeNumber);
        assertEquals(1, info.feeCount);
        assertEquals(4, info.feePrice);
        assertEquals("激活正版需发送短信，信息费4元，不含通信费。", info.feeTip);
        assertNull("no free message", info.freeNumber);
    }

    @Test
    public void padsTheBase62IdsToFiveChars() {
        // 000 001 001 = 1001 = 16 * 62 + 9: "G9"
        assertEquals("KT000G9", PayCodes.createPayInfo("000", "001", "00", "000", "4").feeContent);
    }

    /**
     * Fails if the call returns; only IllegalArgumentException is caught, so any other exception
     * fails the test as well.
     */
    private static void rejects(String message, String cp, String game, String action, String machine, String fee) {
        try {
            PayCodes.createPayInfo(cp, game, action, machine, fee);
            fail("accepted " + cp + " " + game + " " + action + " " + machine + " " + fee);
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
