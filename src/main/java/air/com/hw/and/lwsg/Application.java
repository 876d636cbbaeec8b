/*
 * Shares either a link or a screenshot to the WeChat timeline and records the outcome in the
 * inherited shareResult field. initMoudle must run first. It reads the app id from the "wxappid"
 * resource and registers the wxApi object that shareToWeChat sends through. shareToWeChat sets
 * shareResult to 0, sets it to 3 when it fails locally, and otherwise leaves the final value to
 * WXEntryActivity.
 */
package air.com.hw.and.lwsg;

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
	/**
	 * This is static so that WXEntryActivity can build its own API object with the same id.
	 * initMoudle replaces this initial value with the trimmed resource text.
	 */
	public static String appId = "YOUR_WECHAT_APP_ID";
	private IWXAPI wxApi;
	/**
	 * Text mode shares downURL as plain text. Image mode shares the bitmap stored as
	 * screenshot.png in the base directory, first copying the named screenshot resource there when
	 * one is given.
	 */
	@Override
	protected void shareToWeChat(int wxFlag,String downURL,boolean image,String screenshot){
	    System.out.println(wxFlag+":"+downURL+":"+image+":"+screenshot);
	    // reset the share status; the WeChat callback activity sets the outcome
	    shareResult = 0;
		String path = AdaResource.getBaseDirectory() + "screenshot.png";
		if(screenshot!=null && screenshot.length()>0){
			try{
				InputStream is = AdaResource.getResourceContent(screenshot);
				byte[] bs = new byte[is.available()];
				is.read(bs);
				is.close();
				AdaResource.setFileContent("screenshot.png",bs, false);
			}catch (Exception e) {
				System.out.println("Don't find file " + screenshot);
			}
		}
		WXMediaMessage msg = new WXMediaMessage();
		if(image){
			Bitmap bmp = BitmapFactory.decodeFile(path);
			// A missing or undecodable file ends the share with result 3 before anything is sent.
			if (bmp == null) { shareResult = 3; return; }
			WXImageObject imgObj = new WXImageObject(bmp);
			// The thumbnail is 100 pixels wide, with its height kept in proportion by integer
			// division; for example, 800x600 gives 100x75.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100 * bmp.getHeight() / bmp.getWidth(), true);
			bmp.recycle();
			msg.mediaObject = imgObj;
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			thumbBmp.recycle();
			msg.title = downURL;
		}else{
			WXTextObject textObj = new WXTextObject(downURL);
		    msg.mediaObject = textObj;
		    msg.description = downURL;
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		// If sendReq returns false, the result is 3. If it returns true, the outcome arrives later
		// through WXEntryActivity.onResp.
		if(!wxApi.sendReq(req)){
			shareResult = 3;
		}
	}
	public void initMoudle(){
		super.initMoudle();
		try{
			InputStream is = AdaResource.getResourceContent("wxappid");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			appId = new String(buffer).trim();
			wxApi = WXAPIFactory.createWXAPI(this, appId, false);
			wxApi.registerApp(appId);
		}catch (Exception e) {
			throw new RuntimeException("Don't find wxappid");
		}
	}
}
