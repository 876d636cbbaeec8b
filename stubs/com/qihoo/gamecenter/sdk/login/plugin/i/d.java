/* Stand-in for the store SDK, which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.login.plugin.i;

import com.qihoo.gamecenter.sdk.login.plugin.util.TokenStore;

public final class d {
	/** Whether a user is signed in. */
	public static boolean e() {
		return TokenStore.getAccessToken() != null;
	}
}
