/*
 * Sends a text or an image to the WeChat timeline and reports progress through the inherited
 * static shareResult. The flag is 0 while sending and 3 for a local failure; this package's
 * WXEntryActivity sets 1 or 2 when WeChat replies. initMoudle has to run before any share, since
 * wxApi is created and registered only there. The appId it reads from the wxappid resource is
 * public and static, so WXEntryActivity can use it too.
 */
package com.zenravio.sankuo.g3;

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
	public static String appId="WECHAT_APP_ID";
	private IWXAPI wxApi;
	@Override
	protected void shareToWeChat(int type,String shareText,boolean hasPhoto,String photoName) {
		System.out.println(type+":"+shareText+":"+hasPhoto+":"+photoName);
		// Reset at the start so that callers never mistake the previous share's outcome for this
		// one.
		shareResult=0;
		String filePath=AdaResource.getBaseDirectory()+"screenshot.png";
		// A given resource name is copied over screenshot.png first, and an empty name reuses the
		// existing file. A failed copy is just logged, so an older screenshot.png may still be
		// shared.
		if(photoName!=null&&photoName.length()>0){
			try{
				InputStream fis=AdaResource.getResourceContent(photoName);
				byte[] data=new byte[fis.available()];
				fis.read(data);
				fis.close();
				AdaResource.setFileContent("screenshot.png", data, false);
			}catch(Exception e){
				System.out.println("Don't find file "+photoName);
			}
		}
        WXMediaMessage msg = new WXMediaMessage();
        if(hasPhoto){
	        Bitmap bmp = BitmapFactory.decodeFile(filePath);
	        // The share is marked 3 and abandoned if the file is absent or cannot be decoded.
	        if(bmp==null){ shareResult=3; return; }
	        WXImageObject imgObj = new WXImageObject(bmp);
	        // The thumbnail height follows the aspect ratio at a fixed width of 100, using integer
	        // division: a 600x400 image gives 100*400/600 = 66.
	        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 100*bmp.getHeight()/bmp.getWidth(), true);
	        bmp.recycle();
	        msg.mediaObject = imgObj;
	        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
	        thumbBmp.recycle();
	        msg.title = shareText;
        }else{
        	WXTextObject textObj = new WXTextObject(shareText);
        	msg.mediaObject = textObj;
        	msg.description = shareText;
        }
    
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis()); // transaction字段用于唯一标识一个请求
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        // If sendReq returns false, 3 is stored. Otherwise the flag stays 0 until WXEntryActivity
        // gets WeChat's answer.
        boolean result=wxApi.sendReq(req);
        if(!result){
        	shareResult=3;
        }
	}
	@Override
	public void initMoudle() {
		super.initMoudle();
		// Any exception while reading or registering, including a missing resource, is rethrown as
		// a RuntimeException and ends initialization.
		try{
		InputStream fis=AdaResource.getResourceContent("wxappid");
		byte[] data=new byte[fis.available()];
		fis.read(data);
		fis.close();
		// Trimmed so that a trailing newline or space in the resource is not included in the id.
		appId=(new String(data)).trim();
        wxApi = WXAPIFactory.createWXAPI(this, appId,false);
        wxApi.registerApp(appId); 
		}catch(Exception e){
			throw new RuntimeException("Don't find wxappid");
		}
	}
}
