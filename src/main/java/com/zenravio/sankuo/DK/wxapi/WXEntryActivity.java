/*
 * WeChat launches this activity with its reply. onCreate builds an IWXAPI from Application.appId
 * and passes the launching intent to handleIntent, which calls onReq or onResp on this handler.
 * onResp turns the reply's errCode into the static shareResult and closes the activity.
 */
package com.zenravio.sankuo.DK.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zenravio.sankuo.npc.Application;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Receives WeChat's reply to a share, records the outcome in Application.shareResult, then closes
 * itself.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI weChatApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    weChatApi = WXAPIFactory.createWXAPI(this,Application.appId, false);
	    weChatApi.handleIntent(getIntent(), this);
	    System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	/**
	 * Incoming requests are ignored, and the activity is not finished on this path.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		System.out.println(">>>>>>>>>>>>>>onResp<<<<<<<<<<<<<");
	    // Only ERR_OK becomes 1. Every other code, whether cancel or error, becomes 2.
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
