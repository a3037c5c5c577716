/*
 * Plays the word game in MicroEmulator through key presses. The test methods run in name order and
 * share one game and one BoardLayer, and each continues from the state the previous one left: the
 * same level, score, saves and input mode. begin enters a level from the selection. deal writes
 * letters straight into the board so the words are known. pick walks the cursor with arrows and
 * fires on each cell. commit, settle and results wait on the layer's own flags between steps.
 */
package com.ralvidor.kahuna;

import static com.ralvidor.GamePlayer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvidor.MessageWindow;
import com.ralvidor.RalvidorGame;

import com.ralvidor.ui.RalvidorImage;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing levels in MicroEmulator: words, swaps, the results, the records,
 * quitting and resuming, and the timed mode. Level 0 ("Sandy Shore", 6 x 6)
 * has its stones at (1,1) (1,4) (3,2) (3,3) (5,1) (5,4); the test deals the
 * letters itself so that the words are known.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardLayerTest {

	static RalvidorGame game;
	static BoardLayer layer;

	@BeforeClass
	public static void startGame() throws Exception {
		// The game is launched with RIGHT passed to start, then FIRE leads to the first
		// MessageWindow.
		game = start("target/ralvidor.jad", RIGHT);
		press(FIRE);
		waitForTop(MessageWindow.class);
	}

	@Test
	public void a_classicWordsScoreClearAndRefillTheBoard() throws Exception {
		choose(35);
		begin("Sandy Shore");
		deal(2, "zwaves");
		// Fired on in order, the cells (2,1) to (2,4) hold w, a, v, e and spell "wave". wordStatus
		// 1 marks a valid word.
		pick(2, 1, 2, 2, 2, 3, 2, 4);
		assertEquals("wave", typed());
		assertEquals(1, layer.wordStatus);
		pick(2, 5);
		assertEquals("waves", typed());
		assertEquals(1, layer.wordStatus);
		// SOFT_LEFT removes the last letter of the path, turning "waves" back into "wave".
		press(SOFT_LEFT);
		assertEquals("wave", typed());
		commit();
		assertEquals(400, layer.board.score);
		assertTrue(layer.foundBonusWord);
		// Committing leaves a bomb on the word's last cell, (2,4).
		assertTrue(layer.board.getBombStrenght(layer.board.getValue(layer.board.getBox(2, 4))) > 0);
		settle();
		// The cleared cells are filled from above, and since every cell outside row 2 was dealt
		// 'z', a 'z' lands at (2,1).
		assertEquals('z', letter(2, 1));
		for (int j = 0; j < 6; j++) {
			assertFalse(layer.board.isEmpty(layer.board.getBox(0, j)));
		}

		// a non-word is refused
		deal(0, "xzx");
		pick(0, 0, 0, 1, 0, 2);
		assertEquals(0, layer.wordStatus);
		// FIRE on a non-word clears the path without adding to the history or the score.
		press(FIRE);
		assertEquals(0, layer.pathLength);
		assertEquals(1, layer.wordHistoryLength);
		assertEquals(400, layer.board.score);
	}

	@Test
	public void b_swapAndUndoIt() throws Exception {
		deal(0, "ab");
		pick(0, 0, 0, 1);
		// Firing on two neighbouring cells swaps them, and SOFT_LEFT takes the swap back.
		press(FIRE);
		assertTrue(layer.board.swapped);
		assertEquals("ba", "" + letter(0, 0) + letter(0, 1));
		press(SOFT_LEFT);
		assertFalse(layer.board.swapped);
		assertEquals("ab", "" + letter(0, 0) + letter(0, 1));
	}

	@Test
	public void c_pauseMenuHelpGoalShuffleAndTheKeypadMode() throws Exception {
		press(SOFT_RIGHT);
		waitForTop(MessageWindow.class);
		press(SOFT_RIGHT);
		waitFor(top(game.helpWindow));
		assertEquals(game.strings.get_string_object(4), message(game.helpWindow));
		press(SOFT_LEFT);
		waitForTop(MessageWindow.class);
		choose(78);
		waitFor(top(game.systemWindow));
		assertEquals(78, game.systemWindow.titleId);
		press(SOFT_LEFT);
		waitForTop(MessageWindow.class);
		// The whole board is dealt 'z', so option 31 only passes if it really changes the letters.
		deal(0, "");
		choose(31);
		settle();
		String row = "" + letter(0, 0) + letter(0, 1) + letter(0, 2) + letter(0, 3);
		assertFalse(row.equals("zzzz"));
		press(SOFT_RIGHT);
		waitForTop(MessageWindow.class);
		// Choosing 31 a second time shows the system window instead, and SOFT_LEFT closes it.
		choose(31);
		waitFor(top(game.systemWindow));
		press(SOFT_LEFT);
		waitForTop(BoardLayer.class);

		press(SOFT_RIGHT);
		waitForTop(MessageWindow.class);
		choose(46);
		choose(47);
		assertEquals(48, game.menuWindow.optionsId[2]);
		choose(30);
		waitForTop(BoardLayer.class);
		// After options 46 and 47 the input mode is 2, and the third option becomes 48, which
		// later switches the mode back.
		assertEquals(2, game.inputMode);
		assertFalse("letters left in the background", lettersInBackground());
		Board level = layer.board;
		// A ten-row board of cells without stones checks that the keypad search reaches row 9. The
		// real level is restored right after.
		layer.board = BoardTest.board("", 0, 0, 0, "......", "......", "......", "......", "......",
				"......", "......", "......", "......", "......");
		deal(9, "ztent");
		// On the keypad, 8, 3, 6, 8 give t, e, n, t.
		press('8');
		press('3');
		press('6');
		press('8');
		assertEquals("tent", typed());
		assertEquals(9, layer.cursorRow);
		layer.clearPath();
		layer.board = level;
		deal(1, "ztent");
		press('8');
		press('3');
		press('6');
		press('8');
		assertEquals("tent", typed());
		assertEquals(1, layer.wordStatus);
		commit();
		// Row 1's path covers the stones at (1,1) and (1,4), adding 2 * 30 to the 400 from before.
		assertEquals(400 + 2 * 30, layer.board.score);
		settle();
		press(SOFT_RIGHT);
		waitForTop(MessageWindow.class);
		choose(48);
		choose(30);
		waitForTop(BoardLayer.class);
		assertEquals(0, game.inputMode);
	}

	@Test
	public void d_theLastStoneEndsTheLevelWithThreePagesOfResultsAndRecords() throws Exception {
		// "axe" covers the stones (3,2) and (3,3), and "tent" covers (5,1) and (5,4), the last
		// ones, so the level ends.
		deal(3, "zaxe");
		pick(3, 1, 3, 2, 3, 3);
		commit();
		settle();
		deal(5, "ztent");
		pick(5, 1, 5, 2, 5, 3, 5, 4);
		commit();
		results(80);
		assertTrue(message(game.systemWindow).indexOf("fish") > 0);
		Score score = game.score;
		assertEquals(3, score.getNumberOfFreedFishes());
		assertEquals(layer.board.getFinalScoreWithoutTimeBonus(), score.getScore(0, 0));
		// The average word length is stored times ten, using integer division.
		assertEquals(layer.board.completedWordLengthSum * 10 / layer.board.completedWordCount, score.getAverage(0, 0));
		assertTrue(score.foundBonusWord(0, 0));
		assertEquals(layer.timeSpent, score.getTime(0, 0));
		// Reloading record file 0 shows level 0 as the furthest completed. Finishing the level
		// leaves no file 1 behind.
		score.reset();
		score.load(game.fileSystem, 0);
		assertEquals(0, score.getFurthestLevelCompleted(0));
		assertFalse(game.fileSystem.exists(1));

		press(SOFT_LEFT);
		waitForTop(LevelSelectionWindow.class);
		// Winning level 0 unlocks level 1 and selects it.
		assertEquals(1, game.levelSelectWindow.levelLock);
		assertEquals(1, game.levelId);
		begin("Shell Cove");
	}

	@Test
	public void e_autosaveAndQuitFromThePauseMenuThenResumeTheSameBoard() throws Exception {
		// Setting the accumulator to the delay makes the next tick autosave, which creates file 1.
		layer.autoSaveAccum = layer.autoSaveDelay;
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(game.fileSystem.exists(1));
			}
		});
		deal(5, "zace");
		pick(5, 1, 5, 2, 5, 3);
		commit();
		settle();
		String board = cells();
		int time = layer.timeSpent;
		press(SOFT_RIGHT);
		waitForTop(MessageWindow.class);
		choose(26);
		waitForTop(MessageWindow.class);
		assertEquals(30, game.menuWindow.optionsId[0]);
		choose(30);
		waitForTop(BoardLayer.class);
		// Resuming builds a new root layer, so the static field is fetched again.
		layer = (BoardLayer) game.get_root_layer();
		assertEquals(1, game.levelId);
		assertEquals(0, game.gameMode);
		assertEquals(1, layer.wordHistoryLength);
		assertEquals("ace", word(0));
		// The resumed level keeps its time; it is not reset to zero.
		assertTrue(layer.timeSpent >= time);
		assertEquals(10, layer.board.score);
		assertEquals(board, cells());
	}

	@Test
	public void f_aNewGameOverASavedOneAsksFirst() throws Exception {
		press(SOFT_RIGHT);
		waitForTop(MessageWindow.class);
		choose(26);
		waitForTop(MessageWindow.class);
		// Option 36 over a saved game asks first, with option 43 selected, and FIRE on that option
		// goes back to the menu.
		choose(36);
		waitFor(top(game.systemWindow));
		assertEquals(43, game.systemWindow.selectedOptionId);
		press(FIRE);
		waitForTop(MessageWindow.class);
		assertTrue(game.get_top_layer() == game.menuWindow);
		choose(36);
		waitFor(top(game.systemWindow));
		// UP moves to the other answer, and FIRE then starts a new game at the level selection.
		press(UP);
		press(FIRE);
		waitForTop(LevelSelectionWindow.class);
	}

	@Test
	public void g_timedCountsDownRaisesTheTikiAndAddsTheTimeBonus() throws Exception {
		begin("Sandy Shore");
		// In timed mode the level allows 180000 ms.
		assertEquals(180000, layer.board.timeAllowed);
		assertTrue(layer.board.showTiki);
		int time = layer.timeSpent;
		Thread.sleep(300);
		assertTrue(layer.timeSpent > time);
		String[] words = {"tent", "ten", "tent"};
		// The three paths cover all six of level 0's stones, two per word, and every word must
		// raise the tiki.
		int[][] paths = {{1, 1, 1, 2, 1, 3, 1, 4}, {3, 1, 3, 2, 3, 3}, {5, 1, 5, 2, 5, 3, 5, 4}};
		for (int w = 0; w < 3; w++) {
			deal(paths[w][0], "z" + words[w]);
			int tiki = layer.board.tiki;
			pick(paths[w]);
			commit();
			assertTrue(layer.board.tiki > tiki);
		}
		waitForTop(ScoreWindow.class);
		assertEquals(80, layer.endDialog.titleId);
		// The bonus is worked out from the time left when the results appear, and it is added to
		// the recorded score for level 0 in mode 1.
		int bonus = layer.board.getTimeRemainingScore(layer.board.timeAllowed - layer.timeSpent);
		assertTrue(bonus > 0);
		assertEquals(layer.board.getFinalScoreWithoutTimeBonus() + bonus, game.score.getScore(0, 1));
		assertEquals(layer.board.tiki, game.score.getTiki(0, 1));
	}

	@Test
	public void h_timeUpEndsTheLevelWithoutARecord() throws Exception {
		// This pages through the results from g's win first, leaving the level selection ready for
		// the next level.
		results(80);
		press(SOFT_LEFT);
		waitForTop(LevelSelectionWindow.class);
		begin("Shell Cove");
		// Moving the time to 200 ms before the limit lets the clock run out on its own.
		layer.timeSpent = layer.board.timeAllowed - 200;
		waitForTop(ScoreWindow.class);
		assertEquals(79, layer.endDialog.titleId);
		assertEquals(ScoreWindow.MODE_TIMES_UP, layer.endDialog.mode);
		// A timed-out level records no score and leaves no save file.
		assertEquals(0, game.score.getScore(1, 1));
		assertFalse(game.fileSystem.exists(1));
	}

	// ------------------------------------------------------------------

	/** Plays the level shown in the level selection, past its goal. */
	static void begin(String name) throws Exception {
		waitForTop(LevelSelectionWindow.class);
		// FIRE picks the level and shows its goal in the system window. SOFT_LEFT starts play.
		press(FIRE);
		waitFor(top(game.systemWindow));
		press(SOFT_LEFT);
		waitForTop(BoardLayer.class);
		layer = (BoardLayer) game.get_root_layer();
		assertEquals(name, layer.board.name);
	}

	/** Deals a row's letters from its first cell on, and 'z' to all other cells. */
	static void deal(int row, String letters) throws Exception {
		// Settling first keeps falling letters from overwriting the ones dealt here.
		settle();
		for (int i = 0; i < layer.board.nRow; i++) {
			for (int j = 0; j < layer.board.nCol; j++) {
				if (layer.board.exists(i, j)) {
					char c = i == row && j < letters.length() ? letters.charAt(j) : 'z';
					layer.board.setValue(i, j, layer.board.charToValue(c));
				}
			}
		}
	}

	/** Moves the cursor with the arrows to each row, column and fires on it. */
	static void pick(int... cells) throws Exception {
		for (int k = 0; k < cells.length; k += 2) {
			// The cursor moves by rows first, then by columns. The limit of 12 presses stops a
			// cursor that never reaches its cell.
			for (int n = 0; layer.cursorRow != cells[k] || layer.cursorCol != cells[k + 1]; n++) {
				assertTrue("cursor stuck", n < 12);
				press(layer.cursorRow < cells[k] ? DOWN : layer.cursorRow > cells[k] ? UP
						: layer.cursorCol < cells[k + 1] ? RIGHT : LEFT);
			}
			press(FIRE);
		}
	}

	/** Fires on the path's last letter: the word is played. */
	static void commit() throws Exception {
		int words = layer.wordHistoryLength;
		press(FIRE);
		assertEquals(words + 1, layer.wordHistoryLength);
	}

	/** Waits until the letters have fallen and the board takes keys. */
	static void settle() throws Exception {
		waitFor(new Callable() {
			public Object call() {
				// finished also ends the wait, because a level-ending word leaves the board no
				// longer interactive.
				return Boolean.valueOf(layer.isInteractive() || layer.finished);
			}
		});
	}

	/** Reads the results' pages and waits for the message after them. */
	static void results(int title) throws Exception {
		waitForTop(ScoreWindow.class);
		ScoreWindow results = layer.endDialog;
		assertEquals(title, results.titleId);
		// The three results pages have modes 0, 1 and 2. Each page needs readyForNextMode to be
		// set before FIRE moves on.
		for (int page = 0; page < 3; page++) {
			assertEquals(page, results.mode);
			waitFor(new Callable() {
				public Object call() {
					return Boolean.valueOf(layer.endDialog.readyForNextMode);
				}
			});
			press(FIRE);
		}
		waitFor(top(game.systemWindow));
	}

	static String word(int i) {
		return new String(layer.wordHistory[i].chars, 0, layer.wordHistory[i].length);
	}

	static String typed() {
		return new String(layer.typedWord.chars, 0, layer.typedWord.length);
	}

	static char letter(int i, int j) {
		return Board.valueToChar(layer.board.getValue(layer.board.getBox(i, j)));
	}

	/** Whether the background under the board, drawn once for all frames, holds a letter's white. */
	static boolean lettersInBackground() throws Exception {
		// The backbuffer's Image is a private field, so it is read through reflection.
		Field field = RalvidorImage.class.getDeclaredField("image");
		field.setAccessible(true);
		int w = layer.tileWidth * layer.board.nCol, h = layer.tileHeight * layer.board.nRow;
		int[] rgb = new int[w * h];
		((Image) field.get(game.fullscreenBackbuffer)).getRGB(rgb, 0, w, layer.offsetX(), layer.offsetY(), w, h);
		for (int i = 0; i < rgb.length; i++) {
			// A pure white pixel is taken as a letter drawn into the background.
			if ((rgb[i] & 0xffffff) == 0xffffff) {
				return true;
			}
		}
		return false;
	}

	/** The board's cells: letters, stones and locks. */
	static String cells() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < layer.board.nRow; i++) {
			for (int j = 0; j < layer.board.nCol; j++) {
				// The raw cell values, separated by spaces, let a resumed board be compared
				// exactly with the one saved.
				s.append(layer.board.board[i][j]).append(' ');
			}
		}
		return s.toString();
	}

}
