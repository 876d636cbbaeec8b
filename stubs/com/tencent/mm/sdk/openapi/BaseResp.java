/* Stand-in for the WeChat SDK, which is not served here: only the members this project calls. */
package com.tencent.mm.sdk.openapi;

public class BaseResp {
	public int errCode;
	public String transaction;

	public interface ErrCode {
		int ERR_OK = 0;
	}
}
