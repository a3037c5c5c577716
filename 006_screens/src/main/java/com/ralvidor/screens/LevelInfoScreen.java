/*
 * Panel for browsing levels up to the highest unlocked one and showing the stored stats for
 * game.currentLevel. enter works out the browse limit and loads one level's header. Key presses
 * step through levels with wrap-around, and loadLevel reads only the name, bonus-word flag and
 * tiki flag through the shared LevelReader. A key release acts only after a press was seen since
 * entering, and then changes game state, reloads the active GameScreen's level, or closes.
 */
package com.ralvidor.screens;

import com.ralvidor.Constants;
import com.ralvidor.Font;
import com.ralvidor.LevelReader;
import com.ralvidor.RalvidorGame;
import com.ralvidor.Panel;
import com.ralvidor.TextBuffer;
import com.ralvidor.graphics.Graphics;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.Screen;

import java.io.InputStream;

public class LevelInfoScreen extends Panel {

	// cached level ranges
	public int maxLevel;
	
	public Font font;
	
	public String levelName;
	public boolean hasBonusWord;
	public boolean hasTikiRise;
	
	// safety on press latches
	public boolean inputArmed;
	
	public LevelInfoScreen(RalvidorGame game) {
		super(game);
		backLabel = " Back";
		font = game.font;
	}
	
	public void enter(Screen previousScreen) {
		super.enter(previousScreen);
		
		inputArmed = false;
		
		// cache limits
		maxLevel = game.stats.highestLevel(game.gameType) + 1;
		if (RalvidorGame.allLevelsUnlocked) {
			maxLevel = Constants.LEVEL_COUNT;
		}

		// clamp to number of levels
		if (maxLevel >= Constants.LEVEL_COUNT) {
			maxLevel = Constants.LEVEL_COUNT - 1;
			loadLevel(0);
		} else {
			loadLevel(maxLevel);
		}
	}

	public void close() {
		super.close();
	}

	public void paint(Graphics g) {
		super.paint(g);
		
		if (isTransitioning()) {
			return;
		}
		
		TextBuffer str = TextBuffer.shared;

		// text origin
		int y = contentY;
		int x = contentX;
		
		int levelNum = game.currentLevel;
		int difficulty = game.gameType;
		
		// draw level number
		str.clear();
		str.appendString("Level #");
		str.appendInt(levelNum + 1);
		font.drawChars(g, str.chars, 0, str.length, x, y);
		y += font.height;
		int nameY = y;
		
		// draw level name
		str.clear();
		str.appendString(levelName);
		font.drawWrapped(g, str.chars, 0, str.length, x, y, contentWidth);
		// Skips the lines the wrapped name used (font.lineCount) plus one blank line.
		y += font.height * font.lineCount + font.height;
		
		// draw best score
		str.clear();
		str.appendString("Best score: ");
		// Scores above 99999 move onto a second, indented line.
		if (game.stats.bestScore(levelNum, difficulty) > 99999) {
			str.appendString("\n  ");
		}
		str.appendInt((int) game.stats.bestScore(levelNum, difficulty));
		font.drawChars(g, str.chars, 0, str.length, x, y);
		y += font.height * font.lineCount;
		
		// draw best average
		str.clear();
		str.appendString("Best average: ");
		// The average is stored in tenths, so 57 prints as 5.7.
		int avg = game.stats.bestAverage(levelNum, difficulty);
		str.appendInt(avg / 10);
		str.append('.');
		str.appendInt(avg % 10);
		font.drawChars(g, str.chars, 0, str.length, x, y);
		y += font.height * font.lineCount;
		
		// draw best tiki rise
		if (hasTikiRise) {
			str.clear();
			str.appendString("Best tiki rise: ");
			str.appendInt(game.stats.bestTikiRise(levelNum, difficulty));
			font.drawChars(g, str.chars, 0, str.length, x, y);
			y += font.height * font.lineCount;
		}
		
		// draw bonus word
		if (hasBonusWord) {
			str.clear();
			str.appendString("Bonus word:\n  ");
			str.appendString(game.stats.bonusWordFound(levelNum, difficulty) ? "Found" : "Not Found");
			font.drawChars(g, str.chars, 0, str.length, x, y);
			y += font.height * font.lineCount;
		}

		// draw best time
		str.clear();
		str.appendString("Best time: ");
		game.appendTime((int) game.stats.bestTime(levelNum, difficulty), str);
		font.drawChars(g, str.chars, 0, str.length, x, y);
		y += font.height * font.lineCount;
		
		// blit level arrows
		if (maxLevel > 0) {
			// left arrow
			int leftX = this.x + (this.contentX - this.x - game.leftArrow.getWidth()) / 2;
			
			// right arrow
			int rightX = (this.x + width) - (this.contentX + contentWidth);
			rightX = this.contentX + contentWidth + ((rightX - game.rightArrow.getWidth()) / 2);
			
			int arrowY = nameY + (font.height - game.leftArrow.getHeight()) / 2;
			game.leftArrow.draw(g, leftX, arrowY);
			game.rightArrow.draw(g, rightX, arrowY);
		}
	}

	public boolean onUpdate(int delta) {
		return super.onUpdate(delta);
	}

	public boolean onKeyPressed(int key, int value) {
		if (isTransitioning()) {
			return false;
		}
		
		inputArmed = true;
		// Keys 2 and 4 step back and keys 3 and 5 step forward; loadLevel wraps at both ends.
		switch (key) {
		
		case 2:
		case 4:
			loadLevel(game.currentLevel - 1);
			break;
			
		case 3:
		case 5:
			loadLevel(game.currentLevel + 1);
			break;
		}
		return false;
	}

	public boolean onKeyReleased(int key, int value) {
		if (isTransitioning()) {
			return false;
		}
		
		if (!inputArmed) {
			return false;
		}
		
		switch (key) {
		case 1:
			if (game.currentState == 3) {
				game.setState(4);
			} else {
				close();	
			}
			break;
			
		case 6:
			if (game.currentState != 3) {
				game.setState(3);
			} else {
				// In state 3, reloads the active GameScreen's level from the resource for the
				// current level and gameType, then closes.
				Level level = ((GameScreen) ((LayeredMaglet) game)
						.getActiveScreen()).level;
				if (!level.load(Maglet.openResource(Constants.levelPath(game.currentLevel, game.gameType)))) {
				}
				close();
			}
			break;
		}
		
		// Returns true for any release once armed, including keys with no case.
		return true;
	}
	
	/**
	 * Wraps out-of-range values, so -1 becomes maxLevel and maxLevel + 1 becomes 0. currentLevel
	 * is set before the fields are read. A non-empty second string marks a bonus word, and bit
	 * value 2 of the int marks tiki rise. Returns true when the reader reports no error.
	 */
	public boolean loadLevel(int n) {
		if (n < 0) {
			n = maxLevel;
		}
		if (n > maxLevel) {
			n = 0;
		}
		
		InputStream is = Maglet
				.openResource(Constants.levelPath(n,
						game.gameType));
		LevelReader lf = RalvidorGame.instance
				.levelReader;
		lf.open(is);
		
		game.currentLevel = n;
		
		levelName = lf.readString();
		
		hasBonusWord = lf.readString().length() > 0;
		hasTikiRise = (lf.readInt() & 2) != 0;
		
		return lf.error == null;
	}
}
