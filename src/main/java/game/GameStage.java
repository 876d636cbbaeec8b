/*
 * Runs the game's top-level stage: it sets the view size, builds scenes by name and, on a
 * requested frame, either saves a PNG of the whole screen or copies the rendered frame into a
 * direct buffer that drawCapture later redraws as a sprite. requestScreenshot sets the pending
 * flag. paintFrame then changes the viewport before the frame renders and reads the pixels back
 * after it. releaseCapture drops the in-memory copy. An inner worker thread sends queued HTTP
 * notifications, and destroy stops it and closes any proxy connection.
 */
package game;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaDownloader;
import adapter.AdaEGL11;
import adapter.AdaResource;

import android.graphics.Bitmap;

import common.CommonUtil;

import engine.CommandDispatcher;
import engine.EngineException;
import engine.FontRenderer;
import engine.GameApp;
import engine.MemoryBudget;
import engine.ScriptInterpreter;
import engine.Settings;
import engine.SpriteSheet;

import game.socket.ProxyConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class GameStage extends GameApp {
	public GameStage(AdaApplication app, AdaContext context) {
		super(context);
		// Field initializers run before the constructor body, so pixelBuffer is already allocated
		// here and its full size is charged to MemoryBudget.
		MemoryBudget.allocateMemory(pixelBuffer.limit());

		this.application = app;
		// The view is clamped to at most 1024x512, to the configured screen size and to the device
		// screen; for example, ScreenW 1280 on a 1920-wide device gives viewWidth 1024.
		viewWidth = Math.min(1024, Settings.getInt("ScreenW"));
		viewHeight = Math.min(512, Settings.getInt("ScreenH"));
		int[] size = context.getScreenSize();
		viewWidth = Math.min(viewWidth, size[0]);
		viewHeight = Math.min(viewHeight, size[1]);

		Settings.setBool("HttpNotify", true);
		notifier = new HttpNotifier();
	}

	@Override
	public CommandDispatcher createScreen(String scene) {
		// "Start" points sceneScript at start.cs before building the scene, "Scene" builds the
		// same scene type with whatever sceneScript is already set, and any other name throws
		// EngineException with code 2.
		if (scene.equals("Start")) {
			Settings.setString("sceneScript", "start.cs");
			return new StartScene(this);
		} else if (scene.equals("Scene")) {
			return new StartScene(this);
		} else {
			throw new EngineException(2, "Invalid stage " + scene);
		}
	}

	@Override
	public String getStartScreen() {
		return "Start";
	}

	@Override
	public void destroy() {
		// Setting each field to null after shutting it down makes a second destroy call do
		// nothing.
		if (notifier != null) {
			notifier.stop();
			notifier = null;
		}

		if (proxy != null) {
			proxy.close();
			proxy = null;
		}
	}

	@Override
	public void paintFrame(AdaEGL11 gl) {
		// The viewport must change before super.paintFrame renders, so that the frame is drawn at
		// the size that is read back afterwards.
		if (screenshotPending) {
			if (screenshotFile != null) {
				gl.changeViewPort(Settings.getInt("ScreenW"), Settings.getInt("ScreenH"));
			} else {
				// Example: viewWidth 1024 with ScreenW 1280 gives 0.8, and drawCapture scales by
				// the inverse, 1.25, to stretch the smaller capture back over the screen.
				captureScaleX = viewWidth / (float) Settings.getInt("ScreenW");
				captureScaleY = viewHeight / (float) Settings.getInt("ScreenH");
				gl.changeViewPort(viewWidth, viewHeight);
			}
		}

		super.paintFrame(gl);
		if (screenshotPending) {
			// The flag is cleared after one frame, so only the next rendered frame is captured;
			// resetViewPort then restores the normal viewport.
			screenshotPending = false;
			if (screenshotFile != null) {
				saveScreenshot(gl, screenshotFile);
			} else {
				captureFrame(gl);
			}
			gl.resetViewPort();
		}
	}

	private void saveScreenshot(AdaEGL11 gl, String fileName) {
		int w = Settings.getInt("ScreenW");
		int h = Settings.getInt("ScreenH");
		MemoryBudget.tryReclaimMemory(0x400000);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		// Each row is w*4 bytes of RGBA and must fit in the 0x4000-byte direct buffer, which
		// allows widths of up to 4096 pixels.
		byte[] temp = new byte[w * 4];
		int[] pixels = new int[w];
		ByteBuffer buffer = ByteBuffer.allocateDirect(0x4000);

		// read the frame bottom-up, one row at a time, converting RGBA to opaque ARGB
		for (int r = 0; r < h; ++r) {
			((Buffer) buffer).clear();
			// GL rows are numbered from the bottom, so bitmap row r reads GL row h-r-1, which
			// turns the image upright.
			gl.glReadPixels(0, h - r - 1, w, 1, AdaEGL11.GL_RGBA, AdaEGL11.GL_UNSIGNED_BYTE, buffer);
			buffer.get(temp);
			for (int i = 0; i < temp.length; i += 4) {
				// Alpha is dropped and forced to opaque; bytes R=10, G=20, B=30 give 0xFF0A141E.
				int argb = 0xFF000000;
				argb |= (temp[i + 0] & 0xFF) << 16;
				argb |= (temp[i + 1] & 0xFF) << 8;
				argb |= (temp[i + 2] & 0xFF) << 0;
				pixels[i / 4] = argb;
			}
			bitmap.setPixels(pixels, 0, w, 0, r, w, 1);
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream(0x80000);
		// The PNG bytes are kept in memory and written to fileName in a single call.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		bitmap.recycle();

		AdaResource.setFileContent(fileName, bos.toByteArray(), false);
	}

	private void captureFrame(AdaEGL11 gl) {
		// The sprite's texture size comes from ceilPowerOfTwo of the view size, and each stored
		// row takes w*4 bytes even though only viewWidth*4 of them are read.
		int w = CommonUtil.ceilPowerOfTwo(viewWidth);
		int h = CommonUtil.ceilPowerOfTwo(viewHeight);

		// sprite header followed by the raw pixel rows, each row padded to the texture width
		((Buffer) pixelBuffer).position(0);
		pixelBuffer.putInt(110);
		pixelBuffer.putShort((short) 1);
		pixelBuffer.putShort((short) 1);
		pixelBuffer.putShort((short) 1);
		pixelBuffer.putShort((short) 0);
		pixelBuffer.putShort((short) 0);
		pixelBuffer.putShort((short) viewWidth);
		pixelBuffer.putShort((short) viewHeight);
		pixelBuffer.putShort((short) 0);
		pixelBuffer.putShort((short) 0);
		pixelBuffer.putShort((short) 0);
		pixelBuffer.putShort((short) viewWidth);
		pixelBuffer.putShort((short) viewHeight);
		pixelBuffer.putShort((short) 1);
		pixelBuffer.putFloat(0f);
		pixelBuffer.putFloat(0f);
		pixelBuffer.putFloat(0f);
		pixelBuffer.putFloat(1f);
		pixelBuffer.putFloat(1f);
		pixelBuffer.putFloat(0f);
		pixelBuffer.putFloat(1f);
		pixelBuffer.putInt(w);
		pixelBuffer.putInt(h);

		for (int r = 0; r < viewHeight; ++r) {
			// glReadPixels fills viewWidth*4 bytes from the current position, and the position
			// then moves a full padded row of w*4 bytes, leaving the padding unwritten. Reading
			// bottom-up puts the top screen row first in the buffer.
			int rowStart = pixelBuffer.position();
			gl.glReadPixels(0, viewHeight - r - 1, viewWidth, 1, AdaEGL11.GL_RGBA, AdaEGL11.GL_UNSIGNED_BYTE, pixelBuffer);
			((Buffer) pixelBuffer).position(rowStart + w * 4);
		}

		// The stream is built with the buffer position at the end of the data, so drawCapture must
		// reset it before each load.
		pixelStream = new PixelStream(pixelBuffer);
		pixelInput = new DataInputStream(pixelStream);
	}

	public void drawCapture(AdaEGL11 gl) {
		if (pixelStream != null) {
			gl.pushMatrix();
			gl.scale(1f / captureScaleX, 1f / captureScaleY, 1f);
			// Rewinding to the header start on every call lets the sprite be loaded again each
			// time it is drawn.
			pixelStream.reset();
			SpriteSheet.load("screenshot", pixelInput).drawFrameQuad(gl, 0);
			gl.popMatrix();
		}
	}

	public void requestScreenshot(boolean file) {
		context.skipSwap(2);
		screenshotPending = true;
		// A file request leaves any in-memory capture in place, while an in-memory request drops
		// the previous capture first.
		if (file) {
			screenshotFile = "screenshot.png";
		} else {
			releaseCapture();
			screenshotFile = null;
		}
	}

	@Override
	public boolean shouldKeepAlive() {
		return true;
	}

	public void releaseCapture() {
		SpriteSheet.unload("screenshot");
		pixelInput = null;
		pixelStream = null;
	}

	@Override
	public void initEGL(AdaEGL11 gl) {
		// The counters are drawn only in Debug mode and are skipped while a screenshot is pending.
		// Each number sits 18 pixels below the previous one at x 2, with a 36-pixel gap before the
		// sprite-cache count.
		if (Settings.getBool("Debug") && !screenshotPending) {
			gl.setDefaultProgram();
			gl.glBlendFunc(AdaEGL11.GL_SRC_ALPHA, AdaEGL11.GL_ONE_MINUS_SRC_ALPHA);
			gl.loadIdentity();
			gl.stopMask();
			FontRenderer font = FontRenderer.getInstance();
			if (font != null) {
				font.setStyle(0x12, 1, 0, 0);
				font.drawNumber(gl, ScriptInterpreter.getStepCount(), 2, 108, 0);
				int[] runInfo = context.getRunInfo();
				font.drawNumber(gl, runInfo[0], 2, 126, 0);
				font.drawNumber(gl, runInfo[1], 2, 144, 0);
				font.drawNumber(gl, runInfo[2], 2, 162, 0);
				font.drawNumber(gl, SpriteSheet.cachedCount(), 2, 198, 0);
				font.drawNumber(gl, MemoryBudget.getMemoryBudget(), 2, 216, 0);
			}
		}
	}

	/**
	 * Worker thread, started by its constructor, that takes URLs from a FIFO queue one at a time
	 * and requests each one; stop and enqueue notify the queue's monitor so that a waiting run
	 * loop wakes up.
	 */
	class HttpNotifier implements Runnable {
		private LinkedList<String> queue;
		private boolean running;
		private Thread thread;

		private void notifyUrl(String s) {
			AdaDownloader adaDownloader = new AdaDownloader(s);
			// The size request makes the HTTP request; it is answered before the downloader closes.
			try {
				// Polls every 10 ms while the size request is still in progress; an interrupt ends
				// the wait early, and the downloader is closed either way.
				while (adaDownloader.getContentSize() == AdaDownloader.State_Doing) {
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
			}
			adaDownloader.close();
			System.out.println("notify ok " + s);
		}

		public HttpNotifier() {
			this.queue = new LinkedList<String>();
			this.running = true;
			this.thread = new Thread(this);
			thread.start();
		}

		public void stop() {
			synchronized (queue) {
				running = false;
				queue.notify();
			}
		}

		public void enqueue(String url) {
			synchronized (queue) {
				queue.addLast(url);
				queue.notify();
			}
		}

		@Override
		public void run() {
			System.out.println("httpNotify start");
			while (running) {
				String url = null;
				try {
					synchronized (queue) {
						if (queue.size() > 0) {
							url = queue.removeFirst();
						} else if (running) {
							queue.wait();
						}
					}
				} catch (Exception e) {
				}
				// The request runs outside the lock, so enqueue is not held up by a slow download.
				if (url != null) {
					notifyUrl(url);
				}
			}
			System.out.println("httpNotify stop");
		}
	}

	private boolean screenshotPending;
	/**
	 * Null means the pending capture goes to pixelBuffer rather than to a file.
	 */
	private String screenshotFile;
	private PixelStream pixelStream;
	private DataInputStream pixelInput;
	/**
	 * Direct buffer reused by every in-memory capture; it holds the sprite header followed by all
	 * the padded rows.
	 */
	private ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(2098176);
	private int viewWidth, viewHeight;
	/**
	 * Ratio of view size to configured screen size, set when an in-memory capture is taken.
	 */
	private float captureScaleX, captureScaleY;
	public AdaApplication application;
	public HttpNotifier notifier;
	public ProxyConnection proxy;
}
