/*
 * Bridges the platform's callbacks to the engine: the constructor runs "edition.cs", derives the
 * scale from the screen size to a capped logical size, starts the subsystems, loads key maps and
 * calls initGame. Screens form a stack: setScreen either pushes or releases the current screen,
 * popScreen restores the last pushed one, and clearScreens drops them all. updateFrame advances
 * input and pumps the scripts once per tick, and paintFrame draws the render queue scaled to the
 * screen. Input handlers are gated by the enable flags, and painting and updating stop once paused
 * or exit is set.
 */
package engine;

import adapter.AdaContext;
import adapter.AdaEGL11;
import adapter.AdaManager;
import adapter.AdaResource;
import common.LinkedDeque;
import common.ObjectList;
import engine.detail.ScriptValue;
import extend.Button2;

import java.util.Enumeration;

public abstract class GameApp implements AdaManager {

	/**
	 * Static, so it is shared by all instances; it rises once per updateFrame pass that is not
	 * skipped.
	 */
	private static int frameCount = 0;

	private CommandDispatcher currentScreen;
	private boolean exitRequested;
	private boolean paused;
	private long startTime;
	private int[] gravity = new int[3];
	private boolean keysEnabled = true;
	private boolean pointerEnabled = true;
	private LinkedDeque screenStack = new LinkedDeque();
	/**
	 * One reused buffer: each scalePoint call overwrites the array returned by the previous call,
	 * and only the first two slots are used.
	 */
	private int[] scaledPoint = new int[4];
	protected AdaContext context;
	private CommandDispatcher rootScreen;
	protected float scaleX;
	protected float scaleY;

	public GameApp(AdaContext context) {
		super();
		this.context = context;
		rootScreen = new CommandDispatcher(this);
		AdaResource.useUpdate(true);
		runScript("edition.cs");
		int[] screenSize = context.getScreenSize();
		float screenW = screenSize[0];
		float screenH = screenSize[1];
		float designW = Settings.getInt("ScreenW");
		float designH = Settings.getInt("ScreenH");
		// Fit the design size to the screen, capping the logical size at 854x600
		if (screenW / screenH > designW / designH) {
			scaleY = screenH / designH;
			float scaledW = screenW / scaleY;
			if (scaledW > 854.0f) {
				scaleX = screenW / 854.0f;
				scaledW = 854.0f;
			} else {
				scaleX = scaleY;
			}
			Settings.setInt("ScreenW", (int) scaledW);
		} else {
			// Example: a 600x1000 screen with an 800x600 design takes this branch; scaleX = 0.75
			// and scaledH = 1333 > 600, so scaleY = 1000/600 ≈ 1.667 and ScreenH becomes 600.
			scaleX = screenW / designW;
			float scaledH = screenH / scaleX;
			if (scaledH > 600.0f) {
				scaleY = screenH / 600.0f;
				scaledH = 600.0f;
			} else {
				scaleY = scaleX;
			}
			Settings.setInt("ScreenH", (int) (scaledH));
		}
		ScriptInterpreter.pumpAll();
		MemoryBudget.initMemoryBudget();
		SpriteSheet.initialize();
		Music.init();

		loadKeyMappings();
		initGame();
	}

	private void handleKey(int keyCode, boolean pressed) {
		int index;
		// Digits 48..57 map to indices 10..19, so '5' (53) gives 15; '*' maps to 20 and '#' to 21.
		// A keyCodeToIndex result of 0 means unmapped, and the key is ignored.
		if (keyCode >= 48 && keyCode <= 57) {
			index = keyCode + 10 - 48;
		} else if (keyCode == 35) {
			index = 21;
		} else if (keyCode == 42) {
			index = 20;
		} else {
			index = KeyState.keyCodeToIndex(keyCode);
			if (index == 0) {
				return;
			}
		}
		KeyState.setKeyState(index, pressed);
		// When the index also maps to an action, that action index takes the same pressed state.
		int action = KeyState.softKeyToAction(index);
		if (action != 0) {
			KeyState.setKeyState(action, pressed);
		}

	}

	private int[] scalePoint(int x, int y) {
		// Converts screen pixels to logical coordinates, truncating: x = 300 with scaleX 1.5 gives
		// 200.
		if (scaleX != 1.0f || scaleY != 1.0f) {
			x = (int) (x / scaleX);
			y = (int) (y / scaleY);
		}
		scaledPoint[0] = x;
		scaledPoint[1] = y;
		return scaledPoint;
	}

	private void loadKeyMappings() {
		int j = 0;
		// Both arrays hold ScriptValue numbers. Each Settings entry is removed once read, and the
		// two int arrays are passed together to setKeyMaps.
		ObjectList keyValues = Settings.getHolder("KeyArray").getArray();
		int[] keyArray = new int[keyValues.size()];
		for (int i = 0; i < keyArray.length; i++) {
			keyArray[i] = ((ScriptValue) keyValues.get(i)).getNumber();
		}
		Settings.remove("KeyArray");
		ObjectList actValues = Settings.getHolder("ActArray").getArray();
		int[] actArray = new int[actValues.size()];
		for (; j < actArray.length; j++) {
			actArray[j] = ((ScriptValue) actValues.get(j)).getNumber();
		}
		Settings.remove("ActArray");
		KeyState.setKeyMaps(keyArray, actArray);
	}

	public static void incrementFrame() {
		frameCount = frameCount + 1;
	}

	private void runScript(String scriptPath) {
		// Runs synchronously: the script is loaded, "Main_0" is called with no arguments, and the
		// interpreter is disposed before returning.
		ScriptInterpreter interpreter = ScriptInterpreter.create(rootScreen, 0, 0, 0, true);
		interpreter.load(scriptPath);
		interpreter.call("Main_0", (ScriptValue[]) null);
		interpreter.dispose();
	}

	public static int getFrameCount() {
		return frameCount;
	}

	private void resetInput() {
		KeyState.resetKeys();
		Touch.resetState();
	}

	public abstract CommandDispatcher createScreen(String name);

	public abstract String getStartScreen();

	public void setScreen(String name, boolean remember) {
		// With no current screen, nothing is pushed or released. With remember, the old screen
		// stays on the stack for popScreen; otherwise its runtime is released.
		if (currentScreen != null) {
			if (remember) {
				screenStack.addLast(currentScreen);
				currentScreen.startRuntime();
			} else {
				currentScreen.releaseRuntime();
			}
		}
		currentScreen = createScreen(name);
	}

	public String getProperty(String name) {
		return (String) context.getProperty(name);
	}

	public void initEGL(AdaEGL11 gl) {
		return;
	}

	public void clearScreens(boolean cleanCurrent) {
		// Drains the stack oldest first and releases every screen; the current screen survives
		// unless cleanCurrent is set.
		ObjectList active = new ObjectList();
		while (screenStack.size() > 0) {
			active.add(screenStack.removeFirst());
		}
		if (cleanCurrent && currentScreen != null) {
			active.add(currentScreen);
			currentScreen = null;
		}
		for (int i = 0; i < active.size(); i++) {
			CommandDispatcher screen = (CommandDispatcher) active.get(i);
			screen.releaseRuntime();
		}
	}

	public abstract boolean shouldKeepAlive();

	public void setKeysEnabled(boolean enabled) {
		keysEnabled = enabled;
		// Changing the flag clears key and touch state, as does setPointerEnabled.
		resetInput();
	}

	public boolean openPlatformUrl(String url) {
		return context.platformRequest(url);
	}

	public void setPointerEnabled(boolean enabled) {
		pointerEnabled = enabled;
		resetInput();
	}

	@Override
	public void destroyEGL(AdaEGL11 gl) {
		RenderQueue.resetQueue();
		SpriteSheet.releaseAll(gl);
		FontRenderer.clearTexture(gl);
	}

	public void initGame() {
		startTime = System.currentTimeMillis();
		clearScreens(true);
		// Despite its name, keep collects the global names to remove: empty names and any whose
		// first char is above 'Z', so "score" goes and "Level" stays. Removal waits until the
		// enumeration has finished.
		Enumeration keys = ScriptInterpreter.globals.keys();
		ObjectList keep = new ObjectList();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.length() < 1 || key.charAt(0) > 'Z') {
				keep.add(key);
			}
		}
		for (int i = 0; i < keep.size(); i++) {
			String key = (String) keep.get(i);
			ScriptInterpreter.removeGlobal(key);
		}
		runScript("config.cs");
		setScreen(getStartScreen(), false);
	}

	public void popScreen() {
		// An empty stack means there is no screen to return to, so destroy() is called instead.
		if (screenStack.size() < 1) {
			destroy();
			return;
		}
		if (currentScreen != null) {
			currentScreen.releaseRuntime();
		}
		CommandDispatcher screen = (CommandDispatcher) screenStack.removeLast();
		screen.resumeRuntime();
		currentScreen = screen;
		context.skipPaint(2);
	}

	@Override
	public int getFramePerSecond() {
		return Settings.getInt("FramesPerSecond");
	}

	@Override
	public void gravityChanged(float x, float y, float z) {
		// Stored as truncated tenths: 9.81 becomes 98.
		gravity[0] = (int) (x * 10.0f);
		gravity[1] = (int) (y * 10.0f);
		gravity[2] = (int) (z * 10.0f);
	}

	public CommandDispatcher getCurrentScreen() {
		return currentScreen;
	}

	@Override
	public void hideNotify() {
		// A keep-alive app only mutes music and keeps updating while paused; otherwise music is
		// paused and updateFrame stops as well.
		if (shouldKeepAlive()) {
			Music.setMuted(true);
		} else {
			Music.pauseAll();
		}
		resetInput();
		RenderQueue.resetQueue();
		paused = true;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public void exit() {
		context.exitApplication();
		// Once set, both updateFrame and paintFrame do nothing.
		exitRequested = true;
	}

	@Override
	public void keyPressed(int key) {
		if (keysEnabled) {
			handleKey(key, true);
		}
	}

	@Override
	public void keyReleased(int key) {
		if (keysEnabled) {
			handleKey(key, false);
		}
	}

	public int getGravityX() {
		return gravity[0];
	}

	public int getGravityY() {
		return gravity[1];
	}

	public int getGravityZ() {
		return gravity[2];
	}

	@Override
	public void paintFrame(AdaEGL11 gl) {
		if (!exitRequested && !paused) {
			// GL state is reset every frame before the queue is drawn, and the scale lets the
			// queue draw in logical coordinates.
			gl.setPerspectiveAngle(0.0f);
			gl.setDefaultProgram();
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			gl.glClear(AdaEGL11.GL_COLOR_BUFFER_BIT | AdaEGL11.GL_STENCIL_BUFFER_BIT);
			gl.glBlendFunc(AdaEGL11.GL_SRC_ALPHA, AdaEGL11.GL_ONE_MINUS_SRC_ALPHA);
			gl.glDisable(AdaEGL11.GL_STENCIL_TEST);
			gl.glColorMask(true, true, true, true);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			gl.loadIdentity();
			SpriteSheet.releaseTextures(gl);
			if (scaleX != 1.0f || scaleY != 1.0f) {
				gl.scale(scaleX, scaleY, 1.0f);
			}
			// A render failure is printed and swallowed, so the frame still finishes and initEGL,
			// a no-op here, still runs.
			try {
				RenderQueue.renderAll(gl);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			initEGL(gl);
		}
	}

	@Override
	public void pointerDragged(int x, int y) {
		if (pointerEnabled) {
			int[] point = scalePoint(x, y);
			x = point[0];
			y = point[1];
			Touch.moveTo(x, y);
		}
	}

	@Override
	public void pointerPressed(int x, int y) {
		if (pointerEnabled) {
			int[] point = scalePoint(x, y);
			x = point[0];
			y = point[1];
			Touch.update(x, y, true);
		}
	}

	@Override
	public void pointerReleased(int x, int y) {
		if (pointerEnabled) {
			int[] point = scalePoint(x, y);
			x = point[0];
			y = point[1];
			Touch.update(x, y, false);
		}
	}

	@Override
	public void showNotify() {
		if (shouldKeepAlive()) {
			Music.setMuted(false);
		} else {
			Music.resumeAll();
		}
		resetInput();
		RenderQueue.resetQueue();
		paused = false;
	}

	@Override
	public void updateFrame() {
		// Hold counts advance and touch state resets before the scripts are pumped; the clearing
		// steps after the try run only when the pump succeeds.
		if (!exitRequested && (!paused || shouldKeepAlive())) {
			KeyState.advanceHoldCounts();
			Touch.reset();
			try {
				incrementFrame();
				RenderQueue.resetQueue();
				ScriptInterpreter.pumpAll();
			} catch (Exception ex) {
				ex.printStackTrace();
				// The interpreter's call log is written one entry per CRLF line, followed by the
				// exception text, and rethrown as EngineException code 4.
				StringBuffer message = new StringBuffer("Call function stack :").append("\r\n");
				ObjectList log = ScriptInterpreter.getLog();
				for (int i = 0; i < log.size(); i++) {
					message.append(log.get(i)).append("\r\n");
				}
				message.append(ex.toString());
				throw new EngineException(4, message.toString());
			}
			Touch.clearPrevious();
			KeyState.clearLatched();
			Button2.updateFocus();
		}
	}
}
