/*
 * Receives WeChat's reply to a share. onCreate builds an IWXAPI with the package Application's
 * weChatAppId and passes the launching intent to handleIntent, which calls back onReq or onResp on
 * this activity. onResp turns the reply code into the static shareResult flag and then closes the
 * activity. Requests that WeChat starts reach onReq and are ignored.
 */
package com.zenravio.sankuo.anzhi.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zenravio.sankuo.anzhi.Application;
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
        // weChatAppId and shareResult here belong to this package's Application.
        wxApi = WXAPIFactory.createWXAPI(this, Application.weChatAppId, false);
        wxApi.handleIntent(getIntent(), this);
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        System.out.println(">>>>>>>>>>>>>>onResp<<<<<<<<<<<<<");
        // Only ERR_OK is stored as 1. Cancel, denial or any other code falls to default and is
        // stored as 2.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
            	Application.shareResult=1;
                break;
            default:
            	Application.shareResult=2;
                break;
        }
        // The activity has no UI of its own, so it finishes as soon as the result is recorded.
        finish();
    }
}
