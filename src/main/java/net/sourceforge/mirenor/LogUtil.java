/*
 * Writes debug, info and error messages to Android's log under one tag; a null message is logged
 * as the text null.
 */
package net.sourceforge.mirenor;

import android.util.Log;

/**
 * 应用日志，统一的 TAG。
 */
public class LogUtil {
	private static final String TAG = "wy93sy";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
