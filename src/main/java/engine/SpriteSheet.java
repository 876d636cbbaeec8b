/*
 * Parses version-110 sprite atlas data into three arrays (quad rectangles, frame rules and sprite
 * placements), keeps each parsed sheet in a shared memory-bounded cache keyed by path, and only
 * creates GL objects when a quad is first drawn. drawQuad lazily uploads one shared index buffer,
 * then this sheet's texture and its vertex and texture-coordinate buffers. A frame is drawn as a
 * list of sprites, each referring either to a quad or, recursively, to another frame. initialize
 * must run before load, unload or flushCache because it creates the cache. release only queues GL
 * handles in bufferPool; releaseTextures deletes them later with a GL context.
 */
package engine;

import adapter.AdaEGL11;
import adapter.AdaResource;

import common.CommonUtil;
import common.ObjectList;
import engine.detail.BufferEntry;
import engine.detail.MemoryBuffer;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;

/**
 * <pre>
 * 	sprite atlas =
 * 	header = 1 int 110 version
 * 	short - count quads @ count rules @ count sprites
 * 	short[4][N] - quadrangle
 * 	0 - top left x
 * 	1 - top left y
 * 	2 - width
 * 	3 - height
 * 	short[6][N] - rules
 * 	0 - first sprite offset
 * 	3 - frame width
 * 	4 - frame height
 * 	5 - count sprites
 * 	float[7][N] - sprites
 * 	0 - quad index (&lt;0 - reference to frame -index - 1)
 * 	1 - offset x
 * 	2 - offset y
 * 	3 - scale x
 * 	4 - scale y
 * 	5 - rotation
 * 	6 - alpha channel (0..1)
 * 	int - texture width
 * 	int - texture height
 * 	int, gzip - RGBA pixels
 * </pre>
 */
public class SpriteSheet implements BufferEntry {
	/**
	 * Created in initialize; stays null until then, so load, unload and flushCache throw
	 * NullPointerException if called earlier.
	 */
	private static MemoryBuffer cache;
	/**
	 * Holds int[][] entries {{vertexBufferId, texCoordBufferId}, {textureId}} queued by release
	 * and deleted in releaseTextures.
	 */
	private static ObjectList bufferPool = new ObjectList();

	/**
	 * 72 points, one every 5 degrees, of 2 floats of 4 bytes each: 576 bytes, filled with a unit
	 * circle in initialize.
	 */
	private static ByteBuffer circleVertices = allocateBuffer(72 * 2 * 4);
	/**
	 * 32 bytes, room for 8 floats: drawRect writes 4 vertices of 2 floats, drawLine only 4 floats.
	 */
	private static ByteBuffer vertexScratch = allocateBuffer(4 * 8);
	/**
	 * Scratch array for gen and delete calls, shared by uploadBuffer, createTexture and
	 * releaseAll; each caller reads slot 0 right after its call.
	 */
	private static int[] tmpHandles = new int[2];

	/**
	 * Each quad takes 8 shorts (16 bytes) here and 8 floats (32 bytes) in texCoordBuffer, so both
	 * buffers hold 256 quads.
	 */
	private static ByteBuffer vertexBuffer = allocateBuffer(4 * 1024);
	private static ByteBuffer texCoordBuffer = allocateBuffer(4 * 1024 * 2);
	/**
	 * Shared by every sheet: loadPixels fills it just before glTexImage2D. A 1024x512 RGBA texture
	 * needs 2,097,152 bytes and fits.
	 */
	private static ByteBuffer pixelBuffer = allocateBuffer(2 * 1024 * 1024 + 1024);
	private static byte[] inflateBuffer = new byte[16 * 1024];
	/**
	 * 1024 shorts; the static block fills it once with indices 0..1023.
	 */
	private static ByteBuffer indexBuffer = allocateBuffer(2 * 1024);
	public static int indexBufferId;

	static {
		for (short i = 0; i < 1024; i++)
			indexBuffer.putShort(i);
		// flip sets the limit to 2048 bytes so uploadBuffer sends every index.
		indexBuffer.flip();
		// Zero means not uploaded; drawQuad uploads it on demand and releaseAll deletes it and
		// resets it to zero.
		indexBufferId = 0;
	}

	private short[] quads;
	private short[] frames;
	private float[] sprites;
	private int width;
	private int height;

	/**
	 * Estimated bytes of this sheet, reported to the cache through getSize.
	 */
	private int memorySize;

	private String path;
	/**
	 * Set only when the caller passed a stream; it stays open at the pixel data so loadPixels can
	 * continue reading from it.
	 */
	private DataInputStream stream;
	/**
	 * Bytes still unread after the header, width and height; loadPixels uses it to skip a reopened
	 * resource back to that point.
	 */
	private long streamSize;
	/**
	 * Frame count of the last load; isEvictable compares it with the current frame.
	 */
	private int lastUsed;

	/**
	 * Zero until the first drawQuad calls uploadQuads.
	 */
	private int textureId = 0;
	private int vertexBufferId;
	private int texCoordBufferId;

	/** Create spriteSheet */
	private SpriteSheet(String path, DataInputStream di) {
		// Reads everything but the pixels; no GL call happens here.
		try {
			DataInputStream dis;
			if (di == null)
				dis = new DataInputStream(AdaResource.getResourceContent(path));
			else
				dis = di;

			// Only version 110 is accepted; any other value ends in the EngineException below.
			if (dis.readInt() != 110)
				throw new RuntimeException();

			short qLength = dis.readShort();
			short fLength = dis.readShort();
			short sLength = dis.readShort();
			// memorySize is still 0 here. Example: 10 quads, 3 frames and 5 sprites give 80 + 36 +
			// 140 = 256 bytes.
			memorySize = qLength * 4 * 2 + fLength * 6 * 2 + sLength * 7 * 4
					+ memorySize;

			quads = new short[qLength * 4];
			for (int i = 0; i < qLength; i++) {
				int offset = i * 4;
				quads[offset + 0] = dis.readShort();
				quads[offset + 1] = dis.readShort();
				quads[offset + 2] = dis.readShort();
				quads[offset + 3] = dis.readShort();
			}

			frames = new short[fLength * 6];
			for (int i = 0; i < fLength; i++) {
				int offset = i * 6;
				frames[offset + 0] = dis.readShort();
				frames[offset + 1] = dis.readShort();
				frames[offset + 2] = dis.readShort();
				frames[offset + 3] = dis.readShort();
				frames[offset + 4] = dis.readShort();
				frames[offset + 5] = dis.readShort();
			}

			sprites = new float[sLength * 7];
			for (int i = 0; i < sLength; i++) {
				int offset = i * 7;
				sprites[offset + 0] = dis.readFloat();
				sprites[offset + 1] = dis.readFloat();
				sprites[offset + 2] = dis.readFloat();
				sprites[offset + 3] = dis.readFloat();
				sprites[offset + 4] = dis.readFloat();
				sprites[offset + 5] = dis.readFloat();
				sprites[offset + 6] = dis.readFloat();
			}

			// 8 vertex shorts and 8 texture coordinate floats per quad
			memorySize = memorySize + (quads.length / 4) * 48;

			width = dis.readInt();
			height = dis.readInt();

			// Adds the RGBA texture size, e.g. 256x256 gives 262,144 bytes.
			memorySize = memorySize + width * height * 4;

			// A stream opened here is closed after its remaining size is noted; the pixels are
			// read again from the resource later.
			if (di == null) {
				streamSize = dis.available();
				dis.close();
			} else {
				stream = dis;
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// Any failure, including a wrong version, becomes EngineException code 1.
			throw new EngineException(1, "Don't load image " + path);

		}

		this.path = path;
	}

	/**
	 * Return number of pixels to be drawn aligned from the current x position
	 * given a specific text alignment and string length.
	 */
	public static int frameOffsetX(int align, int length) {
		// Alignments 2, 3 and 4 end the text at x, while 1, 8 and 5 center it; for length 101 and
		// align 1 the integer division gives -50.
		if (align == 2 || align == 3 || align == 4) {
			return -length;
		} else if (align == 1 || align == 8 || align == 5) {
			return -length / 2;
		} else {
			return 0;
		}
	}

	private static int uploadBuffer(AdaEGL11 egl, int target,
			ByteBuffer buffer) {
		// The buffer must already be flipped, since buffer.limit() bytes are uploaded; the new
		// buffer stays bound afterwards.
		egl.glGenBuffers(1, tmpHandles, 0);
		egl.glBindBuffer(target, tmpHandles[0]);
		egl.glBufferData(target, buffer.limit(), buffer, AdaEGL11.GL_STATIC_DRAW);
		return tmpHandles[0];
	}

	/** Cache the image from the specified path. */
	public static SpriteSheet load(String path) {
		return load(path, null);
	}

	/** Cache the image from the specified path. */
	public static SpriteSheet load(String path, DataInputStream di) {
		// A hit only refreshes lastUsed so the sheet is not evictable this frame; a miss parses
		// the file and adds it to the cache.
		SpriteSheet sprite = (SpriteSheet) cache.get(path);
		if (sprite == null) {
			sprite = new SpriteSheet(path, di);
			sprite.lastUsed = GameApp.getFrameCount();
			cache.add(sprite);
		} else {
			sprite.lastUsed = GameApp.getFrameCount();
		}
		return sprite;
	}

	public static ByteBuffer allocateBuffer(int sizeBytes) {
		// Direct buffers in native byte order are what the GL calls here read their data from.
		ByteBuffer buf = ByteBuffer.allocateDirect(sizeBytes);
		buf.order(ByteOrder.nativeOrder());
		return buf;
	}

	/** Clean up all images. */
	public static void releaseAll(AdaEGL11 adaEGL11) {
		// After the cache, the shared index buffer is deleted and reset so the next drawQuad
		// uploads it again; the pooled handles go last.
		cache.clear();
		if (indexBufferId != 0) {
			tmpHandles[0] = indexBufferId;
			adaEGL11.glDeleteBuffers(1, tmpHandles, 0);
			indexBufferId = 0;
		}
		releaseTextures(adaEGL11);
	}

	public static void drawCircle(AdaEGL11 adaEGL11, int x, int y, int r,
			int mode) {
		// Uses the unit circle from initialize, scaled by r and moved to (x, y); mode picks the
		// primitive passed to glDrawArrays.
		adaEGL11.bufferPositionData(2, AdaEGL11.GL_FLOAT, circleVertices);
		adaEGL11.pushMatrix();
		adaEGL11.translate(x, y, 0);
		adaEGL11.scale(r, r, 1);
		adaEGL11.glDrawArrays(mode, 0, 72);
		adaEGL11.popMatrix();
	}

	public static void drawRect(AdaEGL11 adaEGL11, int x, int y, int w, int h,
			int mode) {
		// Corners go (x,y), (x,y+h), (x+w,y+h), (x+w,y), the same order uploadQuads uses for
		// quads.
		vertexScratch.clear();
		vertexScratch.putFloat(x);
		vertexScratch.putFloat(y);
		vertexScratch.putFloat(x);
		vertexScratch.putFloat(y + h);
		vertexScratch.putFloat(x + w);
		vertexScratch.putFloat(y + h);
		vertexScratch.putFloat(x + w);
		vertexScratch.putFloat(y);
		vertexScratch.flip();
		adaEGL11.bufferPositionData(2, AdaEGL11.GL_FLOAT, vertexScratch);
		adaEGL11.glDrawArrays(mode, 0, 4);
	}

	/** Draw scaled matrix 3x3 from frame 0..8. */
	public static void drawNineSlice(AdaEGL11 adaEGL11, SpriteSheet sheet,
			int x, int y, int destWidth, int destHeight) {
		// Takes frame 0's size for every cell and uses quad indices 0..8; the four corners are
		// drawn unscaled.
		int frameWidth = sheet.getFrameWidth(0);
		int frameHeight = sheet.getFrameHeight(0);

		sheet.drawQuadAt(adaEGL11, 0, x, y);
		sheet.drawQuadAt(adaEGL11, 2, x + destWidth - frameWidth, y);
		sheet.drawQuadAt(adaEGL11, 6, x, y + destHeight - frameHeight);
		sheet.drawQuadAt(adaEGL11, 8, x + destWidth - frameWidth,
				y + destHeight - frameHeight);

		adaEGL11.pushMatrix();
		adaEGL11.translate(x + frameWidth, y, 0);
		// Example: destWidth 100 and frameWidth 10 give (100 - 20) / 10 = 8, so a 10-pixel edge
		// quad covers 80 pixels.
		float scaleX = (float) (destWidth - 2 * frameWidth) / frameWidth;
		adaEGL11.scale(scaleX, 1, 1);
		sheet.drawQuad(adaEGL11, 1);
		// This matrix only scales x, so moving in y by destHeight - frameHeight is in plain pixels
		// and reaches the bottom edge.
		adaEGL11.translate(0, destHeight - frameHeight, 0);
		sheet.drawQuad(adaEGL11, 7);
		adaEGL11.popMatrix();

		adaEGL11.pushMatrix();
		adaEGL11.translate(x, y + frameHeight, 0);
		float scaleY = (float) (destHeight - 2 * frameHeight) / frameHeight;
		adaEGL11.scale(1, scaleY, 1);
		sheet.drawQuad(adaEGL11, 3);
		// This matrix only scales y, so the x move of destWidth - frameWidth reaches the right
		// edge in plain pixels.
		adaEGL11.translate(destWidth - frameWidth, 0, 0);
		sheet.drawQuad(adaEGL11, 5);
		adaEGL11.popMatrix();

		adaEGL11.pushMatrix();
		adaEGL11.translate(frameWidth + x, frameHeight + y, 0);
		adaEGL11.scale(scaleX, scaleY, 1);
		sheet.drawQuad(adaEGL11, 4);
		adaEGL11.popMatrix();
	}

	public static void drawFrame(AdaEGL11 adaEGL11, SpriteSheet sheet,
			int frame, int x, int y, int w, int h) {

		int cWidth = sheet.getFrameWidth(frame);
		int cHeight = sheet.getFrameHeight(frame);

		adaEGL11.pushMatrix();
		adaEGL11.translate(x, y, 0);
		// Stretches the frame to w by h; a 16x16 frame drawn at 32x8 gets scale 2 and 0.5.
		adaEGL11.scale(w / (float) cWidth, h / (float) cHeight, 1);
		sheet.drawFrameQuad(adaEGL11, frame);
		adaEGL11.popMatrix();

	}

	/**
	 * Return number of pixels to be drawn aligned from the current y position
	 * given a specific text alignment and string length.
	 */
	public static int frameOffsetY(int align, int length) {
		// Alignments 6, 5 and 4 end at y, while 7, 8 and 3 center; combined with frameOffsetX,
		// align 4 puts the text above and left of the point.
		if (align == 6 || align == 5 || align == 4) {
			return -length;
		} else if (align == 7 || align == 8 || align == 3) {
			return -length / 2;
		} else {
			return 0;
		}
	}

	public static void releaseTextures(AdaEGL11 adaEGL11) {
		for (int i = 0; i < bufferPool.size(); i++) {
			int[][] entry = (int[][]) bufferPool.get(i);
			// Each entry frees its two buffers and one texture, then the pool is emptied.
			adaEGL11.glDeleteBuffers(2, entry[0], 0);
			adaEGL11.glDeleteTextures(1, entry[1], 0);

		}
		bufferPool.clear();
	}

	public static void drawLine(AdaEGL11 adaEGL11, int x1, int y1, int x2,
			int y2) {
		vertexScratch.clear();
		vertexScratch.putFloat(x1);
		vertexScratch.putFloat(y1);
		vertexScratch.putFloat(x2);
		vertexScratch.putFloat(y2);
		vertexScratch.flip();

		adaEGL11.bufferPositionData(2, AdaEGL11.GL_FLOAT, vertexScratch);
		adaEGL11.glDrawArrays(AdaEGL11.GL_LINES, 0, 2);
	}

	/** Clean up the specified image. */
	public static void unload(String path) {
		cache.remove(path);
	}

	/**
	 * Creates the texture first, then rewrites the shared buffers from position 0 with one entry
	 * per quad.
	 */
	private void uploadQuads(AdaEGL11 adaEGL11) {
		textureId = createTexture(adaEGL11);
		vertexBuffer.clear();
		texCoordBuffer.clear();
		for (int i = 0; i < quads.length; i += 4) {
			short quadX = quads[i + 0];
			short quadY = quads[i + 1];
			short quadW = quads[i + 2];
			short quadH = quads[i + 3];

			// Pixel rectangles become texture fractions: a quad at (64,32) of size 32x16 in a
			// 256x128 texture gives u 0.25..0.375 and v 0.25..0.375.
			float u1 = (float) quadX / width;
			float v1 = (float) quadY / height;
			float u2 = (float) (quadX + quadW) / width;
			float v2 = (float) (quadY + quadH) / height;
			// Vertices are in pixels from the quad's own origin, so callers place quads with
			// translate.
			vertexBuffer.putShort((short) 0);
			vertexBuffer.putShort((short) 0);
			vertexBuffer.putShort((short) 0);
			vertexBuffer.putShort(quadH);
			vertexBuffer.putShort(quadW);
			vertexBuffer.putShort(quadH);
			vertexBuffer.putShort(quadW);
			vertexBuffer.putShort((short) 0);

			texCoordBuffer.putFloat(u1);
			texCoordBuffer.putFloat(v1);
			texCoordBuffer.putFloat(u1);
			texCoordBuffer.putFloat(v2);
			texCoordBuffer.putFloat(u2);
			texCoordBuffer.putFloat(v2);
			texCoordBuffer.putFloat(u2);
			texCoordBuffer.putFloat(v1);
		}

		// Limits become quads*16 and quads*32 bytes, the amounts uploadBuffer sends.
		vertexBuffer.flip();
		texCoordBuffer.flip();

		vertexBufferId = uploadBuffer(adaEGL11, AdaEGL11.GL_ARRAY_BUFFER, vertexBuffer);

		texCoordBufferId = uploadBuffer(adaEGL11, AdaEGL11.GL_ARRAY_BUFFER, texCoordBuffer);
	}

	private int createTexture(AdaEGL11 adaEGL11) {
		int[] textures = tmpHandles;
		adaEGL11.glGenTextures(1, textures, 0);
		int textureId = textures[0];
		// Parameters and pixels apply to the bound texture, so binding comes first; loadPixels
		// must fill the shared pixelBuffer right before glTexImage2D reads it.
		adaEGL11.glBindTexture(AdaEGL11.GL_TEXTURE_2D, textureId);
		adaEGL11.glTexParameterf(AdaEGL11.GL_TEXTURE_2D, AdaEGL11.GL_TEXTURE_WRAP_S, AdaEGL11.GL_CLAMP_TO_EDGE);
		adaEGL11.glTexParameterf(AdaEGL11.GL_TEXTURE_2D, AdaEGL11.GL_TEXTURE_WRAP_T, AdaEGL11.GL_CLAMP_TO_EDGE);
		adaEGL11.glTexParameterf(AdaEGL11.GL_TEXTURE_2D, AdaEGL11.GL_TEXTURE_MIN_FILTER, AdaEGL11.GL_LINEAR);
		adaEGL11.glTexParameterf(AdaEGL11.GL_TEXTURE_2D, AdaEGL11.GL_TEXTURE_MAG_FILTER, AdaEGL11.GL_LINEAR);
		loadPixels();
		adaEGL11.glTexImage2D(AdaEGL11.GL_TEXTURE_2D, 0, AdaEGL11.GL_RGBA, width, height, 0, AdaEGL11.GL_RGBA, AdaEGL11.GL_UNSIGNED_BYTE,
				pixelBuffer);
		return textureId;
	}

	public static void initialize() {
		// The setting is in kilobytes: 8192 gives 8,388,608 bytes, passed to the cache with half
		// of it as the first value.
		int imageCache = Settings.getInt("ImageMemory") * 1024;
		if (imageCache < 1) {
			throw new EngineException(2, "Image Memory must be define");
		}
		cache = new MemoryBuffer(imageCache / 2, imageCache);
		MemoryBudget.addReclaimable(cache);

		// Angles 0, 5, ..., 355 give the 72 points drawCircle draws.
		for (int i = 0; i < 360; i += 5) {
			double a = Math.toRadians(i);
			circleVertices.putFloat((float) Math.cos(a));
			circleVertices.putFloat((float) Math.sin(a));
		}
		circleVertices.flip();

		MemoryBudget.allocateMemory(128 * 1024);
		// Also counts the 2,098,176-byte pixelBuffer against the budget.
		MemoryBudget.allocateMemory(pixelBuffer.limit());
	}

	/** Clear out cache. */
	public static void flushCache() {
		cache.clear();
	}

	public static int cachedCount() {
		return cache.getUsedSize();
	}

	private boolean loadPixels() {
		// Capping every read at lengthRemain keeps the writes within width*height*4 bytes; a 64x64
		// sheet needs 16,384 bytes, a single full block.
		int lengthRemain = width * height * 4;
		pixelBuffer.position(0);
		try {
			if (stream == null) {
				DataInputStream dis = new DataInputStream(
						AdaResource.getResourceContent(path));
				// Skips to the position noted in streamSize, then readInt passes the int before
				// the gzip data.
				dis.skip(dis.available() - streamSize);
				dis.readInt();
				GZIPInputStream zis = new GZIPInputStream(dis);
				int block = Math.min(inflateBuffer.length, lengthRemain);
				while (true) {
					int len = zis.read(inflateBuffer, 0, block);
					if (len <= 0)
						break;
					pixelBuffer.put(inflateBuffer, 0, len);
					lengthRemain = lengthRemain - len;
					block = Math.min(inflateBuffer.length, lengthRemain);
					if (lengthRemain < 1)
						break;
				}
				zis.close();
				pixelBuffer.position(0);
				return true;
			} else {
				// With a caller stream the bytes are copied as they come, with no gzip inflation.
				int block = Math.min(inflateBuffer.length, lengthRemain);
				while (true) {
					int len = stream.read(inflateBuffer, 0, block);
					if (len <= 0)
						break;
					pixelBuffer.put(inflateBuffer, 0, len);
					lengthRemain = lengthRemain - len;
					block = Math.min(inflateBuffer.length, lengthRemain);
					if (lengthRemain < 1)
						break;
				}
				pixelBuffer.position(0);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new EngineException(4, "Don't load image " + path);
		}
	}

	/** Return memory size of this SpriteSheet. */
	@Override
	public int getSize() {
		return memorySize;
	}

	/** Draw SpriteSheet with specified frame index. */
	public void drawFrameQuad(AdaEGL11 adaEGL11, int frameIndex) {

		// Out-of-range indices and released sheets draw nothing. The first rule value is a float
		// offset into sprites, not a sprite number: offset 14 with count 2 reads sprites at 14 and
		// 21.
		if (frames != null && frameIndex * 6 < frames.length) {
			int packIndex = frames[frameIndex * 6 + 0];
			int lastPackIndex = packIndex + frames[frameIndex * 6 + 5] * 7;

			for (int i = packIndex; i < lastPackIndex; i = i + 7) {

				int frameRef = (int) sprites[i + 0];

				int offX = (int) sprites[i + 1];
				int offY = (int) sprites[i + 2];
				float sx = sprites[i + 3];
				float sy = sprites[i + 4];
				float rot = sprites[i + 5];
				float alpha = sprites[i + 6];

				adaEGL11.pushMatrix();

				float colorR = 0;
				float colorG = 0;
				float colorB = 0;
				float colorA = 0;
				// The current color is read only when needed; its alpha is multiplied here and
				// restored after the draw.
				if (alpha != 1) {
					float[] color = adaEGL11.getColor();
					colorR = color[0];
					colorG = color[1];
					colorB = color[2];
					colorA = color[3];
					adaEGL11.glColor4f(colorR, colorG, colorB, colorA * alpha);
				}
				// Applied as translate, rotate, then scale, so the rotation and scale act around
				// the offset point.
				if (offX != 0 || offY != 0) {
					adaEGL11.translate(offX, offY, 0);
				}

				if (rot != 0)
					adaEGL11.rotate(rot, 0, 0, 1);

				if (sx != 1 || sy != 1)
					adaEGL11.scale(sx, sy, 1);

				if (frameRef < 0) {
					// A negative reference names another frame: -3 draws frame 2, nested inside
					// this sprite's transform.
					drawFrameQuad(adaEGL11, -frameRef - 1);
				} else {
					drawQuad(adaEGL11, frameRef);
				}
				if (alpha != 1) {
					adaEGL11.glColor4f(colorR, colorG, colorB, colorA);
				}
				adaEGL11.popMatrix();
			}
		}
	}

	/** Draw SpriteSheet with specified frame index, x and y position. */
	public void drawFrameAt(AdaEGL11 adaEGL11, int frameIndex, int x, int y) {
		// Matrix push and pop are skipped when there is nothing to move.
		boolean tr = ((x != 0) || (y != 0));
		if (tr) {
			adaEGL11.pushMatrix();
			adaEGL11.translate(x, y, 0);
		}
		drawFrameQuad(adaEGL11, frameIndex);
		if (tr) {
			adaEGL11.popMatrix();
		}
	}

	/**
	 * Draw a given string at the given position and alignment, with character
	 * spacing.
	 */
	public void drawText(AdaEGL11 adaEGL11, String text, int space, int x,
			int y, int align) {
		if (text != null) {
			// Sheets with more than 64 frames map chars from code 32, others from 27: 'A' (65)
			// draws frame 33 or 38.
			int charDelta = (frames.length / 6 > 64) ? 32 : 27;
			int length = text.length();
			int step = getFrameWidth(0) + space;
			// Fixed-width layout with no trailing gap: 5 chars, frame width 8, space 2 give step
			// 10 and width 48.
			int width = (length * step) - space;
			int offsetX = frameOffsetX(align, width) + x;
			int offsetY = frameOffsetY(align, getFrameHeight(0)) + y;

			for (int i = 0; i < length; i++) {
				int frameIdx = text.charAt(i) - charDelta;
				// Codes outside 0..126 fall back to frame 0; drawFrameQuad skips indices past the
				// last frame.
				if (frameIdx < 0 || frameIdx > 126)
					frameIdx = 0;

				drawFrameAt(adaEGL11, frameIdx, offsetX, offsetY);
				offsetX = offsetX + step;
			}
		}
	}

	public int getQuadWidth(int frameIndex) {
		return quads[frameIndex * 4 + 2];
	}

	/** Draw SpriteSheet quad with specified index. */
	public void drawQuad(AdaEGL11 adaEGL11, int frameIndex) {

		// After release quads is null and nothing is drawn; GL objects are created on the first
		// call with the context given.
		if (quads != null) {
			if (indexBufferId == 0) {
				indexBufferId = uploadBuffer(adaEGL11, AdaEGL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
			}
			if (textureId == 0)
				uploadQuads(adaEGL11);
			adaEGL11.drawQuadrangle(textureId, vertexBufferId, texCoordBufferId,
					indexBufferId, frameIndex * 8);
		}
	}

	/** Draw SpriteSheet quad with specified index, x and y position. */
	public void drawQuadAt(AdaEGL11 adaEGL11, int frameIndex, int x, int y) {
		boolean tr = ((x != 0) || (y != 0));
		if (tr) {
			adaEGL11.pushMatrix();
			adaEGL11.translate(x, y, 0);
		}
		drawQuad(adaEGL11, frameIndex);
		if (tr) {
			adaEGL11.popMatrix();
		}
	}

	/**
	 * Draw a given number at the given position and alignment, with character
	 * spacing.
	 */
	public void drawDigits(AdaEGL11 adaEGL11, int number, int space, int x,
			int y, int align) {
		// Uses digits[0] as the count and the digits from index 2 on; frames 0..9 draw the digits
		// and frame 10 the minus sign.
		int[] digits = CommonUtil.toDigitArray(number);
		int length = digits[0];
		int step = getFrameWidth(0) + space;
		// The minus sign takes one extra step: -42 with step 10 and space 2 gives 3 * 10 - 2 = 28.
		int width = (length + (number < 0 ? 1 : 0)) * step - space;
		int offsetX = frameOffsetX(align, width) + x;
		int offsetY = frameOffsetY(align, getFrameHeight(0)) + y;

		if (number < 0) {
			drawFrameAt(adaEGL11, 10, offsetX, offsetY);
			offsetX = offsetX + step;
		}

		for (int i = 0; i < length; i++) {
			drawFrameAt(adaEGL11, digits[i + 2], offsetX, offsetY);
			offsetX = offsetX + step;
		}
	}

	/** Return true if this SpriteSheet was not used in the current frame. */
	@Override
	public boolean isEvictable() {
		// False for a sheet loaded or fetched during the current frame, true once the frame count
		// moves on.
		return lastUsed < GameApp.getFrameCount();
	}

	/** Return frame width. */
	public int getFrameWidth(int index) {
		// Field 3 of the frame rule; getFrameHeight reads field 4.
		return frames[index * 6 + 3];
	}

	/**
	 * Release the resources allocated to this <code>SpriteSheet</code>
	 */
	@Override
	public void release() {
		// Handles are only queued, since no GL context is passed here; they stay zero for a sheet
		// that was never drawn.
		bufferPool.push(new int[][] { { vertexBufferId, texCoordBufferId },
				{ textureId } });
		// With the arrays null, drawQuad, drawFrameQuad and getQuadCount treat the sheet as empty.
		quads = null;
		frames = null;
		sprites = null;
		stream = null;
		memorySize = 0;
	}

	/** Draw SpriteSheet with specified frame index, x and y position. */
	public void drawFrameFlipped(AdaEGL11 adaEGL11, int frameIndex, int x,
			int y, int flipMode) {

		// Any nonzero flipMode pushes a matrix even at (0,0); modes other than 4, 6 and 2 only
		// translate.
		boolean tr = ((x != 0) || (y != 0) || (flipMode != 0));
		if (tr) {
			adaEGL11.pushMatrix();
			adaEGL11.translate(x, y, 0);
			switch (flipMode) {
			case 4:
				// flipped around the vertical line x = x
				adaEGL11.scale(-1, 1, 1);
				break;
			case 6:
				// flipped around the horizontal line y = y
				adaEGL11.scale(1, -1, 1);
				break;
			case 2:
				// flipped around the vertical line x = x and the horizontal
				// line y = y
				adaEGL11.scale(-1, -1, 1);
				break;
			}

		}

		drawFrameQuad(adaEGL11, frameIndex);

		if (tr) {
			adaEGL11.popMatrix();
		}
	}

	/** Return frame height. */
	public int getFrameHeight(int index) {
		return frames[index * 6 + 4];
	}

	/** Return true if spriteSheet path equals input parameter. */
	@Override
	public boolean equals(Object object) {
		// Compares the stored path with the argument itself, so it is true for the path String and
		// false for another SpriteSheet with the same path.
		return this.path.equals(object);
	}

	public int getQuadCount() {
		return quads != null ? quads.length / 4 : 0;
	}
}
