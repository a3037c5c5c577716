/*
 * Runs a letter-grid word game in which the player builds a path of adjacent cells, either by
 * moving a cursor and selecting cells or by typing letters that are matched against every
 * candidate path. Each change to the path re-checks the word against the level's target word and
 * the dictionary. LetterGrid holds the board and reports cell changes, swaps and level completion
 * back through listener callbacks, which animate GridTile positions and grow a dirty rectangle.
 * update advances animations, the drop cascade and any unfinished dictionary lookup, while
 * paintLayers repaints the dirty board area and then draws letters, path, score and typed word on
 * top. saveState and loadState must keep one field order in step, and loadStep step 33 needs
 * bodyFont from step 31, just as steps 44 to 48 need the array made in step 43.
 */
package com.ralvidor.screens;

import com.ralvidor.AnimatedValue;
import com.ralvidor.BitmapFont;
import com.ralvidor.CharBuffer;
import com.ralvidor.DataStream;
import com.ralvidor.GameText;
import com.ralvidor.GridTile;
import com.ralvidor.RalvidorGame;
import com.ralvidor.RecordStore;
import com.ralvidor.TextScreen;
import com.ralvidor.WordDictionary;
import com.ralvidor.gfx.Graphics;
import com.ralvidor.gfx.Sprite;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.FontData;
import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.Screen;

import java.io.IOException;

/**
 * Game screen that owns the selection path, tile animations, HUD drawing and save data for one
 * level.
 */
public class WordGameMaglet extends Screen {
    public WordDictionary dictionary;
    public BitmapFont gaugeFont;
    public AnimatedValue progressValue;
    public AnimatedValue scoreValue;
    /**
     * Pixel width of the clipped area the typed word is drawn into; recomputed by
     * updateScrollWidth.
     */
    public int wordAreaWidth;
    /**
     * Horizontal offset of the typed word; it animates toward a negative value when the word is
     * wider than wordAreaWidth.
     */
    public AnimatedValue wordScroll;
    /**
     * Cell size in pixels; board, path lines and tile targets are all laid out in multiples of
     * these.
     */
    public int cellWidth;
    public int cellHeight;
    /**
     * Height of the bottom bar that holds the target word, score and typed word.
     */
    public int hudHeight;
    /**
     * Width of the right column that holds the progress gauge; the board and the bottom bar
     * exclude it.
     */
    public int sidebarWidth;
    public int gapSize;
    public int labelGap;
    // Left bound the score text may not cross; shorter score forms are used beyond it.
    public int scoreMinX;
    /**
     * Set when the input mode is cycled from the pause menu and consumed by onShown.
     */
    public boolean resumePending;
    /**
     * Elapsed time at the last restart; restartLevel refuses a new restart within 60000 of it
     * unless restarts are always allowed.
     */
    public long preGameTime;
    /**
     * Elapsed time when progress last animated.
     */
    public int lastCheckpoint;
    /**
     * Rank read from the records before and after the level's results are stored.
     */
    public int currentRank;
    public int previousRank;
    public boolean levelOver;
    public LetterGrid grid;
    // Candidate paths per length; each step is packed as (row << 4 | col).
    public byte[][][] pathSteps;
    /**
     * Number of candidate paths stored at each depth, never more than the 50 slots per depth.
     */
    public int[] pathCounts;
    /**
     * Cells in the current selection; 0 means nothing is selected.
     */
    public int pathLength;
    /**
     * Rows and columns of the chosen path; only the first pathLength entries are valid.
     */
    public int[] pathRows;
    public int[] pathCols;
    public int cursorRow;
    public int cursorCol;
    /**
     * True when the path came from typed letters, in which case direction keys cycle through
     * candidates instead of moving the cursor.
     */
    public boolean wordFromInput;
    /**
     * Index of the candidate at depth pathLength - 1 that is currently shown.
     */
    public int selectedIndex;
    public boolean bonusEarned;
    public ResultsScreen menu;
    /**
     * Up to 30 submitted words, each in its own 20-char buffer; wordCount tells how many are in
     * use.
     */
    public CharBuffer[] foundWords;
    public int wordCount;
    /**
     * Play time built up from frameDelta while the level runs, is idle and is not paused; saved
     * and compared with the grid time limit.
     */
    public int elapsed;
    public BitmapFont normalFont;
    public BitmapFont highlightFont;
    public BitmapFont bodyFont;
    /**
     * Letters of the current path, rebuilt from the grid after each change.
     */
    public CharBuffer typedWord;
    public boolean wordMatchesTarget;
    // 3 means the dictionary lookup has not finished yet.
    public int wordStatus;
    /**
     * Milliseconds spent in the latest dictionary call.
     */
    public int checkMillis;
    /**
     * The first update call only clears this and returns true.
     */
    public boolean firstFrame = true;
    /**
     * Starts true, so the board's initial drop runs before input is accepted.
     */
    public boolean cascading = true;
    /**
     * Milliseconds between two dropStep calls while cascading.
     */
    public int dropInterval = 200;
    public int dropTimer;
    /**
     * Animated tile per cell, indexed [row][col]; swaps and moves reorder the array so each slot
     * holds the tile drawn for that cell.
     */
    public GridTile[][] tiles;
    public boolean[][] tileMoved;
    /**
     * Set by onCellChanged and cleared in update; isIdle needs it false.
     */
    public boolean animating;
    /**
     * Dirty rectangle in cell coordinates, bounds inclusive; paintLayers repaints only this area
     * of the board layer.
     */
    public boolean dirty;
    public int dirtyTop;
    public int dirtyLeft;
    public int dirtyBottom;
    public int dirtyRight;
    // Interval and timer of the periodic autosave.
    public int autoSaveDelay;
    public int autoSaveAccum;
    /**
     * Sound ids are -1 when no sound is configured for that event.
     */
    public int clearSoundId;
    public int bonusSoundId;
    public int invalidSoundId;
    public int failSoundId;
    public int[] bonusSoundIds;
    public int comboSoundId;
    public int chainSoundId;
    /**
     * Command ids handed to the pause menu; openPauseMenu fills at most four of these six slots.
     */
    public int[] menuCommands;
    /**
     * Position of the input-mode entry in menuCommands, so it can be replaced in place when the
     * mode changes.
     */
    public int inputModeSlot;

    /**
     * Allocates every buffer up front: 30 word buffers, a 10 by 13 tile grid and a fixed pool of
     * candidate paths. Boards larger than 10 rows or 13 columns would overrun these arrays, and
     * the 4-bit packing of path steps limits each coordinate to 0..15.
     */
    public WordGameMaglet(RalvidorGame game) {
        super(game);
        typedWord = new CharBuffer(20);
        leftSoftKey = " Back";
        rightSoftKey = "Pause ";
        dictionary = game.dictionary;
        foundWords = new CharBuffer[30];
        for (int i = 0; i < foundWords.length; ++i) {
            foundWords[i] = new CharBuffer(20);
        }
        progressValue = new AnimatedValue();
        scoreValue = new AnimatedValue();
        wordScroll = new AnimatedValue();
        tiles = new GridTile[10][13];
        tileMoved = new boolean[10][13];
        for (int y = 0; y < 10; ++y) {
            for (int x = 0; x < 13; ++x) {
                tiles[y][x] = new GridTile();
                tileMoved[y][x] = false;
            }
        }
        // Path i at depth d has d + 1 packed steps, so 20 depths times 50 candidates bounds the
        // letter search.
        pathSteps = new byte[20][50][];
        pathRows = new int[20];
        pathCols = new int[20];
        pathCounts = new int[20];
        for (int d = 0; d < 20; ++d) {
            for (int i2 = 0; i2 < 50; ++i2) {
                pathSteps[d][i2] = new byte[d + 1];
                pathCounts[d] = 0;
            }
        }
        // Layout sizes in pixels; paintLetters and the cursor frame assume 8 by 8 cells.
        hudHeight = 27;
        gapSize = 9;
        labelGap = 9;
        sidebarWidth = 25;
        cellWidth = 8;
        cellHeight = 8;
    }

    /**
     * Performs one numbered step of incremental loading; step numbers without a case do nothing.
     */
    @Override
    public void loadStep(int step) {
        switch (step) {
            case 0: {
                // The grid must exist before setGameMode, which may load score rules into it, and
                // the listener link routes cell, swap and completion callbacks to this screen.
                grid = new LetterGrid();
                grid.loadFrequencies("/letterFrequency.bin");
                setGameMode(game.mode);
                grid.listener = this;
                return;
            }
            case 1: {
                game.pauseMenu.setup(game.menuHost, 28);
                game.pauseMenu.setText(game.menuHost, null, 0, 0);
                game.dialog.setHeader(game.menuHost, null);
                game.dialog.reset();
                menuCommands = new int[6];
                return;
            }
            case 7: {
                // Reuses the menu font when the ids match instead of loading the same font a
                // second time; steps 31 and 32 do the same.
                if (GameText.letterFontId == GameText.menuFontId) {
                    normalFont = game.menuHost;
                    return;
                }
                FontData mf = new FontData();
                mf.load(GameText.letterFontId);
                normalFont = new BitmapFont(mf);
                return;
            }
            case 17: {
                FontData mf = new FontData();
                mf.load(GameText.highlightFontId);
                highlightFont = new BitmapFont(mf);
                return;
            }
            case 31: {
                if (GameText.bodyFontId == GameText.menuFontId) {
                    bodyFont = game.menuHost;
                    return;
                }
                FontData mf = new FontData();
                mf.load(GameText.bodyFontId);
                bodyFont = new BitmapFont(mf);
                return;
            }
            case 32: {
                if (GameText.gaugeFontId == GameText.menuFontId) {
                    gaugeFont = game.menuHost;
                    return;
                }
                FontData mf = new FontData();
                mf.load(GameText.gaugeFontId);
                gaugeFont = new BitmapFont(mf);
                return;
            }
            case 33: {
                // Needs bodyFont, so step 31 must come first.
                menu = new ResultsScreen(game, this, bodyFont);
                menu.layout();
                menu.setColors(7558229, 8681573, 1, 5);
                menu.setTexts(GameText.resultsHeader, GameText.resultsBody, GameText.resultsFooter);
                return;
            }
            case 36: {
                // Idle play is autosaved every 10000 ms.
                autoSaveDelay = 10000;
                autoSaveAccum = 0;
                return;
            }
            case 37: {
                // -1 stays when no sound name is configured; playSound and destroy then receive
                // -1.
                invalidSoundId = -1;
                if (GameText.invalidSound == null) {
                    return;
                }
                invalidSoundId = game.findTrack(GameText.invalidSound);
                return;
            }
            case 38: {
                failSoundId = -1;
                if (GameText.failSound == null) {
                    return;
                }
                failSoundId = game.findTrack(GameText.failSound);
                return;
            }
            case 39: {
                clearSoundId = -1;
                if (GameText.clearSound == null) {
                    return;
                }
                clearSoundId = game.findTrack(GameText.clearSound);
                return;
            }
            case 40: {
                bonusSoundId = -1;
                if (GameText.bonusSound == null) {
                    return;
                }
                bonusSoundId = game.findTrack(GameText.bonusSound);
                return;
            }
            case 41: {
                comboSoundId = -1;
                if (GameText.comboSound == null) {
                    return;
                }
                comboSoundId = game.findTrack(GameText.comboSound);
                return;
            }
            case 42: {
                chainSoundId = -1;
                if (GameText.chainSound == null) {
                    return;
                }
                chainSoundId = game.findTrack(GameText.chainSound);
                return;
            }
            case 43: {
                // Steps 43 to 48 each fill one index, 0 through 5, of this array.
                bonusSoundIds = new int[GameText.bonusSoundCount];
                bonusSoundIds[0] = -1;
                if (GameText.bonusSounds[0] == null) {
                    return;
                }
                bonusSoundIds[0] = game.findTrack(GameText.bonusSounds[0]);
                return;
            }
            case 44: {
                bonusSoundIds[1] = -1;
                if (GameText.bonusSounds[1] == null) {
                    return;
                }
                bonusSoundIds[1] = game.findTrack(GameText.bonusSounds[1]);
                return;
            }
            case 45: {
                bonusSoundIds[2] = -1;
                if (GameText.bonusSounds[2] == null) {
                    return;
                }
                bonusSoundIds[2] = game.findTrack(GameText.bonusSounds[2]);
                return;
            }
            case 46: {
                bonusSoundIds[3] = -1;
                if (GameText.bonusSounds[3] == null) {
                    return;
                }
                bonusSoundIds[3] = game.findTrack(GameText.bonusSounds[3]);
                return;
            }
            case 47: {
                bonusSoundIds[4] = -1;
                if (GameText.bonusSounds[4] == null) {
                    return;
                }
                bonusSoundIds[4] = game.findTrack(GameText.bonusSounds[4]);
                return;
            }
            case 48: {
                bonusSoundIds[5] = -1;
                if (GameText.bonusSounds[5] == null) {
                    return;
                }
                bonusSoundIds[5] = game.findTrack(GameText.bonusSounds[5]);
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public int getScreenId() {
        return 49;
    }

    /**
     * Stops the music track and every sound effect looked up during loading.
     */
    @Override
    public void destroy() {
        game.stopTrack();
        game.stopTrackById(clearSoundId);
        game.stopTrackById(bonusSoundId);
        game.stopTrackById(comboSoundId);
        game.stopTrackById(chainSoundId);
        game.stopTrackById(invalidSoundId);
        game.stopTrackById(failSoundId);
        for (int i = 0; i < GameText.bonusSoundCount; ++i) {
            game.stopTrackById(bonusSoundIds[i]);
        }
    }

    /**
     * Only mode 0 loads an extra rule file; other modes keep whatever rules the grid already has.
     */
    public void setGameMode(int mode) {
        game.mode = mode;
        switch (game.mode) {
            case 0: {
                grid.loadScoreRules("/relaxed.scorerules");
            }
        }
    }

    /**
     * Run state 1 resumes from save slot 1 and starts music only when the load succeeded and audio
     * bit 0 is set. Any other state loads the level resource for the current level and mode, and
     * the result is not acted on.
     */
    @Override
    public void handleTick() {
        switch (game.runState) {
            case 1: {
                if (loadState(game.saveFile, 1) && (game.audioMode & 0x1) != 0x0) {
                    game.playRandomTrack();
                }
                break;
            }
            default: {
                if (!grid.loadLevel(Maglet.openResource(GameText.levelPath(game.level, game.mode)))) {}
                break;
            }
        }
    }

    @Override
    public boolean allowsBack() {
        return true;
    }

    /**
     * The soft key opens the pause menu.
     */
    @Override
    public boolean onSoftKey() {
        openPauseMenu();
        return true;
    }

    /**
     * Full repaint of the board and bar backgrounds; it also clears the dirty flag because
     * everything has just been drawn.
     */
    public void paintFrame(final Graphics g) {
        paintTiles(g);
        paintWordBar(g);
        paintSidebar(g);
        dirty = false;
    }

    /**
     * Repaints the dirty part of the board into the layer graphics only when needed, then draws
     * the parts that change every frame (gauge, letters, path, score, typed word) onto g on each
     * call.
     */
    public void paintLayers(final Graphics g) {
        ((LayeredMaglet) game).screenWidth();
        ((LayeredMaglet) game).screenHeight();
        if (dirty) {
            final Graphics layerGraphics = ((LayeredMaglet) game).layerGraphics;
            RalvidorGame.pushClip(layerGraphics);
            int ox = boardOffsetX();
            int oy = boardOffsetY();
            // Converts the dirty cell bounds to pixels with one extra pixel on each side, so
            // marker frames drawn one pixel outside a cell are covered. Example: dirtyLeft 2,
            // dirtyRight 3, cellWidth 8, ox 10 gives x = 25 and width = (32 + 10) - 25 + 1 = 18.
            int dirtyX = dirtyLeft * cellWidth - 1 + ox;
            int dirtyY = dirtyTop * cellHeight - 1 + oy;
            int dirtyW = (dirtyRight + 1) * cellWidth + ox - dirtyX + 1;
            int dirtyH = (dirtyBottom + 1) * cellHeight + oy - dirtyY + 1;
            layerGraphics.setClip(dirtyX, dirtyY, dirtyW, dirtyH);
            // The clipped area is cleared first so old letters and frames there do not show
            // through.
            game.clearBackground(layerGraphics);
            paintTiles(layerGraphics);
            paintWordBar(layerGraphics);
            paintSidebar(layerGraphics);
            RalvidorGame.popClip(layerGraphics);
            dirty = false;
        }
        final Graphics cachedGraphics = g;
        if (grid.showPercent) {
            paintPercentGauge(cachedGraphics);
        }
        paintLetters(cachedGraphics);
        paintScoreAndWord(cachedGraphics);
        paintOverlay(cachedGraphics);
    }

    /**
     * Fills and outlines every occupied cell at its fixed grid position, with the colors chosen by
     * one of three colorType cases, then adds a frame one pixel outside cells whose marker is 1 or
     * 2. Animated tile positions are not used here; only paintLetters uses them.
     */
    public void paintTiles(final Graphics g) {
        int fillColor = 0;
        int strokeColor2 = 0;
        Sprite cropMark = null;
        int ox = boardOffsetX();
        int oy = boardOffsetY();
        for (int by = 0; by < grid.rows; ++by) {
            for (int bx = 0; bx < grid.cols; ++bx) {
                int px = bx * cellWidth;
                int py = by * cellHeight;
                if (grid.hasTile(by, bx)) {
                    short c = grid.cellAt(by, bx);
                    switch (grid.colorType(c)) {
                        case 0: {
                            fillColor = 2405106;
                            strokeColor2 = 4579071;
                            break;
                        }
                        case 1: {
                            fillColor = 10133381;
                            strokeColor2 = 9268825;
                            break;
                        }
                        default: {
                            fillColor = 15374687;
                            strokeColor2 = 8997674;
                            break;
                        }
                    }
                    g.setColor(fillColor);
                    g.fillRect(ox + px, oy + py, cellWidth, cellHeight);
                    g.setColor(strokeColor2);
                    g.drawRect(ox + px, oy + py, cellWidth, cellHeight);
                    switch (grid.markerOf(c)) {
                        case 1: {
                            g.setColor(16016920);
                            g.drawRect(ox + px - 1, oy + py - 1, cellWidth + 1, cellHeight + 1);
                            break;
                        }
                        case 2: {
                            final int color = 8170908;
                            if (cropMark != null) {
                                cropMark.draw(g, ox + px - 1, oy + py - 1);
                            }
                            g.setColor(color);
                            g.drawRect(ox + px - 1, oy + py - 1, cellWidth + 1, cellHeight + 1);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the bottom bar left of the sidebar and, when a target word exists, that word in upper
     * case. CharBuffer.shared is scratch space that later painting overwrites.
     */
    public void paintWordBar(final Graphics g) {
        final CharBuffer wordBuffer = CharBuffer.shared;
        int barWidth = ((LayeredMaglet) game).screenWidth() - sidebarWidth;
        int barHeight = hudHeight;
        int barX = 0;
        int barY = ((LayeredMaglet) game).screenHeight() - barHeight;
        int pad = 2;
        // The bar starts two pixels lower and is two pixels shorter than hudHeight.
        barY += 2;
        barHeight -= 2;
        g.setColor(8681573);
        g.fillRect(barX, barY, barWidth, barHeight);
        g.setColor(7558229);
        g.drawRect(barX, barY, barWidth, barHeight);
        if (grid.targetWord != null && grid.targetWord.length() > 0) {
            int wy = barY + GameText.scoreRowOffset;
            int dotW = 9;
            // Leaves room for the 9-pixel dot that paintScoreAndWord draws at the bar's left, plus
            // a 1-pixel gap.
            int textX = barX + pad + dotW + 1;
            wordBuffer.clear();
            wordBuffer.appendString(grid.targetWord);
            for (int i = 0; i < wordBuffer.length; ++i) {
                wordBuffer.chars[i] = Character.toUpperCase(wordBuffer.chars[i]);
            }
            bodyFont.drawChars(g, wordBuffer.chars, 0, wordBuffer.length, textX, wy);
        }
    }

    /**
     * Fills the right column, one pixel narrower than sidebarWidth and starting one pixel in from
     * its edge.
     */
    public void paintSidebar(final Graphics g) {
        int barWidth = ((LayeredMaglet) game).screenWidth();
        int barHeight = ((LayeredMaglet) game).screenHeight();
        int sideX = barWidth - sidebarWidth + 1;
        int sideY = 0;
        int sideW = sidebarWidth - 1;
        int sideH = barHeight;
        g.setColor(8681573);
        g.fillRect(sideX, sideY, sideW, sideH);
        g.setColor(7558229);
        g.drawRect(sideX, sideY, sideW, sideH);
    }

    /**
     * Path lines go first so the letters drawn afterwards sit on top of them. Letters follow the
     * animated tile positions, path cells use the highlight font, and the cursor frame is drawn
     * last.
     */
    public void paintLetters(final Graphics g) {
        int ox = boardOffsetX();
        int oy = boardOffsetY();
        if (grid.canUndo) {}
        for (int i = 0; i < pathLength - 1; ++i) {
            // Lines join cell centers; for example column 3 with cellWidth 8 gives x = 24 + 4 = 28
            // before adding ox.
            int lx1 = pathCols[i] * cellWidth + cellWidth / 2;
            int ly1 = pathRows[i] * cellHeight + cellHeight / 2;
            int lx2 = pathCols[i + 1] * cellWidth + cellWidth / 2;
            int ly2 = pathRows[i + 1] * cellHeight + cellHeight / 2;
            g.setColor(16756992);
            g.drawLine(ox + lx1, oy + ly1, ox + lx2, oy + ly2);
        }
        for (int by = 0; by < grid.rows; ++by) {
            for (int bx = 0; bx < grid.cols; ++bx) {
                if (grid.hasTile(by, bx)) {
                    short c = grid.cellAt(by, bx);
                    int ac = grid.letterCode(c);
                    if (ac == 0) {
                        continue;
                    }
                    char ch = LetterGrid.letterChar(ac);
                    // A wildcard cell shows the character that LetterGrid gives for its wildcard
                    // index instead of '?'.
                    if (ch == '?') {
                        ch = LetterGrid.wildcardChar(grid.wildcardIndex(ac));
                    }
                    BitmapFont f = isInPath(by, bx) ? highlightFont : normalFont;
                    // 'q' is drawn with the font's '|' glyph.
                    if (ch == 'q') {
                        ch = '|';
                    }
                    // Centering always uses normalFont metrics, even when the highlight font draws
                    // the glyph. Example: glyph width 5 in an 8-pixel cell gives an offset of (8 -
                    // 1 - 5) / 2 = 1.
                    int cx = ox + tiles[by][bx].getX() + (cellWidth - 1 - normalFont.charWidth(ch)) / 2;
                    int cy = oy + tiles[by][bx].getY() + (cellHeight - 1 - normalFont.height) / 2;
                    f.drawChar(g, ch, cx, cy);
                }
            }
        }
        // The 9 by 9 cursor frame starts one pixel outside the cell, matching the 8-pixel cell
        // plus its border.
        int csx = ox + cursorCol * cellWidth - 1;
        int csy = oy + cursorRow * cellHeight - 1;
        g.setColor(16768100);
        g.drawRect(csx, csy, 9, 9);
    }

    /**
     * Draws nothing; it is called last in paintLayers, so anything drawn here would sit above
     * everything else.
     */
    public void paintOverlay(final Graphics g) {
    }

    /**
     * Draws a centered vertical bar in the sidebar whose height scales with the displayed
     * progress, capped at 100, with "N%" just above its top. The label is not capped, so a value
     * of 130 fills the bar but reads 130%.
     */
    public void paintPercentGauge(final Graphics g) {
        final CharBuffer wordBuffer = CharBuffer.shared;
        int gaugeWidth = ((LayeredMaglet) game).screenWidth();
        int bottom = ((LayeredMaglet) game).screenHeight();
        int barX = gaugeWidth - sidebarWidth;
        int barY = bottom;
        int barW = sidebarWidth;
        int inset = 1;
        barX += inset;
        barW -= inset;
        boolean vertical = false;
        int value = progressValue.value();
        int pct = value;
        // Example: screen height 160 and gauge font height 10 give maxHeight 150; at 40 percent
        // fillH is 60 and fillY is 160 - 60 - 1 = 99.
        int maxHeight = barY - gaugeFont.height;
        if (vertical) {
            maxHeight -= gaugeFont.height;
        }
        pct = Math.min(pct, 100);
        int fillH = pct * maxHeight / 100;
        int fillY = barY - fillH;
        if (vertical) {
            fillY -= gaugeFont.height;
        }
        fillY -= inset;
        // The bar is half the column wide and centered; with sidebarWidth 25, barW is 24, so the
        // bar starts 6 pixels in and is 12 wide.
        int recX = barX + barW / 4;
        int fillW = barW / 2;
        g.setColor(16711680);
        g.fillRect(recX, fillY, fillW, fillH);
        wordBuffer.clear();
        wordBuffer.appendInt(value);
        wordBuffer.append('%');
        int textW = gaugeFont.charsWidth(wordBuffer.chars, 0, wordBuffer.length);
        int textX = barX + (barW - textW) / 2;
        int textBaselineY = barY - gaugeFont.height - fillH;
        if (vertical) {
            textBaselineY -= gaugeFont.height;
        }
        gaugeFont.drawChars(g, wordBuffer.chars, 0, wordBuffer.length, textX, textBaselineY);
    }

    /**
     * Draws the target-word dot, the right-aligned score and then the status dot and typed word.
     * The score switches to shorter forms when its left edge would cross scoreMinX, and the typed
     * word is clipped and scrolled to fit its area.
     */
    public void paintScoreAndWord(final Graphics g) {
        final CharBuffer wordBuffer = CharBuffer.shared;
        int barWidth = ((LayeredMaglet) game).screenWidth() - sidebarWidth;
        int barHeight = hudHeight;
        int barX = 0;
        int barY = ((LayeredMaglet) game).screenHeight() - barHeight;
        int pad = 2;
        final int fontH = bodyFont.lineHeight;
        if (grid.targetWord != null && grid.targetWord.length() > 0) {
            int wy = barY + GameText.scoreRowOffset;
            int dotX = barX + pad;
            // The target dot changes color once the target word has been found this level.
            int dotBodyColor = bonusEarned ? 16762112 : 10261874;
            int dotW = 9;
            int dotH = 9;
            g.setColor(dotBodyColor);
            g.fillRoundRect(dotX, wy + (fontH - dotH) / 2, dotW, dotH, dotW / 2, dotH / 2);
        }
        int value = scoreValue.value();
        wordBuffer.clear();
        wordBuffer.appendInt(value);
        int scoreTextX = barX + barWidth - pad - bodyFont.charsWidth(wordBuffer.chars, 0, wordBuffer.length);
        int scoreTextY = barY + GameText.scoreRowOffset;
        // Values are truncated, not rounded: 45678 becomes "45.6K" and 1234567 becomes "1.2M". If
        // the decimal form is still too wide it drops to "45K" or "1M".
        if (scoreTextX < scoreMinX + pad && value > 999) {
            char unit;
            int whole;
            int frac;
            if (value > 999999) {
                unit = 'M';
                whole = value / 1000000;
                frac = value / 100000 % 10;
            } else {
                unit = 'K';
                whole = value / 1000;
                frac = value / 100 % 10;
            }
            wordBuffer.clear();
            wordBuffer.appendInt(whole);
            wordBuffer.append('.');
            wordBuffer.appendInt(frac);
            wordBuffer.append(unit);
            scoreTextX = barX + barWidth - pad - bodyFont.charsWidth(wordBuffer.chars, 0, wordBuffer.length);
            if (scoreTextX < scoreMinX + pad) {
                wordBuffer.clear();
                wordBuffer.appendInt(whole);
                wordBuffer.append(unit);
                scoreTextX = barX + barWidth - pad - bodyFont.charsWidth(wordBuffer.chars, 0, wordBuffer.length);
            }
        }
        bodyFont.drawChars(g, wordBuffer.chars, 0, wordBuffer.length, scoreTextX, scoreTextY);
        int wy = barY + GameText.wordRowOffset;
        int dotX = barX + pad;
        int dotW = 9;
        int dotH = 9;
        int dotBodyColor;
        // Status 2 and any value outside 0 to 2 share one color.
        switch (wordStatus) {
            case 0: {
                dotBodyColor = 16531204;
                break;
            }
            case 1: {
                dotBodyColor = 10022773;
                break;
            }
            case 2: {
                dotBodyColor = 16579836;
                break;
            }
            default: {
                dotBodyColor = 16579836;
                break;
            }
        }
        // Words of two letters or fewer always get the status-2 color, whatever the lookup said.
        if (typedWord.length <= 2) {
            dotBodyColor = 16579836;
        }
        g.setColor(dotBodyColor);
        g.fillRoundRect(dotX, wy + (fontH - dotH) / 2, dotW, dotH, dotW / 2, dotH / 2);
        int textX2 = barX + pad + dotW + 1;
        RalvidorGame.pushClip(g);
        g.clipRect(textX2, wy, wordAreaWidth, bodyFont.height);
        // A negative scroll value shifts the text left, and the clip set just above hides whatever
        // leaves the area.
        int trx = textX2 + wordScroll.value();
        for (int i = 0; i < typedWord.length; ++i) {
            char ch = Character.toUpperCase(typedWord.chars[i]);
            trx += bodyFont.drawChar(g, ch, trx, wy);
            // Every 'q' is followed by a drawn 'U'; updateScrollWidth counts that extra width too.
            if (typedWord.chars[i] == 'q') {
                trx += bodyFont.drawChar(g, 'U', trx, wy);
            }
        }
        RalvidorGame.popClip(g);
    }

    /**
     * Advances one frame and returns whether a repaint is needed. Timers and autosave run only
     * while this screen is on top and idle, level end hands over to the results menu, and a
     * cascade in progress returns before any dictionary work. An unfinished lookup is resumed a
     * slice at a time.
     */
    public boolean update(final int elapsedMs) {
        if (firstFrame) {
            firstFrame = false;
            return true;
        }
        boolean repaint = game.canExit(elapsedMs);
        // When another screen covers this one, none of the timers, animations or lookups advance.
        if (!((LayeredMaglet) game).isTopScreen(this)) {
            return repaint;
        }
        if (!levelOver && isIdle() && ((LayeredMaglet) game).isTopScreen(this)) {
            if (!RalvidorGame.timerPaused) {
                elapsed += ((LayeredMaglet) game).frameDelta;
            }
            // The autosave timer advances only while idle and is reset after each save.
            autoSaveAccum += elapsedMs;
            if (autoSaveAccum > autoSaveDelay && isLevelRunning()) {
                autoSaveAccum = 0;
                saveState(game.saveFile, 1);
            }
        }
        // Which message the results menu shows depends on whether time mode 1 ran past the grid's
        // time limit.
        if (levelOver && isIdle() && ((LayeredMaglet) game).isTopScreen(this)) {
            if (elapsed > grid.timeLimit && game.mode == 1) {
                menu.setMessage(bodyFont, 79);
            } else {
                menu.setMessage(bodyFont, 80);
            }
            menu.show(this);
            return true;
        }
        animating = false;
        progressValue.update(elapsedMs);
        scoreValue.update(elapsedMs);
        if (wordScroll.isFinished()) {
            wordScroll.rewind();
        } else {
            wordScroll.update(elapsedMs);
        }
        for (int y = 0; y < 10; ++y) {
            for (int x = 0; x < 13; ++x) {
                tiles[y][x].update(elapsedMs);
            }
        }
        if (cascading) {
            dropTimer += elapsedMs;
            // Catches up on long frames: 450 ms with a 200 ms interval runs dropStep twice and
            // carries 50 ms over. Each result overwrites cascading, so the last call decides.
            while (dropTimer >= dropInterval) {
                dropTimer -= dropInterval;
                cascading = grid.dropStep();
            }
            return true;
        }
        // Status 3 means the previous lookup stopped at its budget, so it is resumed here with the
        // same 100 limit passed to lookup. The word is first rebuilt from the grid when it has a
        // wildcard, so the lookup sees the raw '?' letters.
        if (wordStatus == 3) {
            long timeBefore = Maglet.currentTimeMillis();
            if (wordHasUnknown()) {
                rebuildWord();
            }
            wordStatus = dictionary.continueLookup(typedWord.chars, 0, typedWord.length, 100);
            checkMillis = (int) (Maglet.currentTimeMillis() - timeBefore);
            // Returns true once the lookup has finished, so the new status gets drawn.
            return wordStatus != 3;
        }
        return true;
    }

    /**
     * Restarts the cascade, and the first dropStep then comes a full interval later.
     */
    public void resetDropTimer() {
        dropTimer = 0;
        cascading = true;
    }

    public boolean isIdle() {
        return !cascading && !animating;
    }

    /**
     * Regenerates the board unless the last restart was within 60000 of elapsed time and restarts
     * are not always allowed. Example: startLevel sets preGameTime to -60000, so at elapsed 5000
     * the test -55000 < -60000 fails and the restart goes ahead.
     */
    public boolean restartLevel() {
        if (elapsed - 60000 < preGameTime) {
            if (!RalvidorGame.restartAllowed) {
                return false;
            }
        }
        preGameTime = elapsed;
        clearSelection();
        grid.regenerate(true);
        resetDropTimer();
        return true;
    }

    /**
     * Extends every stored candidate path by one cell whose letter equals any of the len typed
     * characters or is a wildcard. Depth 0 takes every matching cell; deeper depths take each of
     * the eight neighbours of a candidate's last cell that is unmarked and not already in that
     * path. Each depth keeps at most 50 candidates. On success pathLength grows and candidate 0 is
     * shown; on failure pathLength stays unchanged.
     */
    public boolean searchPaths(final char[] letters, final int offset, final int len) {
        boolean foundAny = false;
        if (pathLength == 0) {
            pathCounts[pathLength] = 0;
            for (int row = 0; row < grid.rows; ++row) {
                for (int col = 0; col < grid.cols; ++col) {
                    char ch = LetterGrid.letterChar(grid.letterCode(grid.cellAt(row, col)));
                    int match = 0;
                    for (int i = 0; i < len; ++i) {
                        match |= ((ch == letters[i]) ? 1 : 0);
                    }
                    match |= ((ch == '?') ? 1 : 0);
                    if (match != 0 && pathCounts[pathLength] < 50) {
                        // Steps are packed as row << 4 | col; only depth 0 skips the marker test
                        // that deeper steps apply.
                        pathSteps[pathLength][pathCounts[pathLength]][pathLength] = (byte) ((row << 4) | col);
                        ++pathCounts[pathLength];
                        foundAny = true;
                    }
                }
            }
        } else {
            // 20 steps is the deepest the preallocated pool allows.
            if (pathLength >= 20) {
                return false;
            }
            pathCounts[pathLength] = 0;
            for (int loadedCount = 0; loadedCount < pathCounts[pathLength - 1]; ++loadedCount) {
                byte oldStep = pathSteps[pathLength - 1][loadedCount][pathLength - 1];
                // Masking with 0xFF undoes byte sign extension: row 9, column 5 packs to 0x95,
                // stored as -107, and unpacks back to 9 and 5.
                int startRow = (oldStep & 0xFF) >>> 4;
                int startCol = (oldStep) & 0xF;
                for (int y = -1; y < 2; ++y) {
                    for (int x = -1; x < 2; ++x) {
                        if (y != 0 || x != 0) {
                            // Neighbours off the board are passed to cellAt too, for example row
                            // -1 when the last cell is on the top row.
                            short c = grid.cellAt(startRow + y, startCol + x);
                            char ch = LetterGrid.letterChar(grid.letterCode(c));
                            int match = 0;
                            for (int i = 0; i < len; ++i) {
                                match |= ((ch == letters[i]) ? 1 : 0);
                            }
                            match |= ((ch == '?') ? 1 : 0);
                            if (match != 0) {
                                boolean duplicate = false;
                                // Only steps before the last one are compared, because the last
                                // step is the center cell, which the y/x test already skips.
                                for (int d = 0; d < pathLength - 1 && !duplicate; ++d) {
                                    oldStep = pathSteps[pathLength - 1][loadedCount][d];
                                    duplicate = (((oldStep & 0xFF) >>> 4 == startRow + y) && ((oldStep) & 0xF) == startCol + x);
                                }
                                if (!duplicate && grid.markerOf(c) == 0 && pathCounts[pathLength] < 50) {
                                    // The new candidate copies its parent's steps and then adds
                                    // the new cell at index pathLength.
                                    for (int byteIndex = 0; byteIndex < pathLength; ++byteIndex) {
                                        pathSteps[pathLength][pathCounts[pathLength]][byteIndex] = pathSteps[pathLength - 1][loadedCount][byteIndex];
                                    }
                                    pathSteps[pathLength][pathCounts[pathLength]][pathLength] = (byte) ((startRow + y << 4) | startCol + x);
                                    ++pathCounts[pathLength];
                                    foundAny = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (foundAny) {
            ++pathLength;
            selectWordAt(0);
        }
        return foundAny;
    }

    /**
     * Shows candidate index of the deepest search depth and wraps out-of-range indices: with 3
     * candidates, -1 becomes 2 and 3 becomes 0. It copies the cells into pathRows and pathCols,
     * puts the cursor on the last cell and re-checks the word.
     */
    public void selectWordAt(int index) {
        if (pathLength == 0) {
            return;
        }
        if (index < 0) {
            index = pathCounts[pathLength - 1] - 1;
        }
        if (index >= pathCounts[pathLength - 1]) {
            index = 0;
        }
        for (int i = 0; i < pathLength; ++i) {
            pathRows[i] = (pathSteps[pathLength - 1][index][i] & 0xFF) >>> 4;
            pathCols[i] = (pathSteps[pathLength - 1][index][i]) & 0xF;
        }
        cursorCol = pathCols[pathLength - 1];
        cursorRow = pathRows[pathLength - 1];
        long timeBefore = Maglet.currentTimeMillis();
        rebuildWord();
        if (wordMatchesGoal()) {
            wordStatus = 1;
        } else {
            wordStatus = dictionary.lookup(typedWord.chars, 0, typedWord.length, 100);
        }
        checkMillis = (int) (Maglet.currentTimeMillis() - timeBefore);
        selectedIndex = index;
    }

    /**
     * Command 1 undoes the last grid move when nothing is selected and no cascade runs, and
     * otherwise removes the last path cell. Command 7 saves a running level before opening the
     * pause menu.
     */
    public boolean handleCommand(int id, int index) {
        switch (id) {
            case 1: {
                if (!cascading && grid.canUndo && pathLength == 0) {
                    grid.undo();
                } else if (pathLength > 0) {
                    undoLastStep();
                }
                return true;
            }
            case 7: {
                if (isLevelRunning()) {
                    saveState(game.saveFile, 1);
                }
                openPauseMenu();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Handles keys by input mode. In mode 2, keys that produce characters drive searchPaths and
     * are consumed even when no path matches. Direction codes 2 to 5 move left, right, up and
     * down, and 8 to 11 move diagonally; code 6 acts on the cursor cell.
     */
    public boolean handleKey(int code, int ch) {
        if (game.inputMode == 2) {
            final char[] letters = CharBuffer.shared.chars;
            int len = RalvidorGame.appendKeyChars(ch, letters, false);
            if (len > 0) {
                if (searchPaths(letters, 0, len)) {
                    wordFromInput = true;
                }
                return true;
            }
        }
        switch (code) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11: {
                // For typed paths, left or down shows the previous candidate and right or up the
                // next; diagonal keys are consumed and do nothing.
                if (wordFromInput) {
                    if (code == 5 || code == 2) {
                        selectWordAt(selectedIndex - 1);
                    }
                    if (code == 4 || code == 3) {
                        selectWordAt(selectedIndex + 1);
                    }
                    return true;
                }
                int oldRow = cursorRow;
                int oldCol = cursorCol;
                if (code == 5) {
                    ++cursorRow;
                }
                if (code == 4) {
                    --cursorRow;
                }
                if (code == 2) {
                    --cursorCol;
                }
                if (code == 3) {
                    ++cursorCol;
                }
                if (code == 10) {
                    ++cursorRow;
                    --cursorCol;
                }
                if (code == 8) {
                    --cursorRow;
                    --cursorCol;
                }
                if (code == 11) {
                    ++cursorRow;
                    ++cursorCol;
                }
                if (code == 9) {
                    --cursorRow;
                    ++cursorCol;
                }
                // The cursor is clamped to the board before any path logic looks at it.
                if (cursorCol < 0) {
                    cursorCol = 0;
                }
                if (cursorCol >= grid.cols) {
                    cursorCol = grid.cols - 1;
                }
                if (cursorRow < 0) {
                    cursorRow = 0;
                }
                if (cursorRow >= grid.rows) {
                    cursorRow = grid.rows - 1;
                }
                // Outside mode 1, or with no path yet, a key only moves the cursor.
                if (game.inputMode != 1 || pathLength <= 0) {
                    return true;
                }
                if (!isSelectable(cursorRow, cursorCol)) {
                    // In mode 1, stepping back onto the second-to-last path cell undoes the last
                    // step; any other unselectable target puts the cursor back where it was.
                    if (pathLength > 1 && pathCols[pathLength - 2] == cursorCol && pathRows[pathLength - 2] == cursorRow) {
                        undoLastStep();
                    } else {
                        cursorRow = oldRow;
                        cursorCol = oldCol;
                    }
                } else {
                    selectCell(cursorRow, cursorCol);
                }
                return true;
            }
            default: {
                // The action key is ignored while tiles drop or animate.
                if (code != 6 || !isIdle()) {
                    return false;
                }
                if (isInPath(cursorRow, cursorCol)) {
                    if (pathLength > 1) {
                        // A two-cell path swaps its two cells, but only when the first cell has no
                        // marker.
                        if (pathLength == 2) {
                            if (grid.markerOf(grid.cellAt(pathRows[0], pathCols[0])) == 0) {
                                grid.swapCells(pathRows[0], pathCols[0], pathRows[1], pathCols[1]);
                            }
                        } else if (pathLength >= 2 && (wordStatus == 1 || RalvidorGame.autoSolve)) {
                            // The word is recorded from typedWord before the grid gets the
                            // submission, and it is submitted only when its status is 1 or
                            // autoSolve is set.
                            storeFoundWord(typedWord.chars, 0, typedWord.length);
                            grid.submitWord(pathRows, pathCols, 0, pathLength, game.mode);
                            // bonusLevel picks a sound from the bonus list, which is indexed from
                            // 1; otherwise resultType 1 and 2 pick their own sounds, and any other
                            // case uses bonusSoundId.
                            if (grid.bonusLevel > 0) {
                                playSound(bonusSoundIds[grid.bonusLevel - 1]);
                            } else if (grid.resultType == 1) {
                                playSound(invalidSoundId);
                            } else if (grid.resultType == 2) {
                                playSound(failSoundId);
                            } else {
                                playSound(bonusSoundId);
                            }
                            // Spelling the target word adds 400 points and places a bonus at the
                            // last cell, sized for at least six letters: a 4-cell path asks
                            // bonusForLength(6).
                            if (wordMatchesTarget) {
                                grid.score += 400;
                                bonusEarned = true;
                                animateScore(grid, grid.score, 400);
                                grid.placeBonus(pathRows[pathLength - 1], pathCols[pathLength - 1], grid.bonusForLength(Math.max(6, pathLength)));
                            }
                            resetDropTimer();
                        }
                    }
                    // After any action on a path cell the selection is cleared, even when nothing
                    // was swapped or submitted.
                    clearSelection();
                } else if (isSelectable(cursorRow, cursorCol)) {
                    selectCell(cursorRow, cursorCol);
                } else if (!grid.isBlocked(grid.cellAt(cursorRow, cursorCol))) {
                    clearSelection();
                }
                return true;
            }
        }
    }

    /**
     * Adds one cell to the path and re-checks the word. Candidate 0 of the previous depth is
     * copied forward so pathSteps stays in line with a cursor-built path.
     */
    public void selectCell(int row, int col) {
        int letterIndex = grid.letterCode(grid.cellAt(row, col));
        char ch = LetterGrid.letterChar(letterIndex);
        typedWord.append(ch);
        if (pathLength > 0) {
            for (int s = 0; s < pathLength; ++s) {
                pathSteps[pathLength][0][s] = pathSteps[pathLength - 1][0][s];
            }
        }
        pathSteps[pathLength][0][pathLength] = (byte) ((row << 4) | col);
        pathCounts[pathLength] = 1;
        pathRows[pathLength] = row;
        pathCols[pathLength] = col;
        ++pathLength;
        rebuildWord();
        long timeBefore = Maglet.currentTimeMillis();
        // A target match wins over the dictionary. Wildcards need a full lookup. A plain extension
        // of a path whose last status was 1 or 2 continues incrementally with the new letter, and
        // everything else gets a full lookup.
        if (wordMatchesGoal()) {
            wordStatus = 1;
        } else if (wordHasUnknown()) {
            wordStatus = dictionary.lookup(typedWord.chars, 0, typedWord.length, 100);
        } else if (pathLength > 1 && !wordMatchesTarget && (wordStatus == 1 || wordStatus == 2)) {
            wordStatus = dictionary.lookupNext(ch);
        } else {
            wordStatus = dictionary.lookup(typedWord.chars, 0, typedWord.length, 100);
        }
        checkMillis = (int) (Maglet.currentTimeMillis() - timeBefore);
        updateScrollWidth();
    }

    /**
     * Does nothing when the pause menu is already open or this screen is not on top. Otherwise it
     * lists resume, restart when the grid allows it, the current input-mode entry and command 26,
     * with 30 as the default.
     */
    public void openPauseMenu() {
        if (((LayeredMaglet) game).isOverlayOpen(game.pauseMenu)) {
            return;
        }
        if (!((LayeredMaglet) game).isTopScreen(this)) {
            return;
        }
        game.pauseMenu.closeOnBack = false;
        int pos = 0;
        menuCommands[pos++] = 30;
        if (grid.canRestart) {
            menuCommands[pos++] = 31;
        }
        inputModeSlot = pos;
        menuCommands[pos++] = pauseMenuCommand();
        menuCommands[pos++] = 26;
        game.pauseMenu.setCommands(menuCommands, 0, pos, 30, 30, pos, true);
        game.pauseMenu.setTitle(GameText.pauseTitle);
        game.pauseMenu.show(this);
    }

    /**
     * Maps input modes 0, 1 and 2 to menu entries 46, 47 and 48; any other mode gets 46.
     */
    public int pauseMenuCommand() {
        switch (game.inputMode) {
            case 1: {
                return 47;
            }
            case 2: {
                return 48;
            }
            default: {
                return 46;
            }
        }
    }

    /**
     * Matches when the path has as many cells as the target word has letters and each letter is
     * equal or a wildcard. On a match, wildcards in typedWord are replaced by the target letters:
     * target "cat" and path c, ?, t give typedWord "cat". targetWord is read without a null check,
     * so it must be set whenever the path changes.
     */
    public boolean wordMatchesGoal() {
        boolean match = pathLength == grid.targetWord.length();
        if (match) {
            for (int index = 0; index < pathLength && match; ++index) {
                match &= (typedWord.chars[index] == '?' || typedWord.chars[index] == grid.targetWord.charAt(index));
            }
        }
        if (match) {
            for (int index = 0; index < pathLength; ++index) {
                typedWord.chars[index] = grid.targetWord.charAt(index);
            }
        }
        return wordMatchesTarget = match;
    }

    /**
     * Rebuilds typedWord from the grid cells on the path, so wildcards come back as '?'.
     */
    public void rebuildWord() {
        typedWord.clear();
        for (int i = 0; i < pathLength; ++i) {
            typedWord.append(LetterGrid.letterChar(grid.letterCode(grid.cellAt(pathRows[i], pathCols[i]))));
        }
    }

    public boolean wordHasUnknown() {
        for (int i = 0; i < pathLength; ++i) {
            if (LetterGrid.letterChar(grid.letterCode(grid.cellAt(pathRows[i], pathCols[i]))) == '?') {
                return true;
            }
        }
        return false;
    }

    /**
     * pathCounts is not reset here; searchPaths resets a depth's count before filling it.
     */
    public void clearSelection() {
        pathLength = 0;
        wordFromInput = false;
        typedWord.clear();
        updateScrollWidth();
    }

    /**
     * A path of one cell or none is cleared entirely. A typed path shows candidate 0 of the
     * shorter depth, which the search still holds; a cursor-built path is re-checked, and in modes
     * 0 and 1 the cursor moves to its new last cell.
     */
    public void undoLastStep() {
        if (pathLength <= 1) {
            clearSelection();
            return;
        }
        --pathLength;
        if (wordFromInput) {
            selectWordAt(0);
        } else {
            long timeBefore = Maglet.currentTimeMillis();
            rebuildWord();
            if (wordMatchesGoal()) {
                wordStatus = 1;
            } else {
                wordStatus = dictionary.lookup(typedWord.chars, 0, typedWord.length, 100);
            }
            checkMillis = (int) (Maglet.currentTimeMillis() - timeBefore);
            if (game.inputMode == 1 || game.inputMode == 0) {
                cursorCol = pathCols[pathLength - 1];
                cursorRow = pathRows[pathLength - 1];
            }
        }
        updateScrollWidth();
    }

    /**
     * Sets wordAreaWidth and starts a scroll that brings the end of a long typed word into view.
     * The width left of the sidebar is rounded down to a multiple of hudUnit, and the margin terms
     * cancel, leaving alignedW - labelGap - 1 - 2 * hudUnit. Example: 176 - 25 = 151, hudUnit 20,
     * aligned 140, area 140 - 9 - 1 - 40 = 90.
     */
    public void updateScrollWidth() {
        int labelWidth = GameText.hudUnit;
        int availW = ((LayeredMaglet) game).screenWidth() - sidebarWidth;
        int remainder = availW % labelWidth;
        int alignedW = availW - remainder;
        int margin = remainder / 2;
        wordAreaWidth = alignedW - (margin + labelGap + 1 + labelWidth - margin) - labelWidth;
        int totalWidth = 0;
        int stepCount = 0;
        for (int i = 0; i < typedWord.length; ++i) {
            totalWidth += bodyFont.charWidth(Character.toUpperCase(typedWord.chars[i])) + bodyFont.fontData.spacing;
            // stepCount counts characters whose right edge lies past the area, so the scroll takes
            // 500 ms per overflowing character.
            if (totalWidth > wordAreaWidth) {
                ++stepCount;
            }
            if (typedWord.chars[i] == 'q') {
                totalWidth += bodyFont.charWidth('U') + bodyFont.fontData.spacing;
                if (totalWidth > wordAreaWidth) {
                    ++stepCount;
                }
            }
        }
        if (totalWidth > wordAreaWidth) {
            wordScroll.animate(0, wordAreaWidth - totalWidth, 500 * stepCount);
        } else {
            // A word that fits snaps back to offset 0 within 1 ms.
            wordScroll.animate(0, 0, 1);
        }
    }

    public boolean isInPath(final int y, final int x) {
        for (int i = 0; i < pathLength; ++i) {
            if (pathRows[i] == y && pathCols[i] == x) {
                return true;
            }
        }
        return false;
    }

    /**
     * A cell can be added while the path is under 20 cells, holds a letter and is not blocked. The
     * first cell may be any such cell; later cells must also be unmarked, one of the eight
     * neighbours of the last cell and not already on the path.
     */
    public boolean isSelectable(final int y, final int x) {
        if (pathLength >= 20) {
            return false;
        }
        short c = grid.cellAt(y, x);
        if (!grid.isLetter(c)) {
            return false;
        }
        if (grid.isBlocked(c)) {
            return false;
        }
        if (pathLength <= 0) {
            return true;
        }
        if (grid.markerOf(c) > 0) {
            return false;
        }
        int lastY = pathRows[pathLength - 1];
        int lastX = pathCols[pathLength - 1];
        int dy = Math.abs(lastY - y);
        int dx = Math.abs(lastX - x);
        // The last cell itself passes this distance test and is rejected by the loop below.
        if (dy > 1 || dx > 1) {
            return false;
        }
        for (int i = 0; i < pathLength; ++i) {
            if (y == pathRows[i] && x == pathCols[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the first 30 words; later ones are dropped and false is returned.
     */
    public boolean storeFoundWord(final char[] chars, final int offset, final int len) {
        if (wordCount < 30) {
            foundWords[wordCount].clear();
            foundWords[wordCount].appendChars(chars, offset, len);
            ++wordCount;
            return true;
        }
        return false;
    }

    /**
     * Receives a TextScreen and acts on which one it is. The results menu leads to the
     * level-select menu, as does the shared results screen once the level is over and idle. After
     * an input-mode change from the pause menu in mode 1, it opens screen 61.
     */
    public void onShown(final TextScreen screen) {
        if (screen == menu) {
            game.levelSelectMenu.show(this);
        }
        if (screen == game.resultsScreen && levelOver && isIdle()) {
            game.levelSelectMenu.show(this);
        }
        if (screen == game.pauseMenu) {
            if (resumePending) {
                resumePending = false;
                if (game.inputMode == 1) {
                    game.openLevel(61, this, -1);
                }
            }
        }
    }

    /**
     * Acts on the pause menu's selected command rather than the command parameter. Command 26 sets
     * game state 4, and a refused restart opens screen 56.
     */
    public void onMenuCommand(final TextScreen screen, final int command, final int param1, final int param2) {
        if (screen == game.pauseMenu) {
            switch (game.pauseMenu.selectedCommand) {
                case 30: {
                    screen.close();
                    break;
                }
                case 26: {
                    game.setState(4);
                    break;
                }
                case 31: {
                    screen.close();
                    if (!restartLevel()) {
                        game.openLevel(56, this, -1);
                    }
                    break;
                }
                case 46:
                case 47:
                case 48: {
                    // Cycles input mode 0 to 1 to 2 to 0, saves it, swaps the menu entry in place
                    // and clears the path, because path rules differ between modes.
                    resumePending = true;
                    game.inputMode = (game.inputMode + 1) % 3;
                    game.saveSettings();
                    menuCommands[inputModeSlot] = pauseMenuCommand();
                    game.pauseMenu.rebuild();
                    game.pauseMenu.invalidate(true);
                    ((LayeredMaglet) game).needsFullRepaint = true;
                    clearSelection();
                    break;
                }
            }
        }
    }

    /**
     * On event 7 the pause menu shows a dialog with a string-table text chosen by the selected
     * command; commands without a text show nothing.
     */
    public void onMenuEvent(final TextScreen screen, final int event, final int param) {
        if (screen == game.pauseMenu) {
            switch (event) {
                case 7: {
                    int stringId = -1;
                    switch (game.pauseMenu.selectedCommand) {
                        case 30: {
                            stringId = 4;
                            break;
                        }
                        case 26: {
                            stringId = 9;
                            break;
                        }
                        case 32: {
                            stringId = 3;
                            break;
                        }
                        case 78: {
                            stringId = 24;
                            break;
                        }
                        case 31: {
                            stringId = 2;
                            break;
                        }
                        case 48: {
                            stringId = 7;
                            break;
                        }
                        case 47: {
                            stringId = 6;
                            break;
                        }
                        case 46: {
                            stringId = 8;
                            break;
                        }
                    }
                    if (stringId != -1) {
                        CharBuffer text = game.textBuffer;
                        text.clear();
                        game.stringTable.getText(stringId, text);
                        game.dialog.setText(game.menuHost, text.chars, 0, text.length);
                        game.dialog.show(this);
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Marks the cell as moved and the screen as animating. Only target or text changes grow the
     * dirty rectangle, and the first such cell starts a new rectangle: cells (2,3) then (5,1) give
     * top 2, bottom 5, left 1, right 3.
     */
    @Override
    public void onCellChanged(final LetterGrid grid, final int y, final int x, final int letter, final boolean removed, final boolean targetSet, final boolean text) {
        tileMoved[y][x] = true;
        animating = true;
        if (targetSet || text) {
            if (!dirty) {
                dirtyTop = y;
                dirtyBottom = y;
                dirtyLeft = x;
                dirtyRight = x;
            } else {
                if (dirtyTop > y) {
                    dirtyTop = y;
                }
                if (dirtyBottom < y) {
                    dirtyBottom = y;
                }
                if (dirtyLeft > x) {
                    dirtyLeft = x;
                }
                if (dirtyRight < x) {
                    dirtyRight = x;
                }
            }
            dirty = true;
        }
    }

    /**
     * Requested and rejected swaps both animate the exchange and play the same sound.
     */
    @Override
    public void onSwapRequested(final LetterGrid grid, final int row0, final int col0, final int row1, final int col1) {
        animateSwap(row0, col0, row1, col1);
        playSound(clearSoundId);
    }

    @Override
    public void onSwapRejected(final LetterGrid grid, final int row0, final int col0, final int row1, final int col1) {
        animateSwap(row0, col0, row1, col1);
        playSound(clearSoundId);
    }

    /**
     * Slides each tile to the other's target over 600 ms and exchanges their array slots so each
     * slot keeps matching what is drawn there. A's target is read before the first moveTo, so that
     * call cannot change what B receives.
     */
    public void animateSwap(final int row0, final int col0, final int row1, final int col1) {
        GridTile tileA = tiles[row0][col0];
        GridTile tileB = tiles[row1][col1];
        int bx = tileA.targetX();
        int by = tileA.targetY();
        tileA.moveTo(tileA.getX(), tileA.getY(), tileB.targetX(), tileB.targetY(), 600);
        tileB.moveTo(tileB.getX(), tileB.getY(), bx, by, 600);
        tiles[row0][col0] = tileB;
        tiles[row1][col1] = tileA;
    }

    /**
     * Exchanges two slots without animation.
     */
    public void exchangeTiles(final int row0, final int col0, final int row1, final int col1) {
        GridTile tileA = tiles[row0][col0];
        GridTile tileB = tiles[row1][col1];
        tiles[row0][col0] = tileB;
        tiles[row1][col1] = tileA;
    }

    /**
     * The tile slides in from one cell above its cell over 300 ms.
     */
    public void dropTile(final LetterGrid grid, final int y, final int x) {
        int tx = x * cellWidth;
        int ty = y * cellHeight;
        tiles[y][x].moveTo(tx, ty - cellHeight, tx, ty, 300);
    }

    /**
     * Slides the tile from where it is drawn now to the destination cell, then exchanges slots so
     * the tile ends up indexed by its destination.
     */
    public void moveTile(final LetterGrid grid, final int row0, final int col0, final int row1, final int col1) {
        int tx1 = col1 * cellWidth;
        int ty1 = row1 * cellHeight;
        int tx0 = tiles[row0][col0].getX();
        int ty0 = tiles[row0][col0].getY();
        tiles[row0][col0].moveTo(tx0, ty0, tx1, ty1, 300);
        exchangeTiles(row0, col0, row1, col1);
    }

    /**
     * Ends the level and merges its results into the per-level records: score, progress and rating
     * keep the highest value, time keeps the lowest with 0 meaning none yet, and the bonus flag
     * stays true once set. The rating is ratingPoints * 10 / ratingMax in integer math, so 7 of 20
     * gives 3, and a ratingMax of 0 throws ArithmeticException.
     */
    @Override
    public void onLevelComplete(final LetterGrid grid) {
        levelOver = true;
        previousRank = game.records.rank();
        int upAmt = grid.ratingPoints * 10 / grid.ratingMax;
        long currentScore = grid.finalScore();
        if (game.records.bestScore(game.level, game.mode) < currentScore) {
            game.records.setBestScore(game.level, game.mode, currentScore);
        }
        if (game.records.bestProgress(game.level, game.mode) < grid.progress) {
            game.records.setBestProgress(game.level, game.mode, grid.progress);
        }
        if (game.records.bestRating(game.level, game.mode) < upAmt) {
            game.records.setBestRating(game.level, game.mode, upAmt);
        }
        if (game.records.bestTime(game.level, game.mode) == 0L || game.records.bestTime(game.level, game.mode) > elapsed) {
            game.records.setBestTime(game.level, game.mode, elapsed);
        }
        if (!game.records.hasBonus(game.level, game.mode)) {
            game.records.setHasBonus(game.level, game.mode, bonusEarned);
        }
        // Records are written to slot 0 before commit(1) is called on the save file, and the rank
        // is read before and after the update.
        game.records.save(game.saveFile, 0);
        game.saveFile.commit(1);
        currentRank = game.records.rank();
    }

    /**
     * Resets per-level state for a fresh board. preGameTime of -60000 makes the first restart
     * available at once. Tiles snap to their cells with a 1 ms move, animating is then cleared,
     * and the onLevelReady hook runs last.
     */
    public void startLevel(final LetterGrid grid) {
        wordCount = 0;
        bonusEarned = false;
        lastCheckpoint = (elapsed = 0);
        levelOver = false;
        preGameTime = -60000L;
        cursorCol = grid.cols / 2;
        cursorRow = grid.rows / 2;
        clearSelection();
        animateCountersToTarget();
        for (int y = 0; y < grid.rows; ++y) {
            for (int x = 0; x < grid.cols; ++x) {
                int tx = x * cellWidth;
                int ty = y * cellHeight;
                tiles[y][x].moveTo(tx, ty, tx, ty, 1);
            }
        }
        animating = false;
        game.saveFile.commit(1);
        ((LayeredMaglet) game).needsFullRepaint = true;
        if ((game.audioMode & 0x1) != 0x0) {
            game.playRandomTrack();
        }
        onLevelReady();
    }

    public void onLevelReady() {
    }

    /**
     * Animates from the value on screen, so a count still in progress carries on smoothly. It
     * takes 5 ms per point, capped at 3000: a 400-point gain takes 2000 ms.
     */
    public void animateScore(final LetterGrid source, final int newValue, final int gained) {
        scoreValue.animate(scoreValue.value(), newValue, Math.min(5 * Math.abs(gained), 3000));
    }

    /**
     * Takes 75 ms per point, capped at 3000, so gains of 40 or more take the full 3000 ms.
     */
    public void animateProgress(final LetterGrid source, final int newValue, final int gained) {
        progressValue.animate(progressValue.value(), newValue, Math.min(75 * Math.abs(gained), 3000));
        lastCheckpoint = elapsed;
    }

    public boolean isLevelRunning() {
        return !levelOver;
    }

    /**
     * Writes cursor, level, found words, bonus flag, elapsed time, checkpoint, mode, time since
     * the last restart and grid state into the 2048-byte save buffer, in the order loadState reads
     * them. It returns false on a stream error or an IOException from the store.
     */
    @Override
    public boolean saveState(final RecordStore store, final int slot) {
        DataStream ds = RalvidorGame.instance.dataStream;
        ds.attach(game.saveBuffer, 0, 2048);
        ds.writeInt(cursorRow);
        ds.writeInt(cursorCol);
        ds.writeInt(game.level);
        ds.writeInt(wordCount);
        for (int i = 0; i < wordCount; ++i) {
            ds.writeChars(foundWords[i].chars, 0, foundWords[i].length);
        }
        ds.writeByte((byte) (bonusEarned ? 1 : 0));
        ds.writeInt(elapsed);
        ds.writeInt(lastCheckpoint);
        ds.writeInt(game.mode);
        // The restart cooldown is stored relative to elapsed time, and loadState turns it back
        // into preGameTime.
        ds.writeInt((int) (elapsed - preGameTime));
        grid.writeState(ds);
        if (ds.error != null) {
            return false;
        }
        try {
            store.write(slot, game.saveBuffer, 0, ds.position);
        } catch (IOException e) {
            return false;
        }
        ((LayeredMaglet) game).onStateSaved();
        return ds.error == null;
    }

    /**
     * Reads fields in the same order saveState wrote them, returning false as soon as the stream
     * reports an error. It then reapplies mode rules, snaps tiles to their cells, syncs the
     * counters, clears the path and restarts the cascade.
     */
    public boolean loadState(final RecordStore store, final int slot) {
        store.read(slot, game.saveBuffer, 0);
        DataStream ds = RalvidorGame.instance.dataStream;
        ds.attach(game.saveBuffer, 0, 2048);
        cursorRow = ds.readInt();
        cursorCol = ds.readInt();
        game.level = ds.readInt();
        wordCount = ds.readInt();
        if (ds.error != null) {
            return false;
        }
        for (int i = 0; i < wordCount; ++i) {
            foundWords[i].length = ds.readChars(foundWords[i].chars, 0);
        }
        bonusEarned = (ds.readByte() != 0);
        elapsed = ds.readInt();
        lastCheckpoint = ds.readInt();
        game.mode = ds.readInt();
        preGameTime = elapsed - ds.readInt();
        grid.readState(ds);
        if (ds.error != null) {
            return false;
        }
        levelOver = false;
        setGameMode(game.mode);
        for (int y = 0; y < grid.rows; ++y) {
            for (int x = 0; x < grid.cols; ++x) {
                int tx = x * cellWidth;
                int ty = y * cellHeight;
                tiles[y][x].moveTo(tx, ty, tx, ty, 1);
            }
        }
        animating = false;
        animateCountersToTarget();
        clearSelection();
        resetDropTimer();
        ((LayeredMaglet) game).needsFullRepaint = true;
        return ds.error == null;
    }

    /**
     * Animates both counters toward the grid values at 5 ms per unit of difference, capped at 3000
     * ms.
     */
    public void animateCountersToTarget() {
        scoreValue.animate(scoreValue.value(), grid.score, Math.min(5 * Math.abs(scoreValue.value() - grid.score), 3000));
        progressValue.animate(progressValue.value(), grid.progress, Math.min(5 * Math.abs(progressValue.value() - grid.progress), 3000));
    }

    /**
     * Centers the board left of the sidebar: (176 - 25 - 13 * 8) / 2 = 23.
     */
    public int boardOffsetX() {
        return (((LayeredMaglet) game).screenWidth() - sidebarWidth - cellWidth * grid.cols) / 2;
    }

    /**
     * Centers the board above the bottom bar: (208 - 27 - 10 * 8) / 2 = 50.
     */
    public int boardOffsetY() {
        return (((LayeredMaglet) game).screenHeight() - hudHeight - cellHeight * grid.rows) / 2;
    }

    /**
     * Audio bit 1 enables sound effects; bit 0 controls music elsewhere in this screen.
     */
    public void playSound(int i) {
        if ((game.audioMode & 0x2) != 0x0) {
            game.playTrackOnce(i);
        }
    }
}
