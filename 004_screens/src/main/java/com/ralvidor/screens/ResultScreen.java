package com.ralvidor.screens;

import com.ralvidor.FontRenderer;
import com.ralvidor.RalvidorGame;
import com.ralvidor.Screen;
import com.ralvidor.TextBuffer;
import com.ralvidor.graphics.Canvas;
import com.ralvidor.pykegame.Curtain;

/**
 * Reveals result lines one at a time, with one page per mode. Modes advance by one on a key
 * release, and any mode without a case closes the screen, so both 2 and 4 end the sequence.
 */
public class ResultScreen extends Screen {
	private static final int RESULT_MODE_BASIC = 0;
	private static final int RESULT_MODE_WORDS = 1;
	private static final int RESULT_MODE_AVERAGES = 2;
	private static final int RESULT_MODE_TIME_UP = 4;

	public GameCurtain result;
	public FontRenderer font;
	public int mode;
	public boolean modeDone;
	public boolean inputArmed;

	public int stepInterval;
	public int stepAccumulator;
	public int visibleCount;
	public int visibleLimit;
	public boolean waitingForPage;
	public boolean paged;

	public ResultScreen(RalvidorGame game, GameCurtain result, FontRenderer font) {
		super(game);
		this.result = result;
		this.font = font;
		this.stepInterval = 200;
	}

	public void open(Curtain parent) {
		super.open(parent);

		// Starts disarmed so a release left over from gameplay is not taken as input.
		inputArmed = false;

		// Time-up is reported only in difficulty 1, when elapsed time is past the level's target.
		if ((result.elapsedTime > result.board.targetTime) && (game.difficulty == 1)) {
			setMode(RESULT_MODE_TIME_UP);
		} else {
			setMode(RESULT_MODE_BASIC);
		}
	}

	public void close() {
		super.close();
	}

	public void advanceMode() {
		// A key does nothing until every line of the current mode has been revealed.
		if (modeDone)
			setMode(mode + 1);
	}

	public void setMode(int m) {
		mode = m;
		modeDone = false;
		visibleCount = 0;
		stepAccumulator = 0;
		waitingForPage = false;
		paged = false;

		switch (mode) {
		case RESULT_MODE_BASIC:
			// Counts every drawn row, spacers included: 2 for header and time, plus 3 for each
			// optional block of spacer, label and value.
			visibleLimit = 2;

			// bonus word
			boolean hasBonusWord = ((result.board.bonusWord != null) && (result.board.bonusWord.length() > 0));
			if (hasBonusWord)
				visibleLimit += 3;

			// tiki
			if (result.board.hasTiki)
				visibleLimit += 3;

			break;

		case RESULT_MODE_WORDS:
			visibleLimit = result.resultCount;
			// Word lists can exceed one page, so reveal pauses at each page boundary.
			paged = true;
			break;

		case RESULT_MODE_AVERAGES:
			visibleLimit = 10;
			if (game.difficulty == 1)
				visibleLimit += 3;

			break;

		case RESULT_MODE_TIME_UP:
			visibleLimit = 3;
			break;

		default:
			close();
		}

	}

	public void paint(Canvas canvas) {
		super.paint(canvas);

		if (isTransitioning())
			return;

		TextBuffer tb = TextBuffer.shared;
		int y = 0;
		int h = font.lineHeight;
		int linesPerPage = contentHeight / h;
		// Centres the block vertically, and a list longer than a page fills it.
		int yOffset = (contentHeight - (h * Math.min(visibleLimit, linesPerPage))) / 2;
		// This is the page holding the newest line, e.g. 8 lines per page and visibleCount 9 give
		// page 1.
		int startIndex = ((visibleCount == 0) ? 0 : ((visibleCount - 1) / linesPerPage));

		switch (mode) {
		case RESULT_MODE_BASIC:
			boolean hasBonusWord = ((result.board.bonusWord != null) && (result.board.bonusWord.length() > 0));
			drawStringRes(canvas, 79, y++, yOffset);

			// time here.
			tb.clear();
			game.appendTime(result.elapsedTime, tb);
			drawChars(canvas, tb.chars, 0, tb.length, y++, yOffset);

			if (result.board.hasTiki) {
				y++;
				drawStringRes(canvas, 80, y++, yOffset);
				tb.clear();
				tb.appendInt(result.board.tikiRise);
				tb.append('%');
				drawChars(canvas, tb.chars, 0, tb.length, y++, yOffset);
			}

			if (hasBonusWord) {
				y++;
				drawStringRes(canvas, 81, y++, yOffset);
				drawLine(canvas, result.bonusFound ? "Found" : "Not Found", y++, yOffset);
			}

			break;

		case RESULT_MODE_WORDS:
			for (int i = startIndex * linesPerPage; ((i < visibleCount) && (i < result.resultCount)); ++i) {
				tb.clear();
				// a Q is shown as QU
				appendWithU(tb, result.resultWords[i].chars, 0, result.resultWords[i].length);

				drawChars(canvas, tb.chars, 0, tb.length, i - (startIndex * linesPerPage), yOffset);
			}
			break;

		case RESULT_MODE_AVERAGES:
			drawStringRes(canvas, 82, y++, yOffset);

			tb.clear();
			tb.appendInt(result.board.wordsFound);
			drawChars(canvas, tb.chars, 0, tb.length, y++, yOffset);

			drawLine(canvas, "x", y++, yOffset);
			drawLine(canvas, "Average", y++, yOffset);
			drawLine(canvas, "Length", y++, yOffset);

			tb.clear();
			// The letters-per-word ratio is scaled by 256, e.g. 23 letters over 5 words gives (23
			// << 8) / 5 = 1177. wordTotal must be non-zero.
			tb.appendFixed((result.board.letterTotal << 8) / result.board.wordTotal, 8, 2);
			drawChars(canvas, tb.chars, 0, tb.length, y++, yOffset);

			int bonus = 0;
			if (game.difficulty == 1) {
				drawLine(canvas, "+", y++, yOffset);

				drawStringRes(canvas, 83, y++, yOffset);
				int timeLeft = result.board.targetTime - result.elapsedTime;
				bonus = result.board.timeBonus(timeLeft);

				tb.clear();
				game.appendTime(timeLeft, tb);
				drawChars(canvas, tb.chars, 0, tb.length, y++, yOffset);

				tb.clear();
				tb.appendInt(bonus);
				drawChars(canvas, tb.chars, 0, tb.length, y++, yOffset);

			}

			y++;
			drawStringRes(canvas, 84, y++, yOffset);

			tb.clear();
			tb.appendInt(result.board.score() + bonus);
			drawChars(canvas, tb.chars, 0, tb.length, y++, yOffset);
			break;

		case RESULT_MODE_TIME_UP:
			drawStringRes(canvas, 85, y++, yOffset);
			y++;
			drawStringRes(canvas, 86, y++, yOffset);
			break;
		}

	}

	public boolean tick(int f) {
		super.tick(f);
		if (isTransitioning())
			return true;

		// not done yet, reveal more lines as time passes
		if (!modeDone) {
			int linesPerPage = contentHeight / font.lineHeight;
			stepAccumulator += f;
			// Each full stepInterval of elapsed time reveals one line and the remainder carries
			// over, e.g. 450 at interval 200 gives 2 lines with 50 left. While paused for a page,
			// time still drains and no line is shown.
			while (stepAccumulator > stepInterval) {
				stepAccumulator -= stepInterval;
				if ((waitingForPage == true) && (paged == true))
					continue;

				++visibleCount;
				if (paged && ((visibleCount % linesPerPage) == 0)) {
					// Pauses at a full page only if more lines remain.
					waitingForPage = (visibleCount < visibleLimit);
				}
			}

		}
		// done now
		modeDone = (visibleCount >= visibleLimit);
		return true;
	}

	public boolean keyPressed(int key, int code) {
		if (isTransitioning())
			return false;

		inputArmed = true;

		return false;
	}

	public boolean keyReleased(int key, int code) {
		if (isTransitioning())
			return false;
		if (!inputArmed)
			return false;

		// A release ends a page pause and moves to the next mode once this one is done.
		waitingForPage = false;
		advanceMode();
		return true;
	}

	public void drawLine(Canvas canvas, String s, int y, int yOffset) {
		TextBuffer tb = TextBuffer.shared;
		tb.clear();
		tb.appendString(s);
		drawChars(canvas, tb.chars, 0, tb.length, y, yOffset);
	}

	public void drawStringRes(Canvas canvas, int stringId, int y, int yOffset) {
		TextBuffer tb = TextBuffer.shared;
		tb.clear();
		game.strings.copyTo(stringId, tb);
		drawChars(canvas, tb.chars, 0, tb.length, y, yOffset);
	}

	public void drawChars(Canvas canvas, char[] c, int offs, int len, int y, int yOffset) {
		// Rows at or past visibleCount are not revealed yet.
		if (visibleCount <= y)
			return;
		int x = contentX + ((contentWidth - font.charsWidth(c, offs, len)) / 2);
		font.drawChars(canvas, c, offs, len, x, contentY + (y * font.lineHeight + yOffset));

	}

	// copies the word, writing each Q as QU
	private void appendWithU(TextBuffer tb, char[] c, int offs, int len) {
		for (int i = 0; i < len; ++i) {
			char ch = c[offs + i];
			tb.append(ch);
			if (ch == 'Q')
				tb.append('U');
			if (ch == 'q')
				tb.append('u');

		}
	}
}
