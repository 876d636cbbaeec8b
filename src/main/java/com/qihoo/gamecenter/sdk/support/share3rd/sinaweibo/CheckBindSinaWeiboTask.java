/*
 * Asks the server for the current bind status off the UI thread and routes the answer to a
 * callback. doInBackground calls runInBackground, which hands WeiboRequestHelper.execute a
 * supplier that runs requestBindStatus to sign, send and decrypt the request. onPostExecute then
 * passes the decrypted JSON string to handleResult on the UI thread. The DES key lives in the
 * owner's desKey field, so the key used to build the URL must still be there when the reply is
 * decrypted. Any status other than 1 is handed back to the owner through handleBindStatus with a
 * follow-up callback.
 */
package com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo;

import android.content.Intent;
import android.os.AsyncTask;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.login.plugin.http.SecureHttpClient;
import com.qihoo.gamecenter.sdk.login.plugin.util.RequestSigner;
import com.qihoo.gamecenter.sdk.login.plugin.util.TokenStore;
import com.qihoo.gamecenter.sdk.support.share3rd.base.WeiboRequestHelper;
import com.qihoo.gamecenter.sdk.support.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class CheckBindSinaWeiboTask extends AsyncTask<Void, Integer, String> {

    final SinaWeiboManager owner;
    final Intent intent;
    final IDispatcherCallback callback;

    CheckBindSinaWeiboTask(SinaWeiboManager owner, Intent intent, IDispatcherCallback callback) {
        this.owner = owner;
        this.intent = intent;
        this.callback = callback;
    }


    /**
     * Query parameters carry the app id and a fresh nonce, while the access token and SDK version
     * go in as header parameters. A new DES key is created on every call and is used both to build
     * the URL and to decrypt the reply.
     */
    private String requestBindStatus(Intent intent) {
        List<RequestSigner.Param> requestParams = new ArrayList<RequestSigner.Param>();
        String appId = AppInfoUtil.getAppId(owner.context);
        String nonce = RequestSigner.createNonce();
        String accessToken = TokenStore.getAccessToken();
        requestParams.add(new RequestSigner.Param("appid", appId));
        requestParams.add(new RequestSigner.Param("nonce", nonce));
        List<RequestSigner.Param> headers = new ArrayList<RequestSigner.Param>();
        headers.add(new RequestSigner.Param("access_token", accessToken));
        String sdkver = RequestSigner.getSdkVersion();
        headers.add(new RequestSigner.Param("sdkver", sdkver));

        owner.desKey = RequestSigner.createDesKey();//DesKey
        String url = RequestSigner.buildUrl("http://relation.gamebox.360.cn/11/sinaweibo/gettoken?", requestParams, headers, headers, owner.desKey);
        Logger.debug("Plugin.CheckBindSinaWeiboTask", "appid=" + appId);
        Logger.debug("Plugin.CheckBindSinaWeiboTask", "nonce=" + nonce);
        Logger.debug("Plugin.CheckBindSinaWeiboTask", "sdkver" + " = ", sdkver);
        // The reply is decrypted with the key stored on the owner, so replacing owner.desKey
        // between building the URL and this step would make decryption use a different key.
        String result = SecureHttpClient.request(owner.context, url, owner.desKey);
        result = RequestSigner.decrypt(result, owner.desKey);
        return result;
    }

    protected String runInBackground(Void... params) {
        // The request is wrapped in a supplier and run through WeiboRequestHelper.execute, whose
        // return value becomes the task result.
        WeiboRequestHelper.TokenSupplier supplier = new WeiboRequestHelper.TokenSupplier() {
            @Override
            public String get() {
                return requestBindStatus(intent);
            }
        };
        return WeiboRequestHelper.execute(owner.context, supplier);
    }

    /**
     * Runs on the UI thread via onPostExecute, and does nothing when no callback was given. A null
     * result means the request failed and is reported as a 400 error result.
     */
    protected void handleResult(String result) {
        if (callback != null) {
            if (result == null) {
                Logger.debug("Plugin.CheckBindSinaWeiboTask", "CheckBindSinaWeiboTask check result is " + RequestSigner.buildErrorResult(400, "http request exception"));
                callback.onFinished(RequestSigner.buildErrorResult(400, "http request exception"));
            } else {
                try {
                    JSONObject responseObj = new JSONObject(result);
                    int errno = responseObj.getInt("errno");
                    // Only errno 0 is inspected further. Any other errno, or any JSON parsing
                    // failure, passes the raw string through unchanged.
                    if (0 == errno) {
                        JSONObject jsonObj = responseObj.getJSONObject("data");
                        int status = jsonObj.getInt("status");
                        // Status 1 finishes at once with the whole response, after the bindurl
                        // field has been removed from data in place.
                        if (1 == status) {
                            if (jsonObj.has("bindurl")) {
                                jsonObj.remove("bindurl");
                            }
                            callback.onFinished(responseObj.toString());
                            return;
                        }
                        // Status -11 takes the rebind path and every other status takes the bind
                        // path. Both hand data to the owner, which reports back through a callback
                        // that wraps this task.
                        if (-11 == status) {
                            RebindCallback secondCallback = new RebindCallback(this);
                            owner.handleBindStatus(intent, jsonObj, secondCallback);
                        } else {
                            BindCallback secondCallback = new BindCallback(this);
                            owner.handleBindStatus(intent, jsonObj, secondCallback);
                        }
                    } else {
                        callback.onFinished(result);
                    }
                } catch (Exception e) {
                    callback.onFinished(result);
                }
            }
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return runInBackground(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

}
