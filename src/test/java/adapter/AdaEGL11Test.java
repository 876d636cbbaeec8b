/*
 * Runs AdaEGL11 under Robolectric on an 800x480 surface. The tests check the model-view stack, the
 * orthographic and perspective transforms, and the stored colour by mapping points through the
 * returned matrices with apply. The mask test installs RecordingGLES20 as a shadow of GLES20, so
 * the calls it implements are logged as strings in the order they are made.
 */
package adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AdaEGL11Test {

	private static float[] apply(float[] matrix, float x, float y) {
		float[] point = new float[4];
		Matrix.multiplyMV(point, 0, matrix, 0, new float[] { x, y, 0, 1 }, 0);
		// Dividing by w turns the homogeneous result into 2D. The orthographic matrix leaves w at
		// 1, and the perspective one needs the divide.
		return new float[] { point[0] / point[3], point[1] / point[3] };
	}

	@Test
	public void transformsComposeIntoTheMatrixSentWithADraw() {
		AdaEGL11 gl = new AdaEGL11(800, 480);
		gl.translate(10, 20, 0);
		gl.pushMatrix();
		gl.scale(2, 2, 1);
		gl.rotate(90, 0, 0, 1);
		// The rotation acts first, so (1,0) turns to (0,1), scales to (0,2) and is translated to
		// (10,22).
		assertArrayEquals(new float[] { 10, 22 }, apply(gl.getWorldMatrix(), 1, 0), 0.0001f);
		// The pixel grid maps to clip space with y down: (400, 240) is the centre.
		assertArrayEquals(new float[] { 10 / 400f - 1, 1 - 22 / 240f }, apply(gl.sendState(0), 1, 0), 0.0001f);
		// The first pop returns to depth 0 and the second is ignored, leaving translate(10,20),
		// which maps (1,0) to (11,20).
		gl.popMatrix();
		gl.popMatrix();
		assertArrayEquals(new float[] { 11, 20 }, apply(gl.getWorldMatrix(), 1, 0), 0.0001f);
		// Forty pushes pass the initial 16 slots, so the stack grows from 16 to 32 to 64 while
		// every copy keeps the translation. Adding (1,1) then maps the origin to (11,21).
		for (int i = 0; i < 40; i++) {
			gl.pushMatrix();
		}
		gl.translate(1, 1, 0);
		assertArrayEquals(new float[] { 11, 21 }, apply(gl.getWorldMatrix(), 0, 0), 0.0001f);
	}

	@Test
	public void perspectiveKeepsThePixelGridAtDepthZero() {
		AdaEGL11 gl = new AdaEGL11(800, 480);
		gl.setPerspectiveAngle(60);
		// With a 60-degree angle the grid's corners still land on the clip-space corners, top-left
		// at (-1,1).
		assertArrayEquals(new float[] { -1, 1 }, apply(gl.sendState(0), 0, 0), 0.0001f);
		assertArrayEquals(new float[] { 1, -1 }, apply(gl.sendState(0), 800, 480), 0.0001f);
		// The camera sits at -distance on z, where distance is 240 / tan(30°) ≈ 415.69.
		assertEquals(-415.69f, gl.getCameraMatrix()[14], 0.01f);
	}

	@Test
	public void colourIsStoredAndReadBack() {
		AdaEGL11 gl = new AdaEGL11(800, 480);
		// The constructor sets the colour to opaque white.
		assertArrayEquals(new float[] { 1, 1, 1, 1 }, gl.getColor(), 0);
		gl.glColor4f(0.5f, 0.25f, 0, 0.75f);
		assertArrayEquals(new float[] { 0.5f, 0.25f, 0, 0.75f }, gl.getColor(), 0);
	}

	/** Records the stencil and colour-mask state that AdaEGL11 sets. */
	@Implements(GLES20.class)
	public static class RecordingGLES20 {
		/**
		 * The list is static and shared across calls, so the test clears it after construction,
		 * because the constructor's own glEnable(GL_BLEND) would otherwise be logged.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected static void glEnable(int cap) {
			calls.add("enable " + cap);
		}

		@Implementation
		protected static void glDisable(int cap) {
			calls.add("disable " + cap);
		}

		@Implementation
		protected static void glStencilFunc(int func, int ref, int mask) {
			// Only the function is logged, and ref and mask are not checked.
			calls.add("stencil " + func);
		}

		@Implementation
		protected static void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
			// Only the red flag is logged, and it stands for all four channels.
			calls.add("colours " + red);
		}
	}

	@Test
	@Config(shadows = RecordingGLES20.class)
	public void masksSetAndClearTheStencil() {
		AdaEGL11 gl = new AdaEGL11(800, 480);
		RecordingGLES20.calls.clear();
		gl.defineMask();
		// glClear and glStencilOp are not shadowed, so they are not recorded, and the expected
		// list holds only three entries.
		assertEquals(List.of("enable " + GLES20.GL_STENCIL_TEST, "stencil " + GLES20.GL_ALWAYS, "colours false"),
				RecordingGLES20.calls);
		RecordingGLES20.calls.clear();
		gl.startMask();
		assertEquals(List.of("colours true", "stencil " + GLES20.GL_EQUAL), RecordingGLES20.calls);
		RecordingGLES20.calls.clear();
		gl.stopMask();
		assertEquals(List.of("disable " + GLES20.GL_STENCIL_TEST), RecordingGLES20.calls);
	}
}
