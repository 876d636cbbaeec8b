package panda0.natalia.crasher.android.db;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** The app and device a crash report speaks of. */
public class Record {
	private final String packageName;
	private final String version;

	public Record(Context context) {
		packageName = context.getPackageName();
		String name;
		try {
			name = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			name = "";
		}
		version = name;
	}

	/** The package name. */
	public String getPackageName() {
		return packageName;
	}

	/** The device. */
	public String getDevice() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/** The app version. */
	public String getVersion() {
		return version;
	}
}
