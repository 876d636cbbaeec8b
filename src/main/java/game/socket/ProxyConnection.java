/*
 * Keeps a framed socket connection running on its own thread, which the constructor starts.
 * Callers on other threads pass messages through two locked queues: send frames a PacketWriter
 * body into the send queue, and receive pops a stored message into a PacketReader. The thread
 * connects and writes an optional header. Then, every 10 ms, it queues a keep-alive frame when
 * idle, writes all queued frames and collects complete incoming frames. Each frame is a 12-byte
 * header of three big-endian ints (message id, message length and body length) followed by the
 * body.
 */
package game.socket;

import adapter.AdaSocket;

import common.LinkedDeque;

import engine.Settings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProxyConnection implements Runnable {
	public ProxyConnection(String host, int port, int timeout, int keepAlive) {
		this.host = host;
		this.port = port;
		this.timeoutMs = timeout;
		this.keepAliveMs = keepAlive;
		lastSendTime = System.currentTimeMillis();
		lastRecvTime = lastSendTime;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Big-endian, matching DataInputStream; bytes 01 02 03 04 give 0x01020304.
	 */
	private int readInt(byte[] data, int i) {
		int n = (data[i++] & 0xFF) << 24;
		n |= (data[i++] & 0xFF) << 16;
		n |= (data[i++] & 0xFF) << 8;
		n |= (data[i++] & 0xFF) << 0;
		return n;
	}

	private void writeInt(byte[] data, int i, int n) {
		data[i++] = (byte) ((n >>> 24) & 0xFF);
		data[i++] = (byte) ((n >>> 16) & 0xFF);
		data[i++] = (byte) ((n >>> 8) & 0xFF);
		data[i++] = (byte) ((n >>> 0) & 0xFF);
	}

	/**
	 * Frames are taken one at a time under the lock and written outside it, so send is not blocked
	 * while a socket write runs.
	 */
	private void flushQueue() throws IOException {
		while (true) {
			byte[] bytes;
			synchronized (sendQueue) {
				if (sendQueue.size() > 0) {
					bytes = (byte[]) sendQueue.removeFirst();
				} else {
					break;
				}
			}
			output.write(bytes);
			output.flush();
			lastSendTime = System.currentTimeMillis();
		}
	}

	private void readPackets() throws IOException {
		// Any available byte counts as activity for the receive timeout.
		while (input.available() > 0) {
			lastRecvTime = System.currentTimeMillis();
			// The header is read only once all 12 bytes are available. headerRead then carries
			// across calls, so a body that arrives over several passes is finished later.
			if (!headerRead && input.available() >= 12) {
				msgId = input.readInt();
				msgLength = input.readInt();
				bodyLength = input.readInt();
				// A zero message length, as in the keep-alive frame, is skipped, and no body is
				// read for it.
				if (msgLength == 0) {
					continue;
				}
				// The upper bound keeps bodyLength + 12 from overflowing int; the exception ends
				// the thread through run's handler.
				if (bodyLength < 0 || bodyLength > Integer.MAX_VALUE - 12) {
					throw new IOException("Invalid message length " + bodyLength);
				}
				headerRead = true;
			}

			if (!headerRead) {
				break;
			}
			// Stored messages hold the id at offset 0 and the message length at offset 4, with the
			// body read from offset 8; receive reads them back from the same offsets.
			if (input.available() >= bodyLength) {
				byte[] bytes = new byte[bodyLength + 12];
				writeInt(bytes, 0, msgId);
				writeInt(bytes, 4, msgLength);
				input.read(bytes, 8, bodyLength);
				synchronized (recvQueue) {
					recvQueue.addLast(bytes);
				}
				headerRead = false;
			}
		}
	}

	// optional forwarding header, padded with spaces to a fixed length
	private void sendProtocolHeader() throws IOException {
		// Nothing is sent when protocolHead is unset or empty. Otherwise, the text is padded with
		// spaces to 254 characters before the closing CRLF, making 256 in all when the content is
		// shorter than that.
		String header = Settings.getString("protocolHead");
		if (header != null && header.length() >= 1) {
			StringBuffer buf = new StringBuffer();
			buf.append("tgw_l7_forward\r\n");
			buf.append("Host:").append(header);
			buf.append("\r\n\r\n");
			while (buf.length() < 0xFE) {
				buf.append(' ');
			}
			buf.append("\r\n");
			System.out.println(buf.toString());
			output.write(buf.toString().getBytes());
		}
	}

	/**
	 * The interrupt breaks the thread out of its sleep and ends the loop; run's finally block then
	 * closes the socket.
	 */
	public void close() {
		running = false;
		thread.interrupt();
	}

	public void receive(PacketReader reader) {
		// If no bytes have arrived for longer than timeoutMs, the reader gets id and length -1. If
		// no message is stored, it gets length 0 and keeps its earlier id and body.
		if (System.currentTimeMillis() - lastRecvTime > timeoutMs) {
			reader.setMsgId(-1);
			reader.setMsgLength(-1);
		} else {
			byte[] bytes = null;
			synchronized (recvQueue) {
				if (recvQueue.size() > 0) {
					bytes = (byte[]) recvQueue.removeFirst();
				}
			}
			if (bytes != null) {
				reader.setMsgId(readInt(bytes, 0));
				reader.setMsgLength(readInt(bytes, 4));
				reader.feed(bytes, 8, bytes.length - 8);
			} else {
				reader.setMsgLength(0);
			}
		}
	}

	public boolean send(PacketWriter message) {
		boolean ok = false;
		// Returns false without queueing when nothing has been written within timeoutMs, which
		// also happens once a failed connection has set lastSendTime to 0.
		if (System.currentTimeMillis() - lastSendTime > timeoutMs) {
			return ok;
		}

		// Example: a 5-byte body gives a 17-byte frame whose third header int is 5.
		byte[] bytes = new byte[message.size() + 12];
		writeInt(bytes, 0, message.getMsgId());
		writeInt(bytes, 4, message.getMsgLength());
		writeInt(bytes, 8, bytes.length - 12);
		message.drainTo(bytes, 12);

		synchronized (sendQueue) {
			sendQueue.addLast(bytes);
			ok = true;
		}

		return ok;
	}

	@Override
	public void run() {
		try {
			socket = new AdaSocket(host, port);
			output = socket.getOutputStream();
			input = socket.getInputStream();

			sendProtocolHeader();

			while (running) {
				long currentTime = System.currentTimeMillis();
				// After keepAliveMs without a write, an EMPTY_PACKET frame is queued, and
				// lastSendTime is updated at once so only one is queued per interval.
				if (currentTime - keepAliveMs > lastSendTime) {
					lastSendTime = currentTime;
					synchronized (sendQueue) {
						sendQueue.addLast(EMPTY_PACKET);
					}
				}

				flushQueue();
				readPackets();
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// Zeroing both times makes later send calls return false and later receive calls
			// report -1, so callers see the failure as a timeout.
			lastSendTime = 0;
			lastRecvTime = 0;
		} finally {
			if (socket != null) {
				socket.close();
			}
			socket = null;
		}
	}

	/**
	 * Twelve zero bytes: a header whose id, message length and body length are all 0.
	 */
	public static final byte[] EMPTY_PACKET = new byte[12];
	private AdaSocket socket;
	private DataOutputStream output;
	private DataInputStream input;
	/**
	 * True between reading a header and storing its body.
	 */
	private boolean headerRead;
	private int msgId, msgLength, bodyLength;
	private LinkedDeque sendQueue = new LinkedDeque();
	private LinkedDeque recvQueue = new LinkedDeque();
	private boolean running = true;
	private String host;
	private int port;
	private long timeoutMs, keepAliveMs;
	/**
	 * Both start at construction time, so send and receive do not time out before the socket
	 * opens.
	 */
	private long lastSendTime, lastRecvTime;
	private Thread thread;
}
