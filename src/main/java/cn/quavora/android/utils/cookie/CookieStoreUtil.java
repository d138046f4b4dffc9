package cn.quavora.android.utils.cookie;

import android.content.Context;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存Cookie帮助类，采用Properties保存信息，Cookie信息转换为Json保存。
 * 这里设置为单例模式
 */
public class CookieStoreUtil {

	/** key值 **/
	private static final String KEY_NAME = "cookie";
	/** 保存cookie文件名常量 **/
	private static String COOKIE_STORE_FILE_NAME = "cookies";
	/** 单例模式，保存单例对象 **/
	private static CookieStoreUtil cookieStore;
	/** 上下文 **/
	private Context context;

	/**
	 * 访问私有化
	 * 
	 * @param context
	 *            上下文
	 */
	private CookieStoreUtil(Context context) {
		this.context = context;
	}

	/**
	 * 单例模式获取本工具类
	 * 
	 * @param context
	 *            上下文
	 * @return 本工具类
	 */
	public static CookieStoreUtil getInstance(Context context) {
		// The context from the first call is kept for the life of the process; contexts passed on
		// later calls are ignored.
		if (cookieStore == null) {
			cookieStore = new CookieStoreUtil(context);
		}
		return cookieStore;
	}

	/**
	 * 添加Cookie到用户存储文件中去 <br>
	 * <b>使用范例</b><br>
	 * <blockquote>
	 * 
	 * <pre>
	 * BasicClientCookie cookie = new BasicClientCookie(&quot;name&quot;, &quot;value&quot;);
	 * cookie.setDomain(&quot;www.example&quot;);
	 * cookie.setPath(&quot;/&quot;);
	 * 
	 * CookieStoreUtil store = CookieStoreUtil.getInstance(this);
	 * if (store.addCookie(cookie)) {
	 * 	// Success到这里
	 * }
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 * 
	 * @param cookie
	 *            要存储的Cookie对象
	 * @return 成功返回true，失败返回false
	 */
	public boolean addCookie(Cookie cookie) {
		// Only an IOException from the file write yields false.
		boolean isSave = false;
		try {
			// 写入到Cookie存储文件中去
			writeCookieInfoInFile(cookie);
			isSave = true;
		} catch (IOException e) {
			e.printStackTrace();
			isSave = false;
		}
		return isSave;
	}

	/**
	 * 返回一个Cookie对象被JSON序列化的JSON字符串
	 * 
	 * <b>返回字符串格式</b> <br>
	 * <blockquote>
	 * <table border="1" cellspacing="0" cellpadding="0">
	 * <tr>
	 * <td colspan="2" align="center">表详细信息</td>
	 * </tr>
	 * <tr>
	 * <td align="center">字段名</td>
	 * <td align="center">是否可空</td>
	 * </tr>
	 * <tr>
	 * <td>name</td>
	 * <td>否</td>
	 * </tr>
	 * <tr>
	 * <td>value</td>
	 * <td>否</td>
	 * </tr>
	 * <tr>
	 * <td>domain</td>
	 * <td>是</td>
	 * </tr>
	 * <tr>
	 * <td>expiryTime</td>
	 * <td>是</td>
	 * </tr>
	 * </table> </blockquote>
	 * <p>
	 * 日期是getTime()毫秒表示
	 * </p>
	 * 
	 * @param cookie
	 *            要序列化的cookie对象
	 * @return cookie对象的JSONString
	 */
	public String serializeCookieToJSONString(Cookie cookie) {
		JSONObject jo = null;
		try {
			jo = new JSONObject();
			jo.put("name", cookie.getName());
			jo.put("value", cookie.getValue());
			jo.put("domain", cookie.getDomain());
			// The expiry date is stored as epoch milliseconds; a session cookie has none.
			if (cookie.getExpiryDate() != null) {
				jo.put("expiryTime", cookie.getExpiryDate().getTime());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If a put fails, the partly filled object is still returned as a string.
		return String.valueOf(jo);
	}

	/**
	 * DeSerializeJSONString 并返回
	 * 
	 * <b>JSONString字段</b> <br>
	 * <blockquote>
	 * <table border="1" cellspacing="0" cellpadding="0">
	 * <tr>
	 * <td colspan="2" align="center">表详细信息</td>
	 * </tr>
	 * <tr>
	 * <td align="center">字段名</td>
	 * <td align="center">是否可空</td>
	 * </tr>
	 * <tr>
	 * <td>name</td>
	 * <td>否</td>
	 * </tr>
	 * <tr>
	 * <td>value</td>
	 * <td>否</td>
	 * </tr>
	 * <tr>
	 * <td>domain</td>
	 * <td>是</td>
	 * </tr>
	 * <tr>
	 * <td>expiryTime</td>
	 * <td>是</td>
	 * </tr>
	 * </table>
	 * </blockquote> <a id=expiryTime></a>
	 * <p>
	 * expiryTime为毫秒表示的时间
	 * </p>
	 * 
	 * @param JSONString
	 *            要反序列化的JSON字符串
	 * @return Cookie出现问题返回NULL
	 */
	public Cookie deSerializeJSONStringToCookie(String JSONString) {
		BasicClientCookie cookie = null;
		try {
			JSONObject jo = new JSONObject(JSONString);
			
			cookie = new BasicClientCookie(jo.getString("name"), jo.getString("value"));
			cookie.setDomain(jo.optString("domain", null));
			// The time zone does not change the instant: setTimeInMillis and getTime both work in
			// absolute milliseconds.
			if (jo.has("expiryTime")) { // 会话Cookie没有过期时间
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
				cal.setTimeInMillis(jo.getLong("expiryTime"));
				cookie.setExpiryDate(cal.getTime());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Null when the string is not valid JSON or name or value is missing.
		return cookie;
	}

	/**
	 * 检查cookie是否过期
	 * 
	 * @param cookie 要检查的Cookie
	 * @return 过期返回true，未过期false
	 */
	public boolean checkCookieIsExpired(Cookie cookie) {

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
		// A cookie expiring exactly now counts as expired, because the comparison is <= 0. A
		// session cookie, with no expiry date, has not expired.
		return cookie.getExpiryDate() != null && cookie.getExpiryDate().compareTo(cal.getTime()) <= 0;
	}

	/**
	 * 根据Cookie的Name和Cookie的Domain 查找这个Cookie
	 * @param name cookie名子
	 * @param domain cookie所在的领域(子域名或者域名)
	 * @return 查找成功返回所查找的Cookie，反之返回null
	 */
	public Cookie getCookieByCookieNameAndDomain(String name, String domain) {
		List<Cookie> cookies = this.readCookiesInfoFromFile();
		// The file is re-read on every call, and the first cookie matching both name and domain is
		// returned.
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals(name)
					&& TextUtils.equals(cookie.getDomain(), domain)) {
				return cookie;
			}
		}
		return null;
	}

	/**
	 * 从文件中读取cookies的信息
	 * @return 保存所有cookies的集合
	 */
	private List<Cookie> readCookiesInfoFromFile() {
		List<Cookie> cookies = new ArrayList<Cookie>();
		try {
			Properties properties = new Properties();
			// When the file does not exist yet, the exception is caught below and an empty list is
			// returned.
			FileInputStream fis = context.openFileInput(COOKIE_STORE_FILE_NAME);
			properties.load(fis);

			// 在客户端Cookie文件中取出Cookie字符串
			String cookiesInfo;
			if (properties.get(KEY_NAME) == null) {
				cookiesInfo = null;
			} else {
				cookiesInfo = String.valueOf(properties.get(KEY_NAME));
			}

			// An absent or empty "cookie" property yields an empty list.
			if (cookiesInfo != null && !"".equals(cookiesInfo)) {// 有cookie信息时才解析
				JSONArray cookiesArray = new JSONArray(cookiesInfo);
				for (int i = 0; i < cookiesArray.length(); i++) {
					// Each array element is a JSON string. It is parsed into an object, then
					// turned back into a string for deserializing.
					JSONObject cookieObj = new JSONObject(cookiesArray
							.getString(i));
					Cookie cookie = this.deSerializeJSONStringToCookie(String
							.valueOf(cookieObj));
					if (cookie != null) { // 读不出的Cookie不加入集合
						cookies.add(cookie);
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cookies;
	}

	/**
	 * 应用：添加Cookie到正在使用的Cookie文件中
	 * 
	 * @param cookie 要写入的cookie信息
	 * @throws IOException  写入cookie是出现异常
	 */
	private void writeCookieInfoInFile(Cookie cookie) throws IOException {
		// 写入到文件中去，存储格式为 cookie=json
		
		// 首先读出文件中的cookie的信息
		List<Cookie> cookies = this.readCookiesInfoFromFile();
		// The array is rebuilt on every add. Existing cookies are written back in file order, a
		// cookie with the same name and domain is replaced in place, and otherwise the new one is
		// appended.
		JSONArray cookiesArray = new JSONArray();
		if (cookies.isEmpty()) {
			cookiesArray.put(this.serializeCookieToJSONString(cookie));			
		} else {

			boolean isReplaced = false;
			Iterator<Cookie> itCookieOri = cookies.iterator();
			while (itCookieOri.hasNext()) {
				Cookie tempCookie = itCookieOri.next();
				if (tempCookie.getName().equals(cookie.getName())
						&& TextUtils.equals(tempCookie.getDomain(), cookie.getDomain())) {
					// 如果发现在已经存在的cookies中存在我们要加入的那个cookie那么就
					// 用新的替换老的
					tempCookie = cookie;
					isReplaced = true;
				}
				cookiesArray.put(this.serializeCookieToJSONString(tempCookie));	
			}
			// 不存在同名同域的cookie时追加新的cookie
			if (!isReplaced) {
				cookiesArray.put(this.serializeCookieToJSONString(cookie));
			}

		}
		Properties properties = new Properties();
		// The whole array is stored as a single property value under KEY_NAME.
		properties.put(KEY_NAME, String.valueOf(cookiesArray));
		// MODE_PRIVATE overwrites the file, so the full cookie set is rewritten on each add.
		FileOutputStream fs = context.openFileOutput(COOKIE_STORE_FILE_NAME,
				Context.MODE_PRIVATE);
		properties.store(fs, "cookies info");

	}

}
