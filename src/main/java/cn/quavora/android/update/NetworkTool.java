/*
 * Fetches a URL with a plain HTTP GET and returns the whole body as a UTF-8 string, read fully
 * into memory.
 */
package cn.quavora.android.update;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络工具：取得网址的内容
 */
public class NetworkTool {

	/**
	 * GET取得网址返回的文本（UTF-8）
	 */
	public static String getContent(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// The connection times out after 3 s and each read after 5 s. Timeouts and any HTTP or IO
		// failure leave as exceptions, and the stream is closed either way.
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(5000);
		InputStream is = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			is.close();
		}
	}
}
