/*
 * Runs the word-search board screen: it loads its images, fonts, effects and sounds step by step
 * through init, draws the board, the score bar and a side gauge each frame, and turns key presses
 * into a path of adjacent letter tiles that is checked against the dictionary and the level's
 * bonus word. The Board model does the game rules and calls back into this class (onDestroy,
 * onSwapLetter, onFall, onSpawn, onAlterScore, onAlterTiki, onSolved, onNewBoard) so the layer can
 * animate tiles and update the displayed counters. tick drives the falling of tiles, the level
 * clock, penalties, autosave and the end-of-level dialog, and it only accepts player moves while
 * isInteractive holds. Game progress is written to and read from file slot 1 in a fixed field
 * order, and best results go to the score store in slot 0.
 */
package com.ralvidor.kahuna;

import com.ralvidor.Slide2D;
import com.ralvidor.Slide;
import com.ralvidor.Font;
import com.ralvidor.RalvidorStringBuffer;
import com.ralvidor.Dictionary;
import com.ralvidor.K;
import com.ralvidor.RalvidorIO;
import com.ralvidor.RalvidorGame;
import com.ralvidor.Window;
import com.ralvidor.RalvidorFileIO;
import com.ralvidor.slic.Spr;
import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorImage;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.FontData;
import com.ralvidor.pykegame.RalvidorLayer;

import java.io.IOException;

/**
 * Holds path, cursor, timer and animation state for one board on top of the layer base class; most
 * fields are public and shared with the Board listener callbacks and the windows this layer opens.
 */
public class BoardLayer extends RalvidorLayer {

    // ------------------------------------------------------------------
    // lifecycle step indices (handed to init(int))
    // ------------------------------------------------------------------
    private static final int STEP_LOAD_BOARD = 0;
    private static final int STEP_MENU = 1;
    private static final int STEP_TILE_IMG = 2;
    private static final int STEP_TILE_ALT_A = 3;
    private static final int STEP_TILE_ALT_B = 4;
    private static final int STEP_TILE_OVERLAY_A = 5;
    private static final int STEP_TILE_OVERLAY_B = 6;
    private static final int STEP_NORMAL_FONT = 7;
    private static final int STEP_PATH_GAP = 8;
    private static final int STEP_PATH_V = 9;
    private static final int STEP_PATH_DIAG_UP = 10;
    private static final int STEP_PATH_DIAG_DOWN = 11;
    private static final int STEP_PATH_DOT = 12;
    private static final int STEP_CONNECT_H = 13;
    private static final int STEP_CONNECT_V = 14;
    private static final int STEP_CONNECT_DIAG_UP = 15;
    private static final int STEP_CONNECT_DIAG_DOWN = 16;
    private static final int STEP_HIGHLIGHT_FONT = 17;
    private static final int STEP_PANEL_BAR = 18;
    private static final int STEP_BONUS_FOUND_ICON = 19;
    private static final int STEP_BONUS_MISSING_ICON = 20;
    private static final int STEP_MODE_OK = 21;
    private static final int STEP_MODE_IDLE = 22;
    private static final int STEP_MODE_DIM = 23;
    private static final int STEP_STRIP = 24;
    private static final int STEP_PANEL_BIG = 25;
    private static final int STEP_BUBBLE_A = 26;
    private static final int STEP_BUBBLE_PERCENT = 27;
    private static final int STEP_BUBBLE_B = 28;
    private static final int STEP_BUBBLE_C = 29;
    private static final int STEP_BUBBLE_D = 30;
    private static final int STEP_WORD_FONT = 31;
    private static final int STEP_PERCENT_FONT = 32;
    private static final int STEP_END_STATS_DIALOG = 33;
    private static final int STEP_SELECTION_EFFECT = 34;
    private static final int STEP_EXPLOSION_EFFECT = 35;
    private static final int STEP_AUTOSAVE_TIMER = 36;
    private static final int STEP_SND_BONUS1 = 37;
    private static final int STEP_SND_BONUS2 = 38;
    private static final int STEP_SND_SWAP = 39;
    private static final int STEP_SND_WORD = 40;
    private static final int STEP_SND_WIN = 41;
    private static final int STEP_SND_LOSE = 42;
    /**
     * First of six consecutive score-tier sound steps: init also handles STEP_SND_TIERS + 1 to +
     * 5, so the last step is 48 and getNumberOfInitSteps returns 49; those cases write
     * soundScores[0] to [5], which needs K.soundScoreCount to be at least six.
     */
    private static final int STEP_SND_TIERS = 43;

    // ------------------------------------------------------------------
    // typed word status
    // ------------------------------------------------------------------
    private static final int WORD_VALID = 1;

    // ------------------------------------------------------------------
    // cheats
    // ------------------------------------------------------------------
    public static boolean allowRetry;
    /**
     * allowAnyWord lets any path of three or more tiles be completed whatever its dictionary
     * status; allowRetry, just above, skips the one-minute wait between shuffles.
     */
    public static boolean allowAnyWord;

    // ------------------------------------------------------------------
    // state + input
    // ------------------------------------------------------------------
    public Board board;
    public Font normalFont;
    public Font highlightFont;
    public Font wordFont;
    public Font percentFont;
    public Dictionary dictionary;
    public boolean pendingHint;
    public boolean pendingRefresh;
    public ScoreWindow endDialog;
    public int[] menuItems;
    public int inputModeItemIndex;
    // word picker ------------------------------------------------------
    public RalvidorStringBuffer typedWord = new RalvidorStringBuffer(20);
    /**
     * Result of the last dictionary or bonus-word check for typedWord, either WORD_VALID or one of
     * the Dictionary status constants; drawWordHud picks the mode icon from it and key_down only
     * completes a word when it is WORD_VALID.
     */
    public int wordStatus;
    public boolean bonusWordMatched;
    /**
     * Milliseconds the last word lookup took, measured around each dictionary call.
     */
    public int lookupMillis;
    // timer ------------------------------------------------------------
    public boolean firstFrame = true;
    /**
     * True while the board is still letting tiles fall and spawn; player input is ignored until
     * fallAndSpawn reports that nothing moved.
     */
    public boolean ticking = true;
    public boolean finished;
    /**
     * Milliseconds between fallAndSpawn steps; tickAccum carries the leftover time between ticks.
     */
    public int tickInterval = 200;
    public int tickAccum;
    // path / cursor ----------------------------------------------------
    public int cursorRow = 0;
    public int cursorCol = 0;
    /**
     * Number of cells in the current path; pathRows and pathCols hold them in order and typedWord
     * is rebuilt from them, so all three must change together.
     */
    public int pathLength = 0;
    public int[] pathRows = new int[20];
    public int[] pathCols = new int[20];
    /**
     * Candidate paths for keyboard letter search: pathSets[n] holds up to 50 paths of n + 1 cells,
     * each cell packed into one byte as (row << 4) | col, so row and column must both stay below
     * 16.
     */
    public byte[][][] pathSets;
    /**
     * pathSetCounts[n] is how many candidates of n + 1 cells are stored in pathSets[n]; only the
     * entry for the current length minus one is read when a path is shown.
     */
    public int[] pathSetCounts;
    /**
     * Index of the candidate in pathSets that is currently copied into pathRows and pathCols, used
     * by the previous and next keys to cycle.
     */
    public int shownPathIndex;
    /**
     * True while the current path came from searchWords; direction keys then cycle through
     * candidates instead of moving the cursor.
     */
    public boolean keyboardPath;
    // hints / effects --------------------------------------------------
    public int wordHistoryLength;
    /**
     * Words completed on this board, up to 30 buffers allocated in the constructor; saveWord stops
     * adding once all are used, and saveState writes the first wordHistoryLength of them.
     */
    public RalvidorStringBuffer[] wordHistory;
    public boolean foundBonusWord;
    public int timeSpent;
    /**
     * Value of timeSpent at the last shuffle; shuffle refuses a new one until 60000 ms of play
     * have passed since it.
     */
    public long lastShuffleTime;
    /**
     * Value of timeSpent when the tiki value last changed; in mode 1 tick resets a positive tiki
     * to zero once 18000 ms pass without a change.
     */
    public int lastPenaltyTime;
    /**
     * Count of freed fishes read before and after saveRecords updates the scores; window_closed
     * compares them to decide which message follows the end dialog.
     */
    public int rankBefore;
    public int rankAfter;
    // resources --------------------------------------------------------
    public RalvidorImage overlayTileA;
    public RalvidorImage overlayTileB;
    public RalvidorImage tileA;
    public RalvidorImage tileB;
    public RalvidorImage tileC;
    public RalvidorImage pathHorizontal;
    public RalvidorImage pathVertical;
    public RalvidorImage pathDiagUp;
    public RalvidorImage pathDiagDown;
    public RalvidorImage pathDot;
    public RalvidorImage connectorHorizontal;
    public RalvidorImage connectorVertical;
    public RalvidorImage connectorDiagUp;
    public RalvidorImage connectorDiagDown;
    public int tileWidth;
    public int tileHeight;
    // score-bar geometry (absolute x in canvas space)
    public int wordEndX;
    public RalvidorImage barImage;
    public int barHeight;
    public RalvidorImage bonusFoundIcon;
    public int bonusIconWidth;
    public RalvidorImage bonusMissingIcon;
    public RalvidorImage modeIconA;
    public RalvidorImage modeIconB;
    public RalvidorImage modeIconC;
    public int modeIconWidth;
    public RalvidorImage columnStrip;
    public int columnStripWidth;
    public RalvidorImage panelTop;
    public RalvidorImage bubbleA;
    public RalvidorImage bubbleB;
    public RalvidorImage bubbleC;
    public RalvidorImage bubbleD;
    public RalvidorImage percentSign;
    public Spr selectionEffect;
    public Spr explosionEffect;
    public Slide tikiAnim;
    public Slide scoreAnim;
    /**
     * Pixel width available for the typed word on the bar, computed in updateWordScroll and used
     * as the clip width in drawWordHud.
     */
    public int wordClipWidth;
    public Slide wordScroll;
    /**
     * Smallest rectangle of tile cells, inclusive on all four sides, whose background must be
     * redrawn; onDestroy grows it and paint clears it after redrawing.
     */
    public int dirtyTop;
    public int dirtyLeft;
    public int dirtyBottom;
    public int dirtyRight;
    public boolean dirty;
    /**
     * One slide per board cell giving the pixel position where that cell's letter is drawn; the
     * references are swapped as letters move so each slide stays with its letter while animating.
     * The 10 by 13 size bounds the board dimensions.
     */
    public Slide2D[][] tiles;
    /**
     * Cells destroyed in the current wave; drawExplosions plays the explosion sprite on each, and
     * tick clears them all when the explosion program ends.
     */
    public boolean[][] tileMarked;
    public boolean explosionActive;
    /**
     * Milliseconds of delta that must build up in autoSaveAccum before tick writes an automatic
     * save.
     */
    public int autoSaveDelay;
    public int autoSaveAccum;
    // sounds -----------------------------------------------------------
    public int soundBonus1;
    public int soundBonus2;
    public int soundSwap;
    public int soundWordOk;
    /**
     * Sound ids for bomb strengths, indexed by strength minus one when a word completes; -1 means
     * no track was found or configured.
     */
    public int[] soundScores;
    public int soundWin;
    public int soundLose;

    /**
     * Allocates every buffer, slide and path table once so later play does not create these
     * objects; images, fonts and sounds are loaded later through init.
     */
    public BoardLayer(RalvidorGame game) {
        super(game);
        // Leading and trailing spaces in the labels are kept as they are.
        left_softkey_label = " Back";
        right_softkey_label = "Pause ";
        this.dictionary = game.dictionary;
        this.wordHistory = new RalvidorStringBuffer[30];
        for (int i = 0; i < 30; i++) {
            this.wordHistory[i] = new RalvidorStringBuffer(20);
        }
        this.tikiAnim = new Slide();
        this.scoreAnim = new Slide();
        this.wordScroll = new Slide();
        this.tiles = new Slide2D[10][13];
        this.tileMarked = new boolean[10][13];
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 13; c++) {
                this.tiles[r][c] = new Slide2D();
                this.tileMarked[r][c] = false;
            }
        }
        // For each length index len, allocates 50 byte arrays of len + 1 entries, giving room for
        // paths of 1 to 20 cells.
        this.pathSets = new byte[20][50][];
        this.pathSetCounts = new int[20];
        for (int len = 0; len < 20; len++) {
            for (int slot = 0; slot < 50; slot++) {
                this.pathSets[len][slot] = new byte[len + 1];
                this.pathSetCounts[len] = 0;
            }
        }
    }

    /**
     * Loads one resource per call, indexed by the STEP constants; the caller is expected to run
     * the steps in rising order because later steps read earlier results, for example the end
     * dialog needs wordFont and updateWordScroll needs modeIconWidth and columnStripWidth. Unknown
     * steps do nothing.
     */
    public void init(int step) {
        switch (step) {
            case STEP_LOAD_BOARD:
                // The board gets its letter frequencies and score rules here, and this layer
                // registers itself as listener so the board can report spawns, falls and
                // destruction.
                this.board = new Board();
                this.board.setLetterFrequency("/letterFrequency.bin");
                setScoreRules(this.maglet.gameMode);
                this.board.listener = this;
                break;
            case STEP_MENU:
                this.maglet.menuWindow.setTitle(this.maglet.systemFont, 28);
                this.maglet.menuWindow.setupMessage(this.maglet.systemFont, null, 0, 0);
                this.maglet.menuWindow.setupTransition(Window.WINDOW_TRANSITION_SLIDE, 500, Window.WINDOW_FROM_EAST, 0, true);
                this.maglet.helpWindow.setTitle(this.maglet.systemFont, null);
                this.maglet.helpWindow.setuptNoOptions();
                // Room for the most items openMenu can add: five, with one spare.
                this.menuItems = new int[6];
                break;
            case STEP_TILE_IMG:
                this.tileA = RalvidorGame.loadRalvidorImage(K.tileImageId);
                // The first tile image sets the cell size used for every position computed on the
                // board.
                this.tileWidth = this.tileA.getWidth();
                this.tileHeight = this.tileA.getHeight();
                break;
            case STEP_TILE_ALT_A:
                this.tileB = RalvidorGame.loadRalvidorImage(K.tileAltImageA);
                break;
            case STEP_TILE_ALT_B:
                this.tileC = RalvidorGame.loadRalvidorImage(K.tileAltImageB);
                break;
            case STEP_TILE_OVERLAY_A:
                this.overlayTileA = RalvidorGame.loadRalvidorImage(K.overlayImage);
                break;
            case STEP_TILE_OVERLAY_B:
                this.overlayTileB = RalvidorGame.loadRalvidorImage(K.overlayImageB);
                break;
            case STEP_NORMAL_FONT:
                // When the configured id is the default font, the shared system font is reused
                // instead of building a new Font.
                if (K.normalFontId == K.defaultFontId) {
                    this.normalFont = this.maglet.systemFont;
                } else {
                    FontData src = new FontData();
                    src.init(K.normalFontId);
                    this.normalFont = new Font(src);
                }
                break;
            case STEP_PATH_GAP:
                this.pathHorizontal = RalvidorGame.loadRalvidorImage(K.pathHorizontalId);
                break;
            case STEP_PATH_V:
                this.pathVertical = RalvidorGame.loadRalvidorImage(K.pathVerticalId);
                break;
            case STEP_PATH_DIAG_UP:
                this.pathDiagUp = RalvidorGame.loadRalvidorImage(K.pathDiagUpId);
                break;
            case STEP_PATH_DIAG_DOWN:
                this.pathDiagDown = RalvidorGame.loadRalvidorImage(K.pathDiagDownId);
                break;
            case STEP_PATH_DOT:
                this.pathDot = RalvidorGame.loadRalvidorImage(K.pathDotId);
                break;
            case STEP_CONNECT_H:
                this.connectorHorizontal = RalvidorGame.loadRalvidorImage(K.connectorHId);
                break;
            case STEP_CONNECT_V:
                this.connectorVertical = RalvidorGame.loadRalvidorImage(K.connectorVId);
                break;
            case STEP_CONNECT_DIAG_UP:
                this.connectorDiagUp = RalvidorGame.loadRalvidorImage(K.connectorDiagUpId);
                break;
            case STEP_CONNECT_DIAG_DOWN:
                this.connectorDiagDown = RalvidorGame.loadRalvidorImage(K.connectorDiagDownId);
                break;
            case STEP_HIGHLIGHT_FONT: {
                FontData src = new FontData();
                src.init(K.highlightFontId);
                this.highlightFont = new Font(src);
                break;
            }
            case STEP_PANEL_BAR:
                this.barImage = RalvidorGame.loadRalvidorImage(K.panelImageId);
                this.barHeight = this.barImage.getHeight();
                break;
            case STEP_BONUS_FOUND_ICON:
                this.bonusFoundIcon = RalvidorGame.loadRalvidorImage(K.bonusFoundIconId);
                this.bonusIconWidth = this.bonusFoundIcon.getWidth();
                break;
            case STEP_BONUS_MISSING_ICON:
                this.bonusMissingIcon = RalvidorGame.loadRalvidorImage(K.bonusMissingIconId);
                break;
            case STEP_MODE_OK:
                this.modeIconA = RalvidorGame.loadRalvidorImage(K.modeIconAId);
                this.modeIconWidth = this.modeIconA.getWidth();
                break;
            case STEP_MODE_IDLE:
                this.modeIconB = RalvidorGame.loadRalvidorImage(K.modeIconBId);
                break;
            case STEP_MODE_DIM:
                this.modeIconC = RalvidorGame.loadRalvidorImage(K.modeIconCId);
                break;
            case STEP_STRIP:
                this.columnStrip = RalvidorGame.loadRalvidorImage(K.columnStripId);
                this.columnStripWidth = this.columnStrip.getWidth();
                break;
            case STEP_PANEL_BIG:
                this.panelTop = RalvidorGame.loadRalvidorImage(K.panelTopId);
                break;
            case STEP_BUBBLE_A:
                this.bubbleA = RalvidorGame.loadRalvidorImage(K.bubbleAId);
                break;
            case STEP_BUBBLE_PERCENT:
                this.percentSign = RalvidorGame.loadRalvidorImage(K.percentSignId);
                break;
            case STEP_BUBBLE_B:
                this.bubbleB = RalvidorGame.loadRalvidorImage(K.bubbleBId);
                break;
            case STEP_BUBBLE_C:
                // When the ids match, the already loaded image is shared instead of loading it
                // twice; STEP_BUBBLE_D does the same against bubbleC.
                if (K.bubbleCId == K.bubbleBId) {
                    this.bubbleC = this.bubbleB;
                } else {
                    this.bubbleC = RalvidorGame.loadRalvidorImage(K.bubbleCId);
                }
                break;
            case STEP_BUBBLE_D:
                if (K.bubbleDId == K.bubbleCId) {
                    this.bubbleD = this.bubbleC;
                } else {
                    this.bubbleD = RalvidorGame.loadRalvidorImage(K.bubbleDId);
                }
                break;
            case STEP_WORD_FONT:
                if (K.wordFontId == K.defaultFontId) {
                    this.wordFont = this.maglet.systemFont;
                } else {
                    FontData src = new FontData();
                    src.init(K.wordFontId);
                    this.wordFont = new Font(src);
                }
                break;
            case STEP_PERCENT_FONT:
                if (K.percentFontId == K.defaultFontId) {
                    this.percentFont = this.maglet.systemFont;
                } else {
                    FontData src = new FontData();
                    src.init(K.percentFontId);
                    this.percentFont = new Font(src);
                }
                break;
            case STEP_END_STATS_DIALOG:
                // Built after the word font step because the dialog is given wordFont; it is sized
                // to the screen minus 8 pixels on each side.
                this.endDialog = new ScoreWindow(this.maglet, this, this.wordFont);
                this.endDialog.init_fully();
                this.endDialog.setupFillRect(7558229, 8681573, 1, 5);
                this.endDialog.setSizeAndCenter(this.maglet.get_width() - 16, this.maglet.get_height() - 16, Window.WINDOW_BOUNDS_EXACT);
                this.endDialog.setupTransition(Window.WINDOW_TRANSITION_SLIDE, 500, Window.WINDOW_FROM_WEST, 0, true);
                break;
            case STEP_SELECTION_EFFECT:
                this.selectionEffect = new Spr(this.maglet.slic, K.effectImageId);
                this.selectionEffect.setSeq(K.effectAnimId);
                break;
            case STEP_EXPLOSION_EFFECT:
                this.explosionEffect = new Spr(this.maglet.slic, K.explosionImageId);
                this.explosionEffect.setSeq(K.explosionAnimId);
                break;
            case STEP_AUTOSAVE_TIMER:
                // Autosave every 10 seconds of accumulated tick delta.
                this.autoSaveDelay = 10000;
                this.autoSaveAccum = 0;
                break;
            case STEP_SND_BONUS1:
                // -1 is kept when no track name is configured, so callers always have an id to
                // pass.
                this.soundBonus1 = -1;
                if (K.soundBonus1 != null) {
                    this.soundBonus1 = this.maglet.findTrack(K.soundBonus1);
                }
                break;
            case STEP_SND_BONUS2:
                this.soundBonus2 = -1;
                if (K.soundBonus2 != null) {
                    this.soundBonus2 = this.maglet.findTrack(K.soundBonus2);
                }
                break;
            case STEP_SND_SWAP:
                this.soundSwap = -1;
                if (K.soundSwap != null) {
                    this.soundSwap = this.maglet.findTrack(K.soundSwap);
                }
                break;
            case STEP_SND_WORD:
                this.soundWordOk = -1;
                if (K.soundWordOk != null) {
                    this.soundWordOk = this.maglet.findTrack(K.soundWordOk);
                }
                break;
            case STEP_SND_WIN:
                this.soundWin = -1;
                if (K.soundWin != null) {
                    this.soundWin = this.maglet.findTrack(K.soundWin);
                }
                break;
            case STEP_SND_LOSE:
                this.soundLose = -1;
                if (K.soundLose != null) {
                    this.soundLose = this.maglet.findTrack(K.soundLose);
                }
                break;
            case STEP_SND_TIERS:
                this.soundScores = new int[K.soundScoreCount];
                this.soundScores[0] = -1;
                if (K.soundScores[0] != null) {
                    this.soundScores[0] = this.maglet.findTrack(K.soundScores[0]);
                }
                break;
            case STEP_SND_TIERS + 1:
                this.soundScores[1] = -1;
                if (K.soundScores[1] != null) {
                    this.soundScores[1] = this.maglet.findTrack(K.soundScores[1]);
                }
                break;
            case STEP_SND_TIERS + 2:
                this.soundScores[2] = -1;
                if (K.soundScores[2] != null) {
                    this.soundScores[2] = this.maglet.findTrack(K.soundScores[2]);
                }
                break;
            case STEP_SND_TIERS + 3:
                this.soundScores[3] = -1;
                if (K.soundScores[3] != null) {
                    this.soundScores[3] = this.maglet.findTrack(K.soundScores[3]);
                }
                break;
            case STEP_SND_TIERS + 4:
                this.soundScores[4] = -1;
                if (K.soundScores[4] != null) {
                    this.soundScores[4] = this.maglet.findTrack(K.soundScores[4]);
                }
                break;
            case STEP_SND_TIERS + 5:
                this.soundScores[5] = -1;
                if (K.soundScores[5] != null) {
                    this.soundScores[5] = this.maglet.findTrack(K.soundScores[5]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steps 0 to 48: STEP_SND_TIERS is 43 and its last case is STEP_SND_TIERS + 5, which is 48.
     */
    public int getNumberOfInitSteps() {
        return 49;
    }

    /**
     * Releases both sprites and the music and stops every sound id this layer found; after this
     * the effect fields are null, so nothing may paint or tick the layer again.
     */
    public void destroy() {
        this.explosionEffect.destroy();
        this.explosionEffect = null;
        this.selectionEffect.destroy();
        this.selectionEffect = null;
        this.maglet.releaseMusic();
        this.maglet.stopTrackById(this.soundSwap);
        this.maglet.stopTrackById(this.soundWordOk);
        this.maglet.stopTrackById(this.soundWin);
        this.maglet.stopTrackById(this.soundLose);
        this.maglet.stopTrackById(this.soundBonus1);
        this.maglet.stopTrackById(this.soundBonus2);
        for (int i = 0; i < K.soundScoreCount; i++) {
            this.maglet.stopTrackById(this.soundScores[i]);
        }
    }

    /**
     * Records the mode on the shared game object and loads the matching score rule file; modes
     * other than 0 and 1 keep the rules already on the board.
     */
    public void setScoreRules(int mode) {
        this.maglet.gameMode = mode;
        switch (mode) {
            case 0:
                this.board.setScoreRules("/relaxed.scorerules");
                break;
            case 1:
                this.board.setScoreRules("/timed.scorerules");
                break;
            default:
                break;
        }
    }

    /**
     * With loadMethod 1 the saved game in slot 1 is restored, and background music starts only if
     * that load succeeded and the music bit of audioMode is set; any other method reads a fresh
     * level file chosen from the level id and game mode.
     */
    public void show() {
        switch (this.maglet.loadMethod) {
            case 1:
                if (loadState(this.maglet.fileSystem, 1) && (this.maglet.audioMode & 1) != 0) {
                    this.maglet.loadAndPlayRandomBackgroundMusic();
                }
                break;
            default:
                this.board.readLevel(Maglet.getResourceInputStream(K.getLevelFilename(this.maglet.levelId, this.maglet.gameMode)));
                break;
        }
    }

    public boolean canPause() {
        return true;
    }

    /**
     * The back action opens the in-game menu and reports the key as handled.
     */
    public boolean onBackPressed() {
        openMenu();
        return true;
    }

    /**
     * Draws the parts of the screen that change rarely (tiles, score bar and side strip) and then
     * clears the dirty flag, since the whole area was just redrawn; when this layer is not the top
     * one, the per-frame parts are painted into the same graphics as well.
     */
    public void paintBackBuffer(RalvidorGraphics g) {
        drawTiles(g);
        drawScoreBar(g);
        drawBackground(g);
        this.dirty = false;
        if (!this.maglet.is_layer_on_top(this)) {
            paint(g);
        }
    }

    /**
     * Redraws the dirty tile region of the full-screen back buffer if needed, then paints the
     * moving content (gauge, letters, word HUD and explosions) over it each frame.
     */
    public void paint(RalvidorGraphics g) {
        this.maglet.get_width();
        this.maglet.get_height();
        if (this.dirty) {
            // repaint only the changed tile region of the background layer
            RalvidorGraphics bgOff = this.maglet.fullscreenBackbufferGraphics;
            RalvidorGame.pushClip(bgOff);
            int offX = offsetX();
            int offY = offsetY();
            // The clip starts one pixel left of and above the first dirty tile, and ends one pixel
            // past the last, because lock overlays are drawn one pixel up and left of their tile.
            // Example with tileWidth 20, offX 10, dirtyLeft 2, dirtyRight 3: dx = 40 - 1 + 10 = 49
            // and width = 80 + 10 - 49 + 1 = 42, covering pixels 49 to 90.
            int dx = this.dirtyLeft * this.tileWidth - 1 + offX;
            int dy = this.dirtyTop * this.tileHeight - 1 + offY;
            bgOff.setClip(dx, dy, (this.dirtyRight + 1) * this.tileWidth + offX - dx + 1, (this.dirtyBottom + 1) * this.tileHeight + offY - dy + 1);
            this.maglet.clearBackground(bgOff);
            drawTiles(bgOff);
            drawScoreBar(bgOff);
            drawBackground(bgOff);
            RalvidorGame.popClip(bgOff);
            this.dirty = false;
        }
        if (this.board.showTiki) {
            drawTikiGauge(g);
        }
        drawLetters(g);
        drawWordHud(g);
        drawExplosions(g);
    }

    /**
     * Draws the background image for every existing cell, chosen by stone level (0, 1, or higher),
     * and adds a lock overlay for lock levels 1 and 2; cells where exists is false are left blank.
     */
    public void drawTiles(RalvidorGraphics g) {
        RalvidorImage tileImg;
        RalvidorImage overlay;
        int offX = offsetX();
        int offY = offsetY();
        for (int row = 0; row < this.board.nRow; row++) {
            for (int col = 0; col < this.board.nCol; col++) {
                int tx = col * this.tileWidth;
                int ty = row * this.tileHeight;
                if (this.board.exists(row, col)) {
                    short tile = this.board.getBox(row, col);
                    switch (this.board.getStoneLevel(tile)) {
                        case 0:
                            tileImg = this.tileA;
                            break;
                        case 1:
                            tileImg = this.tileB;
                            break;
                        default:
                            tileImg = this.tileC;
                            break;
                    }
                    tileImg.draw(g, offX + tx, offY + ty);
                    switch (this.board.getLockLevel(tile)) {
                        case 1:
                            overlay = this.overlayTileA;
                            break;
                        case 2:
                            overlay = this.overlayTileB;
                            break;
                        default:
                            overlay = null;
                            break;
                    }
                    if (overlay != null) {
                        // The overlay is placed one pixel up and left of the tile; paint widens
                        // its dirty clip by one pixel for the same reason.
                        overlay.draw(g, offX + tx - 1, offY + ty - 1);
                    }
                }
            }
        }
    }

    /**
     * Draws the bottom bar by tiling slices of one image: a left cap, repeated middle cells and a
     * right cap, then the bonus word with a separator cell after it. The bar width is cut down to
     * a whole number of cells and centred; for example screen width 240, strip 40 and cell width
     * 12 give barW 200, rem 8, so the bar is 192 wide starting at x 4.
     */
    public void drawScoreBar(RalvidorGraphics g) {
        RalvidorStringBuffer label = RalvidorStringBuffer.global_buffer;
        int screenW = this.maglet.get_width();
        int screenH = this.maglet.get_height();
        int barW = screenW - this.columnStripWidth;
        int barH = this.barHeight;
        int capW = K.barMargin;
        int rem = barW % capW;
        barW -= rem;
        int start = rem / 2;
        int top = screenH - barH;
        int srcLeft = 0;
        int srcRight = this.barImage.getWidth() - capW;
        int srcMiddle = srcLeft + capW;
        // The source image is split into cells of capW: the first is the left cap, the last is the
        // right cap and the one before it is the separator drawn after the word, so the middle
        // loop cycles through the remaining width / capW - 3 cells. An image 72 wide with cells of
        // 12 has 6 cells, and the middle uses cells 1 to 3.
        int srcSpan = this.barImage.getWidth() / capW - 3;
        this.barImage.drawRegion(g, start, top, capW, barH, srcLeft, 0);
        this.barImage.drawRegion(g, start + barW - capW, top, capW, barH, srcRight, 0);
        int cellIdx = 0;
        for (int cellX = capW; cellX < barW - capW; cellX += capW) {
            this.barImage.drawRegion(g, start + cellX, top, capW, barH, srcMiddle + cellIdx * capW, 0);
            cellIdx = (cellIdx + 1) % srcSpan;
        }
        if (this.board.bonusWord != null && this.board.bonusWord.length() > 0) {
            int textY = top + K.wordTextOffsetY;
            RalvidorImage icon = this.foundBonusWord ? this.bonusFoundIcon : this.bonusMissingIcon;
            int iconW = icon.getWidth();
            // Text starts after the left cap, the found or missing icon (drawn by drawWordHud) and
            // one pixel of gap.
            int txtX = start + iconW + 1 + capW;
            label.clear();
            label.append(this.board.bonusWord);
            for (int i = 0; i < label.length; i++) {
                label.chars[i] = Character.toUpperCase(label.chars[i]);
            }
            int txW = this.wordFont.paint_chars(g, label.chars, 0, label.length, txtX, textY);
            this.wordEndX = txtX + txW;
            // The text width is rounded up to a multiple of capW; a 30 pixel word with capW 12
            // becomes 36, so the separator starts on a cell boundary.
            if (txW % capW != 0) {
                this.wordEndX += capW - txW % capW;
            }
            this.barImage.drawRegion(g, this.wordEndX, top, capW, barH, srcRight - capW, 0);
        }
    }

    /**
     * Fills the strip to the right of the bar and board with the strip image repeated downward
     * from y 0 to the bottom of the screen.
     */
    public void drawBackground(RalvidorGraphics g) {
        int screenW = this.maglet.get_width();
        int screenH = this.maglet.get_height();
        int strX = screenW - this.columnStripWidth;
        for (int row = 0; row < screenH; row += this.columnStrip.getHeight()) {
            this.columnStrip.draw(g, strX, row);
        }
    }

    /**
     * Draws the swap marker, the path dots and connectors, every letter and the selection cursor;
     * letters use the animated slide positions from tiles, not the plain grid, so moving letters
     * are drawn where they are in their animation.
     */
    public void drawLetters(RalvidorGraphics g) {
        int offX = offsetX();
        int offY = offsetY();
        if (this.board.swapped) {
            // The marker image depends on how the two swapped cells lie and is placed at the
            // upper-left of the pair.
            swapMark(this.board.swapRow1, this.board.swapCol1, this.board.swapRow2, this.board.swapCol2).draw(g, offX + Math.min(this.board.swapCol1, this.board.swapCol2) * this.tileWidth, offY + Math.min(this.board.swapRow1, this.board.swapRow2) * this.tileHeight);
        }
        for (int i = 0; i < this.pathLength; i++) {
            int px = this.pathCols[i] * this.tileWidth;
            int py = this.pathRows[i] * this.tileHeight;
            this.pathDot.draw(g, offX + px, offY + py);
        }
        for (int i = 0; i < this.pathLength - 1; i++) {
            RalvidorImage line = connectorTile(this.pathRows[i], this.pathCols[i], this.pathRows[i + 1], this.pathCols[i + 1]);
            // The connector is centred halfway between the two cell centres. With tileWidth 20,
            // columns 2 and 3 give (2 + 3) * 20 / 2 + 10 - 1 = 59, midway between the centres 49
            // and 69.
            int junctionX = (this.pathCols[i] + this.pathCols[i + 1]) * this.tileWidth / 2 + this.tileWidth / 2 - 1;
            int junctionY = (this.pathRows[i] + this.pathRows[i + 1]) * this.tileHeight / 2 + this.tileHeight / 2 - 1;
            line.draw(g, offX + junctionX - line.getWidth() / 2, offY + junctionY - line.getHeight() / 2);
        }
        for (int row = 0; row < this.board.nRow; row++) {
            for (int col = 0; col < this.board.nCol; col++) {
                if (this.board.exists(row, col)) {
                    short tile = this.board.getBox(row, col);
                    int letter = this.board.getValue(tile);
                    if (letter != 0) {
                        char c = Board.valueToChar(letter);
                        // A '?' value is a bomb and is drawn with the character for its strength.
                        if (c == '?') {
                            c = Board.bombToChar(this.board.getBombStrenght(letter));
                        }
                        // Cells on the current path use the highlight font; the centring below is
                        // always measured with normalFont.
                        Font f = onPath(row, col) ? this.highlightFont : this.normalFont;
                        // The 'q' letter is painted with the '|' glyph of the tile font;
                        // drawWordHud shows it as "QU".
                        if (c == 'q') {
                            c = '|';
                        }
                        f.paint_char(g, c, offX + this.tiles[row][col].getX() + (this.tileWidth - 1 - this.normalFont.get_char_width(c)) / 2,
                                offY + this.tiles[row][col].getY() + (this.tileHeight - 1 - this.normalFont.line_height) / 2);
                    }
                }
            }
        }
        this.selectionEffect.paint(g, offX + this.cursorCol * this.tileWidth, offY + this.cursorRow * this.tileHeight);
    }

    /**
     * While an explosion plays, draws the explosion sprite centred on every marked cell, following
     * each cell's current slide position.
     */
    public void drawExplosions(RalvidorGraphics g) {
        if (this.explosionActive) {
            int offX = offsetX();
            int offY = offsetY();
            int hx = this.tileWidth / 2;
            int hy = this.tileHeight / 2;
            for (int row = 0; row < this.board.nRow; row++) {
                for (int col = 0; col < this.board.nCol; col++) {
                    if (this.tileMarked[row][col]) {
                        this.explosionEffect.paint(g, offX + this.tiles[row][col].getX() + hx, offY + this.tiles[row][col].getY() + hy);
                    }
                }
            }
        }
    }

    /**
     * Draws the vertical gauge in the right strip: a column of bubble images whose top rises with
     * the animated tiki percentage, the base panel, the percentage text above the column and, in
     * mode 1, the remaining time on the panel.
     */
    public void drawTikiGauge(RalvidorGraphics g) {
        RalvidorStringBuffer label = RalvidorStringBuffer.global_buffer;
        int screenW = this.maglet.get_width();
        int screenH = this.maglet.get_height();
        int stripW = this.columnStripWidth;
        int bottom = screenH;
        int stripX = screenW - stripW;
        int textH = this.percentFont.base_line;
        int iconH = this.percentSign.getHeight();
        int rowH = Math.max(textH, iconH);
        // Shifts the text up one pixel when the row height and text height differ by an odd
        // amount, so the centring rounds the same way for the icon and the text.
        int padTop = -((rowH - textH) % 2);
        int panelW = this.panelTop.getWidth();
        int panelX = stripX + (stripW - panelW) / 2;
        int panelY = bottom - this.panelTop.getHeight();
        int fillRange = panelY - rowH;
        int pct = this.tikiAnim.get();
        // The column top moves from panelY at 0 percent to rowH at 100 percent; values above 100
        // are capped. Example: panelY 200 and rowH 20 give fillRange 180, so 50 percent puts
        // fillTop at 20 + 180 - 90 = 110.
        int fillTop = rowH + fillRange - Math.min(pct, 100) * fillRange / 100;
        RalvidorImage seg = this.bubbleA;
        int by = fillTop;
        while (by < bottom) {
            seg.draw(g, panelX + (panelW - seg.getWidth()) / 2, by);
            by += seg.getHeight();
            // Segments run A, B, C, D and then repeat B, C, D until they reach the bottom, so A
            // only ever appears as the top segment.
            if (seg == this.bubbleA) {
                seg = this.bubbleB;
            } else if (seg == this.bubbleB) {
                seg = this.bubbleC;
            } else if (seg == this.bubbleC) {
                seg = this.bubbleD;
            } else if (seg == this.bubbleD) {
                seg = this.bubbleB;
            }
        }
        this.panelTop.draw(g, panelX, panelY);
        label.clear();
        label.append(pct);
        label.append('%');
        int textW = this.percentFont.get_chars_width(label.chars, 0, label.length);
        // The label sits above the column top, but never below the top of the panel.
        int textY = Math.min(fillTop, panelY);
        this.percentSign.draw(g, stripX + (stripW - this.percentSign.getWidth()) / 2, textY - rowH + (rowH - iconH) / 2);
        this.percentFont.paint_chars(g, label.chars, 0, label.length, stripX + (stripW - textW) / 2, textY - rowH + (rowH - textH) / 2 + padTop);
        if (this.maglet.gameMode == 1) {
            // Only positive remaining time is shown; appendTime formats the milliseconds into the
            // label.
            int remain = this.board.timeAllowed - this.timeSpent;
            if (remain > 0) {
                this.percentSign.draw(g, stripX + (stripW - this.percentSign.getWidth()) / 2, panelY + K.bonusTextOffsetY);
                label.clear();
                this.maglet.appendTime(remain, label);
                int timeW = this.percentFont.get_chars_width(label.chars, 0, label.length);
                this.percentFont.paint_chars(g, label.chars, 0, label.length, stripX + (stripW - timeW) / 2, panelY + K.bonusTextOffsetY + (rowH - textH) / 2 + padTop);
            }
        }
    }

    /**
     * Draws the per-frame parts of the bottom bar: the bonus-word icon, the animated score on the
     * right, the word-status icon and the typed word, which is clipped to wordClipWidth and
     * shifted by the wordScroll animation.
     */
    public void drawWordHud(RalvidorGraphics g) {
        RalvidorStringBuffer label = RalvidorStringBuffer.global_buffer;
        int screenW = this.maglet.get_width();
        int screenH = this.maglet.get_height();
        int barW = screenW - this.columnStripWidth;
        int barH = this.barHeight;
        int capW = K.barMargin;
        int rem = barW % capW;
        barW -= rem;
        int start = rem / 2;
        int top = screenH - barH;
        int ascent = this.wordFont.base_line;
        if (this.board.bonusWord != null && this.board.bonusWord.length() > 0) {
            int iconY = top + K.wordTextOffsetY;
            int iconX = start + capW;
            RalvidorImage icon = this.foundBonusWord ? this.bonusFoundIcon : this.bonusMissingIcon;
            icon.draw(g, iconX, iconY + (ascent - icon.getHeight()) / 2);
        }
        int bonusVal = this.scoreAnim.get();
        label.clear();
        label.append(bonusVal);
        int bonusX = start + barW - capW - this.wordFont.get_chars_width(label.chars, 0, label.length);
        int baseY = top + K.wordTextOffsetY;
        // shorten large scores to 1.2K / 3.4M (or 1K / 3M) when they would overlap the answer word
        if (bonusX < this.wordEndX + capW && bonusVal > 999) {
            char suffix;
            int whole;
            int frac;
            if (bonusVal > 999999) {
                suffix = 'M';
                whole = bonusVal / 1000000;
                frac = bonusVal / 100000 % 10;
            } else {
                suffix = 'K';
                whole = bonusVal / 1000;
                frac = bonusVal / 100 % 10;
            }
            label.clear();
            label.append(whole);
            label.append('.');
            label.append(frac);
            label.append(suffix);
            bonusX = start + barW - capW - this.wordFont.get_chars_width(label.chars, 0, label.length);
            if (bonusX < this.wordEndX + capW) {
                label.clear();
                label.append(whole);
                label.append(suffix);
                bonusX = start + barW - capW - this.wordFont.get_chars_width(label.chars, 0, label.length);
            }
        }
        this.wordFont.paint_chars(g, label.chars, 0, label.length, bonusX, baseY);
        int modeY = top + K.hintBarOffsetY;
        int modeX = start + capW;
        RalvidorImage mode;
        // The status icon reflects the dictionary result only once the word has more than two
        // letters; shorter words always show modeIconC.
        if (this.typedWord.length > 2) {
            switch (this.wordStatus) {
                case Dictionary.WORD_INVALID:
                    mode = this.modeIconB;
                    break;
                case WORD_VALID:
                    mode = this.modeIconA;
                    break;
                case Dictionary.WORD_PREFIX:
                    mode = this.modeIconC;
                    break;
                default:
                    mode = this.modeIconC;
                    break;
            }
        } else {
            mode = this.modeIconC;
        }
        int modeW = mode.getWidth();
        mode.draw(g, modeX, modeY + (ascent - mode.getHeight()) / 2);
        int wordX = start + modeW + 1 + capW;
        RalvidorGame.pushClip(g);
        g.clipRect(wordX, modeY, this.wordClipWidth, this.wordFont.line_height);
        // wordScroll runs from 0 to a negative offset, so long words slide left inside the clip.
        int cursor = wordX + this.wordScroll.get();
        for (int i = 0; i < this.typedWord.length; i++) {
            cursor += this.wordFont.paint_char(g, Character.toUpperCase(this.typedWord.chars[i]), cursor, modeY);
            // A 'q' tile adds a 'U' right after it, matching the extra width counted in
            // updateWordScroll.
            if (this.typedWord.chars[i] == 'q') {
                cursor += this.wordFont.paint_char(g, 'U', cursor, modeY);
            }
        }
        RalvidorGame.popClip(g);
    }

    /**
     * Chooses the swap marker from the two cells (a1, a2) and (b1, b2), taken as row and column:
     * the same row returns pathVertical, the same column pathHorizontal, a diagonal where both
     * coordinates rise or both fall returns pathDiagUp, and any other diagonal pathDiagDown.
     */
    public RalvidorImage swapMark(int a1, int a2, int b1, int b2) {
        if (a1 == b1) {
            return this.pathVertical;
        }
        if (a2 == b2) {
            return this.pathHorizontal;
        }
        if (a2 < b2 && a1 < b1 || b2 < a2 && b1 < a1) {
            return this.pathDiagUp;
        }
        return this.pathDiagDown;
    }

    /**
     * Same choice as swapMark for the path connector images: same row gives connectorVertical,
     * same column connectorHorizontal, then the two diagonals by whether row and column change in
     * the same direction.
     */
    public RalvidorImage connectorTile(int a1, int a2, int b1, int b2) {
        if (a1 == b1) {
            return this.connectorVertical;
        }
        if (a2 == b2) {
            return this.connectorHorizontal;
        }
        if (a2 < b2 && a1 < b1 || b2 < a2 && b1 < a1) {
            return this.connectorDiagUp;
        }
        return this.connectorDiagDown;
    }

    /**
     * Advances the layer by delta milliseconds and returns whether a repaint is needed. The order
     * matters: clock, penalty and autosave run first, a finished level opens the end dialog and
     * returns, then animations advance, and last either pending dictionary work or the falling of
     * tiles runs.
     */
    public boolean tick(int delta) {
        if (this.firstFrame) {
            this.firstFrame = false;
            return true;
        }
        boolean repaint = this.maglet.tickBubbles(delta);
        // When another layer is above this one only the shared bubbles advance; the clock and the
        // board stay frozen.
        if (!this.maglet.is_layer_on_top(this)) {
            return repaint;
        }
        if (!this.finished && isInteractive() && this.maglet.is_layer_on_top(this)) {
            if (!this.maglet.paused) {
                // Game time grows only while the game is not paused and the board is interactive,
                // so falling tiles and explosions do not use up the clock.
                this.timeSpent += this.maglet.delta_time;
            }
            // In mode 1, running past timeAllowed ends the level and clears the saved game so it
            // cannot be resumed.
            if (this.timeSpent > this.board.timeAllowed && this.maglet.gameMode == 1) {
                this.finished = true;
                clearState(this.maglet.fileSystem, 1);
            }
            // In mode 1, a positive tiki is reset to zero after 18000 ms without a change;
            // onAlterTiki then records the new penalty time, so the next reset needs another 18000
            // ms.
            if (this.maglet.gameMode == 1 && this.timeSpent > this.lastPenaltyTime + 18000 && this.board.tiki > 0) {
                int old = this.board.tiki;
                this.board.tiki = 0;
                onAlterTiki(this.board, this.board.tiki, -old);
            } else {
                this.autoSaveAccum += delta;
                if (this.autoSaveAccum > this.autoSaveDelay && canAutoSave()) {
                    this.autoSaveAccum = 0;
                    saveState(this.maglet.fileSystem, 1);
                }
            }
        }
        if (this.finished && isInteractive() && this.maglet.is_layer_on_top(this)) {
            // The end dialog title tells a timeout from a solved board; records are saved only in
            // the second case.
            if (this.timeSpent > this.board.timeAllowed && this.maglet.gameMode == 1) {
                this.endDialog.setTitle(this.wordFont, 79);
            } else {
                this.endDialog.setTitle(this.wordFont, 80);
                saveRecords(this.board);
            }
            this.endDialog.open(this);
            return true;
        }
        this.selectionEffect.calc(delta);
        if (this.explosionActive) {
            // The explosion stays active until its sprite program ends; the marked cells are then
            // cleared for the next wave.
            this.explosionActive = !this.explosionEffect.isProgramDone();
            if (!this.explosionActive) {
                for (int r = 0; r < this.board.nRow; r++) {
                    for (int c = 0; c < this.board.nCol; c++) {
                        this.tileMarked[r][c] = false;
                    }
                }
            }
            this.explosionEffect.calc(delta);
        }
        this.tikiAnim.tick(delta);
        this.scoreAnim.tick(delta);
        // The word scroll restarts as soon as it finishes, so a long word keeps sliding in a loop.
        if (this.wordScroll.is_done()) {
            this.wordScroll.restart();
        } else {
            this.wordScroll.tick(delta);
        }
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 13; c++) {
                this.tiles[r][c].tick(delta);
            }
        }
        if (!this.ticking) {
            // A lookup that did not finish in the earlier call is tried again each tick, and the
            // tick asks for a repaint only when it has finished.
            if (this.wordStatus == Dictionary.WORD_UNFINISHED) {
                long t0 = Maglet.currentTimeMillis();
                if (hasWildcard()) {
                    rebuildTyped();
                }
                this.wordStatus = this.dictionary.matchPrefix(this.typedWord.chars, 0, this.typedWord.length, 100);
                this.lookupMillis = (int) (Maglet.currentTimeMillis() - t0);
                return this.wordStatus != Dictionary.WORD_UNFINISHED;
            }
            return true;
        }
        this.tickAccum += delta;
        // Runs one fall step per full tickInterval. With tickAccum 0 and delta 450, two steps run
        // and 50 ms carry over; once fallAndSpawn returns false ticking stops and the remaining
        // steps only repeat that call.
        while (this.tickAccum >= this.tickInterval) {
            this.tickAccum -= this.tickInterval;
            this.ticking = this.board.fallAndSpawn();
        }
        return true;
    }

    /**
     * Makes the next ticks run the fall and spawn steps again after the board changes.
     */
    public void resetTicks() {
        this.ticking = true;
        this.tickAccum = 0;
    }

    /**
     * Player moves and the game clock both wait until tiles have stopped falling and no explosion
     * is playing.
     */
    public boolean isInteractive() {
        return !this.ticking && !this.explosionActive;
    }

    /**
     * Clears the path and asks the board to refill, returning false when refused. Outside
     * allowRetry, a shuffle needs 60000 ms of game time since the last one; lastShuffleTime starts
     * at -60000, so the first is allowed at time 0. In mode 1 a shuffle also costs 30000 ms and
     * needs more than 60000 ms left: with timeAllowed 180000 and timeSpent 125000, 155000 > 150000
     * refuses it.
     */
    public boolean shuffle() {
        if (this.timeSpent - 60000 < this.lastShuffleTime && !allowRetry) {
            return false;
        }
        if (this.maglet.gameMode == 1) {
            if (this.timeSpent + 30000 > this.board.timeAllowed - 30000) {
                return false;
            }
            this.timeSpent += 30000;
        }
        this.lastShuffleTime = this.timeSpent;
        clearPath();
        this.board.clear(true);
        resetTicks();
        return true;
    }

    /**
     * Extends keyboard candidates by one letter, where any character in chars[0..count) or a '?'
     * tile matches. With no path it collects every matching cell; otherwise it grows each stored
     * candidate into its eight neighbours that match, are unlocked and are not already on that
     * candidate. At most 50 candidates are kept per length. If none grew, the path is unchanged
     * and false is returned; otherwise the length rises and the first candidate is shown.
     */
    public boolean searchWords(char[] chars, int off, int count) {
        boolean grew = false;
        // each path step is packed as (row << 4) | col
        if (this.pathLength == 0) {
            this.pathSetCounts[this.pathLength] = 0;
            for (int r = 0; r < this.board.nRow; r++) {
                for (int c = 0; c < this.board.nCol; c++) {
                    char t = Board.valueToChar(this.board.getValue(this.board.getBox(r, c)));
                    boolean match = false;
                    for (int i = 0; i < count; i++) {
                        match |= t == chars[i];
                    }
                    match |= t == '?';
                    if (match) {
                        int idx = this.pathSetCounts[this.pathLength];
                        if (idx < 50) {
                            // Example packing: row 3, column 5 becomes (3 << 4) | 5 = 53, and
                            // decoding gives 53 >>> 4 = 3 and 53 & 0xF = 5.
                            this.pathSets[this.pathLength][idx][this.pathLength] = (byte) ((r << 4) | c);
                            this.pathSetCounts[this.pathLength]++;
                            grew = true;
                        }
                    }
                }
            }
        } else {
            // Paths are capped at 20 cells, the size of pathRows and of the pathSets levels.
            if (this.pathLength >= 20) {
                return false;
            }
            this.pathSetCounts[this.pathLength] = 0;
            for (int i = 0; i < this.pathSetCounts[this.pathLength - 1]; i++) {
                byte pathByte = this.pathSets[this.pathLength - 1][i][this.pathLength - 1];
                // The byte is masked with 0xFF before shifting so rows of 8 and above, which make
                // the byte negative, decode correctly.
                int r = (pathByte & 0xFF) >>> 4;
                int c = pathByte & 0xF;
                for (int dr = -1; dr < 2; dr++) {
                    for (int dc = -1; dc < 2; dc++) {
                        if (dr != 0 || dc != 0) {
                            short tile = this.board.getBox(r + dr, c + dc);
                            char t = Board.valueToChar(this.board.getValue(tile));
                            boolean match = false;
                            for (int j = 0; j < count; j++) {
                                match |= t == chars[j];
                            }
                            match |= t == '?';
                            if (match) {
                                boolean reused = false;
                                // Only the cells before the last one are checked here; the last
                                // cell cannot come back because the zero offset is skipped above.
                                for (int k = 0; k < this.pathLength - 1 && !reused; k++) {
                                    byte prev = this.pathSets[this.pathLength - 1][i][k];
                                    reused = ((prev & 0xFF) >>> 4) == r + dr && (prev & 0xF) == c + dc;
                                }
                                if (!reused && this.board.getLockLevel(tile) == 0) {
                                    int idx = this.pathSetCounts[this.pathLength];
                                    if (idx < 50) {
                                        for (int k = 0; k < this.pathLength; k++) {
                                            this.pathSets[this.pathLength][idx][k] = this.pathSets[this.pathLength - 1][i][k];
                                        }
                                        this.pathSets[this.pathLength][idx][this.pathLength] = (byte) (((r + dr) << 4) | (c + dc));
                                        this.pathSetCounts[this.pathLength]++;
                                        grew = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (grew) {
            this.pathLength++;
            showPath(0);
        }
        return grew;
    }

    /**
     * Copies candidate idx of the current length into pathRows and pathCols, moves the cursor to
     * its last cell and checks the resulting word. Out-of-range indexes wrap: with 3 candidates,
     * -1 becomes 2 and 3 becomes 0.
     */
    public void showPath(int idx) {
        if (this.pathLength == 0) {
            return;
        }
        if (idx < 0) {
            idx = this.pathSetCounts[this.pathLength - 1] - 1;
        }
        if (idx >= this.pathSetCounts[this.pathLength - 1]) {
            idx = 0;
        }
        for (int i = 0; i < this.pathLength; i++) {
            this.pathRows[i] = (this.pathSets[this.pathLength - 1][idx][i] & 0xFF) >>> 4;
            this.pathCols[i] = this.pathSets[this.pathLength - 1][idx][i] & 0xF;
        }
        this.cursorCol = this.pathCols[this.pathLength - 1];
        this.cursorRow = this.pathRows[this.pathLength - 1];
        long t0 = Maglet.currentTimeMillis();
        rebuildTyped();
        // A bonus-word match counts as valid without asking the dictionary.
        this.wordStatus = matchBonusWord() ? WORD_VALID : this.dictionary.matchWord(this.typedWord.chars, 0, this.typedWord.length, 100);
        this.lookupMillis = (int) (Maglet.currentTimeMillis() - t0);
        this.shownPathIndex = idx;
    }

    /**
     * Key 1 first undoes a swap when there is no path and the board is still, otherwise it removes
     * the last path cell; key 7 autosaves if allowed and opens the menu.
     */
    public boolean key_up(int key, int keyCode) {
        switch (key) {
            case 1:
                if (!this.ticking && this.board.swapped && this.pathLength == 0) {
                    this.board.unswap();
                } else if (this.pathLength > 0) {
                    undoStep();
                }
                return true;
            case 7:
                if (canAutoSave()) {
                    saveState(this.maglet.fileSystem, 1);
                }
                openMenu();
                return true;
            default:
                return false;
        }
    }

    /**
     * Handles letter input in mode 2, the action key 6 and the eight direction keys. Returns true
     * when the key was used.
     */
    public boolean key_down(int key, int keyCode) {
        // In input mode 2 a key that maps to letters starts or extends a keyboard search, and the
        // key is used even when no path grew.
        if (this.maglet.inputMode == 2) {
            char[] chars = RalvidorStringBuffer.global_buffer.chars;
            int n = RalvidorGame.get_key_letters(keyCode, chars, false);
            if (n > 0) {
                if (searchWords(chars, 0, n)) {
                    this.keyboardPath = true;
                }
                return true;
            }
        }
        switch (key) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
                break;
            default:
                // Key 6 only acts while the board is interactive; any key not listed above is
                // passed on.
                if (key != 6 || !isInteractive()) {
                    return false;
                }
                // On a cell off the path, the action adds the cell when it can extend the path,
                // and otherwise drops the path unless the cell is empty.
                if (!onPath(this.cursorRow, this.cursorCol)) {
                    if (!canExtend(this.cursorRow, this.cursorCol)) {
                        if (!this.board.isEmpty(this.board.getBox(this.cursorRow, this.cursorCol))) {
                            clearPath();
                        }
                    } else {
                        selectCell(this.cursorRow, this.cursorCol);
                    }
                } else {
                    // On a path cell, a two-cell path swaps its letters if the first cell is
                    // unlocked, and a path of three or more completes a valid word; the path is
                    // cleared in every case.
                    if (this.pathLength > 1) {
                        if (this.pathLength == 2) {
                            if (this.board.getLockLevel(this.board.getBox(this.pathRows[0], this.pathCols[0])) == 0) {
                                this.board.swap(this.pathRows[0], this.pathCols[0], this.pathRows[1], this.pathCols[1]);
                            }
                        } else if (this.pathLength >= 2 && (this.wordStatus == WORD_VALID || allowAnyWord)) {
                            saveWord(this.typedWord.chars, 0, this.typedWord.length);
                            this.board.completeWord(this.pathRows, this.pathCols, 0, this.pathLength, this.maglet.gameMode);
                            // The sound follows the strongest effect: a bomb picks its tier sound,
                            // then stone strength 1 or 2, and otherwise the plain word sound.
                            if (this.board.completeWordBombStrenght > 0) {
                                playSound(this.soundScores[this.board.completeWordBombStrenght - 1]);
                            } else if (this.board.completeWordStoneStrenght == 1) {
                                playSound(this.soundBonus1);
                            } else if (this.board.completeWordStoneStrenght == 2) {
                                playSound(this.soundBonus2);
                            } else {
                                playSound(this.soundWordOk);
                            }
                            // The bonus word adds 400 points and turns the last path cell into a
                            // generated bomb whose strength argument is the path length, with 6 as
                            // the minimum.
                            if (this.bonusWordMatched) {
                                this.board.score += 400;
                                this.foundBonusWord = true;
                                onAlterScore(this.board, this.board.score, 400);
                                this.board.setValue(this.pathRows[this.pathLength - 1], this.pathCols[this.pathLength - 1], this.board.getGeneratedBombValue(Math.max(6, this.pathLength)));
                            }
                            // Completing a word changes the board, so falling tiles must run again
                            // before the next move.
                            resetTicks();
                        }
                    }
                    clearPath();
                }
                return true;
        }
        // For a keyboard path, keys 5 and 2 show the previous candidate and keys 4 and 3 the next
        // one.
        if (this.keyboardPath) {
            if (key == 5 || key == 2) {
                showPath(this.shownPathIndex - 1);
            }
            if (key == 4 || key == 3) {
                showPath(this.shownPathIndex + 1);
            }
        } else {
            int prevRow = this.cursorRow;
            int prevCol = this.cursorCol;
            // Keys 5 and 4 move down and up a row, 2 and 3 left and right, and 8, 9, 10 and 11
            // move diagonally; the cursor is then clamped to the board.
            if (key == 5) {
                this.cursorRow++;
            }
            if (key == 4) {
                this.cursorRow--;
            }
            if (key == 2) {
                this.cursorCol--;
            }
            if (key == 3) {
                this.cursorCol++;
            }
            if (key == 10) {
                this.cursorRow++;
                this.cursorCol--;
            }
            if (key == 8) {
                this.cursorRow--;
                this.cursorCol--;
            }
            if (key == 11) {
                this.cursorRow++;
                this.cursorCol++;
            }
            if (key == 9) {
                this.cursorRow--;
                this.cursorCol++;
            }
            if (this.cursorCol < 0) {
                this.cursorCol = 0;
            }
            if (this.cursorCol >= this.board.nCol) {
                this.cursorCol = this.board.nCol - 1;
            }
            if (this.cursorRow < 0) {
                this.cursorRow = 0;
            }
            if (this.cursorRow >= this.board.nRow) {
                this.cursorRow = this.board.nRow - 1;
            }
            // In input mode 1 with a path started, moving the cursor adds the new cell; moving
            // back onto the second-to-last cell removes the last one, and any other move that
            // cannot extend the path is reverted.
            if (this.maglet.inputMode == 1 && this.pathLength > 0) {
                if (!canExtend(this.cursorRow, this.cursorCol)) {
                    if (this.pathLength > 1 && this.pathCols[this.pathLength - 2] == this.cursorCol && this.pathRows[this.pathLength - 2] == this.cursorRow) {
                        undoStep();
                    } else {
                        this.cursorRow = prevRow;
                        this.cursorCol = prevCol;
                    }
                } else {
                    selectCell(this.cursorRow, this.cursorCol);
                }
            }
        }
        return true;
    }

    /**
     * Appends one cell to a manual path and updates the word status. The cell is also written into
     * slot 0 of pathSets, copying the previous slot 0, so the manual path stays in the same form
     * as a keyboard candidate.
     */
    public void selectCell(int row, int col) {
        char ch = Board.valueToChar(this.board.getValue(this.board.getBox(row, col)));
        this.typedWord.append(ch);
        if (this.pathLength > 0) {
            for (int i = 0; i < this.pathLength; i++) {
                this.pathSets[this.pathLength][0][i] = this.pathSets[this.pathLength - 1][0][i];
            }
        }
        this.pathSets[this.pathLength][0][this.pathLength] = (byte) ((row << 4) | col);
        this.pathSetCounts[this.pathLength] = 1;
        this.pathRows[this.pathLength] = row;
        this.pathCols[this.pathLength] = col;
        this.pathLength++;
        rebuildTyped();
        boolean matched = this.bonusWordMatched;
        long t0 = Maglet.currentTimeMillis();
        // The cheap matchChar step is used only when the previous status was valid or a prefix and
        // the previous path was not a bonus-word match; words with a '?' tile and all other cases
        // get a full matchWord.
        if (matchBonusWord()) {
            this.wordStatus = WORD_VALID;
        } else if (hasWildcard()) {
            this.wordStatus = this.dictionary.matchWord(this.typedWord.chars, 0, this.typedWord.length, 100);
        } else if (this.pathLength > 1 && !matched && (this.wordStatus == WORD_VALID || this.wordStatus == Dictionary.WORD_PREFIX)) {
            this.wordStatus = this.dictionary.matchChar(ch);
        } else {
            this.wordStatus = this.dictionary.matchWord(this.typedWord.chars, 0, this.typedWord.length, 100);
        }
        this.lookupMillis = (int) (Maglet.currentTimeMillis() - t0);
        updateWordScroll();
    }

    /**
     * Opens the menu unless it is already showing or another layer is on top. The goal item is
     * added only for level ids 0 to 6, the levels showLevelGoal has a message for, so the menu
     * holds four or five items.
     */
    public void openMenu() {
        if (this.maglet.is_layer_visible(this.maglet.menuWindow)) {
            return;
        }
        if (!this.maglet.is_layer_on_top(this)) {
            return;
        }
        this.maglet.menuWindow.closeOnConfirmOption = false;
        int mi = 0;
        this.menuItems[mi++] = 30;
        this.menuItems[mi++] = 31;
        // Remembered so window_confirm_option can replace the label in place when the input mode
        // changes.
        this.inputModeItemIndex = mi;
        this.menuItems[mi++] = inputModeLabelId();
        if (this.maglet.levelId >= 0 && this.maglet.levelId <= 6) {
            this.menuItems[mi++] = 78;
        }
        this.menuItems[mi++] = 26;
        this.maglet.menuWindow.setupOptions(this.menuItems, 0, mi, 30, 30, mi, true);
        this.maglet.menuWindow.pack(K.windowPackPolicy);
        this.maglet.menuWindow.open(this);
    }

    /**
     * Input modes 1 and 2 map to labels 47 and 48, and every other mode to 46; these are also the
     * option ids handled in window_confirm_option.
     */
    public int inputModeLabelId() {
        switch (this.maglet.inputMode) {
            case 1:
                return 47;
            case 2:
                return 48;
            default:
                return 46;
        }
    }

    /**
     * Returns whether the path spells the bonus word, where a '?' in typedWord matches any letter.
     * On a match the typed letters are replaced by the bonus word so wildcards show their letter,
     * and bonusWordMatched keeps the result for selectCell and key_down.
     */
    public boolean matchBonusWord() {
        boolean match = this.pathLength == this.board.bonusWord.length();
        if (match) {
            for (int i = 0; i < this.pathLength && match; i++) {
                match &= this.typedWord.chars[i] == '?' || this.typedWord.chars[i] == this.board.bonusWord.charAt(i);
            }
        }
        if (match) {
            for (int i = 0; i < this.pathLength; i++) {
                this.typedWord.chars[i] = this.board.bonusWord.charAt(i);
            }
        }
        this.bonusWordMatched = match;
        return match;
    }

    /**
     * Rebuilds typedWord from the board letters under the path, so any earlier bonus-word
     * substitution is undone.
     */
    public void rebuildTyped() {
        this.typedWord.clear();
        for (int i = 0; i < this.pathLength; i++) {
            this.typedWord.append(Board.valueToChar(this.board.getValue(this.board.getBox(this.pathRows[i], this.pathCols[i]))));
        }
    }

    /**
     * Returns true if any path cell holds the '?' value.
     */
    public boolean hasWildcard() {
        for (int i = 0; i < this.pathLength; i++) {
            if (Board.valueToChar(this.board.getValue(this.board.getBox(this.pathRows[i], this.pathCols[i]))) == '?') {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the path and typed word and leaves keyboard mode; pathSets is left as is because the
     * next search starts from length 0.
     */
    public void clearPath() {
        this.pathLength = 0;
        this.keyboardPath = false;
        this.typedWord.clear();
        updateWordScroll();
    }

    /**
     * Removes the last path cell, or clears the path when one cell or none is left. A keyboard
     * path shows the first candidate of the shorter length; a manual path is checked again and, in
     * input modes 0 and 1, the cursor returns to the new last cell.
     */
    public void undoStep() {
        if (this.pathLength <= 1) {
            clearPath();
            return;
        }
        this.pathLength--;
        if (this.keyboardPath) {
            showPath(0);
        } else {
            long t0 = Maglet.currentTimeMillis();
            rebuildTyped();
            if (matchBonusWord()) {
                this.wordStatus = WORD_VALID;
            } else {
                this.wordStatus = this.dictionary.matchWord(this.typedWord.chars, 0, this.typedWord.length, 100);
            }
            this.lookupMillis = (int) (Maglet.currentTimeMillis() - t0);
            if (this.maglet.inputMode == 1 || this.maglet.inputMode == 0) {
                this.cursorCol = this.pathCols[this.pathLength - 1];
                this.cursorRow = this.pathRows[this.pathLength - 1];
            }
        }
        updateWordScroll();
    }

    /**
     * Sets wordClipWidth to the bar width minus the status icon, one pixel gap and two caps, and
     * starts a scroll when the typed word is wider. Example: clip 100 and a word 130 wide scroll
     * from 0 to -30. The duration is 500 ms for each letter, including each added 'U', whose
     * running width ends past the clip.
     */
    public void updateWordScroll() {
        int capW = K.barMargin;
        int barW = this.maglet.get_width() - this.columnStripWidth;
        int rem = barW % capW;
        barW -= rem;
        int start = rem / 2;
        this.wordClipWidth = barW - (start + this.modeIconWidth + 1 + capW - start) - capW;
        int pos = 0;
        int lines = 0;
        for (int i = 0; i < this.typedWord.length; i++) {
            // Widths are measured on upper-case letters plus the font spacing, the same way
            // drawWordHud paints them.
            pos += this.wordFont.get_char_width(Character.toUpperCase(this.typedWord.chars[i])) + this.wordFont.data.spacer_x;
            if (pos > this.wordClipWidth) {
                lines++;
            }
            if (this.typedWord.chars[i] == 'q') {
                pos += this.wordFont.get_char_width('U') + this.wordFont.data.spacer_x;
                if (pos > this.wordClipWidth) {
                    lines++;
                }
            }
        }
        if (pos > this.wordClipWidth) {
            this.wordScroll.init(0, this.wordClipWidth - pos, 500 * lines);
        } else {
            this.wordScroll.init(0, 0, 1);
        }
    }

    public boolean onPath(int row, int col) {
        for (int i = 0; i < this.pathLength; i++) {
            if (this.pathRows[i] == row && this.pathCols[i] == col) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a cell can be added: the path is under 20 cells and the cell exists and is
     * not empty. The first cell may be locked; any later cell must be unlocked, touch the last
     * cell in one of the eight directions and not be on the path yet.
     */
    public boolean canExtend(int row, int col) {
        if (this.pathLength >= 20) {
            return false;
        }
        short tile = this.board.getBox(row, col);
        if (!this.board.exists(tile)) {
            return false;
        }
        if (this.board.isEmpty(tile)) {
            return false;
        }
        if (this.pathLength <= 0) {
            return true;
        }
        if (this.board.getLockLevel(tile) > 0) {
            return false;
        }
        int lastR = this.pathRows[this.pathLength - 1];
        int lastC = this.pathCols[this.pathLength - 1];
        int dr = Math.abs(lastR - row);
        int dc = Math.abs(lastC - col);
        if (dr > 1 || dc > 1) {
            return false;
        }
        for (int i = 0; i < this.pathLength; i++) {
            if (row == this.pathRows[i] && col == this.pathCols[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores a completed word while fewer than 30 are saved; later words are not recorded and
     * false is returned.
     */
    public boolean saveWord(char[] chars, int off, int count) {
        if (this.wordHistoryLength < 30) {
            this.wordHistory[this.wordHistoryLength].clear();
            this.wordHistory[this.wordHistoryLength].appendChars(chars, off, count);
            this.wordHistoryLength++;
            return true;
        }
        return false;
    }

    /**
     * Reacts to a window closing. After the end dialog, a higher freed count shows the unlock
     * message and win sound; otherwise the number of levels still needed is shown with the lose
     * sound, or the level list opens when that number is zero.
     */
    public void window_closed(Window menu) {
        this.maglet.repaintFullscreenBackbuffer = true;
        if (menu == this.endDialog) {
            if (this.rankAfter > this.rankBefore) {
                this.maglet.showMostRecentUnlockedFish = true;
                this.maglet.saveSettings();
                this.maglet.genericWindowBuffer.clear();
                this.maglet.strings.append_string(54, this.maglet.genericWindowBuffer);
                this.maglet.strings.append_string(K.fishNames[this.rankAfter - 1], this.maglet.genericWindowBuffer);
                this.maglet.systemWindow.setTitle(this.maglet.systemFont, null);
                this.maglet.showSystemMessage(this.maglet.genericWindowBuffer.chars, 0, this.maglet.genericWindowBuffer.length, this);
                playSound(this.soundWin);
            } else {
                int levelsLeft = this.maglet.score.getNumberOfLevelTillFreeingNextFish();
                if (levelsLeft != 0) {
                    this.maglet.genericWindowBuffer.clear();
                    this.maglet.strings.append_string(55, this.maglet.genericWindowBuffer);
                    this.maglet.genericWindowBuffer.append(levelsLeft);
                    this.maglet.genericWindowBuffer.append(" level");
                    // Adds the plural "s" unless exactly one level remains.
                    this.maglet.genericWindowBuffer.append(levelsLeft == 1 ? "" : "s");
                    this.maglet.systemWindow.setTitle(this.maglet.systemFont, null);
                    this.maglet.showSystemMessage(this.maglet.genericWindowBuffer.chars, 0, this.maglet.genericWindowBuffer.length, this);
                    playSound(this.soundLose);
                } else {
                    this.maglet.levelSelectWindow.open(this);
                }
            }
        }
        // When the message that follows the end dialog closes on a finished board, the level list
        // opens.
        if (menu == this.maglet.systemWindow && this.finished && isInteractive()) {
            this.maglet.levelSelectWindow.open(this);
        }
        if (menu == this.maglet.menuWindow) {
            // After the input mode was changed from the menu, message 61 is shown once the menu
            // closes, and only for input mode 1.
            if (this.pendingHint) {
                this.pendingHint = false;
                if (this.maglet.inputMode == 1) {
                    this.maglet.showSystemMessage(61, this, -1);
                }
            }
        } else if (this.pendingRefresh) {
            this.pendingRefresh = false;
            showLevelGoal();
        }
    }

    /**
     * Handles a confirmed menu option: 26 changes the root layer, 30 closes the menu, 31 closes it
     * and tries a shuffle, showing message 56 if refused, 46 to 48 cycle the input mode and 78
     * shows the level goal.
     */
    public void window_confirm_option(Window menu, int gameKey, int keyCode, int optionId) {
        if (menu == this.maglet.menuWindow) {
            switch (this.maglet.menuWindow.selectedOptionId) {
                case 26:
                    this.maglet.changeRootLayer(4);
                    break;
                case 30:
                    menu.close();
                    break;
                case 31:
                    menu.close();
                    if (!shuffle()) {
                        this.maglet.showSystemMessage(56, this, -1);
                    }
                    break;
                case 46:
                case 47:
                case 48:
                    this.pendingHint = true;
                    // Cycles the mode 0, 1, 2, 0; the label is updated in place and the menu stays
                    // open because closeOnConfirmOption is false.
                    this.maglet.inputMode = (this.maglet.inputMode + 1) % 3;
                    this.maglet.saveSettings();
                    this.menuItems[this.inputModeItemIndex] = inputModeLabelId();
                    this.maglet.menuWindow.updateSelectedOptionId();
                    this.maglet.menuWindow.pack(true);
                    this.maglet.repaintFullscreenBackbuffer = true;
                    // A path built in one input mode is dropped so the next mode starts clean.
                    clearPath();
                    break;
                case 78:
                    showLevelGoal();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Key 7 in the menu opens the help text for the highlighted option; options without an entry
     * here do nothing.
     */
    public void window_key_up(Window menu, int gameKey, int keyCode) {
        if (menu == this.maglet.menuWindow) {
            switch (gameKey) {
                case 7: {
                    int helpIdx = -1;
                    switch (this.maglet.menuWindow.selectedOptionId) {
                        case 26:
                            helpIdx = 9;
                            break;
                        case 30:
                            helpIdx = 4;
                            break;
                        case 31:
                            helpIdx = 2;
                            break;
                        case 32:
                            helpIdx = 3;
                            break;
                        case 46:
                            helpIdx = 8;
                            break;
                        case 47:
                            helpIdx = 6;
                            break;
                        case 48:
                            helpIdx = 7;
                            break;
                        case 78:
                            helpIdx = 24;
                            break;
                        default:
                            break;
                    }
                    if (helpIdx != -1) {
                        RalvidorStringBuffer buf = this.maglet.helpWindowBuffer;
                        buf.clear();
                        this.maglet.strings.append_string(helpIdx, buf);
                        this.maglet.helpWindow.setupMessage(this.maglet.systemFont, buf.chars, 0, buf.length);
                        this.maglet.helpWindow.open(this);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Called by the board for each destroyed cell. The cell is marked for the explosion, which
     * restarts its sequence, and only cells whose lock or stone was destroyed grow the dirty
     * rectangle. Example: a dirty cell at row 2, column 3 and a new one at row 4, column 1 give
     * rows 2 to 4 and columns 1 to 3.
     */
    public void onDestroy(Board puzzle, int row, int col, int wordLength, boolean fromBomb, boolean destroyLock, boolean destroyStone) {
        this.tileMarked[row][col] = true;
        this.explosionEffect.setSeq(K.explosionAnimId);
        this.explosionActive = true;
        if (destroyLock || destroyStone) {
            if (!this.dirty) {
                this.dirtyTop = row;
                this.dirtyBottom = row;
                this.dirtyLeft = col;
                this.dirtyRight = col;
            } else {
                if (this.dirtyTop > row) {
                    this.dirtyTop = row;
                }
                if (this.dirtyBottom < row) {
                    this.dirtyBottom = row;
                }
                if (this.dirtyLeft > col) {
                    this.dirtyLeft = col;
                }
                if (this.dirtyRight < col) {
                    this.dirtyRight = col;
                }
            }
            this.dirty = true;
        }
    }

    /**
     * Both swap and unswap animate the two letters crossing and play the swap sound.
     */
    public void onSwapLetter(Board puzzle, int row1, int col1, int row2, int col2) {
        swapTileSlots(row1, col1, row2, col2);
        playSound(this.soundSwap);
    }

    public void onUnSwapLetter(Board puzzle, int row1, int col1, int row2, int col2) {
        swapTileSlots(row1, col1, row2, col2);
        playSound(this.soundSwap);
    }

    /**
     * Sends each slide toward the other's destination over 600 ms and then exchanges them, so each
     * letter's slide sits at its new cell while it animates from its old place.
     */
    public void swapTileSlots(int row1, int col1, int row2, int col2) {
        Slide2D a = this.tiles[row1][col1];
        Slide2D b = this.tiles[row2][col2];
        int ax = a.getDestinationX();
        int ay = a.getDestinationY();
        a.init(a.getX(), a.getY(), b.getDestinationX(), b.getDestinationY(), 600);
        b.init(b.getX(), b.getY(), ax, ay, 600);
        this.tiles[row1][col1] = b;
        this.tiles[row2][col2] = a;
    }

    /**
     * Exchanges the slides without starting any animation.
     */
    public void swapTileRefs(int row1, int col1, int row2, int col2) {
        Slide2D a = this.tiles[row1][col1];
        Slide2D b = this.tiles[row2][col2];
        this.tiles[row1][col1] = b;
        this.tiles[row2][col2] = a;
    }

    /**
     * A new letter slides in from one tile above its cell over 300 ms.
     */
    public void onSpawn(Board puzzle, int row, int col) {
        int targetX = col * this.tileWidth;
        int targetY = row * this.tileHeight;
        this.tiles[row][col].init(targetX, targetY - this.tileHeight, targetX, targetY, 300);
    }

    /**
     * Animates the falling letter from where it is drawn now to its new cell over 300 ms, then
     * exchanges slides so the moving one belongs to the destination cell.
     */
    public void onFall(Board puzzle, int row1, int col1, int row2, int col2) {
        int targetX = col2 * this.tileWidth;
        int targetY = row2 * this.tileHeight;
        int startX = this.tiles[row1][col1].getX();
        int startY = this.tiles[row1][col1].getY();
        this.tiles[row1][col1].init(startX, startY, targetX, targetY, 300);
        swapTileRefs(row1, col1, row2, col2);
    }

    /**
     * Ending the level is handled on the next tick once the board is interactive.
     */
    public void onSolved(Board puzzle) {
        this.finished = true;
    }

    /**
     * Keeps the best results for the current level and mode: higher score, tiki and average, and
     * shorter time, where a stored time of 0 counts as none. In mode 1 the remaining time adds to
     * the score. The bonus-word flag is only set while it is not set yet. Scores go to slot 0 and
     * the resumable game in slot 1 is cleared.
     */
    public void saveRecords(Board puzzle) {
        this.rankBefore = this.maglet.score.getNumberOfFreedFishes();
        // Average word length times ten, as an integer: three words with 14 letters in total rate
        // 46.
        int rating = puzzle.completedWordLengthSum * 10 / puzzle.completedWordCount;
        long score = puzzle.getFinalScoreWithoutTimeBonus();
        if (this.maglet.gameMode == 1) {
            int remain = puzzle.timeAllowed - this.timeSpent;
            if (remain > 0) {
                score += puzzle.getTimeRemainingScore(remain);
            }
        }
        if (this.maglet.score.getScore(this.maglet.levelId, this.maglet.gameMode) < score) {
            this.maglet.score.setScore(this.maglet.levelId, this.maglet.gameMode, score);
        }
        if (this.maglet.score.getTiki(this.maglet.levelId, this.maglet.gameMode) < puzzle.tiki) {
            this.maglet.score.setTiki(this.maglet.levelId, this.maglet.gameMode, puzzle.tiki);
        }
        if (this.maglet.score.getAverage(this.maglet.levelId, this.maglet.gameMode) < rating) {
            this.maglet.score.setAverage(this.maglet.levelId, this.maglet.gameMode, rating);
        }
        if (this.maglet.score.getTime(this.maglet.levelId, this.maglet.gameMode) == 0L || this.maglet.score.getTime(this.maglet.levelId, this.maglet.gameMode) > this.timeSpent) {
            this.maglet.score.setTime(this.maglet.levelId, this.maglet.gameMode, this.timeSpent);
        }
        if (!this.maglet.score.foundBonusWord(this.maglet.levelId, this.maglet.gameMode)) {
            this.maglet.score.setFoundBonusWord(this.maglet.levelId, this.maglet.gameMode, this.foundBonusWord);
        }
        this.maglet.score.save(this.maglet.fileSystem, 0);
        clearState(this.maglet.fileSystem, 1);
        this.rankAfter = this.maglet.score.getNumberOfFreedFishes();
    }

    /**
     * Called when the board starts a level: resets the clock, history, bonus flag, cursor and
     * path, places every slide at its cell with no motion and clears the saved game. The shuffle
     * time of -60000 allows a shuffle straight away.
     */
    public void onNewBoard(Board puzzle) {
        this.wordHistoryLength = 0;
        this.foundBonusWord = false;
        this.timeSpent = 0;
        this.lastPenaltyTime = 0;
        this.finished = false;
        this.lastShuffleTime = -60000L;
        this.cursorCol = puzzle.nCol / 2;
        this.cursorRow = puzzle.nRow / 2;
        clearPath();
        animateScoreAndTiki();
        for (int r = 0; r < puzzle.nRow; r++) {
            for (int c = 0; c < puzzle.nCol; c++) {
                int tx = c * this.tileWidth;
                int ty = r * this.tileHeight;
                this.tiles[r][c].init(tx, ty, tx, ty, 1);
            }
        }
        this.explosionActive = false;
        clearState(this.maglet.fileSystem, 1);
        this.maglet.repaintFullscreenBackbuffer = true;
        if ((this.maglet.audioMode & 1) != 0) {
            this.maglet.loadAndPlayRandomBackgroundMusic();
        }
        showLevelGoal();
    }

    /**
     * Shows the goal message for levels 0 to 6; other level ids show nothing.
     */
    public void showLevelGoal() {
        switch (this.maglet.levelId) {
            case 0:
                this.maglet.showSystemMessage(91, this, 78);
                break;
            case 1:
                this.maglet.showSystemMessage(92, this, 78);
                break;
            case 2:
                this.maglet.showSystemMessage(93, this, 78);
                break;
            case 3:
                this.maglet.showSystemMessage(94, this, 78);
                break;
            case 4:
                this.maglet.showSystemMessage(95, this, 78);
                break;
            case 5:
                this.maglet.showSystemMessage(96, this, 78);
                break;
            case 6:
                this.maglet.showSystemMessage(97, this, 78);
                break;
            default:
                break;
        }
    }

    /**
     * The shown score counts up at 5 ms per point, capped at 3 seconds; a 400 point bonus takes
     * 2000 ms.
     */
    public void onAlterScore(Board puzzle, int newValue, int delta) {
        this.scoreAnim.init(this.scoreAnim.get(), newValue, Math.min(5 * Math.abs(delta), 3000));
    }

    /**
     * The gauge moves at 75 ms per unit, capped at 3 seconds, and any change restarts the mode 1
     * penalty wait in tick.
     */
    public void onAlterTiki(Board puzzle, int newValue, int delta) {
        this.tikiAnim.init(this.tikiAnim.get(), newValue, Math.min(75 * Math.abs(delta), 3000));
        this.lastPenaltyTime = this.timeSpent;
    }

    public boolean canAutoSave() {
        return !this.finished;
    }

    /**
     * Writes the game to the shared 2048-byte buffer and saves it in file slot index. The field
     * order must match loadState. The shuffle time is stored as the time since the last shuffle,
     * for example 40000 when timeSpent is 90000 and the last shuffle was at 50000. Returns false
     * on a stream or file error.
     */
    public boolean saveState(RalvidorFileIO file, int index) {
        RalvidorIO stream = RalvidorGame.maglet.io;
        stream.bind(this.maglet.saveBuffer, 0, 2048);
        stream.write_s32(this.cursorRow);
        stream.write_s32(this.cursorCol);
        stream.write_s32(this.maglet.levelId);
        stream.write_s32(this.wordHistoryLength);
        for (int i = 0; i < this.wordHistoryLength; i++) {
            stream.write_string_8(this.wordHistory[i].chars, 0, this.wordHistory[i].length);
        }
        stream.write_s8((byte) (this.foundBonusWord ? 1 : 0));
        stream.write_s32(this.timeSpent);
        stream.write_s32(this.lastPenaltyTime);
        stream.write_s32(this.maglet.gameMode);
        stream.write_s32((int) (this.timeSpent - this.lastShuffleTime));
        this.board.save(stream);
        if (stream.exception != null) {
            return false;
        }
        try {
            file.save(index, this.maglet.saveBuffer, 0, stream.pointer);
        } catch (IOException e) {
            return false;
        }
        return stream.exception == null;
    }

    /**
     * Saves an empty record, so a later loadState reads no header and fails; an IOException is
     * ignored.
     */
    public void clearState(RalvidorFileIO file, int index) {
        try {
            file.save(index, this.maglet.saveBuffer, 0, 0);
        } catch (IOException e) {
        }
    }

    /**
     * Reads fields in the order saveState writes them and returns false if the header or the board
     * fails to read. On success the score rules follow the restored mode, every slide is placed at
     * its cell, the path is cleared and falling restarts so the board settles before play.
     */
    public boolean loadState(RalvidorFileIO file, int index) {
        file.load(index, this.maglet.saveBuffer, 0);
        RalvidorIO stream = RalvidorGame.maglet.io;
        stream.bind(this.maglet.saveBuffer, 0, 2048);
        this.cursorRow = stream.read_s32();
        this.cursorCol = stream.read_s32();
        this.maglet.levelId = stream.read_s32();
        this.wordHistoryLength = stream.read_s32();
        if (stream.exception != null) {
            return false;
        }
        for (int i = 0; i < this.wordHistoryLength; i++) {
            this.wordHistory[i].length = stream.read_string_8(this.wordHistory[i].chars, 0);
        }
        this.foundBonusWord = stream.read_s8() != 0;
        this.timeSpent = stream.read_s32();
        this.lastPenaltyTime = stream.read_s32();
        this.maglet.gameMode = stream.read_s32();
        // Turns the stored difference back into a time: timeSpent 90000 and a stored 40000 give
        // 50000.
        this.lastShuffleTime = this.timeSpent - stream.read_s32();
        this.board.load(stream);
        if (stream.exception != null) {
            return false;
        }
        this.finished = false;
        setScoreRules(this.maglet.gameMode);
        for (int r = 0; r < this.board.nRow; r++) {
            for (int c = 0; c < this.board.nCol; c++) {
                int px = c * this.tileWidth;
                int py = r * this.tileHeight;
                this.tiles[r][c].init(px, py, px, py, 1);
            }
        }
        this.explosionActive = false;
        animateScoreAndTiki();
        clearPath();
        resetTicks();
        this.maglet.repaintFullscreenBackbuffer = true;
        return stream.exception == null;
    }

    /**
     * Starts both counters moving from their current shown value to the board's values, at 5 ms
     * per unit capped at 3 seconds.
     */
    public void animateScoreAndTiki() {
        this.scoreAnim.init(this.scoreAnim.get(), this.board.score, Math.min(5 * Math.abs(this.scoreAnim.get() - this.board.score), 3000));
        this.tikiAnim.init(this.tikiAnim.get(), this.board.tiki, Math.min(5 * Math.abs(this.tikiAnim.get() - this.board.tiki), 3000));
    }

    /**
     * Centres the board in the area left of the strip: width 240, strip 40, tile 20 and 8 columns
     * give (240 - 40 - 160) / 2 = 20.
     */
    public int offsetX() {
        return (this.maglet.get_width() - this.columnStripWidth - this.tileWidth * this.board.nCol) / 2;
    }

    /**
     * Centres the board vertically in the area above the bottom bar.
     */
    public int offsetY() {
        return (this.maglet.get_height() - this.barHeight - this.tileHeight * this.board.nRow) / 2;
    }

    /**
     * Plays a one-shot track only when the bit with value 2 of audioMode is set; the bit with
     * value 1 controls background music in show and onNewBoard.
     */
    public void playSound(int id) {
        if ((this.maglet.audioMode & 2) != 0) {
            this.maglet.playTrackOnce(id);
        }
    }
}
