/*
 * An abstract Android activity runs a native OpenGL game view with a background frame loop, and
 * lays Java views for text input, web pages and video over it when asked. Show and hide requests
 * post their UI work to handler, so it runs on the main thread whichever thread calls them.
 * Overlays pass their result back through viewData, which getViewData hands out once and then
 * clears. showView names the overlay that currently gets the back key. Subclasses supply
 * initMoudle, which runs in onCreate before the frame thread starts, and getAdaManager.
 */
package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URLDecoder;

/** 游戏中显示/隐藏媒体播放的宿主 */
public abstract class AdaApplication extends Activity {

	/**
	 * Platform line separator; InputView swaps between it and "\n" in the initial text and the
	 * confirmed text.
	 */
	private static final String LineBreak = System.getProperty("line.separator");

	/** 主线程消息处理器, 方便其他线程更新界面 */
	protected Handler				handler	= new Handler();

	/** 休眠锁 */
	private PowerManager.WakeLock	wakeLock;

	/* 主容器 */
	private FrameLayout				layout;

	/* OpenGL线程 */
	private GameThread				gameThread;

	/* OpenGL视图 */
	private AdaContext				adaContext;

	/* Java界面宿主子视图 */
	private View					showView;

	/* 媒体播放 */
	private GameVideoView			videoView;
	/* 网页视图 */
	private GameWebView				webView;
	/* 输入对话框 */
	private InputView				inputView;

	/* 变量数据 */
	private String					viewData;
	/* 初始输入 */
	private String					input;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no mounted external storage, only a dialog is shown and layout stays null; onPause,
		// onResume and onDestroy test layout so they skip the game parts.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cardNotify();
			return;
		}
		System.out.println("========================================");

		try {
			// A failed native library load is only printed, and startup goes on.
			System.loadLibrary("gl-android");
		} catch (Throwable e) {
			e.printStackTrace();
		}

		layout = new FrameLayout(this);
		// requestWindowFeature must come before setContentView, which is called at the end of this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on; onResume acquires it and onPause releases it.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Adapter");

		AdaResource.initialize(this);

		// The context must exist before the frame thread starts, because each loop pass calls
		// adaContext.frameProcess.
		adaContext = new AdaContext(this);
		layout.addView(adaContext);

		initMoudle();

		gameThread = new GameThread();
		gameThread.start();

		// Added after the game view, so it is drawn above it in the FrameLayout; its constructor
		// leaves it hidden and showView null.
		inputView = new InputView(this);
		layout.addView(inputView);

		setContentView(layout);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (layout != null) {
			// Stops the frame loop and waits for it before the context that the loop uses is
			// destroyed.
			gameThread.exitAndWait();
			AdaMusic.destroy();
			adaContext.destroy();
		}
		System.exit(0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While an overlay is shown, the back key goes to it instead of opening the exit
			// dialog.
			if (showView != null) {
				return showView.onKeyDown(keyCode, event);
			}
			exitConfirm();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (layout != null) {
			wakeLock.release();
			adaContext.hideNotify();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (layout != null) {
			// Without reference counting, one release in onPause frees the lock even if onResume
			// ran more than once.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
			adaContext.showNotify();
		}
	}

	/** 初始化Java */
	public abstract void initMoudle();

	/** 每帧处理Java */
	public void beforeFrameProcess() {
	}

	/**
	 * OpenGL中的Java调用
	 * 
	 * @param func
	 *            API名称
	 * @param variable
	 *            数据变量
	 * @param data
	 *            参数
	 */
	public boolean invokeFunction(String func, Object variable, Object data) {
		// Default handles no API and returns false; subclasses override it.
		return false;
	}

	/** 显示输入框 */
	public void showInputView(final String name, final String data, final int style, final int maxLength) {
		// Cleared first, so getViewData returns null until this dialog closes with a result.
		viewData = null;
		handler.post(new Runnable() {
			public void run() {
				inputView.show(name, data, style, maxLength);
			}
		});
	}

	/** 显示播放器 */
	public void showVideoView(final String uri, final boolean exit) {
		handler.post(new Runnable() {
			public void run() {
				// Only one player is kept: the previous one is hidden, which removes it from the
				// layout, before a new one is made.
				if (videoView != null) {
					videoView.hide();
				}
				videoView = new GameVideoView(AdaApplication.this, exit);
				videoView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER_HORIZONTAL));
				layout.addView(videoView);
				videoView.show(uri);
			}
		});
	}

	/** 显示网页 */
	public void showWebView(final String uri, final String title) {
		// Cleared so a previous result is not taken as this page's result.
		viewData = null;
		handler.post(new Runnable() {
			public void run() {
				if (webView != null) {
					webView.hide();
				}
				webView = new GameWebView(AdaApplication.this, title);
				layout.addView(webView);
				webView.show(uri);
			}
		});
	}

	/** 隐藏输入框 */
	public void hideInputView() {
		handler.post(new Runnable() {
			public void run() {
				// Result code 2 matches no case in InputView.hide, so the dialog closes without
				// setting viewData.
				inputView.hide(2);
			}
		});
	}

	/** 隐藏网页 */
	public void hideWebView() {
		handler.post(new Runnable() {
			public void run() {
				if (webView != null) {
					webView.hide();
					webView = null;
				}
			}
		});
	}

	/** 隐藏播放器 */
	public void hideVideoView() {
		handler.post(new Runnable() {
			public void run() {
				if (videoView != null) {
					videoView.hide();
				}
			}
		});

	}

	/** 获得数据 */
	public String getViewData() {
		// Reads into a local and then clears the field, so each result is returned once and later
		// calls get null until a new one is set.
		String data = viewData;
		if (data != null) {
			viewData = null;
		}
		return data;
	}

	/** 创建OpenGL */
	public abstract AdaManager getAdaManager(AdaContext context);

	/** 获得资源ID并返回字符串 */
	protected String getString(String name, String type) {
		// Looks a resource up by name and type in this package, e.g. ("app_info_y", "string"); a
		// missing name yields id 0, and getString(0) throws Resources.NotFoundException.
		return getString(getResources().getIdentifier(name, type, getPackageName()));
	}

	/** 无文件系统卡通知 */
	protected void cardNotify() {
		DialogInterface.OnClickListener btOK = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the button, which finishes the activity, is the only way out.
		builder.setCancelable(false);
		builder.setTitle(getString("app_info_card", "string"));
		builder.setPositiveButton(getString("app_info_y", "string"), btOK);
		builder.create().show();
	}

	/** 退出确认对话框 */
	protected void exitConfirm() {
		DialogInterface.OnClickListener btOK = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		};

		DialogInterface.OnClickListener btNO = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				onResume();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString("app_info_exit", "string"));
		builder.setPositiveButton(getString("app_info_y", "string"), btOK);
		builder.setNegativeButton(getString("app_info_n", "string"), btNO);
		// Pauses the game and frees the wake lock while the dialog is up; the NO button calls
		// onResume to restore both.
		onPause();
		builder.create().show();
	}

	/** 游戏线程 */
	class GameThread extends Thread {
		/**
		 * volatile so the loop sees the write made by exitAndWait on another thread.
		 */
		private volatile boolean	running	= true;

		/** 退出游戏 */
		public void exitAndWait() {
			try {
				running = false;
				// join blocks until the current pass ends and the loop exits; an interrupt is
				// ignored.
				join();
			} catch (Exception e) {
			}
		}

		public void run() {
			while (running) {
				// Each pass runs the subclass hook and then one frame of the context, with no
				// pause between passes.
				beforeFrameProcess();
				adaContext.frameProcess();
			}
		}
	}

	/** 游戏内输入框 */
	class InputView extends LinearLayout {
		private InputMethodManager	imm;
		private EditText			et;
		private Button				cancelButton;
		private Button				okButton;
		private int					length;

		public InputView(Context context) {
			super(context);

			imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
			// Set to this so that hide(2) below passes its check, hides the view and resets
			// showView to null.
			showView = this;

			setFocusableInTouchMode(true);
			setFocusable(true);

			setBackgroundColor(0xFFFFFFFF);
			LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			layoutParams.topMargin = 10;
			setLayoutParams(layoutParams);
			setOrientation(LinearLayout.VERTICAL);
			hide(2);

			LinearLayout contentLayout = new LinearLayout(AdaApplication.this);
			contentLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			contentLayout.setOrientation(LinearLayout.HORIZONTAL);
			addView(contentLayout);

			LinearLayout leftLayout = new LinearLayout(AdaApplication.this);
			layoutParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			// With FILL_PARENT widths, LinearLayout gives the smaller weight the larger share: the
			// field gets 1 - 2/10 = 80% of the row and the buttons 20%.
			layoutParams.weight = 2;
			leftLayout.setLayoutParams(layoutParams);
			contentLayout.addView(leftLayout);

			LinearLayout rightLayout = new LinearLayout(AdaApplication.this);
			layoutParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			layoutParams.weight = 8;
			rightLayout.setLayoutParams(layoutParams);
			rightLayout.setOrientation(LinearLayout.VERTICAL);
			contentLayout.addView(rightLayout);

			et = new EditText(AdaApplication.this);
			et.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			leftLayout.addView(et);

			okButton = new Button(AdaApplication.this);
			okButton.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			okButton.setText(getString("app_info_y", "string"));
			rightLayout.addView(okButton);

			cancelButton = new Button(AdaApplication.this);
			cancelButton.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			cancelButton.setText(getString("app_info_n", "string"));
			rightLayout.addView(cancelButton);

			et.setFilters(new InputFilter[] { new InputFilter() {
				private int count(CharSequence cs) {
					int result = 0;
					for (int i = 0; i < cs.length(); i++) {
						// Characters above 255 count as two and the rest as one; e.g. "ab中" counts
						// 4.
						result += (cs.charAt(i) > 255 ? 2 : 1);
					}
					return result;
				}

				public CharSequence filter(CharSequence cs, int start, int end, Spanned spanned, int systart, int sysend) {
					// The whole insertion is dropped if the new text plus the current text count
					// more than length; e.g. with length 5 and "abc" present, "中" makes 5 and is
					// kept, and a later "d" makes 6 and is dropped.
					return count(cs) + count(spanned) > length ? "" : cs;
				}
			} });

			okButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// OK returns the edited text and Cancel returns the initial input, through
					// hide.
					hide(0);
				}
			});

			cancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					hide(1);
				}
			});
		}

		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {
			// Taken before the input method sees it, so one back press cancels the dialog rather
			// than only closing the keyboard.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				hide(1);
				return true;
			}
			return super.dispatchKeyEventPreIme(event);
		}

		/** 显示输入框 */
		public void show(String name, String data, int style, int maxLength) {
			// Does nothing while already shown, so a repeat call does not reset the text or the
			// limit.
			if (showView != this) {
				showView = this;
				setVisibility(View.VISIBLE);
				// A limit below 1 means no limit.
				if (maxLength < 1) {
					maxLength = Integer.MAX_VALUE;
				}
				// Kept with platform separators and returned as is on cancel.
				input = name.replaceAll("\n", LineBreak);
				length = maxLength;
				et.setText(name);
				et.setHint(data);
				// 0 is single-line text, 1 multi-line text, 2 single-line password; any other
				// value leaves the previous input type.
				switch (style) {
				case 0:
					et.setInputType(InputType.TYPE_CLASS_TEXT);
					et.setSingleLine(true);
					break;
				case 1:
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
					et.setSingleLine(false);
					break;
				case 2:
					// Single line first: setSingleLine would replace the password transformation.
					et.setSingleLine(true);
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					break;
				}
				et.requestFocus();
				et.setImeOptions(EditorInfo.IME_ACTION_DONE);
				imm.showSoftInput(et, 0);
			}
		}

		/** 隐藏输入框 */
		public void hide(int result) {
			// Acts only while shown, so a second hide does not overwrite viewData; result codes
			// other than 0 and 1 close without a result.
			if (showView == this) {
				switch (result) {
				case 0:
					// Separators go back to "\n" so the game gets the same line breaks it sent.
					viewData = et.getText().toString().replaceAll(LineBreak, "\n");
					break;
				case 1:
					viewData = input;
					break;
				}
				showView = null;
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				setVisibility(View.GONE);
			}
		}
	}

	/** 游戏内网页 */
	class GameWebView extends LinearLayout {
		private WebView		wv;
		private TextView	tv;
		private Button		backButton;
		private ScrollView	sv;

		public GameWebView(Context context, String title) {
			super(context);

			DisplayMetrics dm = new DisplayMetrics();
			// Screen metrics give the header height: 42 * scaledDensity, e.g. 63 px at a
			// scaledDensity of 1.5.
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			setFocusableInTouchMode(true);
			setFocusable(true);

			setVisibility(View.GONE);
			setBackgroundColor(0xFFFFFFFF);
			setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			setOrientation(LinearLayout.VERTICAL);

			LinearLayout contentLayout = new LinearLayout(AdaApplication.this);
			contentLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			sv = new ScrollView(AdaApplication.this);
			sv.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			// The header and the page scroll together in one ScrollView; onPageStarted scrolls it
			// back to the top.
			sv.addView(contentLayout);
			addView(sv);

			LinearLayout topLayout = new LinearLayout(AdaApplication.this);
			LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.height = (int) (42 * dm.scaledDensity);
			topLayout.setOrientation(LinearLayout.HORIZONTAL);
			topLayout.setLayoutParams(layoutParams);
			topLayout.setBackgroundColor(0xFF888888);
			contentLayout.addView(topLayout);

			LinearLayout titleLayout = new LinearLayout(AdaApplication.this);
			layoutParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			// With FILL_PARENT widths, the title (weight 20) gets 80% of the header and the back
			// button (weight 80) gets 20%.
			layoutParams.weight = 20;
			layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			titleLayout.setLayoutParams(layoutParams);
			topLayout.addView(titleLayout);

			LinearLayout buttonLayout = new LinearLayout(AdaApplication.this);
			layoutParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			layoutParams.weight = 80;
			layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			buttonLayout.setLayoutParams(layoutParams);
			topLayout.addView(buttonLayout);

			wv = new ProgressWebView(AdaApplication.this);
			wv.getSettings().setJavaScriptEnabled(true);
			contentLayout.addView(wv);

			tv = new TextView(AdaApplication.this);
			layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(5, 14, 0, 0);
			tv.setLayoutParams(layoutParams);
			if (title == null) {
				title = "";
			}
			tv.setText(title);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv.setPadding(0, -2, 0, 0);
			titleLayout.addView(tv);

			backButton = new Button(AdaApplication.this);
			layoutParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, 2, 0, 0);
			backButton.setBackgroundColor(Color.TRANSPARENT);
			backButton.setLayoutParams(layoutParams);
			backButton.setText("返回游戏");
			backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			backButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// The back button reports an empty string to the game.
					viewData = "";
					hide();
				}
			});
			buttonLayout.addView(backButton);

			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					sv.smoothScrollTo(0, 0);
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// URLs starting with "http" load in the view; any other URL closes the page
					// and its decoded form becomes viewData, e.g. "game:a%20b" gives "game:a b".
					if (url.startsWith("http")) {
						view.loadUrl(url);
						return true;
					} else {
						viewData = URLDecoder.decode(url);
						hide();
						return true;
					}
				}
			});

			wv.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						// Focus is taken on touch so fields in the page can receive key input.
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			});
		}

		/** 显示需要浏览的网页 */
		public void show(String uri) {
			adaContext.setVisibility(View.GONE);
			showView = this;
			setVisibility(View.VISIBLE);
			// The window resizes for the keyboard, which starts hidden.
			AdaApplication.this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
							| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			wv.loadUrl(uri);
		}

		/** 隐藏网页 */
		public void hide() {
			adaContext.setVisibility(View.VISIBLE);
			showView = null;
			// The WebView is destroyed here, so a closed page cannot be shown again; showWebView
			// always builds a new view.
			wv.destroy();
			layout.removeView(this);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back steps through history; on the first page it does nothing and the page stays
				// open, so only the button or a non-http link closes it.
				if (wv.canGoBack()) {
					wv.goBack();
				}
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
	}

	/** 实现WebView带加载进度的版本 */
	class ProgressWebView extends WebView {
		private ProgressBar	progressbar;

		@Override
		protected void onScrollChanged(int x, int y, int oldX, int oldY) {
			// Moves the bar by the scroll offset so it stays at the top of the visible area; it
			// depends on the AbsoluteLayout params set in the constructor.
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressbar.getLayoutParams();
			lp.x = x;
			lp.y = y;
			progressbar.setLayoutParams(lp);
			super.onScrollChanged(x, y, oldX, oldY);
		}

		@SuppressWarnings("deprecation")
		public ProgressWebView(Context context) {
			super(context);
			progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			// A full-width bar 7 px tall at (0, 0) inside the WebView, which is an AbsoluteLayout.
			progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 7, 0, 0));
			addView(progressbar);
			setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// The bar is shown and updated below 100 and hidden at 100.
					if (progress != 100) {
						if (progressbar.getVisibility() == View.GONE) {
							progressbar.setVisibility(View.VISIBLE);
						}
						progressbar.setProgress(progress);
					} else {
						progressbar.setVisibility(View.GONE);
					}
					super.onProgressChanged(view, progress);
				}
			});
		}
	}

	/** 游戏内播放器 */
	class GameVideoView extends VideoView implements MediaPlayer.OnCompletionListener {
		private boolean	exit;

		public GameVideoView(Context context, boolean exit) {
			super(context);

			this.exit = exit;

			setFocusableInTouchMode(true);
			setFocusable(true);

			// Stays hidden until show starts playback.
			setVisibility(View.GONE);
			setOnCompletionListener(this);
		}

		/** 显示需要播放的视频 */
		public void show(String name) {
			// VideoView plays from a file path, so a resource not yet in file storage is first
			// copied there, using a buffer sized by available().
			if (!AdaResource.fileIsExist(name)) {
				try {
					InputStream is = AdaResource.getResourceContent(name);
					byte content[] = new byte[is.available()];
					new DataInputStream(is).readFully(content);
					is.close();
					AdaResource.setFileContent(name, content, false);
				} catch (Exception e) {
					System.err.println("Don't find video " + name);
					// An empty result with no video shown lets the game continue as if playback
					// had ended. The player leaves at once, so a later video doesn't report its end.
					viewData = "";
					layout.removeView(this);
					videoView = null;
					return;
				}
			}
			adaContext.setVisibility(View.GONE);
			showView = this;
			setVisibility(View.VISIBLE);
			// The path is the base directory followed by the name, where the resource was copied
			// above.
			setVideoPath(AdaResource.getBaseDirectory() + name);
			start();
		}

		/** 隐藏视频 */
		public void hide() {
			// Every way out, whether completion, skip or hideVideoView, reports an empty string so
			// the game knows playback is over. A hidden player is no longer the current one.
			viewData = "";
			adaContext.setVisibility(View.VISIBLE);
			showView = null;
			layout.removeView(this);
			// The field is cleared only if it still points to this player, so hiding an old player
			// does not drop a newer one.
			if (videoView == this) {
				videoView = null;
			}
		}

		public void onCompletion(MediaPlayer mediaPlayer) {
			hide();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// With exit set, back or a touch skips the video; without it, both go to the default
			// VideoView handling.
			if (keyCode == KeyEvent.KEYCODE_BACK && exit) {
				hide();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// When exit is false, the case falls through to the default touch handling.
				if (exit) {
					hide();
					return true;
				}
			}
			return super.onTouchEvent(event);
		}
	}
}
