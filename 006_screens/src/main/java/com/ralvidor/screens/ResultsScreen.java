/*
 * Panel that shows a finished level's results as pages whose lines appear one at a time on a
 * timer. mode selects the page: 0 is the summary, 1 the found words, 2 the score breakdown, and 4
 * a game that ran past its time limit. setMode resets the counters and sets revealTotal, onUpdate
 * raises revealedCount each tickInterval, and paint draws only rows below revealedCount. Once a
 * page is fully shown, a key release moves to mode + 1, and any mode without a case closes the
 * panel, so the order is 0, 1, 2 then close, or 4 then close.
 */
package com.ralvidor.screens;

import com.ralvidor.Font;
import com.ralvidor.RalvidorGame;
import com.ralvidor.Panel;
import com.ralvidor.TextBuffer;
import com.ralvidor.graphics.Graphics;
import com.ralvidor.pykegame.Screen;

public class ResultsScreen extends Panel {

	public int mode;
	
	public Font font;
	public GameScreen levelResult;

	/**
	 * Milliseconds between line reveals, set to 200 in the constructor.
	 */
	public int tickInterval;
	public int tickAccumulator;
	
	// used to track progress within the screen
	public int revealedCount;
	/**
	 * The number of rows the page needs before finished becomes true.
	 */
	public int revealTotal;
	
	/**
	 * Used only on the word page: it holds the reveal at a full-page boundary until a key release
	 * clears it.
	 */
	public boolean pauseReveal;
	public boolean revealing;
	public boolean finished;
	
	// safety on press latches
	public boolean inputArmed;
	
	public ResultsScreen(RalvidorGame game, GameScreen levelResult, Font font) {
		super(game);
		this.levelResult = levelResult;
		this.font = font;
		tickInterval = 200;
	}

	public void enter(Screen previousScreen) {
		super.enter(previousScreen);

		inputArmed = false;
		
		// Mode 4 is used only for gameType 1 when elapsed time exceeds the limit, and it replaces
		// the summary.
		if (levelResult.elapsedTime > levelResult.level.timeLimit && game.gameType == 1) {
			setMode(4);
		} else {
			setMode(0);
		}
	}

	public void close() {
		super.close();
	}
	
	public void advance() {
		// Ignored until the page has finished, so a release during the reveal only clears
		// pauseReveal.
		if (!finished) {
			return;
		}
		
		setMode(mode + 1);
	}
	
	public void setMode(int newMode) {
		mode = newMode;
		finished = false;
		revealedCount = 0;
		tickAccumulator = 0;
		pauseReveal = false;
		revealing = false;
		
		switch (mode) {
		
		// show summary
		case 0:
			boolean hasBonusWord = levelResult.level.bonusWord != null
					&& levelResult.level.bonusWord.length() > 0;
			
			// The time label and value make 2 rows. Each optional section adds a blank row, a
			// label and a value, so a level with both sections needs 8 rows.
			revealTotal = 2;
			
			if (hasBonusWord) {
				revealTotal += 3;
			}
			
			// tiki rise
			if (levelResult.level.tikiMode) {
				revealTotal += 3;
			}
			break;
		
		// reveal the found words
		case 1:
			revealTotal = levelResult.wordCount;
			revealing = true;
			break;
			
		// score breakdown
		case 2:
			// With gameType 1, the breakdown's time-bonus rows bring the count to 13.
			revealTotal = 10;
			if (game.gameType == 1) {
				revealTotal += 3;
			}
			break;
			
		case 4:
			revealTotal = 3;
			break;
			
		// Modes 3 and 5 reach here from advance, and the panel closes without setting revealTotal.
		default:
			// exit results page
			close();
			return;
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
		
		if (isTransitioning()) {
			return;
		}
		
		TextBuffer str = TextBuffer.shared;

		// draw each line one at a time from the start
		int lineCount = 0;
		
		// keep lines centered
		int lines = contentHeight / font.height;
		// x is passed on as the vertical yOffset: half the unused content height. For example, a
		// height of 200 with a 20-pixel font gives 10 lines, and 8 rows then give (200 - 160) / 2
		// = 20.
		int x = (contentHeight - font.height * Math.min(revealTotal, lines)) / 2;
					
		// advance to offscreen lines
		int scroll = (revealedCount == 0) ? 0 : (revealedCount - 1) / lines;
		
		switch (mode) {
		
		// draw summary
		case 0:
			boolean hasBonusWord = levelResult.level.bonusWord != null
					&& levelResult.level.bonusWord.length() > 0;
			
			// draw time
			drawText(g, 87, lineCount++, x);
			str.clear();
			game.appendTime(levelResult.elapsedTime, str);
			drawChars(g, str.chars, 0, str.length, lineCount++, x);
			
			// tiki rise
			if (levelResult.level.tikiMode) {
				lineCount++;
				drawText(g, 88, lineCount++, x);
				str.clear();
				str.appendInt(levelResult.level.tikiRise);
				str.append('%');
				drawChars(g, str.chars, 0, str.length, lineCount++, x);
			}
			
			// bonus word
			if (hasBonusWord) {
				lineCount++;
				drawText(g, 89, lineCount++, x);
				drawLine(g, levelResult.bonusWordFound ? "Found"
						: "Not Found", lineCount++, x);
			}
			
			break;
		
		// show each word in turn
		case 1:
			// Rows are counted from the start of the current page, so each page of words reuses
			// rows 0 to lines - 1.
			for (int i = scroll * lines; i < revealedCount && i < levelResult.wordCount; i++) {
				str.clear();
				appendSpecialChars(str, levelResult.words[i].chars, 0, levelResult.words[i].length);
				drawChars(g, str.chars, 0, str.length, i - scroll * lines, x);
			}
			break;
			
		// score breakdown
		case 2:
			
			drawText(g, 90, lineCount++, x);
			str.clear();
			str.appendInt(levelResult.level.baseScore);
			drawChars(g, str.chars, 0, str.length, lineCount++, x);
			drawLine(g, "x", lineCount++, x);
			drawLine(g, "Average", lineCount++, x);
			drawLine(g, "Length", lineCount++, x);
			str.clear();
			// The average word length is formed with 8 fractional bits. For example, 17 letters
			// over 4 words gives (17 << 8) / 4 = 1088, which is 4.25.
			str.appendFixed((levelResult.level.totalLength << 8) / levelResult.level.wordCount, 8, 2);
			drawChars(g, str.chars, 0, str.length, lineCount++, x);
			
			// display time bonus
			int bonus = 0;
			
			// display bonus symbol
			if (game.gameType == 1) {
				drawLine(g, "+", lineCount++, x);
				drawText(g, 91, lineCount++, x);
				
				// Time left is converted by the level into a bonus, which is also added to the
				// total below.
				int time = levelResult.level.timeLimit - levelResult.elapsedTime;
				bonus = levelResult.level.timeBonus(time);
				
				str.clear();
				game.appendTime(time, str);
				drawChars(g, str.chars, 0, str.length, lineCount++, x);
				str.clear();
				str.appendInt(bonus);
				drawChars(g, str.chars, 0, str.length, lineCount++, x);
			}
			
			// display total
			lineCount++;
			drawText(g, 92, lineCount++, x);
			str.clear();
			str.appendInt(levelResult.level.getScore() + bonus);
			drawChars(g, str.chars, 0, str.length, lineCount++, x);

			break;
			
		case 4:
			drawText(g, 93, lineCount++, x);
			lineCount++;
			drawText(g, 94, lineCount++, x);
			break;
		}
	}

	public boolean onUpdate(int delta) {
		super.onUpdate(delta);
		
		if (isTransitioning()) {
			return true;
		}
		
		if (!finished) {
			int lines = contentHeight / font.height;
			
			tickAccumulator += delta;
			// The loop catches up several ticks after one large delta. Because the test is
			// strictly greater, a delta exactly equal to the interval waits for the next update.
			while (tickAccumulator > tickInterval) {
				tickAccumulator -= tickInterval;
				
				// hold while the current page is paused
				if (pauseReveal && revealing) {
					continue;
				}
				
				revealedCount++;
				
				// pause at the end of each full page until a key is released
				if (revealing && (revealedCount % lines) == 0) {
					pauseReveal = revealedCount < revealTotal;
				}
			}
		}
		
		finished = revealedCount >= revealTotal;
		return true;
	}

	// definitions used to defuse input
	public boolean onKeyPressed(int keyCode, int data) {
		if (isTransitioning()) {
			return false;
		}
		
		inputArmed = true;
		return false;
	}

	public boolean onKeyReleased(int keyCode, int data) {
		if (isTransitioning()) {
			return false;
		}

		if (!inputArmed) {
			return false;
		}
		
		// Clearing the pause resumes the word reveal; advance moves to the next page only once the
		// current one has finished.
		pauseReveal = false;
		advance();
		return true;
	}

	/* helper functions */
	public void drawLine(Graphics g, String s, int row, int yOffset) {
		TextBuffer ib = TextBuffer.shared;
		ib.clear();
		ib.appendString(s);
		drawChars(g, ib.chars, 0, ib.length, row, yOffset);
	}

	public void drawText(Graphics g, int stringId, int row, int yOffset) {
		TextBuffer ib = TextBuffer.shared;
		ib.clear();
		game.strings.get(stringId, ib);
		drawChars(g, ib.chars, 0, ib.length, row, yOffset);
	}

	/**
	 * Every helper draws through here, so rows at or beyond revealedCount stay hidden until their
	 * tick. Text is centred horizontally in the content area.
	 */
	public void drawChars(Graphics g, char[] s, int start, int count, int row, int yOffset) {
		if (revealedCount <= row) {
			return;
		}

		int width = font.charsWidth(s, start, count);
		font.drawChars(g, s, start, count, contentX + (contentWidth - width) / 2, contentY + row * font.height + yOffset);
	}
	
	/**
	 * Copies the characters into the buffer, following each Q with U and
	 * each q with u.
	 */
	private void appendSpecialChars(TextBuffer buffer, char[] s, int start, int count) {
		for (int i = 0; i < count; i++) {
			char cp = s[start + i];
			buffer.append(cp);
			if (cp == 'Q') {
				buffer.append('U');
			}
			if (cp == 'q') {
				buffer.append('u');
			}
		}
	}
}
