/*
 * Helpers that classify a question type and turn question text and JSON choices into display
 * strings.
 */
package cn.quavora.android.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionUtil {
	public static boolean isSubjectiveQuestion(String questionTypeName){
		// False only for these three values; any other name is subjective, and null throws.
		if (questionTypeName.equals("单选题")
			|| questionTypeName.equals("1")
			|| questionTypeName.equals("判断题")) {
		return false;
		}
		
		return true;
	}
	
	public static String getTransformedFillVacancyQcontent(String qcontent) {
			// Each marker like [#12#] becomes four underscores: "a[#1#]b" gives "a____b".
			String result=qcontent.replaceAll("\\[\\#\\d+\\#\\]", "____");
		return result;
	}
	
	public static String getTransformedFillVacancyQanswer(String qchoice, String answer) throws JSONException {
			if (answer.equals("Z")) {
				JSONObject joQ = new JSONObject(qchoice);
				JSONArray ja = joQ.getJSONArray("Z");
				String result = "";

				for (int i = 0; i < ja.length(); i++) {
					result += ja.getString(i) + ",";
				}
				// Drops the trailing comma, so ["x","y"] gives "x,y"; an empty array makes
				// substring(0, -1) throw.
				return result.substring(0, result.length() - 1);
			} else {
				JSONObject joQ = new JSONObject(qchoice);
				return joQ.getString("H");
		}
	}
}
