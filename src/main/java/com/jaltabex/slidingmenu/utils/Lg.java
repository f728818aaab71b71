package com.jaltabex.slidingmenu.utils;

import android.util.Log;

/**
 * Debug log with the app's tag.
 */
public class Lg {

	private static final String TAG = "BleMeter";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
