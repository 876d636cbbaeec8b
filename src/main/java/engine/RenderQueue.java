package engine;

import adapter.AdaEGL11;

import common.CommonUtil;
import common.ObjectList;

import engine.detail.Color;
import engine.detail.DrawCommand;

import extend.Button2;
import extend.TextLayout;
import extend.Transform;

/**
 * 渲染队列核心类。
@desc<br>该类的所有接口并不是立刻执行，而是把渲染命令放入队列内，
在刷新屏幕时，所有渲染命令才会被依次执行。
此外，它通过Layer机制提供了分层渲染功能，使开发者能够灵活地调整渲染顺序。
 */
public final class RenderQueue {

	/**
	 * Next free slot in commandPool. resetQueue rewinds it to 0, so one frame can queue at most
	 * 2048 commands.
	 */
	private static int poolIndex;

	private static boolean[] layerVisible;

	private static int currentLayer;

	/**
	 * Stack depth during renderAll only. It moves in step with GL push/pop, so currentMatrix
	 * follows the GL transform.
	 */
	private static int matrixDepth;

	/**
	 * Index 0 plus layers 1..32. setLayer never selects 0, but renderAll still draws it first.
	 */
	private static ObjectList[] layers = new ObjectList[33];

	private static DrawCommand[] commandPool;

	public static Color currentColor;

	public static float globalAlpha;

	private static Transform[] matrixStack;

	public static Transform currentMatrix;

	static {
		layerVisible = new boolean[33];
		for (int i = 0; i < layers.length; i++) {
			layers[i] = new ObjectList();
			layerVisible[i] = true;
		}
		currentLayer = 1;
		commandPool = new DrawCommand[2048];
		for (int i = 0; i < commandPool.length; i++) {
			commandPool[i] = new DrawCommand();
		}
		// Charges the pool to MemoryBudget: 2048 * (4 * 15) = 122880 bytes. While the budget is
		// still negative, this only lowers it further.
		MemoryBudget.allocateMemory(commandPool.length * (4 * 15));
		currentColor = new Color();
		globalAlpha = 1f;
		matrixStack = new Transform[16];
		for (int i = 0; i < matrixStack.length; i++) {
			matrixStack[i] = new Transform();
		}
		currentMatrix = new Transform();
	}

	/**
	 * Every queue method takes the next pooled DrawCommand, overwrites only the fields its opcode
	 * reads, and appends it to the current layer. Nothing is drawn until renderAll.
	 */
	public static void queuePushMatrix() {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 21;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	/**
	 * Only layers 1..32 are accepted. Later commands go to this layer until it is changed or
	 * resetQueue runs.
	 */
	public static void setLayer(int p_layer) {
		if (p_layer < 1 || p_layer > 32) {
			throw new IllegalArgumentException();
		}
		RenderQueue.currentLayer = p_layer;
	}

	public static void queueColorRgb(int p_r, int p_g, int p_b) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 27;
		v_command.arg1 = 3;
		v_command.arg2 = p_r;
		v_command.arg3 = p_g;
		v_command.arg4 = p_b;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueShapeMask(int p_x, int p_y, int p_w, int p_h) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 5;
		v_command.arg1 = p_x;
		v_command.arg2 = p_y;
		v_command.arg3 = p_w;
		v_command.arg4 = p_h;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	/**
	 * There is no range check here. Index 0 is the layer that setLayer never selects.
	 */
	public static void setLayerVisible(int p_layer, boolean p_visible) {
		RenderQueue.layerVisible[p_layer] = p_visible;
	}

	/**
	 * Layers replay in index order, so a higher layer paints over lower ones; within a layer,
	 * commands run in queue order. A hidden layer is skipped but keeps its commands until
	 * resetQueue.
	 */
	public static void renderAll(AdaEGL11 p_gl) {
		DrawCommand v_command;
		for (int i1 = 0; i1 < RenderQueue.layers.length; i1++) {
			ObjectList v_layer = RenderQueue.layers[i1];
			boolean v_visible = layerVisible[i1];
			if (v_visible) {
				Color v_gradient;
				for (int i = 0; i < v_layer.size(); i++) {
					v_command = (DrawCommand) v_layer.get(i);
					switch (v_command.opcode) {
					case 0:
						v_gradient = Settings.getSlot(v_command.arg1);
						p_gl.glClearColor(v_gradient.red, v_gradient.green, v_gradient.blue, 1.0f);
						// 16384 is GL_COLOR_BUFFER_BIT. The clear uses the slot color at full
						// alpha.
						p_gl.glClear(16384);
						break;
					case 2:
						p_gl.defineMask();
						break;
					case 3:
						p_gl.startMask();
						break;
					case 4:
						p_gl.stopMask();
						break;
					case 5:
						// A negative width or height turns a shape mask into a mask stop.
						if (v_command.arg3 >= 0 && v_command.arg4 >= 0) {
							p_gl.setProgram("shape");
							p_gl.defineMask();
							SpriteSheet.drawRect(p_gl, v_command.arg1, v_command.arg2, v_command.arg3, v_command.arg4,
									6);
							p_gl.startMask();
							p_gl.setLastProgram();
						} else {
							p_gl.stopMask();
						}
						break;
					case 6:
						if (v_command.arg1 == 0) {
							// Normal alpha blending (GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA). The
							// other branch adds source onto destination with GL_ONE.
							p_gl.glBlendFunc(770, 771);
						} else {
							p_gl.glBlendFunc(770, 1);
						}
						break;
					case 10:
						SpriteSheet.drawRect(p_gl, v_command.arg1, v_command.arg2, v_command.arg3, v_command.arg4, 2);
						break;
					case 11:
						SpriteSheet.drawCircle(p_gl, v_command.arg1, v_command.arg2, v_command.arg3, 2);
						break;
					case 12:
						SpriteSheet.drawLine(p_gl, v_command.arg1, v_command.arg2, v_command.arg3, v_command.arg4);
						break;
					case 15:
						SpriteSheet.drawRect(p_gl, v_command.arg1, v_command.arg2, v_command.arg3, v_command.arg4, 6);
						break;
					case 16:
						SpriteSheet.drawCircle(p_gl, v_command.arg1, v_command.arg2, v_command.arg3, 6);
						break;
					case 21:
						// One slot is kept spare, so at most 15 pushes take effect. Extra pushes,
						// and pops at depth 0, are dropped without touching GL.
						if (RenderQueue.matrixDepth < RenderQueue.matrixStack.length - 1) {
							RenderQueue.matrixStack[RenderQueue.matrixDepth++].copyFrom(RenderQueue.currentMatrix);
							p_gl.pushMatrix();
						}
						break;
					case 22:
						if (RenderQueue.matrixDepth > 0) {
							RenderQueue.currentMatrix.copyFrom(
									RenderQueue.matrixStack[--RenderQueue.matrixDepth]);
							p_gl.popMatrix();
						}
						break;
					case 23:
						p_gl.translate(v_command.arg1, v_command.arg2, v_command.arg3);
						RenderQueue.currentMatrix.translate(v_command.arg1, v_command.arg2);
						break;
					case 24:
						p_gl.rotate(v_command.arg1, v_command.arg2, v_command.arg3, v_command.arg4);
						// GL takes degrees while Transform takes radians, at pi/180 per degree: 90
						// becomes about 1.5708.
						RenderQueue.currentMatrix.rotate(v_command.arg1 * 0.017453292519943295);
						break;
					case 25:
						// Scale factors arrive as percentages: 150 becomes 1.5.
						float v_sx = v_command.arg1 / 100.0f;
						float v_sy = v_command.arg2 / 100.0f;
						p_gl.scale(v_sx, v_sy, v_command.arg3 / 100.0f);
						RenderQueue.currentMatrix.scale(v_sx, v_sy);
						break;
					case 27:
						// Mode 3 carries 0..255 RGB, where 255 becomes 1.0; any other mode reads a
						// Settings color slot. Alpha is taken from globalAlpha at replay time, so
						// queueAlpha has to come first to affect this color.
						if (v_command.arg1 == 3) {
							RenderQueue.currentColor.set(v_command.arg2 / 255.0f, v_command.arg3 / 255.0f,
										v_command.arg4 / 255.0f, RenderQueue.globalAlpha);
							RenderQueue.currentColor.applyGl(p_gl);
						} else {
							v_gradient = Settings.getSlot(v_command.arg2);
							RenderQueue.currentColor.set(v_gradient.red, v_gradient.green, v_gradient.blue,
									RenderQueue.globalAlpha);
							RenderQueue.currentColor.applyGl(p_gl);
						}
						break;
					case 28:
						// Alpha arrives as a percentage: 50 becomes 0.5. It is applied to the
						// current color at once.
						RenderQueue.globalAlpha = v_command.arg1 / 100.0f;
						RenderQueue.currentColor.alpha = RenderQueue.globalAlpha;
						RenderQueue.currentColor.applyGl(p_gl);
						break;
					case 30:
						// A negative arg4 selects the quad draw. queueDrawPrimitive sets -1 for
						// this, so queueDrawPrimitiveRect with a negative height takes the same
						// path.
						if (v_command.arg4 >= 0) {
							((SpriteSheet) v_command.target).drawFrameFlipped(p_gl,
									v_command.arg1, v_command.arg2, v_command.arg3, v_command.arg4);
						} else {
							((SpriteSheet) v_command.target).drawFrameQuad(p_gl, v_command.arg1);
						}
						break;
					case 31:
						((SpriteSheet) v_command.target).drawDigits(p_gl, v_command.arg1,
								v_command.arg2, v_command.arg3, v_command.arg4, v_command.arg5);
						break;
					case 32:
						// The string was parked with CommonUtil.addToPool when queued, and arg1
						// holds its pool index.
						final String v_str = (String) CommonUtil.poolAt(v_command.arg1).asObject();
						((SpriteSheet) v_command.target).drawText(p_gl, v_str, v_command.arg2,
								v_command.arg3, v_command.arg4, v_command.arg5);
						break;
					case 40:
						FontRenderer.getInstance().setStyle(v_command.arg1,
										v_command.arg2, v_command.arg3, v_command.arg4);
						break;
					case 60:
						FontRenderer.getInstance().drawString(p_gl, (String) v_command.target, v_command.arg1,
										v_command.arg2, v_command.arg3);
						break;
					case 61:
						FontRenderer.getInstance().drawNumber(p_gl, v_command.arg1,
										v_command.arg2, v_command.arg3, v_command.arg4);
						break;
					case 62:
						((TextLayout) v_command.target).draw(p_gl, v_command.arg1,
								v_command.arg2, v_command.arg3, v_command.arg4);
						break;
					case 70:
						// Mode 1 comes from queueDrawableArgs and keeps the frame list index in
						// arg5. Mode 0 comes from queueDrawable and keeps it in arg7.
						if (v_command.mode > 0) {
							((Animation) v_command.target).drawMirrored(p_gl,
									v_command.arg1, v_command.arg2, v_command.arg3, v_command.arg4,
									(ObjectList) CommonUtil.poolAt(v_command.arg5).asObject());
						} else {
							((Animation) v_command.target).drawTransformed(p_gl,
									v_command.arg1, v_command.arg2, v_command.arg3, v_command.arg4,
									v_command.arg5, v_command.arg6,
									(ObjectList) CommonUtil.poolAt(v_command.arg7).asObject());
						}
						break;
					case 71:
						((Button2) v_command.target).draw(p_gl);
						break;
					case 90:
						v_command.dispatcher.drawCustom(p_gl, v_command);
						// Clears the dispatcher so the reused pooled command holds no reference to
						// it after this frame.
						v_command.dispatcher = null;
						break;
					case 95:
						p_gl.setProgram((String) v_command.target);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public static void queueDrawable(Animation p_anim, int p_x, int p_y, int p_w, int p_h, int p_param5, int p_param6,
			ObjectList p_frames) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 70;
		v_command.target = p_anim;
		v_command.arg1 = p_x;
		v_command.arg2 = p_y;
		v_command.arg3 = p_w;
		v_command.arg4 = p_h;
		v_command.arg5 = p_param5;
		v_command.arg6 = p_param6;
		v_command.arg7 = CommonUtil.addToPool(p_frames);
		v_command.mode = 0;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueDrawableArgs(Animation p_anim, int p_x, int p_y, int p_w, int p_h, ObjectList p_frames) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 70;
		v_command.target = p_anim;
		v_command.arg1 = p_x;
		v_command.arg2 = p_y;
		v_command.arg3 = p_w;
		v_command.arg4 = p_h;
		v_command.arg5 = CommonUtil.addToPool(p_frames);
		v_command.mode = 1;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueCallback(CommandDispatcher p_dispatcher, String p_name, int p_arg1, int p_arg2, int p_arg3, int p_arg4, int p_arg5,
			int p_arg6, int p_arg7, int p_mode) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 90;
		v_command.dispatcher = p_dispatcher;
		v_command.target = p_name;
		v_command.arg1 = p_arg1;
		v_command.arg2 = p_arg2;
		v_command.arg3 = p_arg3;
		v_command.arg4 = p_arg4;
		v_command.arg5 = p_arg5;
		v_command.arg6 = p_arg6;
		v_command.arg7 = p_arg7;
		v_command.mode = p_mode;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueDrawPrimitive(SpriteSheet p_sheet, int p_x) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 30;
		v_command.target = p_sheet;
		v_command.arg1 = p_x;
		// -1 in arg4 tells renderAll to use the quad form. arg2 and arg3 keep whatever the slot
		// held from its last use.
		v_command.arg4 = -1;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueDrawPrimitiveRect(SpriteSheet p_sheet, int p_x, int p_y, int p_w, int p_h) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 30;
		v_command.target = p_sheet;
		v_command.arg1 = p_x;
		v_command.arg2 = p_y;
		v_command.arg3 = p_w;
		v_command.arg4 = p_h;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queuePrimitiveWithFlag(SpriteSheet p_sheet, int p_x, int p_y, int p_w, int p_h, int p_flag) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 31;
		v_command.target = p_sheet;
		v_command.arg1 = p_x;
		v_command.arg2 = p_y;
		v_command.arg3 = p_w;
		v_command.arg4 = p_h;
		v_command.arg5 = p_flag;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueNamedPrimitive(SpriteSheet p_sheet, String p_name, int p_x, int p_y, int p_w, int p_h) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 32;
		v_command.target = p_sheet;
		v_command.arg1 = CommonUtil.addToPool(p_name);
		v_command.arg2 = p_x;
		v_command.arg3 = p_y;
		v_command.arg4 = p_w;
		v_command.arg5 = p_h;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueEffect(Button2 p_button) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 71;
		v_command.target = p_button;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueImage(TextLayout p_layout, int p_x, int p_y, int p_w, int p_h) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 62;
		v_command.target = p_layout;
		v_command.arg1 = p_x;
		v_command.arg2 = p_y;
		v_command.arg3 = p_w;
		v_command.arg4 = p_h;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueProgram(String p_name) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 95;
		v_command.target = p_name;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueText(String p_text, int p_x, int p_y, int p_align) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 60;
		v_command.target = p_text;
		v_command.arg1 = p_x;
		v_command.arg2 = p_y;
		v_command.arg3 = p_align;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueBlend(boolean p_blend) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 6;
		// 1 selects additive blending and 0 selects normal alpha blending.
		v_command.arg1 = (p_blend ? 1 : 0);
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queuePopMatrix() {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 22;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueColorById(int p_index) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 27;
		// Any value other than 3 makes renderAll read arg2 as a Settings color slot.
		v_command.arg1 = 1;
		v_command.arg2 = p_index;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueTranslate(int p_x, int p_y, int p_z) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 23;
		v_command.arg1 = p_x;
		v_command.arg2 = p_y;
		v_command.arg3 = p_z;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueRotate(int p_angle, int p_cx, int p_cy, int p_param4) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 24;
		v_command.arg1 = p_angle;
		v_command.arg2 = p_cx;
		v_command.arg3 = p_cy;
		v_command.arg4 = p_param4;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueDefineMask() {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 2;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueAlpha(int p_alpha) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 28;
		v_command.arg1 = p_alpha;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueScale(int p_sx, int p_sy, int p_sz) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 25;
		v_command.arg1 = p_sx;
		v_command.arg2 = p_sy;
		v_command.arg3 = p_sz;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueUi(int p_param2, int p_param3, int p_param4, int p_param5) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 40;
		v_command.arg1 = p_param2;
		v_command.arg2 = p_param3;
		v_command.arg3 = p_param4;
		v_command.arg4 = p_param5;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueStartMask() {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 3;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueClear(int p_slot) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 0;
		v_command.arg1 = p_slot;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueFill(int p_x, int p_y, int p_param3) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 11;
		v_command.arg1 = p_x;
		v_command.arg2 = p_y;
		v_command.arg3 = p_param3;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueUiSprite(int p_param2, int p_param3, int p_param4, int p_param5) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 61;
		v_command.arg1 = p_param2;
		v_command.arg2 = p_param3;
		v_command.arg3 = p_param4;
		v_command.arg4 = p_param5;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueStopMask() {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 4;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueSprite(int p_x, int p_y, int p_size) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 16;
		v_command.arg1 = p_x;
		v_command.arg2 = p_y;
		v_command.arg3 = p_size;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueBox(int p_x, int p_y, int p_w, int p_h) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 10;
		v_command.arg1 = p_x;
		v_command.arg2 = p_y;
		v_command.arg3 = p_w;
		v_command.arg4 = p_h;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	/**
	 * Starts a new frame: empties every layer and rewinds the pool. It also resets the replay
	 * state to white, alpha 1, layer 1, an identity matrix and an empty stack. Layer visibility is
	 * kept.
	 */
	public static void resetQueue() {
		for (int i = 0; i < RenderQueue.layers.length; i++) {
			RenderQueue.layers[i].reset();
		}
		RenderQueue.poolIndex = 0;
		RenderQueue.globalAlpha = 1.0f;
		RenderQueue.currentColor.set(1.0f, 1.0f, 1.0f, RenderQueue.globalAlpha);
		setLayer(1);
		RenderQueue.currentMatrix.setIdentity();
		RenderQueue.matrixDepth = 0;
	}

	public static void queueTextured(int p_x, int p_y, int p_w, int p_h) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 12;
		v_command.arg1 = p_x;
		v_command.arg2 = p_y;
		v_command.arg3 = p_w;
		v_command.arg4 = p_h;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}

	public static void queueOutline(int p_x, int p_y, int p_w, int p_h) {
		DrawCommand v_command = commandPool[poolIndex++];
		v_command.opcode = 15;
		v_command.arg1 = p_x;
		v_command.arg2 = p_y;
		v_command.arg3 = p_w;
		v_command.arg4 = p_h;
		RenderQueue.layers[RenderQueue.currentLayer].add(v_command);
	}
}
