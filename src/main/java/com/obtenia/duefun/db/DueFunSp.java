package com.obtenia.duefun.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置（SharedPreferences），须在 DueFunCache 首次使用前 Init
 */
public class DueFunSp {
	private static SharedPreferences sp;

	public static void Init(Context ct) {
		sp = ct.getSharedPreferences("duefun", Context.MODE_PRIVATE);
	}

	public static String getString(String key, String def) {
		return sp.getString(key, def);
	}

	public static void putString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public static boolean getBoolean(String key, boolean def) {
		return sp.getBoolean(key, def);
	}

	public static void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public static int getInt(String key, int def) {
		return sp.getInt(key, def);
	}

	public static void putInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public static long getLong(String key, long def) {
		return sp.getLong(key, def);
	}
}
