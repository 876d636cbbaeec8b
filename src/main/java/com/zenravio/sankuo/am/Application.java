/*
 * Implements the inherited WeChat share hook, and initMoudle must run first. It reads the app id
 * from the wxappid resource into the static weChatAppId, which WXEntryActivity also uses, then
 * creates and registers the IWXAPI. shareToWeChat then sends an image or text message. The outcome
 * is left in the inherited static shareResult, which WXEntryActivity sets to 1 or 2 when WeChat
 * replies.
 */
package com.zenravio.sankuo.am;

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
	
	/**
	 * Sets shareResult to 0 before sending and to 3 when sendReq returns false.
	 */
	@Override
	protected void shareToWeChat(int way,String title,boolean needScreenshot,String screenshot){
		System.out.println(way+":"+title+":"+needScreenshot+":"+screenshot);
		shareResult=0;
		// The image is always read from this path. If no screenshot is given or the copy fails,
		// any screenshot.png already there is sent.
		String fileName = AdaResource.getBaseDirectory()+"screenshot.png";
		if (screenshot!=null && screenshot.length() > 0) { 
			try {
				InputStream inputStream = AdaResource.getResourceContent(screenshot);
				byte[] bytes = new byte[inputStream.available()];
				inputStream.read(bytes);
				inputStream.close();
				AdaResource.setFileContent("screenshot.png", bytes, false);
			} catch (Exception e) {
				System.out.println("Don't find file "+screenshot);
			}
		}
		WXMediaMessage msg = new WXMediaMessage();
		if(needScreenshot){
			Bitmap bmp = BitmapFactory.decodeFile(fileName);
			if(bmp==null){ shareResult=3; return; }
			WXImageObject appdata = new WXImageObject(bmp);
			int width = 100;
			// Keeps the aspect ratio at 100 px wide, and multiplying before dividing limits
			// truncation. For example, 720x1280 gives 1280*100/720 = 177.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, width, bmp.getHeight()*width/bmp.getWidth(), true);
			bmp.recycle();
			msg.mediaObject = appdata;
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			thumbBmp.recycle();
			msg.title = title;
		}else{
			WXTextObject textObj = new WXTextObject(title);
			msg.mediaObject = textObj;
			msg.description = title;
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = 1;
		// True only means WeChat accepted the request. The final 1 or 2 comes later from
		// WXEntryActivity.onResp.
		boolean result = weChatApi.sendReq(req);
		if(!result){
			shareResult=3;
		}
	}
	
	@Override
	public void initMoudle(){
		super.initMoudle();
		try {
			InputStream inputStream = AdaResource.getResourceContent("wxappid");
			byte[] bytes = new byte[inputStream.available()];
			inputStream.read(bytes);
			inputStream.close();
			weChatAppId = new String(bytes).trim();
			weChatApi = WXAPIFactory.createWXAPI(this, weChatAppId, false);
			weChatApi.registerApp(weChatAppId);
		} catch (Exception e) {
			// Any failure, including a missing resource, stops initialization rather than leaving
			// weChatApi null for later shares.
			throw(new RuntimeException("Don't find wxappid"));
		}
	}
	
}
