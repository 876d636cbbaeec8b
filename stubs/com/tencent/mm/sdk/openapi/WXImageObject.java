/* Stand-in for the WeChat SDK, which is not served here: only the members this project calls. */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import com.tencent.mm.sdk.platformtools.Util;

/** Copies the image at once, since callers recycle the bitmap right after. */
public class WXImageObject {
	public byte[] imageData;

	public WXImageObject(Bitmap bitmap) {
		imageData = Util.bmpToByteArray(bitmap, false);
	}
}
