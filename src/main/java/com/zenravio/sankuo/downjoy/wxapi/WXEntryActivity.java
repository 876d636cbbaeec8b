/*
 * Receives WeChat's reply to a share. onCreate builds an IWXAPI from the static appId, which
 * Application.initMoudle fills from the wxappid resource. It then passes the launching intent to
 * handleIntent, which calls back onReq or onResp on this activity. onResp stores 1 for success or
 * 2 otherwise in Application.shareResult and then finishes.
 */
package com.zenravio.sankuo.downjoy.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zenravio.sankuo.downjoy.Application;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    // IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads appId from the Application in this package.
        wxApi = WXAPIFactory.createWXAPI(this, Application.appId, false);
        wxApi.handleIntent(getIntent(), this);
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        System.out.println(">>>>>>>>>>>>>>onResp<<<<<<<<<<<<<");
        // Only ERR_OK counts as success; cancel, denial or any other code takes the default
        // branch.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
            	Application.shareResult=1;
                break;
            default:
            	Application.shareResult=2;
                break;
        }
        // Finishing right away returns the user to the screen that started the share.
        finish();
    }
}
