/* Stand-in for the store SDK, which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.login.plugin.util;

/** The signed-in user's token; Matrix keeps it on each sign-in. */
public final class TokenStore {
	public static String accessToken;

	public static String getAccessToken() {
		return accessToken;
	}
}
