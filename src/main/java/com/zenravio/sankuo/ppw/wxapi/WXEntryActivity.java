/*
 * Receives WeChat's reply to a share request. onCreate builds an API handle from Application.appId
 * and hands the launching intent to handleIntent, which calls back onResp on this object. onResp
 * records the outcome in Application.shareResult and then closes the activity.
 */
package com.zenravio.sankuo.ppw.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zenravio.sankuo.ppw.Application;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Opened by WeChat to deliver a share result; stores it in Application.shareResult and then closes
 * itself.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        wxApi = WXAPIFactory.createWXAPI(this, Application.appId, false);
        wxApi.handleIntent(getIntent(), this);
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }

    public void onReq(BaseReq baseReq) {
    }

    public void onResp(BaseResp resp) {
        System.out.println(">>>>>>>>>>>>>>onResp<<<<<<<<<<<<<");
		// ERR_OK maps to 1, and every other error code, including a user cancel, maps to 2.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Application.shareResult = 1;
			break;
		default:
			Application.shareResult = 2;
			break;
		}
        finish();
    }
}
