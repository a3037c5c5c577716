package com.ralvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

public class DictionaryTest {

	private Dictionary dictionary;

	@Before
	public void loadRealWordList() {
		// The word list comes from the class path; without it every test fails here in setup.
		InputStream in = getClass().getResourceAsStream("/dictionary.dawg");
		assertTrue("/dictionary.dawg is on the class path", in != null);
		dictionary = new Dictionary();
		dictionary.load(in);
	}

	private int word(String s) {
		// A budget of 100000 edges lets each of these short lookups finish in one call.
		return dictionary.matchWord(s.toCharArray(), 0, s.length(), 100000);
	}

	@Test
	public void acceptsWordsOfTheBoardAndRefusesOthers() {
		assertEquals(Dictionary.WORD_VALID, word("cat"));
		assertEquals(Dictionary.WORD_VALID, word("zebras"));
		assertEquals(Dictionary.WORD_VALID, word("ZEBRA"));
		// the q tile stands for "qu": "quiet" is laid as q-i-e-t
		assertEquals(Dictionary.WORD_VALID, word("qiet"));
		assertEquals(Dictionary.WORD_INVALID, word("quiet"));
		assertEquals(Dictionary.WORD_INVALID, word("xqzt"));
		assertEquals(Dictionary.WORD_INVALID, word("catz"));
		// proper nouns are not in the list; two tiles never make a word
		assertEquals(Dictionary.WORD_INVALID, word("boston"));
		assertEquals(Dictionary.WORD_PREFIX, word("at"));
		// a wild tile stands for any tile, the q tile too
		assertEquals(Dictionary.WORD_VALID, word("c?t"));
		assertEquals(Dictionary.WORD_VALID, word("?ebra"));
		assertEquals(Dictionary.WORD_VALID, word("?ibble")); // quibble
		assertEquals(Dictionary.WORD_INVALID, word("?xqz"));
		// the letters are read from off, len of them
		char[] path = "xxcatxx".toCharArray();
		assertEquals(Dictionary.WORD_VALID, dictionary.matchWord(path, 2, 3, 100));
	}

	@Test
	public void tellsPrefixesFromDeadEndsAlsoLetterByLetter() {
		assertEquals(Dictionary.WORD_PREFIX, word("zebr"));
		assertEquals(Dictionary.WORD_PREFIX, word("z?br"));
		assertEquals(Dictionary.WORD_INVALID, word("zbr"));

		// BoardLayer.selectCell: matchChar extends the last finished lookup
		String[] letters = {"z", "e", "b", "r", "a", "s", "x", "e"};
		// Raw status numbers: "zebr" is a prefix, "zebra" and "zebras" are words, and after the x
		// nothing matches, however the letters go on.
		int[] expected = {2, 2, 2, 2, 1, 1, 0, 0};
		// matchChar continues from this lookup, so it has to run first.
		assertEquals(Dictionary.WORD_PREFIX, word("z"));
		for (int i = 1; i < letters.length; i++) {
			assertEquals("after " + letters[i], expected[i], dictionary.matchChar(letters[i].charAt(0)));
		}
		// after a word that nothing continues, and across a wild tile
		assertEquals(Dictionary.WORD_VALID, word("zebu"));
		assertEquals(Dictionary.WORD_VALID, dictionary.matchChar('s'));
		// A second s finds nothing; matchChar does not start again from the root.
		assertEquals(Dictionary.WORD_INVALID, dictionary.matchChar('s'));
		assertEquals(Dictionary.WORD_PREFIX, word("qi"));
		assertEquals(Dictionary.WORD_VALID, dictionary.matchChar('?')); // quid, quit...
		assertEquals(Dictionary.WORD_VALID, dictionary.matchChar('t')); // quiet, quilt...
		assertEquals(Dictionary.WORD_PREFIX, dictionary.matchChar('e')); // quieter
	}

	@Test
	public void letterByLetterRightAfterLoadingStartsAtTheRoot() {
		// No lookup has run yet, so these letters start from the root of the loaded list.
		assertEquals(Dictionary.WORD_PREFIX, dictionary.matchChar('c'));
		assertEquals(Dictionary.WORD_PREFIX, dictionary.matchChar('a'));
		assertEquals(Dictionary.WORD_VALID, dictionary.matchChar('t'));
	}

	@Test
	public void aLookupOverBudgetGoesOnWhereItStopped() {
		// as BoardLayer: a lookup, then one matchPrefix of the same letters per tick
		char[] typed = "?????x?".toCharArray();
		// Six wild tiles branch too widely for 100 edges, so the first call stops unfinished.
		int status = dictionary.matchWord(typed, 0, typed.length, 100);
		assertEquals(Dictionary.WORD_UNFINISHED, status);
		int ticks = 1;
		// The cap keeps a lookup that never finishes from hanging the test.
		while (status == Dictionary.WORD_UNFINISHED && ticks < 100000) {
			status = dictionary.matchPrefix(typed, 0, typed.length, 100);
			ticks++;
		}
		assertEquals(Dictionary.WORD_VALID, status); // e.g. context, pickaxe
		// More than two ticks shows the work really was spread over several calls.
		assertTrue(ticks > 2);

		// a budget of one edge, for a word and for letters that make none
		assertEquals(Dictionary.WORD_UNFINISHED, dictionary.matchWord("zebra".toCharArray(), 0, 5, 1));
		status = Dictionary.WORD_UNFINISHED;
		for (ticks = 0; status == Dictionary.WORD_UNFINISHED && ticks < 1000; ticks++) {
			status = dictionary.matchPrefix("zebra".toCharArray(), 0, 5, 1);
		}
		assertEquals(Dictionary.WORD_VALID, status);
		// With one edge per call, five letters take more than five calls.
		assertTrue(ticks > 5);
		typed = "c?tz".toCharArray();
		assertEquals(Dictionary.WORD_UNFINISHED, dictionary.matchWord(typed, 0, 4, 1));
		// This loop has no cap: letters that make no word must still end in WORD_INVALID.
		do {
			status = dictionary.matchPrefix(typed, 0, 4, 1);
		} while (status == Dictionary.WORD_UNFINISHED);
		assertEquals(Dictionary.WORD_INVALID, status);

		// resuming with other letters than the unfinished lookup's answers for those letters
		assertEquals(Dictionary.WORD_UNFINISHED, dictionary.matchWord(typed, 0, 4, 1));
		assertEquals(Dictionary.WORD_VALID, dictionary.matchPrefix("dog".toCharArray(), 0, 3, 100));
	}
}
