/* Stand-in for the store SDK, which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import org.json.JSONObject;

/** Host of the Weibo binding task. */
public class SinaWeiboManager {
	final Context context;
	String desKey;

	public SinaWeiboManager(Context context) {
		this.context = context;
	}

	/** Checks whether the user's Weibo account is bound; the callback gets the answer. */
	public void checkBind(Intent intent, IDispatcherCallback callback) {
		new CheckBindSinaWeiboTask(this, intent, callback).execute();
	}

	/** The user would bind at the status's bindurl; the stand-in answers with the status at once. */
	void handleBindStatus(Intent intent, JSONObject status, IDispatcherCallback callback) {
		callback.onFinished(status.toString());
	}
}
