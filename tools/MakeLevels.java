import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes the data files that com.ralvidor.kahuna.Board reads, in src/main/resources:
 * the 14 levels (/level0_0.lvl ... /level0_6.lvl classic, /level1_0.lvl ...
 * /level1_6.lvl timed, the names of K.getLevelFilename), /letterFrequency.bin,
 * /relaxed.scorerules and /timed.scorerules.
 * Run from the project's root: java tools/MakeLevels.java
 * <p>
 * All numbers are written as Board reads them through RalvidorIO: little-endian,
 * a string as a u16 length then one byte a character.
 */
public class MakeLevels {

	static final File OUT = new File("src/main/resources");

	/** Level flag: Board works out the spawn points (without it no letter ever spawns). */
	static final int SPAWN = 0x01;

	/** Level flag: the tiki gauge is shown (BoardLayer draws the timed countdown in it too). */
	static final int TIKI = 0x02;

	/*
	 * The levels. Each row of a board is its cells, then, after spaces, the letters
	 * it starts with (leave them out for all random letters).
	 *
	 * Cells:                                 Letters:
	 *   .      a cell                          . or -  a random letter
	 *   -      no cell                         a-z     that letter
	 *   o      a stone (break them all to win) ?       a wild letter
	 *   1 2 3  a cell locked 1, 2 or 3 times
	 *   A B C  a stone locked 1, 2 or 3 times
	 *
	 * A word breaks one level of each stone it crosses; a stone's level is the level's
	 * "stone" value. A locked letter can only start a word; each word it starts (or each
	 * bomb that reaches it) takes one lock off, and a locked stone only breaks once free.
	 * Time is the timed version's limit as Board encodes it: minutes * 10 + tenths of a
	 * minute, that is units of 6 seconds (35 = 3:30). The classic version has no limit (0); the timed version always
	 * shows the tiki gauge, which holds the countdown and is its score multiplier.
	 */
	static final Level[] LEVELS = {
		// 0: stones. Words across the stones break them.
		new Level("Sandy Shore", "wave", 1, 0, 30,
			"......",
			".o..o.",
			"......  .wave.",
			"..oo..",
			"......",
			".o..o."),

		// 1: swapping. The bonus word is on the board with two letters swapped.
		new Level("Shell Cove", "shell", 1, 0, 35,
			".......",
			".o.o.o.",
			".......  .sehll.",
			"..o.o..",
			".o...o.",
			"...o..."),

		// 2: bombs. Long words leave a bomb; a word using it blows up the stones around.
		new Level("Lava Rocks", "island", 1, 0, 45,
			"........",
			".oo..oo.",
			".oo..oo.  ..?.....",
			"........",
			"........  .island.",
			".oo..oo.",
			".oo--oo.  .....?.."),

		// 3: locked letters and locked stones.
		new Level("Coral Gate", "coral", 1, 0, 40,
			"........",
			".o.11.o.",
			"..o..o..",
			"1......1  ..coral.",
			".o.AA.o.",
			"..1..1..",
			"-.o..o.-"),

		// 4: the tiki gauge. Words raise it; each time it fills, three letters turn wild.
		new Level("Tiki Bay", "lagoon", 1, TIKI, 50,
			"--....--",
			"-.o..o.-",
			"..o11o..",
			".o....o.  .lagoon.",
			"..o..o..",
			".1.oo.1.",
			".o....o.",
			"oo.--.oo"),

		// 5: thick stones (two words each), double locks, a longer bonus word.
		new Level("Deep Reef", "volcano", 2, TIKI, 60,
			"........",
			".o.22.o.  .......o",
			".oo..oo.  ......n.",
			"........  .volca..",
			"2..BB..2",
			"........",
			".oo..oo.",
			"........"),

		// 6: the last level: stones of three, triple locks, the widest board.
		new Level("Big Kahuna", "treasure", 3, TIKI, 70,
			"-.......-",
			"..o.3.o..",
			".o.....o.  ........e",
			"1.......1  .tre?sur.",
			"..C.2.C..",
			".o.....o.",
			"..2...2..",
			"-o.---.o-"),
	};

	/**
	 * English letter frequencies in hundredths of a percent. A letter marked
	 * lockable may be dealt to a locked cell: the letters that often start a word.
	 */
	static final Object[][] LETTERS = {
		// letter  frequency  lockable
		{ "a",  817, true  },
		{ "b",  149, true  },
		{ "c",  278, true  },
		{ "d",  425, true  },
		{ "e", 1270, false },
		{ "f",  223, true  },
		{ "g",  202, true  },
		{ "h",  609, true  },
		{ "i",  697, false },
		{ "j",   15, false },
		{ "k",   77, false },
		{ "l",  403, true  },
		{ "m",  241, true  },
		{ "n",  675, false },
		{ "o",  751, false },
		{ "p",  193, true  },
		{ "q",   10, false },
		{ "r",  599, true  },
		{ "s",  633, true  },
		{ "t",  906, true  },
		{ "u",  276, false },
		{ "v",   98, false },
		{ "w",  236, true  },
		{ "x",   15, false },
		{ "y",  197, false },
		{ "z",    7, false },
	};

	/*
	 * Score rules, one row per word length (1 to 20, the longest path BoardLayer builds).
	 * tiki:   how much the tiki gauge rises (100 = full, then three letters turn wild)
	 * bombTiki: the further rise for each stone a bomb breaks
	 * bomb:   the strength (1-6, 0 none) of the bomb the word leaves on its last letter;
	 *         the bonus word leaves the bomb of max(6, its length)
	 * points: the score for each stone broken (classic; timed scores tiki * stones)
	 * A word scores, and moves the gauge, only when it breaks a stone.
	 */
	static final int[][] RELAXED = {
		// length  tiki  bombTiki  bomb  points
		{  1,    0,    0,    0,     0 },
		{  2,    0,    0,    0,     0 },
		{  3,    3,    2,    0,    10 },
		{  4,    6,    2,    0,    30 },
		{  5,   10,    2,    0,    60 },
		{  6,   15,    2,    1,   100 },
		{  7,   21,    2,    1,   150 },
		{  8,   28,    2,    2,   210 },
		{  9,   36,    2,    2,   280 },
		{ 10,   45,    2,    3,   360 },
		{ 11,   55,    2,    3,   450 },
		{ 12,   66,    2,    4,   550 },
		{ 13,   78,    2,    4,   660 },
		{ 14,   91,    2,    5,   780 },
		{ 15,  100,    2,    5,   910 },
		{ 16,  100,    2,    6,  1050 },
		{ 17,  100,    2,    6,  1200 },
		{ 18,  100,    2,    6,  1360 },
		{ 19,  100,    2,    6,  1530 },
		{ 20,  100,    2,    6,  1710 },
	};

	/** Timed: the gauge (the score multiplier) rises faster and bombs come a letter sooner. */
	static final int[][] TIMED = {
		// length  tiki  bombTiki  bomb  points
		{  1,    0,    0,    0,     0 },
		{  2,    0,    0,    0,     0 },
		{  3,    6,    4,    0,    10 },
		{  4,   10,    4,    0,    30 },
		{  5,   15,    4,    1,    60 },
		{  6,   21,    4,    1,   100 },
		{  7,   28,    4,    2,   150 },
		{  8,   36,    4,    2,   210 },
		{  9,   45,    4,    3,   280 },
		{ 10,   55,    4,    3,   360 },
		{ 11,   66,    4,    4,   450 },
		{ 12,   78,    4,    4,   550 },
		{ 13,   91,    4,    5,   660 },
		{ 14,  100,    4,    5,   780 },
		{ 15,  100,    4,    6,   910 },
		{ 16,  100,    4,    6,  1050 },
		{ 17,  100,    4,    6,  1200 },
		{ 18,  100,    4,    6,  1360 },
		{ 19,  100,    4,    6,  1530 },
		{ 20,  100,    4,    6,  1710 },
	};

	/**
	 * The largest board the levels use; nine 16-pixel tiles fit beside the gauge on a
	 * 176-pixel screen.
	 */
	static final int MAX_ROWS = 8, MAX_COLS = 9;

	public static void main(String[] args) throws IOException {
		OUT.mkdirs();
		for (int id = 0; id < LEVELS.length; id++) {
			Level level = LEVELS[id];
			save("level0_" + id + ".lvl", level.bytes(SPAWN | level.flags, 0));
			save("level1_" + id + ".lvl", level.bytes(SPAWN | TIKI, level.time));
		}
		save("letterFrequency.bin", letterFrequency());
		save("relaxed.scorerules", scoreRules(RELAXED));
		save("timed.scorerules", scoreRules(TIMED));
	}

	/** One level: its name, bonus word, stone level, classic flags, timed limit and board. */
	static class Level {
		String name, bonusWord;
		int stone, flags, time;
		String[] cells, letters;

		Level(String name, String bonusWord, int stone, int flags, int time, String... rows) {
			this.name = name;
			this.bonusWord = bonusWord;
			this.stone = stone;
			this.flags = flags;
			this.time = time;
			cells = new String[rows.length];
			letters = new String[rows.length];
			for (int i = 0; i < rows.length; i++) {
				String[] parts = rows[i].trim().split(" +");
				cells[i] = parts[0];
				letters[i] = parts.length > 1 ? parts[1] : "";
			}
		}

		/**
		 * Board.readLevel's format: name, bonus word, flags, time, rows << 4 | cols,
		 * stone level, the cells two to a byte (high nibble first; a nibble is
		 * lock << 2 | stone << 1 | exists), then the wild cells and the set letters.
		 */
		byte[] bytes(int flags, int time) {
			int rows = cells.length, cols = cells[0].length();
			check(rows <= MAX_ROWS && cols <= MAX_COLS, "board too big");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			string(out, name);
			string(out, bonusWord);
			out.write(flags);
			out.write(time);
			out.write(rows << 4 | cols);
			out.write(stone);

			int stones = 0;
			int[] nibbles = new int[rows * cols + 1];
			for (int i = 0; i < rows; i++) {
				check(cells[i].length() == cols, "ragged row " + i);
				for (int j = 0; j < cols; j++) {
					char c = cells[i].charAt(j);
					int nibble;
					if (c == '-') nibble = 0;
					else if (c == '.') nibble = 1;
					else if (c == 'o') nibble = 3;
					else if (c >= '1' && c <= '3') nibble = (c - '0') << 2 | 1;
					else if (c >= 'A' && c <= 'C') nibble = (c - 'A' + 1) << 2 | 3;
					else throw new IllegalArgumentException(name + ": cell " + c);
					if ((nibble & 2) != 0) stones++;
					nibbles[i * cols + j] = nibble;
				}
			}
			check(stones > 0, "no stone to break");
			for (int k = 0; k < rows * cols; k += 2) {
				out.write(nibbles[k] << 4 | nibbles[k + 1]);
			}

			ByteArrayOutputStream wild = new ByteArrayOutputStream();
			ByteArrayOutputStream set = new ByteArrayOutputStream();
			int wilds = 0, sets = 0;
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < letters[i].length(); j++) {
					char c = letters[i].charAt(j);
					if (c == '.' || c == '-') continue;
					check(j < cols && cells[i].charAt(j) != '-', "letter on no cell");
					if (c == '?') {
						wild.write(i << 4 | j);
						wilds++;
					} else {
						check(c >= 'a' && c <= 'z', "letter " + c);
						set.write(i << 4 | j);
						set.write(c);
						sets++;
					}
				}
			}
			out.write(wilds);
			out.write(wild.toByteArray(), 0, wild.size());
			out.write(sets);
			out.write(set.toByteArray(), 0, set.size());
			return out.toByteArray();
		}

		void check(boolean ok, String what) {
			if (!ok) throw new IllegalArgumentException(name + ": " + what);
		}
	}

	/** Board.initializeLetterFrequencyTable's format: count, then letter (+ 0x80 when lockable), s16 frequency. */
	static byte[] letterFrequency() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(LETTERS.length);
		for (Object[] row : LETTERS) {
			int letter = ((String) row[0]).charAt(0);
			out.write(((Boolean) row[2]).booleanValue() ? letter - 0x80 : letter);
			s16(out, ((Integer) row[1]).intValue());
		}
		return out.toByteArray();
	}

	/** Board.initializeScoreRules's format: count, then per length tiki, bomb tiki, bomb, s16 points. */
	static byte[] scoreRules(int[][] table) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(table.length);
		for (int i = 0; i < table.length; i++) {
			if (table[i][0] != i + 1 || table[i][3] > 6) throw new IllegalArgumentException("row " + i);
			out.write(table[i][1]);
			out.write(table[i][2]);
			out.write(table[i][3]);
			s16(out, table[i][4]);
		}
		return out.toByteArray();
	}

	/** RalvidorIO.write_string_8: u16 length, then the characters as bytes. */
	static void string(ByteArrayOutputStream out, String s) {
		s16(out, s.length());
		for (int i = 0; i < s.length(); i++) out.write(s.charAt(i));
	}

	static void s16(ByteArrayOutputStream out, int v) {
		out.write(v & 0xFF);
		out.write(v >> 8 & 0xFF);
	}

	static void save(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(OUT, name));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
