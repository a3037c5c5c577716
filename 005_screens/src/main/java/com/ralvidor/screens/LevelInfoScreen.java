package com.ralvidor.screens;

import com.ralvidor.BitmapFont;
import com.ralvidor.CharBuffer;
import com.ralvidor.GameConstants;
import com.ralvidor.LevelFile;
import com.ralvidor.RalvidorGame;
import com.ralvidor.MenuScreen;
import com.ralvidor.graphics.Graphics;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.Screen;

import java.io.InputStream;

/**
 * The <code>LevelInfoScreen</code> provides the data about a level and
 * allows the user to specify which level to play.
 */
public class LevelInfoScreen extends MenuScreen {

	/** The font we're using to for the screen. */
	public BitmapFont font;

	/** The name of the level we're currently viewing */
	public String levelName;

	/** True if there's a word to be found. */
	public boolean hasBonusWord;

	/** True if the level has tiki rise. */
	public boolean hasTikiRise;

	/** The index of the last level we've unlocked. */
	public int lastLevel;

	/**
	 * <code>armed</code> is used to prevent the user from acidentally
	 * choosing two levels in a row.
	 */
	public boolean armed;

	public LevelInfoScreen(RalvidorGame game) {
		super(game);

		backLabel = " Back";

		// Grab the font that we'll be using
		font = game.font;
	}

	public void onEnter(Screen prevScreen) {
    	super.onEnter(prevScreen);

		// Start unarmed
		armed = false;

		lastLevel = this.game.records.getLastCompleted(this.game.difficulty)+1; 

		// If we're running a test, enable all levels
		if (RalvidorGame.testMode)
			lastLevel = GameConstants.LEVEL_COUNT;

		// Don't go over the last level, alter the level position, too
		if (lastLevel >= GameConstants.LEVEL_COUNT) {
			lastLevel = GameConstants.LEVEL_COUNT-1;
			loadLevel(0);
		}
		else
			// Load the current level
			loadLevel(lastLevel);
	}

	public void close() {
    	super.close();
    }

	public void draw(Graphics g) {
		super.draw(g);
		if (isTransitioning()) return;

		CharBuffer tempBuffer = CharBuffer.shared;

		// Draw the string near the top, then move down a line.  Draw the
		//  level name, then move down a couple.
		int textY = contentY;
		int textX = contentX;
		int level = game.currentLevel;
		int difficulty = game.difficulty;

		// Draw the level number
		tempBuffer.clear();
		tempBuffer.appendString("Level #");
		tempBuffer.appendInt(level+1);
		font.drawChars(g,tempBuffer.chars,0,tempBuffer.length,textX,textY);
		textY += font.lineHeight;

		// Draw the level name, leaving a blank line after it
		tempBuffer.clear();
		tempBuffer.appendString(levelName);
		font.drawChars(g,tempBuffer.chars,0,tempBuffer.length,textX,textY,contentWidth);
		int nameY = textY;
		textY += font.lineHeight*font.lastLineCount+font.lineHeight;

		// And draw the points
		tempBuffer.clear();
		tempBuffer.appendString("Best score: ");

		if (game.records.getBestScore(level,difficulty) > 99999L)
			tempBuffer.appendString("\n  ");

		tempBuffer.appendInt((int) game.records.getBestScore(level,difficulty));
		font.drawChars(g,tempBuffer.chars,0,tempBuffer.length,textX,textY);
		textY += font.lineHeight*font.lastLineCount;

		tempBuffer.clear();
		tempBuffer.appendString("Best average: ");
		int davg = game.records.getBestAverage(level, difficulty);
		tempBuffer.appendInt(davg/10);
		tempBuffer.append('.');
		tempBuffer.appendInt(davg%10);
		font.drawChars(g,tempBuffer.chars,0,tempBuffer.length,textX,textY);
		textY += font.lineHeight*font.lastLineCount;


		if (hasTikiRise) {
			tempBuffer.clear();
			tempBuffer.appendString("Best tiki rise: ");
			tempBuffer.appendInt(game.records.getBestTikiRise(level, difficulty));
			font.drawChars(g,tempBuffer.chars,0,tempBuffer.length,textX,textY);
			textY += font.lineHeight*font.lastLineCount;
		}

		if (hasBonusWord) {
			tempBuffer.clear();
			tempBuffer.appendString("Bonus word:\n  ");
			if (game.records.isBonusFound(level, difficulty))
				tempBuffer.appendString("Found");
			else
				tempBuffer.appendString("Not Found");
			font.drawChars(g,tempBuffer.chars,0,tempBuffer.length,textX,textY);
			textY += font.lineHeight*font.lastLineCount;
		}

		tempBuffer.clear();
		tempBuffer.appendString("Best time: ");
		game.appendTime((int)game.records.getBestTime(level, difficulty), tempBuffer);
		font.drawChars(g,tempBuffer.chars,0,tempBuffer.length,textX,textY);
		textY += font.lineHeight*font.lastLineCount;

		// Draw the arrows beside the level name
		if (lastLevel > 0) {
			int spaceLeft = contentX-x;
			int leftX = x+(spaceLeft-game.leftArrow.getWidth())/2;
			int spaceRight = (x+width)-(contentX+contentWidth);
			int rightX = contentX+contentWidth+(spaceRight-game.rightArrow.getWidth())/2;

			int arrowY = nameY+(font.lineHeight-game.leftArrow.getHeight())/2;
			game.leftArrow.draw(g,leftX,arrowY);
			game.rightArrow.draw(g,rightX,arrowY);
		}
	}

	/**
	 * Updates the screen while in this state.
	 *
	 * @param frameTime The time that has passed since the last <code>update</code>.
	 */
	public boolean update(int frameTime) {
		return super.update(frameTime);
	}

    public boolean onPointerDown(int action,int key) {
		// Nothing while the menu is transitioning
		if (isTransitioning())
			return false;

		// Arm
		armed = true;

		// Switch to the previous or next level
		switch (action) {
			case 2:
			case 4:
				loadLevel(game.currentLevel-1);
				break;
			case 3:
			case 5:
				loadLevel(game.currentLevel+1);
				break;
		}

		return false;
	}

	public boolean onPointerUp(int action,int key) {
		// Nothing while the menu is transitioning
		if (isTransitioning())
			return false;

		// Unless there was a priming event run from the press handler
		if (!armed)
			return false;

		switch (action) {
			case 1:
				if (game.screenIndex == 3) {
					game.switchScreen(4);
					break;
				}
				close();
				break;
			case 6:
				if (game.screenIndex != 3) {
					game.switchScreen(3);
					break;
				}

				// Reload the chosen level into the running puzzle
				Puzzle puzzle = ((BoardScreen) ((LayeredMaglet) game).getCurrentScreen()).puzzle;
				puzzle.restart(Maglet.openResource(GameConstants.getLevelPath(game.currentLevel, game.difficulty)));
				close();
				break;
		}

		return true;
	}


	/** Loads a level; returns true if it loaded without error. */
	public boolean loadLevel(int level) {
        InputStream in;
        LevelFile levelFile;

		// Wrap around at either end
		if (level < 0)
			level = lastLevel;
		if (level > lastLevel)
			level =0;

        // We need the input stream
        in = Maglet.openResource(GameConstants.getLevelPath(level,game.difficulty));
        
		// Retrieve the file
		levelFile = RalvidorGame.instance.levelFile;

		// And load the file
		levelFile.load(in);
		game.currentLevel = level;

		levelName = levelFile.readString();
		hasBonusWord = levelFile.readString().length() > 0;
		hasTikiRise = (levelFile.readFlags()&0x02) != 0;

		return levelFile.error == null;
	}
}
