package com.ralvidor;

import com.ralvidor.slic.data.main;

/**
 * The game's constants: resource names, level and fish counts, the fish
 * sprites and their string ids.
 */
public final class K {

	/** The title image of the main menu. */
	public static final String title = "/title.png";

	/** The plate behind the main menu's texts. */
	public static final String textPlate = "/text_plate.png";

	/** The icon beside the selected option of a menu. */
	public static final String menuIcon = "/menu_icon.png";

	/** The marks of more options or levels in each direction. */
	public static final String arrowUp = "/arrow_up.png";
	public static final String arrowDown = "/arrow_down.png";
	public static final String arrowLeft = "/arrow_left.png";
	public static final String arrowRight = "/arrow_right.png";

	/** The font of the menus and windows, pykegame.FontData.init. */
	public static final int fontData = 0;

	/** The music volumes of the volume labels 49 to 53. */
	public static final int[] volumes = {0, 30, 50, 70, 100};

	/** The music of the main menu. */
	public static final String titleMusic = "/title.mid";

	/** The music played during the game and in the fish tank. */
	public static final String[] backgroundMusic = {"/game.mid"};

	/** Whether the menus are packed to their contents, MessageWindow.pack. */
	public static final boolean windowPackPolicy = true;

	/** The number of levels of each mode. */
	public static final int numberOfLevel = 7;

	/** The number of game modes: 0 classic, 1 timed. */
	public static final int modeCount = 2;

	/** The fish of the fish tank, by Slic sprite id. */
	public static final int[] fishSprites = {
		main.SPR_ACHILLESTANG, main.SPR_BABYHAMMERHEAD, main.SPR_BLUEGOLDDAMSEL,
		main.SPR_CARDINALFISH, main.SPR_CLOWNFISH, main.SPR_DIADEMDOTTYBACK,
		main.SPR_EEL, main.SPR_FIREDARTGOBY, main.SPR_HONEYCOMBEDTRUNKFISH,
		main.SPR_HUMPBACKWHALE, main.SPR_IMPERATORANGLE, main.SPR_LARVALSURGEONFISH,
		main.SPR_LONGSNOUTBUTTERFLY, main.SPR_MANDARINFISH, main.SPR_MOLAMOLA,
		main.SPR_PACIFICBLUETANG, main.SPR_PIKEBLENNY, main.SPR_PSEUDOCHROMA,
		main.SPR_QUEENANGEL, main.SPR_QUEENTRIGGER, main.SPR_REDSNAPPER,
		main.SPR_SEADRAGON, main.SPR_SEAHORSE, main.SPR_SEATURTLE,
		main.SPR_STARKIIDAMSEL, main.SPR_STRIPEDDRUM, main.SPR_STRIPPEDBUTTERFLY,
		main.SPR_TOADFISH, main.SPR_UNICORNTANG, main.SPR_WRASSE
	};

	/** The number of fish. */
	public static final int numberOfFish = fishSprites.length;

	/** The sequences of each fish swimming left and right. */
	public static final int[] fishSequenceLeft = new int[numberOfFish];
	public static final int[] fishSequenceRight = new int[numberOfFish];

	/** The string ids of each fish's name and description. */
	public static final int[] fishNames = new int[numberOfFish];
	public static final int[] fishDescriptions = new int[numberOfFish];

	static {
		// With 30 fish the name ids run from 200 to 229 and the description ids from 230 to 259;
		// more fish would make the two ranges overlap.
		for (int i = 0; i < numberOfFish; i++) {
			fishSequenceLeft[i] = main.SPR_ACHILLESTANG_SEQ_ACHILLESTANG_LEFT;
			fishSequenceRight[i] = main.SPR_ACHILLESTANG_SEQ_ACHILLESTANG_RIGHT;
			fishNames[i] = 200 + i;
			fishDescriptions[i] = 230 + i;
		}
	}

	/**
	 * @return the resource name of a level of a mode
	 */
	public static String getLevelFilename(int levelId, int gameMode) {
		// For example, level 3 of the timed mode is "/level1_3.lvl".
		return "/level" + gameMode + "_" + levelId + ".lvl";
	}

	// The board, kahuna.BoardLayer

	/** The tiles by stone level: 0, 1, 2 and more. */
	public static final String tileImageId = "/tile.png";
	/**
	 * A tile of stone level 2 or more uses tileAltImageB.
	 */
	public static final String tileAltImageA = "/tile_stone1.png";
	public static final String tileAltImageB = "/tile_stone2.png";

	/** The frames of locked tiles by lock level 1 and 2, one pixel beyond the tile. */
	public static final String overlayImage = "/lock1.png";
	public static final String overlayImageB = "/lock2.png";

	/** The fonts, pykegame.FontData.init; the default one is the system font. */
	public static final int defaultFontId = fontData;
	/**
	 * Indices into the fonts set up by FontData.init. The normal, word and percent texts share
	 * font 0, and only highlighted text uses font 1.
	 */
	public static final int normalFontId = 0;
	public static final int highlightFontId = 1;
	public static final int wordFontId = 0;
	public static final int percentFontId = 0;

	/** The mark over two swapped tiles: in a row, in a column, on a diagonal, on an antidiagonal. */
	public static final String pathVerticalId = "/swap_row.png";
	/**
	 * The vertical mark goes with swaps in a row and the horizontal one with swaps in a column, as
	 * the file names show.
	 */
	public static final String pathHorizontalId = "/swap_col.png";
	public static final String pathDiagUpId = "/swap_diag.png";
	public static final String pathDiagDownId = "/swap_antidiag.png";

	/** The mark of a tile of the path. */
	public static final String pathDotId = "/path_dot.png";

	/** The links between two tiles of the path: in a row, in a column, on a diagonal, on an antidiagonal. */
	public static final String connectorVId = "/link_row.png";
	/**
	 * As with the swap marks, the V link joins tiles in a row and the H link joins tiles in a
	 * column.
	 */
	public static final String connectorHId = "/link_col.png";
	public static final String connectorDiagUpId = "/link_diag.png";
	public static final String connectorDiagDownId = "/link_antidiag.png";

	/** The bar under the board, made of cells barMargin wide: left end, middle ones, end of the bonus word, right end. */
	public static final String panelImageId = "/bar.png";
	/**
	 * The width in pixels of each cell the bar image is cut into.
	 */
	public static final int barMargin = 9;

	/** The rows of the bar: the bonus word and the score, then the word being formed. */
	public static final int wordTextOffsetY = 2;
	/**
	 * Offsets from the top of the bar to its two rows of text.
	 */
	public static final int hintBarOffsetY = 14;

	/** The icon before the bonus word, once it is found and while it is not. */
	public static final String bonusFoundIconId = "/bonus_found.png";
	public static final String bonusMissingIconId = "/bonus_missing.png";

	/** The icon before the word being formed: a word, no word, not decided yet. */
	public static final String modeIconAId = "/word_valid.png";
	public static final String modeIconBId = "/word_invalid.png";
	public static final String modeIconCId = "/word_unknown.png";

	/** The column right of the board, tiled downwards. */
	public static final String columnStripId = "/strip.png";

	/** The tiki gauge in the column: its base, its top and its fill, and the plate behind its texts. */
	public static final String panelTopId = "/tiki_base.png";
	public static final String bubbleAId = "/tiki_top.png";
	public static final String bubbleBId = "/tiki_fill.png";
	/**
	 * The last two gauge images reuse the fill image.
	 */
	public static final String bubbleCId = bubbleBId;
	public static final String bubbleDId = bubbleCId;
	public static final String percentSignId = "/tiki_label.png";

	/** Where the time left is written on the gauge's base, in the timed mode. */
	public static final int bonusTextOffsetY = 3;

	/** The animated cursor and the explosion of a destroyed tile, Slic sprites and sequences. */
	public static final int effectImageId = main.SPR_CURSOR;
	/**
	 * Slic sprite and sequence ids; each sequence has to belong to the sprite beside it.
	 */
	public static final int effectAnimId = main.SPR_CURSOR_SEQ_CURSOR;
	public static final int explosionImageId = main.SPR_YELLOW;
	public static final int explosionAnimId = main.SPR_YELLOW_SEQ_EXPLODE;

	/** The sounds of a swap, a word, a word breaking stones of level 1 and 2, a freed fish, no new fish. */
	public static final String soundSwap = "/swap.wav";
	public static final String soundWordOk = "/word.wav";
	public static final String soundBonus1 = "/stone1.wav";
	public static final String soundBonus2 = "/stone2.wav";
	public static final String soundWin = "/fish_freed.wav";
	public static final String soundLose = "/fish_waiting.wav";

	/** The sounds of a word setting off a bomb, by bomb strength 1 to 6. */
	public static final String[] soundScores = {
		"/bomb1.wav", "/bomb2.wav", "/bomb3.wav", "/bomb4.wav", "/bomb5.wav", "/bomb6.wav"
	};
	/**
	 * Bomb strength s picks soundScores[s - 1], so strengths run from 1 to soundScoreCount.
	 */
	public static final int soundScoreCount = soundScores.length;
}
