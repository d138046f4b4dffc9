/*
 * Hands out one shared BasicHttpParams instance; each call rewrites its connect and socket
 * timeouts to 3000 ms and returns that same object, so every request given it shares it.
 */
package cn.quavora.android.utils;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpConnectionSettingParams {
	private final static int CONNECTION_TIMEOUT = 3000;
	private final static int READ_TIMEOUT = 3000;
	private final static HttpParams httpParams = new BasicHttpParams();
	
	public static HttpParams getHttpParamsWithTimeoutProp(){
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);
		
		return httpParams;
	}
}
