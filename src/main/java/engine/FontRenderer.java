package engine;

import adapter.AdaEGL11;
import adapter.AdaFont;

import common.CommonUtil;
import engine.detail.Color;

/**
 * Hardware accelerated Font.
 */
public final class FontRenderer {
	private static FontRenderer instance;

	private char[] charBuffer = new char[256];
	private int textureSize;
	private float scale;
	private int lineHeight;
	private Color fillState = new Color();
	private Color outlineState = new Color();
	private int effectMode;

	private AdaFont font;

	private FontRenderer(int size, int imageWidth, int imageHeight,
			int pageCount) {

		textureSize = size;
		scale = 1;
		lineHeight = size;

		// Subtracts the font textures from ImageMemory, in kilobytes, plus 1. For example, 512x512
		// with 2 pages removes 2048 + 1 = 2049. This only affects the sprite cache if it happens
		// before SpriteSheet.initialize.
		Settings.setInt("ImageMemory", Settings.getInt("ImageMemory")
				- ((imageWidth * imageHeight * 4 * pageCount) / 1024)
				- 1);

		font = new AdaFont(size, imageWidth, imageHeight, pageCount);
	}

	public static FontRenderer getInstance() {
		return instance;
	}

	public static void create(int size, int imageWidth, int imageHeight,
			int pageCount) {
		// Only the first call creates the instance; later sizes are ignored.
		if (instance != null) {
			System.out.println("Font already create " + instance.textureSize);
		} else {
			instance = new FontRenderer(size, imageWidth, imageHeight,
					pageCount);
		}
	}

	public static void clearTexture(AdaEGL11 egl) {
		if (instance != null)
			instance.font.clearTexture(egl);
	}

	/** Return character width in pixels given by charCode. */
	public float getCharWidth(int charCode) {
		return font.charWidth(charCode) * scale;
	}

	/** Return line width in pixels for a given string. */
	public int measureWidth(String text) {
		float width = 0f;
		for (int i = 0; i < text.length(); i++) {
			width = width + font.charWidth(text.charAt(i));
		}
		// Rounds once after summing, so per-char fractions are not lost.
		return Math.round(scale * width);
	}

	/** Return line width in pixels for a given chars range. */
	public int measureChars(char[] string, int offset, int length) {
		float width = 0f;
		for (int i = offset; i < offset + length; i++)
			width = width + font.charWidth(string[i]);
		return Math.round(scale * width);
	}

	/**
	 * Draw a given integer at the given position and alignment.
	 */
	public void drawNumber(AdaEGL11 egl, int number, int x, int y, int align) {
		int[] digits = CommonUtil.toDigitArray(number);
		// Digits are written from index 1, leaving index 0 free for a minus sign. -42 is drawn
		// from offset 0 with length 3, while 42 is drawn from offset 1 with length 2.
		int offs = 1;
		for (int i = 0; i < digits[0]; i++)
			charBuffer[i + offs] = (char) (digits[i + 2] + '0');

		if (number < 0) {
			charBuffer[0] = '-';
			offs = 0;
		}
		drawChars(egl, charBuffer, offs, digits[0] + 1 - offs, x, y, align);
	}

	/**
	 * Draw a given string at the given position and alignment.
	 */
	public void drawString(AdaEGL11 egl, String text, int x, int y, int align) {
		if (text != null) {
			int length = text.length();
			// charBuffer starts at 256 chars and grows for longer text.
			if (length > charBuffer.length)
				charBuffer = new char[length];
			for (int i = 0; i < length; i++)
				charBuffer[i] = text.charAt(i);
			drawChars(egl, charBuffer, 0, length, x, y, align);
		}
	}

	/**
	 * Draw a given string at the given position, alignment with char range.
	 */
	public void drawChars(AdaEGL11 egl, char[] string, int offset, int length,
			int x, int y, int align) {
		int adrawX = x + SpriteSheet.frameOffsetX(align, measureChars(string,
				offset, length));
		int adrawY = y + SpriteSheet.frameOffsetY(align, lineHeight);
		float globalAlpha = RenderQueue.globalAlpha;
		// Effects are offset by 2 pixels at scale 1. The fill is drawn last, over the shadow or
		// outline, and the queue's current color is restored afterwards.
		float d = 2 * scale;
		switch (effectMode) {
		case 1:
			// shadow
			outlineState.alpha = globalAlpha;
			outlineState.applyGl(egl);
			font.drawText(egl, string, offset, length, adrawX + d, adrawY + d,
					scale);
			break;
		case 2:
			// outline
			outlineState.alpha = globalAlpha;
			outlineState.applyGl(egl);
			font.drawText(egl, string, offset, length, adrawX + d, adrawY, scale);
			font.drawText(egl, string, offset, length, adrawX - d, adrawY, scale);
			font.drawText(egl, string, offset, length, adrawX, adrawY - d, scale);
			font.drawText(egl, string, offset, length, adrawX, adrawY + d, scale);
			break;
		}
		fillState.alpha = globalAlpha;
		fillState.applyGl(egl);
		font.drawText(egl, string, offset, length, adrawX, adrawY, scale);
		RenderQueue.currentColor.applyGl(egl);
	}

	/**
	 * Set font size, fill and outline color IDs and effect mode; -1 leaves a
	 * value unchanged.
	 */
	public void setStyle(int fontSize, int fillColor, int outlineColor,
			int effectMode) {

		if (fontSize != -1) {
			// A 32-pixel texture font drawn at size 16 gives scale 0.5.
			scale = fontSize / (float) textureSize;
			lineHeight = fontSize;
		}

		if (fillColor != -1) {
			Color c = Settings.getSlot(fillColor);
			// Alpha is left at 0 here; drawChars replaces it with the global alpha at draw time.
			fillState.set(c.red, c.green, c.blue, 0);
		}

		if (outlineColor != -1) {
			Color c = Settings.getSlot(outlineColor);
			outlineState.set(c.red, c.green, c.blue, 0);
		}

		if (effectMode != -1) {
			this.effectMode = effectMode;
		}
	}
}
