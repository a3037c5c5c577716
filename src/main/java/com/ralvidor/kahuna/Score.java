/*
 * Stores per-level records (score, average, tiki count with a bonus-word flag, and a time) for
 * every level in every mode in one flat byte array, which can be saved to and loaded from a
 * RalvidorFileIO slot. Each getter and setter points the shared RalvidorIO cursor at the record's
 * field and reads or writes a fixed-width value. Summary methods build on getScore to count
 * completed levels, derive completion percentage and freed fish, and total or average scores per
 * mode.
 */
package com.ralvidor.kahuna;

import com.ralvidor.K;
import com.ralvidor.RalvidorFileIO;
import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorIO;

import java.io.IOException;

public class Score 
{
	// Per level we record:
	//
	// 1. Highest score         (4 bytes)
	// 2. Highest avg           (1 byte)
	// 3. Tiki for level        (2 bytes)
	// 4. Bonus word collected  (included in Tiki, 1 bit)
	// 5. Time record			(4 bytes)
	//

	public static final int BYTES_PER_LEVEL = 11;
	
	// Level offsets
	public static final int OFFSET_SCORE = 0;
	public static final int OFFSET_AVG = 4;
	public static final int OFFSET_TIKI_AND_BONUS = 5;
	public static final int OFFSET_TIME = 7;
	
	// Tiki and bonus mask
	public static final int MASK_TIKI = 0x7FFF;
	/**
	 * Bonus flag is the top bit of the 16-bit tiki field, so tiki counts are effectively limited
	 * to 15 bits (0..0x7FFF).
	 */
	public static final int MASK_BONUS = 0x08000;
	
	// All the levels are packed in one array
	public byte[] data;
	/**
	 * Shared cursor: every accessor rebinds it to data and sets its pointer, so no call relies on
	 * where a previous call left it.
	 */
	RalvidorIO io;
	
	public Score()
	{
		io = RalvidorGame.maglet.io;
		// One record of BYTES_PER_LEVEL bytes per (level, mode) pair, modes stored one after
		// another.
		data = new byte[K.numberOfLevel * K.modeCount * BYTES_PER_LEVEL];
	}
	
	public boolean save(RalvidorFileIO f, int index)
	{
		try {
			f.save(index, data, 0, K.numberOfLevel * K.modeCount * BYTES_PER_LEVEL);
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	public boolean load(RalvidorFileIO f, int index)
	{

		int n = f.load(index, data, 0);
		
		// Any load whose byte count differs from the full table size zeroes every record, so
		// partial data is never kept.
		if ( n != K.numberOfLevel * K.modeCount * BYTES_PER_LEVEL ) {
			reset();
			return false;
		}
		
		return true;
	}
	
	public void reset()
	{
		for (int i = 0; i < K.numberOfLevel * K.modeCount * BYTES_PER_LEVEL; i++) {
			data[i] = 0;
		}
	}
	
	public long getScore(int level, int mode)
	{
		io.bind(data, 0, data.length);
		// Record index is level + numberOfLevel * mode; e.g. with 20 levels, level 3 in mode 1
		// starts at (3 + 20) * 11 = 253, and its time field at 260.
		io.set_pointer((level + K.numberOfLevel * mode) * BYTES_PER_LEVEL + OFFSET_SCORE);
		return io.read_u32();				
	}
	
	public int getAverage(int level, int mode)
	{
		io.bind(data, 0, data.length);
		io.set_pointer((level + K.numberOfLevel * mode) * BYTES_PER_LEVEL + OFFSET_AVG);
		return io.read_u8();				
	}
	
	public int getTiki(int level, int mode)
	{
		io.bind(data, 0, data.length);
		io.set_pointer((level + K.numberOfLevel * mode) * BYTES_PER_LEVEL + OFFSET_TIKI_AND_BONUS);
		return io.read_u16() & MASK_TIKI;				
	}
	
	public boolean foundBonusWord(int level, int mode)
	{
		io.bind(data, 0, data.length);
		io.set_pointer((level + K.numberOfLevel * mode) * BYTES_PER_LEVEL + OFFSET_TIKI_AND_BONUS);
		return (io.read_u32() & MASK_BONUS) != 0;				
	}
	
	public long getTime(int level, int mode)
	{
		io.bind(data, 0, data.length);
		io.set_pointer((level + K.numberOfLevel * mode) * BYTES_PER_LEVEL + OFFSET_TIME);
		return io.read_u32();				
	}
	
	public void setScore(int level, int mode, long score)
	{
		io.bind(data, 0, data.length);
		io.set_pointer((level + K.numberOfLevel * mode) * BYTES_PER_LEVEL + OFFSET_SCORE);
		io.write_u32(score);
	}
	
	public void setAverage(int level, int mode, int avg)
	{
		io.bind(data, 0, data.length);
		io.set_pointer((level + K.numberOfLevel * mode) * BYTES_PER_LEVEL + OFFSET_AVG);
		io.write_u8((short) avg);				
	}
	
	public void setTiki(int level, int mode, int tiki)
	{
		// Bonus bit is read first so that rewriting the 16-bit field keeps it.
		boolean found = foundBonusWord(level, mode);
		io.bind(data, 0, data.length);
		io.set_pointer((level + K.numberOfLevel * mode) * BYTES_PER_LEVEL + OFFSET_TIKI_AND_BONUS);
		io.write_u16(tiki | (found ? MASK_BONUS : 0));
	}
	
	public void setFoundBonusWord(int level, int mode, boolean found)
	{
		// getTiki strips the bonus bit, so passing false clears it while keeping the tiki count.
		int tiki = getTiki(level, mode);
		io.bind(data, 0, data.length);
		io.set_pointer((level + K.numberOfLevel * mode) * BYTES_PER_LEVEL + OFFSET_TIKI_AND_BONUS);
		io.write_u16(tiki | (found ? MASK_BONUS : 0));
	}
	
	public void setTime(int level, int mode, long time)
	{
		io.bind(data, 0, data.length);
		io.set_pointer((level + K.numberOfLevel * mode) * BYTES_PER_LEVEL + OFFSET_TIME);
		io.write_u32(time);				
	}
	
	public boolean isCompleted(int level, int mode)
	{
		// A level counts as completed only when its stored score is nonzero.
		return getScore(level, mode) > 0;
	}
	
	public int getCompletedCount()
	{
		int count = 0;
		for (int mode = 0; mode < K.modeCount; mode++) {
			for (int level = 0; level < K.numberOfLevel; level++) {
				if (isCompleted(level, mode)) {
					count++;
				}
			}
		}
		return count;
	}
	
	public int getPercentCompleted()
	{
		// Integer division rounds down; e.g. 7 of 40 levels gives 17.
		return getCompletedCount() * 100 / (K.numberOfLevel * K.modeCount);
	}
	
	public int getFurthestLevelCompleted(int mode)
	{
		// Scans from the last level down, returning the highest completed index or -1 when none is
		// completed.
		for (int i = K.numberOfLevel - 1; i >= 0; i--) {
			if (isCompleted(i, mode)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * E.g. 50 percent completed with 10 fish gives 2 + 50 * 8 / 100 = 6.
	 */
	public int getNumberOfFreedFishes()
	{
		// Two fish are free to begin with
		return 2 + (getPercentCompleted() * (K.numberOfFish - 2)) / (100);
	}
	
	public int getNumberOfLevelTillFreeingNextFish()
	{
		int completedCount = getCompletedCount();
		
		if (completedCount == K.numberOfLevel * K.modeCount) {
			return 0;
		}
		
		int freedFish = 2 + ((completedCount * 100 / (K.numberOfLevel * K.modeCount)) * (K.numberOfFish - 2)) / (100);
		int targetFreedFish = 0;
		int levelsToNext = 0;
		
		targetFreedFish = freedFish;
		// Simulates completing one more level at a time, repeating the freed-fish formula until
		// its result rises, and counts those steps.
		while (targetFreedFish == freedFish) {
			completedCount++;
			targetFreedFish = 2 + (((completedCount * 100) / (K.numberOfLevel * K.modeCount)) * (K.numberOfFish - 2)) / (100);
			levelsToNext++;
		}
		
		return levelsToNext;
	}
	
	public int getTotalScore(int mode)
	{
		int s = 0;
		for (int i = 0; i < K.numberOfLevel; i++) {
			s += getScore(i, mode);
		}
		return s;
	}
	
	public int getTotalAvg(int mode)
	{
		int s = 0;
		for (int i = 0; i < K.numberOfLevel; i++) {
			s += getAverage(i, mode);
		}
		// Uncompleted levels add zero, and the sum is divided by all levels with truncation.
		return s / K.numberOfLevel;
	}
}
