/*
 * Receives WeChat's callback after a share. onCreate builds an API handle from the appId that
 * Application.initMoudle loaded and passes the launching intent to handleIntent, which calls back
 * onReq or onResp here. onResp sets Application.shareResult and closes the activity.
 */
package com.zenravio.sankuo.paojiao.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zenravio.sankuo.paojiao.Application;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.api = WXAPIFactory.createWXAPI(this, Application.appId, false);
        this.api.handleIntent(getIntent(), this);
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }

    public void onReq(BaseReq req) {}

    public void onResp(BaseResp resp) {
        System.out.println(">>>>>>>>>>>>>>onResp<<<<<<<<<<<<<");
        // An errCode of 0 becomes result 1 and any other code becomes 2. This replaces the 0 that
        // shareToWeChat set when the share started.
        switch (resp.errCode) {
            case 0:
                Application.shareResult = 1;
                break;
            default:
                Application.shareResult = 2;
                break;
        }
        finish();
    }
}
