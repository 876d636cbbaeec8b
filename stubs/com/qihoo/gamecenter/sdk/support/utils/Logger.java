/* Stand-in for the store SDK, which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.support.utils;

import android.util.Log;

public final class Logger {
	public static void debug(String tag, Object... parts) {
		StringBuilder text = new StringBuilder();
		for (Object part : parts) {
			text.append(part);
		}
		Log.d(tag, text.toString());
	}
}
