/* Stand-in for the WeChat SDK, which is not served here: only the members this project calls. */
package com.tencent.mm.sdk.openapi;

public class WXTextObject {
	public String text;

	public WXTextObject(String text) {
		this.text = text;
	}
}
