/*
 * Shares text or an image to the WeChat timeline and tracks the outcome in the inherited
 * shareResult field. initMoudle has to run before shareToWeChat: it reads the app id from the
 * wxappid resource into the static appId (which WXEntryActivity uses) and creates the wxApi handle
 * that sending goes through. shareToWeChat sets shareResult to 0, or to 3 on a local failure.
 * WXEntryActivity sets 1 or 2 once WeChat answers.
 */
package com.zenravio.sankuo.qihoo;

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
	public static String appId = "YOUR_WX_APP_ID";
	private IWXAPI wxApi;
	@Override
	protected void shareToWeChat(int factor, String info, boolean bShareImage, String imgPath){
		System.out.println(factor+":"+info+":"+bShareImage+":"+imgPath);
		shareResult = 0;
		String filePath = AdaResource.getBaseDirectory()+"screenshot.png";
		// A null or empty imgPath skips the copy, so whatever screenshot.png already exists gets
		// decoded; a missing resource is only logged.
		if (imgPath != null) {
			try {
				if (imgPath.length() > 0) {
					InputStream in = AdaResource.getResourceContent(imgPath);
					byte[] fileBuffer = new byte[in.available()];
					in.read(fileBuffer);
					in.close();
					AdaResource.setFileContent("screenshot.png", fileBuffer, false);
				}
			} catch (Exception e) {
				System.out.println("Don't find file "+imgPath);
			}
		}
		WXMediaMessage msg = new WXMediaMessage();
		if (bShareImage) {
			Bitmap bmp = BitmapFactory.decodeFile(filePath);
			// If the file cannot be decoded, nothing is sent and 3 is reported.
			if (bmp == null) { shareResult = 3; return; }
			WXImageObject imgObj = new WXImageObject(bmp);
			int width = 100;
			// The thumbnail is 100 wide, and the height keeps the aspect ratio using integer
			// division: 720x1280 gives 100*1280/720 = 177.
			int height = width*bmp.getHeight()/bmp.getWidth();
			Bitmap thumb = Bitmap.createScaledBitmap(bmp, width, height, true);
			bmp.recycle();
			msg.mediaObject = imgObj;
			msg.thumbData = Util.bmpToByteArray(thumb, true);
			thumb.recycle();
			msg.title = info;
		}else{
			WXTextObject textObject = new WXTextObject(info);
			msg.mediaObject = textObject;
			msg.description = info;
		}
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		boolean bSucceed = wxApi.sendReq(req);
		if (!bSucceed) {
			// 3 marks a request that sendReq rejected; otherwise shareResult stays 0 here.
			shareResult = 3;
		}
	}
	@Override
	public void initMoudle() {
		super.initMoudle();
		try {
			InputStream in = AdaResource.getResourceContent("wxappid");
			byte[] fileBuffer = new byte[in.available()];
			in.read(fileBuffer);
			in.close();
			// trim removes surrounding whitespace, such as a trailing newline in the resource.
			appId = new String(fileBuffer).trim();
			wxApi = WXAPIFactory.createWXAPI(this, appId, false);
			wxApi.registerApp(appId);
		} catch (Exception e) {
			throw new RuntimeException("Don't find wxappid");
		}
	}
}
