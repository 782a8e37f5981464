/*
 * Builds the SMS billing details for a purchase from text settings read out of a bundled resource.
 * createPayInfo validates the ids and fee, then buildSmsCodes reads the settings and picks one of
 * two code sets. It decodes the code and destination with shiftCharacters, and when a set holds
 * several ';'-separated alternatives it picks one by current time in milliseconds modulo their
 * count. The message content is the text before '|', then either the raw ids or a base-62 form of
 * them, then the text after '|'. When the destination starts with X, buildFreeCode also supplies a
 * second number and content.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PayCodes {

    /**
     * Reads DJFreeCode and DJFreeDest, decodes both, splices the ids between the two '|' halves
     * and appends "-" and the fee. Any exception becomes an IllegalArgumentException, including a
     * missing key reaching shiftCharacters as null or a code without '|'.
     */
    private static String[] buildFreeCode(String cpId, String gameId, String actionId, String machineId, String fee) {
        try {
            String configStr = readConfig();
            String freeCode = shiftCharacters(findConfigValue(configStr, "DJFreeCode"));
            String freeDest = shiftCharacters(findConfigValue(configStr, "DJFreeDest"));

            // Code 59 is ';'. Codes and destinations are paired by position, so both lists need
            // the same count.
            if (freeCode.indexOf(59) > 0) {
                String[] codes = splitString(freeCode, ";");
                String[] dests = splitString(freeDest, ";");
                long rand = System.currentTimeMillis();
                // Example: three codes at a time ending in 1001 give 1001 % 3 = 2, so the third
                // code and third destination are used.
                int idx = (int) (rand % (long) codes.length);
                freeCode = codes[idx];
                freeDest = dests[idx];
            }

            int sep = freeCode.indexOf(124);
            String prefix = freeCode.substring(0, sep);
            String suffix = freeCode.substring(sep + 1);

            // Example: prefix "AB", suffix "CD" and ids 001, 002, 00, 000 with fee 10 give
            // "AB00100200000CD-10".
            freeCode = prefix + cpId + gameId + actionId + machineId + suffix;
            freeCode = freeCode + "-" + fee;

            return new String[]{freeDest, freeCode};
        } catch (Exception ex) {
            throw new IllegalArgumentException("未找到免费代码！");
        }
    }

    /**
     * Returns destination, content, set number "1" or "2", description and a "true"/"false"
     * null-send flag, in that order. Only IOException is converted here; other failures propagate
     * as they are.
     */
    private static String[] buildSmsCodes(String cpId, String gameId, String actionId, String machineId) {
        try {
            String configStr = readConfig();
            String smsCode1 = findConfigValue(configStr, "DJSMSCode1");
            String smsCode2 = findConfigValue(configStr, "DJSMSCode2");
            String parts;
            boolean needFreeCode;

            if ((smsCode1 == null || smsCode1.length() == 0) && (smsCode2 == null || smsCode2.length() == 0)) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }

            // Set 1 is used when set 2 is empty, or when time % 10 is 7, 8 or 9, and only if set 1
            // itself is non-empty. Example: with both sets present, a time ending in 8 picks set 1
            // and one ending in 3 picks set 2.
            boolean useSet1 = (smsCode2 == null || smsCode2.length() <= 0 || System.currentTimeMillis() % 10L >= 7L) && smsCode1 != null && smsCode1.length() != 0;
            String smsCode, smsDest, smsDesc, smsShortCodeFlag;

            if (useSet1) {
                smsCode = shiftCharacters(smsCode1);
                smsDest = shiftCharacters(findConfigValue(configStr, "DJSMSDest1"));
                smsDesc = findConfigValue(configStr, "DJSMSDesc1");
                smsShortCodeFlag = findConfigValue(configStr, "DJSMSShortCode1");
                parts = "1";
                // A single flag of "1" applies to the whole set unless a per-alternative flag list
                // overrides it below.
                needFreeCode = "1".equals(smsShortCodeFlag);

                if (smsCode.indexOf(59) > 0) {
                    String[] codes = splitString(smsCode, ";");
                    String[] dests = splitString(smsDest, ";");
                    String[] descs = splitString(smsDesc, ";");
                    long rand = System.currentTimeMillis();
                    int idx = (int) (rand % (long) codes.length);
                    if (smsShortCodeFlag != null && smsShortCodeFlag.length() > 0) {
                        // The flag list is indexed like the codes, so each alternative can have
                        // its own flag.
                        needFreeCode = "1".equals(splitString(smsShortCodeFlag, ";")[idx]);
                    }
                    smsCode = codes[idx];
                    smsDest = dests[idx];
                    smsDesc = descs[idx];
                }

                // toUpperCase makes a leading 'x' count too. The marker character is stripped from
                // the returned destination.
                boolean isNullSend = smsDest.toUpperCase().startsWith("X");
                int sep = smsCode.indexOf(124);
                String tmpContent;

                if (isNullSend) {
                    // For a null send the content is only the text before '|', with no ids.
                    tmpContent = smsCode.substring(0, sep);
                } else if (needFreeCode) {
                    // The text after '|' is passed as the channel id, so it must be all digits for
                    // encodeIds to parse it.
                    tmpContent = smsCode.substring(0, sep) + encodeIds(cpId, gameId, smsCode.substring(sep + 1));
                } else {
                    tmpContent = smsCode.substring(0, sep) + cpId + gameId + actionId + machineId + smsCode.substring(sep + 1);
                }

                // The set number becomes the divisor for the fee in createPayInfo.
                return new String[]{isNullSend ? smsDest.substring(1) : smsDest, tmpContent, parts, smsDesc, isNullSend ? "true" : "false"};
            } else {
                // Mirrors the set-1 branch with the keys ending in 2 and a set number of "2".
                smsCode = shiftCharacters(smsCode2);
                smsDest = shiftCharacters(findConfigValue(configStr, "DJSMSDest2"));
                smsDesc = findConfigValue(configStr, "DJSMSDesc2");
                smsShortCodeFlag = findConfigValue(configStr, "DJSMSShortCode2");
                parts = "2";
                needFreeCode = "1".equals(smsShortCodeFlag);

                if (smsCode.indexOf(59) > 0) {
                    String[] codes = splitString(smsCode, ";");
                    String[] dests = splitString(smsDest, ";");
                    String[] descs = splitString(smsDesc, ";");
                    long rand = System.currentTimeMillis();
                    int idx = (int) (rand % (long) codes.length);
                    if (smsShortCodeFlag != null && smsShortCodeFlag.length() > 0) {
                        needFreeCode = "1".equals(splitString(smsShortCodeFlag, ";")[idx]);
                    }
                    smsCode = codes[idx];
                    smsDest = dests[idx];
                    smsDesc = descs[idx];
                }

                boolean isNullSend = smsDest.toUpperCase().startsWith("X");
                int sep = smsCode.indexOf(124);
                String tmpContent;

                if (isNullSend) {
                    tmpContent = smsCode.substring(0, sep);
                } else if (needFreeCode) {
                    tmpContent = smsCode.substring(0, sep) + encodeIds(cpId, gameId, smsCode.substring(sep + 1));
                } else {
                    tmpContent = smsCode.substring(0, sep) + cpId + gameId + actionId + machineId + smsCode.substring(sep + 1);
                }

                return new String[]{isNullSend ? smsDest.substring(1) : smsDest, tmpContent, parts, smsDesc, isNullSend ? "true" : "false"};
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("未找到收费代码！");
        }
    }

    public static PayInfo createPayInfo(String cpId, String gameId, String actionId, String machineId, String fee) throws IllegalArgumentException {
        validateArgs(cpId, gameId, actionId, machineId, fee);
        PayInfo payInfo = new PayInfo();
        // Absent machine and action ids are replaced by zero strings of the same lengths that
        // validateArgs requires.
        String machine = machineId == null ? "000" : machineId;
        String action = actionId == null ? "00" : actionId;
        int totalFee = Integer.parseInt(fee);

        String[] smsCodes = buildSmsCodes(cpId, gameId, action, machine);
        int parts = Integer.parseInt(smsCodes[2]);

        payInfo.feeNumber = smsCodes[0];
        payInfo.feeContent = smsCodes[1];
        payInfo.feeCount = parts;
        payInfo.feeTip = smsCodes[3];
        // validateArgs only accepts even fees, so the split over two messages is exact. Example:
        // fee 10 with set 2 gives feeCount 2 and feePrice 5, while set 1 gives 10.
        payInfo.feePrice = totalFee / parts;

        // The free number and content are fetched only for a null send.
        if (smsCodes[4].equals("true")) {
            String[] freeCodes = buildFreeCode(cpId, gameId, action, machine, fee);
            payInfo.freeNumber = freeCodes[0];
            payInfo.freeContent = freeCodes[1];
        }

        return payInfo;
    }

    /**
     * Accepts anything Integer.parseInt accepts, including a leading sign.
     */
    private static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static void validateArgs(String cpId, String gameId, String actionId, String machineId, String fee) throws IllegalArgumentException {
        // Vendor and game ids must each be exactly three characters that parse as integers.
        if (cpId == null || gameId == null || cpId.length() != 3 || gameId.length() != 3 || !isNumeric(cpId) || !isNumeric(gameId)) {
            throw new IllegalArgumentException("无效厂商、游戏ID！");
        } else if (actionId == null || actionId.length() == 2 && isNumeric(actionId)) {
            if (machineId != null && (machineId.length() != 3 || !isNumeric(machineId))) {
                throw new IllegalArgumentException("无效机型ID！");
            } else if (fee == null || fee.length() > 2 || !isNumeric(fee)) {
                throw new IllegalArgumentException("无效计费金额！");
            } else {
                int feeVal = Integer.parseInt(fee);
                if (feeVal % 2 != 0) {
                    throw new IllegalArgumentException("无效计费金额！");
                }
            }
        } else {
            throw new IllegalArgumentException("无效动作ID！");
        }
    }

    /**
     * Reads the resource in 512-byte chunks, decoding each chunk as UTF-8, and closes the stream
     * even if a read fails.
     */
    private static String readConfig() throws IOException {
        StringBuffer contentBuffer = new StringBuffer();
        InputStream is = null;
        try {
            is = new Object().getClass().getResourceAsStream("/dcn.bin");
            int bytesRead = 0;
            byte[] buffer = new byte[512];
            while ((bytesRead = is.read(buffer)) > 0) {
                contentBuffer.append(new String(buffer, 0, bytesRead, "UTF-8"));
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
        // Carriage returns become spaces, so lines ending in CRLF trim to the same text as LF
        // lines.
        return contentBuffer.toString().replace('\r', ' ');
    }

    /**
     * Only lines ended by '\n' are examined, each trimmed. Matching is by prefix, so the first
     * line that begins with the key wins. The value is everything after the first ':' (58), or the
     * whole line if there is none. Returns null when no line matches.
     */
    private static String findConfigValue(String config, String key) {
        int lineEnd = config.indexOf("\n");
        int lineStart = 0;
        String line = null;

        while (lineEnd > 0) {
            line = config.substring(lineStart, lineEnd).trim();
            if (line.startsWith(key)) {
                return line.substring(line.indexOf(58) + 1);
            }
            lineStart = lineEnd + 1;
            lineEnd = config.indexOf("\n", lineStart);
        }
        return null;
    }

    /**
     * Keeps empty fields, including a trailing one. Example: "a;;b;" gives "a", "", "b", "".
     */
    private static String[] splitString(String target, String delimiter) {
        Vector tempVector = new Vector();
        int delimLen = delimiter.length();
        int startPos = 0;

        while (true) {
            int delimIndex = target.indexOf(delimiter, startPos);
            // indexOf returns -1 once no delimiter remains, which is always below startPos.
            if (delimIndex < startPos) {
                if (startPos < target.length()) {
                    tempVector.addElement(target.substring(startPos));
                } else {
                    tempVector.addElement("");
                }
                break;
            }
            if (delimIndex == startPos) {
                tempVector.addElement("");
            } else {
                tempVector.addElement(target.substring(startPos, delimIndex));
            }
            startPos = delimIndex + delimLen;
        }

        String[] result = new String[tempVector.size()];
        tempVector.copyInto(result);
        return result;
    }

    // Drops the last character and shifts digits and upper-case letters.
    private static String shiftCharacters(String input) {
        // Bytes come from the platform default charset. Digits '0'-'2' move up 7 and '3'-'9' move
        // down 3. 'A'-'C' move up 23 and 'D'-'Z' move down 3. Everything else is unchanged.
        // Example: "D3x" drops 'x' and becomes "A0".
        byte[] inputBytes = input.substring(0, input.length() - 1).getBytes();
        byte[] outputBytes = new byte[inputBytes.length];

        for (int i = 0; i < inputBytes.length; i++) {
            byte b = inputBytes[i];
            if (b >= 48 && b <= 57) {
                b += (b <= 50) ? 7 : -3;
            } else if (b >= 65 && b <= 90) {
                b += (b <= 67) ? 23 : -3;
            }
            outputBytes[i] = b;
        }

        return new String(outputBytes);
    }

    // Writes the concatenated ids in base 62, left-padded with '0' to five characters.
    private static String encodeIds(String cpId, String gameId, String channelId) {
        String combined = cpId + gameId + channelId;
        int value = Integer.parseInt(combined);
        // 62^5 is 916132832, so the limit is the largest value that fits in five base-62 digits.
        if (value > 916132831) {
            throw new IllegalArgumentException("cpId:" + cpId + "gameId:" + gameId + "channelId:" + channelId + ", too large! unsupports!@_@");
        } else {
            byte[] buffer = new byte[200];
            int bufLen = 0;
            int remainder = 0;

            while (true) {
                // Digits are produced least significant first: 0-9 as '0'-'9', 10-35 as 'A'-'Z'
                // and 36-61 as 'a'-'z'. Example: 125 gives remainder 1, then 2, so the buffer
                // holds "12", compaction turns it into "21" and padding gives "00021".
                remainder = value % 62;
                int charValue = remainder - 0 + (int) '0';

                if (remainder >= 10 && remainder < 36) {
                    charValue = remainder - 10 + (int) 'A';
                } else if (remainder >= 36 && remainder < 62) {
                    charValue = remainder - 36 + (int) 'a';
                }

                buffer[bufLen++] = (byte) charValue;

                // A value below 62 means its digit was the most significant one, so the loop ends
                // here.
                if (value < 62) {
                    String encoded = new String(compactPositive(buffer));
                    int paddingLen = 5 - encoded.length();
                    if (paddingLen == 0) {
                        return encoded;
                    }

                    StringBuffer paddingBuffer = new StringBuffer();
                    for (int i = 0; i < paddingLen; i++) {
                        paddingBuffer.append('0');
                    }
                    paddingBuffer.append(encoded);
                    return paddingBuffer.toString();
                }

                value = (value - remainder) / 62;
            }
        }
    }

    /**
     * Reverses the array and keeps the last validLen bytes of the reversal. Because the written
     * digits sit contiguously at the front and the rest of the buffer is zero, this yields just
     * the digits with the most significant first.
     */
    private static byte[] compactPositive(byte[] input) {
        byte[] reversed = new byte[input.length];
        int validLen = 0;
        for (int i = 0; i < input.length; i++) {
            byte b = input[i];
            if (b > 0) {
                validLen++;
            }
            reversed[input.length - i - 1] = b;
        }
        byte[] compacted = new byte[validLen];
        for (int i = 0; i < validLen; i++) {
            compacted[i] = reversed[reversed.length - validLen + i];
        }
        return compacted;
    }
}
