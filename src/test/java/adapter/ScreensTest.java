package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.VideoView;

import com.zenravio.sankuo.R;


import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** The Activity's own screens, driven as a user would after a script asks for them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private Host host;

	@Before
	public void startGame() {
		host = Host.start(emulator.Emulator.class);
		host.stop();
	}

	private void call(int hash, Object... args) {
		host.call(hash, args);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String viewData() {
		return host.call(1688160214).getString();
	}

	private static <T extends View> T find(View view, Class<T> type, String text) {
		if (type.isInstance(view) && view.isShown()
				&& (text == null || text.equals(((android.widget.TextView) view).getText().toString()))) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private View root() {
		return host.activity.getWindow().getDecorView();
	}

	@Test
	public void inputBoxGivesTextOrOriginal() {
		call(1941500487, "ab", "name", 0, 5);
		EditText edit = find(root(), EditText.class, null);
		assertEquals("ab", edit.getText().toString());
		edit.getText().append("\u4e09\u56fd");
		assertEquals("ab", edit.getText().toString());
		edit.getText().append("c");
		find(root(), Button.class, host.activity.getString(R.string.app_info_y)).performClick();
		assertEquals("abc", viewData());
		assertNull(viewData());

		call(1941500487, "ab", "name", 0, 5);
		find(root(), EditText.class, null).getText().append("d");
		find(root(), Button.class, host.activity.getString(R.string.app_info_n)).performClick();
		assertEquals("ab", viewData());
		call(1941500487, "ab", "name", 0, 5);
		root().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("ab", viewData());
		assertNull(find(root(), EditText.class, null));

		call(1941500487, "", "pin", 2, 4);
		assertTrue(find(root(), EditText.class, null).getTransformationMethod() instanceof PasswordTransformationMethod);
		root().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		call(1941500487, "", "note", 1, 0);
		assertEquals(InputType.TYPE_CLASS_TEXT, find(root(), EditText.class, null).getInputType() & InputType.TYPE_MASK_CLASS);
	}

	@Test
	public void webPageKeepsHttpLinksAndHandsOnOthers() {
		call(-1706595569, "http://localhost/page", "Title");
		WebView web = find(root(), WebView.class, null);
		assertEquals("http://localhost/page", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, host.context.getVisibility());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/next"));
		assertEquals("http://localhost/next", shadowOf(web).getLastLoadedUrl());
		assertNull(viewData());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "game:pay%20ok");
		assertEquals("game:pay ok", viewData());
		assertNull(find(root(), WebView.class, null));

		call(-1706595569, "http://localhost/page", "Title");
		find(root(), Button.class, "返回游戏").performClick();
		assertEquals("", viewData());
		assertEquals(View.VISIBLE, host.context.getVisibility());
	}

	@Test
	public void videoEndsByCompletionBackOrTap() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		call(-1004558794, "missing.mp4", true);
		assertEquals("", viewData());

		File update = new File(AdaResource.getBaseDirectory(), AdaResource.UpdateDirectory);
		new FileOutputStream(new File(update, "intro.mp4")).close();
		call(-1004558794, "intro.mp4", false);
		VideoView video = find(root(), VideoView.class, null);
		assertTrue(AdaResource.fileIsExist("intro.mp4"));
		assertFalse(video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(viewData());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals("", viewData());
		call(-1004558794, "intro.mp4", false);
		assertNull(viewData());
		shadowOf(find(root(), VideoView.class, null)).getOnCompletionListener().onCompletion(null);
		assertEquals("", viewData());

		call(-1004558794, "intro.mp4", true);
		host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("", viewData());
		assertNull(find(root(), VideoView.class, null));
		call(-1004558794, "intro.mp4", true);
		find(root(), VideoView.class, null).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals("", viewData());
	}

	@Test
	public void backAsksBeforeExiting() {
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.activity.getString(R.string.app_info_exit), shadowOf(dialog).getTitle());
		assertFalse(lock.isHeld());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lock.isHeld());
		assertFalse(host.activity.isFinishing());
		host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void pauseAndResumeFollowTheActivity() {
		host.game().updateFrame();
		int frame = engine.GameApp.getFrameCount();
		host.activity.onPause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		host.activity.onResume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		host.game().updateFrame();
		assertEquals(frame + 1, engine.GameApp.getFrameCount());
	}

	@Test
	public void noStorageShowsTheNotice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		emulator.Emulator activity = Robolectric.buildActivity(emulator.Emulator.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_info_card), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
