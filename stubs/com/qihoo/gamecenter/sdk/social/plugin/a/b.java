/* Stand-in for the store SDK, which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.social.plugin.a;

import android.content.Context;

/** The answers cache, kept in shared preferences. */
public final class b {
	public static void a(Context context, String key, String value) {
		context.getSharedPreferences("social_cache", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void b(Context context, String key) {
		context.getSharedPreferences("social_cache", Context.MODE_PRIVATE).edit().remove(key).commit();
	}
}
