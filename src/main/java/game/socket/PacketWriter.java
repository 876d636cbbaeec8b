/*
 * Builds an outgoing message body with big-endian writes through DataOutputStream, alongside an id
 * and length that ProxyConnection.send places in the frame header. The caller sizes its target
 * with size(), then drainTo copies the bytes and empties the buffer, so the same writer can be
 * reused for the next message.
 */
package game.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PacketWriter {
	private class PacketOutputBuffer extends ByteArrayOutputStream {
		public PacketOutputBuffer(int size) {
			super(size);
		}

		public int getCount() {
			return count;
		}

		/**
		 * Returns the internal array itself, which can be longer than getCount; only the first
		 * getCount bytes are valid.
		 */
		public byte[] getBuffer() {
			return buf;
		}

		@Override
		public void reset() {
			count = 0;
		}
	}

	public PacketWriter(int size) {
		stream = new PacketOutputBuffer(size);
		writer = new DataOutputStream(stream);
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int id) {
		msgId = id;
	}

	/**
	 * writeUTF writes a two-byte length followed by modified UTF-8 bytes, and throws
	 * UTFDataFormatException when the encoded form exceeds 65535 bytes.
	 */
	public void writeString(String value) throws IOException {
		writer.writeUTF(value);
	}

	public void writeBoolean(boolean value) throws IOException {
		writer.writeBoolean(value);
	}

	/**
	 * data must have at least size() bytes free from offset onward, or arraycopy throws
	 * IndexOutOfBoundsException.
	 */
	public void drainTo(byte[] data, int offset) {
		int len = stream.getCount();
		System.arraycopy(stream.getBuffer(), 0, data, offset, len);
		stream.reset();
	}

	public int getMsgLength() {
		return msgLength;
	}

	public void setMsgLength(int length) {
		msgLength = length;
	}

	public int size() {
		return stream.getCount();
	}

	public void writeByte(int value) throws IOException {
		writer.writeByte(value);
	}

	public void writeShort(int value) throws IOException {
		writer.writeShort(value);
	}

	public void writeInt(int value) throws IOException {
		writer.writeInt(value);
	}

	private int msgId, msgLength;
	private PacketOutputBuffer stream;
	private DataOutputStream writer;
}
