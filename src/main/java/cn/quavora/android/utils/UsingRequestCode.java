package cn.quavora.android.utils;

/**
 * The code passed to startActivityForResult and checked again in onActivityResult.
 */
public class UsingRequestCode {
	/**
	 * UsingRequestCodeUsage:
	 * Used in Activities which send request code and handle the returned result  
	 */
	public static final int REQUEST_CODE_1 = 1;
}
