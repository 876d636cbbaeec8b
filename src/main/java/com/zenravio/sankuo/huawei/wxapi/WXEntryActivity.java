/*
 * Receives WeChat's reply to a share: onCreate builds an API handle from Application's static
 * appId and gives it the launching intent, which calls back onReq or onResp, and onResp stores the
 * outcome in Application.shareResult and then closes the activity.
 */
package com.zenravio.sankuo.huawei.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zenravio.sankuo.huawei.Application;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	// IWXAPI 第三方授权和微信交互的接口
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, Application.appId, false);
		// Passing this activity as the handler routes the response carried by the intent to onResp
		// below.
		api.handleIntent(this.getIntent(), this);
		System.out
				.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	// 接收到微信终端发送过来的请求，不做处理
	public void onReq(BaseReq req) {

	}

	// 微信终端返回给第三方应用程序的结果
	public void onResp(BaseResp resp) {
		System.out.println(">>>>>>>>>>>>>>onResp<<<<<<<<<<<<<");
		// ERR_OK stores 1 in shareResult; any other code stores 2.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Application.shareResult = 1;
			break;
		default:
			Application.shareResult = 2;
			break;
		}
		// Closing here means the activity stays open only long enough to record the result.
		finish();
	}
}
