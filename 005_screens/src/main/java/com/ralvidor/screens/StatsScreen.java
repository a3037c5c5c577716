package com.ralvidor.screens;

import com.ralvidor.BitmapFont;
import com.ralvidor.CharBuffer;
import com.ralvidor.RalvidorGame;
import com.ralvidor.MenuScreen;
import com.ralvidor.graphics.Graphics;
import com.ralvidor.pykegame.Screen;

/**
 * The <code>StatsScreen</code> shows the results of a completed level,
 * revealing them line by line.
 */
public class StatsScreen extends MenuScreen {
	
	public BoardScreen levelInfo;

	/** The font we're using to for the screen. */
	public BitmapFont font;

	/**
	 * The page being shown. advance() goes 0, 1, 2, then 3 closes. Mode 4 advances to 5, which
	 * also closes.
	 */
	public int mode;

	/** Has it all been revealed? */
	public boolean complete;

	/** Was the key pressed within the page */
	public boolean armed;

	/** Time between line draws */
	public int tickInterval;

	/** Tracks the time that has passed so far */
	public int tickAccumulator;

	/** The number of rows the screen is currently showing. */
	public int revealedCount;

	/** The number of rows the screen is intended to show. */
	public int revealTotal;
    
    /**
     * Set at the end of a full page when more words remain. It holds the reveal until the pointer
     * is released.
     */
    public boolean pauseFlag;
    
    public boolean scrolling;
        
	public StatsScreen(RalvidorGame game,BoardScreen levelInfo,BitmapFont font) {
		super(game);

		this.levelInfo = levelInfo;
		this.font = font;

		// Set the tick interval
		tickInterval = 200;
	}

	public void onEnter(Screen prevScreen) {
    	super.onEnter(prevScreen);
		// Begin unarmed
		armed = false;
        
        // On hard difficulty, explain when the time limit was exceeded
		if (this.levelInfo.elapsed > levelInfo.puzzle.timeLimit
		&&	game.difficulty == 1)
			setMode(4);
		else
			setMode(0);
	}
    
	public void close() {
    	super.close();
    }

	public void advance() {
		// Taps during the reveal do not skip ahead. They only clear pauseFlag.
		if (complete)
			setMode(mode + 1);
	}

	public void setMode(int mode) {
		// Always save the mode
		this.mode = mode;

		// Never start complete
		complete = false;

		// Start amidst nothing
		revealedCount = 0;
		tickAccumulator = 0;
		pauseFlag = false;
		scrolling = false;

		// Now switch over the mode so we can determine the revealTotal number of lines
		switch (mode) {
			/*
			Completed, time, optional tiki rise and bonus word
			*/
			case 0:
				boolean hasBonus = 	levelInfo.puzzle.bonusWord != null
						&&	levelInfo.puzzle.bonusWord.length()>0;

				// Start with a line for completed and the time
				revealTotal = 2;

				if (hasBonus)
					revealTotal += 3;

				if (levelInfo.puzzle.hasTikiRise)
					revealTotal += 3;

				break;

			/*
			Scrolling: Each word used
			*/
			case 1:
				revealTotal = levelInfo.savedWordCount;
				scrolling = true;
				break;

			/*
			Score breakdown with optional time bonus
			*/
			case 2:
				// Label, base points, "Average Length", multiplier, result label and result.
				// Difficulty 1 adds a label, the time remaining and the bonus.
				revealTotal = 6;

				// The time bonus is only shown on hard difficulty
				if (game.difficulty == 1) {
					revealTotal += 3;
				}

				break;

			/*
			Time limit exceeded message
			*/
			case 4:
				revealTotal = 3;
				break;

			default:
				close();
				break;
		}
	}

	public void draw(Graphics g) {
		super.draw(g);
		// Do nothing while animating
		if (isTransitioning())
			return;

		CharBuffer cb = CharBuffer.shared;

		int bonus;
		int row = 0;
		int lines;
		int lineCount;
		int horzPadding;
		int i;

        // How many lines can we show per page?
		lineCount = contentHeight/font.lineHeight;

		// How much room do the lines take up?
		lines = Math.min(revealTotal,lineCount);

		// Determine the padding
		horzPadding = (contentHeight-(font.lineHeight*lines))/2;
        
        // Which page are we on?
        i = revealedCount == 0 ? 0 : (revealedCount-1)/lineCount;

		// Draw the page
		switch (mode) {
			case 0:
				boolean hasBonus = 	levelInfo.puzzle.bonusWord != null
						&&	levelInfo.puzzle.bonusWord.length()>0;

				// Display completed
				drawStringId(g,81,row++,horzPadding);

				// Then the time taken
				cb.clear();
				game.appendTime(levelInfo.elapsed,cb);
				drawChars(g,cb.chars,0,cb.length,row++,horzPadding);

				if (levelInfo.puzzle.hasTikiRise) {
					row++;

					drawStringId(g,82,row++,horzPadding);

					cb.clear();
					cb.appendInt(levelInfo.puzzle.tikiRise);
					cb.append('%');
					drawChars(g,cb.chars,0,cb.length,row++,horzPadding);
				}

				// Display whether or not the bonus word was found, if one was available
				if (hasBonus) {
					// Advance a line, then show whether or not the bonus word was found
					row++;

					drawStringId(g,83,row++,horzPadding);
					drawLine(g,levelInfo.hintUsed
							? "Found"
							: "Not Found",row++,horzPadding);
				}
				break;

			case 1:
				// Index of the first word on the current page.
				i = i*lineCount;

				// Simply draw each word
				while (i < revealedCount && i < levelInfo.savedWordCount) {
					// Reset the buffer
					cb.clear();
					appendEscaped(cb,levelInfo.savedWords[i].chars, 0,levelInfo.savedWords[i].length);

					// Draw the words at the appropriate line
					drawChars(g,cb.chars,0,cb.length,i-(i/lineCount*lineCount),horzPadding);

					i++;
				}

				break;

			case 2:
				drawStringId(g,84,row++,horzPadding);

                // Draw the base points
				cb.clear();
				cb.appendInt(levelInfo.puzzle.baseScore);
				drawChars(g,cb.chars,0,cb.length,row++,horzPadding);

                // Draw the average word length multiplier
				drawLine(g,"Average Length",row++,horzPadding);

				cb.clear();
				cb.appendString("x ");
				// Fixed point with 8 fractional bits, printed to 2 decimals. For example, 23
				// letters over 5 words gives 1177, about 4.6. wordCount must be above zero.
				cb.appendFixed((levelInfo.puzzle.letterTotal<<8)/levelInfo.puzzle.wordCount,8,2);
				drawChars(g,cb.chars,0,cb.length,row++,horzPadding);

				// Are we sporting a time bonus?
				bonus = 0; // bonus points
				if (game.difficulty == 1) {
					drawStringId(g,85,row++,horzPadding);

					// Draw the time remaining
					int remaining = levelInfo.puzzle.timeLimit-levelInfo.elapsed;

					bonus = levelInfo.puzzle.getTimeBonus(remaining);

					cb.clear();
					game.appendTime(remaining,cb);
					drawChars(g,cb.chars,0,cb.length,row++,horzPadding);

					// Draw the addition of points
					cb.clear();
					cb.appendString("+ ");
					cb.appendInt(bonus);
					drawChars(g,cb.chars,0,cb.length,row++,horzPadding);
				}

				// And finally the result
				drawStringId(g,86,row++,horzPadding);

				cb.clear();
				// bonus stays 0 unless difficulty is 1.
				cb.appendInt(levelInfo.puzzle.getScore()+bonus);
				drawChars(g,cb.chars,0,cb.length,row++,horzPadding);

				break;  

			case 4:
				drawStringId(g,87,row++,horzPadding);
				row++;
				drawStringId(g,88,row++,horzPadding);
				break;
		}
	}

	/**
	 * Updates the screen while in this state.
	 *
	 * @param frameTime The time that has passed since the last <code>update</code>.
	 */
	public boolean update(int frameTime) {
	    super.update(frameTime);
		// Do nothing while the menu is transitioning
		if (isTransitioning())
			return true;

		int lineCount;

		// Everything is already revealed
		if (complete) {
			// Check the state anyway
			complete = revealedCount >= revealTotal;

			return true;
		}

        // Determine the number of lines per pane
		lineCount = contentHeight/font.lineHeight;

		tickAccumulator += frameTime;

		// Catches up several ticks after a long frame. The strict comparison means exactly one
		// interval is not yet a tick.
		while (tickAccumulator > tickInterval) {
			tickAccumulator -= tickInterval;
            
            // Don't advance if we're supposed to be paused
			if (pauseFlag && scrolling)
				continue;

			// If we're not at the end of the screen, move down
			revealedCount++;

            // At the end of a pane?
            if (scrolling && (revealedCount%lineCount) == 0)
            	pauseFlag = revealedCount < revealTotal;
		}

		complete = revealedCount >= revealTotal;

		return true;
	}

	public boolean onPointerDown(int x,int y) {
		if (isTransitioning())
			return false;

		// Release acts only if the press came after the transition ended.
		armed = true;
		return false;
	}
    
    public boolean onPointerUp(int x,int y) {
		// Nothing while the menu is transitioning
		if (isTransitioning())
			return false;

		if (!armed)
			return false;

        pauseFlag = false;
        
        // Advance the screen
        advance();
        return true;
    }
        

	public void drawLine(Graphics g,String line,int row,int yOffset) {
		CharBuffer cb = CharBuffer.shared;
		cb.clear();
		cb.appendString(line);
		drawChars(g,cb.chars,0,cb.length,row,yOffset);
	}

	public void drawStringId(Graphics g,int id,int row,int yOffset) {
		CharBuffer cb = CharBuffer.shared;
		cb.clear();
		game.strings.get(id,cb);
		drawChars(g,cb.chars,0,cb.length,row,yOffset);
	}

	/**
	 * Draws the characters centered on the given row. Nothing is drawn
	 * until that row has been revealed.
	 *
	 * @param row The row to draw the characters at.
	 * @param yOffset The vertical offset of the first row.
	 */
	public void drawChars(Graphics g,final char[] chars, int charsOffset, final int N_chars,int row,int yOffset) {
		// Skip rows that aren't revealed yet
		if (revealedCount <= row) return;

		// Display centered
		int wordWidth = font.stringWidth(chars,charsOffset,N_chars);
		int wordX = contentX+(contentWidth-wordWidth)/2;

		// Draw the words at the appropriate line
		font.drawChars(g,chars,charsOffset,N_chars,wordX,contentY+(row*font.lineHeight)+yOffset);
	}

    /** Appends the characters, writing a 'Q' as "QU". */
    private void appendEscaped (CharBuffer tempBuffer, final char[] chars, int offset, final int N_chars) {
        
		int index = 0;
		char c;

        while (index < N_chars) {
			c = chars[offset + index];
			tempBuffer.append(c);

			// Every other character is copied unchanged. Q and q are followed by U and u, matching
			// their case.
			if (c == 'Q')
				tempBuffer.append('U');
			if (c == 'q')
				tempBuffer.append('u');

			index++;
        }
    }
}
