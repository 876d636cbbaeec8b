/*
 * Application subclass that adds WeChat timeline sharing. initMoudle reads the app id from the
 * "wxappid" resource, then creates and registers the IWXAPI. shareToWeChat sends either an image
 * or a text message. shareToWeChat needs initMoudle to have run first, because api is only set
 * there. shareResult is 0 while a share is under way, 3 on a local failure, and set to 1 or 2 by
 * WXEntryActivity.
 */
package com.zenravio.sankuo.yyw;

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
     * Replaced in initMoudle by the trimmed resource content; WXEntryActivity reads this static
     * value.
     */
    public static String appId = "YOUR_WX_APP_ID";
    private IWXAPI api;
    
    @Override
    protected void shareToWeChat(int wxMode, String content, boolean isImgFile, String imgFileName) {
    	
    	System.out.println(wxMode + ":" + content + ":" + isImgFile + ":" + imgFileName);
    	
    	// Reset before each attempt so that an earlier result does not carry over.
    	shareResult = 0;
    	
    	String filePath = AdaResource.getBaseDirectory() + "screenshot.png";
	    // The named resource is copied to screenshot.png. A read failure is only logged, so
	    // whatever file already sits at filePath is used.
	    if (imgFileName != null && imgFileName.length() > 0) {
	    	try {
				InputStream in = AdaResource.getResourceContent(imgFileName);
				byte []fileContent = new byte[in.available()];
				in.read(fileContent);
				in.close();
				AdaResource.setFileContent("screenshot.png", fileContent, false);
			} catch (Exception e) {
				System.out.println("Don't find file " + imgFileName);
			}
	    }
    	
    	WXMediaMessage msg = new WXMediaMessage();
    	if (isImgFile) {
    	    Bitmap bmp = BitmapFactory.decodeFile(filePath);
    	    // An undecodable or missing file sets 3 and returns without sending.
    	    if (bmp == null) { shareResult = 3; return; }
    	    WXImageObject imgObj = new WXImageObject(bmp);
    	    // The thumbnail is 100 wide and keeps the aspect ratio: an 800x600 image gives 100x75.
    	    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, bmp.getHeight() * 100 / bmp.getWidth(), true);
    	    bmp.recycle();
    	    msg.mediaObject = imgObj;
    	    msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
    	    thumbBmp.recycle();
    	    msg.title = content;
    	} else {
    	    WXTextObject textObj = new WXTextObject(content);
    	    msg.mediaObject = textObj;
    	    msg.description = content;
    	}
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // WeChat timeline
        req.scene = 1;
        
        // A true return leaves shareResult at 0 until WXEntryActivity reports the response.
        if (!api.sendReq(req)){
        	shareResult = 3;
        }
    }
    
    public void initMoudle() {
    	super.initMoudle();
    	
    	try {
			InputStream in = AdaResource.getResourceContent("wxappid");
			byte []fileContent = new byte[in.available()];
			in.read(fileContent);
			in.close();
			// trim drops surrounding whitespace, such as a trailing newline in the resource.
			appId = new String(fileContent).trim();
	    	api = WXAPIFactory.createWXAPI(this, appId, false);
	    	api.registerApp(appId);
		} catch (Exception e) {
			// Any failure to read the id or set up the API aborts startup.
			throw new RuntimeException("Don't find wxappid");
		}
    }
    
    
}
