/*
 * TCP client wrappers. An instance keeps one connection open and exposes its data streams for the
 * caller's own protocol. The static connect performs one length-prefixed request and reply on a
 * fresh connection and reports failure through a shared static error code.
 */
package adapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class AdaSocket {
	public static final int	ReceiveBufferSize				= 32 * 1024;							// 32K
	public static final int	SendBufferSize					= 16 * 1024;							// 16K

	public static final int	Error_Security					= 1;
	public static final int	Error_IO						= 2;
	
	/**
	 * Written only on failure, so after a success it still holds the last failure's value.
	 */
	private static int		errorCode;
	
	private Socket			socket;
	private DataInputStream	dis;
	private DataOutputStream dos;

	/**
	 * Connects immediately; lookup and connect errors propagate to the caller.
	 */
	public AdaSocket(String address, int port) throws SecurityException,
			IOException {
		InetAddress ia = InetAddress.getByName(address);
		socket = new Socket(ia, port);
		socket.setSendBufferSize(SendBufferSize);
		socket.setReceiveBufferSize(ReceiveBufferSize);
		socket.setTcpNoDelay(true);

		dos = new DataOutputStream(socket.getOutputStream());
		dis = new DataInputStream(socket.getInputStream());
	}

	/**
	 * Sends data as a 4-byte big-endian length followed by the bytes, reads the same framing back
	 * and returns the reply, or null on any failure with errorCode set. timeout bounds each read
	 * in milliseconds. E.g. a 3-byte request goes out as 7 bytes.
	 */
	public static byte[] connect(String address, int port, int timeout,
			byte[] data) {
		Socket socket;
		byte[] result = null;
		try {
			InetAddress ia = InetAddress.getByName(address);
			socket = new Socket(ia, port);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(timeout);
		} catch (SecurityException e) {
			errorCode = Error_Security;
			return null;
		} catch (IOException e) {
			errorCode = Error_IO;
			return null;
		}
		try {
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
			
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			result = new byte[dis.readInt()];
			try {
				dis.readFully(result);
				try {
					socket.close();
				} catch (IOException e) {}
				return result;
			} catch (Exception ex) {
				result = null;
			}
		} catch (Exception ex) {
			result = null;
		}
		errorCode = Error_IO;
		try {
			socket.close();
		} catch (IOException e) {
			errorCode = Error_IO;
			result = null;
		}
		return result;
	}
	
	public static int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Exceptions from closing are swallowed; if close throws, the fields keep their old values.
	 */
	public void close(){
		try{
			socket.close();
			dos = null;
			dis = null;
			socket = null;
		}catch (Exception e) {}
	}
	
	public DataInputStream getInputStream() {
		return dis;
	}

	public DataOutputStream getOutputStream() {
		return dos;
	}

}
