/*
 * Receives WeChat's reply to a share. onCreate builds a client with Application.weChatAppId and
 * passes the launching intent to handleIntent, which calls back onResp. onResp stores 1 in
 * Application.shareResult for ERR_OK and 2 for any other code, then closes the activity.
 */
package com.zenravio.sankuo.sy37.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zenravio.sankuo.sy37.Application;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI weChatApi;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// weChatAppId is read at creation time, so initMoudle must already have loaded it from the
		// resource.
		weChatApi = WXAPIFactory.createWXAPI(this, Application.weChatAppId, false);
		weChatApi.handleIntent(getIntent(), this);
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	@Override
	public void onReq(final BaseReq req) {}

	@Override
	public void onResp(final BaseResp resp) {
		System.out.println(">>>>>>>>>>>>>>onResp<<<<<<<<<<<<<");
		switch(resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				Application.shareResult = 1;
				break;
			default:
				Application.shareResult = 2;
		}
		this.finish();
	}

}
