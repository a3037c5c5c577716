package com.ralvidor;

import com.ralvidor.pykegame.FontData;
import com.ralvidor.pykegame.StringTable;
import com.ralvidor.ui.RalvidorGraphics;

/**
 * A bitmap font over a FontData: paints and measures text, breaking lines at
 * new lines and, when given a width, at the last space that fits.
 */
public class Font {

	/**
	 * The glyphs of the font.
	 */
	public FontData data;

	public int line_height;

	public int base_line;

	/**
	 * The number of lines the last painted text took.
	 */
	public int line_count_of_last_rendering;

	public Font(FontData data) {
		this.data = data;
		this.line_height = data.line_height;
		this.base_line = data.base_line;
	}

	/**
	 * @return the width of the glyph, without the space after it
	 */
	public int get_char_width(char c) {
		return data.get_char_width(c);
	}

	/**
	 * @return the width of the widest line of the text
	 */
	public int get_chars_width(char[] chars, int offset, int length) {
		int widest = 0;
		int w = 0;
		for (int i = offset; i < offset + length; i++) {
			w = chars[i] == '\n' ? 0 : w + advance(chars[i]);
			widest = Math.max(widest, w);
		}
		return widest;
	}

	/**
	 * @return the number of lines the text takes when broken to the width
	 */
	public int get_chars_line_count(char[] chars, int offset, int length, int width) {
		if (length == 0) {
			return 0;
		}
		paint_chars(null, chars, offset, length, 0, 0, width, 0, 0);
		return line_count_of_last_rendering;
	}

	/**
	 * Paints a glyph.
	 *
	 * @return the horizontal advance
	 */
	public int paint_char(RalvidorGraphics g, char c, int x, int y) {
		return data.paint_char(g, c, x, y);
	}

	/**
	 * Paints text, breaking lines at new lines only.
	 *
	 * @return the width of the last line
	 */
	public int paint_chars(RalvidorGraphics g, char[] chars, int offset, int length, int x, int y) {
		return paint_chars(g, chars, offset, length, x, y, 0);
	}

	/**
	 * Paints text broken to the width; a width of 0 breaks at new lines only.
	 *
	 * @return the width of the last line
	 */
	public int paint_chars(RalvidorGraphics g, char[] chars, int offset, int length, int x, int y, int width) {
		return paint_chars(g, chars, offset, length, x, y, width, 0, Integer.MAX_VALUE);
	}

	/**
	 * Paints <i>lineCount</i> lines, from <i>firstLine</i> on, of text broken
	 * to the width, the first of them at y.
	 *
	 * @return the width of the last painted line
	 */
	public int paint_chars(RalvidorGraphics g, char[] chars, int offset, int length, int x, int y,
			int width, int firstLine, int lineCount) {
		int end = offset + length;
		int start = offset;
		int line = 0;
		int advance = 0;
		do {
			int stop = line_end(chars, start, end, width);
			if (line >= firstLine && line - firstLine < lineCount) {
				advance = 0;
				for (int i = start; i < stop; i++) {
					advance += data.paint_char(g, chars[i], x + advance, y + (line - firstLine) * line_height);
				}
			}
			line++;
			start = stop;
			if (stop < end && (chars[stop] == '\n' || chars[stop] == ' ')) {
				start++;
			}
		} while (start < end);
		line_count_of_last_rendering = line;
		return advance;
	}

	/**
	 * @return the end of the line starting at <i>start</i>: a new line, or
	 *         the last space before the text grows wider than the width
	 */
	private int line_end(char[] chars, int start, int end, int width) {
		int w = 0;
		int lastSpace = -1;
		for (int i = start; i < end; i++) {
			char c = chars[i];
			if (c == '\n') {
				return i;
			}
			if (c == ' ') {
				lastSpace = i;
			}
			w += advance(c);
			if (width > 0 && w > width && i > start) {
				return lastSpace > start ? lastSpace : i;
			}
		}
		return end;
	}

	private int advance(char c) {
		return c == '\n' || c <= StringTable.CHAR_JUSTIFY_RIGHT ? 0 : data.get_char_width(c) + data.spacer_x;
	}
}
