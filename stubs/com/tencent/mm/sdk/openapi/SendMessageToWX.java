/* Stand-in for the WeChat SDK, which is not served here: only the members this project calls. */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {
	public static class Req extends BaseReq {
		public static final int WXSceneTimeline = 1;
		public WXMediaMessage message;
		public int scene;
	}
}
