/* Stand-in for the store SDK, which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.common.util;

import android.content.Context;

public final class AppInfoUtil {
	/** The app's id at the store: its package name. */
	public static String getAppId(Context context) {
		return context.getPackageName();
	}
}
