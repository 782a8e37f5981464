import static org.junit.Assert.*;

import java.security.MessageDigest;

import org.junit.Test;

/** Md5Digest.digestHex(s) is the standard MD5 of s.getBytes(), in upper-case hex. */
public class Md5DigestTest {
    @Test
    public void digestHexIsTheStandardMd5OfTheStringsBytes() throws Exception {
        assertEquals("RFC 1321 vector, upper-case", "900150983CD24FB0D6963F7D28E17F72", Md5Digest.digestHex("abc"));
        String[] inputs = {
            "", // padding only
            "0123456789012345678901234567890123456789012345678901234567", // 58 bytes: the padding spills into a second block
            "The quick brown fox jumps over the lazy dog, then over the lazy cat, twice over.", // 80 bytes: two blocks of input
            "激活正版游戏，可继续后面的精彩关卡。", // more bytes than chars
        };
        for (int i = 0; i < inputs.length; i++) {
            StringBuilder expected = new StringBuilder();
            // Both sides hash the same getBytes() result, so the check holds whatever the platform
            // charset is.
            for (byte b : MessageDigest.getInstance("MD5").digest(inputs[i].getBytes())) {
                // The mask gives each byte as 0 to 255 and the width keeps leading zeros; without
                // the mask, a negative byte would print as eight hex digits.
                expected.append(String.format("%02X", b & 0xFF));
            }
            assertEquals("MD5 of \"" + inputs[i] + "\"", expected.toString(), Md5Digest.digestHex(inputs[i]));
        }
    }
}
