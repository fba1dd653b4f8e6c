package com.cynovia.xbikeapi;

import android.util.Log;

/**
 * Debug log of the library, written to Android's log.
 */
public class ADLog {

	/**
	 * Forwards the tag and message unchanged to Android's Log.d.
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
