/*
 * Activity that receives WeChat responses. onCreate builds an IWXAPI with Application.appId and
 * passes the launching intent back to this handler. onResp records the outcome in
 * Application.shareResult and then closes the activity.
 */
package com.zenravio.sankuo.yl.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zenravio.sankuo.yl.Application;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	api = WXAPIFactory.createWXAPI(this, Application.appId, false);
    	api.handleIntent(getIntent(), this);
    	System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }
	
	public void onReq(BaseReq req) {
		
	}
	
	public void onResp(BaseResp resp) {
		System.out.println(">>>>>>>>>>>>>>onResp<<<<<<<<<<<<<");
		// ERR_OK stores 1; every other error code, including a user cancel, stores 2.
		switch (resp.errCode) {
	    case BaseResp.ErrCode.ERR_OK:
	    	Application.shareResult = 1;
	        break;
	        default:
	        	Application.shareResult = 2;
	        	break;
	        }
		// Finishing here returns control to the game once the result is recorded.
		finish();
	}
}
