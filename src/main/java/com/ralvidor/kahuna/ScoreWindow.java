/*
 * Reveals an end-of-round report one line at a time, moving through summary, word history and
 * final score, or a single times-up screen. open picks the times-up mode when the time spent
 * exceeds the board's allowance in game mode 1, and the summary otherwise. tick reveals a line
 * every lineDelay, and paintCentered hides any line whose index is not yet below lineProgress. A
 * key release after a key press advances to the next mode only once all lines are shown. Stepping
 * past the final score (2) or times-up (4) reaches an unknown mode, and setMode closes the window.
 */
package com.ralvidor.kahuna;

import com.ralvidor.Font;
import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorStringBuffer;
import com.ralvidor.Window;
import com.ralvidor.pykegame.RalvidorLayer;
import com.ralvidor.ui.RalvidorGraphics;

public class ScoreWindow extends Window
{
	public BoardLayer game;
	public Font font;
	public int mode;
	public boolean readyForNextMode;
	/**
	 * A release only counts after a press seen while this window is open and not transiting, so
	 * the release of a key pressed earlier is ignored.
	 */
	public boolean receivedKeyDown;
	public int lineDelay;
	public int lineTimeAccumulator;
	public int lineProgress;
	public int totalLine;
	/**
	 * In a multi-page mode, revealing stops at each full page until a key release clears this
	 * flag.
	 */
	public boolean needsChangePageConfirmation;
	public boolean multiPage;

	public static final int MODE_SUMMARY = 0;
	public static final int MODE_WORD_HISTORY = 1;
	public static final int MODE_FINAL_SCORE = 2;
	/**
	 * Stepping on from this mode with nextMode gives 5, which setMode handles by closing.
	 */
	public static final int MODE_TIMES_UP = 4;

	public ScoreWindow(RalvidorGame game, BoardLayer game_layer, Font font)
	{
		super(game);
		this.game = game_layer;
		this.font = font;
		this.lineDelay = 200;
	}

	public void open(RalvidorLayer parent_layer)
	{
		super.open(parent_layer);
		receivedKeyDown = false;
		if( this.game.timeSpent > this.game.board.timeAllowed && this.maglet.gameMode==1)
			setMode(MODE_TIMES_UP);
		else
			setMode(MODE_SUMMARY);
	}

	public void close()
	{
		super.close();
	}

	public void nextMode()
	{
		// Advancing is allowed only after tick has seen every line revealed.
		if(readyForNextMode)
		{
			setMode(this.mode+1);
		}
	}

	public void setMode(int mode)
	{
		this.mode = mode;
		this.readyForNextMode = false;
		this.lineProgress = 0;
		this.lineTimeAccumulator = 0;
		this.needsChangePageConfirmation = false;
		this.multiPage = false;
		switch(this.mode)
		{
			case MODE_SUMMARY:
				boolean hasBonusWord = this.game.board.bonusWord!=null&&this.game.board.bonusWord.length()>0;
				// Counts include blank separators: title and time make 2, and each optional
				// section adds a blank, a title and a value. These counts must match the lines
				// paint draws.
				totalLine = 2;
				if(hasBonusWord)
				{
					totalLine+=3;
				}
				if(this.game.board.showTiki)
				{
					totalLine+=3;
				}
				break;
			case MODE_WORD_HISTORY:
				totalLine = this.game.wordHistoryLength;
				this.multiPage = true;
				break;
			case MODE_FINAL_SCORE:
				totalLine = 10;
				if( this.maglet.gameMode==1)
					this.totalLine+=3;
				break;
			case MODE_TIMES_UP :
				totalLine = 3;
				break;
			default:
				close();
				break;
		}
	}

	public void paint(RalvidorGraphics g)
	{
		super.paint(g);
		if(this.isTransiting())
			return;
		RalvidorStringBuffer string_buffer = RalvidorStringBuffer.global_buffer;
		int line = 0;
		// The vertical offset centres the visible block: with center_h 200 and line height 20, 10
		// lines fit, and 5 lines start at (200-100)/2 = 50.
		int linePerScreen = this.center_h / this.font.line_height;
		final int start_y = (this.center_h - Math.min(totalLine, linePerScreen) * this.font.line_height) / 2;
		// With 10 lines per screen, lineProgress 10 is still page 0 and 11 is page 1; 0 maps to
		// page 0.
		final int page = this.lineProgress==0?0:((this.lineProgress-1) / linePerScreen);
		switch(this.mode)
		{
			case MODE_SUMMARY:
				boolean hasBonusWord = this.game.board.bonusWord!=null&&this.game.board.bonusWord.length()>0;

				paintCentered(g, 81, line++, start_y);
				string_buffer.clear();
				maglet.appendTime(this.game.timeSpent, string_buffer);
				paintCentered(g, string_buffer.chars, 0, string_buffer.length, line++, start_y);

				if(this.game.board.showTiki)
				{
					line++;
					paintCentered(g, 82, line++, start_y);
					string_buffer.clear();
					string_buffer.append(this.game.board.tiki);
					string_buffer.append('%');
					paintCentered(g, string_buffer.chars, 0, string_buffer.length, line++, start_y);					
				}
				if(hasBonusWord)
				{
					line++;
					paintCentered(g, 83, line++, start_y);
					paintCentered(g, this.game.foundBonusWord? "Found":"Not Found", line++, start_y);
				}
				break;
			case MODE_WORD_HISTORY:
				// Only lines already revealed on the current page are drawn, at rows counted from
				// the page's first line.
				for(int i = page * linePerScreen; i < this.lineProgress && i < this.game.wordHistoryLength; i++)
				{
					string_buffer.clear();
					appendWithQU(string_buffer, this.game.wordHistory[i].chars, 0, this.game.wordHistory[i].length);
					paintCentered(g, string_buffer.chars, 0, string_buffer.length, i - page * linePerScreen, start_y);
				}
				break;
			case MODE_FINAL_SCORE:
				paintCentered(g, 84, line++, start_y);
				string_buffer.clear();
				string_buffer.append(this.game.board.score);
				paintCentered(g, string_buffer.chars, 0, string_buffer.length, line++, start_y);
				paintCentered(g, "x", line++, start_y);
				paintCentered(g, "Average", line++, start_y);
				paintCentered(g, "Length", line++, start_y);
				string_buffer.clear();
				// average word length as 8-bit fixed point, zero when no word was completed
				string_buffer.append_fixed_point( this.game.board.completedWordCount == 0 ? 0
						: (this.game.board.completedWordLengthSum<<8)/this.game.board.completedWordCount, 8, 2);
				// Lengths summing to 17 over 4 words give (17<<8)/4 = 1088, which is 4.25 with 8
				// fraction bits.
				paintCentered(g, string_buffer.chars, 0, string_buffer.length, line++, start_y);
				int timeBonus = 0;
				if( this.maglet.gameMode == 1)
				{
					paintCentered(g, "+", line++, start_y);
					paintCentered(g, 85, line++, start_y);
					int timeRemaining = this.game.board.timeAllowed-this.game.timeSpent;
					timeBonus = this.game.board.getTimeRemainingScore( timeRemaining );
					string_buffer.clear();
					maglet.appendTime(timeRemaining, string_buffer);
					paintCentered(g, string_buffer.chars, 0, string_buffer.length, line++, start_y);
					string_buffer.clear();
					string_buffer.append(timeBonus);
					paintCentered(g, string_buffer.chars, 0, string_buffer.length, line++, start_y);
				}
				line++;
				paintCentered(g, 86, line++, start_y);
				string_buffer.clear();			
				// The total adds the time bonus computed above, which stays 0 outside game mode 1.
				string_buffer.append(this.game.board.getFinalScoreWithoutTimeBonus()+timeBonus);
				paintCentered(g, string_buffer.chars, 0, string_buffer.length, line++, start_y);					
				break;
				
			case ScoreWindow.MODE_TIMES_UP:
				paintCentered(g, 87, line++, start_y);
				line++;
				paintCentered(g, 88, line++, start_y);
				break;
		}
	}

	public boolean tick(int dt)
	{
		super.tick(dt);
		if(this.isTransiting())
			return true;
		if(!this.readyForNextMode)
		{
			int linePerScreen = this.center_h / this.font.line_height;
			this.lineTimeAccumulator+=dt;
			// Large steps reveal several lines at once: dt 450 with delay 200 reveals two and
			// keeps 50. With a strict comparison, exactly 200 reveals nothing yet.
			while(this.lineTimeAccumulator > this.lineDelay)
			{
				this.lineTimeAccumulator-=this.lineDelay;
				// While paused for a page change the accumulator still drains, so time spent
				// waiting does not reveal lines later in a burst.
				if(!(this.needsChangePageConfirmation && this.multiPage))
				{
					this.lineProgress++;

					if(this.multiPage && (this.lineProgress % linePerScreen) == 0)
					{
						// The pause happens only if lines remain; with 10 per screen and 25 lines
						// it stops at 10 and at 20.
						this.needsChangePageConfirmation = this.lineProgress<this.totalLine;
					}
				}
			}
		}
		this.readyForNextMode = this.lineProgress>=totalLine;
		return true;
	}

	public boolean key_down(int code, int keyCode)
	{
		if(this.isTransiting())
			return false;
		receivedKeyDown = true;
		return false;
	}

	public boolean key_up(int code, int keyCode)
	{
		if(this.isTransiting())
			return false;
		if(!receivedKeyDown)
			return false;
		// Clearing the pause resumes the reveal; during a page pause readyForNextMode is false, so
		// nextMode does nothing.
		needsChangePageConfirmation = false;
		this.nextMode();
		return true;
	}

	/**
	 * Both string overloads overwrite the shared global buffer, which paint also uses, so paint
	 * finishes its use of that buffer before calling them.
	 */
	public void paintCentered(RalvidorGraphics g, String string, int line, int y)
	{
		RalvidorStringBuffer stringBuffer = RalvidorStringBuffer.global_buffer;
		stringBuffer.clear();
		stringBuffer.append(string);
		paintCentered(g, stringBuffer.chars, 0, stringBuffer.length, line, y);
	}

	public void paintCentered(RalvidorGraphics g, int stringID, int line, int y)
	{
		RalvidorStringBuffer stringBuffer = RalvidorStringBuffer.global_buffer;
		stringBuffer.clear();
		maglet.strings.append_string(stringID, stringBuffer);
		paintCentered(g, stringBuffer.chars, 0, stringBuffer.length, line, y);
	}

	public void paintCentered(RalvidorGraphics g, char[] text, int start, int length, int line, int y)
	{
		if(this.lineProgress<=line)
			return;
		int w = this.font.get_chars_width(text, start, length);
		// Text is centred horizontally in the content area and offset down from start_y by whole
		// lines.
		this.font.paint_chars(g, text, start, length, this.center_x + (this.center_w - w) / 2,
				this.center_y + line * this.font.line_height + y);
	}
	
	/**
	 * Every Q or q copied is followed by U or u of the same case.
	 */
	private void appendWithQU(RalvidorStringBuffer buffer, char[] chars, int start, int length)
	{
		for(int i=0;i<length;i++)
		{
			char c = chars[start+i];
			buffer.append(c);
			if(c=='Q')
				buffer.append('U');
			if(c=='q')
				buffer.append('u');
		}
	}
}
