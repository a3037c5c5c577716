package com.ralvidor.screens;

import com.ralvidor.AnimatedTile;
import com.ralvidor.Animator;
import com.ralvidor.BitmapFont;
import com.ralvidor.CharBuffer;
import com.ralvidor.Dictionary;
import com.ralvidor.GameConstants;
import com.ralvidor.LevelFile;
import com.ralvidor.RalvidorGame;
import com.ralvidor.MenuScreen;
import com.ralvidor.SaveSlot;
import com.ralvidor.effects.Effect;
import com.ralvidor.graphics.Graphics;
import com.ralvidor.graphics.Image;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.FontSource;
import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.Screen;

import java.io.IOException;

public class BoardScreen extends Screen {

    // ------------------------------------------------------------------
    // lifecycle step indices (handed to loadStep(int))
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
    private static final int STEP_HINT_ON = 19;
    private static final int STEP_HINT_OFF = 20;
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
    private static final int STEP_HINT_EFFECT = 35;
    private static final int STEP_HINT_TIMER = 36;
    private static final int STEP_SND_BONUS1 = 37;
    private static final int STEP_SND_BONUS2 = 38;
    private static final int STEP_SND_SWAP = 39;
    private static final int STEP_SND_WORD = 40;
    private static final int STEP_SND_LONG = 41;
    private static final int STEP_SND_SHORT = 42;
    private static final int STEP_SND_TIERS = 43;

    // ------------------------------------------------------------------
    // typed word status
    // ------------------------------------------------------------------
    private static final int WORD_VALID = 1;

    // ------------------------------------------------------------------
    // state + input
    // ------------------------------------------------------------------
    public Puzzle puzzle;
    public BitmapFont normalFont;
    public BitmapFont highlightFont;
    public BitmapFont wordFont;
    public BitmapFont percentFont;
    public Dictionary dictionary;
    public boolean pendingHint;
    public boolean pendingRefresh;
    public StatsScreen endDialog;
    public int[] menuItems;
    public int menuCount;
    // word picker ------------------------------------------------------
    public CharBuffer typedWord = new CharBuffer(20);
    public int wordStatus;
    public boolean wordMatched;
    public int lookupMillis;
    // timer ------------------------------------------------------------
    public boolean firstFrame = true;
    public boolean ticking = true;
    public boolean finished;
    public int tickInterval = 200;
    public int tickAccum;
    // path / cursor ----------------------------------------------------
    public int cursorRow = 0;
    public int cursorCol = 0;
    public int pathLength = 0;
    public int[] pathRows = new int[20];
    public int[] pathCols = new int[20];
    public byte[][][] pathSets;
    public int[] pathSetCounts;
    public int historyIndex;
    public boolean keyboardPath;
    // hints / effects --------------------------------------------------
    public int savedWordCount;
    public CharBuffer[] savedWords;
    public boolean hintUsed;
    public int elapsed;
    public long lastHintTime;
    public int lastPenaltyTime;
    public int rankBefore;
    public int rankAfter;
    // resources --------------------------------------------------------
    public Image overlayTileA;
    public Image overlayTileB;
    public Image tileA;
    public Image tileB;
    public Image tileC;
    public Image pathHorizontal;
    public Image pathVertical;
    public Image pathDiagUp;
    public Image pathDiagDown;
    public Image pathDot;
    public Image connectorHorizontal;
    public Image connectorVertical;
    public Image connectorDiagUp;
    public Image connectorDiagDown;
    public int tileWidth;
    public int tileHeight;
    // score-bar geometry (absolute x in canvas space)
    public int wordEndX;
    public Image barImage;
    public int barHeight;
    public Image hintIconOn;
    public int hintIconWidth;
    public Image hintIconOff;
    public Image modeIconA;
    public Image modeIconB;
    public Image modeIconC;
    public int modeIconWidth;
    public Image columnStrip;
    public int columnStripWidth;
    public Image panelTop;
    public Image bubbleA;
    public Image bubbleB;
    public Image bubbleC;
    public Image bubbleD;
    public Image percentSign;
    public Effect selectionEffect;
    public Effect hintEffect;
    public Animator scoreAnim;
    public Animator bonusAnim;
    public int wordClipWidth;
    public Animator wordScroll;
    public int dirtyTop;
    public int dirtyLeft;
    public int dirtyBottom;
    public int dirtyRight;
    public boolean dirty;
    public AnimatedTile[][] tiles;
    public boolean[][] tileMarked;
    public boolean hintActive;
    public int autoHintDelay;
    public int autoHintAccum;
    // sounds -----------------------------------------------------------
    public int soundBonus1;
    public int soundBonus2;
    public int soundSwap;
    public int soundWordOk;
    public int[] soundScores;
    public int soundWin;
    public int soundLose;

    public BoardScreen(RalvidorGame game) {
        super(game);
        backLabel = " Back";
        pauseLabel = "Pause ";
        this.dictionary = game.dictionary;
        this.savedWords = new CharBuffer[30];
        for (int i = 0; i < 30; i++) {
            this.savedWords[i] = new CharBuffer(20);
        }
        this.scoreAnim = new Animator();
        this.bonusAnim = new Animator();
        this.wordScroll = new Animator();
        this.tiles = new AnimatedTile[10][13];
        this.tileMarked = new boolean[10][13];
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 13; c++) {
                this.tiles[r][c] = new AnimatedTile();
                this.tileMarked[r][c] = false;
            }
        }
        this.pathSets = new byte[20][50][];
        this.pathSetCounts = new int[20];
        for (int len = 0; len < 20; len++) {
            for (int slot = 0; slot < 50; slot++) {
                this.pathSets[len][slot] = new byte[len + 1];
                this.pathSetCounts[len] = 0;
            }
        }
    }

    public void loadStep(int step) {
        switch (step) {
            case STEP_LOAD_BOARD:
                this.puzzle = new Puzzle();
                this.puzzle.load("/letterFrequency.bin");
                setScoreRules(this.game.mode);
                this.puzzle.owner = this;
                break;
            case STEP_MENU:
                this.game.menuScreen.setFont(this.game.defaultFont, 28);
                this.game.menuScreen.setTitle(this.game.defaultFont, null, 0, 0);
                this.game.menuScreen.setWindow(2, 500, 0, 0, true);
                this.game.dialog.setFont(this.game.defaultFont, null);
                this.game.dialog.show();
                this.menuItems = new int[6];
                break;
            case STEP_TILE_IMG:
                this.tileA = RalvidorGame.loadImage(GameConstants.tileImageId);
                this.tileWidth = this.tileA.getWidth();
                this.tileHeight = this.tileA.getHeight();
                break;
            case STEP_TILE_ALT_A:
                this.tileB = RalvidorGame.loadImage(GameConstants.tileAltImageA);
                break;
            case STEP_TILE_ALT_B:
                this.tileC = RalvidorGame.loadImage(GameConstants.tileAltImageB);
                break;
            case STEP_TILE_OVERLAY_A:
                this.overlayTileA = RalvidorGame.loadImage(GameConstants.overlayImage);
                break;
            case STEP_TILE_OVERLAY_B:
                this.overlayTileB = RalvidorGame.loadImage(GameConstants.overlayImageB);
                break;
            case STEP_NORMAL_FONT:
                if (GameConstants.normalFontId == GameConstants.defaultFontId) {
                    this.normalFont = this.game.defaultFont;
                } else {
                    FontSource src = new FontSource();
                    src.load(GameConstants.normalFontId);
                    this.normalFont = new BitmapFont(src);
                }
                break;
            case STEP_PATH_GAP:
                this.pathHorizontal = RalvidorGame.loadImage(GameConstants.pathHorizontalId);
                break;
            case STEP_PATH_V:
                this.pathVertical = RalvidorGame.loadImage(GameConstants.pathVerticalId);
                break;
            case STEP_PATH_DIAG_UP:
                this.pathDiagUp = RalvidorGame.loadImage(GameConstants.pathDiagUpId);
                break;
            case STEP_PATH_DIAG_DOWN:
                this.pathDiagDown = RalvidorGame.loadImage(GameConstants.pathDiagDownId);
                break;
            case STEP_PATH_DOT:
                this.pathDot = RalvidorGame.loadImage(GameConstants.pathDotId);
                break;
            case STEP_CONNECT_H:
                this.connectorHorizontal = RalvidorGame.loadImage(GameConstants.connectorHId);
                break;
            case STEP_CONNECT_V:
                this.connectorVertical = RalvidorGame.loadImage(GameConstants.connectorVId);
                break;
            case STEP_CONNECT_DIAG_UP:
                this.connectorDiagUp = RalvidorGame.loadImage(GameConstants.connectorDiagUpId);
                break;
            case STEP_CONNECT_DIAG_DOWN:
                this.connectorDiagDown = RalvidorGame.loadImage(GameConstants.connectorDiagDownId);
                break;
            case STEP_HIGHLIGHT_FONT: {
                FontSource src = new FontSource();
                src.load(GameConstants.highlightFontId);
                this.highlightFont = new BitmapFont(src);
                break;
            }
            case STEP_PANEL_BAR:
                this.barImage = RalvidorGame.loadImage(GameConstants.panelImageId);
                this.barHeight = this.barImage.getHeight();
                break;
            case STEP_HINT_ON:
                this.hintIconOn = RalvidorGame.loadImage(GameConstants.hintIconOnId);
                this.hintIconWidth = this.hintIconOn.getWidth();
                break;
            case STEP_HINT_OFF:
                this.hintIconOff = RalvidorGame.loadImage(GameConstants.hintIconOffId);
                break;
            case STEP_MODE_OK:
                this.modeIconA = RalvidorGame.loadImage(GameConstants.modeIconAId);
                this.modeIconWidth = this.modeIconA.getWidth();
                break;
            case STEP_MODE_IDLE:
                this.modeIconB = RalvidorGame.loadImage(GameConstants.modeIconBId);
                break;
            case STEP_MODE_DIM:
                this.modeIconC = RalvidorGame.loadImage(GameConstants.modeIconCId);
                break;
            case STEP_STRIP:
                this.columnStrip = RalvidorGame.loadImage(GameConstants.columnStripId);
                this.columnStripWidth = this.columnStrip.getWidth();
                break;
            case STEP_PANEL_BIG:
                this.panelTop = RalvidorGame.loadImage(GameConstants.panelTopId);
                break;
            case STEP_BUBBLE_A:
                this.bubbleA = RalvidorGame.loadImage(GameConstants.bubbleAId);
                break;
            case STEP_BUBBLE_PERCENT:
                this.percentSign = RalvidorGame.loadImage(GameConstants.percentSignId);
                break;
            case STEP_BUBBLE_B:
                this.bubbleB = RalvidorGame.loadImage(GameConstants.bubbleBId);
                break;
            case STEP_BUBBLE_C:
                if (GameConstants.bubbleCId == GameConstants.bubbleBId) {
                    this.bubbleC = this.bubbleB;
                } else {
                    this.bubbleC = RalvidorGame.loadImage(GameConstants.bubbleCId);
                }
                break;
            case STEP_BUBBLE_D:
                if (GameConstants.bubbleDId == GameConstants.bubbleCId) {
                    this.bubbleD = this.bubbleC;
                } else {
                    this.bubbleD = RalvidorGame.loadImage(GameConstants.bubbleDId);
                }
                break;
            case STEP_WORD_FONT:
                if (GameConstants.wordFontId == GameConstants.defaultFontId) {
                    this.wordFont = this.game.defaultFont;
                } else {
                    FontSource src = new FontSource();
                    src.load(GameConstants.wordFontId);
                    this.wordFont = new BitmapFont(src);
                }
                break;
            case STEP_PERCENT_FONT:
                if (GameConstants.percentFontId == GameConstants.defaultFontId) {
                    this.percentFont = this.game.defaultFont;
                } else {
                    FontSource src = new FontSource();
                    src.load(GameConstants.percentFontId);
                    this.percentFont = new BitmapFont(src);
                }
                break;
            case STEP_END_STATS_DIALOG:
                this.endDialog = new StatsScreen(this.game, this, this.wordFont);
                this.endDialog.reset();
                this.endDialog.setLayout(this.game.statsAnim, 2);
                this.endDialog.setLabels(GameConstants.statsLabelIdA, GameConstants.statsLabelIdB, GameConstants.statsLabelIdC);
                this.endDialog.setWindow(2, 500, 1, 0, true);
                break;
            case STEP_SELECTION_EFFECT:
                this.selectionEffect = new Effect(this.game.resources, GameConstants.effectImageId);
                this.selectionEffect.setAnimation(GameConstants.effectAnimId);
                break;
            case STEP_HINT_EFFECT:
                this.hintEffect = new Effect(this.game.resources, GameConstants.hintEffectImageId);
                this.hintEffect.setAnimation(GameConstants.hintEffectAnimId);
                break;
            case STEP_HINT_TIMER:
                this.autoHintDelay = 10000;
                this.autoHintAccum = 0;
                break;
            case STEP_SND_BONUS1:
                this.soundBonus1 = -1;
                if (GameConstants.soundBonus1 != null) {
                    this.soundBonus1 = this.game.loadSound(GameConstants.soundBonus1);
                }
                break;
            case STEP_SND_BONUS2:
                this.soundBonus2 = -1;
                if (GameConstants.soundBonus2 != null) {
                    this.soundBonus2 = this.game.loadSound(GameConstants.soundBonus2);
                }
                break;
            case STEP_SND_SWAP:
                this.soundSwap = -1;
                if (GameConstants.soundSwap != null) {
                    this.soundSwap = this.game.loadSound(GameConstants.soundSwap);
                }
                break;
            case STEP_SND_WORD:
                this.soundWordOk = -1;
                if (GameConstants.soundWordOk != null) {
                    this.soundWordOk = this.game.loadSound(GameConstants.soundWordOk);
                }
                break;
            case STEP_SND_LONG:
                this.soundWin = -1;
                if (GameConstants.soundWin != null) {
                    this.soundWin = this.game.loadSound(GameConstants.soundWin);
                }
                break;
            case STEP_SND_SHORT:
                this.soundLose = -1;
                if (GameConstants.soundLose != null) {
                    this.soundLose = this.game.loadSound(GameConstants.soundLose);
                }
                break;
            case STEP_SND_TIERS:
                this.soundScores = new int[GameConstants.soundScoreCount];
                this.soundScores[0] = -1;
                if (GameConstants.soundScores[0] != null) {
                    this.soundScores[0] = this.game.loadSound(GameConstants.soundScores[0]);
                }
                break;
            case STEP_SND_TIERS + 1:
                this.soundScores[1] = -1;
                if (GameConstants.soundScores[1] != null) {
                    this.soundScores[1] = this.game.loadSound(GameConstants.soundScores[1]);
                }
                break;
            case STEP_SND_TIERS + 2:
                this.soundScores[2] = -1;
                if (GameConstants.soundScores[2] != null) {
                    this.soundScores[2] = this.game.loadSound(GameConstants.soundScores[2]);
                }
                break;
            case STEP_SND_TIERS + 3:
                this.soundScores[3] = -1;
                if (GameConstants.soundScores[3] != null) {
                    this.soundScores[3] = this.game.loadSound(GameConstants.soundScores[3]);
                }
                break;
            case STEP_SND_TIERS + 4:
                this.soundScores[4] = -1;
                if (GameConstants.soundScores[4] != null) {
                    this.soundScores[4] = this.game.loadSound(GameConstants.soundScores[4]);
                }
                break;
            case STEP_SND_TIERS + 5:
                this.soundScores[5] = -1;
                if (GameConstants.soundScores[5] != null) {
                    this.soundScores[5] = this.game.loadSound(GameConstants.soundScores[5]);
                }
                break;
            default:
                break;
        }
    }

    public int getStateCount() {
        return 49;
    }

    public void destroy() {
        this.hintEffect.destroy();
        this.hintEffect = null;
        this.selectionEffect.destroy();
        this.selectionEffect = null;
        this.game.releaseAll();
        this.game.releaseSound(this.soundSwap);
        this.game.releaseSound(this.soundWordOk);
        this.game.releaseSound(this.soundWin);
        this.game.releaseSound(this.soundLose);
        this.game.releaseSound(this.soundBonus1);
        this.game.releaseSound(this.soundBonus2);
        for (int i = 0; i < GameConstants.soundScoreCount; i++) {
            this.game.releaseSound(this.soundScores[i]);
        }
    }

    public void setScoreRules(int mode) {
        this.game.mode = mode;
        switch (mode) {
            case 0:
                this.puzzle.loadScoreRules("/relaxed.scorerules");
                break;
            case 1:
                this.puzzle.loadScoreRules("/timed.scorerules");
                break;
            default:
                break;
        }
    }

    public void loadSavedLevel() {
        switch (this.game.state) {
            case 1:
                if (loadState(this.game.saveSlot, 1) && (this.game.flags & 1) != 0) {
                    this.game.autoSave();
                }
                break;
            default:
                this.puzzle.load(Maglet.resolve(GameConstants.levelPath(this.game.levelId, this.game.mode)));
                break;
        }
    }

    public boolean canPause() {
        return true;
    }

    public boolean onBackPressed() {
        openMenu();
        return true;
    }

    public void paintBackground(Graphics g) {
        drawTiles(g);
        drawScoreBar(g);
        drawBackground(g);
        this.dirty = false;
    }

    public void paint(Graphics g) {
        ((Maglet) this.game).tick();
        ((Maglet) this.game).lastFrameTime = System.currentTimeMillis();
        ((LayeredMaglet) this.game).getViewWidth();
        ((LayeredMaglet) this.game).getViewHeight();
        if (this.dirty) {
            // repaint only the changed tile region of the background layer
            Graphics bgOff = ((LayeredMaglet) this.game).canvas;
            RalvidorGame.saveClip(bgOff);
            int offX = offsetX();
            int offY = offsetY();
            int dx = this.dirtyLeft * this.tileWidth - 1 + offX;
            int dy = this.dirtyTop * this.tileHeight - 1 + offY;
            bgOff.setClip(dx, dy, (this.dirtyRight + 1) * this.tileWidth + offX - dx + 1, (this.dirtyBottom + 1) * this.tileHeight + offY - dy + 1);
            this.game.drawFrame(bgOff);
            drawTiles(bgOff);
            drawScoreBar(bgOff);
            drawBackground(bgOff);
            RalvidorGame.restoreClip(bgOff);
            this.dirty = false;
        }
        if (this.puzzle.hasBonus) {
            drawBonusPanel(g);
        }
        drawLetters(g);
        drawWordHud(g);
        drawHints(g);
    }

    public void drawTiles(Graphics g) {
        Image tileImg;
        Image overlay;
        int offX = offsetX();
        int offY = offsetY();
        for (int row = 0; row < this.puzzle.rows; row++) {
            for (int col = 0; col < this.puzzle.cols; col++) {
                int tx = col * this.tileWidth;
                int ty = row * this.tileHeight;
                if (this.puzzle.hasTile(row, col)) {
                    short tile = this.puzzle.tileAt(row, col);
                    switch (this.puzzle.tileType(tile)) {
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
                    switch (this.puzzle.tileGroup(tile)) {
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
                        overlay.draw(g, offX + tx - 1, offY + ty - 1);
                    }
                }
            }
        }
    }

    public void drawScoreBar(Graphics g) {
        CharBuffer label = CharBuffer.shared;
        int screenW = ((LayeredMaglet) this.game).getViewWidth();
        int screenH = ((LayeredMaglet) this.game).getViewHeight();
        int barW = screenW - this.columnStripWidth;
        int barH = this.barHeight;
        int capW = GameConstants.barMargin;
        int rem = barW % capW;
        barW -= rem;
        int start = rem / 2;
        int top = screenH - barH;
        int srcLeft = 0;
        int srcRight = this.barImage.getWidth() - capW;
        int srcMiddle = srcLeft + capW;
        int srcSpan = this.barImage.getWidth() / capW - 3;
        this.barImage.drawRegion(g, start, top, capW, barH, srcLeft, 0);
        this.barImage.drawRegion(g, start + barW - capW, top, capW, barH, srcRight, 0);
        int cellIdx = 0;
        for (int cellX = capW; cellX < barW - capW; cellX += capW) {
            this.barImage.drawRegion(g, start + cellX, top, capW, barH, srcMiddle + cellIdx * capW, 0);
            cellIdx = (cellIdx + 1) % srcSpan;
        }
        if (this.puzzle.answer != null && this.puzzle.answer.length() > 0) {
            int textY = top + GameConstants.wordTextOffsetY;
            Image icon = this.hintUsed ? this.hintIconOn : this.hintIconOff;
            int iconW = icon.getWidth();
            int txtX = start + iconW + 1 + capW;
            label.clear();
            label.setText(this.puzzle.answer);
            for (int i = 0; i < label.length; i++) {
                label.chars[i] = Character.toUpperCase(label.chars[i]);
            }
            int txW = this.wordFont.drawText(g, label.chars, 0, label.length, txtX, textY);
            this.wordEndX = txtX + txW;
            if (txW % capW != 0) {
                this.wordEndX += capW - txW % capW;
            }
            this.barImage.drawRegion(g, this.wordEndX, top, capW, barH, srcRight - capW, 0);
        }
    }

    public void drawBackground(Graphics g) {
        int screenW = ((LayeredMaglet) this.game).getViewWidth();
        int screenH = ((LayeredMaglet) this.game).getViewHeight();
        int strX = screenW - this.columnStripWidth;
        for (int row = 0; row < screenH; row += this.columnStrip.getHeight()) {
            this.columnStrip.draw(g, strX, row);
        }
    }

    public void drawLetters(Graphics g) {
        int offX = offsetX();
        int offY = offsetY();
        if (this.puzzle.hasSelection) {
            selectPath(this.puzzle.selRow1, this.puzzle.selCol1, this.puzzle.selRow2, this.puzzle.selCol2).draw(g, offX + Math.min(this.puzzle.selCol1, this.puzzle.selCol2) * this.tileWidth, offY + Math.min(this.puzzle.selRow1, this.puzzle.selRow2) * this.tileHeight);
        }
        for (int i = 0; i < this.pathLength; i++) {
            int px = this.pathCols[i] * this.tileWidth;
            int py = this.pathRows[i] * this.tileHeight;
            this.pathDot.draw(g, offX + px, offY + py);
        }
        for (int i = 0; i < this.pathLength - 1; i++) {
            Image line = connectorTile(this.pathRows[i], this.pathCols[i], this.pathRows[i + 1], this.pathCols[i + 1]);
            int junctionX = (this.pathCols[i] + this.pathCols[i + 1]) * this.tileWidth / 2 + this.tileWidth / 2 - 1;
            int junctionY = (this.pathRows[i] + this.pathRows[i + 1]) * this.tileHeight / 2 + this.tileHeight / 2 - 1;
            line.draw(g, offX + junctionX - line.getWidth() / 2, offY + junctionY - line.getHeight() / 2);
        }
        for (int row = 0; row < this.puzzle.rows; row++) {
            for (int col = 0; col < this.puzzle.cols; col++) {
                if (this.puzzle.hasTile(row, col)) {
                    short tile = this.puzzle.tileAt(row, col);
                    int letter = this.puzzle.letterOf(tile);
                    if (letter != 0) {
                        char c = Puzzle.charOf(letter);
                        if (c == '?') {
                            c = Puzzle.charFromIndex(this.puzzle.wildcardIndex(letter));
                        }
                        BitmapFont f = onPath(row, col) ? this.highlightFont : this.normalFont;
                        if (c == 'q') {
                            c = '|';
                        }
                        f.drawChar(g, c, offX + this.tiles[row][col].getX() + (this.tileWidth - 1 - this.normalFont.charWidth(c)) / 2,
                                offY + this.tiles[row][col].getY() + (this.tileHeight - 1 - this.normalFont.lineHeight) / 2);
                    }
                }
            }
        }
        this.selectionEffect.draw(g, offX + this.cursorCol * this.tileWidth, offY + this.cursorRow * this.tileHeight);
    }

    public void drawHints(Graphics g) {
        if (this.hintActive) {
            int offX = offsetX();
            int offY = offsetY();
            int hx = this.tileWidth / 2;
            int hy = this.tileHeight / 2;
            for (int row = 0; row < this.puzzle.rows; row++) {
                for (int col = 0; col < this.puzzle.cols; col++) {
                    if (this.tileMarked[row][col]) {
                        this.hintEffect.draw(g, offX + this.tiles[row][col].getX() + hx, offY + this.tiles[row][col].getY() + hy);
                    }
                }
            }
        }
    }

    public void drawBonusPanel(Graphics g) {
        CharBuffer label = CharBuffer.shared;
        int screenW = ((LayeredMaglet) this.game).getViewWidth();
        int screenH = ((LayeredMaglet) this.game).getViewHeight();
        int stripW = this.columnStripWidth;
        int bottom = screenH;
        int stripX = screenW - stripW;
        int textH = this.percentFont.ascent;
        int iconH = this.percentSign.getHeight();
        int rowH = Math.max(textH, iconH);
        int padTop = -((rowH - textH) % 2);
        int panelW = this.panelTop.getWidth();
        int panelX = stripX + (stripW - panelW) / 2;
        int panelY = bottom - this.panelTop.getHeight();
        int fillRange = panelY - rowH;
        int pct = this.scoreAnim.value();
        int fillTop = rowH + fillRange - Math.min(pct, 100) * fillRange / 100;
        Image seg = this.bubbleA;
        int by = fillTop;
        while (by < bottom) {
            seg.draw(g, panelX + (panelW - seg.getWidth()) / 2, by);
            by += seg.getHeight();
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
        label.appendInt(pct);
        label.append('%');
        int textW = this.percentFont.measure(label.chars, 0, label.length);
        int textY = Math.min(fillTop, panelY);
        this.percentSign.draw(g, stripX + (stripW - this.percentSign.getWidth()) / 2, textY - rowH + (rowH - iconH) / 2);
        this.percentFont.drawText(g, label.chars, 0, label.length, stripX + (stripW - textW) / 2, textY - rowH + (rowH - textH) / 2 + padTop);
        if (this.game.mode == 1) {
            int remain = this.puzzle.timeLimit - this.elapsed;
            if (remain > 0) {
                this.percentSign.draw(g, stripX + (stripW - this.percentSign.getWidth()) / 2, panelY + GameConstants.bonusTextOffsetY);
                label.clear();
                this.game.appendNumber(remain, label);
                int timeW = this.percentFont.measure(label.chars, 0, label.length);
                this.percentFont.drawText(g, label.chars, 0, label.length, stripX + (stripW - timeW) / 2, panelY + GameConstants.bonusTextOffsetY + (rowH - textH) / 2 + padTop);
            }
        }
    }

    public void drawWordHud(Graphics g) {
        CharBuffer label = CharBuffer.shared;
        int screenW = ((LayeredMaglet) this.game).getViewWidth();
        int screenH = ((LayeredMaglet) this.game).getViewHeight();
        int barW = screenW - this.columnStripWidth;
        int barH = this.barHeight;
        int capW = GameConstants.barMargin;
        int rem = barW % capW;
        barW -= rem;
        int start = rem / 2;
        int top = screenH - barH;
        int ascent = this.wordFont.ascent;
        if (this.puzzle.answer != null && this.puzzle.answer.length() > 0) {
            int iconY = top + GameConstants.wordTextOffsetY;
            int iconX = start + capW;
            Image icon = this.hintUsed ? this.hintIconOn : this.hintIconOff;
            icon.draw(g, iconX, iconY + (ascent - icon.getHeight()) / 2);
        }
        int bonusVal = this.bonusAnim.value();
        label.clear();
        label.appendInt(bonusVal);
        int bonusX = start + barW - capW - this.wordFont.measure(label.chars, 0, label.length);
        int baseY = top + GameConstants.wordTextOffsetY;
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
            label.appendInt(whole);
            label.append('.');
            label.appendInt(frac);
            label.append(suffix);
            bonusX = start + barW - capW - this.wordFont.measure(label.chars, 0, label.length);
            if (bonusX < this.wordEndX + capW) {
                label.clear();
                label.appendInt(whole);
                label.append(suffix);
                bonusX = start + barW - capW - this.wordFont.measure(label.chars, 0, label.length);
            }
        }
        this.wordFont.drawText(g, label.chars, 0, label.length, bonusX, baseY);
        int modeY = top + GameConstants.hintBarOffsetY;
        int modeX = start + capW;
        Image mode;
        if (this.typedWord.length > 2) {
            switch (this.wordStatus) {
                case 0:
                    mode = this.modeIconB;
                    break;
                case 1:
                    mode = this.modeIconA;
                    break;
                case 2:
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
        RalvidorGame.saveClip(g);
        g.clipRect(wordX, modeY, this.wordClipWidth, this.wordFont.lineHeight);
        int cursor = wordX + this.wordScroll.value();
        for (int i = 0; i < this.typedWord.length; i++) {
            cursor += this.wordFont.drawChar(g, Character.toUpperCase(this.typedWord.chars[i]), cursor, modeY);
            if (this.typedWord.chars[i] == 'q') {
                cursor += this.wordFont.drawChar(g, 'U', cursor, modeY);
            }
        }
        RalvidorGame.restoreClip(g);
    }

    public Image selectPath(int a1, int a2, int b1, int b2) {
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

    public Image connectorTile(int a1, int a2, int b1, int b2) {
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

    public boolean update(int delta) {
        if (this.firstFrame) {
            this.firstFrame = false;
            return true;
        }
        boolean activeA = this.game.advance(delta);
        if (!((LayeredMaglet) this.game).isActive(this)) {
            return activeA;
        }
        if (!this.finished && isInteractive() && ((LayeredMaglet) this.game).isActive(this)) {
            if (!RalvidorGame.timerPaused) {
                this.elapsed += ((LayeredMaglet) this.game).frameDelta;
            }
            if (this.elapsed > this.puzzle.timeLimit && this.game.mode == 1) {
                this.finished = true;
                this.game.saveSlot.touch(1);
            }
            if (this.game.mode == 1 && this.elapsed > this.lastPenaltyTime + 18000 && this.puzzle.penaltyPoints > 0) {
                int old = this.puzzle.penaltyPoints;
                this.puzzle.penaltyPoints = 0;
                addPenaltyScore(this.puzzle, this.puzzle.penaltyPoints, -old);
            } else {
                this.autoHintAccum += delta;
                if (this.autoHintAccum > this.autoHintDelay && canAutoHint()) {
                    this.autoHintAccum = 0;
                    saveState(this.game.saveSlot, 1);
                }
            }
        }
        if (this.finished && isInteractive() && ((LayeredMaglet) this.game).isActive(this)) {
            if (this.elapsed > this.puzzle.timeLimit && this.game.mode == 1) {
                this.endDialog.setMessage(this.wordFont, 79);
            } else {
                this.endDialog.setMessage(this.wordFont, 80);
            }
            this.endDialog.update(this);
            return true;
        }
        this.selectionEffect.update(delta);
        if (this.hintActive) {
            this.hintActive = !this.hintEffect.isDone();
            if (!this.hintActive) {
                for (int r = 0; r < this.puzzle.rows; r++) {
                    for (int c = 0; c < this.puzzle.cols; c++) {
                        this.tileMarked[r][c] = false;
                    }
                }
            }
            this.hintEffect.update(delta);
        }
        this.scoreAnim.update(delta);
        this.bonusAnim.update(delta);
        if (this.wordScroll.isDone()) {
            this.wordScroll.finish();
        } else {
            this.wordScroll.update(delta);
        }
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 13; c++) {
                this.tiles[r][c].update(delta);
            }
        }
        if (!this.ticking) {
            if (this.wordStatus == 3) {
                long t0 = Maglet.currentTimeMillis();
                if (hasWildcard()) {
                    rebuildTyped();
                }
                this.wordStatus = this.dictionary.matchPrefix(this.typedWord.chars, 0, this.typedWord.length, 100);
                this.lookupMillis = (int) (Maglet.currentTimeMillis() - t0);
                return this.wordStatus != 3;
            }
            return true;
        }
        this.tickAccum += delta;
        while (this.tickAccum >= this.tickInterval) {
            this.tickAccum -= this.tickInterval;
            this.ticking = this.puzzle.tick();
        }
        return true;
    }

    public void resetTicks() {
        this.ticking = true;
        this.tickAccum = 0;
    }

    public boolean isInteractive() {
        return !this.ticking && !this.hintActive;
    }

    public boolean useHint() {
        if (this.elapsed - 60000 < this.lastHintTime && !RalvidorGame.allowRetry) {
            return false;
        }
        if (this.game.mode == 1) {
            if (this.elapsed + 30000 > this.puzzle.timeLimit - 30000) {
                return false;
            }
            this.elapsed += 30000;
        }
        this.lastHintTime = this.elapsed;
        clearPath();
        this.puzzle.resetBoard(true);
        resetTicks();
        return true;
    }

    public boolean searchWords(char[] chars, int off, int count) {
        boolean grew = false;
        // each path step is packed as (row << 4) | col
        if (this.pathLength == 0) {
            this.pathSetCounts[this.pathLength] = 0;
            for (int r = 0; r < this.puzzle.rows; r++) {
                for (int c = 0; c < this.puzzle.cols; c++) {
                    char t = Puzzle.charOf(this.puzzle.letterOf(this.puzzle.tileAt(r, c)));
                    boolean match = false;
                    for (int i = 0; i < count; i++) {
                        match |= t == chars[i];
                    }
                    match |= t == '?';
                    if (match) {
                        int idx = this.pathSetCounts[this.pathLength];
                        if (idx < 50) {
                            this.pathSets[this.pathLength][idx][this.pathLength] = (byte) ((r << 4) | c);
                            this.pathSetCounts[this.pathLength]++;
                            grew = true;
                        }
                    }
                }
            }
        } else {
            if (this.pathLength >= 20) {
                return false;
            }
            this.pathSetCounts[this.pathLength] = 0;
            for (int i = 0; i < this.pathSetCounts[this.pathLength - 1]; i++) {
                byte pathByte = this.pathSets[this.pathLength - 1][i][this.pathLength - 1];
                int r = pathByte >>> 4;
                int c = pathByte & 0xF;
                for (int dr = -1; dr < 2; dr++) {
                    for (int dc = -1; dc < 2; dc++) {
                        if (dr != 0 || dc != 0) {
                            short tile = this.puzzle.tileAt(r + dr, c + dc);
                            char t = Puzzle.charOf(this.puzzle.letterOf(tile));
                            boolean match = false;
                            for (int j = 0; j < count; j++) {
                                match |= t == chars[j];
                            }
                            match |= t == '?';
                            if (match) {
                                boolean reused = false;
                                for (int k = 0; k < this.pathLength - 1 && !reused; k++) {
                                    byte prev = this.pathSets[this.pathLength - 1][i][k];
                                    reused = (prev >>> 4) == r + dr && (prev & 0xF) == c + dc;
                                }
                                if (!reused && this.puzzle.tileGroup(tile) == 0) {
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
            this.pathRows[i] = this.pathSets[this.pathLength - 1][idx][i] >>> 4;
            this.pathCols[i] = this.pathSets[this.pathLength - 1][idx][i] & 0xF;
        }
        this.cursorCol = this.pathCols[this.pathLength - 1];
        this.cursorRow = this.pathRows[this.pathLength - 1];
        long t0 = Maglet.currentTimeMillis();
        rebuildTyped();
        this.wordStatus = wordComplete() ? WORD_VALID : this.dictionary.matchWord(this.typedWord.chars, 0, this.typedWord.length, 100);
        this.lookupMillis = (int) (Maglet.currentTimeMillis() - t0);
        this.historyIndex = idx;
    }

    public boolean handleKey(int key, int mods) {
        switch (key) {
            case 1:
                if (!this.ticking && this.puzzle.hasSelection && this.pathLength == 0) {
                    this.puzzle.advance();
                } else if (this.pathLength > 0) {
                    undoStep();
                }
                return true;
            case 7:
                if (canAutoHint()) {
                    saveState(this.game.saveSlot, 1);
                }
                openMenu();
                return true;
            default:
                return false;
        }
    }

    public boolean handleInput(int key, int repeat) {
        if (this.game.inputMode == 2) {
            char[] chars = CharBuffer.shared.chars;
            int n = RalvidorGame.keyToChars(repeat, chars, false);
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
                if (key != 6 || !isInteractive()) {
                    return false;
                }
                if (!onPath(this.cursorRow, this.cursorCol)) {
                    if (!canExtend(this.cursorRow, this.cursorCol)) {
                        if (!this.puzzle.isLocked(this.puzzle.tileAt(this.cursorRow, this.cursorCol))) {
                            clearPath();
                        }
                    } else {
                        selectCell(this.cursorRow, this.cursorCol);
                    }
                } else {
                    if (this.pathLength > 1) {
                        if (this.pathLength == 2) {
                            if (this.puzzle.tileGroup(this.puzzle.tileAt(this.pathRows[0], this.pathCols[0])) == 0) {
                                this.puzzle.swapTiles(this.pathRows[0], this.pathCols[0], this.pathRows[1], this.pathCols[1]);
                            }
                        } else if (this.pathLength >= 2 && (this.wordStatus == 1 || RalvidorGame.allowAnyWord)) {
                            saveWord(this.typedWord.chars, 0, this.typedWord.length);
                            this.puzzle.commitPath(this.pathRows, this.pathCols, 0, this.pathLength, this.game.mode);
                            if (this.puzzle.wordSoundIndex > 0) {
                                playSound(this.soundScores[this.puzzle.wordSoundIndex - 1]);
                            } else if (this.puzzle.wordKind == 1) {
                                playSound(this.soundBonus1);
                            } else if (this.puzzle.wordKind == 2) {
                                playSound(this.soundBonus2);
                            } else {
                                playSound(this.soundWordOk);
                            }
                            if (this.wordMatched) {
                                this.puzzle.bonusPoints += 400;
                                this.hintUsed = true;
                                addBonus(this.puzzle, this.puzzle.bonusPoints, 400);
                                this.puzzle.setKind(this.pathRows[this.pathLength - 1], this.pathCols[this.pathLength - 1], this.puzzle.scoreFor(Math.max(6, this.pathLength)));
                            }
                            resetTicks();
                        }
                    }
                    clearPath();
                }
                return true;
        }
        if (this.keyboardPath) {
            if (key == 5 || key == 2) {
                showPath(this.historyIndex - 1);
            }
            if (key == 4 || key == 3) {
                showPath(this.historyIndex + 1);
            }
        } else {
            int prevRow = this.cursorRow;
            int prevCol = this.cursorCol;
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
            if (this.cursorCol >= this.puzzle.cols) {
                this.cursorCol = this.puzzle.cols - 1;
            }
            if (this.cursorRow < 0) {
                this.cursorRow = 0;
            }
            if (this.cursorRow >= this.puzzle.rows) {
                this.cursorRow = this.puzzle.rows - 1;
            }
            if (this.game.inputMode == 1 && this.pathLength > 0) {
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

    public void selectCell(int row, int col) {
        char ch = Puzzle.charOf(this.puzzle.letterOf(this.puzzle.tileAt(row, col)));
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
        long t0 = Maglet.currentTimeMillis();
        if (wordComplete()) {
            this.wordStatus = WORD_VALID;
        } else if (hasWildcard()) {
            this.wordStatus = this.dictionary.matchWord(this.typedWord.chars, 0, this.typedWord.length, 100);
        } else if (this.pathLength > 1 && !this.wordMatched && (this.wordStatus == 1 || this.wordStatus == 2)) {
            this.wordStatus = this.dictionary.matchChar(ch);
        } else {
            this.wordStatus = this.dictionary.matchWord(this.typedWord.chars, 0, this.typedWord.length, 100);
        }
        this.lookupMillis = (int) (Maglet.currentTimeMillis() - t0);
        updateScrollBar();
    }

    public void openMenu() {
        if (((LayeredMaglet) this.game).isBlocked(this.game.menuScreen)) {
            return;
        }
        if (!((LayeredMaglet) this.game).isActive(this)) {
            return;
        }
        this.game.menuScreen.keepOpen = false;
        int mi = 0;
        this.menuItems[mi++] = 30;
        if (this.puzzle.hasUndo) {
            this.menuItems[mi++] = 31;
        }
        this.menuCount = mi;
        this.menuItems[mi++] = inputModeIcon();
        if (this.game.levelId >= 0 && this.game.levelId <= 6) {
            this.menuItems[mi++] = 78;
        }
        this.menuItems[mi++] = 26;
        this.game.menuScreen.setWindow(this.menuItems, 0, mi, 30, 30, mi, true);
        this.game.menuScreen.setTitle(GameConstants.menuTitleId);
        this.game.menuScreen.show(this);
    }

    public int inputModeIcon() {
        switch (this.game.inputMode) {
            case 1:
                return 47;
            case 2:
                return 48;
            default:
                return 46;
        }
    }

    public boolean wordComplete() {
        boolean match = this.pathLength == this.puzzle.answer.length();
        if (match) {
            for (int i = 0; i < this.pathLength && match; i++) {
                match &= this.typedWord.chars[i] == '?' || this.typedWord.chars[i] == this.puzzle.answer.charAt(i);
            }
        }
        if (match) {
            for (int i = 0; i < this.pathLength; i++) {
                this.typedWord.chars[i] = this.puzzle.answer.charAt(i);
            }
        }
        this.wordMatched = match;
        return match;
    }

    public void rebuildTyped() {
        this.typedWord.clear();
        for (int i = 0; i < this.pathLength; i++) {
            this.typedWord.append(Puzzle.charOf(this.puzzle.letterOf(this.puzzle.tileAt(this.pathRows[i], this.pathCols[i]))));
        }
    }

    public boolean hasWildcard() {
        for (int i = 0; i < this.pathLength; i++) {
            if (Puzzle.charOf(this.puzzle.letterOf(this.puzzle.tileAt(this.pathRows[i], this.pathCols[i]))) == '?') {
                return true;
            }
        }
        return false;
    }

    public void clearPath() {
        this.pathLength = 0;
        this.keyboardPath = false;
        this.typedWord.clear();
        updateScrollBar();
    }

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
            if (wordComplete()) {
                this.wordStatus = WORD_VALID;
            } else {
                this.wordStatus = this.dictionary.matchWord(this.typedWord.chars, 0, this.typedWord.length, 100);
            }
            this.lookupMillis = (int) (Maglet.currentTimeMillis() - t0);
            if (this.game.inputMode == 1 || this.game.inputMode == 0) {
                this.cursorCol = this.pathCols[this.pathLength - 1];
                this.cursorRow = this.pathRows[this.pathLength - 1];
            }
        }
        updateScrollBar();
    }

    public void updateScrollBar() {
        int capW = GameConstants.barMargin;
        int barW = ((LayeredMaglet) this.game).getViewWidth() - this.columnStripWidth;
        int rem = barW % capW;
        barW -= rem;
        int start = rem / 2;
        this.wordClipWidth = barW - (start + this.modeIconWidth + 1 + capW - start) - capW;
        int pos = 0;
        int lines = 0;
        for (int i = 0; i < this.typedWord.length; i++) {
            pos += this.wordFont.charWidth(Character.toUpperCase(this.typedWord.chars[i])) + this.wordFont.metrics.gap;
            if (pos > this.wordClipWidth) {
                lines++;
            }
            if (this.typedWord.chars[i] == 'q') {
                pos += this.wordFont.charWidth('U') + this.wordFont.metrics.gap;
                if (pos > this.wordClipWidth) {
                    lines++;
                }
            }
        }
        if (pos > this.wordClipWidth) {
            this.wordScroll.start(0, this.wordClipWidth - pos, 500 * lines);
        } else {
            this.wordScroll.start(0, 0, 1);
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

    public boolean canExtend(int row, int col) {
        if (this.pathLength >= 20) {
            return false;
        }
        short tile = this.puzzle.tileAt(row, col);
        if (!this.puzzle.isSelectable(tile)) {
            return false;
        }
        if (this.puzzle.isLocked(tile)) {
            return false;
        }
        if (this.pathLength <= 0) {
            return true;
        }
        if (this.puzzle.tileGroup(tile) > 0) {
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

    public boolean saveWord(char[] chars, int off, int count) {
        if (this.savedWordCount < 30) {
            this.savedWords[this.savedWordCount].clear();
            this.savedWords[this.savedWordCount].appendChars(chars, off, count);
            this.savedWordCount++;
            return true;
        }
        return false;
    }

    public void onDialogClosed(MenuScreen menu) {
        if (menu == this.endDialog) {
            if (this.rankAfter > this.rankBefore) {
                this.game.settingsDirty = true;
                this.game.saveSettings();
                this.game.messageBuffer.clear();
                this.game.stringTable.load(54, this.game.messageBuffer);
                this.game.appendText(this.game.messageBuffer, GameConstants.rankNames[this.rankAfter - 1]);
                this.game.resultDialog.setFont(this.game.defaultFont, null);
                this.game.showText(this.game.messageBuffer.chars, 0, this.game.messageBuffer.length, this);
                playSound(this.soundWin);
            } else {
                int unseen = this.game.scoreTable.pendingCount();
                if (unseen != 0) {
                    this.game.messageBuffer.clear();
                    this.game.stringTable.load(55, this.game.messageBuffer);
                    this.game.appendCount(this.game.messageBuffer, unseen);
                    this.game.appendText(this.game.messageBuffer, unseen == 1 ? "" : "s");
                    this.game.resultDialog.setFont(this.game.defaultFont, null);
                    this.game.showText(this.game.messageBuffer.chars, 0, this.game.messageBuffer.length, this);
                    playSound(this.soundLose);
                } else {
                    this.game.promptDialog.show(this);
                }
            }
        }
        if (menu == this.game.resultDialog && this.finished && isInteractive()) {
            this.game.promptDialog.show(this);
        }
        if (menu == this.game.menuScreen) {
            if (this.pendingHint) {
                this.pendingHint = false;
                if (this.game.inputMode == 1) {
                    this.game.showMenu(61, this, -1);
                }
            }
        } else if (this.pendingRefresh) {
            this.pendingRefresh = false;
            showResultDialog();
        }
    }

    public void onMenuSelect(MenuScreen menu, int action, int data, int pointerCount) {
        if (menu == this.game.menuScreen) {
            switch (this.game.menuScreen.selectedCommand) {
                case 26:
                    this.game.switchTo(4);
                    break;
                case 30:
                    menu.close();
                    break;
                case 31:
                    menu.close();
                    if (!useHint()) {
                        this.game.showMenu(56, this, -1);
                    }
                    break;
                case 46:
                case 47:
                case 48:
                    this.pendingHint = true;
                    this.game.inputMode = (this.game.inputMode + 1) % 3;
                    this.game.saveSettings();
                    this.menuItems[this.menuCount] = inputModeIcon();
                    this.game.menuScreen.refresh();
                    this.game.menuScreen.setEnabled(true);
                    ((LayeredMaglet) this.game).redraw = true;
                    clearPath();
                    break;
                case 78:
                    showResultDialog();
                    break;
                default:
                    break;
            }
        }
    }

    public void onMenuCommand(MenuScreen menu, int phase, int data) {
        if (menu == this.game.menuScreen) {
            switch (phase) {
                case 7: {
                    int helpIdx = -1;
                    switch (this.game.menuScreen.selectedCommand) {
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
                        CharBuffer buf = this.game.menuBuffer;
                        buf.clear();
                        this.game.stringTable.load(helpIdx, buf);
                        this.game.dialog.open(this.game.defaultFont, buf.chars, 0, buf.length);
                        this.game.dialog.open(this);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void markTile(Puzzle puzzle, int row, int col, int kind, boolean flag, boolean repaintA, boolean repaintB) {
        this.tileMarked[row][col] = true;
        this.hintEffect.setAnimation(GameConstants.hintEffectAnimId);
        this.hintActive = true;
        if (repaintA || repaintB) {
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

    public void animateSwap(Puzzle puzzle, int row1, int col1, int row2, int col2) {
        swapTileSlots(row1, col1, row2, col2);
        playSound(this.soundSwap);
    }

    public void animateSwapUndo(Puzzle puzzle, int row1, int col1, int row2, int col2) {
        swapTileSlots(row1, col1, row2, col2);
        playSound(this.soundSwap);
    }

    public void swapTileSlots(int row1, int col1, int row2, int col2) {
        AnimatedTile a = this.tiles[row1][col1];
        AnimatedTile b = this.tiles[row2][col2];
        int ax = a.getTargetX();
        int ay = a.getTargetY();
        a.moveTo(a.getX(), a.getY(), b.getTargetX(), b.getTargetY(), 600);
        b.moveTo(b.getX(), b.getY(), ax, ay, 600);
        this.tiles[row1][col1] = b;
        this.tiles[row2][col2] = a;
    }

    public void swapTileRefs(int row1, int col1, int row2, int col2) {
        AnimatedTile a = this.tiles[row1][col1];
        AnimatedTile b = this.tiles[row2][col2];
        this.tiles[row1][col1] = b;
        this.tiles[row2][col2] = a;
    }

    public void dropTile(Puzzle puzzle, int row, int col) {
        int targetX = col * this.tileWidth;
        int targetY = row * this.tileHeight;
        this.tiles[row][col].moveTo(targetX, targetY - this.tileHeight, targetX, targetY, 300);
    }

    public void moveTile(Puzzle puzzle, int row1, int col1, int row2, int col2) {
        int targetX = col2 * this.tileWidth;
        int targetY = row2 * this.tileHeight;
        int startX = this.tiles[row1][col1].getX();
        int startY = this.tiles[row1][col1].getY();
        this.tiles[row1][col1].moveTo(startX, startY, targetX, targetY, 300);
        swapTileRefs(row1, col1, row2, col2);
    }

    public void onLevelWon(Puzzle puzzle) {
        this.finished = true;
        this.rankBefore = this.game.scoreTable.rank();
        int rating = puzzle.solved * 10 / puzzle.totalWords;
        long score = puzzle.score();
        if (this.game.mode == 1) {
            int remain = puzzle.timeLimit - this.elapsed;
            if (remain > 0) {
                score += (long) puzzle.timeBonus(remain);
            }
        }
        if (this.game.scoreTable.bestScore(this.game.levelId, this.game.mode) < score) {
            this.game.scoreTable.setBestScore(this.game.levelId, this.game.mode, score);
        }
        if (this.game.scoreTable.bestPenalty(this.game.levelId, this.game.mode) < puzzle.penaltyPoints) {
            this.game.scoreTable.setBestPenalty(this.game.levelId, this.game.mode, puzzle.penaltyPoints);
        }
        if (this.game.scoreTable.bestRating(this.game.levelId, this.game.mode) < rating) {
            this.game.scoreTable.setBestRating(this.game.levelId, this.game.mode, rating);
        }
        if (this.game.scoreTable.bestTime(this.game.levelId, this.game.mode) == 0L || this.game.scoreTable.bestTime(this.game.levelId, this.game.mode) > this.elapsed) {
            this.game.scoreTable.setBestTime(this.game.levelId, this.game.mode, this.elapsed);
        }
        if (!this.game.scoreTable.hasPerfect(this.game.levelId, this.game.mode)) {
            this.game.scoreTable.setPerfect(this.game.levelId, this.game.mode, this.hintUsed);
        }
        this.game.scoreTable.save(this.game.saveSlot, 0);
        this.game.saveSlot.touch(1);
        this.rankAfter = this.game.scoreTable.rank();
    }

    public void onLevelStart(Puzzle puzzle) {
        this.savedWordCount = 0;
        this.hintUsed = false;
        this.elapsed = 0;
        this.lastPenaltyTime = 0;
        this.finished = false;
        this.lastHintTime = -60000L;
        this.cursorCol = puzzle.cols / 2;
        this.cursorRow = puzzle.rows / 2;
        clearPath();
        updateSwapEffects();
        for (int r = 0; r < puzzle.rows; r++) {
            for (int c = 0; c < puzzle.cols; c++) {
                int tx = c * this.tileWidth;
                int ty = r * this.tileHeight;
                this.tiles[r][c].moveTo(tx, ty, tx, ty, 1);
            }
        }
        this.hintActive = false;
        this.game.saveSlot.touch(1);
        ((LayeredMaglet) this.game).redraw = true;
        if ((this.game.flags & 1) != 0) {
            this.game.autoSave();
        }
        showResultDialog();
    }

    public void showResultDialog() {
        switch (this.game.levelId) {
            case 0:
                this.game.showMenu(91, this, 78);
                break;
            case 1:
                this.game.showMenu(92, this, 78);
                break;
            case 2:
                this.game.showMenu(93, this, 78);
                break;
            case 3:
                this.game.showMenu(94, this, 78);
                break;
            case 4:
                this.game.showMenu(95, this, 78);
                break;
            case 5:
                this.game.showMenu(96, this, 78);
                break;
            case 6:
                this.game.showMenu(97, this, 78);
                break;
            default:
                break;
        }
    }

    public void addBonus(Puzzle puzzle, int newValue, int delta) {
        this.bonusAnim.start(this.bonusAnim.value(), newValue, Math.min(5 * Math.abs(delta), 3000));
    }

    public void addPenaltyScore(Puzzle puzzle, int newValue, int delta) {
        this.scoreAnim.start(this.scoreAnim.value(), newValue, Math.min(75 * Math.abs(delta), 3000));
        this.lastPenaltyTime = this.elapsed;
    }

    public boolean canAutoHint() {
        return !this.finished;
    }

    public boolean saveState(SaveSlot slot, int depth) {
        LevelFile stream = RalvidorGame.game.levelFile;
        stream.bind(this.game.saveBuffer, 0, 2048);
        stream.writeInt(this.cursorRow);
        stream.writeInt(this.cursorCol);
        stream.writeInt(this.game.levelId);
        stream.writeInt(this.savedWordCount);
        for (int i = 0; i < this.savedWordCount; i++) {
            stream.writeChars(this.savedWords[i].chars, 0, this.savedWords[i].length);
        }
        stream.writeByte((byte) (this.hintUsed ? 1 : 0));
        stream.writeInt(this.elapsed);
        stream.writeInt(this.lastPenaltyTime);
        stream.writeInt(this.game.mode);
        stream.writeInt((int) (this.elapsed - this.lastHintTime));
        this.puzzle.write(stream);
        if (stream.error != null) {
            return false;
        }
        try {
            slot.write(depth, this.game.saveBuffer, 0, stream.written);
        } catch (IOException e) {
            return false;
        }
        ((LayeredMaglet) this.game).onSaved();
        return stream.error == null;
    }

    public boolean loadState(SaveSlot slot, int depth) {
        slot.read(depth, this.game.saveBuffer, 0);
        LevelFile stream = RalvidorGame.game.levelFile;
        stream.bind(this.game.saveBuffer, 0, 2048);
        this.cursorRow = stream.readInt();
        this.cursorCol = stream.readInt();
        this.game.levelId = stream.readInt();
        this.savedWordCount = stream.readInt();
        if (stream.error != null) {
            return false;
        }
        for (int i = 0; i < this.savedWordCount; i++) {
            this.savedWords[i].length = stream.readChars(this.savedWords[i].chars, 0);
        }
        this.hintUsed = stream.readByte() != 0;
        this.elapsed = stream.readInt();
        this.lastPenaltyTime = stream.readInt();
        this.game.mode = stream.readInt();
        this.lastHintTime = this.elapsed - stream.readInt();
        this.puzzle.read(stream);
        if (stream.error != null) {
            return false;
        }
        this.finished = false;
        setScoreRules(this.game.mode);
        for (int r = 0; r < this.puzzle.rows; r++) {
            for (int c = 0; c < this.puzzle.cols; c++) {
                int px = c * this.tileWidth;
                int py = r * this.tileHeight;
                this.tiles[r][c].moveTo(px, py, px, py, 1);
            }
        }
        this.hintActive = false;
        updateSwapEffects();
        clearPath();
        resetTicks();
        ((LayeredMaglet) this.game).redraw = true;
        return stream.error == null;
    }

    public void updateSwapEffects() {
        this.bonusAnim.start(this.bonusAnim.value(), this.puzzle.bonusPoints, Math.min(5 * Math.abs(this.bonusAnim.value() - this.puzzle.bonusPoints), 3000));
        this.scoreAnim.start(this.scoreAnim.value(), this.puzzle.penaltyPoints, Math.min(5 * Math.abs(this.scoreAnim.value() - this.puzzle.penaltyPoints), 3000));
    }

    public int offsetX() {
        return (((LayeredMaglet) this.game).getViewWidth() - this.columnStripWidth - this.tileWidth * this.puzzle.cols) / 2;
    }

    public int offsetY() {
        return (((LayeredMaglet) this.game).getViewHeight() - this.barHeight - this.tileHeight * this.puzzle.rows) / 2;
    }

    public void playSound(int id) {
        if ((this.game.flags & 2) != 0) {
            this.game.playSound(id);
        }
    }
}
