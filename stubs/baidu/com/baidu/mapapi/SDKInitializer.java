/*
 * Stand-in for the Baidu map SDK's initializer: the real one loads native map code; here there is nothing to load.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	/**
	 * Empty here; the real method loads the native map code and must run before a MapView is made.
	 */
	public static void initialize(Context ct) {
	}
}
