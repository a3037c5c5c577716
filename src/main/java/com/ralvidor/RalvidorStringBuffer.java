package com.ralvidor;

/**
 * A fixed-size character buffer that text is built in before it is painted.
 */
public class RalvidorStringBuffer {

	/**
	 * The buffer shared by the code that builds text to paint it at once.
	 */
	public static final RalvidorStringBuffer global_buffer = new RalvidorStringBuffer(2048);

	/**
	 * The characters; the first <i>length</i> of them are the text.
	 */
	public char[] chars;

	/**
	 * The number of characters of the text.
	 */
	public int length;

	/**
	 * @param capacity the maximum number of characters
	 */
	public RalvidorStringBuffer(int capacity) {
		// The buffer never grows; any append past capacity throws ArrayIndexOutOfBoundsException.
		chars = new char[capacity];
	}

	public void clear() {
		length = 0;
	}

	public void append(char c) {
		chars[length++] = c;
	}

	public void append(String s) {
		s.getChars(0, s.length(), chars, length);
		length += s.length();
	}

	public void append(int i) {
		append(String.valueOf(i));
	}

	public void appendChars(char[] source, int offset, int count) {
		System.arraycopy(source, offset, chars, length, count);
		length += count;
	}

	/**
	 * Appends a number padded on the left to at least <i>width</i> characters.
	 */
	public void appendNumber(int value, int width, char pad) {
		String digits = String.valueOf(value);
		for (int i = digits.length(); i < width; i++) {
			append(pad);
		}
		append(digits);
	}

	/**
	 * Appends a fixed point number in decimals, the fraction truncated.
	 *
	 * @param value    the fixed point number
	 * @param fracBits the number of bits of the fraction
	 * @param digits   the number of decimals to append
	 */
	public void append_fixed_point(int value, int fracBits, int digits) {
		// Negating first makes the fraction truncate toward zero, so -1.5 prints as "-1.50" and
		// not as -2 plus a fraction.
		if (value < 0) {
			append('-');
			value = -value;
		}
		// Example with fracBits 16 and digits 2: 98304 (1.5) gives "1" then "."; the fraction
		// 32768 times 10 is 327680, which shifts to digit 5 and masks to 0, so the result is
		// "1.50".
		int mask = (1 << fracBits) - 1;
		append(value >> fracBits);
		append('.');
		int fraction = value & mask;
		for (int i = 0; i < digits; i++) {
			fraction *= 10;
			append((char) ('0' + (fraction >> fracBits)));
			fraction &= mask;
		}
	}
}
