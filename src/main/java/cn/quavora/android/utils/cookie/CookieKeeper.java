package cn.quavora.android.utils.cookie;

import cn.quavora.android.entity.UserInfo;

import org.apache.http.cookie.Cookie;

/**
 * Static holders that live only in process memory. Each starts as null and any class can overwrite
 * it.
 */
public class CookieKeeper {

	/**静态Cookie JxtXxtIdCookie**/
	public static Cookie JxtXxtIdCookie;
	/**静态Cookie JxtTicketCookie**/
	public static Cookie JxtTicketCookie;
	/**静态Cookie JxtSessionCookie**/
	public static Cookie JxtSessionCookie;
	
	/**静态Cookie XxtXxtIdCookie**/
	public static Cookie XxtXxtIdCookie;
	/**静态Cookie XxtTicketCookie**/
	public static Cookie XxtTicketCookie;
	/**静态Cookie XxtSessionCookie**/
	public static Cookie XxtSessionCookie;
	
	/**静态Cookie LxXxtIdCookie**/
	public static Cookie LxXxtIdCookie;
	/**静态Cookie LxTicketCookie**/
	public static Cookie LxTicketCookie;
	/**静态Cookie LxSessionCookie**/
	public static Cookie LxSessionCookie;
	
	//用户信息
	public static UserInfo UserInfo;
}
