/*
 * Receives WeChat's reply to a share request and writes the outcome into the static
 * Application.shareResult: 1 for ERR_OK and 2 for any other error code. It builds its API object
 * from Application.appId, so initMoudle must already have set that id in this process.
 */
package com.velviro.dragon.sg.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.velviro.dragon.sg.Application;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity  extends Activity implements IWXAPIEventHandler{
	private IWXAPI wxApi;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, Application.appId, false);
        // Dispatches the incoming intent to onReq or onResp on this handler.
        wxApi.handleIntent(getIntent(), this);
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }
	public void onReq(BaseReq req) {
		
	}
	public void onResp(BaseResp resp) {
		System.out.println(">>>>>>>>>>>>>>onResp<<<<<<<<<<<<<");
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Application.shareResult = 1;
			break;
		default:
			Application.shareResult = 2;
		}
		// Closes the activity right after the result is recorded.
		finish();
	}
}
