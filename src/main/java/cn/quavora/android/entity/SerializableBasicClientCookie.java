/*
 * Wraps an Apache HttpClient cookie in a subclass that implements Serializable, so cookies can go
 * through Java serialization. The static converter builds a new instance from the name and value,
 * then copies the remaining BasicClientCookie state reflectively.
 */
package cn.quavora.android.entity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * @desc 把不可序列化的BasicClientCookie类包装成可序列化的类
 */
public class SerializableBasicClientCookie extends BasicClientCookie implements
		Serializable {

	public SerializableBasicClientCookie(String name, String value) {
		super(name, value);
	}

	public static SerializableBasicClientCookie convertBasicClientCookieToSerializable(
			Cookie cookie) {
		SerializableBasicClientCookie newCookie = new SerializableBasicClientCookie(
				cookie.getName(), cookie.getValue());

		// Every field that BasicClientCookie declares is copied, its private ones (domain, path,
		// expiry date, secure flag, ...) included.
		for (Field field : BasicClientCookie.class.getDeclaredFields()) {
			Object obj;
			try {
				// Lets the private fields of BasicClientCookie be read and written.
				field.setAccessible(true);
				// If the cookie is not a BasicClientCookie this throws IllegalArgumentException,
				// which is only printed, so the copy keeps just its name and value.
				obj = field.get(cookie);
				// Null values are skipped, leaving what the constructor set, and final fields are
				// not written.
				if (obj != null && (!Modifier.isFinal(field.getModifiers()))) {
					field.set(newCookie, obj);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return newCookie;
	}
}
