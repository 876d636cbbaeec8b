/*
 * Tests the engine's network calls against local servers. These are an HttpServer on a free
 * loopback port that serves fixed bodies and records each request, bare ServerSockets that refuse
 * or misbehave, and a GameServer on its own thread. Scripts are called through host.call. Results
 * that arrive on other threads are polled with await until they are non-null or ten seconds pass.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import adapter.AdaResource;
import adapter.AdaSocket;
import adapter.Host;

import com.sun.net.httpserver.HttpServer;

import common.ObjectList;

import engine.Scripts;
import engine.detail.ScriptValue;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	private HttpServer http;
	/**
	 * Request URIs seen by the HTTP handlers. Its capacity is 4, and offer drops anything beyond
	 * that instead of blocking the handler.
	 */
	private final BlockingQueue<String> notified = new ArrayBlockingQueue<String>(4);
	private Host host;

	@Before
	public void start() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream entries = new ZipOutputStream(zip);
		entries.putNextEntry(new ZipEntry("data/file.txt"));
		entries.write("updated".getBytes("UTF-8"));
		entries.close();
		// Port 0 lets the system choose a free port, which url reads back.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/small.txt", "hello".getBytes("UTF-8"));
		serve("/update.zip", zip.toByteArray());
		serve("/notify", new byte[0]);
		serve("/items.xml", "<items>\n<item>bow</item>\n</items>".getBytes("UTF-8"));
		http.start();
		host = Host.start(emulator.Emulator.class);
		host.stop();
	}

	private void serve(String path, byte[] body) {
		http.createContext(path, exchange -> {
			notified.offer(exchange.getRequestURI().toString());
			// An empty body is sent with length -1, which HttpServer takes as a response with no
			// body.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	@After
	public void stop() {
		http.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}


	/**
	 * Yields between tries and returns null on timeout, so a caller that unboxes the result into
	 * an int then throws NullPointerException.
	 */
	private static <T> T await(Supplier<T> value) {
		long deadline = System.currentTimeMillis() + 10000;
		T result = value.get();
		while (result == null && System.currentTimeMillis() < deadline) {
			Thread.yield();
			result = value.get();
		}
		return result;
	}

	/**
	 * The size call returns -2 while the request is pending; the size it finally gives is passed
	 * as the range end, and the text call is polled until it is non-null.
	 */
	private void download(String path) {
		host.call(-1193393981, url(path));
		int size = await(() -> {
			int n = host.call(-1454060139).getNumber();
			return n == -2 ? null : n;
		});
		host.call(2039140923, 0, size);
		await(() -> host.call(340840121).getString());
	}

	@Test
	public void fileAndUpdateAreDownloaded() throws Exception {
		download("/small.txt");
		assertEquals("hello", host.call(340840121).getString());
		// A second range of 1 and 3 on the same download gives ell, three characters from index 1
		// of hello.
		host.call(378410111);
		host.call(2039140923, 1, 3);
		assertEquals("ell", await(() -> host.call(340840121).getString()));
		host.call(765387710);
		download("/update.zip");
		host.call(1891483885);
		// After the zip is applied, AdaResource serves data/file.txt with the zip's text and
		// update.zip is gone. clearBaseDirectory later removes the unpacked file.
		assertEquals(true, host.call(1466945481, true).isTrue());
		host.call(765387710);
		InputStream in = AdaResource.getResourceContent("data/file.txt");
		byte[] text = new byte[in.available()];
		in.read(text);
		assertEquals("updated", new String(text, "UTF-8"));
		assertFalse(AdaResource.fileIsExist("update.zip"));
		download("/items.xml");
		ObjectList item = ((ScriptValue) host.call(1085105271).getArray().get(0)).getArray();
		assertEquals("bow", ((ScriptValue) item.get(1)).getString());
		AdaResource.clearBaseDirectory();
		assertFalse(AdaResource.fileIsExist(AdaResource.UpdateDirectory + "/data/file.txt"));
	}

	@Test
	public void requestsThatGoUnansweredFail() throws Exception {
		// Binding a socket and then closing it yields a local port with no listener, so the
		// request fails and the call reports -1.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		host.call(-1193393981, "http://127.0.0.1:" + closed.getLocalPort() + "/none");
		host.call(2039140923, 0, 10);
		assertEquals(-1, (int) await(() -> host.call(378410111).getNumber() == -1 ? -1 : null));

		ServerSocket server = new ServerSocket(0, 3, InetAddress.getLoopbackAddress());
		// The peer handles three connections. It closes the first at once. It reads 6 bytes from
		// the second, then sends a length of 5 but only 2 bytes. It keeps the third silent for 3
		// seconds, longer than the 300 ms limit, and connect must return null each time.
		Thread peer = new Thread(() -> {
			try {
				server.accept().close();
				Socket shortReply = server.accept();
				new java.io.DataInputStream(shortReply.getInputStream()).readFully(new byte[6]);
				new java.io.DataOutputStream(shortReply.getOutputStream()).writeInt(5);
				shortReply.getOutputStream().write(new byte[2]);
				shortReply.close();
				Socket silent = server.accept();
				Thread.sleep(3000);
				silent.close();
			} catch (Exception e) {
				// the test has ended
			}
		});
		// Made a daemon, so a peer still sleeping does not keep the JVM running after the test.
		peer.setDaemon(true);
		peer.start();
		for (int i = 0; i < 3; i++) {
			assertNull(AdaSocket.connect("127.0.0.1", server.getLocalPort(), 300, new byte[] { 1, 2 }));
		}
		server.close();
	}

	@Test
	public void notifyReachesServer() throws Exception {
		host.call(-1491103286, url("/notify?id=1"));
		assertEquals("/notify?id=1", notified.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void valuesGoToTheGameServerAndBack() throws Exception {
		// Port 0 picks a free port. The reply is a list of four whose indices 2 and 3 carry the
		// sent a and 5.
		GameServer server = new GameServer(0, 200);
		new Thread(server).start();
		try {
			host.call(-933553187, "127.0.0.1", server.getPort(), 5000, 100);
			ObjectList values = new ObjectList();
			values.add(new ScriptValue("a"));
			values.add(new ScriptValue(5));
			assertEquals(true, host.call(-1232834733, 7, 2, new ScriptValue(values)).isTrue());
			ObjectList answer = await(() -> {
				ScriptValue received = host.call(1450650531);
				return received == null ? null : received.getArray();
			});
			assertEquals(4, answer.size());
			assertEquals("a", ((ScriptValue) answer.get(2)).getString());
			assertEquals(5, ((ScriptValue) answer.get(3)).getNumber());
			host.call(1704062009);
		} finally {
			server.close();
		}
	}

	@Test
	public void quietConnectionStaysUp() throws Exception {
		GameServer server = new GameServer(0, 5000);
		new Thread(server).start();
		try {
			// After a quiet second the receive call returns null, not the empty string that a dead
			// connection gives below.
			host.call(-933553187, "127.0.0.1", server.getPort(), 400, 100);
			Thread.sleep(1000);
			assertNull(host.call(1450650531));
		} finally {
			server.close();
		}
	}

	@Test
	public void connectionPastItsTimeoutReportsMinusOne() throws Exception {
		// The server is closed before connecting, so its port has no listener. After 300 ms,
		// receiving gives an empty string and sending reports false.
		GameServer closed = new GameServer(0, 200);
		int port = closed.getPort();
		closed.close();
		host.call(-933553187, "127.0.0.1", port, 100, 1000);
		Thread.sleep(300);
		assertEquals("", host.call(1450650531).getString());
		assertFalse(host.call(-1232834733, 8, 0, new ScriptValue()).isTrue());
	}
}
