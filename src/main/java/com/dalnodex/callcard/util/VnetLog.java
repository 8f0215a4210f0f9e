/*
 * Thin wrappers over android.util.Log that pass each message on at the matching level, but only
 * while the static isDug flag is true.
 */
package com.dalnodex.callcard.util;

import android.util.Log;

/**
 * 日志IO调试交流
 * 
 * Setting isDug = true then you can see the log information.
 * 
 */
public class VnetLog {

	/**
	 * A boxed Boolean, unboxed on each call, so a null value makes every logging call throw.
	 */
	public static Boolean isDug = true;

	public static void i(String tag,String msg) {
		if (isDug) 
			Log.i(tag, msg);
	}

	public static void v(String tag,String msg) {
		if (isDug) 
			Log.v(tag, msg);
	}

	public static void d(String tag,String msg) {
		if (isDug)
			Log.d(tag, msg);
	}

	public static void w(String tag,String msg) {
		if (isDug)
			Log.w(tag, msg);
	}

	public static void e(String tag,String msg) {
		if (isDug)
			Log.e(tag, msg);
	}
}
