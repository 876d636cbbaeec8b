/*
 * Sends text or an image to WeChat and reports the outcome through the shared shareResult field.
 * initMoudle must run first, because it loads the app id into weChatAppId and registers the client
 * that shareToWeChat uses. A WXEntryActivity can read weChatAppId as well. shareToWeChat sets
 * shareResult to 0, or to 3 when the image is missing or the send is refused; any later result is
 * written elsewhere.
 */
package com.zenravio.sankuo.vivo;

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

	public static String weChatAppId = "YOUR_WECHAT_APP_ID";
	private IWXAPI weChatApi;

	@Override
	protected void shareToWeChat(final int type, final String text, final boolean isImage, final String urlImage) {
		System.out.println(type + ":" + text + ":" + isImage + ":" + urlImage);
		shareResult = 0;

		// The image is always read from this fixed file. When urlImage is null or empty, or the
		// copy fails, whatever screenshot.png already exists is shared.
		final String filePath = AdaResource.getBaseDirectory() + "screenshot.png";
		if(urlImage != null) {
			try {
				if(urlImage.length() > 0) {
					InputStream iStream = AdaResource.getResourceContent(urlImage);
					byte[] b = new byte[iStream.available()];
					iStream.read(b);
					iStream.close();
					AdaResource.setFileContent("screenshot.png", b, false);
				}
			} catch(Exception e) {
				System.out.println("Don't find file " + urlImage);
			}
		}

		WXMediaMessage msg = new WXMediaMessage();
		if(isImage) {
			Bitmap bmp = BitmapFactory.decodeFile(filePath);
			if (bmp == null) { shareResult = 3; return; }
			WXImageObject imgObj = new WXImageObject(bmp);
			
			// The thumbnail is 100 px wide and keeps the aspect ratio using integer math, so
			// 800x600 becomes 100x75. It has to be made before bmp is recycled.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, (bmp.getHeight() * 100 / bmp.getWidth()), true);
			bmp.recycle();
			
			msg.mediaObject = imgObj;
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			thumbBmp.recycle();

			msg.title = text;
		} else {
			// init a text object
			WXTextObject textObj = new WXTextObject(text);
			
			// msg description
			msg.mediaObject = textObj;
			msg.description = text;
		}
		
		// fill in the request
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The request is tagged with the current time in milliseconds, so two sends within the
		// same millisecond share a tag.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = 1;

		// send msg
		if(!weChatApi.sendReq(req)) {
			shareResult = 3;
		}
	}
	
	@Override
	public void initMoudle() {
		super.initMoudle();
		
		try {
			InputStream iStream = AdaResource.getResourceContent("wxappid");
			byte[] b = new byte[iStream.available()];
			iStream.read(b);
			iStream.close();
			// Trimming removes whitespace, such as a trailing newline, from the resource text.
			weChatAppId = (new String(b)).trim();
		
			weChatApi = WXAPIFactory.createWXAPI(this, weChatAppId, false);
			weChatApi.registerApp(weChatAppId);
		} catch(Exception e) {
			// Any failure here stops startup, so a normal return means the id was read and
			// registerApp was called.
			throw new RuntimeException("Don't find wxappid");
		}
	}
	
}
