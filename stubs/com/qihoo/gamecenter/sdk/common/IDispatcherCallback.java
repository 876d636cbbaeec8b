/* Stand-in for the store SDK (sign-in, billing and social services), which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	void onFinished(String data);
}
