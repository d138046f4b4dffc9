/*
 * Copies a JSON array's entries as strings into a new list sorted in natural String order; null
 * gives an empty list.
 */
package cn.quavora.android.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSON工具类
 */
public class JSONUtil {

	/**
	 * JSON数组转为排好序的字符串列表，数组为null时得到空列表
	 */
	public static List<String> convertJsonArrayToSortedList(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		}
		// Sorts by char code, so uppercase letters come before lowercase ones.
		Collections.sort(list);
		return list;
	}
}
