package adapter;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.InputStream;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * GL ES 2.0 drawing in 2D logical coordinates (origin top-left, y down). The transform sent with
 * a draw is projection x camera x the top of the model-view stack; the colour goes with it as a
 * uniform.
 */
public class AdaEGL11 extends GLES20 {

	private static final String VERTEX = "uniform mat4 u_matrix;attribute vec4 a_position;attribute vec2 a_texcoord;"
			+ "varying vec2 v_texcoord;void main(){gl_Position=u_matrix*a_position;v_texcoord=a_texcoord;}";
	private static final String TEXTURED = "precision mediump float;uniform vec4 u_color;uniform sampler2D u_texture;"
			+ "varying vec2 v_texcoord;void main(){gl_FragColor=texture2D(u_texture,v_texcoord)*u_color;}";
	private static final String SHAPE = "precision mediump float;uniform vec4 u_color;void main(){gl_FragColor=u_color;}";

	/** Program ids by name; "default" and "shape" are built in, other names are scripts' fragment shaders. */
	private static final HashMap<String, Integer> programs = new HashMap<String, Integer>();
	private static final ArrayList<String> registered = new ArrayList<String>();
	/** Uniform locations of each program: matrix, colour, texture; -1 where there is none. */
	private static final HashMap<Integer, int[]> uniforms = new HashMap<Integer, int[]>();
	private static final int[] NO_UNIFORMS = { -1, -1, -1 };
	private static int defaultProgram;
	private static int shapeProgram;

	/** The surface's current wrapper, for the static draw call. */
	private static AdaEGL11 current;

	private final int width;
	private final int height;
	private final float[] projection = new float[16];
	private final float[] camera = new float[16];
	private final float[] mvp = new float[16];
	private final float[] temp = new float[16];
	private float[][] stack = new float[16][16];
	private int depth;
	private final float[] color = new float[4];
	private int program;
	private int lastProgram;

	public AdaEGL11(int width, int height) {
		this.width = width;
		this.height = height;
		current = this;
		glViewport(0, 0, width, height);
		setPerspectiveAngle(0);
		loadIdentity();
		glColor4f(1, 1, 1, 1);
		glEnable(GL_BLEND);
	}

	public static void registerProgram(String name) {
		if (!registered.contains(name)) {
			registered.add(name);
		}
	}

	/** Compiles the built-in programs and every registered one; a second call does nothing. */
	public static void loadProgram() {
		if (programs.isEmpty()) {
			defaultProgram = createProgram(TEXTURED);
			shapeProgram = createProgram(SHAPE);
			programs.put("default", defaultProgram);
			programs.put("shape", shapeProgram);
		}
		for (String name : registered) {
			if (!programs.containsKey(name)) {
				try {
					InputStream in = AdaResource.getResourceContent(name);
					byte[] source = new byte[in.available()];
					in.read(source);
					in.close();
					programs.put(name, createProgram(new String(source, "UTF-8")));
				} catch (Exception e) {
					System.err.println("Don't load program " + name);
				}
			}
		}
	}

	public static void freeProgram() {
		for (Integer id : programs.values()) {
			glDeleteProgram(id);
		}
		programs.clear();
		uniforms.clear();
		defaultProgram = 0;
		shapeProgram = 0;
	}

	private static int createProgram(String fragment) {
		int id = glCreateProgram();
		glAttachShader(id, createShader(GL_VERTEX_SHADER, VERTEX));
		glAttachShader(id, createShader(GL_FRAGMENT_SHADER, fragment));
		glBindAttribLocation(id, 0, "a_position");
		glBindAttribLocation(id, 1, "a_texcoord");
		glLinkProgram(id);
		uniforms.put(id, new int[] { glGetUniformLocation(id, "u_matrix"), glGetUniformLocation(id, "u_color"),
				glGetUniformLocation(id, "u_texture") });
		return id;
	}

	private static int createShader(int type, String source) {
		int id = glCreateShader(type);
		glShaderSource(id, source);
		glCompileShader(id);
		return id;
	}

	public boolean isBufferRender() {
		return false;
	}

	public void setDefaultProgram() {
		setProgram("default");
	}

	/** An unknown name selects the default program. */
	public void setProgram(String name) {
		Integer id = programs.get(name);
		if (id == null) {
			id = programs.get("default");
		}
		lastProgram = program;
		program = id == null ? 0 : id;
		glUseProgram(program);
	}

	public void setLastProgram() {
		program = lastProgram;
		glUseProgram(program);
	}

	/** 0 gives the orthographic pixel grid; another angle a perspective whose z = 0 plane is that grid. */
	public void setPerspectiveAngle(float angle) {
		Matrix.setIdentityM(camera, 0);
		if (angle == 0) {
			Matrix.orthoM(projection, 0, 0, width, height, 0, -1000, 1000);
		} else {
			float distance = (float) (height / 2 / Math.tan(Math.toRadians(angle) / 2));
			Matrix.perspectiveM(projection, 0, angle, width / (float) height, 1, distance * 10);
			Matrix.translateM(camera, 0, 0, 0, -distance);
			Matrix.scaleM(camera, 0, 1, -1, 1);
			Matrix.translateM(camera, 0, -width / 2f, -height / 2f, 0);
		}
	}

	public float[] getCameraMatrix() {
		return camera;
	}

	public void changeViewPort(int width, int height) {
		glViewport(0, 0, width, height);
	}

	public void resetViewPort() {
		glViewport(0, 0, width, height);
	}

	public void loadIdentity() {
		Matrix.setIdentityM(stack[depth], 0);
	}

	public void translate(float x, float y, float z) {
		Matrix.translateM(stack[depth], 0, x, y, z);
	}

	public void rotate(float angle, float x, float y, float z) {
		Matrix.rotateM(stack[depth], 0, angle, x, y, z);
	}

	public void scale(float x, float y, float z) {
		Matrix.scaleM(stack[depth], 0, x, y, z);
	}

	public void pushMatrix() {
		if (depth + 1 == stack.length) {
			float[][] grown = new float[stack.length * 2][16];
			System.arraycopy(stack, 0, grown, 0, stack.length);
			stack = grown;
		}
		System.arraycopy(stack[depth], 0, stack[++depth], 0, 16);
	}

	/** A pop on an empty stack is ignored. */
	public void popMatrix() {
		if (depth > 0) {
			depth--;
		}
	}

	public float[] getWorldMatrix() {
		return stack[depth];
	}

	public void setWorldMatrix(float[] matrix) {
		System.arraycopy(matrix, 0, stack[depth], 0, 16);
	}

	public void glColor4f(float r, float g, float b, float a) {
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
	}

	public float[] getColor() {
		return color;
	}

	/** Following draws write 1 into the stencil only. */
	public void defineMask() {
		glEnable(GL_STENCIL_TEST);
		glClear(GL_STENCIL_BUFFER_BIT);
		glStencilFunc(GL_ALWAYS, 1, 1);
		glStencilOp(GL_REPLACE, GL_REPLACE, GL_REPLACE);
		glColorMask(false, false, false, false);
	}

	/** Following draws show only where the mask was drawn. */
	public void startMask() {
		glColorMask(true, true, true, true);
		glStencilFunc(GL_EQUAL, 1, 1);
		glStencilOp(GL_KEEP, GL_KEEP, GL_KEEP);
	}

	public void stopMask() {
		glDisable(GL_STENCIL_TEST);
	}

	/** Positions from client memory for the next glDrawArrays, drawn in the colour alone. */
	public void bufferPositionData(int size, int type, Buffer data) {
		glBindBuffer(GL_ARRAY_BUFFER, 0);
		glEnableVertexAttribArray(0);
		glDisableVertexAttribArray(1);
		glVertexAttribPointer(0, size, type, false, 0, data);
	}

	/** The matrix and colour of the current wrapper go with the draw. */
	public static void glDrawArrays(int mode, int first, int count) {
		AdaEGL11 gl = current;
		int program = gl.program == defaultProgram ? shapeProgram : gl.program;
		glUseProgram(program);
		gl.sendState(program);
		GLES20.glDrawArrays(mode, first, count);
		glUseProgram(gl.program);
	}

	/** A textured quad: 2 shorts a vertex from vbo, 2 floats from tbo, 4 indices at a byte offset in ibo. */
	public void drawQuadrangle(int texture, int vbo, int tbo, int ibo, int offset) {
		sendState(program);
		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_2D, texture);
		glUniform1i(locations(program)[2], 0);
		glEnableVertexAttribArray(0);
		glEnableVertexAttribArray(1);
		glBindBuffer(GL_ARRAY_BUFFER, vbo);
		glVertexAttribPointer(0, 2, GL_SHORT, false, 0, 0);
		glBindBuffer(GL_ARRAY_BUFFER, tbo);
		glVertexAttribPointer(1, 2, GL_FLOAT, false, 0, 0);
		glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ibo);
		glDrawElements(GL_TRIANGLE_FAN, 4, GL_UNSIGNED_SHORT, offset);
		glBindBuffer(GL_ARRAY_BUFFER, 0);
		glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	/** Returns projection x camera x model-view, as sent to the shader. */
	float[] sendState(int program) {
		Matrix.multiplyMM(temp, 0, projection, 0, camera, 0);
		Matrix.multiplyMM(mvp, 0, temp, 0, stack[depth], 0);
		int[] at = locations(program);
		glUniformMatrix4fv(at[0], 1, false, mvp, 0);
		glUniform4fv(at[1], 1, color, 0);
		return mvp;
	}

	private static int[] locations(int program) {
		int[] at = uniforms.get(program);
		return at == null ? NO_UNIFORMS : at;
	}
}
