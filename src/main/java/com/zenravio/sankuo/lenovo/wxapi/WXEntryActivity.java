/*
 * Receives WeChat's share response: onCreate creates an API handle from Application.appId and
 * passes it the launching intent so the SDK can call onResp with the outcome.
 */
package com.zenravio.sankuo.lenovo.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zenravio.sankuo.lenovo.Application;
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

		api = WXAPIFactory.createWXAPI(this, Application.appId, false);
		api.handleIntent(getIntent(), this);
		System.out
				.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		System.out.println(">>>>>>>>>>>>>>onResp<<<<<<<<<<<<<");
		// ERR_OK records 1 in shareResult; any other code records 2, overwriting what
		// shareToWeChat set.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Application.shareResult = 1;
			break;
		default:
			Application.shareResult = 2;
			break;
		}
		// Finishes right after storing the result.
		finish();
	}
}
