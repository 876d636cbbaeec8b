package platform;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** A page shown over the game in a dialog; links open inside it. */
public class WebDialog extends Dialog {
	public WebDialog(Activity activity, String url) {
		super(activity, activity.getResources().getIdentifier("panda0_web_dialog", "style", activity.getPackageName()));
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		setContentView(webView);
	}
}
