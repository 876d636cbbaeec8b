/*
 * Connects a game's string-named actions to the game-center SDK's Matrix class and to local crash,
 * storage and hardware helpers. doAction sends each action name to a handler once Initialize has
 * run. Most handlers set result_state to State_Doing, then post work to the main looper or wait
 * for an SDK callback. That work later fills result and sets State_Success or State_Fail, which
 * callers poll through getState and getResult. Login stores the access token in userinfo, Submit
 * adds ids to it, and Pay reads both. Pay records each order in a key-value table that
 * getUnVerifiedOrder and VerifiedOrder later read and update.
 */
package platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooPayInfo;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfo;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.CrashReporterApi;
import panda0.natalia.crasher.android.record.KVRecord;
import panda0.natalia.crasher.android.record.KeyValueDB;
import panda0.natalia.crasher.android.util.HardwareState;
import panda0.natalia.crasher.android.util.ReqTask;

/**
 * One instance serves one activity. Handlers share result, result_state and userinfo, so a new
 * action overwrites the outcome of the previous one if the caller has not polled it yet.
 */
public class Platform {
	static String TAG = "SdkInvoker";
	Activity activity;
	Actionable actionable;
	/**
	 * Output of the last action that produces one, such as the token pair from a login or [net,
	 * root] from MachineState. Each such action replaces it rather than merging into it.
	 */
	Object[] result;
	/**
	 * Created by the login callbacks with only the access token set. Submit later fills the ids
	 * that getQihooPay and Special read.
	 */
	UserInfo userinfo;
	boolean mIsInOffline;

	public Platform(Activity activity, Actionable actionable) {
		this.activity = activity;
		this.actionable = actionable;
		// Queues an "InitializeConfig" action whose remaining entries read as name, type, value
		// triples, such as Agent, Number, 40.
		this.actionable
				.putAction(new String[] { "InitializeConfig", "Agent",
						"Number", "40", "AppCustomUI", "Boolean", "true",
						"AppWillCheckExit", "Boolean", "true", "Use360Res1",
						"Boolean", "true", });
	}

	/**
	 * Set on the first Initialize call. Until then doAction drops every action other than
	 * Initialize.
	 */
	boolean initialized = false;
	/**
	 * Static, so shared across all instances. The pay callback clears one of these flags for its
	 * token error codes, and a successful login or a parsed pay reply sets both back to true.
	 */
	protected static boolean isQTValid = true;
	protected static boolean isAccessTokenValid = true;

	/**
	 * Per-login account data. access_token comes from the login callback, while userid, jiaoseid
	 * and jiaosename are overwritten by Submit and sent with payments.
	 */
	public static class UserInfo {
		public String userid;
		public String jiaosename = "测试";
		public String jiaoseid = "001";
		public String access_token;

		public UserInfo(String access) {
			this.access_token = access;
		}

		public String toString() {
			return "[userid:" + userid + " access_token:" + access_token + "]";
		}
	}

	/**
	 * Initialize is matched case-sensitively, and so is Special. Every other name is matched
	 * ignoring case, so "login" and "LOGIN" both reach Login. Names with no branch are ignored.
	 */
	public void doAction(String action, Object[] args) {
		Log.i("SdkInvoker", "doAction " + action);

		// 初始化动作在初始化检查之前处理
		if (action.equals(Initialize)) {
			Initialize(action, args);
		}

		// Example: doAction("Pay", a) before any Initialize returns here without touching
		// result_state, so a poller keeps seeing the earlier state.
		if (!initialized)
			return;

		else if (action.equalsIgnoreCase(Login))
			Login(action, args);
		else if (action.equalsIgnoreCase(Logout))
			Logout(action, args);
		else if (action.equalsIgnoreCase(Pay))
			Pay(action, args);
		else if (action.equalsIgnoreCase(ListenCrash))
			ListenCrash(action, args);
		else if (action.equalsIgnoreCase(ShowUrlView))
			ShowUrlView(action, args);
		else if (action.equalsIgnoreCase(MachineState))
			MachineState(action, args);
		else if (action.equalsIgnoreCase(selectDB))
			selectDB(action, args);
		else if (action.equalsIgnoreCase(saveDB))
			saveDB(action, args);
		else if (action.equalsIgnoreCase(Submit))
			Submit(action, args);
		else if (action.equalsIgnoreCase(getUnVerifiedOrder))
			getUnVerifiedOrder(action, args);
		else if (action.equalsIgnoreCase(VerifiedOrder))
			VerifiedOrder(action, args);
		else if (action.equalsIgnoreCase(EnablePay))
			EnablePay(action, args);
		else if (action.equalsIgnoreCase(Resume))
			Resume(action, args);
		else if (action.equalsIgnoreCase(Pause))
			Pause(action, args);
		else if (action.equalsIgnoreCase(Destroy))
			Destroy(action, args);
		else if (action.equalsIgnoreCase(Exit))
			Exit(action, args);
		else if (action.equals(Special))
			Special(action, args);

	}

	/**
	 * Needs at least seven args and a non-null userinfo; otherwise it does nothing. Only indices
	 * 0, 1 and 6 are read: args {"001","hero",…,"u42"} sets jiaoseid "001", jiaosename "hero" and
	 * userid "u42". A later successful login or account switch builds a new UserInfo, so Submit
	 * must be called again after it.
	 */
	public void Submit(String action, Object[] args) {
		if (args != null && args.length >= 7 && userinfo != null) {
			userinfo.jiaoseid = (String) args[0];
			userinfo.jiaosename = (String) args[1];
			userinfo.userid = (String) args[6];
			Log.i(TAG, "respond userid :: " + userinfo.userid);
		}
	}

	/**
	 * Runs only when args[0] is "360". args[1] picks the flow: 0 opens real-name registration, 1
	 * runs the anti-addiction query with prompts, and 2 runs it as a check only. Any other number
	 * leaves result_state at State_Doing. All three flows read userinfo.userid, so they depend on
	 * a prior login and Submit.
	 */
	public void Special(String action, Object[] args) {
		if (args != null && ((String) args[0]).equals("360")) {

			// Parsed on the caller's thread, so a non-numeric args[1] throws here before anything
			// is posted.
			final int arg = Integer.parseInt((String) args[1]);

			result_state = State_Doing;

			new Handler(activity.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					// 实名注册
					if (arg == 0) {
						// Registration reports success before its screen opens, because its
						// callback ignores the outcome.
						result_state = State_Success;
						doSdkRealNameRegister(true, true, userinfo.userid);
					}

					// 防沉迷查询
					if (arg == 1)
						doAntiAddictionQuery(userinfo.userid,
								userinfo.access_token, false);

					// 防沉迷检测
					if (arg == 2)
						doAntiAddictionQuery(userinfo.userid,
								userinfo.access_token, true);

				}
			});

		}

	}

	/**
	 * Polled through getState. It starts at State_Success, so a caller polling before any action
	 * sees success.
	 */
	int result_state = State_Success;

	/**
	 * Of these, only Doing, Success and Fail are ever assigned in this class.
	 */
	public static final int State_Unknow = 0;
	public static final int State_Doing = 1;
	public static final int State_Success = 2;
	public static final int State_Fail = 3;
	public static final int State_Other = 4;

	public int getState() {
		return result_state;
	}

	public Object[] getResult() {
		return result;
	}

	/**
	 * Action names compared against doAction's input. BBS, Toolbar, Result and TryDead have no
	 * dispatch branch. ShowUrlView matches the text "ShowMiniWeb", not its own name.
	 */
	public static final String Initialize = "Initialize";
	public static final String Login = "Login";
	public static final String Logout = "Logout";
	public static final String Pay = "Pay";
	public static final String BBS = "BBS";
	public static final String Toolbar = "Toolbar";
	public static final String Result = "Result";
	public static final String ListenCrash = "ListenCrash";
	public static final String ShowUrlView = "ShowMiniWeb";
	public static final String MachineState = "MachineState";
	public static final String selectDB = "selectDB";
	public static final String saveDB = "saveDB";
	public static final String Submit = "Submit";
	public static final String getUnVerifiedOrder = "getUnVerifiedOrder";
	public static final String VerifiedOrder = "VerifiedOrder";
	public static final String EnablePay = "EnablePay";
	public static final String Resume = "Resume";
	public static final String Pause = "Pause";
	public static final String Destroy = "Destroy";
	public static final String Exit = "Exit";
	public static final String TryDead = "TryDead";
	public static final String Special = "Special";

	/**
	 * Set by Logout and never cleared in this class, so after one Logout every Login opens the
	 * account-switch screen.
	 */
	boolean isLogout = false;

	String agent = "30";
	String channel = "2";
	/**
	 * Never changed in this class, so EnablePay always reports "true".
	 */
	boolean AppEnablePay = true;

	// ++ sdk script ++
	public void Initialize(String action, Object[] args) {
		// initialized becomes true at once, before Matrix.init runs. Actions posted later to the
		// same looper still run after init, because the looper runs posts in order. result_state
		// is not set to State_Doing here, so a poller sees its earlier value until init has run.
		// Repeat calls only report success.
		if (initialized) {
			result_state = State_Success;
		} else {
			initialized = true;
			runInThread(new Runnable() {
				public void run() {
					// 360接口初始化
					Matrix.init(activity);
					result_state = State_Success;
				}
			});
		}
	}

	/**
	 * Handles the quit screen's reply. A which of 0 keeps the game running. Any other value
	 * finishes the activity, including a missing field, which optInt reads as -1. Unparseable data
	 * is only printed.
	 */
	private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			try {
				JSONObject json = new JSONObject(data);
				int which = json.optInt("which", -1);
				String label = json.optString("label");
				switch (which) {
				case 0:
					break;
				default:
					activity.finish();
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public void Exit(String action, Object[] args) {
		// Always opens the quit screen in landscape; closing the game is left to mQuitCallback.
		doSdkQuit(true);
	}

	protected void doSdkQuit(boolean isLandScape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putInt("function_code", 2050);
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		Matrix.invokeActivity(activity, intent, mQuitCallback);
	}

	public void Destroy(String action, Object[] args) {
		onDemoActivityDestroy(true);
	}

	/**
	 * Destroy always passes true, so every Destroy action releases the SDK.
	 */
	protected void onDemoActivityDestroy(boolean releaseSdk) {
		if (releaseSdk) {
			Matrix.destroy(activity);
		}
	}

	public void UserCenter(String action, Object[] args) {
	}

	public void BBS(String action, Object[] args) {
	}

	public void Toolbar(String action, Object[] args) {
	}

	public void Result(String action, Object[] args) {
	}

	public void Pause(String action, Object[] args) {
	}

	public void Resume(String action, Object[] args) {
	}

	/**
	 * A reply that isCancelLogin flags fails the action. Otherwise the token from
	 * data.access_token becomes a fresh UserInfo, and result holds it twice as [token, token]. A
	 * reply with no readable token gives null and State_Fail.
	 */
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			if (isCancelLogin(data)) {
				result_state = State_Fail;
				return;
			}
			Log.i(TAG, data);
			mIsInOffline = false;
			mQihooUserInfo = null;
			Log.d(TAG, "mLoginCallback, data is " + data);
			mAccessToken = parseAccessTokenFromLoginResult(data);
			if (!TextUtils.isEmpty(mAccessToken)) {
				userinfo = new UserInfo(mAccessToken);
				result = new Object[] { mAccessToken, mAccessToken };
				result_state = State_Success;
				Log.i(TAG, "登录成功:" + Arrays.toString(result));

				// A successful login resets the static validity flags that the pay callback may
				// have cleared.
				isAccessTokenValid = true;
				isQTValid = true;
			} else {
				result_state = State_Fail;
				Log.i(TAG, "get access_token failed!");
			}
		}
	};

	// 登录获取到的access_token
	protected String mAccessToken = null;

	/**
	 * Uses Matrix.execute, while the account-switch path uses invokeActivity.
	 */
	protected void doSdkLogin(boolean isLandScape) {
		mIsInOffline = false;
		Intent intent = getLoginIntent(isLandScape);

		IDispatcherCallback callback = mLoginCallback;

		Matrix.execute(activity, intent, callback);
	}

	/**
	 * Reads data.access_token: {"data":{"access_token":"t"}} gives "t". A missing level or bad
	 * JSON is printed and gives null.
	 */
	private String parseAccessTokenFromLoginResult(String loginRes) {
		String accessToken = null;
		try {
			accessToken = new JSONObject(loginRes).getJSONObject("data")
					.getString("access_token");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessToken;
	}

	/**
	 * Treats a reply as cancelled when errno is -1 or absent, since optInt falls back to -1.
	 * Example: {"errno":0,…} gives false. A reply that is not JSON is not treated as cancelled, so
	 * the caller goes on to token parsing.
	 */
	private boolean isCancelLogin(String data) {
		try {
			JSONObject json = new JSONObject(data);
			int errno = json.optInt("errno", -1);
			if (-1 == errno) {
				Log.i(TAG, data);
				return true;
			}
		} catch (Exception e) {
			// 该出错不用处理
		}
		return false;
	}

	/**
	 * Builds an online-only login intent with a close icon, an auto-login switch and a dialog when
	 * auto-login fails.
	 */
	private Intent getLoginIntent(boolean isLandScape) {
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtra("screen_orientation", isLandScape);
		intent.putExtra("function_code", 257);
		intent.putExtra("login_show_close_icon", true);
		intent.putExtra("support_offline", false);
		intent.putExtra("show_autologin_switch", true);
		intent.putExtra("hide_wellcom", false);
		intent.putExtra("autologin_noui", false);
		intent.putExtra("show_dlg_on_failed_autologin", true);

		return intent;
	}

	/**
	 * Same flow as mLoginCallback, but userinfo is replaced before the token check. A reply
	 * without a token therefore leaves a UserInfo whose access_token is null.
	 */
	private IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			if (isCancelLogin(data)) {
				result_state = State_Fail;
				return;
			}
			mAccessToken = parseAccessTokenFromLoginResult(data);
			userinfo = new UserInfo(mAccessToken);
			if (!TextUtils.isEmpty(mAccessToken)) {
				result = new Object[] { mAccessToken, mAccessToken };
				result_state = State_Success;

				isAccessTokenValid = true;
				isQTValid = true;
			} else {
				result_state = State_Fail;
				Log.i(TAG, "get access_token failed!");
			}
		}
	};

	protected void doSdkSwitchAccount(boolean isLandScape) {
		Intent intent = getSwitchAccountIntent(isLandScape);
		IDispatcherCallback callback = mAccountSwitchCallback;
		Matrix.invokeActivity(activity, intent, callback);
	}

	private Intent getSwitchAccountIntent(boolean isLandScape) {
		// 切换帐号
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtra("screen_orientation", isLandScape);
		intent.putExtra("function_code", 258);
		intent.putExtra("login_show_close_icon", true);
		intent.putExtra("hide_wellcom", false);
		return intent;
	}

	/**
	 * Sets State_Doing synchronously, then opens the SDK screen on the main looper. The outcome
	 * arrives later through mLoginCallback or mAccountSwitchCallback.
	 */
	public void Login(String action, Object[] args) {
		result_state = State_Doing;

		new Handler(activity.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				// 已注销时切换帐号，否则正常登录
				if (isLogout)
					doSdkSwitchAccount(true);
				else
					doSdkLogin(true);
			}
		});

	}

	/**
	 * Only flips isLogout. userinfo and the token are kept, so Pay still uses the old account
	 * until the next login reply.
	 */
	public void Logout(String action, Object[] args) {
		isLogout = true;
	}

	/**
	 * The work is posted, so args is read later on the main looper rather than during this call.
	 */
	public void Pay(String action, Object[] args) {
		result_state = State_Doing;

		runInThread(new Runnable() {
			public void run() {
				doSdkPay(true, args);
			}
		});

	}

	/**
	 * Returns without launching anything when getQihooPay gives null, in which case getQihooPay
	 * has already set State_Fail. Otherwise the pending order row is written before the pay screen
	 * is posted, so the row exists even if the screen never replies.
	 */
	protected void doSdkPay(boolean isLandScape, Object[] args) {
		QihooPayInfo payInfo = getQihooPay(args);
		if (payInfo != null) {
			// The order stays pending ("order,productid" not "2") until VerifiedOrder marks it.
			KeyValueDB kvDB = KeyValueDB.getInstance(activity);
			kvDB.useTable("payTable");
			// Example: order id "a1b2-…" and product "1" give the key "a1b2-…,1". UUIDs contain no
			// comma, so splitting on the comma later yields exactly two parts.
			kvDB.store(payInfo.getAppOrderId() + "," + payInfo.getProductId(), "1");
			Intent intent = getPayIntent(isLandScape, payInfo);
			intent.putExtra("function_code", 1025);
			runInThread(new Runnable() {
				public void run() {
					Matrix.invokeActivity(activity, intent, mPayCallback);
				}
			});
		}
	}

	/**
	 * error_code 0 sets success; optInt also returns 0 when the field is absent. Codes -2, -1 and
	 * 1 set failure. The two token error codes mark a static flag invalid and queue a RestartGame
	 * action. Those two codes, any other code, and a JSONException all leave result_state as it
	 * was. Empty data fails.
	 */
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			if (TextUtils.isEmpty(data)) {
				result_state = State_Fail;
			} else {
				boolean isCallbackParseOk = false;
				try {
					JSONObject jsonRes = new JSONObject(data);
					int errorCode = jsonRes.optInt("error_code");
					isCallbackParseOk = true;
					isAccessTokenValid = true;
					isQTValid = true;
					String errorMsg = jsonRes.optString("error_msg");
					Log.i(TAG, "支付结果: errorCode :" + errorCode + "  errorMsg:"
							+ errorMsg);
					switch (errorCode) {
					case 0:
						// 0 支付成功
						result_state = State_Success;
						break;
					case -2:
					case -1:
					case 1:
						result_state = State_Fail;
						break;
					case 4009911:
						// 4009911 qt失效
						Toast.makeText(activity, "登录信息失效", Toast.LENGTH_SHORT)
								.show();
						isQTValid = false;
						actionable.putAction(new Object[] { "RestartGame" });
						break;
					case 4010201:
						// 4010201 access_token无效
						Toast.makeText(activity, "登录信息失效", Toast.LENGTH_SHORT)
								.show();
						isAccessTokenValid = false;
						actionable.putAction(new Object[] { "RestartGame" });
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!isCallbackParseOk) {
					Log.i(TAG, "isCallbackParseOk  :  " + isCallbackParseOk);
				}
			}
		}
	};

	protected QihooPayInfo getQihooPayInfo(boolean isFixed, Object[] args) {
		QihooPayInfo payInfo;
		payInfo = getQihooPay(args);
		return payInfo;
	}

	/**
	 * Copies every pay field into the bundle. doSdkPay sets the same function code on the intent
	 * again after this returns.
	 */
	protected Intent getPayIntent(boolean isLandScape, QihooPayInfo pay) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putString("access_token", pay.getAccessToken());
		bundle.putString("qihoo_user_id", pay.getQihooUserId());
		bundle.putString("amount", pay.getMoneyAmount());
		bundle.putString("product_name", pay.getProductName());
		bundle.putString("product_id", pay.getProductId());
		bundle.putString("notify_uri", pay.getNotifyUri());
		bundle.putString("app_name", pay.getAppName());
		bundle.putString("app_user_name", pay.getAppUserName());
		bundle.putString("app_user_id", pay.getAppUserId());
		bundle.putString("app_ext_1", pay.getAppExt1());
		bundle.putString("app_order_id", pay.getAppOrderId());

		bundle.putInt("function_code", 1025);

		Log.i(TAG, "支付参数bundle:" + bundle.toString());
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * args[6] must be a whole-number string; args[2], args[4] and args[5] form the extension
	 * field. args[6] is parsed before the login check, so a bad amount throws even with no user
	 * logged in. Example: args[6]="6", args[2]="s1", args[4]="r9", args[5]="x" gives amount "600"
	 * and app_ext_1 "s1_-10_r9_x". Each call makes a new random order id.
	 */
	private QihooPayInfo getQihooPay(Object[] args) {
		int money = Integer.parseInt((String) args[6]);
		String ext = args[2] + "_-10_" + args[4] + "_" + args[5];

		// 计费代码
		String orderId = UUID.randomUUID().toString();

		result_state = State_Doing;
		QihooPayInfo qihooPay = null;

		// Without a login it returns null with State_Fail, so doSdkPay skips both the order row
		// and the pay screen.
		if (userinfo == null) {
			result_state = State_Fail;
		} else {
			qihooPay = new QihooPayInfo();
			qihooPay.setQihooUserId(userinfo.userid);
			qihooPay.setMoneyAmount(money * 100 + "");
			qihooPay.setAppOrderId(orderId);
			qihooPay.setExchangeRate(10 + "");
			qihooPay.setProductName("金币支付");
			qihooPay.setProductId("1");
			qihooPay.setNotifyUri("http://pay.game-host.example/IAPServer/payment_360safe_android.jsp");
			qihooPay.setAppName("无双猛将");
			qihooPay.setAccessToken(this.mAccessToken);
			qihooPay.setAppUserName(userinfo.jiaosename);
			qihooPay.setAppUserId(userinfo.jiaoseid);
			qihooPay.setAppExt1(ext);

			Log.i(TAG, "pay info :: " + qihooPay.toString());
		}

		return qihooPay;
	}

	boolean init_crash_ = false;

	/**
	 * Runs only once per instance, because the flag is set before init is posted. args[3] enables
	 * debug only when it is "true" in any letter case, and it is also passed on unparsed.
	 */
	private void ListenCrash(String action, Object[] args) {
		if (init_crash_)
			return;

		init_crash_ = true;

		final String _appid = (String) args[0];
		final String _channel = (String) args[1];
		final String _host = (String) args[2];
		final boolean _debug = Boolean.parseBoolean((String) args[3]);
		final String debugArg = (String) args[3];

		new Handler(activity.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				CrashReporterApi
						.init(activity, _appid, _channel, _host, _debug, debugArg);
			}
		});

	}

	/**
	 * Leaves result_state and result unchanged, so callers have nothing to poll.
	 */
	private void ShowUrlView(String action, Object[] args) {
		// 显示网页
		final String url_ = (String) args[0];
		new Handler(activity.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Log.i(TAG, url_);
				WebDialog dlg = new WebDialog(activity, url_);
				dlg.show();
			}
		});
	}

	/**
	 * result becomes two strings from HardwareState, network state first and then root state.
	 */
	private void MachineState(String action, Object[] args) {
		result_state = State_Doing;

		runInThread(new Runnable() {
			@Override
			public void run() {
				int net = HardwareState.getNetworkState(activity);
				int root = HardwareState.getRootState(activity);
				Log.i(TAG, root + "");
				result = new Object[] { net + "", root + "" };
				result_state = State_Success;
			}
		});
	}

	/**
	 * Reads from the "KeyValue" table. A missing key gives an empty result array rather than null,
	 * and both cases end in State_Success.
	 */
	private void selectDB(String action, Object[] args) {
		result_state = State_Doing;
		final String key = (String) args[0];
		runInThread(new Runnable() {

			@Override
			public void run() {
				KeyValueDB kvDB = KeyValueDB.getInstance(activity);
				kvDB.useTable("KeyValue");
				KVRecord record = kvDB.getKVRecord(key);
				if (record == null) {
					result = new Object[0];
				} else {
					result = KVRecord.getArgsFromValue(record.getValue());
				}
				result_state = State_Success;
				Log.i(TAG, "record-----" + record);
			}
		});

	}

	private void saveDB(String action, Object[] args) {
		result_state = State_Doing;

		final String key = (String) args[0];
		// The value is built from the whole args array on the caller's thread; only the store is
		// posted.
		final String value = KVRecord.getValueFromArgs(args);

		runInThread(new Runnable() {

			@Override
			public void run() {
				KeyValueDB kvDB = KeyValueDB.getInstance(activity);
				kvDB.useTable("KeyValue");
				kvDB.store(key, value);
				result_state = State_Success;
				Log.i(TAG, "saveDB end-----");
			}
		});

	}

	/**
	 * Reports the first payTable row whose value is not "2", in the order getAllKVRecord lists
	 * them, as [orderId, productId]. Rows stored as "1" by doSdkPay count as pending.
	 */
	private void getUnVerifiedOrder(String action, Object[] args) {
		result_state = State_Doing;

		ReqTask task = new ReqTask(new ReqTask.Delegate() {

			@Override
			public String doTask() {
				KeyValueDB kvDB = KeyValueDB.getInstance(activity);
				kvDB.useTable("payTable");
				List<KVRecord> list = kvDB.getAllKVRecord();
				KVRecord record;
				String unVerifiedOrder = null;
				for (int i = 0; i < list.size(); i++) {
					record = list.get(i);
					if (!"2".equals(record.getValue())) {
						unVerifiedOrder = record.getKey();
						break;
					}
				}
				return unVerifiedOrder;
			}

			@Override
			public void doReply(String result_) {
				// With none pending the result is two nulls, as VerifiedOrder's reply.
				if (result_ == null) {
					result = new Object[2];
				} else {
					// Example: "a1b2-…,1" becomes ["a1b2-…", "1"].
					String[] arr = result_.split(",");
					result = new Object[] { arr[0], arr[1] };
				}
				result_state = State_Success;
			}
		});
		task.execute();

	}

	private void VerifiedOrder(String action, Object[] args) {
		result_state = State_Doing;
		// Stores args[0] + "," + args[1], the key Pay recorded, with value "2", which
		// getUnVerifiedOrder treats as verified.
		final String verifiedOrderId = args[0] + "," + args[1];

		ReqTask task = new ReqTask(new ReqTask.Delegate() {

			@Override
			public String doTask() {
				KeyValueDB kvDB = KeyValueDB.getInstance(activity);
				kvDB.useTable("payTable");
				kvDB.store(verifiedOrderId, "2");
				return null;
			}

			@Override
			public void doReply(String result_) {
				if (result_ == null) {
					result = new Object[2];
				} else {
					String[] arr = result_.split(",");
					String order = arr[0];
					String productid = arr[1];
					result = new Object[] { order, productid };

				}
				result_state = State_Success;
			}
		});

		task.execute();
	}

	/**
	 * Answers synchronously: result is a one-element array holding "true" or "false", taken from
	 * AppEnablePay.
	 */
	private void EnablePay(String action, Object[] args) {

		result_state = State_Doing;
		boolean enable = false;
		if (AppEnablePay)
			enable = true;
		result = new Object[] { new StringBuilder(String.valueOf(enable))
				.toString() };
		result_state = State_Success;
	}

	// -- sdk script --
	public void runInThread(Runnable runnable) {

		// Posts to a Handler on the activity's main looper, so the runnable runs on the UI thread
		// after the current message rather than on a new thread.
		new Handler(activity.getMainLooper()).post(runnable);
	}

	private Intent getAntiAddictionIntent(String qihooUserId,
			String accessToken) {
		Bundle bundle = new Bundle();
		bundle.putString("access_token", accessToken);
		bundle.putString("qihoo_user_id", qihooUserId);
		bundle.putInt("function_code", 2052);
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * On error_code 0, parses content.ret[0].status and stores it as a one-element string result.
	 * Status 0 opens registration unless justcheck is set, while 1 and 2 only show a toast; all
	 * three set State_Success. Other status values keep State_Doing. A non-zero error_code shows
	 * its error_msg and fails. Empty data changes nothing. Any missing JSON field falls into the
	 * catch and fails.
	 */
	protected void doAntiAddictionQuery(String qihooUserId, String accessToken,
			final boolean justcheck) {

		Intent intent = getAntiAddictionIntent(qihooUserId, accessToken);
		Matrix.execute(activity, intent, new IDispatcherCallback() {

			@Override
			public void onFinished(String data) {

				Log.i(TAG, "doAntiAddictionQuery:" + data);
				boolean empty = TextUtils.isEmpty(data);
				try {

					if (!empty) {
						JSONObject resultJson = new JSONObject(data);
						int errorCode = resultJson.getInt("error_code");
						if (errorCode == 0) {

							JSONObject content = resultJson
									.getJSONObject("content");
							JSONArray retData = content.getJSONArray("ret");

							Log.i(TAG, "ret data = " + retData);

							JSONObject ret = retData.getJSONObject(0);
							int status = ret.getInt("status");
							Log.i(TAG, "status = " + status);

							result = new Object[] { status + "" };
							if (status == 0) {
								if (!justcheck) {
									Toast.makeText(activity,
											"未查到数据，请先进行实名注册", Toast.LENGTH_LONG)
											.show();

									// Registration is posted rather than called directly, so it
									// starts after this callback returns.
									new Handler(activity.getMainLooper())
											.post(new Runnable() {

												@Override
												public void run() {
													doSdkRealNameRegister(true,
															true, userinfo.userid);
												}
											});
								}
								result_state = State_Success;
							} else if (status == 1) {
								Toast.makeText(activity, "查询防沉迷结果：未成年",
										Toast.LENGTH_LONG).show();
								result_state = State_Success;
							} else if (status == 2) {
								Toast.makeText(activity, "查询防沉迷结果：已成年",
										Toast.LENGTH_LONG).show();
								result_state = State_Success;
							}
						} else {
							Toast.makeText(activity,
									resultJson.getString("error_msg"),
									Toast.LENGTH_SHORT).show();
							result_state = State_Fail;
						}
					}

				} catch (JSONException e) {
					Toast.makeText(activity, "查询防沉迷失败", Toast.LENGTH_LONG).show();
					e.printStackTrace();
					result_state = State_Fail;
				}
			}
		});
	}

	private Intent getRealNameRegisterIntent(boolean isLandScape,
			boolean isBgTransparent, String qihooUserId) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putBoolean("login_bg_transparent", isBgTransparent);
		bundle.putString("qihoo_user_id", qihooUserId);
		bundle.putInt("function_code", 260);
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Ignores the registration outcome, so neither result nor result_state reflects it.
	 */
	private IDispatcherCallback mRealNameRegisterCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
		}
	};

	protected void doSdkRealNameRegister(boolean isLandScape,
			boolean isBgTransparent, String qihooUserId) {
		Intent intent = getRealNameRegisterIntent(isLandScape, isBgTransparent,
				qihooUserId);
		IDispatcherCallback callback = mRealNameRegisterCallback;
		Matrix.invokeActivity(activity, intent, callback);
	}

	protected QihooUserInfo mQihooUserInfo;

}
