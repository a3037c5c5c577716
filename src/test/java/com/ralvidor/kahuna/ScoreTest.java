package com.ralvidor.kahuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvidor.K;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The records of each level and mode, and what they unlock: the next level
 * and the fish of the tank.
 */
public class ScoreTest {

	/**
	 * Score is tested with the game that BoardTest sets up. forgetTheGame clears it after the
	 * class.
	 */
	@BeforeClass
	public static void giveScoreItsGame() throws Exception {
		BoardTest.giveBoardItsGame();
	}

	@AfterClass
	public static void forgetTheGame() {
		BoardTest.forgetTheGame();
	}

	@Test
	public void keepsTheRecordsOfEachLevelAndMode() {
		Score s = new Score();
		// 4000000000 is above Integer.MAX_VALUE, so scores must keep more than 31 bits.
		s.setScore(6, 1, 4000000000L);
		s.setAverage(6, 1, 47);
		s.setTiki(6, 1, 250);
		s.setFoundBonusWord(6, 1, true);
		s.setTime(6, 1, 95000);
		// the tiki and the bonus word share their bytes
		s.setTiki(6, 1, 300);
		assertEquals(4000000000L, s.getScore(6, 1));
		assertEquals(47, s.getAverage(6, 1));
		assertEquals(300, s.getTiki(6, 1));
		assertTrue(s.foundBonusWord(6, 1));
		assertEquals(95000, s.getTime(6, 1));
		s.setFoundBonusWord(6, 1, false);
		assertFalse(s.foundBonusWord(6, 1));
		assertEquals(300, s.getTiki(6, 1));

		// A level and mode never set reads as 0.
		assertEquals(0, s.getScore(6, 0));
		assertEquals(0, s.getTiki(5, 1));
		assertEquals(0, s.getTime(0, 0));
	}

	@Test
	public void completedLevelsUnlockTheNextAndFreeFish() {
		Score s = new Score();
		// -1 means no level of that mode is completed yet. Two fish are free from the start.
		assertEquals(-1, s.getFurthestLevelCompleted(0));
		assertEquals(2, s.getNumberOfFreedFishes());
		assertEquals(1, s.getNumberOfLevelTillFreeingNextFish());

		s.setScore(0, 0, 10);
		s.setScore(2, 0, 10);
		assertEquals(2, s.getFurthestLevelCompleted(0));
		assertEquals(-1, s.getFurthestLevelCompleted(1));
		// 2 of the 14 levels: 14 % of the 28 fish not free from the start
		assertEquals(2 + 14 * 28 / 100, s.getNumberOfFreedFishes());

		// Completing every level in both modes frees all K.numberOfFish, with no level left till
		// the next one.
		for (int level = 0; level < K.numberOfLevel; level++) {
			s.setScore(level, 0, 1);
			s.setScore(level, 1, 1);
		}
		assertEquals(K.numberOfFish, s.getNumberOfFreedFishes());
		assertEquals(0, s.getNumberOfLevelTillFreeingNextFish());
	}
}
