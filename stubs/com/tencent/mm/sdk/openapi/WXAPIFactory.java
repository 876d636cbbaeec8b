/* Stand-in for the WeChat SDK, which is not served here: only the members this project calls. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

/**
 * The stand-in plays WeChat too: a sent message that it accepts is answered at once by starting
 * the sender's wxapi.WXEntryActivity with the outcome, as WeChat does when the user returns.
 */
public final class WXAPIFactory {
	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registered;

			public boolean registerApp(String id) {
				registered = id;
				return id != null && id.length() > 0;
			}

			/** Refuses a message before registration, or one with no content. */
			public boolean sendReq(BaseReq req) {
				WXMediaMessage message = ((SendMessageToWX.Req) req).message;
				Object media = message == null ? null : message.mediaObject;
				String text = media instanceof WXTextObject ? ((WXTextObject) media).text : null;
				if (registered == null || !registered.equals(appId) || media == null
						|| (media instanceof WXTextObject && (text == null || text.length() == 0))) {
					return false;
				}
				Intent answer = new Intent().setClassName(context,
						context.getClass().getPackage().getName() + ".wxapi.WXEntryActivity");
				answer.putExtra("errCode", BaseResp.ErrCode.ERR_OK).putExtra("transaction", req.transaction);
				answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(answer);
				return true;
			}

			/** Hands an answer carried by the intent to the handler. */
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra("errCode")) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra("errCode", 0);
				resp.transaction = intent.getStringExtra("transaction");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
