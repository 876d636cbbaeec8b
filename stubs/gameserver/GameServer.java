/*
 * Stand-in for the game server, which is not to be had: it accepts the game's socket, reads the
 * packets that ProxyConnection writes and answers each with the values it carried, and sends
 * keep-alive packets, in answer to the client's and after a silence.
 * Start it with: java -cp target/classes gameserver.GameServer PORT
 */
package gameserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class GameServer implements Runnable {
	private static final int PREAMBLE = 256;
	private static final int PREAMBLE_START = 0x7467775f; // "tgw_"

	private final ServerSocket server;
	private final long keepAliveMs;

	public GameServer(int port, long keepAliveMs) throws IOException {
		server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
		this.keepAliveMs = keepAliveMs;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(Integer.parseInt(args[0]), 5000);
		System.out.println("game server on port " + server.getPort());
		server.run();
	}

	/** Accepts connections until the server is closed. */
	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}).start();
			}
		} catch (IOException closed) {
			// stopped
		}
	}

	public void close() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		try {
			socket.setSoTimeout((int) keepAliveMs);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			boolean first = true;
			while (true) {
				int id;
				try {
					id = in.readInt();
				} catch (java.net.SocketTimeoutException idle) {
					out.write(new byte[12]);
					continue;
				}
				if (first && id == PREAMBLE_START) {
					in.skipBytes(PREAMBLE - 4);
					first = false;
					continue;
				}
				first = false;
				int length = in.readInt();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				// The typed values come back as they were sent, under the same id and length, so a
				// client's keep-alive (id 0, length 0, empty body) is answered with one.
				out.writeInt(id);
				out.writeInt(length);
				out.writeInt(body.length);
				out.write(body);
				out.flush();
			}
		} catch (IOException gone) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
