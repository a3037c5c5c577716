/*
 * Shows the saved records for one level at the current difficulty and lets the player step between
 * levels before confirming one. open works out the highest reachable level from the records.
 * loadLevel reads that level's header to set the name and the flags that decide which optional
 * lines paint draws, and paint lays the lines out downward from contentY. Key presses only change
 * the level and arm input, and key releases act only once a press has armed them since open.
 * Confirming either switches game state or loads the chosen level into the running game's board.
 */
package com.ralvidor.screens;

import com.ralvidor.FontRenderer;
import com.ralvidor.LevelReader;
import com.ralvidor.RalvidorGame;
import com.ralvidor.ResourceIds;
import com.ralvidor.Screen;
import com.ralvidor.TextBuffer;
import com.ralvidor.graphics.Canvas;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.Curtain;
import com.ralvidor.pykegame.LayeredMaglet;

import java.io.InputStream;

public class LevelInfoScreen extends Screen {
	public FontRenderer font;
	public boolean hasBonusWord;
	public boolean hasTikiStat;
	public String levelName;
	/**
	 * Highest level index the player may pick; loadLevel wraps out-of-range indexes around this
	 * bound.
	 */
	public int lastLevel;
	/**
	 * Cleared by open and set by the first key press, so keyReleased ignores any release that has
	 * no press after open.
	 */
	public boolean inputArmed;

	public LevelInfoScreen(RalvidorGame game) {
		super(game);
		backLabel = " Back";
		font = game.font;
	}

	public void open(Curtain parent) {
		super.open(parent);
		inputArmed = false;

		// last level available
		lastLevel = game.records.highestLevel(game.difficulty) + 1;

		// every level is open when all levels are unlocked
		lastLevel = (RalvidorGame.allLevelsUnlocked ? ResourceIds.LEVEL_COUNT : lastLevel);
		// When every level is reachable, lastLevel is capped at the final index and the first
		// level is preselected instead of the newest. With allLevelsUnlocked, lastLevel becomes
		// LEVEL_COUNT, is cut to LEVEL_COUNT - 1, and loadLevel(0) runs.
		if (lastLevel >= ResourceIds.LEVEL_COUNT) {
			lastLevel = ResourceIds.LEVEL_COUNT - 1;
			loadLevel(0);
		} else {
			loadLevel(lastLevel);
		}
	}

	public void close() {
		super.close();
	}

	public void paint(Canvas canvas) {
		super.paint(canvas);

		// While a transition runs, only the base frame is drawn.
		if (isTransitioning())
			return;

		TextBuffer tb = TextBuffer.shared;
		int y = contentY;
		int x = contentX;

		int curLevel = game.currentLevel;
		int curDifficulty = game.difficulty;

		tb.clear();
		tb.appendString("Level #");
		tb.appendInt(1 + curLevel);
		font.drawChars(canvas, tb.chars, 0, tb.length, x, y);
		y += font.lineHeight;
		// Row of the level name, kept so the arrows can be centred on it.
		int nameY = y;

		tb.clear();
		tb.appendString(levelName);
		font.drawWrapped(canvas, tb.chars, 0, tb.length, x, y, contentWidth);		
		
		// drawWrapped leaves the number of lines the name used in lastLineCount, so y moves past
		// all of them and then one blank line more.
		y += (font.lineHeight * font.lastLineCount);
		y += font.lineHeight;
		tb.clear();
		tb.appendString("Best score: ");
		// Scores above five digits move to an indented second line, e.g. 123456 is drawn under
		// "Best score: " as "  123456".
		if (game.records.bestScore(curLevel, curDifficulty) > 99999) {
			tb.appendString("\n  ");
		}
		tb.appendInt((int) game.records.bestScore(curLevel, curDifficulty));
		font.drawChars(canvas, tb.chars, 0, tb.length, x, y);
		y += (font.lineHeight * font.lastLineCount);

		tb.clear();
		tb.appendString("Best average: ");
		int bestAverage = game.records.bestAverage(curLevel, curDifficulty);
		// The average is stored in tenths, so 537 is shown as 53.7.
		tb.appendInt(bestAverage / 10);
		tb.append('.');
		tb.appendInt(bestAverage % 10);
		font.drawChars(canvas, tb.chars, 0, tb.length, x, y);
		y += (font.lineHeight * font.lastLineCount);
		
		// This line and the bonus word line appear only when loadLevel found them in the level
		// header.
		if (hasTikiStat) {
			tb.clear();
			tb.appendString("Best tiki rise: ");
			tb.appendInt(game.records.bestTikiRise(curLevel, curDifficulty));
			font.drawChars(canvas, tb.chars, 0, tb.length, x, y);
			y += (font.lineHeight * font.lastLineCount);
			
		}

		if (hasBonusWord) {
			tb.clear();
			tb.appendString("Bonus word:\n  ");
			tb.appendString(game.records.bonusWordFound(curLevel, curDifficulty) ? "Found" : "Not Found");
			font.drawChars(canvas, tb.chars, 0, tb.length, x, y);
			y += (font.lineHeight * font.lastLineCount);
		}

		// time
		tb.clear();
		tb.appendString("Best time: ");
		game.appendTime((int) game.records.bestTime(curLevel, curDifficulty), tb);
		font.drawChars(canvas, tb.chars, 0, tb.length, x, y);
		y += (font.lineHeight * font.lastLineCount);

		// Arrows are drawn only when more than one level can be chosen. Each is centred in the
		// margin between this screen's edge and the content area, level with the name row.
		if (lastLevel > 0) {
			int arrowRegionLeft = contentX - this.x;
			int arrowRegionRight = (this.x + width) - (contentX + contentWidth);

			int ladx = this.x + (arrowRegionLeft - game.leftArrow.getWidth()) / 2;			
			int rarx = contentX + contentWidth + (arrowRegionRight - game.rightArrow.getWidth()) / 2;

			int arrowY = nameY + (font.lineHeight - game.leftArrow.getHeight())/2;
			
			game.leftArrow.draw(canvas, ladx, arrowY);
			game.rightArrow.draw(canvas, rarx, arrowY);
		}
	}

	public boolean tick(int f) {
		return super.tick(f);
	}

	public boolean keyPressed(int key, int code) {
		if (isTransitioning())
			return false;

		inputArmed = true;

		// Keys 2 and 4 step back and keys 3 and 5 step forward; loadLevel wraps past either end.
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

	public boolean keyReleased(int key, int code) {
		if (isTransitioning())
			return false;
		if (!inputArmed)
			return false;

		switch (key) {
		case 1:
			// Key 1 backs out: in game state 3 it moves the game to state 4, otherwise it only
			// closes this screen.
			if (game.currentState == 3)
				game.setState(4);
			else
				close();
			break;

		case 6:
			// Key 6 confirms: outside state 3 it switches to state 3; in state 3 the chosen level
			// file is loaded into the game curtain's board and this screen closes.
			if (game.currentState != 3) {
				game.setState(3);
				break;
			}
			// reload the chosen level into the running game
			GameCurtain curtain = (GameCurtain) ((LayeredMaglet) game).getGameCurtain();
			curtain.board.load(Maglet.openResource(ResourceIds.levelPath(game.currentLevel, game.difficulty)));
			close();
			break;
		}

		return true;

	}

	/**
	 * Wraps l into 0..lastLevel, opens that level's file for the current difficulty and reads its
	 * header through the shared level reader. With lastLevel 4, loadLevel(-1) loads level 4 and
	 * loadLevel(5) loads level 0. The reads must stay in this order: the name, then the bonus word
	 * (non-empty means the level has one), then the flags, whose bit 0x02 enables the tiki stat.
	 * currentLevel is set even when the reader reports an error; the return value tells whether it
	 * did.
	 */
	public boolean loadLevel(int l) {
		if (l < 0)
			l = lastLevel;
		if (l > lastLevel)
			l = 0;

		InputStream is = Maglet.openResource(ResourceIds.levelPath(l, game.difficulty));
		LevelReader lr = RalvidorGame.instance.levelReader;

		lr.read(is);

		game.currentLevel = l;
		levelName = lr.readString();
		hasBonusWord = lr.readString().length() > 0;
		hasTikiStat = (lr.readFlags() & 0x02) != 0;

		return (lr.error == null);
	}

}
