/* Stand-in for the store SDK (sign-in, billing and social services), which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.login.plugin.util.TokenStore;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each request by its function_code at once, as the user of the SDK's screens would: a
 * sign-in gives a new token, a payment stays unpaid, the quit screen quits, and the
 * anti-addiction query knows only the users registered through the real-name screen here.
 */
public final class Matrix {

	private static final Set<String> realNames = new HashSet<String>();

	private static boolean initialized;

	public static void init(Activity activity) {
		initialized = true;
	}

	public static void destroy(Context context) {
		initialized = false;
	}

	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		invokeActivity(context, intent, callback);
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		String answer = answer(intent);
		if (callback != null && answer != null) {
			callback.onFinished(answer);
		}
	}

	private static String answer(Intent intent) {
		try {
			JSONObject json = new JSONObject();
			switch (intent.getIntExtra("function_code", 0)) {
			case 257:
			case 258:
				if (!initialized) {
					return json.put("errno", -1).toString();
				}
				TokenStore.accessToken = UUID.randomUUID().toString();
				return json.put("errno", 0).put("data", new JSONObject().put("access_token", TokenStore.accessToken))
						.toString();
			case 1025:
				return json.put("error_code", 1).put("error_msg", "unpaid").toString();
			case 2050:
				return json.put("which", 1).put("label", "quit").toString();
			case 260:
				realNames.add(intent.getStringExtra("qihoo_user_id"));
				return json.put("error_code", 0).toString();
			case 2052:
				int status = realNames.contains(intent.getStringExtra("qihoo_user_id")) ? 2 : 0;
				JSONArray ret = new JSONArray().put(new JSONObject().put("status", status));
				return json.put("error_code", 0).put("content", new JSONObject().put("ret", ret)).toString();
			default:
				return null;
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
