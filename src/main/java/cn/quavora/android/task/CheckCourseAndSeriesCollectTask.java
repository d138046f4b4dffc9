/*
 * Asks the server whether the item with the given id and type is collected, and turns the reply
 * into one of four status codes.
 */
package cn.quavora.android.task;

import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CheckCourseAndSeriesCollectTask {

	// 返回值: 0 未收藏, 1 已收藏, 2 数据异常, 3 请求失败
	public static int checkCourseAndSeriesCollect(String id, String type) {
		int status = 0;
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("id", id));
		param.add(new BasicNameValuePair("type", type));
		String result = ServerUtil.getResponseFromServerByPost("http://course.example/client/course/isfave.do", 2, param);
		if ("error".equals(result)) {
			status = 3;
		} else {
			try {
				JSONObject jo = new JSONObject(result);
				// Success with added set to false leaves 0. A missing added key throws and gives
				// 2, as does a body that is not JSON.
				if ("success".equals(jo.getString("_rc"))) {
					if(jo.getBoolean("added")){
						status = 1;
					}
				} else {
					status = 2;
				}
			} catch (Exception e) {
				status = 2;
			}
		}

		return status;
	}

}
