/*
 * Receives WeChat's result after a share: onCreate hands the launching intent to the SDK, which
 * calls back onReq or onResp on this activity. onResp records the outcome in the static
 * Application.shareResult and closes the screen.
 */
package com.zenravio.sankuo.lewan.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zenravio.sankuo.lewan.Application;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * @ClassName: WXEntryActivity
 * @Description: 微信回调页
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, Application.appId, false);
		// The SDK parses the intent and dispatches to onReq or onResp on this same object.
		api.handleIntent(getIntent(), this);
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		System.out.println(">>>>>>>>>>>>>>onResp<<<<<<<<<<<<<");
		// ERR_OK stores 1; every other code, such as a cancel or denial, stores 2.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Application.shareResult = 1;
			break;
		default:
			Application.shareResult = 2;
			break;
		}
		// Finishing closes the callback screen once the result is stored.
		finish();
	}
}
