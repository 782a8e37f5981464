/**
 * Gets a PayInfo from PayCodes.createPayInfo with fixed arguments, logs its fields, and sorts its
 * content and numbers into slots. selectCodes sets freeEnabled only when both free fields are
 * non-null. It sets mode 2 when feePrice is 2 and mode 1 otherwise, filling only that mode's slot
 * pair. getNumbers and getAllNumbers pick the pair by mode, and the "all" form adds the free
 * content and number. Static helpers format progress text for the user.
 */
public final class SmsPlanner {

	private String freeCode;
	private String freeDest;
	private String smsCode1;
	private String smsDest1;
	private String smsCode2;
	private String smsDest2;
	public int mode = 0;

	public PayInfo feeInfo; // 用于临时存储计费信息数据。

	public boolean freeEnabled;
	public StringBuffer info = new StringBuffer();

	public SmsPlanner() {
		try {
			feeInfo = PayCodes.createPayInfo("109", "005", "00", "000", "4");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		info.append("免费号码:" + feeInfo.freeNumber + "\n");
		info.append("免费内容:" + feeInfo.freeContent + "\n");
		info.append("收费号码:" + feeInfo.feeNumber + "\n");
		info.append("收费内容:" + feeInfo.feeContent + "\n");
		info.append("收费条数:" + feeInfo.feeCount + "\n");
		info.append("收费单价:" + feeInfo.feePrice + "\n");
		info.append("收费提示语:" + feeInfo.feeTip + "\n\n");

		System.out.println(info.toString());
		// selectCodes must run after feeInfo is assigned, since it reads only feeInfo.
		selectCodes();
	}

	private void selectCodes() {
		// 判断是否有免费下发逻辑
		if (feeInfo.freeNumber != null && feeInfo.freeContent != null) {
			freeEnabled = true;
			// 记录精确用到的指令和发送
			freeCode = feeInfo.freeContent;
			System.out.println("freeCode:   " + freeCode);
			freeDest = feeInfo.freeNumber;
			System.out.println("freeDest:   " + freeDest);
			// 判断是否为2条精确
			if (feeInfo.feePrice == 2) {
				mode = 2;
				smsCode2 = feeInfo.feeContent;
				smsDest2 = feeInfo.feeNumber;
				System.out.println("精确smSCode2: " + smsCode2);
				System.out.println("精确smSDest2: " + smsDest2);
			} else {
				mode = 1;
				smsCode1 = feeInfo.feeContent;
				smsDest1 = feeInfo.feeNumber;
				System.out.println("精确smSCode1: " + smsCode1);
				System.out.println("精确smSDest1: " + smsDest1);
			}
		} else // 选出模糊指令
		{
			// Without free data, freeCode and freeDest stay null, so the four-element getters
			// return nulls in slots 2 and 3.
			freeEnabled = false;
			if (feeInfo.feePrice == 2) // 判断是否为2条模糊
			{
				mode = 2;
				smsCode2 = feeInfo.feeContent;
				smsDest2 = feeInfo.feeNumber;
				System.out.println("模糊smSCode2: " + smsCode2);
				System.out.println("模糊smSDest2: " + smsDest2);
			} else {
				mode = 1;
				smsCode1 = feeInfo.feeContent;
				smsDest1 = feeInfo.feeNumber;
				System.out.println("模糊smSCode1: " + smsCode1);
				System.out.println("模糊smSDest1: " + smsDest1);
			}
		}
	}

	private String[] getPrimaryPair() {
		String[] str = new String[2];
		str[0] = smsCode1;
		str[1] = smsDest1;
		return str;
	}

	private String[] getFreeNumbers() {
		String[] str = new String[4];
		str[0] = smsCode1;
		str[1] = smsDest1;
		str[2] = freeCode;
		str[3] = freeDest;
		return str;
	}

	private String[] getSecondaryPair() {
		String[] str = new String[2];
		str[0] = smsCode2;
		str[1] = smsDest2;
		return str;
	}

	public final String[] getSecondaryFull() {
		String[] str = new String[4];
		str[0] = smsCode2;
		str[1] = smsDest2;
		str[2] = freeCode;
		str[3] = freeDest;
		return str;
	}

	/**
	 * Returns [content, number] for the active mode; the other pair's slots stay null.
	 */
	public final String[] getNumbers() {
		if (mode == 2) {
			return getSecondaryPair();
		}
		return getPrimaryPair();
	}

	public final String[] getAllNumbers() {
		if (mode == 2) {
			return getSecondaryFull();
		}
		return getFreeNumbers();
	}

	public final String getTip() {
		return feeInfo.feeTip;
	}

	/**
	 * The remaining count is idx + 1, one more than buildSentMessage gives. With orderId 1 and idx
	 * 2, the text says 1 sent and 3 still to send.
	 */
	public static String buildSentSmsMessage(int orderId, int idx) {
		return new StringBuffer().append("您已经发送").append(orderId).append("条短信，还需发送").append(idx + 1).append(
				"条短信，第一条免费短信是用来接收免费游戏信息。").toString();
	}

	public static String buildSentMessage(int orderId, int idx) {
		return new StringBuffer().append("您已经发送").append(orderId).append("条短信，还需发送").append(idx).append("条短信。")
				.toString();
	}
}
