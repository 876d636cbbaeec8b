/*
 * Shares a title to WeChat as text, or an image with a thumbnail, and reports progress in the
 * inherited static shareResult. It sets 0 while pending and 3 on a local failure; the wxapi entry
 * activity later writes 1 or 2. initMoudle must run before shareToWeChat, because it loads the
 * static appId from the wxappid resource and creates the registered wxApi that sends the request.
 */
package com.zenravio.sankuo.paojiao;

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
    public static String appId;
    private IWXAPI wxApi;

    static {
        appId = "YOUR_WX_APP_ID";
    }

    @Override
    protected void shareToWeChat(int shareId, String title, boolean isImage, String imagePath) {
        System.out.println(shareId + ":" + title + ":" + isImage + ":" + imagePath);
        shareResult = 0;
        String fileName = AdaResource.getBaseDirectory() + "screenshot.png";
        // A non-empty imagePath is copied to screenshot.png first. Otherwise, or if the copy fails
        // and is only logged, whatever screenshot.png already holds is sent.
        if (imagePath != null) {
            try {
                if (imagePath.length() > 0) {
                    InputStream is = AdaResource.getResourceContent(imagePath);
                    byte[] bytes = new byte[is.available()];
                    is.read(bytes);
                    is.close();
                    AdaResource.setFileContent("screenshot.png", bytes, false);
                }
            } catch (Exception e) {
                System.out.println("Don't find file " + imagePath);
            }
        }
        WXMediaMessage msg = new WXMediaMessage();
        if (isImage) {
            Bitmap bmp = BitmapFactory.decodeFile(fileName);
            // A missing or undecodable file ends the share with result 3 and nothing is sent.
            if (bmp == null) { shareResult = 3; return; }
            msg.mediaObject = new WXImageObject(bmp);
            // The thumbnail is 100 pixels wide and keeps the aspect ratio: an 800x600 image gives
            // 100x75.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, (bmp.getHeight() * 100) / bmp.getWidth(), true);
            bmp.recycle();
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
            thumbBmp.recycle();
            msg.title = title;
        } else {
            msg.mediaObject = new WXTextObject(title);
            msg.description = title;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = 1;
        // When sendReq returns true, the final result waits for the entry activity's onResp.
        if (!this.wxApi.sendReq(req)) {
            shareResult = 3;
        }
    }

    @Override
    public void initMoudle() {
        super.initMoudle();
        try {
            InputStream is = AdaResource.getResourceContent("wxappid");
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            is.close();
            appId = new String(bytes).trim();
            this.wxApi = WXAPIFactory.createWXAPI(this, appId, false);
            this.wxApi.registerApp(appId);
        } catch (Exception e) {
            // Any failure aborts start-up, so wxApi is set whenever initMoudle returns normally.
            throw new RuntimeException("Don't find wxappid");
        }
    }
}
