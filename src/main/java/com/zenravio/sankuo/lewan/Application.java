/*
 * Shares content to WeChat. initMoudle loads the app id from the wxappid resource into the static
 * appId and registers an API handle; shareToWeChat relies on that handle, so initMoudle must be
 * called first. A share sets shareResult to 0, sends an image from screenshot.png or a text made
 * from the title, and sets 3 when the image cannot be decoded or sendReq returns false, while
 * WXEntryActivity sets 1 or 2 once WeChat replies.
 */
package com.zenravio.sankuo.lewan;

import adapter.AdaResource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.InputStream;

public class Application extends com.zenravio.sankuo.Application {
	/**
	 * Static so WXEntryActivity can create a handle with the same id; initMoudle replaces it with
	 * the trimmed wxappid resource.
	 */
	public static String appId = "YOUR_WECHAT_APP_ID";
	private IWXAPI api;

	@Override
	protected void shareToWeChat(int type, String title, boolean isImage,
			String imgUrl) {
		System.out.println(type + ":" + title + ":" + isImage + ":" + imgUrl);
		shareResult = 0;

		final String scrrenshotIamge = AdaResource.getBaseDirectory()
				+ "screenshot.png";
		// When imgUrl is non-empty its content overwrites screenshot.png; a null or empty imgUrl
		// keeps the current file.
		if (imgUrl != null) {
			try {
				if (imgUrl.length() > 0) {
					InputStream is = AdaResource.getResourceContent(imgUrl);
					byte[] buffer = new byte[is.available()];
					is.read(buffer);
					is.close();
					AdaResource.setFileContent("screenshot.png", buffer, false);
				}
			} catch (Exception e) {
				System.out.println("Don't find file " + imgUrl);
			}
		}
		WXMediaMessage msg = new WXMediaMessage();

		if (isImage) {
			Bitmap bitmap = BitmapFactory.decodeFile(scrrenshotIamge);
			if (bitmap == null) { shareResult = 3; return; }
			WXImageObject imgObj = new WXImageObject(bitmap);
			msg.mediaObject = imgObj;
			// Thumbnail width is 100 and height is height*100/width truncated, e.g. 800x480 gives
			// 100x60.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 100, bitmap
					.getHeight()
					* 100 / bitmap.getWidth(), true);
			bitmap.recycle();
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			thumbBmp.recycle();
			msg.title = title;
		} else {
			WXTextObject textObj = new WXTextObject(title);
			msg.mediaObject = textObj;
			msg.description = title;
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = 1;
		if (!api.sendReq(req)) {
			shareResult = 3;
		}
	}

	@Override
	public void initMoudle() {
		super.initMoudle();
		try {
			InputStream accInput = AdaResource.getResourceContent("wxappid");
			byte[] buffer = new byte[accInput.available()];
			accInput.read(buffer);
			accInput.close();
			appId = (new String(buffer)).trim();

			api = WXAPIFactory.createWXAPI(this, appId, false);
			api.registerApp(appId);
		} catch (Exception e) {
			throw new RuntimeException("Don't find wxappid");
		}
	}
}
