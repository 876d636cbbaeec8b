/*
 * Records draw operations into 33 per-layer lists of pooled DrawCommand objects and replays them
 * later against an AdaEGL11 context. Each queue method takes the next command from a fixed pool of
 * 2048, stamps an opcode and integer arguments, and appends the command to the current layer.
 * Objects go into target, or into the CommonUtil pool by index. renderAll walks the layers in
 * index order, skips hidden ones and switches on each opcode. It keeps currentMatrix, currentColor
 * and globalAlpha in step with what it sends to GL. resetQueue is the only place that rewinds the
 * pool, so more than 2048 queued commands between resets run past the pool's end.
 */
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
	 * Next free slot in commandPool; every queue call advances it.
	 */
	private static int poolIndex;

	/**
	 * Read only at replay, so hiding a layer drops everything queued on it, whenever it was
	 * queued.
	 */
	private static boolean[] layerVisible;

	/**
	 * Starts at 1 and only setLayer changes it, which keeps it within 1 to 32.
	 */
	private static int currentLayer;

	/**
	 * Number of saved transforms during replay; pushes stop at 15, one below the stack length.
	 */
	private static int matrixDepth;

	private static ObjectList[] layers = new ObjectList[33];

	/**
	 * Commands are reused and keep any field their queue method does not overwrite. For example,
	 * queueFrameQuad leaves arg2 and arg3 from the slot's previous use.
	 */
	private static DrawCommand[] commandPool;

	/**
	 * Rebuilt during replay by opcodes 27 and 28; its alpha always comes from globalAlpha.
	 */
	public static Color currentColor;

	/**
	 * Set from a percentage by opcode 28: an argument of 50 gives 0.5.
	 */
	public static float globalAlpha;

	private static Transform[] matrixStack;

	/**
	 * CPU-side copy of the transform applied to GL during replay, updated by opcodes 21 to 25.
	 */
	public static Transform currentMatrix;

	static {
		layerVisible = new boolean[33];
		for (int i = 0; i < layers.length; i++) {
			layers[i] = new ObjectList();
			layerVisible[i] = true;
		}
		// Layer 1 is the default target, the same layer resetQueue selects.
		currentLayer = 1;
		commandPool = new DrawCommand[2048];
		for (int i = 0; i < commandPool.length; i++) {
			commandPool[i] = new DrawCommand();
		}
		// Charges 60 units per pooled command to MemoryBudget: 2048 × 60 = 122880.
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
	 * Only queues the push; the save happens when renderAll reaches opcode 21.
	 */
	public static void queuePushMatrix() {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 21;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * Throws IllegalArgumentException for anything outside 1 to 32, so layer 0 cannot be selected.
	 */
	public static void setLayer(int layer) {
		if (layer < 1 || layer > 32) {
			throw new IllegalArgumentException();
		}
		RenderQueue.currentLayer = layer;
	}

	/**
	 * arg1 3 marks the RGB form, which opcode 27 tells apart from the palette form. Components are
	 * 0 to 255 and divided by 255 at replay: 128 becomes about 0.502.
	 */
	public static void queueColorRgb(int r, int g, int b) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 27;
		command.arg1 = 3;
		command.arg2 = r;
		command.arg3 = g;
		command.arg4 = b;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * At replay a negative w or h stops masking instead of defining a mask rectangle.
	 */
	public static void queueShapeMask(int x, int y, int w, int h) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 5;
		command.arg1 = x;
		command.arg2 = y;
		command.arg3 = w;
		command.arg4 = h;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * No range check; an index outside 0 to 32 throws ArrayIndexOutOfBoundsException.
	 */
	public static void setLayerVisible(int layer, boolean visible) {
		RenderQueue.layerVisible[layer] = visible;
	}

	/**
	 * GL state, color, alpha and matrix changes are not reset between layers. A color or blend
	 * mode set on one layer carries into every later layer until changed again.
	 */
	public static void renderAll(AdaEGL11 gl) {
		DrawCommand command;
		// Index order is draw order, so higher layers paint over lower ones.
		for (int layerIndex = 0; layerIndex < RenderQueue.layers.length; layerIndex++) {
			ObjectList layer = RenderQueue.layers[layerIndex];
			if (layerVisible[layerIndex]) {
				Color gradient;
				for (int i = 0; i < layer.size(); i++) {
					command = (DrawCommand) layer.get(i);
					switch (command.opcode) {
					case 0:
						gradient = Settings.getSlot(command.arg1);
						gl.glClearColor(gradient.red, gradient.green, gradient.blue, 1.0f);
						// The clear uses the slot color at full alpha.
						gl.glClear(AdaEGL11.GL_COLOR_BUFFER_BIT);
						break;
					case 2:
						gl.defineMask();
						break;
					case 3:
						gl.startMask();
						break;
					case 4:
						gl.stopMask();
						break;
					// The rectangle is drawn with the shape program into the mask, and
					// setLastProgram then restores whichever program was active before.
					case 5:
						if (command.arg3 >= 0 && command.arg4 >= 0) {
							gl.setProgram("shape");
							gl.defineMask();
							SpriteSheet.drawRect(gl, command.arg1, command.arg2, command.arg3, command.arg4,
									AdaEGL11.GL_TRIANGLE_FAN);
							gl.startMask();
							gl.setLastProgram();
						} else {
							gl.stopMask();
						}
						break;
					case 6:
						if (command.arg1 == 0) {
							// Normal alpha blending. The other branch adds source onto destination.
							gl.glBlendFunc(AdaEGL11.GL_SRC_ALPHA, AdaEGL11.GL_ONE_MINUS_SRC_ALPHA);
						} else {
							gl.glBlendFunc(AdaEGL11.GL_SRC_ALPHA, AdaEGL11.GL_ONE);
						}
						break;
					case 10:
						SpriteSheet.drawRect(gl, command.arg1, command.arg2, command.arg3, command.arg4, AdaEGL11.GL_LINE_LOOP);
						break;
					case 11:
						SpriteSheet.drawCircle(gl, command.arg1, command.arg2, command.arg3, AdaEGL11.GL_LINE_LOOP);
						break;
					case 12:
						SpriteSheet.drawLine(gl, command.arg1, command.arg2, command.arg3, command.arg4);
						break;
					case 15:
						SpriteSheet.drawRect(gl, command.arg1, command.arg2, command.arg3, command.arg4, AdaEGL11.GL_TRIANGLE_FAN);
						break;
					case 16:
						SpriteSheet.drawCircle(gl, command.arg1, command.arg2, command.arg3, AdaEGL11.GL_TRIANGLE_FAN);
						break;
					case 21:
						// A push at depth 15 is skipped for both GL and currentMatrix, and a pop
						// at depth 0 is skipped too.
						if (RenderQueue.matrixDepth < RenderQueue.matrixStack.length - 1) {
							RenderQueue.matrixStack[RenderQueue.matrixDepth++].copyFrom(RenderQueue.currentMatrix);
							gl.pushMatrix();
						}
						break;
					case 22:
						if (RenderQueue.matrixDepth > 0) {
							RenderQueue.currentMatrix.copyFrom(
									RenderQueue.matrixStack[--RenderQueue.matrixDepth]);
							gl.popMatrix();
						}
						break;
					case 23:
						gl.translate(command.arg1, command.arg2, command.arg3);
						RenderQueue.currentMatrix.translate(command.arg1, command.arg2);
						break;
					case 24:
						gl.rotate(command.arg1, command.arg2, command.arg3, command.arg4);
						// The queued angle is in degrees; it goes to GL as is and is turned into
						// radians for the mirror, so 90 gives about 1.5708.
						RenderQueue.currentMatrix.rotate(command.arg1 * 0.017453292519943295);
						break;
					case 25:
						// Scale factors are queued as percentages: 150 gives 1.5, and 100 leaves
						// the axis unchanged.
						float sx = command.arg1 / 100.0f;
						float sy = command.arg2 / 100.0f;
						gl.scale(sx, sy, command.arg3 / 100.0f);
						RenderQueue.currentMatrix.scale(sx, sy);
						break;
					case 27:
						// 3 selects the RGB form. Any other value reads palette slot arg2 from
						// Settings. Both forms take the current globalAlpha and push the color to
						// GL immediately.
						if (command.arg1 == 3) {
							RenderQueue.currentColor.set(command.arg2 / 255.0f, command.arg3 / 255.0f,
										command.arg4 / 255.0f, RenderQueue.globalAlpha);
							RenderQueue.currentColor.applyGl(gl);
						} else {
							gradient = Settings.getSlot(command.arg2);
							RenderQueue.currentColor.set(gradient.red, gradient.green, gradient.blue,
									RenderQueue.globalAlpha);
							RenderQueue.currentColor.applyGl(gl);
						}
						break;
					case 28:
						// New alpha is applied at once, so later draws in every following layer
						// use it.
						RenderQueue.globalAlpha = command.arg1 / 100.0f;
						RenderQueue.currentColor.alpha = RenderQueue.globalAlpha;
						RenderQueue.currentColor.applyGl(gl);
						break;
					case 30:
						// A negative arg4 selects the quad draw. queueFrameQuad sets -1 for
						// this, so queueFrame with a negative height takes the same
						// path.
						if (command.arg4 >= 0) {
							((SpriteSheet) command.target).drawFrameFlipped(gl,
									command.arg1, command.arg2, command.arg3, command.arg4);
						} else {
							((SpriteSheet) command.target).drawFrameQuad(gl, command.arg1);
						}
						break;
					case 31:
						((SpriteSheet) command.target).drawDigits(gl, command.arg1,
								command.arg2, command.arg3, command.arg4, command.arg5);
						break;
					// The string is fetched back from the CommonUtil pool through the index stored
					// when it was queued.
					case 32:
						final String str = (String) CommonUtil.poolAt(command.arg1).asObject();
						((SpriteSheet) command.target).drawText(gl, str, command.arg2,
								command.arg3, command.arg4, command.arg5);
						break;
					case 40:
						FontRenderer.getInstance().setStyle(command.arg1,
										command.arg2, command.arg3, command.arg4);
						break;
					case 60:
						FontRenderer.getInstance().drawString(gl, (String) command.target, command.arg1,
										command.arg2, command.arg3);
						break;
					case 61:
						FontRenderer.getInstance().drawNumber(gl, command.arg1,
										command.arg2, command.arg3, command.arg4);
						break;
					case 62:
						((TextLayout) command.target).draw(gl, command.arg1,
								command.arg2, command.arg3, command.arg4);
						break;
					case 70:
						// Mode 1 comes from queueDrawableMirrored and keeps the frame list index in
						// arg5. Mode 0 comes from queueDrawable and keeps it in arg7.
						if (command.mode > 0) {
							((Animation) command.target).drawMirrored(gl,
									command.arg1, command.arg2, command.arg3, command.arg4,
									(ObjectList) CommonUtil.poolAt(command.arg5).asObject());
						} else {
							((Animation) command.target).drawTransformed(gl,
									command.arg1, command.arg2, command.arg3, command.arg4,
									command.arg5, command.arg6,
									(ObjectList) CommonUtil.poolAt(command.arg7).asObject());
						}
						break;
					case 71:
						((Button2) command.target).draw(gl);
						break;
					case 90:
						// The callback receives the whole command and reads its own arguments.
						// Clearing dispatcher afterwards leaves no reference in the reused pool
						// slot.
						command.dispatcher.drawCustom(gl, command);
						command.dispatcher = null;
						break;
					case 95:
						gl.setProgram((String) command.target);
						break;
					// Unknown opcodes are ignored.
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * mappings is parked in the CommonUtil pool, and its index goes to arg7; mode 0 routes replay
	 * to drawTransformed.
	 */
	public static void queueDrawable(Animation anim, int part, int base, int frame, int x, int y, int xform,
			ObjectList mappings) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 70;
		command.target = anim;
		command.arg1 = part;
		command.arg2 = base;
		command.arg3 = frame;
		command.arg4 = x;
		command.arg5 = y;
		command.arg6 = xform;
		command.arg7 = CommonUtil.addToPool(mappings);
		command.mode = 0;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * Without a position, the mappings index moves to arg5, and mode 1 routes replay to
	 * drawMirrored.
	 */
	public static void queueDrawableMirrored(Animation anim, int part, int base, int frame, int xform, ObjectList mappings) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 70;
		command.target = anim;
		command.arg1 = part;
		command.arg2 = base;
		command.arg3 = frame;
		command.arg4 = xform;
		command.arg5 = CommonUtil.addToPool(mappings);
		command.mode = 1;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * name is stored in target, and all seven integers plus mode travel with the command for the
	 * dispatcher to read.
	 */
	public static void queueCallback(CommandDispatcher dispatcher, String name, int arg1, int arg2, int arg3, int arg4, int arg5,
			int arg6, int arg7, int mode) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 90;
		command.dispatcher = dispatcher;
		command.target = name;
		command.arg1 = arg1;
		command.arg2 = arg2;
		command.arg3 = arg3;
		command.arg4 = arg4;
		command.arg5 = arg5;
		command.arg6 = arg6;
		command.arg7 = arg7;
		command.mode = mode;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	public static void queueFrameQuad(SpriteSheet sheet, int frameIndex) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 30;
		command.target = sheet;
		command.arg1 = frameIndex;
		// -1 in arg4 is what sends opcode 30 to drawFrameQuad.
		command.arg4 = -1;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	public static void queueFrame(SpriteSheet sheet, int frameIndex, int x, int y, int flipMode) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 30;
		command.target = sheet;
		command.arg1 = frameIndex;
		command.arg2 = x;
		command.arg3 = y;
		command.arg4 = flipMode;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * number, space, position and align reach SpriteSheet.drawDigits in that order.
	 */
	public static void queueDigits(SpriteSheet sheet, int number, int space, int x, int y, int align) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 31;
		command.target = sheet;
		command.arg1 = number;
		command.arg2 = space;
		command.arg3 = x;
		command.arg4 = y;
		command.arg5 = align;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * Unlike queueText, the string goes through the CommonUtil pool and arg1 keeps only its index.
	 */
	public static void queueSheetText(SpriteSheet sheet, String text, int space, int x, int y, int align) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 32;
		command.target = sheet;
		command.arg1 = CommonUtil.addToPool(text);
		command.arg2 = space;
		command.arg3 = x;
		command.arg4 = y;
		command.arg5 = align;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	public static void queueButton(Button2 button) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 71;
		command.target = button;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * start and lines are forwarded to TextLayout.draw with the position at replay.
	 */
	public static void queueTextLayout(TextLayout layout, int start, int lines, int x, int y) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 62;
		command.target = layout;
		command.arg1 = start;
		command.arg2 = lines;
		command.arg3 = x;
		command.arg4 = y;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * The program stays active for later commands on this and later layers until another opcode
	 * 95, or a shape mask's setLastProgram, changes it.
	 */
	public static void queueProgram(String name) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 95;
		command.target = name;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * The string is held directly in target, and FontRenderer draws it with the style set by the
	 * latest opcode 40.
	 */
	public static void queueText(String text, int x, int y, int align) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 60;
		command.target = text;
		command.arg1 = x;
		command.arg2 = y;
		command.arg3 = align;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * true queues additive blending and false queues normal alpha blending.
	 */
	public static void queueBlend(boolean blend) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 6;
		command.arg1 = (blend ? 1 : 0);
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	public static void queuePopMatrix() {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 22;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * arg1 1 marks the palette form, and index is a Settings slot read at replay time.
	 */
	public static void queueColorById(int index) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 27;
		command.arg1 = 1;
		command.arg2 = index;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * z is passed only to GL; currentMatrix follows x and y.
	 */
	public static void queueTranslate(int x, int y, int z) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 23;
		command.arg1 = x;
		command.arg2 = y;
		command.arg3 = z;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * angle is in degrees; the axis goes only to GL, while currentMatrix rotates in its own plane.
	 */
	public static void queueRotate(int angle, int axisX, int axisY, int axisZ) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 24;
		command.arg1 = angle;
		command.arg2 = axisX;
		command.arg3 = axisY;
		command.arg4 = axisZ;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * Opcodes 2, 3 and 4 call the GL mask steps directly; queueShapeMask combines define and start
	 * in one command.
	 */
	public static void queueDefineMask() {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 2;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * alpha is a percentage, so 100 is opaque.
	 */
	public static void queueAlpha(int alpha) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 28;
		command.arg1 = alpha;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * Percentages, so 100 keeps the size; sz goes only to GL.
	 */
	public static void queueScale(int sx, int sy, int sz) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 25;
		command.arg1 = sx;
		command.arg2 = sy;
		command.arg3 = sz;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * Sets the shared FontRenderer style at replay, and later opcodes 60 and 61 draw with it.
	 */
	public static void queueFontStyle(int fontSize, int fillColor, int outlineColor, int effectMode) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 40;
		command.arg1 = fontSize;
		command.arg2 = fillColor;
		command.arg3 = outlineColor;
		command.arg4 = effectMode;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	public static void queueStartMask() {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 3;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * slot is looked up with Settings.getSlot at replay and cleared at full alpha.
	 */
	public static void queueClear(int slot) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 0;
		command.arg1 = slot;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * Outline circle; queueFillCircle queues the filled form.
	 */
	public static void queueCircle(int x, int y, int r) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 11;
		command.arg1 = x;
		command.arg2 = y;
		command.arg3 = r;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * FontRenderer draws the number at replay in the current font style.
	 */
	public static void queueNumber(int number, int x, int y, int align) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 61;
		command.arg1 = number;
		command.arg2 = x;
		command.arg3 = y;
		command.arg4 = align;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	public static void queueStopMask() {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 4;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	public static void queueFillCircle(int x, int y, int r) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 16;
		command.arg1 = x;
		command.arg2 = y;
		command.arg3 = r;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * Outline rectangle; queueFillRect queues the filled form.
	 */
	public static void queueRect(int x, int y, int w, int h) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 10;
		command.arg1 = x;
		command.arg2 = y;
		command.arg3 = w;
		command.arg4 = h;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * Empties every layer and rewinds the pool. It restores opaque white, layer 1, an identity
	 * currentMatrix and depth 0, so the next frame's replay starts from known mirror state.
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

	/**
	 * Line from (x1, y1) to (x2, y2), drawn with the color current at replay.
	 */
	public static void queueLine(int x1, int y1, int x2, int y2) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 12;
		command.arg1 = x1;
		command.arg2 = y1;
		command.arg3 = x2;
		command.arg4 = y2;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}

	/**
	 * Filled rectangle; replay draws it with the same call as queueShapeMask, but without masking.
	 */
	public static void queueFillRect(int x, int y, int w, int h) {
		DrawCommand command = commandPool[poolIndex++];
		command.opcode = 15;
		command.arg1 = x;
		command.arg2 = y;
		command.arg3 = w;
		command.arg4 = h;
		RenderQueue.layers[RenderQueue.currentLayer].add(command);
	}
}
