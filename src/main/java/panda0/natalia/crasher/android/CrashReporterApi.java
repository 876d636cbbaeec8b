/*
 * Installs a default uncaught-exception handler that turns a crash into a stack-trace string and
 * logs it through LogUtil with a Record of the app. The handler then posts the report as JSON to
 * the configured host and hands the exception on to whichever handler was installed before. init
 * stores its arguments in the shared GlobalValue, which send reads later, so init must run before
 * any report is sent.
 */
package panda0.natalia.crasher.android;

import android.app.Activity;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import panda0.natalia.crasher.android.db.Record;

/** Reports crashes: logs each uncaught exception, sends it to the host, then passes it on. */
public class CrashReporterApi {

	public static void init(Activity activity, String appid, String channel, String host, boolean debug,
			String rawDebug) {
		GlobalValue value = GlobalValue.get();
		// The application context goes into the global state, while the handler keeps the activity
		// itself for Record and the log call.
		value.context = activity.getApplicationContext();
		value.appid = appid;
		value.channel = channel;
		value.host = host;
		value.initialized = true;
		LogUtil.setDebug(debug);
		// The earlier handler is captured before it is replaced, so it still runs after the
		// report. A second init wraps the first handler in turn.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		final Activity context = activity;
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable error) {
				StringWriter trace = new StringWriter();
				error.printStackTrace(new PrintWriter(trace));
				Record record = new Record(context);
				LogUtil.logRecord(context, 0, 10, null, trace.toString(), record);
				// send runs on the crashing thread and blocks on the network before the exception
				// is passed on.
				send(record, trace.toString());
				if (previous != null) {
					previous.uncaughtException(thread, error);
				}
			}
		});
	}

	/** Posts the report to the host as JSON; a failed send is only logged. */
	static void send(Record record, String stackTrace) {
		GlobalValue value = GlobalValue.get();
		try {
			// JSONObject.put with a null value removes the key, so an unset appid, channel or
			// userinfo is left out of the report.
			JSONObject report = new JSONObject().put("appid", value.appid).put("channel", value.channel)
					.put("package", record.getPackageName()).put("version", record.getVersion()).put("device", record.getDevice())
					.put("userinfo", value.userinfo).put("stacktrace", stackTrace);
			HttpURLConnection connection = (HttpURLConnection) new URL(value.host).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(report.toString().getBytes("UTF-8"));
			out.close();
			// Reading the response code makes the request complete, and its value is ignored.
			connection.getResponseCode();
			connection.disconnect();
		} catch (Exception e) {
			LogUtil.Err("CrashReporter", "report not sent: " + e);
		}
	}
}
