/*
 * Turns backslash-u escapes back into characters and copies every other character as it is.
 */
package cn.quavora.android.utils;

/**
 * 字符集工具类
 */
public class CharsetUtil {

	/**
	 * 把字符串中的\\uXXXX转义还原为字符，其余字符不变
	 */
	public static String decodeUnicode(String str) {
		StringBuilder sb = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			char c = str.charAt(i);
			// All four hex digits must be present: a backslash, u and 0041 become A, while a
			// shorter tail is copied unchanged. A group that is not hex throws
			// NumberFormatException.
			if (c == '\\' && i + 5 < str.length() && str.charAt(i + 1) == 'u') {
				sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}
}
