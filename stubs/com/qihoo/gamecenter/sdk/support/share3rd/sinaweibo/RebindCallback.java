/* Stand-in for the store SDK, which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo;

/** Hands the outcome of the rebind flow, for an expired binding, to the task's caller. */
class RebindCallback extends BindCallback {
	RebindCallback(CheckBindSinaWeiboTask task) {
		super(task);
	}
}
