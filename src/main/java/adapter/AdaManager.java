package adapter;

/**
 * The game as AdaContext drives it: frames, painting, input and visibility.
 */
public interface AdaManager {
	void destroy();

	void destroyEGL(AdaEGL11 gl);

	int getFramePerSecond();

	void gravityChanged(float x, float y, float z);

	void hideNotify();

	void showNotify();

	void keyPressed(int keyCode);

	void keyReleased(int keyCode);

	void paintFrame(AdaEGL11 gl);

	void pointerPressed(int x, int y);

	void pointerReleased(int x, int y);

	void pointerDragged(int x, int y);

	void updateFrame();
}
