/* Stand-in for the store SDK, which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.social.plugin.f;

import android.content.Context;

import com.qihoo.gamecenter.sdk.login.plugin.i.m;
import com.qihoo.gamecenter.sdk.login.plugin.util.RequestSigner;

import org.json.JSONObject;

public final class h {
	/** The decrypted answer, or null when there is none or it is no JSON object. */
	public static m b(String tag, Context context, String response, String desKey, String url) {
		String text = RequestSigner.decrypt(response, desKey);
		try {
			return text == null ? null : new m(text, new JSONObject(text));
		} catch (Exception e) {
			return null;
		}
	}
}
