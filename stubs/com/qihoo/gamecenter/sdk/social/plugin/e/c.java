/* Stand-in for the store SDK, which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.social.plugin.e;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.support.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Host of the friend rank plug-in task (c$1). It holds no anonymous class: c$1 is taken. */
public class c {
	final Context a_4;
	String b_3;

	public c(Context context) {
		a_4 = context;
	}

	/** Asks for the rank list that the intent describes; the callback gets the answer. */
	public void getRankList(Intent intent, IDispatcherCallback callback) {
		new c$1(this, intent, callback).execute();
	}

	static void a(Context context, JSONObject answer) {
		Logger.debug("Plugin.c", "errno=", answer.optInt("errno", -1));
	}

	/** The list in the answer's data. */
	JSONArray a(String response) throws JSONException {
		return new JSONObject(response).getJSONArray("data");
	}

	static final class a {
		/** The cache key of a rank request. */
		static String a(Intent intent) {
			return "rank_" + intent.getBooleanExtra("fetch_platform_friends", false) + "_" + intent.getStringExtra("topnid")
					+ "_" + intent.getStringExtra("orderby") + "_" + intent.getStringExtra("start") + "_"
					+ intent.getStringExtra("count");
		}
	}
}
