/*
 * Starts each store build's Application through Host and drives its script-facing shareToWeChat_4
 * call, reading the result back through shareResult_0. A started share reads 0 and launches the
 * build's wxapi.WXEntryActivity; answer creates that activity with the same intent, after which
 * the result reads 1.
 */
package com.zenravio.sankuo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaApplication;
import adapter.AdaResource;
import adapter.Host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Package of each build; each must hold an Application class and a wxapi.WXEntryActivity.
	 */
	private static final String[] STORES = { "air.com.hw.and.lwsg", "com.velviro.dragon.sg", "com.velviro.lwz.sg",
			"com.zenravio.sankuo.am", "com.zenravio.sankuo.anfan", "com.zenravio.sankuo.anzhi",
			"com.zenravio.sankuo.downjoy", "com.zenravio.sankuo.fg91", "com.zenravio.sankuo.g3",
			"com.zenravio.sankuo.gfan", "com.zenravio.sankuo.gs", "com.zenravio.sankuo.huawei",
			"com.zenravio.sankuo.iwy", "com.zenravio.sankuo.lenovo", "com.zenravio.sankuo.lewan",
			"com.zenravio.sankuo.mi", "com.zenravio.sankuo.mo", "com.zenravio.sankuo.mzw",
			"com.zenravio.sankuo.nd91", "com.zenravio.sankuo.nearme.gamecenter", "com.zenravio.sankuo.npc",
			"com.zenravio.sankuo.paojiao", "com.zenravio.sankuo.pop", "com.zenravio.sankuo.pps",
			"com.zenravio.sankuo.ppw", "com.zenravio.sankuo.qihoo", "com.zenravio.sankuo.sogou",
			"com.zenravio.sankuo.sy37", "com.zenravio.sankuo.uc", "com.zenravio.sankuo.vivo",
			"com.zenravio.sankuo.wdj", "com.zenravio.sankuo.xmw", "com.zenravio.sankuo.yl",
			"com.zenravio.sankuo.yyw" };

	/**
	 * Every assert reads the result through this script call rather than any field.
	 */
	private static int state(Host host) {
		return host.call("shareResult_0").getNumber();
	}

	/** Plays WeChat's return: starts the entry activity that the share asked for. */
	private static Activity answer(Host host, Intent intent) throws Exception {
		// Loading the entry class by the intent's component name lets one helper serve every
		// package.
		Class<? extends Activity> entry = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(entry, intent).create().get();
	}

	@Test
	public void everyStoreSharesTextAndImage() throws Exception {
		for (String store : STORES) {
			Host host = Host.start(Class.forName(store + ".Application").asSubclass(AdaApplication.class));
			host.stop();
			host.call("shareToWeChat_4", 1, "text", false, "");
			assertEquals(store, 0, state(host));
			Intent sent = shadowOf(host.activity).getNextStartedActivity();
			assertEquals(store + ".wxapi.WXEntryActivity", sent.getComponent().getClassName());
			answer(host, sent);
			assertEquals(store, 1, state(host));

			// The image share with an empty file name is given a real 64x48 PNG at screenshot.png
			// in the base directory.
			FileOutputStream png = new FileOutputStream(AdaResource.getBaseDirectory() + "screenshot.png");
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			png.close();
			host.call("shareToWeChat_4", 1, "image", true, "");
			assertEquals(store, 0, state(host));
			answer(host, shadowOf(host.activity).getNextStartedActivity());
			assertEquals(store, 1, state(host));

			// With the screenshot gone and the bitmap shadow no longer accepting invalid data,
			// sharing a file that doesn't exist ends at 3.
			new File(AdaResource.getBaseDirectory() + "screenshot.png").delete();
			// This shadow setting is static, so it stays off for every later store in the loop.
			ShadowBitmapFactory.setAllowInvalidImageData(false);
			host.call("shareToWeChat_4", 1, "image", true, "none.png");
			assertEquals(store, 3, state(host));
		}
	}

	@Test
	public void refusedAndFailedShares() throws Exception {
		// This build answers a text share with 2 straight away.
		Host quiet = Host.start(com.tencent.tmgp.sanguo.Application.class);
		quiet.stop();
		quiet.call("shareToWeChat_4", 1, "text", false, "");
		assertEquals(2, state(quiet));
		Host host = Host.start(com.zenravio.sankuo.qihoo.Application.class);
		host.stop();
		// An empty text fails with 3.
		host.call("shareToWeChat_4", 1, "", false, "");
		assertEquals(3, state(host));
		host.call("shareToWeChat_4", 1, "text", false, "");
		Intent sent = shadowOf(host.activity).getNextStartedActivity();
		// errCode -2 in the returned intent leaves 2 instead of 1.
		answer(host, sent.putExtra("errCode", -2));
		assertEquals(2, state(host));
	}
}
