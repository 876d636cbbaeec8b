/* Stand-in for the store SDK, which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.login.plugin.i;

import org.json.JSONObject;

/** An answer of the service: its text, and b, the parsed object. */
public final class m {
	public final JSONObject b;
	private final String text;

	public m(String text, JSONObject b) {
		this.text = text;
		this.b = b;
	}

	public String a() {
		return text;
	}
}
