/*
 * Passes error and debug messages to Android's log only when BuildConfig.DEBUG is true.
 */
package com.obritia.game.yummydrops;

import android.util.Log;

public class AppLogger {
 
	public static final boolean DEBUG = BuildConfig.DEBUG;

	public static void e(String Tag, String Msg) {
		if (DEBUG)
			Log.e(Tag, Msg);
	}

	public static void d(String Tag, String Msg) {
		if (DEBUG)
			Log.d(Tag, Msg);
	}

}
