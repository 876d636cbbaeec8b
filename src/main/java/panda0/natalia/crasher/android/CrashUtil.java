package panda0.natalia.crasher.android;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;

/** Device figures for a crash report, each a decimal string: bytes, or a 0..1 fraction. */
public class CrashUtil {

	public static String activityName(Context context) {
		return context instanceof Activity ? context.getClass().getName() : "";
	}

	public static String totalDataSize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return String.valueOf(stat.getTotalBytes());
	}

	public static String availableDataSize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return String.valueOf(stat.getAvailableBytes());
	}

	public static String totalStorage() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return String.valueOf(stat.getTotalBytes());
	}

	public static String availableStorage() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return String.valueOf(stat.getAvailableBytes());
	}

	/** The share of CPU time not idle since boot, from /proc/stat; 0 where it can't be read. */
	public static String cpuUsage() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"));
			String[] fields = reader.readLine().trim().split("\\s+");
			reader.close();
			long total = 0;
			for (int i = 1; i < fields.length; i++) {
				total += Long.parseLong(fields[i]);
			}
			return String.valueOf((total - Long.parseLong(fields[4])) / (float) total);
		} catch (Exception e) {
			return "0";
		}
	}

	/** Memory this process uses. */
	public static String memoryUsage() {
		Runtime runtime = Runtime.getRuntime();
		return String.valueOf(runtime.totalMemory() - runtime.freeMemory());
	}
}
