/*
 * Checks crash reporting that a game script sets up through its ListenCrash action. An uncaught
 * exception on a new thread is posted as JSON to a local HTTP server and logged under SdkInvoker.
 * A handled script error is logged only while debug is on. Logs are read back from ShadowLog.
 */
package panda0.natalia.crasher.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.Host;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;


import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import panda0.natalia.crasher.android.db.Record;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

	/**
	 * All SdkInvoker messages are joined in logged order; the result is an empty string when
	 * nothing was logged.
	 */
	private static String logged() {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SdkInvoker")) {
			text.append(item.msg);
		}
		return text.toString();
	}

	/**
	 * Starts the app and stops its frames, then runs Initialize and then ListenCrash with app id,
	 * channel, report url and debug flag.
	 */
	private static Host listen(String host, String debug) {
		Host game = Host.start(com.zenravio.sankuo.qihoo.Application.class);
		game.stop();
		game.call(-65120089, "Initialize");
		game.call(-65120089, "ListenCrash", "app1", "ch1", host, debug);
		// Idling the main looper lets the work posted by these actions finish before a test raises
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
		return game;
	}

	@Test
	public void crashIsLoggedAndReported() throws Exception {
		// Capacity one holds the single report expected; the handler runs on the server's thread
		// and the test waits on it with poll.
		final BlockingQueue<String> reports = new ArrayBlockingQueue<String>(1);
		// Port 0 lets the system choose a free port, which is read back when building the report
		// url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			reports.add(body.toString("UTF-8"));
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			listen("http://127.0.0.1:" + server.getAddress().getPort() + "/crash", "true");
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			thread.start();
			// After join returns, the report may still be on its way, so poll waits up to ten
			// seconds for it.
			thread.join();
			JSONObject report = new JSONObject(reports.poll(10, TimeUnit.SECONDS));
			assertEquals("app1", report.getString("appid"));
			assertTrue(report.getString("stacktrace").contains("boom"));
		} finally {
			// Stopping in finally frees the port even if an assertion fails.
			server.stop(0);
		}
		String log = logged();
		assertTrue(log, log.contains("A Java crash caught"));
		assertTrue(log.contains("reason: java.lang.IllegalStateException: boom"));
		assertTrue(log.contains("\tDevice: "));
		assertTrue(log.contains("Memory Usage: "));
	}

	@Test
	public void handledExceptionLogsItsReasonUnlessDebugIsOff() {
		// This test runs no server on port 1; only the log is checked.
		Host game = listen("http://127.0.0.1:1/", "true");
		LogUtil.logRecord(game.activity, 3, 11, "bad call", "trace\nline", new Record(game.activity));
		assertTrue(logged().contains("A Lua exception caught"));
		assertTrue(logged().contains("reason: bad call"));
		// Clearing the log ensures the last check sees only what is logged after debug is turned
		// off.
		ShadowLog.clear();
		LogUtil.setDebug(false);
		LogUtil.logRecord(game.activity, 3, 11, "bad call", "trace\nline", new Record(game.activity));
		assertEquals("", logged());
	}
}
