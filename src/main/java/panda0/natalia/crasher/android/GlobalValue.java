package panda0.natalia.crasher.android;

import android.content.Context;

/** What CrashReporterApi.init was given; initialized is set once it has run. */
public class GlobalValue {
	private static final GlobalValue instance = new GlobalValue();

	public boolean initialized;
	public Context context;
	public String appid;
	public String channel;
	public String host;
	public String userinfo;

	public static GlobalValue get() {
		return instance;
	}
}
