/*
 * Receives WeChat's reply after a share. onCreate builds an API handle from the static
 * Application.appId and passes the launching intent to handleIntent, which calls back onReq or
 * onResp on this activity. onResp stores the outcome in the static shareResult and closes the
 * activity.
 */
package com.zenravio.sankuo.g3.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zenravio.sankuo.g3.Application;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
		
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	api = WXAPIFactory.createWXAPI(this, Application.appId, false);
        api.handleIntent(getIntent(), this);
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		System.out.println(">>>>>>>>>>>>>>onResp<<<<<<<<<<<<<");
		// ERR_OK stores 1 and every other error code stores 2; finish runs in both cases, so the
		// activity never stays on screen.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Application.shareResult = 1;
			break;
		default:
			Application.shareResult = 2;
			break;
		}
		this.finish();
	}
}
