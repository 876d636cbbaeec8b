/*
 * Holds one received message body and decodes big-endian values from it through DataInputStream.
 * ProxyConnection.receive sets the id and length, then calls feed, which copies the body into the
 * internal array, growing that array when needed but never shrinking it. Reading past the fed
 * length ends with EOFException, because the stream's valid count is set to that length.
 */
package game.socket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class PacketReader {
	private class PacketBuffer extends ByteArrayInputStream {
		public PacketBuffer(byte[] buffer) {
			super(buffer);
		}

		/**
		 * Resetting pos and mark rewinds the stream, and count caps reads at len, so bytes left
		 * over from a longer earlier message are not read.
		 */
		public void setValidLength(int len) {
			this.count = len;
			this.pos = 0;
			this.mark = 0;
		}
	}

	public PacketReader(int size) {
		data = new byte[size];
		stream = new PacketBuffer(data);
		reader = new DataInputStream(stream);
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int id) {
		msgId = id;
	}

	public void feed(byte[] bytes, int offset, int length) {
		// A larger array needs a new stream and reader, since each one wraps the array it was
		// built on.
		if (length > data.length) {
			data = new byte[length];
			stream = new PacketBuffer(data);
			reader = new DataInputStream(stream);
		}
		System.arraycopy(bytes, offset, data, 0, length);
		stream.setValidLength(length);
	}

	public int getMsgLength() {
		return msgLength;
	}

	public void setMsgLength(int length) {
		msgLength = length;
	}

	public byte readByte() throws IOException {
		return reader.readByte();
	}

	public short readShort() throws IOException {
		return reader.readShort();
	}

	public int readInt() throws IOException {
		return reader.readInt();
	}

	public boolean readBoolean() throws IOException {
		return reader.readBoolean();
	}

	/**
	 * readUTF expects a two-byte length prefix followed by modified UTF-8 bytes.
	 */
	public String readString() throws IOException {
		return reader.readUTF();
	}

	private int msgId, msgLength;
	private byte[] data;
	private PacketBuffer stream;
	private DataInputStream reader;
}
