/*
 * Receives WeChat's reply to a share. onCreate creates an IWXAPI with Application.appId, which
 * initMoudle loads from the wxappid resource. It then passes the launching intent to handleIntent,
 * which calls back onReq or onResp here. onResp records 1 for success or 2 for any other outcome
 * in Application.shareResult and then finishes.
 */
package com.zenravio.sankuo.fg91.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zenravio.sankuo.fg91.Application;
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
        // appId is taken from this package's Application.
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
        // ERR_OK alone maps to 1; cancel, denial and every other code go to default and map to 2.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
            	Application.shareResult=1;
                break;
            default:
            	Application.shareResult=2;
                break;
        }
        // The activity exists only to receive the callback, so it closes once the flag is set.
        finish();
    }
}
