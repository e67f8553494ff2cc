/*
 * Wraps one private SharedPreferences file; every put writes one key with commit, so the value is
 * on disk before the call returns.
 */
package com.dorviria.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地设置（登录的用户、Token、IP、开关等）。
 * 没有保存过的键：getInt 得 -1（User_ID 为 -1 即未登录），getString 得 ""，getBoolean 得 false。
 */
public class PreferencesUtils {
	private static final String PREFERENCE_NAME = "wy93sy";

	/**
	 * Each call fetches the preferences again, and Android hands back the same cached instance for
	 * the same name.
	 */
	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String key, String value) {
		get(context).edit().putString(key, value).commit();
	}

	public static String getString(Context context, String key) {
		return get(context).getString(key, "");
	}

	public static void putInt(Context context, String key, int value) {
		get(context).edit().putInt(key, value).commit();
	}

	public static int getInt(Context context, String key) {
		// -1 doubles as "not set", so a stored -1 cannot be told apart from a missing key.
		return get(context).getInt(key, -1);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		get(context).edit().putBoolean(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key) {
		return get(context).getBoolean(key, false);
	}

	/** 删除一项，之后读到的是上面的默认值 */
	public static void removeSetting(Context context, String key) {
		get(context).edit().remove(key).commit();
	}
}
