/* Stand-in for the store SDK, which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.support.share3rd.base;

import android.content.Context;

public final class WeiboRequestHelper {
	public interface TokenSupplier {
		String get();
	}

	/** Asks once more when the first answer doesn't come. */
	public static String execute(Context context, TokenSupplier supplier) {
		String result = supplier.get();
		return result != null ? result : supplier.get();
	}
}
