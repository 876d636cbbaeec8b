/*
 * Shares text or an image to the WeChat timeline and tracks the outcome in the inherited static
 * shareResult. initMoudle must run first. It reads the app id from the wxappid resource into the
 * static appId, which the entry activity also reads, and it creates the client that shareToWeChat
 * sends through. shareToWeChat resets shareResult to 0 and sets 3 on a local failure. The entry
 * activity's response handler sets 1 or 2.
 */
package com.zenravio.sankuo.xmw;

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

	// IWXAPI 是第三方app和微信通信的openapi接口
	public static String appId="YOUR_WECHAT_APP_ID";
    private IWXAPI wxApi;
    
	@Override
	protected void shareToWeChat(int flag,String text,boolean png,String f){
		
		System.out.println(flag+":"+text+":"+png+":"+f);
		shareResult=0;
		String path = AdaResource.getBaseDirectory()+"screenshot.png";
		// A null or empty f reuses whatever screenshot.png already holds. An unreadable f is only
		// logged, and the old file is used.
		if (f!=null){
			try{
				if (f.length()>0){
					InputStream is = AdaResource.getResourceContent(f);
					byte[]c = new byte[is.available()];
					is.read(c);
					is.close();
					AdaResource.setFileContent("screenshot.png", c,false);					
				}
			}catch(Exception e){
				System.out.println("Don't find file "+f);
			}
		}
		WXMediaMessage msg = new WXMediaMessage();
		if (png){
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if(bitmap==null){ shareResult=3; return; }
			WXImageObject imgObj = new WXImageObject(bitmap);
			// The thumbnail is 100 px wide, with its height kept in proportion by integer
			// division: 720x1280 gives 100x177.
			Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 100, bitmap.getHeight()*100/bitmap.getWidth(), true);
			bitmap.recycle();
			msg.mediaObject = imgObj;				
			msg.thumbData = Util.bmpToByteArray(thumb, true);		
			thumb.recycle();	
			msg.title=text;
		}else{	
			WXTextObject textObj = new WXTextObject(text);
			msg.mediaObject = textObj;
			msg.description =text;
		}
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// Always posts to the timeline scene; flag is only logged.
		req.scene =SendMessageToWX.Req.WXSceneTimeline;
		// 调用api接口发送数据到微信
		boolean ret=wxApi.sendReq(req);
		if (!ret){
			shareResult=3;
		}		
	}	
	
	@Override
    public void initMoudle(){
        super.initMoudle();
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        try{
            InputStream is = AdaResource.getResourceContent("wxappid");
            byte[]c = new byte[is.available()];
            is.read(c);
            is.close();
            appId=new String(c).trim();
            wxApi = WXAPIFactory.createWXAPI(this, appId,false);
            wxApi.registerApp(appId);
        }catch(Exception e){throw new RuntimeException("Don't find wxappid");}
    }    
}
