/*
 * Makes src/main/resources/dictionary.dawg, the word list com.ralvidor.Dictionary reads.
 * Run from the project's root: java tools/MakeDictionary.java [word list]
 * It reads /usr/share/dict/american-english (Debian package wamerican) unless another file
 * is named, keeps the words made only of the plain letters a-z (names with capitals, words
 * with apostrophes or accents are dropped), writes every "qu" as the single letter 'q'
 * because the board's q tile stands for "qu" (words with a q not followed by u cannot be
 * laid and are dropped), and keeps the words of 3 to 20 tiles (a path of 2 tiles is a swap,
 * BoardLayer holds at most 20). The sorted words become a minimized DAWG (the trie with
 * equal sub-trees shared), written big-endian as: int edge count n, then n edges of 3 bytes
 * each, bit 23 = last edge of its node, bit 22 = a word ends after this edge, bits 17-21 =
 * letter - 'a', bits 0-16 = index of the first edge of the node the edge leads to (0 = no
 * edges follow). A node is the run of its edges, sorted by letter, up to the one marked last;
 * the root node starts at edge 0 (no edge leads back to it, so 0 can mean "none"). The same
 * input always gives the same bytes.
 */

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class MakeDictionary {

	static final String DEFAULT_INPUT = "/usr/share/dict/american-english";
	static final File OUTPUT = new File("src/main/resources/dictionary.dawg");
	static final int MIN_TILES = 3;
	static final int MAX_TILES = 20;

	static final int LAST = 1 << 23;
	static final int END = 1 << 22;
	static final int LETTER_SHIFT = 17;
	static final int MAX_INDEX = (1 << 17) - 1;

	/** A trie node; after minimizing, equal nodes are one object. */
	static class Node {
		final TreeMap<Character, Node> next = new TreeMap<>();
		final TreeMap<Character, Boolean> ends = new TreeMap<>();
		int id = -1;      // number of the minimized node
		int first = -1;   // index of its first edge in the output
	}

	public static void main(String[] args) throws IOException {
		String input = args.length > 0 ? args[0] : DEFAULT_INPUT;
		TreeSet<String> words = readWords(input);

		Node root = new Node();
		for (String w : words) {
			Node n = root;
			for (int i = 0; i < w.length(); i++) {
				char c = w.charAt(i);
				if (i == w.length() - 1) {
					n.ends.put(c, Boolean.TRUE);
				}
				Node m = n.next.get(c);
				if (m == null) {
					m = new Node();
					n.next.put(c, m);
				}
				n = m;
			}
		}
		Map<String, Node> unique = new HashMap<>();
		root = minimize(root, unique);

		// Lay the nodes out breadth-first from the root: the root at 0, leaves (no edges) as 0.
		List<Node> order = new ArrayList<>();
		order.add(root);
		root.first = 0;
		int edges = root.next.size();
		for (int k = 0; k < order.size(); k++) {
			for (Node m : order.get(k).next.values()) {
				if (m.first < 0) {
					m.first = m.next.isEmpty() ? 0 : edges;
					edges += m.next.size();
					order.add(m);
				}
			}
		}
		if (edges > MAX_INDEX) {
			throw new IllegalStateException(edges + " edges do not fit 17-bit indexes");
		}
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(OUTPUT))) {
			out.writeInt(edges);
			int written = 0;
			for (Node n : order) {
				if (n.next.isEmpty()) {
					continue;
				}
				int left = n.next.size();
				for (Map.Entry<Character, Node> e : n.next.entrySet()) {
					int v = ((e.getKey() - 'a') << LETTER_SHIFT) | e.getValue().first;
					if (n.ends.containsKey(e.getKey())) {
						v |= END;
					}
					if (--left == 0) {
						v |= LAST;
					}
					out.writeByte(v >>> 16);
					out.writeByte(v >>> 8);
					out.writeByte(v);
					written++;
				}
			}
			if (written != edges) {
				throw new IllegalStateException("wrote " + written + " of " + edges + " edges");
			}
		}
		System.out.println(words.size() + " words, " + unique.size() + " nodes, " + edges + " edges, "
				+ OUTPUT.length() + " bytes -> " + OUTPUT);
	}

	/** The words of the list that the board can lay, "qu" written as 'q', sorted. */
	static TreeSet<String> readWords(String input) throws IOException {
		TreeSet<String> words = new TreeSet<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(input), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				String w = line.trim();
				if (w.isEmpty() || !w.matches("[a-z]+")) {
					continue;
				}
				if (w.replace("qu", "").indexOf('q') >= 0) {
					continue;
				}
				String tiles = w.replace("qu", "q");
				if (tiles.length() >= MIN_TILES && tiles.length() <= MAX_TILES) {
					words.add(tiles);
				}
			}
		}
		return words;
	}

	/** Replaces every sub-tree by the first equal one met (children before parents). */
	static Node minimize(Node n, Map<String, Node> unique) {
		StringBuilder key = new StringBuilder();
		for (Map.Entry<Character, Node> e : n.next.entrySet()) {
			Node m = minimize(e.getValue(), unique);
			e.setValue(m);
			key.append(e.getKey()).append(n.ends.containsKey(e.getKey()) ? '!' : '.').append(m.id).append(',');
		}
		String k = key.toString();
		Node same = unique.get(k);
		if (same != null) {
			return same;
		}
		n.id = unique.size();
		unique.put(k, n);
		return n;
	}
}
