/*
 * Hands the incoming intent, tagged with a function code, to Matrix.execute and then closes
 * without showing anything.
 */
package platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

public class WXEntryActivity extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate sets up the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		try {
			// reading an extra fails if the intent's extras cannot be unparceled
			intent.getStringExtra("try");
		} catch (Throwable e) {
			finish();
			return;
		}
		
		// Same object, not a copy, so the extra is added to the received intent.
		Intent weixinIntent = intent;
		weixinIntent.putExtra("function_code", 2070);
		Matrix.execute(WXEntryActivity.this, weixinIntent, null);
		finish();
	}
}
