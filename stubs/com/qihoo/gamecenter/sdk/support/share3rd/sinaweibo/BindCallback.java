/* Stand-in for the store SDK, which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

/** Hands the outcome of the bind flow to the task's caller. */
class BindCallback implements IDispatcherCallback {
	private final CheckBindSinaWeiboTask task;

	BindCallback(CheckBindSinaWeiboTask task) {
		this.task = task;
	}

	public void onFinished(String data) {
		task.callback.onFinished(data);
	}
}
