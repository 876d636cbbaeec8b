/*
 * Background task that fetches a friend rank list with a signed request and hands the resulting
 * JSON string to a dispatcher callback. doInBackground runs requestRankList through
 * WeiboRequestHelper.execute. requestRankList checks the count, builds URL and POST parameters,
 * and stores a new key in caller.b_3. That key is used both to build the URL and to send the
 * request. The reply is parsed by h.b; when that yields an entity, the response is replaced and a
 * reply with errno 0 is cached under a key derived from the intent. onPostExecute passes the
 * string to the callback, turning an empty result into a 400 error string.
 */
package com.qihoo.gamecenter.sdk.social.plugin.e;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.util.AppInfoUtil;
import com.qihoo.gamecenter.sdk.login.plugin.http.SecureHttpClient;
import com.qihoo.gamecenter.sdk.login.plugin.i.d;
import com.qihoo.gamecenter.sdk.login.plugin.i.m;
import com.qihoo.gamecenter.sdk.login.plugin.util.RequestSigner;
import com.qihoo.gamecenter.sdk.login.plugin.util.TokenStore;
import com.qihoo.gamecenter.sdk.social.plugin.f.h;
import com.qihoo.gamecenter.sdk.support.share3rd.base.WeiboRequestHelper;
import com.qihoo.gamecenter.sdk.support.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class c$1 extends AsyncTask<Void, Void, String> {
  /**
   * The intent carries the query extras; the callback may be null, which handleResult allows for.
   */
  c$1(final c caller, final Intent intent, final IDispatcherCallback callback) {
    this.caller = caller;
    this.intent = intent;
    this.callback = callback;
  }

  private String requestRankList(final Intent intent) {
    String response;

    boolean onlyGame = intent.getBooleanExtra("fetch_platform_friends", false);
    // The extra defaults to false, so without it the /rank/getapp path is used.
    String url = "http://relation.gamebox.360.cn/11" + (onlyGame ? "/rank/get?" : "/rank/getapp?");
    List<RequestSigner.Param> url_params = new ArrayList<RequestSigner.Param>();

    String appid = AppInfoUtil.getAppId(caller.a_4);
    String nonce = RequestSigner.createNonce();
    String topnid = intent.getStringExtra("topnid");
    String orderby = intent.getStringExtra("orderby");
    String start = intent.getStringExtra("start");
    String count = intent.getStringExtra("count");
    String access_token = TokenStore.getAccessToken();

    // 对 count 的参数进行检查
    if (!TextUtils.isEmpty(count)) {
      int cnt = 0;
      try {
        cnt = Integer.parseInt(count);
      } catch (Exception e) {
        // 非数字按 0 处理
      }
      if (cnt < 20) {
        //给前端报参数异常
        return RequestSigner.buildErrorResult(400, "params count data is too small");
      }
    }

    url_params.add(new RequestSigner.Param("appid", appid));
    url_params.add(new RequestSigner.Param("nonce", nonce));
    url_params.add(new RequestSigner.Param("topnid", topnid));
    url_params.add(new RequestSigner.Param("start", start));
    url_params.add(new RequestSigner.Param("count", count));

    //排序方式
    if (!(TextUtils.isEmpty(orderby)) && "0".equals(orderby)) {
      url_params.add(new RequestSigner.Param("orderby", "asc"));
    } else {
      url_params.add(new RequestSigner.Param("orderby", "desc"));
    }

    List<RequestSigner.Param> post_params = new ArrayList<RequestSigner.Param>();
    post_params.add(new RequestSigner.Param("access_token", access_token));

    String sdkver = RequestSigner.getSdkVersion();
    post_params.add(new RequestSigner.Param("sdkver", sdkver));

    // The key is written to the shared caller field before use, so each run overwrites the key
    // left by the previous one.
    caller.b_3 = RequestSigner.createDesKey();
    String build_url = RequestSigner.buildUrl(url, url_params, post_params, post_params, caller.b_3);
    response = SecureHttpClient.request(caller.a_4, build_url, caller.b_3);

    Logger.debug("Plugin.GetRankFriendListTask", new Object[]{"appid=" + appid});
    Logger.debug("Plugin.GetRankFriendListTask", new Object[]{"nonce=" + nonce});
    Logger.debug("Plugin.GetRankFriendListTask", new Object[]{"topnid=" + topnid});
    Logger.debug("Plugin.GetRankFriendListTask", new Object[]{"start=" + start});
    Logger.debug("Plugin.GetRankFriendListTask", new Object[]{"count=" + count});
    Logger.debug("Plugin.GetRankFriendListTask", new Object[]{"orderby=" + orderby});
    Logger.debug("Plugin.GetRankFriendListTask", "sdkver = ", sdkver);
    Logger.debug("Plugin.GetRankFriendListTask", new Object[]{"url=" + build_url});
    Logger.debug("Plugin.GetRankFriendListTask", new Object[]{"result=" + response});

    // If h.b returns null or an entity without b, the raw response is returned unchanged and
    // nothing is cached.
    m resultEntity = h.b("Plugin.GetRankFriendListTask", caller.a_4, response, caller.b_3, build_url);
    if (resultEntity != null && resultEntity.b != null) {
      c.a(caller.a_4, resultEntity.b);

      response = resultEntity.a();

      try {
        // Exceptions here are swallowed so that caching still runs.
        a_2.a(caller.a_4, caller.a(response), appid);
      } catch (Exception e) {
        // 忽略异常
      }

      cacheRankList(caller.a_4, intent, response);
    }

    return response;
  }

  /**
   * Does nothing when d.e() is false. Only a reply whose errno is 0 is stored; a reply with no
   * errno defaults to -1 and is skipped, and unparsable JSON is only logged.
   */
  private void cacheRankList(final Context context, final Intent intent, final String response) {

    if (!d.e()) {
      return;
    }
    String keys = c.a.a(intent);
    if (!TextUtils.isEmpty(response)) {
      try {
        JSONObject root = new JSONObject(response);
        int errno = root.optInt("errno", -1);
        if (0 == errno) {
          // b.b is called with the key before b.a receives the key and the response.
          com.qihoo.gamecenter.sdk.social.plugin.a.b.b(context, keys);
          com.qihoo.gamecenter.sdk.social.plugin.a.b.a(
              context,
              keys,
              response);
        }
      } catch (JSONException e) {
        Logger.debug("Plugin.GetRankFriendListTask", "GetRankListTask setCache error is " + e.getLocalizedMessage());
        Logger.debug("Plugin.GetRankFriendListTask", "", e);
      }
    }
  }

  protected String runInBackground(final Void... params) {
    return WeiboRequestHelper.execute(caller.a_4, new WeiboRequestHelper.TokenSupplier() {
      @Override
      public String get() {
        return c$1.this.requestRankList(intent);
      }
    });
  }

  /**
   * With a null callback the result is dropped. A null or empty result becomes a 400 "http request
   * exception" error string before delivery.
   */
  protected void handleResult(String result) {
    if (callback != null) {
      if (TextUtils.isEmpty(result)) {
        Logger.debug("Plugin.GetRankFriendListTask", new Object[]{"GetRankFriendListTask result is "
                + result});
        result = RequestSigner.buildErrorResult(400, "http request exception");
        callback.onFinished(result);
      } else {
        Logger.debug("Plugin.GetRankFriendListTask", new Object[]{"GetRankFriendListTask result is "
                + result});
        callback.onFinished(result);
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

  private final c caller;
  private final Intent intent;
  private final IDispatcherCallback callback;
}
