/* Stand-in for the WeChat SDK, which is not served here: only the members this project calls. */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
