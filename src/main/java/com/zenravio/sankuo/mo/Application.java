/*
 * Shares text or a screenshot to the WeChat timeline and tracks the outcome in the inherited
 * shareResult field. initMoudle loads the app id from the "wxappid" resource and creates the api
 * that shareToWeChat sends through, so it must run first. Each share resets shareResult to 0 and
 * sets 3 on a local failure, and the callback activity later stores 1 or 2.
 */
package com.zenravio.sankuo.mo;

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
	 * Overwritten by initMoudle; the callback activity reads it to build its own api.
	 */
	public static String appId = "YOUR_WECHAT_APP_ID";
	
	private IWXAPI api;
	
	@Override
	protected void shareToWeChat(int appCode, String content,
			boolean isScreenshot, String screenShotPath) {
		System.out.println(appCode+":"+content+":"+isScreenshot+":"+screenShotPath);
		shareResult = 0;
		String fileName = AdaResource.getBaseDirectory() + "screenshot.png";
		// Copy failures are only printed; with no path, whatever screenshot.png already holds is
		// what gets shared.
		if (screenShotPath != null && screenShotPath.length() > 0) {
			try {
				InputStream inputStream = AdaResource
						.getResourceContent(screenShotPath);
				
				byte[] result = new byte[inputStream.available()];
				
				inputStream.read(result);
				inputStream.close();
				
				AdaResource.setFileContent("screenshot.png", result, false);
			} catch (Exception e) {
				
				System.out.println("Don't find file "+screenShotPath);
			}
		}

		WXMediaMessage msg = new WXMediaMessage();
		if (isScreenshot) {

			Bitmap bmp = BitmapFactory.decodeFile(fileName);
			// An unreadable image sends nothing.
			if (bmp == null) { shareResult = 3; return; }
			WXImageObject imgObj = new WXImageObject(bmp);

			// The thumbnail is 100 pixels wide with the aspect ratio kept by integer math: 800x480
			// gives 480*100/800 = 60, so 100x60.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, bmp
					.getHeight()
					* 100 / bmp.getWidth(), true);
			bmp.recycle();

			msg.mediaObject = imgObj;
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			thumbBmp.recycle();// 回收图片
			msg.title = content;
		} else {

			WXTextObject textObj = new WXTextObject(content);

			msg.mediaObject = textObj;
			msg.description = content;
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// WXSceneTimeline posts to Moments rather than to a single chat.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;

		if (!api.sendReq(req)) {
			shareResult = 3;
		}
	}

	@Override
	public void initMoudle() {
		super.initMoudle();
		try {
			InputStream is = AdaResource.getResourceContent("wxappid");
			byte[] buffer = new byte[is.available()];
			
			is.read(buffer);
			is.close();
			
			// Trimming drops surrounding whitespace, such as a trailing newline in the resource.
			appId=new String(buffer);
			appId=appId.trim();
			
			api = WXAPIFactory.createWXAPI(this, appId, false);
			api.registerApp(appId);
		} catch (Exception e) {
			// Any failure here, not only a missing resource, stops module startup.
			throw new RuntimeException("Don't find wxappid");
		}
		
	}
}
