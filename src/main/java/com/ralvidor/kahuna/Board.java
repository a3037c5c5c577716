package com.ralvidor.kahuna;

import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorIO;
import com.ralvidor.maglet.Maglet;

import java.io.IOException;
import java.io.InputStream;

/**
 * A grid of 16-bit boxes with the level's letter and score tables. Falls, spawns, swaps,
 * destructions and score changes are reported to listener when it is set.
 */
public class Board {
	// box bit layout:
	// bits 0-5: value
	// bit 6: spawn point
	// bit 7: exists
	// bits 8-9: lock level
	// bits 10-11: stone level
	public final static int BOX_EXISTS_MASK  = 0x0080;
	public final static int BOX_SPAWN_MASK   = 0x0040;
	/**
	 * Values 1..26 are 'a'..'z', WILD_VALUE is 27, and bombs of strength 1..6 take 28..33. Any
	 * higher value makes valueToChar throw.
	 */
	public final static int BOX_VALUE_MASK   = 0x003f; // value
	public final static int BOX_LOCK_MASK    = 0x0300;
	public final static int BOX_STONE_MASK   = 0x0c00;

	public final static int BOX_LOCK_SHIFT   = 8;
	public final static int BOX_STONE_SHIFT  = 10;

	public final static int BOX_DEFAULT      = 0;

	public final static int EMPTY_VALUE      = 0; // 6-bit value
	public final static int WILD_VALUE       = 27; // 6-bit value
	public String name;
	public String bonusWord;

	public byte nRow;
	public byte nCol;
	public short [][] board;

	// swap info
	public boolean swapped;
	public byte swapRow1;
	public byte swapCol1;	
	public byte swapRow2;
	public byte swapCol2;

	// letter information
	public int letterCount;
	public int letterFrequencyTotal;
	public char [] letters;
	public short [] letterFrequencies;
	public boolean [] letterLockable;

	// score table
	public int wordTablesLength;
	public byte [] wordTikiMovement;
	public byte [] wordTikiMovementFromBomb;
	public byte [] wordGenerateBomb;
	public short [] wordStoneBreakingPoint;

	// score information
	public int score; 
	public int tiki; 
	public int completedWordLengthSum;
	public int completedWordCount;

	// level information
	public int timeAllowed;
	public int stoneLeft;

	// spawn/fall information
	public int fallXDirection; // column scan direction while falling: 1 = left to right, -1 = right to left
	public boolean showTiki;
	public boolean calculateSpawn;

	// status change listener
	public BoardLayer listener;

	// last completed word bomb strenght
	public int completeWordBombStrenght;
	public int completeWordStoneStrenght;

	// maximum attempt of falling & spawn routine
	public final static int INFINITE_LOOP_LIMIT = 1000;

	/**
	 * The stream is closed here once the table has been read from it.
	 */
	public void setLetterFrequency (String letterFrequency_filename)
	{
		InputStream in = Maglet.getInstance().getResourceInputStream(letterFrequency_filename);

		initializeLetterFrequencyTable(in);

		try {
			in.close();
		} catch (IOException e) { }
	}

	/**
	 * The stream is closed here once the rules have been read from it.
	 */
	public void setScoreRules (String scoreRules_filename)
	{
		InputStream in = Maglet.getInstance().getResourceInputStream(scoreRules_filename);

		initializeScoreRules(in);

		try {
			in.close();
		} catch (IOException e) { }
	}

	// level-importing
	public boolean readLevel (InputStream inputStream)
	{
		// clear layer information
		score = 0;
		tiki  = 0;
		completedWordLengthSum = 0;
		completedWordCount     = 0;
		stoneLeft = 0;

		// The listener is detached while the board is built, so the settling falls and value
		// placement below notify nothing. Every return restores it.
		BoardLayer backupListener = listener;
		listener = null; // disable listener notification

		// compose board layers
		RalvidorIO io = RalvidorGame.maglet.io;
		io.bind(inputStream);

		// header layer value
		name = io.read_string_8();
		bonusWord = io.read_string_8();

		short b = io.read_u8();
		// Bit 0 asks for spawn points to be derived from the layout; bit 1 turns the tiki gauge
		// on.
		calculateSpawn = (b & 0x01) > 0;
		showTiki       = (b & 0x02) > 0;

		b = io.read_u8(); // encoded timeAllowed
		// The tens digit counts minutes and the units digit counts tens of seconds. For example,
		// 25 gives 2*60 + 5*6 = 150 s, stored as 150000 ms.
		timeAllowed = (b / 10) * 60 + (b % 10) * 6;
		timeAllowed *= 1000; // convert to milisecond

		b = io.read_u8(); // encoded 8-bit nRow & nCol
		// The high nibble is the row count and the low nibble the column count, so 0x9C means 9
		// rows by 12 columns, and neither can exceed 15.
		int nRow_temp = b >>> 4;
		int nCol_temp = b & 0x0F;

		if (io.exception != null) { listener = backupListener; return false; }

		setBoardSize(nRow_temp, nCol_temp);

		// import layers
		swapped = false;
		fallXDirection = 1;

		short stoneLevel = io.read_u8(); // stone level given to every stone box

		// Two cells share each byte, high nibble first. The flag is not reset per row, so with an
		// odd column count one byte spans the end of one row and the start of the next.
		boolean sub4bits = true; // the left 4 bits
		int dd = 0;
		for (int i = 0; i < nRow; i++)
		{
			for (int j = 0; j < nCol; j++)
			{
				if (sub4bits) dd = io.read_u8();
				else dd <<= 4;

				// After the shift, the current cell is always in the high nibble: bit 4 marks an
				// existing box, bit 5 a stone, and bits 6-7 give the lock level.
				boolean exists = (dd & 0x10) != 0; // 4 bits space
				boolean stone  = (dd & 0x20) != 0; // stone
				int initialLock = (dd & 0xC0) >>> 6; // encoded 2bits

				setExists(i, j, exists);
				if (exists) 
				{
					// copy masked content
					setLockLevel(i, j, initialLock);

					setStoneLevel(i, j, stone ? stoneLevel : 0);
				}

				if (stone) stoneLeft += stoneLevel;

				sub4bits = !sub4bits;
			}
		} // end of loops

		if (io.exception != null) { listener = backupListener; return false; }

		// fixing spawn point
		if (calculateSpawn)
		{
			// A box becomes a spawn point when none of the three boxes that could feed it (up,
			// up-left, up-right) exists, so row 0 always qualifies. Starting at nRow is harmless
			// because exists() is false outside the board.
			for (int i = nRow; i >= 0; i--)
			{
				for (int j = 0; j < nCol; j++)
				{
					// still cannot decide
					if (exists(i, j) && !exists(i-1,j)
						&& !exists(i-1,j-1) && !exists(i-1,j+1)) setSpawn(i, j, true);
				}
			}
		}

		// falling routine
		for (int counter = INFINITE_LOOP_LIMIT;	fallAndSpawn() && counter > 0; counter--); // all boxes without value will fall

		// spawn value for lock boxes
		for (int i = 0; i < nRow; i++)
			for (int j = 0; j < nCol; j++)
			{
				// Every filled locked box gets its letter redrawn from the lockable letters only.
				short box = getBox(i, j);
				if (exists(box) && getLockLevel(box) != 0 && !isEmpty(box))
					setValue(i, j, spawnRandomValue(true));
			}

		// initialize with wild-value boxes
		short nBoxes = io.read_u8();
		for (int count = 0; count < nBoxes; count++)
		{
			short d = io.read_u8(); // row/col
			// Packed as (row << 4) | col. The position must lie inside the board, because setValue
			// does no bounds check.
			int i = d >>> 4 ; // row
			int j = d & 0x0F; // col

			setValue(i, j, WILD_VALUE);
		}

		// custom initial number
		nBoxes = io.read_u8();
		for (int count = 0; count < nBoxes; count++)
		{
			short d = io.read_u8(); // row/col
			int i = d >>> 4 ; // row
			int j = d & 0x0F; // col
			// The char is read as a signed byte. Anything other than '_' or 'a'..'z' becomes a
			// wild box.
			char c = (char) io.read_s8();

			setValue(i, j, charToValue(c));
		}

		listener = backupListener;
		// onNewBoard fires only for a level read without an IO error.
		if (io.exception == null && listener != null) listener.onNewBoard(this);

		return io.exception == null;
	}

	/**
	 * Out-of-range positions report false, so probing neighbours at the edges is allowed.
	 */
	public boolean exists(int i, int j)
	{
		if (i < 0 || i >= nRow ||
			j < 0 || j >= nCol) return false;

		return exists(board[i][j]);
	}

	public boolean exists(short box)
	{		
		return (box & BOX_EXISTS_MASK) != 0;
	}

	/**
	 * Out-of-range and missing boxes both read as 0: missing and empty.
	 */
	public short getBox(int i, int j)
	{
		if (!exists(i,j)) return 0;

		return board[i][j];
	}

	public boolean isSpawn(short box)
	{		
		return (box & BOX_SPAWN_MASK) != 0;
	}

	/**
	 * Goes through valueToChar, so a value above 33 throws here too.
	 */
	public boolean isEmpty(short box)
	{
		return valueToChar(getValue(box)) == '_';
	}

	public int getStoneLevel(short box)
	{
		return (box & BOX_STONE_MASK) >>> BOX_STONE_SHIFT;
	}

	public int getLockLevel(short box)
	{
		return (box & BOX_LOCK_MASK) >>> BOX_LOCK_SHIFT;
	}

	public int getValue(short box)
	{
		return box & BOX_VALUE_MASK;	
	}

	/**
	 * A letter can leave a box only if the box exists, is filled and is unlocked.
	 */
	public boolean canFallDown(short box)
	{
		return exists(box) && !isEmpty(box) && getLockLevel(box) == 0; 
	}

	/**
	 * Reports whether a letter may still reach (i, j) from up to depth + 1 rows above. Depth 0
	 * looks only at the three boxes directly above.
	 */
	public boolean canFallSoon(int i, int j, int depth)
	{
		if (depth < 0) return false;

		int next_depth = depth - 1;

		short box = getBox(i, j);

		// a missing or locked box cannot pass a letter down
		if (!exists(box) || getLockLevel(box) != 0) return false;

		// if current is not empty or spawn point, letter can fall down and not determined
		if (canFallDown(box)) return true;

		// if box is empty, value can fall from the top
		if (exists(box) && isEmpty(box))
		{
			short upper = getBox(i-1, j);
			short upperLeft = getBox(i-1, j - 1);
			short upperRight = getBox(i-1, j + 1);

			if (canFallDown(upper) || canFallDown(upperLeft) || canFallDown(upperRight)) return true;

			if (canFallSoon(i-1, j, next_depth) 
					|| canFallSoon(i-1, j-1, next_depth) 
					|| canFallSoon(i-1, j+1, next_depth)) return true;
		}

		return false;
	}

	public void setExists(int i, int j, boolean value)
	{
		if (value) board[i][j] |= BOX_EXISTS_MASK;
		else board[i][j] &= ~BOX_EXISTS_MASK;
	}

	public void setSpawn(int i, int j, boolean value)
	{
		if (value) board[i][j] |= BOX_SPAWN_MASK;
		else board[i][j] &= ~BOX_SPAWN_MASK;
	}

	public void setStoneLevel(int i, int j, int level)
	{
		board[i][j] &= ~BOX_STONE_MASK; // clear previous stone value bits
		board[i][j] |= (level << BOX_STONE_SHIFT) & BOX_STONE_MASK; // set value as necessary
	}

	public void setLockLevel(int i, int j, int level)
	{
		board[i][j] &= ~BOX_LOCK_MASK; // clear previous value bits
		board[i][j] |= (level << BOX_LOCK_SHIFT) & BOX_LOCK_MASK; // set value as necessary
	}

	/**
	 * Only the low six bits of val are kept, so 64 becomes 0, the empty value.
	 */
	public void setValue(int i, int j, int val)
	{
		board[i][j] &= ~BOX_VALUE_MASK; // clear previous value bits
		board[i][j] |= val & BOX_VALUE_MASK; // set value as necessary
	}

	// falling routine, return true if something was moved or may still move
	public boolean fallAndSpawn()
	{
		// Spawning first lets fresh letters start falling in this same pass.
		boolean moved = spawn();

		// The scan starts at the side fallXDirection names. This order decides which of two empty
		// boxes a diagonal letter reaches first.
		int start = fallXDirection > 0 ? 0 : nCol - 1;

		// Row 0 is never a target; it is filled only by spawning.
		for (int i = nRow - 1; i > 0; i--)
			for (int j = start; j >= 0 && j < nCol; j += fallXDirection)
			{
				short box = getBox(i, j);
				if (!exists(box)) continue;

				// box that still roll but cannot receive other rolls
				if (!isEmpty(box)) continue;

				// box that can receive other rolls but still cannot be decided
				short upper = getBox(i - 1, j);

				// A straight drop wins over a diagonal one. Reporting moved while a letter is
				// still on its way keeps the caller stepping instead of settling too early.
				if (canFallDown(upper))
				{
					fall(i - 1, j, i, j);
					moved = true;
					continue;					
				} else if (canFallSoon(i-1, j, 2))
				{
					moved = true;
					continue;
				}

				// The upper-left source is tried before the upper-right one.
				if (j > 0)
				{
					short upperLeft   = getBox(i-1, j-1);
					short immLeft     = getBox(i, j-1);

					// A diagonal slide is taken only if the box under the source is missing or
					// filled; otherwise the source drops straight into that box on its own.
					if (canFallDown(upperLeft) && (!exists(immLeft) || !isEmpty(immLeft)))
					{
						fall(i - 1, j - 1, i, j);
						moved = true;
						continue;
					} else
					{
						// can be empty
						// value cannot fall from both from left and up
						if (canFallSoon(i-1, j-1, 0)) moved = true;
					}
				}

				if (j + 1 < nCol)
				{
					short upperRight  = getBox(i-1, j + 1);
					short immRight     = getBox(i, j + 1);

					if (canFallDown(upperRight) && (!exists(immRight) || !isEmpty(immRight)))
					{
						fall(i - 1, j + 1 , i, j);
						moved = true;
					} else if (canFallSoon(i-1, j+1, 0)) 
					{
						moved = true;
					}

				}

			}
		// The non-short-circuit | makes the second spawn pass run even when something already
		// moved.
		return moved | spawn();
	}

	/**
	 * Only the six value bits move. Lock, stone, spawn and exists bits stay with their cells.
	 */
	public void fall(int prev_i, int prev_j, int now_i, int now_j)
	{
		short box = getBox(prev_i, prev_j);
		setValue(now_i, now_j, getValue(box));
		setValue(prev_i, prev_j, EMPTY_VALUE);

		if (listener != null) listener.onFall(this, prev_i, prev_j, now_i, now_j);
	}

	/**
	 * Fills every empty spawn box with an unrestricted random letter and returns whether anything
	 * was placed.
	 */
	public boolean spawn()
	{
		boolean moved = false;
		for (int i = 0; i < nRow; i++)
			for (int j = 0; j < nCol; j++)
			{
				if (!exists(i,j)) continue;
				short box = getBox(i, j);

				if (isEmpty(box) && isSpawn(box))
				{ 
					setValue(i, j, spawnRandomValue(false));
					if (listener != null) listener.onSpawn(this, i, j);
					moved = true;
				}
			}

		return moved;
	}

	/**
	 * Reads a count byte, then for each letter a char byte and a 16-bit weight. The weights are
	 * summed for spawnRandomValue.
	 */
	public void initializeLetterFrequencyTable(InputStream inputStream)
	{
		RalvidorIO io = RalvidorGame.maglet.io;
		io.bind(inputStream);

		letterCount = io.read_s8();
		letters             = new char[letterCount];
		letterFrequencies   = new short[letterCount];
		letterLockable      = new boolean[letterCount];
		letterFrequencyTotal = 0;

		for (int i = 0; i < letterCount; i++)
		{
			byte c = io.read_s8();
			char actual_c = (char) c;
			boolean lockable = false;
			// A negative char byte marks a lockable letter, with the high bit as the flag. Byte
			// 0xE1 (-31) becomes -31 + 0x80 = 97, 'a'.
			if (c < 0) 
			{
				actual_c = (char) (c + 0x80);
				lockable = true;
			}
			letters[i] = actual_c;

			letterFrequencies[i] = io.read_s16();
			letterLockable[i]	 = lockable;
			letterFrequencyTotal += letterFrequencies[i];
		}
	}

	/**
	 * There is one row per word length, and index 0 holds the one-letter rules. Every word length
	 * used later must not exceed wordTablesLength.
	 */
	public void initializeScoreRules(InputStream inputStream)
	{
		RalvidorIO io = RalvidorGame.maglet.io;
		io.bind(inputStream);

		wordTablesLength = io.read_s8();
		wordTikiMovement  = new byte[wordTablesLength];
		wordTikiMovementFromBomb  = new byte[wordTablesLength];
		wordGenerateBomb  = new byte[wordTablesLength];
		wordStoneBreakingPoint = new short[wordTablesLength];

		for (int i = 0; i < wordTablesLength; i++)
		{
			wordTikiMovement[i] = io.read_s8();
			wordTikiMovementFromBomb[i] = io.read_s8();
			wordGenerateBomb[i] = io.read_s8();
			wordStoneBreakingPoint[i] = io.read_s16();
		}
	}

	/**
	 * This is a weighted draw. With weights 3 and 1 the total is 4: gen 0-2 picks the first letter
	 * and 3 the second. A zero total makes % throw ArithmeticException.
	 */
	public int spawnRandomValue(boolean mustBeLockable)
	{
		int counter = mustBeLockable ? INFINITE_LOOP_LIMIT : 1;

		for (; counter > 0; counter--)
		{
			// the generated number must be non-negative, including 0
			int gen = (RalvidorGame.rand() % letterFrequencyTotal);
			int rangeTotal = 0;
			for (int i = 0; i < letterCount; i++)
			{
				rangeTotal += letterFrequencies[i];
				// When lockable letters are required, a draw that lands on a non-lockable letter
				// moves on to the next lockable one in table order. A fresh draw happens only when
				// none follows.
				if (gen < rangeTotal && (!mustBeLockable || letterLockable[i]))
					return charToValue(letters[i]);
			}
		}

		// Reached only when no lockable letter was found in any attempt.
		return charToValue(letters[0]);
	}

	/**
	 * Only values are cleared; existence, lock and stone bits remain. The swap record is dropped
	 * without exchanging the letters back.
	 */
	public void clear(boolean keepLockedBoxes)
	{
		for (int i = 0; i < nRow; i++)
		{
			for (int j = 0; j < nCol; j++)
			{
				if (!keepLockedBoxes || getLockLevel(getBox(i, j)) == 0)
					setValue(i, j, EMPTY_VALUE);
			}
		}

		swapped = false;
	}

	// swap status is changed
	public boolean swap(int i1, int j1, int i2, int j2)
	{
		// unswap original match
		boolean cancelLastSwap = swapped && ( 
				(i1 == swapRow1 && j1 == swapCol1 && i2 == swapRow2 && j2 == swapCol2)
				||	(i2 == swapRow1 && j2 == swapCol1 && i1 == swapRow2 && j1 == swapCol2)
		);

		// Undoing first keeps at most one swap pending. Repeating the pending swap, in either
		// order, stops here and returns true.
		unswap();

		if (cancelLastSwap) return true;

		// swap value
		if (i1 == i2 && j1 == j2) return false; // cannot swap to itself!

		short box1 = getBox(i1, j1);
		short box2 = getBox(i2, j2);

		// cannot swap to hole
		if (!exists(box1) || !exists(box2)) return false;

		// cannot swap to empty box -- to be updated
		if (isEmpty(box1) || isEmpty(box2)) return false;

		// Adjacency and locks are not checked here.
		int temp = getValue(box1);
		setValue(i1, j1, getValue(box2));
		setValue(i2, j2, temp);

		// store last swap information to unswap again
		swapped = true;
		swapRow1 = (byte) i1;
		swapCol1 = (byte) j1;
		swapRow2 = (byte) i2;
		swapCol2 = (byte) j2;

		if (listener != null) listener.onSwapLetter(this, i1, j1, i2, j2);

		return true;
	}

	// swap status is changed
	public void unswap()
	{
		// Restores by exchanging values again. The listener is told after swapped is cleared.
		if (swapped)
		{ 
			// undo _last_ swap
			short box1 = getBox(swapRow1, swapCol1);
			short box2 = getBox(swapRow2, swapCol2);
			int temp1 = getValue(box1);
			int temp2 = getValue(box2);
			setValue(swapRow1, swapCol1, temp2);
			setValue(swapRow2, swapCol2, temp1);
			swapped = false;

			if (listener != null) listener.onUnSwapLetter(this, swapRow1, swapCol1, swapRow2, swapCol2);
		}
	}

	/**
	 * Wild and all bombs share '?', so callers use getBombStrenght to tell them apart. Values
	 * above 33 throw.
	 */
	public static char valueToChar(int v)
	{
		if (v == EMPTY_VALUE) return '_';
		v--;
		if (v < 26) return (char) ('a' + v);
		switch (v - 26)
		{
		case 0: return '?';
		case 1: return '?';
		case 2: return '?';
		case 3: return '?';
		case 4: return '?';
		case 5: return '?';
		case 6: return '?';

		default: throw new RuntimeException ("Invalid value: " + (v-26));
		}
	}

	/**
	 * Any char other than '_' and 'a'..'z', including '?' and upper case, maps to wild.
	 */
	public int charToValue(char c)
	{
		if (c == '_') return EMPTY_VALUE;
		if (c >= 'a' && c <= 'z') return c - 'a' + 1;
		return WILD_VALUE;
	}

	/**
	 * Strength 3 gives 27 + 3 = 30.
	 */
	public int getBombValue(int bombStrength)
	{
		if (bombStrength  < 1 || bombStrength > 6) throw new RuntimeException ("Invalid Bomb Strenght" + bombStrength);
		return WILD_VALUE + bombStrength;
	}

	/**
	 * Returns 0 for letters, the empty value and plain wild.
	 */
	public int getBombStrenght(int value)
	{
		int s = value - WILD_VALUE;

		if (s < 1 || s > 6) return 0;

		return s;
	}

	public static char bombToChar(int bombStrenght)
	{
		if (bombStrenght < 1 || bombStrenght > 6) return '^';

		switch (bombStrenght)
		{
		case 1: return '=';
		case 2: return '{';
		case 3: return '}';
		case 4: return '[';
		case 5: return ']';
		case 6: return '~';
		}

		return '^';
	}

	/**
	 * Indexed by wordLength - 1, so the length must be from 1 to wordTablesLength. A zero entry
	 * means no bomb.
	 */
	public int getGeneratedBombValue(int wordLength)
	{
		byte bombStrength = wordGenerateBomb[wordLength - 1];

		if (bombStrength == 0) return EMPTY_VALUE;

		return getBombValue(bombStrength);
	}

	// set complete! ~ fixing each box -- update score & tiki
	public void completeWord(int [] highlightRow, int [] highlightCol, int start, int length, int scoreMethod)
	{
		// Both strengths are reset for each word. The layer reads them afterwards to choose a
		// sound.
		completeWordBombStrenght = 0;
		completeWordStoneStrenght = 0;

		// each 'q' counts as an extra letter
		int removeCount = 0;
		for (int i = start; i < start + length; i++)
		{
			if (valueToChar(getValue(getBox(highlightRow[i], highlightCol[i]))) == 'q') removeCount++;
		}

		// This sum feeds the average-length factor in getFinalScoreWithoutTimeBonus.
		completedWordLengthSum += length; // for average length
		completedWordLengthSum += removeCount; // for average length
		completedWordCount++;

		// The swap is kept only when the word uses one of the swapped cells; otherwise it is
		// reverted before any box is destroyed. The record is cleared either way, so a kept swap
		// becomes permanent.
		if (swapped)
		{
			boolean itsOwnWord = false;
			for (int i = start; i < start + length && !itsOwnWord; i++)
			{
				itsOwnWord |= (highlightRow[i] == swapRow1 && highlightCol[i] == swapCol1) 
				|| (highlightRow[i] == swapRow2 && highlightCol[i] == swapCol2);
			}

			if (!itsOwnWord) unswap();
			swapped = false;
		}

		int totalDestroyCount = 0;

		// explode all bombs that is included in this word -- expected not to include bomb that is generated!
		boolean hadDetonation = false;
		int totalDetonation = 0;
		for (int i = start; i < start + length; i++)
		{
			int bombStrength = getBombStrenght(getValue(getBox(highlightRow[i], highlightCol[i])));

			if (bombStrength > 0)
			{
				// The value is cleared first, so destroy on this cell later sees no bomb and each
				// bomb fires once. The cell always lies inside its own blast.
				setValue(highlightRow[i], highlightCol[i], EMPTY_VALUE); // the bomb goes off once, as in destroy
				int detonation = detonate(highlightRow[i], highlightCol[i], bombStrength, length);
				totalDetonation += detonation;
				// This becomes true only once detonations have broken at least one stone level.
				hadDetonation = totalDetonation > 0;
				totalDestroyCount += detonation;
				if (completeWordBombStrenght < bombStrength) completeWordBombStrenght = bombStrength;
			}
		}

		// Every word box is destroyed after the bombs, even if a blast already hit it, so a word
		// box can lose two lock or stone levels.
		for (int i = start; i < start + length; i++)
		{
			totalDestroyCount += destroy(highlightRow[i], highlightCol[i], false, length);
		}

		// generate the word
		int bombVal = getGeneratedBombValue(length);

		// The new bomb is placed after destruction so it is not cleared. It lands on the last box
		// of the word.
		if (bombVal != EMPTY_VALUE) setValue(highlightRow[start + length -1], highlightCol[start + length - 1], bombVal);

		// set score & tiki
		if (totalDestroyCount > 0)
		{
			// Reached only when a stone level broke, so a word that breaks none changes neither
			// score nor tiki.
			int updateScore = 0;
			int updateTiki  = 0;

			// Both score methods below use the tiki before this word's change.
			int previousTikiInt = tiki;
			int previousTiki = previousTikiInt / 100;

			updateTiki += wordTikiMovement[length - 1];
			if (hadDetonation) updateTiki += wordTikiMovementFromBomb[length - 1] * totalDetonation;

			// method 1 = score scales with tiki
			if (scoreMethod == 1) updateScore += Math.max(1, tiki) * totalDestroyCount;

			// method 0 = score scales with the stone breaking point of the word length
			if (scoreMethod == 0) updateScore += Math.max(1, wordStoneBreakingPoint[length - 1]) * totalDestroyCount;

			// one wild burst for every 100 tiki crossed
			int deltaValueToGenerateBomb = Math.max(0, (previousTikiInt + updateTiki)  / 100 - previousTiki);
			// For example, a tiki of 250 plus 120 gives 370 / 100 - 2 = 1 burst of up to three
			// wilds. A tiki loss never produces a negative count.
			for (int i = 0; i < deltaValueToGenerateBomb; i++)
			{
				generateRandomWild(3);				
			}

			tiki  += updateTiki;
			score += updateScore;

			if (listener != null)
			{
				listener.onAlterScore(this, score, updateScore);
				listener.onAlterTiki(this, tiki, updateTiki);
			}
		}
	}

	//complete bombing
	public int detonate(int row, int col, int bombStrength, int wordLength)
	{
		// The radius is strength + 0.5 in 8-bit fixed point. Strength 2 gives 2*256 + 128 = 640.
		int totalDestroyCount = 0;
		final int PREC_SHIFT = 8;

		// radius = strength + 0.5 in fixed point, rounded up to whole boxes for the scan range
		int radius =  bombStrength << PREC_SHIFT;
		radius += (1<<PREC_SHIFT) >> 1;
		int roundedRadius = radius >> PREC_SHIFT;

		// A leftover fraction widens the scan by one box, so 640 scans 3 boxes each way.
		if (radius - (roundedRadius << PREC_SHIFT) > 0) roundedRadius++;

		// The squared radius is truncated. For strength 2, 640*640 = 409600 and 409600 >> 16 = 6,
		// so offsets (2,1) are hit but (2,2), at 8, is not. For strength 1 the limit is 2, which
		// gives a 3 by 3 square.
		int radius_sq_result = ( (radius * radius) >> PREC_SHIFT) >> PREC_SHIFT; 

		if (roundedRadius > 0)
			for (int i = row - roundedRadius; i <= row + roundedRadius; i++)
			{
				int dRow = i - row;
				for (int j = col - roundedRadius; j <= col + roundedRadius; j++)
				{
					int dCol = j - col;

					if (dRow * dRow + dCol * dCol <= radius_sq_result)
					{
						// Positions off the board are skipped by destroy, because getBox returns a
						// missing box there.
						totalDestroyCount += destroy(i, j, true, wordLength);
					}
				}
			}

		return totalDestroyCount;
	}

	public int destroy(int i, int j, boolean fromBomb, int wordLength)
	{
		// A lock absorbs the hit and leaves the stone beneath untouched. The value is cleared
		// either way. Only broken stone levels and chained blast results are counted.
		int result = 0;
		short box = getBox(i, j);

		if (!exists(box)) return result;

		int currentStoneAmount = getStoneLevel(box);
		int currentLockAmount = getLockLevel(box);

		boolean destroyStone = false;
		boolean destroyLock = false;

		// exploded (only) lock box, not stone 
		if (currentLockAmount > 0)
		{
			setLockLevel(i, j, currentLockAmount - 1);

			destroyLock = true;
		} else
		{
			if (currentStoneAmount > 0)
			{
				setStoneLevel(i, j, currentStoneAmount - 1);
				// The level is recorded before it is reduced.
				if (completeWordStoneStrenght < currentStoneAmount) completeWordStoneStrenght = currentStoneAmount;
				destroyStone = true;

				stoneLeft--;
			}
		}

		// destroy count goes to total count only when stone is destroyed
		if (destroyStone) result++;

		if (listener != null) listener.onDestroy(this, i, j, wordLength, fromBomb, destroyLock, destroyStone);

		setValue(i, j, EMPTY_VALUE);

		// detonate bomb if the destroyed box contains one
		int bombStrength = getBombStrenght(getValue(box));

		// box was read before setValue, so the destroyed bomb's strength is still known here. This
		// is how blasts chain.
		if (bombStrength > 0) 
		{ 
			result += detonate(i, j, bombStrength, wordLength);

			if (completeWordBombStrenght < bombStrength) completeWordBombStrenght = bombStrength;
		}

		if (destroyStone)
		{
			// Fires on the break that brings stoneLeft to 0.
			if (stoneLeft == 0 && listener != null) listener.onSolved(this);
		}

		return result;
	}

	// score multiplied by the average completed word length
	public int getFinalScoreWithoutTimeBonus()
	{
		// The average word length is kept in 8-bit fixed point. A score of 1000 with 25 letters
		// over 5 words gives (25 << 8) / 5 = 1280, then 1000 * 1280 >> 8 = 5000. Zero words gives
		// 0.
		long x = completedWordCount == 0 ? 0 : score * ((long) (completedWordLengthSum << 8) / completedWordCount);

		return (int) (x >> 8);
	}

	// 5 point for EVERY extra second (ingame second though) ~ converted to millisecond!
	public int getTimeRemainingScore(int timeRemaining)
	{
		// Only whole seconds count: 12345 ms gives 5 * 12 = 60.
		return 5 * (timeRemaining / 1000);
	}

	// stone -> wild; letter -> wild
	public void generateRandomWild(int numberOfWildAllowed)
	{
		// First turns random stone-covered letters wild, then any letters. Wilds, bombs and empty
		// or missing boxes are never picked.
		int gemLeft = 0;
		int letterLeft = 0;

		for (int i = 0; i < nRow; i++)
		{
			for (int j = 0; j < nCol; j++)
			{
				short box = getBox(i, j);
				int stoneLevel = getStoneLevel(box);
				int letter = getValue(box);

				if (letter == EMPTY_VALUE) continue;

				if (letter < WILD_VALUE)
				{
					letterLeft++;
					if (stoneLevel > 0) gemLeft++;
				}
			}
		}

		// 2 step process, first set wild stone first

		// if there is still gem left
		while (numberOfWildAllowed > 0 && gemLeft > 0)
		{
			// Turns the next-th qualifying box, counted in row-major order, wild.
			int next = RalvidorGame.rand() % gemLeft;

			int counter = 0;
			for (int i = 0; i < nRow && counter <= next; i++)
			{
				for (int j = 0; j < nCol && counter <= next; j++)
				{
					short box = getBox(i, j);
					int stoneLevel = getStoneLevel(box);
					int letter = getValue(box);

					if (letter == EMPTY_VALUE) continue;

					if (letter < WILD_VALUE && stoneLevel > 0)
					{
						if (counter == next) setValue(i, j, WILD_VALUE);

						counter++;
					}
				}
			}

			// 1 symbol is expected to be changed!
			gemLeft--;
			letterLeft--; // the stone letter turned wild is no letter of step 2
			numberOfWildAllowed--;
		}

		// 2 step process, set other wild symbol
		while (numberOfWildAllowed > 0 && letterLeft > 0)
		{
			int next = RalvidorGame.rand() % letterLeft;

			int counter = 0;
			for (int i = 0; i < nRow && counter <= next; i++)
			{
				for  (int j = 0; j < nCol && counter <= next; j++)
				{
					short box = getBox(i, j);
					int letter = getValue(box);

					if (letter == EMPTY_VALUE) continue;

					if (letter < WILD_VALUE)
					{
						if (counter == next) setValue(i, j, WILD_VALUE);

						counter++;
					}
				}
			}

			// 1 symbol is expected to be changed!
			letterLeft--;
			numberOfWildAllowed--;
		}
	}

	// for verifying process _or runtime level creation_
	public void setBoardSize(int nRow_new, int nCol_new)
	{
		// recreate board with new size
		if (board == null || nCol < nCol_new || nRow < nRow_new)
			board = new short[nRow_new][nCol_new];

		// update actual size!
		nRow = (byte) nRow_new;
		nCol = (byte) nCol_new;

		// clear box -- mark that previous (old) box does not exist

		for (int i = 0; i < nRow; i++)
			for (int j = 0; j < nCol; j++)
			{
				// Zeroing clears the exists bit, so every cell starts as a hole. The array is
				// reallocated only when it must grow, so it may be larger than nRow by nCol.
				board[i][j] = 0;
			}
	}	

	// save & load game functionalities
	public void save(RalvidorIO io)
	{
		// The field order must match load exactly.
		io.write_string_8(name);
		io.write_string_8(bonusWord);

		io.write_s8(nRow);
		io.write_s8(nCol);

		for (int i = 0; i < nRow; i++)
		{
			for (int j = 0; j < nCol; j++)
			{
				// Boxes are stored as their raw 16 bits, so lock, stone and spawn state survive.
				io.write_s16(board[i][j]);
			}
		}

		io.write_s8((byte) (swapped ? 1 : 0));
		io.write_s8(swapRow1);
		io.write_s8(swapCol1);
		io.write_s8(swapRow2);
		io.write_s8(swapCol2);
		io.write_s32(score);
		io.write_s32(tiki);
		io.write_s32(completedWordLengthSum);
		io.write_s32(completedWordCount);
		io.write_s32(timeAllowed);
		io.write_s32(stoneLeft);
		io.write_s32(fallXDirection);
		io.write_s8((byte) (showTiki ? 1 : 0));
		io.write_s8((byte) (calculateSpawn ? 1 : 0));
	}

	public boolean load(RalvidorIO io)
	{
		this.name      = io.read_string_8();
		this.bonusWord = io.read_string_8();

		// create board with correct size
		byte nRow_temp = io.read_s8();
		byte nCol_temp = io.read_s8();

		// Sizes are read as signed bytes; zero or negative sizes reject the save.
		if (nRow_temp <= 0 || nCol_temp <= 0) return false;

		setBoardSize(nRow_temp, nCol_temp);

		if (io.exception != null) return false;

		for (int i = 0; i < nRow; i++)
		{
			for (int j = 0; j < nCol; j++)
			{
				board[i][j] = io.read_s16();
			}
		}

		swapped = io.read_s8() != 0;
		swapRow1 = io.read_s8();
		swapCol1 = io.read_s8();
		swapRow2 = io.read_s8();
		swapCol2 = io.read_s8();
		score = io.read_s32();
		tiki = io.read_s32();
		completedWordLengthSum = io.read_s32();
		completedWordCount = io.read_s32();
		timeAllowed = io.read_s32();
		stoneLeft = io.read_s32();
		fallXDirection = io.read_s32();
		showTiki = io.read_s8() != 0;
		calculateSpawn = io.read_s8() != 0;

		return io.exception == null;
	}
}
