/*
 * Lets the player browse the unlocked levels of the current game mode and shows that level's best
 * results from the score store. open computes the highest selectable index (levelLock) and loads a
 * starting level. key_down steps maglet.levelId back or forward through loadLevel, which wraps
 * within 0..levelLock and reads the level's header through the shared RalvidorIO. paint reads
 * levelId and the fields loadLevel filled to draw the stats and, when there is a choice, two
 * arrows. key_up acts only after a key_down has arrived while the window is open, and then either
 * switches the root layer or closes the window.
 */
package com.ralvidor.kahuna;

import com.ralvidor.Font;
import com.ralvidor.K;
import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorIO;
import com.ralvidor.RalvidorStringBuffer;
import com.ralvidor.Window;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.RalvidorLayer;
import com.ralvidor.ui.RalvidorGraphics;

import java.io.InputStream;

public class LevelSelectionWindow extends Window
{
    public Font font;
    public String levelName;
    public boolean showBonusWord;
    public boolean showTiki;
    /**
     * Set by open and used by loadLevel as the wrap-around bound; when it is 0 only one level can
     * be chosen and paint draws no arrows.
     */
    public int levelLock;        // inclusive
    /**
     * Cleared in open and set by key_down, so key_up ignores a release that has no matching press
     * seen by this window.
     */
    public boolean receivedKeyDown;
    
    public LevelSelectionWindow(RalvidorGame maglet)
    {
        super(maglet);
        this.left_softkey_label = " Back";
        this.font = maglet.systemFont;
    }

    public void open(RalvidorLayer v)
    {
        super.open(v);
        this.receivedKeyDown = false;
        // One past the furthest completed level, so the next unplayed level is unlocked; for
        // example, with level 4 furthest completed, levelLock is 5 and selection starts on level
        // 5.
        levelLock = this.maglet.score.getFurthestLevelCompleted(this.maglet.gameMode) + 1;
        if (RalvidorGame.cheatPlayAllLevels)
        {
            levelLock = K.numberOfLevel;
        }
        // Once every level is unlocked, the bound is clamped to the last valid index and selection
        // starts at the first level; with 30 levels, 30 becomes 29 and level 0 is loaded.
        if (levelLock >= K.numberOfLevel)
        {
            levelLock = K.numberOfLevel - 1;
            loadLevel(0);
        }
        else
        {
            loadLevel(levelLock);
        }
    }

    public void close()
    {
        super.close();
    }

    public void paint(RalvidorGraphics g)
    {
        super.paint(g);
        if (this.isTransiting())
        {
            return;
        }
        RalvidorStringBuffer buffer = RalvidorStringBuffer.global_buffer;
        int y = this.center_y;
        int centerx = this.center_x;
        int id = this.maglet.levelId;
        int gameMode = this.maglet.gameMode;

        buffer.clear();
        buffer.append("Level #");
        buffer.append(id + 1);
        this.font.paint_chars(g, buffer.chars, 0, buffer.length, centerx, y);

        y += this.font.line_height;
        // arrows are drawn beside the level name line
        int arrowY = y;

        buffer.clear();
        buffer.append(this.levelName);
        this.font.paint_chars(g, buffer.chars, 0, buffer.length, centerx, y, this.center_w);
        // Moves down past every line the wrapped name took, plus one extra blank line.
        y += this.font.line_height * this.font.line_count_of_last_rendering + this.font.line_height;

        buffer.clear();
        buffer.append("Best score: ");
        // Scores above 99999 start on a new, indented line.
        if (this.maglet.score.getScore(id, gameMode) > 99999)
        {
            buffer.append("\n  ");
        }
        buffer.append((int) this.maglet.score.getScore(id, gameMode));
        this.font.paint_chars(g, buffer.chars, 0, buffer.length, centerx, y);
        y += this.font.line_height * this.font.line_count_of_last_rendering;

        buffer.clear();
        buffer.append("Best average: ");
        int bestAverage = this.maglet.score.getAverage(id, gameMode);
        // The average is kept in tenths, so 123 is drawn as "12.3".
        buffer.append(bestAverage / 10);
        buffer.append('.');
        buffer.append(bestAverage % 10);
        this.font.paint_chars(g, buffer.chars, 0, buffer.length, centerx, y);
        y += this.font.line_height * this.font.line_count_of_last_rendering;

        if (this.showTiki)
        {
            buffer.clear();
            buffer.append("Best tiki rise: ");
            buffer.append(this.maglet.score.getTiki(id, gameMode));
            this.font.paint_chars(g, buffer.chars, 0, buffer.length, centerx, y);
            y += this.font.line_height * this.font.line_count_of_last_rendering;
        }

        if (this.showBonusWord)
        {
            buffer.clear();
            buffer.append("Bonus word:\n  ");
            buffer.append(this.maglet.score.foundBonusWord(id, gameMode) ? "Found" : "Not Found");
            this.font.paint_chars(g, buffer.chars, 0, buffer.length, centerx, y);
            y += this.font.line_height * this.font.line_count_of_last_rendering;
        }

        buffer.clear();
        buffer.append("Best time: ");
        this.maglet.appendTime((int) this.maglet.score.getTime(id, gameMode), buffer);
        this.font.paint_chars(g, buffer.chars, 0, buffer.length, centerx, y);
        y += this.font.line_height * this.font.line_count_of_last_rendering;

        // Arrows appear only when more than one level can be selected.
        if (this.levelLock > 0)
        {
            // Each arrow is centred horizontally in the margin between the window edge and the
            // content area on its side.
            int arrowLeftX = this.x + (this.center_x - this.x - this.maglet.arrowLeft.getWidth()) / 2;
            int arrowRightX = this.center_x + this.center_w + (this.x + this.w - (this.center_x + this.center_w) - this.maglet.arrowRight.getWidth()) / 2;
            // Both arrows are centred vertically on the first line of the level name.
            int arrowY2 = arrowY + (this.font.line_height - this.maglet.arrowLeft.getHeight()) / 2;
            this.maglet.arrowLeft.draw(g, arrowLeftX, arrowY2);
            this.maglet.arrowRight.draw(g, arrowRightX, arrowY2);
        }
    }

    public boolean tick(int deltaMillis)
    {
        return super.tick(deltaMillis);
    }

    public boolean key_down(int gameAction, int keyCode)
    {
        if (this.isTransiting())
        {
            return false;
        }
        this.receivedKeyDown = true;
        // Actions 2 and 4 step back, and 3 and 5 step forward; loadLevel wraps an index that
        // leaves the 0..levelLock range.
        switch (gameAction)
        {
            // previous level
            case 2:
            case 4:
                loadLevel(maglet.levelId - 1);
                break;
            // next level
            case 3:
            case 5:
                loadLevel(maglet.levelId + 1);
                break;
        }
        return false;
    }

    public boolean key_up(int gameAction, int keyCode)
    {

        if (this.isTransiting())
        {
            return false;
        }
        if (!this.receivedKeyDown)
        {
            return false;
        }
        // Action 1 is back and action 6 is play; any other action still returns true.
        switch (gameAction)
        {
            // back
            case 1:
                // When root layer 3 is active, back switches to layer 4; otherwise the window just
                // closes.
                if (this.maglet.rootLayer == 3)
                {
                    this.maglet.changeRootLayer(4);
                }
                else
                {
                    this.close();
                }
                break;

            // play
            case 6:
                // From another root layer, play switches to layer 3. When layer 3 is already
                // active, its board re-reads the level file for the selected id and mode, and the
                // window closes.
                if (this.maglet.rootLayer != 3)
                {
                    this.maglet.changeRootLayer(3);
                }
                else
                {
                    Board  game = ((BoardLayer)maglet.get_root_layer()).board;
                    if (!game.readLevel(Maglet.getResourceInputStream(K.getLevelFilename(maglet.levelId, maglet.gameMode))))
                    {

                    }

                    this.close();
                }
                break;
        }
        return true;
    }

    public boolean loadLevel(int id)
    {
        // Wrap-around: with levelLock 5, an id of -1 becomes 5 and an id of 6 becomes 0.
        if (id < 0)
        {
            id = this.levelLock;
        }
        if (id > this.levelLock)
        {
            id = 0;
        }
        InputStream in = Maglet.getResourceInputStream(K.getLevelFilename(id, this.maglet.gameMode));
        RalvidorIO io = RalvidorGame.maglet.io;
        // The shared io of RalvidorGame.maglet is rebound to this stream; levelId is updated
        // before any read, so it changes even if the header read fails.
        io.bind(in);
        this.maglet.levelId = id;

        this.levelName = io.read_string_8();
        // Only whether the second string is empty matters.
        this.showBonusWord = io.read_string_8().length() > 0;
        int flag = io.read_u8();
        // Bit value 2 of the flag byte turns on the tiki line.
        this.showTiki = (flag & 2) != 0;
        // Success is reported as no exception having been recorded on io during the reads.
        return io.exception == null;
    }
}
