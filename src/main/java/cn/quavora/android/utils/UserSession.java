/*
 * Process-wide static holders for an Account and three groups of session, ticket and id cookies,
 * which ServerUtil reads when building cookie stores; fields stay null until assigned.
 */
package cn.quavora.android.utils;

import cn.quavora.android.entity.Account;

import org.apache.http.cookie.Cookie;

public class UserSession {
	public static Cookie XxtSessionCookie;
	public static Cookie XxtTicketCookie;	
	public static Cookie XxtXxtIdCookie;
	
	public static Cookie LxSessionCookie;
	public static Cookie LxTicketCookie;
	public static Cookie LxXxtIdCookie;
	
	public static Cookie JxtSessionCookie;
	public static Cookie JxtTicketCookie;
	public static Cookie JxtXxtIdCookie;
	
	public static Account userAccount;
}
