package com.jaltabex.slidingmenu.bluetooth.le;

/**
 * Hex text of byte arrays, for logs.
 */
public class CHexConver {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Returns the bytes as upper-case hex pairs separated by spaces, e.g. "0A FF"; "" for null.
	 */
	public static String byte2HexStr(byte[] b) {
		if (b == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(b.length * 3);
		for (int i = 0; i < b.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(HEX[(b[i] >> 4) & 0x0F]);
			sb.append(HEX[b[i] & 0x0F]);
		}
		return sb.toString();
	}
}
