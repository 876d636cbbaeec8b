/*
 * Receives WeChat's callback after a share. onCreate builds an API client with the appId loaded by
 * Application.initMoudle and passes it the launching intent, which delivers the outcome to onResp.
 * onResp writes 1 to Application.shareResult for ERR_OK and 2 for any other code, then closes the
 * activity.
 */
package com.zenravio.sankuo.xmw.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zenravio.sankuo.xmw.Application;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
		// Cancels and errors alike fall to the default branch and become 2.
		switch (resp.errCode){
		case BaseResp.ErrCode.ERR_OK:
			Application.shareResult = 1;
			break;
		default:
			Application.shareResult = 2;			
		}
		finish();
	}

}
