/*
 * Sends HTTP POST and GET requests with Apache HttpClient and returns the response body as a
 * string, or on network failure a small JSON object whose errorCode tells the kind of failure,
 * instead of throwing. Each call builds a new DefaultHttpClient; the cookie variants fill a fresh
 * BasicCookieStore from UserSession's static cookies through dealCookie, and most requests take
 * their timeouts from HttpConnectionSettingParams.
 */
package cn.quavora.android.utils;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ServerUtil {
	/**
	 * Shorter POST overloads fill in defaults and delegate: no form params, UTF-8 encoding and
	 * cookie type 3, so getResponseFromServerByPost(url) ends as (url, 3, null, UTF_8).
	 */
	public static String getResponseFromServerByPost(String request_url) {
		return getResponseFromServerByPost(request_url, null);
	}

	public static String getResponseFromServerByPost(String request_url, List<NameValuePair> nvps) {
		return getResponseFromServerByPost(request_url, nvps, HTTP.UTF_8);
	}

	public static String getResponseFromServerByPost(String request_url, List<NameValuePair> nvps, String encoding) {
		return getResponseFromServerByPost(request_url, 3, nvps, encoding);
	}
	
	/**
	 * Overloads taking cookie_type keep that type but default to no params and UTF-8.
	 */
	public static String getResponseFromServerByPost(String request_url, int cookie_type) {
		return getResponseFromServerByPost(request_url, cookie_type, null);
	}

	public static String getResponseFromServerByPost(String request_url, int cookie_type, List<NameValuePair> nvps) {
		return getResponseFromServerByPost(request_url, cookie_type, nvps, HTTP.UTF_8);
	}

	/**
	 * @param request_url
	 * @param cookie_type
	 * 					1:讯信通cookie设置
	 * 					2.蓝信cookie设置
	 * 					3.教学通cookie设置
	 * @param nvps
	 * @param encoding
	 * @return
	 */
	public static String getResponseFromServerByPost(String request_url, int cookie_type, List<NameValuePair> nvps, String encoding) {
		String ret = "";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		CookieStore cookieStore = new BasicCookieStore();
		// dealCookie adds the three cookies for type 1, 2 or 3 to the new store; any other type
		// leaves it empty, sending no cookies.
		cookieStore = dealCookie(cookieStore, cookie_type);
		
		httpClient.setCookieStore(cookieStore);
		
		HttpPost httpPost = new HttpPost(request_url);
		// Request-level timeouts of 3000 ms for connecting and reading come from the shared params
		// object.
		httpPost.setParams(HttpConnectionSettingParams.getHttpParamsWithTimeoutProp());
		
		// 设置post参数
		if (nvps != null) {
			try {
				HttpEntity httpEntity = new UrlEncodedFormEntity(nvps, encoding);
				httpPost.setEntity(httpEntity);
			} catch (Exception e) {
				ret = "{\"errorCode\":\"-5\"}";
				return ret;
			}
		}
		// 客户端执行httpPost方法,返回响应
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Only status 200 returns the body; any other status, such as 404 or 500, becomes
			// errorCode -1 without reading the body.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				ret = EntityUtils.toString(httpResponse.getEntity());
			} else {
				ret = "{\"errorCode\":\"-1\"}";
			}
		} catch (org.apache.http.conn.ConnectTimeoutException cte) {
			ret = "{\"errorCode\":\"-2\"}";
		} catch (java.net.SocketTimeoutException ste) {
			ret = "{\"errorCode\":\"-3\"}";
			return ret;
		} catch (org.apache.http.conn.HttpHostConnectException hhe) {
			ret = "{\"errorCode\":\"-4\"}";
			return ret;
		} catch (Exception e) {
			ret = "{\"errorCode\":\"-5\"}";
			return ret;
		}
		return ret;
	}

	/**
	 * Posts a caller-built multipart body with the same three cookies dealCookie adds for type 3
	 * and sets no timeout params of its own; status and exceptions map to the same error codes as
	 * the form POST.
	 */
	public static String getResponseFromServerByPostWithMultipartEntity(String request_url, MultipartEntity multipartEntity) {
		String ret = "";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		CookieStore cookieStore = new BasicCookieStore();
		
		cookieStore.addCookie(UserSession.JxtSessionCookie);
		cookieStore.addCookie(UserSession.JxtTicketCookie);
		cookieStore.addCookie(UserSession.JxtXxtIdCookie);
		httpClient.setCookieStore(cookieStore);
		HttpPost httpPost = new HttpPost(request_url);
		// 设置post参数
		try {
			httpPost.setEntity(multipartEntity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				ret = EntityUtils.toString(httpResponse.getEntity());
			} else {
				ret = "{\"errorCode\":\"-1\"}";
			}
		} catch (org.apache.http.conn.ConnectTimeoutException cte) {
			ret = "{\"errorCode\":\"-2\"}";
		} catch (java.net.SocketTimeoutException ste) {
			ret = "{\"errorCode\":\"-3\"}";
		} catch (org.apache.http.conn.HttpHostConnectException hhe) {
			ret = "{\"errorCode\":\"-4\"}";
		} catch (Exception e) {
			ret = "{\"errorCode\":\"-5\"}";
		}
		return ret;
	}
	
	/**
	 * Besides the client-level timeouts set below, the request also carries the shared 3000 ms
	 * params from HttpConnectionSettingParams; status and exception handling match the POST
	 * methods.
	 */
	public static String getResponseFromServerByGet(String requestURL, int cookieType) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		//设置连接超时时间为3000毫秒，获取数据超时时间为5000毫秒
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		
		HttpGet httpGet = new HttpGet(requestURL);
		String retString = "{\"errorCode\":\"-2\"}";
		try {
			CookieStore store = new BasicCookieStore();
			store = dealCookie(store, cookieType);
			
			httpClient.setCookieStore(store);
			
			httpGet.setParams(HttpConnectionSettingParams.getHttpParamsWithTimeoutProp());
			
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				retString = EntityUtils.toString(httpResponse.getEntity());
			}else{
				retString = "{\"errorCode\":\"-1\"}";
			}
		} catch (org.apache.http.conn.ConnectTimeoutException cte) {
			retString = "{\"errorCode\":\"-2\"}";
		} catch (java.net.SocketTimeoutException ste) {
			retString = "{\"errorCode\":\"-3\"}";
		} catch (org.apache.http.conn.HttpHostConnectException hhe){
			retString = "{\"errorCode\":\"-4\"}";
		} catch (Exception e) {
			retString = "{\"errorCode\":\"-5\"}";
		}
		
		return retString;
	}
	
	/**
	 * Same flow as getResponseFromServerByGet, but no cookie store is filled here, so none of
	 * UserSession's cookies are sent.
	 */
	public static String getResponseFromServerByGetWithOutCookie(String requestURL){
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		//设置连接超时时间为3000毫秒，获取数据超时时间为5000毫秒
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		
		HttpGet httpGet = new HttpGet(requestURL);
		String retString = "{\"errorCode\":\"-2\"}";
		try {
			httpGet.setParams(HttpConnectionSettingParams.getHttpParamsWithTimeoutProp());
			
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				retString = EntityUtils.toString(httpResponse.getEntity());
			}else{
				retString = "{\"errorCode\":\"-1\"}";
			}
		} catch (org.apache.http.conn.ConnectTimeoutException cte) {
			retString = "{\"errorCode\":\"-2\"}";
		} catch (java.net.SocketTimeoutException ste) {
			retString = "{\"errorCode\":\"-3\"}";
		} catch (org.apache.http.conn.HttpHostConnectException hhe){
			retString = "{\"errorCode\":\"-4\"}";
		} catch (Exception e) {
			retString = "{\"errorCode\":\"-5\"}";
		}
		
		return retString;
	}
	
	/**
	 * Adds one group of three UserSession cookies to the given store and returns that same store:
	 * 1 picks the Xxt fields, 2 the Lx fields, 3 the Jxt fields; other values add nothing.
	 */
	public static CookieStore dealCookie(CookieStore cookiestore, int cookieType){
		if (cookieType == 1) {
			cookiestore.addCookie(UserSession.XxtSessionCookie);
			cookiestore.addCookie(UserSession.XxtTicketCookie);
			cookiestore.addCookie(UserSession.XxtXxtIdCookie);
		} else if (cookieType == 2) {
			cookiestore.addCookie(UserSession.LxSessionCookie);
			cookiestore.addCookie(UserSession.LxTicketCookie);
			cookiestore.addCookie(UserSession.LxXxtIdCookie);
		} else if (cookieType == 3) {
			cookiestore.addCookie(UserSession.JxtSessionCookie);
			cookiestore.addCookie(UserSession.JxtTicketCookie);
			cookiestore.addCookie(UserSession.JxtXxtIdCookie);
		}
		
		return cookiestore;
	}
}
