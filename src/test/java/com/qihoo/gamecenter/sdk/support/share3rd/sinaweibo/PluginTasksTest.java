/*
 * Runs the SDK's rank-list and bind-check tasks inside Robolectric against an HttpServer on a free
 * loopback port. Each test sets answer to the body the server returns, runs a task through await,
 * then checks what came back: callback stores the delivered string in received, while the
 * overridden handleBindStatus stores the next callback in handled.
 */
package com.qihoo.gamecenter.sdk.support.share3rd.sinaweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.social.plugin.e.c;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does the host's part for the SDK's plug-in tasks, against a service on this machine. */
@RunWith(RobolectricTestRunner.class)
public class PluginTasksTest {

	private HttpServer server;
	/**
	 * Counts handled requests, telling a task refused before the network from one that called out.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Read on the server's handler thread, hence volatile.
	 */
	private volatile String answer;
	private String received;
	private IDispatcherCallback handled;

	private final Application context = RuntimeEnvironment.getApplication();

	private final IDispatcherCallback callback = data -> received = data;

	private final SinaWeiboManager manager = new SinaWeiboManager(context) {
		@Override
		void handleBindStatus(Intent intent, JSONObject status, IDispatcherCallback next) {
			handled = next;
		}
	};

	@Before
	public void startService() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("qihoo.sdk.host", "127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopService() {
		server.stop(0);
	}

	/**
	 * Clears both results, runs the task, then idles the main looper until either result is set or
	 * ten seconds pass; a timeout does not fail, so the asserts that follow meet null.
	 */
	private void await(Runnable task) {
		received = null;
		handled = null;
		task.run();
		long deadline = System.currentTimeMillis() + 10000;
		while (received == null && handled == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	private static int errno(String data) throws Exception {
		return new JSONObject(data).getInt("errno");
	}

	@Test
	public void rankListIsCheckedAskedAndCached() throws Exception {
		Matrix.init(null);
		Matrix.execute(context, new Intent().putExtra("function_code", 257), data -> { });
		Intent intent = new Intent().putExtra("count", "10");
		// With only count given the task answers errno 400 itself, and requests stays 0.
		await(() -> new c(context).getRankList(intent, callback));
		assertEquals(400, errno(received));
		assertEquals(0, requests.get());

		answer = "{\"errno\":0,\"data\":[{\"qid\":\"1\",\"score\":9}]}";
		// With topnid and start added one request goes out; its body is passed on unchanged and
		// kept in social_cache.
		intent.putExtra("count", "20").putExtra("topnid", "t").putExtra("start", "0");
		await(() -> new c(context).getRankList(intent, callback));
		assertEquals(answer, received);
		assertEquals(1, requests.get());
		assertTrue(context.getSharedPreferences("social_cache", 0).getAll().containsValue(answer));
	}

	@Test
	public void bindStatusIsHandedOn() throws Exception {
		answer = "{\"errno\":0,\"data\":{\"status\":1,\"bindurl\":\"http://bind\"}}";
		// Status 1 reaches the caller with bindurl dropped from data.
		await(() -> manager.checkBind(new Intent(), callback));
		assertEquals(1, new JSONObject(received).getJSONObject("data").getInt("status"));
		assertFalse(received.contains("bindurl"));

		answer = "{\"errno\":0,\"data\":{\"status\":-11}}";
		// Statuses -11 and 0 go to handleBindStatus instead, with RebindCallback and BindCallback
		// as the next step.
		await(() -> manager.checkBind(new Intent(), callback));
		assertEquals(RebindCallback.class, handled.getClass());
		answer = "{\"errno\":0,\"data\":{\"status\":0}}";
		await(() -> manager.checkBind(new Intent(), callback));
		assertEquals(BindCallback.class, handled.getClass());

		// With the server stopped the request fails and errno 400 comes back.
		server.stop(0);
		await(() -> manager.checkBind(new Intent(), callback));
		assertEquals(400, errno(received));
	}
}
