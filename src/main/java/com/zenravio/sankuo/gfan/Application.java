/*
 * Shares text or an image to WeChat. initMoudle must run first: it reads the wxappid resource into
 * the static appId, which this package's WXEntryActivity also reads, and registers the api handle
 * that shareToWeChat sends through. shareToWeChat resets shareResult to 0 and sets 3 when the
 * image can't be decoded or sendReq returns false; the entry activity writes 1 or 2 once WeChat
 * replies.
 */
package com.zenravio.sankuo.gfan;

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

public class Application extends com.zenravio.sankuo.Application{
    public static String appId = "WX_APP_ID_PLACEHOLDER";
    
	private IWXAPI api;

	@Override
	protected void shareToWeChat(int scene, String title, boolean type, String thumbnailResource) {
		System.out.println(scene + ":" + title + ":" + type + ":" + thumbnailResource);
		shareResult = 0;
		String path = AdaResource.getBaseDirectory() + "screenshot.png";
		// A non-empty thumbnailResource is copied over screenshot.png, the file the image branch
		// decodes; when it is null, empty or unreadable, whatever screenshot.png already holds is
		// shared, and a read error is only printed.
		if (thumbnailResource != null) {
			try {
				if (thumbnailResource.length() > 0) {
					InputStream is = AdaResource.getResourceContent(thumbnailResource);
					byte[] data = new byte[is.available()];
					is.read(data);
					is.close();
					AdaResource.setFileContent("screenshot.png", data, false);
				}
			} catch (Exception e) {
				System.out.println("Don't find file " + thumbnailResource);
			}
		}
		WXMediaMessage msg = new WXMediaMessage();
		if(type) {
			Bitmap bmp = BitmapFactory.decodeFile(path);
			if (bmp == null) { shareResult = 3; return; }
			WXImageObject imgObj = new WXImageObject(bmp);

			int width = bmp.getWidth();
			int height = bmp.getHeight();

			// The thumbnail is 100 pixels wide and keeps the aspect ratio by integer division,
			// e.g. 720 x 1280 gives 1280 * 100 / 720 = 177 high; it is made before bmp is
			// recycled.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, height * 100 / width, true);
			bmp.recycle();

			msg.mediaObject = imgObj;
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			thumbBmp.recycle();
			msg.title = title;
		}
		else {
			WXTextObject textObj = new WXTextObject(title);
			msg.mediaObject = textObj;
			msg.description = title;
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// The scene argument is only printed; every request goes out with scene 1.
		req.scene = 1;

		if(!api.sendReq(req))
			shareResult = 3;
	}
	
	@Override
	public void initMoudle() {
		super.initMoudle();
		try {
			InputStream in = AdaResource.getResourceContent("wxappid");
			byte[] data = new byte[in.available()];
			in.read(data);
			in.close();
			// trim drops surrounding whitespace, such as a trailing newline in the resource file.
			appId = new String(data).trim();
			api = WXAPIFactory.createWXAPI(this, appId, false);
			api.registerApp(appId);
		} catch(Exception e) {
			throw new RuntimeException("Don't find wxappid");
		}
	}
}
