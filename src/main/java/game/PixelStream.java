/*
 * Reads a ByteBuffer as an InputStream so that the captured frame can be parsed with
 * DataInputStream. It keeps its own position counter, checked against the limit recorded at
 * construction, and reset rewinds both the buffer and the counter to zero so the same data can be
 * read again.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PixelStream extends InputStream {
	public PixelStream(ByteBuffer buffer) {
		this.buffer = buffer;
		pos = buffer.position();
		limit = buffer.limit();
	}

	@Override
	public int read() throws IOException {
		if (pos >= limit) {
			return -1;
		} else {
			pos++;
			return buffer.get() & 0xFF;
		}
	}

	@Override
	public int read(byte[] target, int off, int len) throws IOException {
		if (pos >= limit) {
			return -1;
		}

		// Copies no more than what remains; with 10 bytes left and len 64, it returns 10.
		int i = Math.min(limit - pos, len);
		buffer.get(target, off, i);
		pos += i;

		return i;
	}

	@Override
	public synchronized void reset() {
		((Buffer) buffer).position(0);
		pos = 0;
		((Buffer) buffer).limit(buffer.capacity());
	}

	private ByteBuffer buffer;
	private int pos, limit;
}
