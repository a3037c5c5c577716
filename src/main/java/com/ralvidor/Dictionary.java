package com.ralvidor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game's word list: tells the board whether the letters of a path make a word,
 * begin one, or neither.
 * <p>
 * The letters are those of the board's tiles: 'a' to 'z' (capitals are taken as small
 * letters), where 'q' is the tile that stands for "qu", and '?' is a wild tile (the wild
 * and bomb tiles), which stands for any one tile. The words are those of 3 to 20 tiles.
 * <p>
 * A lookup examines at most <i>budget</i> edges of the word graph per call. When the
 * budget runs out it answers {@link #WORD_UNFINISHED} and keeps its place; calling
 * {@link #matchPrefix} with the same letters goes on from there (BoardLayer does so on
 * each tick while the status is 3). Only wild tiles make a lookup long.
 * <p>
 * Data (/dictionary.dawg, made by tools/MakeDictionary.java): a minimized DAWG, big-endian:
 * int edge count n, then n edges of 3 bytes: bit 23 last edge of its node, bit 22 a word
 * ends after this edge, bits 17-21 letter - 'a', bits 0-16 first edge of the node it
 * leads to (0: none). A node is a run of edges sorted by letter; the root starts at edge 0.
 * The edges are kept as they are read, 3 bytes each.
 */
public class Dictionary {

	/**
	 * Status: the letters neither make a word nor begin one.
	 */
	public static final int WORD_INVALID = 0;

	/**
	 * Status: the letters make a word.
	 */
	public static final int WORD_VALID = 1;

	/**
	 * Status: the letters are not a word, but begin a longer one.
	 */
	public static final int WORD_PREFIX = 2;

	/**
	 * Status: the budget ran out before the lookup finished; call {@link #matchPrefix}
	 * with the same letters to go on.
	 */
	public static final int WORD_UNFINISHED = 3;

	/**
	 * The letter of a wild tile; it matches any one tile.
	 */
	public static final char WILDCARD = '?';

	/**
	 * The budget of the lookups that {@link #matchChar} has to start afresh.
	 */
	public static final int DEFAULT_BUDGET = 100;

	/**
	 * Fields of the 3-byte edge. INDEX_MASK keeps 17 bits, so a child node can start at edge 1 to
	 * 131071.
	 */
	private static final int LAST = 0x800000;
	private static final int END = 0x400000;
	private static final int LETTER_SHIFT = 17;
	private static final int LETTER_MASK = 0x1f;
	private static final int INDEX_MASK = 0x1ffff;

	/**
	 * The edges, 3 bytes each.
	 */
	private byte[] data = new byte[0];

	/**
	 * The number of edges.
	 */
	private int edgeCount;

	// The letters of the current lookup.
	private char[] pattern = new char[20];
	private int patternLength;
	/**
	 * Set when any letter is WILDCARD. While it is set, matchChar never takes its short step.
	 */
	private boolean wild;

	// Depth-first search over the graph: stack[d] is the edge tried for pattern[d].
	private int[] stack = new int[21];
	private int depth;
	/**
	 * True from restart until finish. While it is true, stack and depth hold the place of an
	 * unfinished lookup.
	 */
	private boolean pending;
	private boolean prefixSeen;
	/**
	 * The node after the first edge found that ends the letters without ending a word. Later ones
	 * are not kept.
	 */
	private int prefixNode;

	// The answer of the last finished lookup, and (when it had no wild tile) the first
	// edge of the node its letters lead to: -1 when nothing can follow them.
	private int status = WORD_INVALID;
	private int node = -1;

	public Dictionary() {
	}

	/**
	 * Reads the word graph and closes the stream. On a read error the dictionary stays
	 * empty, so that no letters make a word.
	 *
	 * @param in the stream of /dictionary.dawg
	 */
	public void load(InputStream in) {
		data = new byte[0];
		edgeCount = 0;
		pending = false;
		patternLength = 0;
		status = WORD_INVALID;
		// With no letters yet, the next matchChar steps from the root, edge 0.
		node = 0;
		if (in == null) {
			return;
		}
		try {
			DataInputStream din = new DataInputStream(in);
			int n = din.readInt();
			byte[] d = new byte[n * 3];
			din.readFully(d);
			// The fields change only after the whole graph has been read, so a stream that ends
			// short leaves the dictionary empty rather than half filled.
			data = d;
			edgeCount = n;
		} catch (IOException e) {
			data = new byte[0];
			edgeCount = 0;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Starts the lookup of a path's letters.
	 *
	 * @param chars  the letters
	 * @param off    the first letter
	 * @param len    the number of letters
	 * @param budget the number of edges the lookup may examine in this call
	 * @return {@link #WORD_INVALID}, {@link #WORD_VALID}, {@link #WORD_PREFIX} or
	 *         {@link #WORD_UNFINISHED}
	 */
	public int matchWord(char[] chars, int off, int len, int budget) {
		setPattern(chars, off, len);
		restart();
		return run(budget);
	}

	/**
	 * Goes on with the lookup of the same letters that an earlier call left
	 * {@link #WORD_UNFINISHED}; for a finished lookup of these letters it answers again,
	 * and for other letters it starts a new lookup.
	 *
	 * @param chars  the letters
	 * @param off    the first letter
	 * @param len    the number of letters
	 * @param budget the number of edges the lookup may examine in this call
	 * @return the status, as {@link #matchWord}
	 */
	public int matchPrefix(char[] chars, int off, int len, int budget) {
		if (!samePattern(chars, off, len)) {
			return matchWord(chars, off, len, budget);
		}
		return run(budget);
	}

	/**
	 * Adds a letter to the letters of the last lookup and looks them up. Following the
	 * graph from where the last lookup ended, this takes one short step; with a wild tile
	 * among the letters, or while a lookup is unfinished, it starts a new lookup with
	 * {@link #DEFAULT_BUDGET}.
	 *
	 * @param c the letter of the tile added to the path
	 * @return the status, as {@link #matchWord}
	 */
	public int matchChar(char c) {
		c = toTile(c);
		// Decided before the letter is added. node means something only after a finished lookup
		// without wild tiles, since a wild lookup keeps the node of one match only.
		boolean step = !pending && !wild && c != WILDCARD && edgeCount > 0;
		ensureCapacity(patternLength + 1);
		pattern[patternLength++] = c;
		if (c == WILDCARD) {
			wild = true;
		}
		if (!step) {
			restart();
			return run(DEFAULT_BUDGET);
		}
		// Nothing can follow the earlier letters, so no added letter makes a word.
		if (node < 0) {
			return finish(WORD_INVALID, -1);
		}
		for (int i = node; ; i++) {
			int e = edge(i);
			char letter = letter(e);
			if (letter == c) {
				return finish((e & END) != 0 ? WORD_VALID : WORD_PREFIX, next(e));
			}
			// The edges of a node are sorted, so a greater letter or the node's last edge means
			// the letter is not there.
			if (letter > c || (e & LAST) != 0) {
				return finish(WORD_INVALID, -1);
			}
		}
	}

	private void setPattern(char[] chars, int off, int len) {
		// A negative length counts as no letters.
		if (len < 0) {
			len = 0;
		}
		ensureCapacity(len);
		wild = false;
		for (int i = 0; i < len; i++) {
			char c = toTile(chars[off + i]);
			pattern[i] = c;
			wild |= c == WILDCARD;
		}
		patternLength = len;
	}

	private boolean samePattern(char[] chars, int off, int len) {
		if (len != patternLength) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (toTile(chars[off + i]) != pattern[i]) {
				return false;
			}
		}
		return true;
	}

	private void restart() {
		depth = 0;
		stack[0] = 0;
		prefixSeen = false;
		prefixNode = -1;
		pending = true;
	}

	/**
	 * Runs the pending lookup for at most <i>budget</i> edges (at least one).
	 */
	private int run(int budget) {
		if (!pending) {
			return status;
		}
		if (edgeCount == 0) {
			return finish(WORD_INVALID, -1);
		}
		if (patternLength == 0) {
			// Every word begins with no letters, and 0 is the root.
			return finish(WORD_PREFIX, 0);
		}
		if (budget < 1) {
			// At least one edge is examined per call, so repeated calls always get further.
			budget = 1;
		}
		while (budget-- > 0) {
			int e = edge(stack[depth]);
			char want = pattern[depth];
			char letter = letter(e);
			if (want == WILDCARD || want == letter) {
				if (depth == patternLength - 1) {
					if ((e & END) != 0) {
						return finish(WORD_VALID, next(e));
					}
					if (!prefixSeen) {
						prefixSeen = true;
						prefixNode = next(e);
					}
				} else if ((e & INDEX_MASK) != 0) {
					stack[++depth] = e & INDEX_MASK;
					continue;
				}
			}
			// On to the next edge that may match, going back up as nodes run out.
			while (true) {
				int f = edge(stack[depth]);
				char w = pattern[depth];
				// A wild tile tries every edge of the node. Otherwise, by the sorted order, a
				// later edge can still match only while this letter is below the wanted one.
				if ((f & LAST) == 0 && (w == WILDCARD || letter(f) < w)) {
					stack[depth]++;
					break;
				}
				if (depth == 0) {
					return finish(prefixSeen ? WORD_PREFIX : WORD_INVALID, prefixSeen ? prefixNode : -1);
				}
				depth--;
			}
		}
		// The place stays in stack and depth, and pending stays true.
		return WORD_UNFINISHED;
	}

	private int finish(int result, int nextNode) {
		pending = false;
		status = result;
		node = nextNode;
		return result;
	}

	/**
	 * The first edge of the node an edge leads to, -1 for none.
	 */
	private static int next(int e) {
		int i = e & INDEX_MASK;
		// Index 0 is the root, which no edge leads to, so it serves as "none".
		return i == 0 ? -1 : i;
	}

	/**
	 * The letter of an edge.
	 */
	private static char letter(int e) {
		return (char) ('a' + ((e >>> LETTER_SHIFT) & LETTER_MASK));
	}

	private int edge(int i) {
		// Big-endian: the first byte holds bits 16 to 23.
		int p = i * 3;
		return ((data[p] & 0xff) << 16) | ((data[p + 1] & 0xff) << 8) | (data[p + 2] & 0xff);
	}

	private static char toTile(char c) {
		if (c >= 'A' && c <= 'Z') {
			return (char) (c + ('a' - 'A'));
		}
		return c;
	}

	private void ensureCapacity(int len) {
		if (pattern.length < len) {
			char[] p = new char[len + 8];
			System.arraycopy(pattern, 0, p, 0, patternLength);
			pattern = p;
		}
		if (stack.length < len + 1) {
			int[] s = new int[len + 9];
			System.arraycopy(stack, 0, s, 0, stack.length);
			stack = s;
		}
	}
}
