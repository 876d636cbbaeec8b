/*
 * Drives the game's store platform through script calls. Before each test, the qihoo application
 * is started, its frames are stopped, the activity's platform field is read by name and Initialize
 * is run. action sends a named action under one call id, then pumps the main looper until the
 * state leaves State_Doing or five seconds pass. state and result read the answer back through two
 * other ids. Some tests hand an SDK answer straight to a platform callback to reach states the
 * Matrix in this document never answers with.
 */
package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.Host;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import common.ObjectList;

import engine.detail.ScriptValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	private Host host;
	private Platform platform;

	@Before
	public void startStore() {
		host = Host.start(com.zenravio.sankuo.qihoo.Application.class);
		host.stop();
		platform = (Platform) Host.field(host.activity, "platform");
		action("Initialize");
	}

	/** A script's platform action, then the main looper until the platform has answered. */
	private void action(Object... args) {
		host.call(-65120089, args);
		// The do-while idles at least once, so work posted even by an immediate answer runs before
		// the state is read.
		long deadline = System.currentTimeMillis() + 5000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (state() == Platform.State_Doing && System.currentTimeMillis() < deadline);
	}

	private int state() {
		return host.call(-1626702538).getNumber();
	}

	private String[] result() {
		// Each entry is a script value turned into a string; entries can come back null, as the
		// unverified-order test expects.
		ObjectList list = host.call(-542156326).getArray();
		String[] values = new String[list.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = ((ScriptValue) list.get(i)).getString();
		}
		return values;
	}

	private void loginAndSubmit() {
		action("Login");
		action("Submit", "role1", "Role", "", "", "", "", "user1");
	}

	@Test
	public void storeAnswersNumberAndWifiMac() {
		// The store's number is expected to be 999.
		assertEquals(999, host.call(-1416707117).getNumber());
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("0a:1b:2c:3d:4e:5f");
		WifiManager manager = (WifiManager) host.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		shadowOf(manager).setConnectionInfo(wifi);
		// The MAC is upper-cased and its colons become underscores, so 0a:1b:2c:3d:4e:5f reads
		// 0A_1B_2C_3D_4E_5F; a null address gives all zeros.
		assertEquals("0A_1B_2C_3D_4E_5F", host.call(1959477130).getString());
		shadowOf(wifi).setMacAddress(null);
		assertEquals("00_00_00_00_00_00", host.call(1959477130).getString());
	}

	@Test
	public void loginSubmitAndPay() {
		action("Login");
		assertEquals(Platform.State_Success, state());
		String[] token = result();
		// Both entries hold the same token; the Matrix makes a fresh random one on each sign-in.
		assertEquals(token[0], token[1]);
		assertTrue(token[0].length() > 0);
		action("Submit", "role1", "Role", "", "", "", "", "user1");
		action("Pay", "", "", "s1", "", "r9", "p3", "6");
		// The Matrix answers every payment as unpaid, so Pay fails until an error_code of 0 is
		// handed to the pay callback, which sets Success without pumping the looper.
		assertEquals(Platform.State_Fail, state());
		platform.mPayCallback.onFinished("{\"error_code\":0}");
		assertEquals(Platform.State_Success, state());
	}

	@Test
	public void errorPaths() {
		// Pay before any Login fails.
		action("Pay", "", "", "s1", "", "r9", "p3", "6");
		assertEquals(Platform.State_Fail, state());
		action("Destroy");
		// After Destroy the Matrix is uninitialized and answers sign-in with errno -1, so Login
		// ends in State_Fail.
		host.call(-65120089, "Login");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Platform.State_Fail, state());
		// Text that is not JSON leaves the state at State_Fail.
		platform.mPayCallback.onFinished("not json");
		assertEquals(Platform.State_Fail, state());
	}

	@Test
	public void savedRecordIsSelected() {
		action("saveDB", "key", "v1", "v 2");
		action("selectDB", "key");
		// The selected record is the key followed by its values, the space in the second value
		// kept; an unknown key gives an empty list.
		assertArrayEquals(new String[] { "key", "v1", "v 2" }, result());
		action("selectDB", "other");
		assertEquals(0, result().length);
	}

	@Test
	public void pendingOrderIsFoundThenVerified() {
		loginAndSubmit();
		action("getUnVerifiedOrder");
		// With no pending order, both entries are null. After Pay, the order's second entry is
		// "1", and VerifiedOrder with both entries clears it.
		assertArrayEquals(new String[] { null, null }, result());
		action("Pay", "", "", "s1", "", "r9", "p3", "6");
		action("getUnVerifiedOrder");
		String[] order = result();
		assertEquals("1", order[1]);
		action("VerifiedOrder", order[0], order[1]);
		action("getUnVerifiedOrder");
		assertArrayEquals(new String[] { null, null }, result());
	}

	@Test
	public void machineStateAndEnablePay() {
		action("MachineState");
		assertEquals(Platform.State_Success, state());
		assertEquals("0", result()[1]);
		action("EnablePay");
		assertArrayEquals(new String[] { "true" }, result());
	}

	@Test
	public void quitAnswerFinishesOrNot() throws Exception {
		((IDispatcherCallback) Host.field(platform, "mQuitCallback")).onFinished("{\"which\":0}");
		assertFalse(host.activity.isFinishing());
		action("Exit");
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void logoutOffersAccountSwitch() {
		action("Logout");
		action("Login");
		assertEquals(Platform.State_Success, state());
		// Logging out and back in succeeds and leaves isLogout set.
		assertTrue(platform.isLogout);
	}

	@Test
	public void miniWebIsShown() {
		action("ShowMiniWeb", "http://localhost/page");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void configBecomesSettingsAndAnExpiredTokenRestartsTheGame() {
		// Initialize has already turned the platform's config into settings: Agent reads 40 and
		// Use360Res1 is true.
		assertEquals(40, engine.Settings.getInt("Agent"));
		assertTrue(engine.Settings.getBool("Use360Res1"));
		engine.CommandDispatcher scene = host.game().getCurrentScreen();
		platform.mPayCallback.onFinished("{\"error_code\":4010201}");
		assertSame(scene, host.game().getCurrentScreen());
		// Error 4010201 does not switch the screen at once; the change waits for
		// beforeFrameProcess, called by hand because frames are stopped.
		host.activity.beforeFrameProcess();
		assertNotSame(scene, host.game().getCurrentScreen());
	}
}
