/* Stand-in for the store SDK (sign-in, billing and social services), which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

/** The SDK's screen, named as the target of its intents; Matrix answers for it. */
public class ContainerActivity extends Activity {
}
