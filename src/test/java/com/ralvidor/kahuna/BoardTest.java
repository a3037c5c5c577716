package com.ralvidor.kahuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorIO;
import com.ralvidor.K;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the board, played through Board itself: reading a level, letters
 * falling and spawning, scoring words over stones, locks and bombs, swapping.
 * Also checks the game's level, letter and score files (tools/MakeLevels.java).
 */
public class BoardTest {

	/** Score rules by word length 1-8: tiki, tiki per stone a bomb breaks, bomb, points. */
	static final int[][] RULES = {
		{0, 0, 0, 0}, {0, 0, 0, 0}, {10, 5, 0, 10}, {20, 5, 0, 20},
		{30, 5, 1, 40}, {40, 5, 1, 60}, {50, 5, 2, 90}, {60, 5, 2, 120},
	};

	/**
	 * Board reads through RalvidorGame.maglet.io and draws letters with
	 * RalvidorGame.rand(). RalvidorGame is the MIDlet, whose constructor needs
	 * MicroEmulator's phone display, so the test makes the instance without
	 * running its constructor and gives it only those two things.
	 */
	@BeforeClass
	public static void giveBoardItsGame() throws Exception {
		// allocateInstance skips the constructor, so every other field of the game stays null or
		// zero.
		Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		field.setAccessible(true);
		Object unsafe = field.get(null);
		Method allocate = unsafe.getClass().getMethod("allocateInstance", Class.class);
		RalvidorGame.maglet = (RalvidorGame) allocate.invoke(unsafe, RalvidorGame.class);
		RalvidorGame.maglet.io = new RalvidorIO();
		// A fixed seed makes the drawn letters repeat from run to run.
		RalvidorGame.random = new Random(1);
	}

	@AfterClass
	public static void forgetTheGame() {
		// Another test class in the same JVM would otherwise find this instance as the game.
		RalvidorGame.maglet = null;
	}

	@Test
	public void readsALevelAndSavesAndLoadsIt() {
		Board b = board("cat", 3, 25, 2,
				"...-  cat.",
				"o.1.  ...?",
				".A.o");

		assertEquals("test", b.name);
		assertEquals("cat", b.bonusWord);
		assertTrue(b.calculateSpawn);
		assertTrue(b.showTiki);
		// A time of 25 reads as 2 minutes plus 5 tenths of a minute: 150 s.
		assertEquals((2 * 60 + 5 * 6) * 1000, b.timeAllowed);
		assertEquals(3, b.nRow);
		assertEquals(4, b.nCol);

		assertFalse(b.exists(0, 3));
		assertEquals(0, b.getBox(0, 3));
		assertEquals(2, b.getStoneLevel(b.getBox(1, 0)));
		assertEquals(0, b.getLockLevel(b.getBox(1, 0)));
		assertEquals(1, b.getLockLevel(b.getBox(1, 2)));
		assertEquals(0, b.getStoneLevel(b.getBox(1, 2)));
		assertEquals(1, b.getLockLevel(b.getBox(2, 1)));
		assertEquals(2, b.getStoneLevel(b.getBox(2, 1)));
		// There are three stones, each of stone level 2.
		assertEquals(3 * 2, b.stoneLeft);

		// spawn points: cells with no cell above them, straight or diagonal
		assertTrue(b.isSpawn(b.getBox(0, 0)) && b.isSpawn(b.getBox(0, 2)));
		assertFalse(b.isSpawn(b.getBox(1, 3)));
		assertFalse(b.isSpawn(b.getBox(1, 0)));

		// the set letters and the wild cell over the random ones (here all 'e')
		assertEquals("cat-", row(b, 0));
		assertEquals("eee?", row(b, 1));
		assertEquals("eeee", row(b, 2));
		assertEquals(Board.WILD_VALUE, b.getValue(b.getBox(1, 3)));
		// A full board has nothing to fall, so this returns false.
		assertFalse(b.fallAndSpawn());

		byte[] saved = new byte[256];
		RalvidorIO io = new RalvidorIO();
		io.bind(saved, 0, saved.length);
		b.score = 120;
		b.tiki = 35;
		b.swap(1, 0, 1, 1);
		b.save(io);
		assertNull(io.exception);

		Board c = new Board();
		io.bind(saved, 0, saved.length);
		assertTrue(c.load(io));
		assertEquals(b.name, c.name);
		assertEquals(b.bonusWord, c.bonusWord);
		for (int i = 0; i < b.nRow; i++) {
			for (int j = 0; j < b.nCol; j++) {
				assertEquals(b.board[i][j], c.board[i][j]);
			}
		}
		assertTrue(c.swapped);
		assertEquals(1, c.swapRow2);
		assertEquals(1, c.swapCol2);
		assertEquals(120, c.score);
		assertEquals(35, c.tiki);
		assertEquals(b.timeAllowed, c.timeAllowed);
		assertEquals(6, c.stoneLeft);
		assertTrue(c.showTiki && c.calculateSpawn);
	}

	@Test
	public void lettersFallAndSpawnWhereAWordClearedThem() {
		Board b = board("", 1, 0, 1,
				".1.  cat",
				"...  dog",
				"...  sun");

		// The arguments are the rows, the columns, the first index, the length and the mode, with
		// 0 for classic and 1 for timed.
		b.completeWord(new int[] {1, 1, 1}, new int[] {0, 1, 2}, 0, 3, 0);
		assertEquals("___", row(b, 1));
		assertEquals(0, b.score);

		// straight down, the locked 'a' stays, new letters spawn at the top
		assertTrue(b.fallAndSpawn());
		assertEquals("eae", row(b, 0));
		assertEquals("c_t", row(b, 1));
		// under the lock a letter comes from the upper left once its left is full
		assertTrue(b.fallAndSpawn());
		assertEquals("eae", row(b, 0));
		assertEquals("cet", row(b, 1));
		assertEquals("sun", row(b, 2));
		assertFalse(b.fallAndSpawn());
	}

	@Test
	public void wordsScoreOnlyForStonesAndOpenLocksAndBlowBombs() {
		Board b = board("", 1, 0, 1,
				".....",
				"oo1..",
				".Ao..",
				".....");
		assertEquals(4, b.stoneLeft);
		assertEquals(0, b.getFinalScoreWithoutTimeBonus()); // no word yet

		// over two stones and a lock: the lock opens but scores nothing
		b.completeWord(new int[] {1, 1, 1}, new int[] {0, 1, 2}, 0, 3, 0);
		assertEquals(2 * 10, b.score);
		assertEquals(10, b.tiki);
		assertEquals(2, b.stoneLeft);
		assertEquals(0, b.getStoneLevel(b.getBox(1, 1)));
		assertEquals(0, b.getLockLevel(b.getBox(1, 2)));
		// Stones here have level 2 and the level argument is 1, so each hit breaks a stone at
		// once.
		assertEquals(1, b.completeWordStoneStrenght);
		settle(b);

		// no stone: no score and no tiki
		b.completeWord(new int[] {0, 0, 0}, new int[] {0, 1, 2}, 0, 3, 0);
		assertEquals(20, b.score);
		assertEquals(10, b.tiki);
		settle(b);

		// a word starting on a locked stone only opens the lock
		b.completeWord(new int[] {2, 3, 3}, new int[] {1, 1, 2}, 0, 3, 0);
		assertEquals(20, b.score);
		assertEquals(0, b.getLockLevel(b.getBox(2, 1)));
		assertEquals(1, b.getStoneLevel(b.getBox(2, 1)));
		assertEquals(2, b.stoneLeft);
		settle(b);

		// a bomb in the word breaks the stone next to it: points, tiki and bomb tiki
		b.setValue(1, 3, b.getBombValue(1));
		assertEquals('?', Board.valueToChar(b.getValue(b.getBox(1, 3))));
		b.completeWord(new int[] {0, 1, 2}, new int[] {3, 3, 3}, 0, 3, 0);
		assertEquals(1, b.completeWordBombStrenght);
		assertEquals(0, b.getStoneLevel(b.getBox(2, 2)));
		assertEquals(1, b.stoneLeft);
		assertEquals(30, b.score);
		assertEquals(10 + 10 + 5, b.tiki);
		settle(b);

		// timed scoring: tiki times the stones broken
		b.completeWord(new int[] {2, 2, 3}, new int[] {1, 0, 0}, 0, 3, 1);
		assertEquals(30 + 25, b.score);
		assertEquals(35, b.tiki);
		assertEquals(0, b.stoneLeft);
		settle(b);

		// a five-letter word leaves a bomb on its last letter
		b.completeWord(new int[] {3, 3, 3, 3, 3}, new int[] {0, 1, 2, 3, 4}, 0, 5, 0);
		assertEquals(1, b.getBombStrenght(b.getValue(b.getBox(3, 4))));
		assertEquals(0, b.getValue(b.getBox(3, 3)));
		settle(b);

		// 'q' is "qu": it counts twice in the average length
		b.setValue(0, 0, b.charToValue('q'));
		b.completeWord(new int[] {0, 0, 0}, new int[] {0, 1, 2}, 0, 3, 0);
		assertEquals(7, b.completedWordCount);
		assertEquals(6 * 3 + 5 + 1, b.completedWordLengthSum);
		// The score is scaled by the average length in 8.8 fixed point: 24 * 256 / 7 = 877, and 55
		// * 877 >> 8 = 188.
		assertEquals(55 * ((24 << 8) / 7) >> 8, b.getFinalScoreWithoutTimeBonus());
		// 42999 ms counts as 42 whole seconds, at 5 points each.
		assertEquals(5 * 42, b.getTimeRemainingScore(42999));

		// passing 100 tiki turns three letters wild, those on stones first
		Board w = board("", 1, 0, 2,
				"....",
				"....",
				"oooo");
		w.tiki = 95;
		w.completeWord(new int[] {0, 1, 2}, new int[] {0, 0, 0}, 0, 3, 0);
		assertEquals(105, w.tiki);
		// The word's last cell (2,0) is cleared, and the other three stone cells turn wild.
		assertEquals("_???", row(w, 2));
	}

	@Test
	public void aBombInAWordGoesOffOnce() {
		Board b = board("", 1, 0, 2,
				"....",
				"o...",
				"....");
		b.setValue(1, 1, b.getBombValue(1));
		b.completeWord(new int[] {1, 1, 1}, new int[] {1, 2, 3}, 0, 3, 0);
		// A single hit took the level-2 stone down to level 1, so the bomb went off only once.
		assertEquals(1, b.getStoneLevel(b.getBox(1, 0)));
		assertEquals(10, b.score);
		assertEquals(10 + 5, b.tiki);
	}

	@Test
	public void swapsAndUnswaps() {
		Board b = board("", 1, 0, 1,
				"..-  ab",
				"...  cde");

		assertTrue(b.swap(0, 0, 0, 1));
		assertEquals("ba-", row(b, 0));
		assertTrue(b.swapped);
		assertEquals(0, b.swapCol1);
		assertEquals(1, b.swapCol2);
		// the same pair again takes the swap back
		assertTrue(b.swap(0, 1, 0, 0));
		assertEquals("ab-", row(b, 0));
		assertFalse(b.swapped);

		assertFalse(b.swap(1, 1, 1, 1));
		// Column 2 of row 0 has no cell, so the swap is refused; swapping a cell with itself is
		// refused too.
		assertFalse(b.swap(0, 1, 0, 2));

		// a new swap first undoes the last one
		assertTrue(b.swap(1, 0, 1, 1));
		assertEquals("dce", row(b, 1));
		assertTrue(b.swap(1, 1, 1, 2));
		assertEquals("ced", row(b, 1));
		b.unswap();
		assertEquals("cde", row(b, 1));
		assertFalse(b.swapped);
		b.unswap();
		assertEquals("cde", row(b, 1));

		// a word that does not use the swap takes it back
		assertTrue(b.swap(0, 0, 1, 0));
		b.completeWord(new int[] {1, 1, 0}, new int[] {1, 2, 1}, 0, 3, 0);
		assertFalse(b.swapped);
		assertEquals('a', letter(b, 0, 0));
		assertEquals('c', letter(b, 1, 0));
		settle(b);

		// a word that uses it keeps it
		b.setValue(0, 0, b.charToValue('a'));
		b.setValue(1, 0, b.charToValue('c'));
		assertTrue(b.swap(0, 0, 1, 0));
		b.completeWord(new int[] {1, 1, 1}, new int[] {0, 1, 2}, 0, 3, 0);
		assertFalse(b.swapped);
		assertEquals('c', letter(b, 0, 0));
	}

	@Test
	public void theGamesLevelsLoadFillAndCanBeWon() {
		Board b = new Board();
		b.initializeLetterFrequencyTable(resource("/letterFrequency.bin"));
		assertEquals(26, b.letterCount);
		for (int i = 0; i < 26; i++) {
			assertEquals((char) ('a' + i), b.letters[i]);
			assertTrue(b.letterFrequencies[i] > 0);
		}
		assertTrue(b.letterFrequencies[4] > b.letterFrequencies[25]); // e over z
		assertTrue(b.letterLockable[18]); // s

		for (int mode = 0; mode < K.modeCount; mode++) {
			b.initializeScoreRules(resource(mode == 0 ? "/relaxed.scorerules" : "/timed.scorerules"));
			assertEquals(20, b.wordTablesLength); // BoardLayer's longest path
			for (int n = 3; n < 20; n++) {
				assertTrue(b.wordStoneBreakingPoint[n] > b.wordStoneBreakingPoint[n - 1]);
				assertTrue(b.wordTikiMovement[n] >= b.wordTikiMovement[n - 1]);
				assertTrue(b.wordGenerateBomb[n] >= 0 && b.wordGenerateBomb[n] <= 6);
			}
			assertTrue(b.getGeneratedBombValue(6) != Board.EMPTY_VALUE); // the bonus word's bomb

			for (int id = 0; id < K.numberOfLevel; id++) {
				String file = K.getLevelFilename(id, mode);
				assertTrue(file, b.readLevel(resource(file)));
				assertTrue(file, b.name.length() > 0);
				// Rows and columns must each fit in the level's 4-bit fields.
				assertTrue(file, b.nRow <= 8 && b.nCol <= 13); // BoardLayer's path bytes and tiles
				assertTrue(file, b.stoneLeft > 0);
				assertTrue(file, b.calculateSpawn);
				assertEquals(file, mode == 1, b.timeAllowed > 0);
				assertTrue(file, mode == 0 || b.showTiki);
				assertTrue(file, full(b));
				assertTrue(file, locksHoldLockableLetters(b));
				assertFalse(file, b.fallAndSpawn());
				assertTrue(file + " " + b.bonusWord, spellsWithOneSwap(b, b.bonusWord));

				// whatever words clear, letters come back to every cell and settle
				b.clear(false);
				settle(b);
				assertTrue(file, full(b));
			}
		}
	}

	// ------------------------------------------------------------------

	/**
	 * A level read by Board.readLevel, with one letter 'e' to draw and the
	 * rules of RULES. Rows are cells, then optionally the letters they start
	 * with. Cells: . cell, - none, o stone, 1-3 lock, A-C locked stone.
	 * Letters: . random, ? wild, a-z that letter.
	 */
	static Board board(String bonus, int flags, int time, int stone, String... rows) {
		int nRow = rows.length;
		// The width comes from the cell part of the first row, before any letters.
		int nCol = rows[0].split(" +")[0].length();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		string(out, "test");
		string(out, bonus);
		out.write(flags);
		out.write(time);
		// The row and column counts share one byte, so each must be at most 15; letter positions
		// use the same packing.
		out.write(nRow << 4 | nCol);
		out.write(stone);
		// One spare slot pads an odd cell count, so the last byte's low nibble is 0.
		int[] nibbles = new int[nRow * nCol + 1];
		ByteArrayOutputStream wilds = new ByteArrayOutputStream();
		ByteArrayOutputStream letters = new ByteArrayOutputStream();
		for (int i = 0; i < nRow; i++) {
			String[] parts = rows[i].split(" +");
			for (int j = 0; j < nCol; j++) {
				char c = parts[0].charAt(j);
				// Bit 0 marks a cell, bit 1 a stone and bits 2-3 the lock level; for example, '1'
				// gives 5 and 'A' gives 7.
				int nibble = c == '-' ? 0 : c == '.' ? 1 : c == 'o' ? 3
						: c <= '3' ? (c - '0') << 2 | 1 : (c - 'A' + 1) << 2 | 3;
				nibbles[i * nCol + j] = nibble;
			}
			for (int j = 0; parts.length > 1 && j < parts[1].length(); j++) {
				char c = parts[1].charAt(j);
				if (c == '?') {
					wilds.write(i << 4 | j);
				} else if (c != '.') {
					letters.write(i << 4 | j);
					letters.write(c);
				}
			}
		}
		for (int k = 0; k < nRow * nCol; k += 2) {
			out.write(nibbles[k] << 4 | nibbles[k + 1]);
		}
		out.write(wilds.size());
		out.write(wilds.toByteArray(), 0, wilds.size());
		out.write(letters.size() / 2);
		out.write(letters.toByteArray(), 0, letters.size());

		Board b = new Board();
		b.initializeLetterFrequencyTable(new ByteArrayInputStream(new byte[] {1, (byte) ('e' - 0x80), 1, 0}));
		ByteArrayOutputStream rules = new ByteArrayOutputStream();
		rules.write(RULES.length);
		for (int[] r : RULES) {
			rules.write(r[0]);
			rules.write(r[1]);
			rules.write(r[2]);
			rules.write(r[3]);
			// Each rule takes five bytes, and the fifth is always 0.
			rules.write(0);
		}
		b.initializeScoreRules(new ByteArrayInputStream(rules.toByteArray()));
		assertTrue(b.readLevel(new ByteArrayInputStream(out.toByteArray())));
		return b;
	}

	static void string(ByteArrayOutputStream out, String s) {
		// The length goes in the first of two bytes, with the second 0, and each char takes one
		// byte, so only short ASCII names fit.
		out.write(s.length());
		out.write(0);
		for (int i = 0; i < s.length(); i++) {
			out.write(s.charAt(i));
		}
	}

	static InputStream resource(String name) {
		InputStream in = BoardTest.class.getResourceAsStream(name);
		assertNotNull(name, in);
		return in;
	}

	/** Runs the falls until nothing moves, as BoardLayer's ticks do. */
	static void settle(Board b) {
		int moves = 0;
		while (b.fallAndSpawn()) {
			// A bound on the number of steps turns a board that never settles into a failure
			// instead of a hang.
			assertTrue("the letters never settle", ++moves < 100);
		}
	}

	static char letter(Board b, int i, int j) {
		return Board.valueToChar(b.getValue(b.getBox(i, j)));
	}

	/** A row as its letters: '_' empty, '?' wild, '-' no cell. */
	static String row(Board b, int i) {
		StringBuffer s = new StringBuffer();
		for (int j = 0; j < b.nCol; j++) {
			s.append(b.exists(i, j) ? letter(b, i, j) : '-');
		}
		return s.toString();
	}

	static boolean full(Board b) {
		for (int i = 0; i < b.nRow; i++) {
			if (row(b, i).indexOf('_') >= 0) return false;
		}
		return true;
	}

	/** Locked cells are dealt only letters marked lockable (a word can start on them). */
	static boolean locksHoldLockableLetters(Board b) {
		for (int i = 0; i < b.nRow; i++) {
			for (int j = 0; j < b.nCol; j++) {
				short box = b.getBox(i, j);
				if (!b.exists(box) || b.getLockLevel(box) == 0) continue;
				char c = letter(b, i, j);
				if (c == '?') continue;
				if (!b.letterLockable[c - 'a']) return false;
			}
		}
		return true;
	}

	/** Whether the word can be spelled on the board, at most after one swap of neighbours. */
	static boolean spellsWithOneSwap(Board b, String word) {
		if (word.length() == 0 || spells(b, word)) return true;
		for (int i = 0; i < b.nRow; i++) {
			for (int j = 0; j < b.nCol; j++) {
				// Right, down, down-right and down-left cover each pair of neighbours once.
				for (int d = 0; d < 4; d++) {
					int i2 = i + (d == 0 ? 0 : 1);
					int j2 = j + (d == 1 ? 0 : d == 3 ? -1 : 1);
					// Pairs that involve a locked cell are skipped.
					if (b.getLockLevel(b.getBox(i, j)) > 0 || b.getLockLevel(b.getBox(i2, j2)) > 0) continue;
					if (b.swap(i, j, i2, j2)) {
						boolean spelled = spells(b, word);
						b.unswap();
						if (spelled) return true;
					}
				}
			}
		}
		return false;
	}

	/** A path of neighbouring cells; a locked letter can only start it; '?' is any letter. */
	static boolean spells(Board b, String word) {
		boolean[][] used = new boolean[b.nRow][b.nCol];
		for (int i = 0; i < b.nRow; i++) {
			for (int j = 0; j < b.nCol; j++) {
				if (trace(b, word, 0, i, j, used)) return true;
			}
		}
		return false;
	}

	static boolean trace(Board b, String word, int k, int i, int j, boolean[][] used) {
		// exists comes first, so neighbours off the board are turned away before used is indexed.
		if (!b.exists(i, j) || used[i][j]) return false;
		if (k > 0 && b.getLockLevel(b.getBox(i, j)) > 0) return false;
		char c = letter(b, i, j);
		if (c != '?' && c != word.charAt(k)) return false;
		if (k == word.length() - 1) return true;
		used[i][j] = true;
		for (int di = -1; di <= 1; di++) {
			for (int dj = -1; dj <= 1; dj++) {
				if ((di != 0 || dj != 0) && trace(b, word, k + 1, i + di, j + dj, used)) {
					// The mark is taken back on every return, so other start cells can use this
					// cell.
					used[i][j] = false;
					return true;
				}
			}
		}
		used[i][j] = false;
		return false;
	}
}
