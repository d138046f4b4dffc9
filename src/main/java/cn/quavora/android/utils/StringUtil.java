/*
 * Prepares strings for sending to the server and shortens text to a prefix plus suffix.
 */
package cn.quavora.android.utils;

public class StringUtil {
	
	/**
	 * 获得用于服务器端处理的经过处理的string
	 * @param string 待处理的String
	 * @return
	 */
	public static String getReplacedStringForTransfer(String string){
		String dealedString = string;
		// Backslashes are doubled before quotes are escaped; otherwise the backslash added before
		// each quote would be doubled too. a"b\c becomes a\"b\\c.
		dealedString = dealedString.replace("\\", "\\\\");
		dealedString = dealedString.replace("\"", "\\\"");
		dealedString = dealedString.replace("\n", "");
		dealedString = dealedString.replace("\r", "");
		
		return dealedString;
	}
	/**
	 * 字符换切片
	 * @param startString 需要截取的字符
	 * @param preffix	需要截取到的索引前
	 * @param suffix   需要追加的字符串
	 * @return
	 */
	public static  String getStringSubSuffix(String startString, int preffix, String suffix) {
		if(startString==null){
			return null;
		}
		String subString = startString;
		int length = startString.length();
		// ("abcdef", 3, "...") gives "abc..."; strings no longer than preffix come back unchanged,
		// and null gives null.
		if(length>preffix){
			subString = startString.substring(0, preffix);
			subString+=suffix;
		}
		return subString;
	}

}
