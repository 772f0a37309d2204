import javax.microedition.lcdui.Graphics;

/**
 * Lays out and draws text with a BitmapFont. The palette holds pairs (fill colour, outline colour;
 * outline -1 = none); setColorIndex picks a pair. Inside a string a backslash followed by one digit
 * (the two characters "\6") switches to that pair from there on and takes no room; '\n' starts a
 * new line.
 *
 * Wrapped lines are a short[]: [0] the line count, then per line k: [1 + 2k] the offset just past
 * its last character, [2 + 2k] its width in pixels.
 */
public final class TextRenderer {

	/** Width of the widest line of the last drawString or measureText. */
	static int maxLineWidth;

	/**
	 * Static, so turning the codes off affects every renderer at once.
	 */
	private static boolean formatEnabled = true;

	/** Extra pixels between lines; callers change it and set it back. */
	int lineSpacing;

	/** Height of one line of glyphs. */
	int charHeight;

	private final BitmapFont font;
	private final int[] palette;

	public TextRenderer(String path, int[] palette) {
		this.font = new BitmapFont(path);
		this.palette = palette;
		this.charHeight = font.getHeight();
		setColorIndex(0);
	}

	/** Turns the inline colour codes on or off; when off they are still not drawn. */
	static void setFormatEnabled(boolean enabled) {
		formatEnabled = enabled;
	}

	final void setColorIndex(int index) {
		// Pair n needs palette entries 2n and 2n + 1; a 20-entry palette allows indices 0 to 9. An
		// out-of-range index keeps the current colours.
		if (index < 0 || (index << 1) + 1 >= palette.length) {
			return;
		}
		font.setTextColor(palette[index << 1]);
		font.setOutlineColor(palette[(index << 1) + 1]);
	}

	/**
	 * Draws the string at x, y by the MIDP anchor (LEFT/HCENTER/RIGHT, TOP/VCENTER/BOTTOM; 0 is
	 * TOP|LEFT). Lines split at '\n' are each aligned by the anchor. With format false the colour
	 * codes are skipped without effect.
	 */
	final void drawString(Graphics g, String s, int x, int y, int anchor, boolean format) {
		if (s == null) {
			return;
		}
		// Width 0 splits only at '\n', so each line is aligned on its own.
		short[] lines = wrapText(s, 0);
		maxLineWidth = widest(lines);
		drawLines(g, s, lines, 0, lines[0], x, y, anchor, format);
	}

	/**
	 * Draws lineCount lines (-1 all) of s from firstLine, laid out by lines (from wrapText). When
	 * lines is null the text is wrapped here to wrapWidth, or to the screen width less 20 pixels
	 * when wrapWidth is not positive.
	 */
	final void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount,
			int anchor, int wrapWidth) {
		if (s == null) {
			return;
		}
		if (lines == null) {
			lines = wrapText(s, wrapWidth > 0 ? wrapWidth : EngineCanvas.screenWidth - 20);
		}
		if (firstLine < 0) {
			firstLine = 0;
		}
		// Clamps the count so that no line past the last wrapped one is read.
		if (lineCount < 0 || firstLine + lineCount > lines[0]) {
			lineCount = lines[0] - firstLine;
		}
		drawLines(g, s, lines, firstLine, lineCount, x, y, anchor, true);
	}

	/**
	 * Breaks s into lines no wider than width (width <= 0: only at '\n').
	 */
	final short[] wrapText(String s, int width) {
		if (s == null) {
			s = "";
		}
		int len = s.length();
		// Room for the count and 4 lines; the array doubles when it runs out.
		short[] lines = new short[9];
		int count = 0;
		int lineStart = 0;
		int lineWidth = 0;
		int i = 0;
		while (true) {
			boolean end = i >= len;
			char c = end ? '\n' : s.charAt(i);
			if (!end && isCode(s, i)) {
				i += 2;
				continue;
			}
			int w = c == '\n' ? 0 : font.getCharWidth(c);
			// The i > lineStart check puts at least one character on every line, so a glyph wider
			// than width still advances instead of looping.
			if (c == '\n' || (width > 0 && lineWidth + w > width && i > lineStart)) {
				if (2 * count + 3 > lines.length) {
					short[] bigger = new short[lines.length * 2];
					System.arraycopy(lines, 0, bigger, 0, lines.length);
					lines = bigger;
				}
				if (c == ' ') {
					i++; // a space where the line breaks ends that line and is not counted
				}
				// Offsets and widths are stored as short, which holds values up to 32767.
				lines[1 + 2 * count] = (short) i;
				lines[2 + 2 * count] = (short) lineWidth;
				count++;
				lineWidth = 0;
				// Empty input still gives one line of width 0, and a trailing '\n' adds an empty
				// last line.
				if (end) {
					break;
				}
				// A line's end offset points at its '\n'; drawLines skips that character when it
				// starts the next line.
				if (c == '\n') {
					i++;
				}
				lineStart = i;
				continue;
			}
			lineWidth += w;
			i++;
		}
		lines[0] = (short) count;
		return lines;
	}

	/** Sets maxLineWidth to the width of the widest line of s (lines split at '\n'). */
	final void measureText(String s, Object unused) {
		maxLineWidth = s == null ? 0 : widest(wrapText(s, 0));
	}

	/** Height in pixels of n lines. */
	final int getLinesHeight(int n) {
		// With charHeight 12 and lineSpacing 2, 3 lines take 36 + 4 = 40 pixels.
		return n <= 0 ? 0 : n * charHeight + (n - 1) * lineSpacing;
	}

	/** How many lines fit in the height. */
	final int getLinesFitting(int height) {
		int step = charHeight + lineSpacing;
		// The extra lineSpacing accounts for the missing gap after the last line, so 40 pixels fit
		// (40 + 2) / 14 = 3 lines.
		return step <= 0 ? 0 : (height + lineSpacing) / step;
	}

	private void drawLines(Graphics g, String s, short[] lines, int first, int count, int x, int y,
			int anchor, boolean format) {
		if (count <= 0) {
			return;
		}
		boolean applyCodes = format && formatEnabled;
		int len = s.length();
		// The end offset of line first - 1 is where line first starts.
		int start = first == 0 ? 0 : Math.min(lines[2 * first - 1], len);
		if (start < len && s.charAt(start) == '\n') {
			start++;
		}
		// colour codes before the first drawn line still set its colour
		if (applyCodes) {
			// The colour left by the last code stays set after drawing, so callers set their
			// colour before each draw.
			for (int i = 0; i < start; i++) {
				if (isCode(s, i)) {
					setColorIndex(s.charAt(i + 1) - '0');
					i++;
				}
			}
		}
		int top = y;
		if ((anchor & Graphics.VCENTER) != 0) {
			top = y - (getLinesHeight(count) >> 1);
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			top = y - getLinesHeight(count);
		}
		for (int k = first; k < first + count; k++) {
			int end = Math.min(lines[1 + 2 * k], len);
			int width = lines[2 + 2 * k];
			int lx = x;
			// Each line is aligned by its own stored width, not by the widest line.
			if ((anchor & Graphics.HCENTER) != 0) {
				lx = x - (width >> 1);
			} else if ((anchor & Graphics.RIGHT) != 0) {
				lx = x - width;
			}
			int ly = top + (k - first) * (charHeight + lineSpacing);
			for (int i = start; i < end; i++) {
				char c = s.charAt(i);
				if (isCode(s, i)) {
					if (applyCodes) {
						setColorIndex(s.charAt(i + 1) - '0');
					}
					i++;
				} else if (c != '\n') {
					lx += font.drawChar(g, c, lx, ly);
				}
			}
			start = end;
			if (start < len && s.charAt(start) == '\n') {
				start++;
			}
		}
	}

	private static boolean isCode(String s, int i) {
		// A backslash at the very end, or one not followed by a digit, is ordinary text and gets
		// drawn.
		if (s.charAt(i) != '\\' || i + 1 >= s.length()) {
			return false;
		}
		char d = s.charAt(i + 1);
		return d >= '0' && d <= '9';
	}

	private static int widest(short[] lines) {
		int max = 0;
		for (int k = 0; k < lines[0]; k++) {
			if (lines[2 + 2 * k] > max) {
				max = lines[2 + 2 * k];
			}
		}
		return max;
	}
}
