package com.zenravio.sankuo.nearme.gamecenter.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zenravio.sankuo.nearme.gamecenter.Application;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Receives the WeChat SDK callback. onResp records the result in Application.shareResult and then
 * closes this activity.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private IWXAPI api;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reads appId from this package's Application, whose initMoudle loads it from the
		// wxappid resource.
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

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Application.shareResult=1;
			break;
		// Every non-OK errCode maps to 2.
		default:
			Application.shareResult=2;
			break;
		}
		finish();
	}

}
