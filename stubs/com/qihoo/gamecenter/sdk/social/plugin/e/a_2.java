/* Stand-in for the store SDK, which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.social.plugin.e;

import android.content.Context;

import org.json.JSONArray;

final class a_2 {
	/** Keeps the rank list of the app. */
	static void a(Context context, JSONArray list, String appid) {
		context.getSharedPreferences("social_rank", Context.MODE_PRIVATE).edit().putString(appid, list.toString()).commit();
	}
}
