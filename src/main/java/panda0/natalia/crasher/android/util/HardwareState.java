package panda0.natalia.crasher.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/** The device figures the store platform reports. */
public class HardwareState {
	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su" };

	/** 0 no network, 1 Wi-Fi, 2 mobile, 3 another kind. */
	public static int getNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return 1;
		case ConnectivityManager.TYPE_MOBILE:
			return 2;
		default:
			return 3;
		}
	}

	/** 1 when an su binary is present, else 0. */
	public static int getRootState(Context context) {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return 1;
			}
		}
		return 0;
	}
}
