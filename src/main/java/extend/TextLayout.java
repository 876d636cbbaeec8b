/*
 * Lays out a marked-up string once and draws any window of its lines through the shared
 * FontRenderer. The constructor turns the text and its $ escapes (line break, tab stop, color,
 * alignment, icon frame) into packed ints, measures them, wraps lines wider than the last offset,
 * and records each line as a triple. draw picks each line's or run's x from its alignment and
 * hands glyph ranges to drawGlyphs, which batches same-color characters and draws icon frames from
 * the AnimationPlayer's sprite.
 */
package extend;

import adapter.AdaEGL11;

import common.CommonUtil;
import common.IntList;
import common.ObjectList;
import engine.FontRenderer;
import engine.SpriteSheet;
import engine.detail.ScriptValue;

public final class TextLayout {
	private int fontId;
	private AnimationPlayer icon;
	/**
	 * Counts draw calls while an icon is set; it is passed to the sprite as its animation frame
	 * counter.
	 */
	private int frameCount;
	/**
	 * Column edges: tab stop n spans offsets[n-1] to offsets[n], and the last entry is the full
	 * line width.
	 */
	private int[] offsets;
	private int lineHeight;
	private int indent;
	private int lineWidth;
	private int iconWidth;
	private int iconCenterX, iconCenterY;

	private IntList glyphs = new IntList();
	/**
	 * Three ints per line: index of its first glyph, its measured width, and its type, which is 0
	 * for plain, -1 for empty, or n for runs.get(n-1).
	 */
	private IntList lines = new IntList();
	/**
	 * Each entry holds triples of tab stop, first glyph index and width for one tabbed line.
	 */
	private ObjectList runs = new ObjectList();
	private char[] charBuffer = new char[256];

	public TextLayout(String text, int fontId, ScriptValue offset, int lineHeight, int font, int indent) {
		this(text, null, fontId, offset, lineHeight, font, indent);
	}
	public TextLayout(String text, AnimationPlayer icon, int fontId, ScriptValue offset, int lineHeight, int font, int indent) {
		this.icon = icon;
		// The font is set first so that the character widths measured below use it.
		FontRenderer.getInstance().setStyle(fontId, -1, -1, -1);
		this.fontId = fontId;
		if (offset.getType() == 5) {
			ObjectList list = offset.getArray();
			offsets = new int[list.size()];
			for (int i = 0; i < list.size(); i++) {
				offsets[i] = ((ScriptValue) list.get(i)).getNumber();
			}
		} else {
			// A single number gives one column starting at 0.
			offsets = new int[] {0, offset.getNumber()};
		}
		this.lineHeight = lineHeight;
		this.indent = indent;
		lineWidth = offsets[offsets.length - 1];
		int nframes = 0;
		if (icon != null) {
			nframes = icon.getSprite().getPartCount();
			IntList bounds = new IntList();
			icon.getSprite().collect(bounds, 0, 0);
			iconWidth = bounds.get(3);
			iconCenterX = iconWidth / 2;
			iconCenterY = fontId / 2;
		}

		int curAlign = 0;
		int run = 0;
		IntList packed = new IntList(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			boolean append = false;
			int iconFlag = 0;
			char ch = 0;
			if (c == '$') {
				i++;
				c = text.charAt(i);
				int val = 0;
				switch (c) {
					case 'n': //linebreak
					case 'N':
						// A zero entry has char 0 and marks the break for the layout pass.
						packed.add(0);
						curAlign = 0;
						run = 0;
						break;
					case 't': //tab stop
					case 'T':
						// Two digits follow, and 1 is added so 0 stays free for no tab stop; $t00
						// selects stop 1.
						run = CommonUtil.parseInt(text, i+1, i+3) + 1;
						i += 2;
						break;
					case 'c': //color
					case 'C':
						font = CommonUtil.parseInt(text, i+1, i+3);
						i += 2;
						break;
					case 'a': //alignment
					case 'A':
						curAlign = CommonUtil.parseInt(text, i+1, i+3);
						i += 2;
						break;
					case 'i': //icon
					case 'I':
						// With a sprite of 4 parts, $i03 gives 4 and is kept, while $i04 gives 5
						// and is dropped.
						val = (char) (CommonUtil.parseInt(text, i+1, i+3) + 1);
						if (val <= 0 || val > nframes) {
							append = false;
							iconFlag = 0;
						} else {
							append = true;
							iconFlag = 1;
							ch = (char) val;
						}
						i += 2;
						break;
				}
			} else {
				append = true;
				iconFlag = 0;
				ch = c;
			}
			if (append) {
				// packed glyph: char, icon flag, tab stop, alignment, color
				packed.add((ch << 16) | (iconFlag << 15) | (run << 11) | (curAlign << 8) | font);
			}
		}
		IntList lineRuns = null;
		int lastRun = 0;
		boolean newRun = false;
		int currentWidth = 0, lineAlign = 0;
		float acc = 0f;
		int curRun = 0;
		for (int i = 0; i < packed.size(); i++) {
			int glyph = packed.get(i);
			// The bit masks unpack the layout written above.
			boolean isIcon = ((glyph & 0x8000) >> 15) > 0;
			int tabStop = (glyph & 0x7800) >> 11;
			char c = (char) (glyph >>> 16);
			if (tabStop > 0) {
				if (lineRuns == null) {
					lineRuns = new IntList();
					runs.add(lineRuns);
					lineAlign = runs.size();
				}
				// A new run starts whenever the tab stop changes, and the previous run's width is
				// written first so entries stay in tab stop, index, width order.
				if (lastRun != tabStop) {
					if (lastRun > 0) {
						lineRuns.add(currentWidth);
						lineRuns.add(tabStop); //tab stop
						lineRuns.add(i); //index
						currentWidth = 0;
						acc = 0f;
					} else {
						lineRuns.add(tabStop);
						lineRuns.add(i);
					}
				}
			}

			int padding = 0;
			if (isIcon) {
				padding = iconWidth;
			} else {
				// Fractions carry over in acc: two widths of 5.5 give 5 then 6, totalling 11.
				acc += FontRenderer.getInstance().getCharWidth(c);
				padding = (int) acc;
				acc -= padding;
			}

			if (c == 0) {
				int oldI = i-1;
				// Removing the marker keeps packed indices equal to glyphs indices; i is
				// stepped back so the next entry, now at this index, is not skipped.
				packed.removeAt(i);
				// A break right after another break records an empty line of type -1.
				if (currentWidth == 0 && newRun) {
					lines.add(oldI+1);
					lines.add(0);
					lines.add(-1);
				} else {
					// The last run of the line gets its width here.
					if (lineRuns != null) lineRuns.add(currentWidth);
					lines.add(curRun);
					lines.add(currentWidth);
					lines.add(lineAlign);

					curRun = oldI + 1;
					newRun = true;
					currentWidth = 0;
					acc = 0f;
					lineRuns = null;
					lastRun = 0;
				}
				i = oldI;
			} else {
				// Plain lines wrap per glyph: with lineWidth 100, width 95 and an 8-wide glyph,
				// the line closes at 95 and the glyph starts the next one.
				if (currentWidth + padding > lineWidth && lineRuns == null) {
					lines.add(curRun);
					lines.add(currentWidth);
					lines.add(lineAlign);
					curRun = i;
					currentWidth = 0;
					newRun = false;
					acc = 0f;
				}
				currentWidth += padding;
				glyphs.add(glyph);
				// A glyph without a tab stop drops the line back to plain type.
				if (tabStop < 1) {
					lineAlign = 0;
					lineRuns = null;
				}
				lastRun = tabStop;
			}
		}
		// Closes the last line, which has no break marker after it.
		if (lineRuns != null) lineRuns.add(currentWidth);
		lines.add(curRun);
		lines.add(currentWidth);
		lines.add(lineAlign);
	}

	private void drawRuns(AdaEGL11 gl, IntList list, int from, int to, int ix, int iy) {
		int size = list.size();
		int x = ix;
		for (int i = 0; i < size; i += 3) {
			// Run entries follow the sequence tab stop, first glyph, width, so the next run's
			// first glyph sits at i+4; the last run ends at to.
			int run = i < size - 3 ? list.get(i + 4) : to;
			int j = list.get(i+1);
			int tabStop = list.get(i);

			int align = (glyphs.get(j) & 0x0700) >> 8;
			int lineWidth = list.get(i + 2);
			// For offsets {0,100,250}, tab stop 2, width 50 and center alignment: x =
			// ix+100+(250-100-50)/2 = ix+150.
			switch (align) {
				case 0:
					x = ix + offsets[tabStop - 1];
					break;
				case 1:
					int lineStart = offsets[tabStop - 1];
					x = ix + lineStart + (offsets[tabStop] - lineStart - lineWidth) / 2;
					break;
				case 2:
					x = ix + offsets[tabStop] - lineWidth;
					break;
				case 3:
					// Alignment 3 keeps x where the previous run left it.
					break;
			}
			drawGlyphs(gl, j, run, x, iy);
		}
	}

	private void drawGlyphs(AdaEGL11 gl, int from, int to, int ix, int iy) {

		int style = glyphs.get(from);
		int currentFont = style & 0x00FF;
		float acc = 0;
		int idx = 0;
		int newPos = 0;
		int lastPos = 0;
		boolean flushed = false;

		FontRenderer renderer = FontRenderer.getInstance();
		renderer.setStyle(-1, currentFont, -1, -1);
		for (int i = from; i < to; i++) {
			style = glyphs.get(i);
			int nextStyle = i < to-1 ? glyphs.get(i+1) : 0;
			char c = (char) (style >> 16);
			boolean isIcon = (style & 0x8000) > 0;
			if (isIcon) {
				// Pending text is drawn before the icon so that it lands left of the icon.
				if (idx > 0) {
					//draw text
					renderer.drawChars(gl, charBuffer, 0, idx, ix + lastPos, iy, 0);
					idx = 0;
				}
				char frame = (char) (c-1);
				icon.getSprite().drawTransformed(gl, frame, -1, frameCount, iconCenterX + (ix+newPos), iy + iconCenterY, 0, null);
				lastPos = newPos + iconWidth;
				newPos = lastPos;
			} else {
				charBuffer[idx++] = c;
				int nextFont = nextStyle & 0x00FF;
				// The batch is drawn when the next glyph changes color or the range ends.
				if (nextFont != currentFont || i == to-1) {
					//draw text
					renderer.drawChars(gl, charBuffer, 0, idx, ix + lastPos, iy, 0);
					idx = 0;
					flushed = true;
					currentFont = nextFont;
					renderer.setStyle(-1, currentFont, -1, -1);
				}
				acc += renderer.getCharWidth(c);
				int padding = (int) acc;
				newPos += padding;
				acc -= padding;
				// After a flush the next batch starts at the current pen position.
				if (flushed) {
					flushed = false;
					lastPos = newPos;
				}
			}
		}
	}
	public int getLineCount() {
		return lines.size() / 3;
	}

	public void draw(AdaEGL11 gl, int start, int nlines, int ix, int iy) {
		FontRenderer.getInstance().setStyle(fontId, -1, -1, -1);
		int nrows = lines.size() / 3;

		int stop = start + nlines;
		if (stop > nrows) stop = nrows;
		// A negative count draws every line from start.
		if (nlines < 0) stop = nrows;

		int left = ix + SpriteSheet.frameOffsetX(indent, lineWidth);
		int y = iy + SpriteSheet.frameOffsetY(indent, lineHeight * (stop - start));
		int x = left;

		for (int i = start; i < stop; i++) {
			int lo = lines.get(i*3);
			if (lo >= glyphs.size()) break;
			// A line ends where the next line begins, or at the end of glyphs for the last line.
			int hi = i < nrows-1 ? lines.get((i+1)*3) : glyphs.size();
			if (hi < lo) break;
			int type = lines.get(i*3+2);
			// Type -1 draws nothing, but y still advances below.
			if (type >= 1) {
				drawRuns(gl, (IntList) runs.get(type - 1), lo, hi, x, y);
			}
			if (type == 0) {
				int align = (glyphs.get(lo) & 0x0700) >> 8;
				int lineWidth = lines.get(i*3+1);
				switch (align) {
					case 0:
						x = left;
						break;
					case 1:
						x = left + (this.lineWidth - lineWidth) / 2;
						break;
					case 2:
						x = left + this.lineWidth - lineWidth;
						break;
					case 3:
						break;
				}
				drawGlyphs(gl, lo, hi, x, y);
			}

			y += lineHeight;
		}
		if (this.icon != null) {
			// Advances the icon animation once per draw.
			frameCount++;
		}
	}
}
