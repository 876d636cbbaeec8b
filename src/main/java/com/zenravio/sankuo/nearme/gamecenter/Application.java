/*
 * Shares text or a stored image to the WeChat timeline. initMoudle has to run before any share,
 * because it loads the app id from the wxappid resource and builds the api that shareToWeChat
 * sends through, and each share leaves its outcome in the static shareResult.
 */
package com.zenravio.sankuo.nearme.gamecenter;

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
	 * Static so it can be read without an instance; initMoudle overwrites this placeholder with
	 * the trimmed wxappid text.
	 */
	public static String appId = "YOUR_WECHAT_APP_ID";
    private IWXAPI api;
    /**
     * Sets shareResult to 0 before sending, and to 3 if sendReq refuses the request.
     * WXEntryActivity later sets 1 or 2.
     */
    @Override
    protected void shareToWeChat(int type, String text, boolean withImage,String imageUrl){
    	System.out.println(type+":"+text+":"+withImage+":"+imageUrl);
    	shareResult=0;
    	// Every image share reads this single file, so when imageUrl is empty the previous
    	// screenshot.png is sent.
    	String imgPath=AdaResource.getBaseDirectory()+"screenshot.png";
    	try{
        	if(imageUrl!=null && imageUrl.length()>0){
        		InputStream in = AdaResource.getResourceContent(imageUrl);
        		byte[] bs = new byte[in.available()];
	            in.read(bs);
	            in.close();
	            AdaResource.setFileContent("screenshot.png", bs, false);
        	}
    	}catch(Exception e){
    		// A missing or unreadable imageUrl is just logged, and the share continues with any
    		// older screenshot.png.
    		System.out.println("Don't find file "+imageUrl);
    	}
        WXMediaMessage msg =new WXMediaMessage();
    	if(withImage){
    		Bitmap bmp=BitmapFactory.decodeFile(imgPath);
    		if(bmp==null){ shareResult=3; return; }
    		WXImageObject textObj = new WXImageObject(bmp);
        	// The thumbnail is 100 wide and its height follows the aspect ratio with integer math,
        	// e.g. 800x600 yields 600*100/800 = 75.
        	Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, bmp.getHeight() * 100 / bmp.getWidth(), true);
        	bmp.recycle();
        	msg.mediaObject=textObj;
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
    		thumbBmp.recycle();
    		msg.title=text;
    	}else{
    		WXTextObject textObj = new WXTextObject(text);
    		msg.mediaObject=textObj;
            msg.description=text;
    	}
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction =String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // The timeline scene is fixed; type is used only in the log line.
        req.scene=SendMessageToWX.Req.WXSceneTimeline ;
        boolean ok=api.sendReq(req);
        if(!ok){
        	shareResult=3;
        }
    }
    
    @Override
    public void initMoudle() {
    	super.initMoudle();
    	try {
			InputStream in = AdaResource.getResourceContent("wxappid");
			byte[] bs = new byte[in.available()];
            in.read(bs);
            in.close();
			// trim removes surrounding whitespace, such as a trailing newline, from the id in the
			// resource file.
			appId = new String(bs).trim();
	    	this.api = WXAPIFactory.createWXAPI(this, appId, false);
	    	this.api.registerApp(appId);
		} catch (Exception e) {
			throw new RuntimeException("Don't find wxappid");
		}
    }
}
