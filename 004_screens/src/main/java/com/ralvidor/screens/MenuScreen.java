/*
 * Runs the title and menu flow. While setup runs it loads the title and button images and plays
 * the menu sound. On entry it either waits for a key or builds the main menu, and while waiting
 * paint draws a prompt string on a three-slice frame. buildMenu fills one of three item arrays for
 * the shared game.menu, picks the starting cursor item, starts the menu's transition and records
 * the new state. onItemSelected handles both game.menu and game.confirmDialog; pendingAction
 * remembers whether a confirmation was for play or exit, so the dialog's answer can be applied.
 */
package com.ralvidor.screens;

import com.ralvidor.RalvidorGame;
import com.ralvidor.ResourceIds;
import com.ralvidor.Screen;
import com.ralvidor.TextBuffer;
import com.ralvidor.graphics.Canvas;
import com.ralvidor.graphics.Sprite;
import com.ralvidor.pykegame.Curtain;
import com.ralvidor.pykegame.LayeredMaglet;

public class MenuScreen extends Curtain {
	public Sprite titleImage;
	public Sprite tileImage;
	/**
	 * Tells which confirmation the dialog belongs to; read when confirmDialog reports a choice.
	 */
	public int pendingAction;
	/**
	 * Current menu as a STATE_ value. buildMenu compares it with the requested state to decide
	 * whether to restore the last selection, and overwrites it only at the end.
	 */
	public int state;
	private static final int STATE_TITLE = 0;
	private static final int STATE_MAIN_MENU = 1;
	private static final int STATE_HELP_MENU = 2;
	private static final int STATE_THEME_MENU = 3;

	private static final int ACTION_NONE = 0;
	private static final int ACTION_PLAY = 1;
	private static final int ACTION_EXIT = 2;

	/**
	 * Slot of the theme entry in themeMenuItems, so choosing a theme can swap its id in place.
	 */
	public int themeItemIndex;
	public int[] themeMenuItems;

	public int[] menuItems;
	public int[] helpItems;

	public MenuScreen(RalvidorGame game) {
		super(game);
		if (state != STATE_TITLE)
			backLabel = " Back";
		// Array sizes bound the item counts: the main menu uses up to 7, the help menu 9 and the
		// theme menu 2.
		menuItems = new int[8];
		helpItems = new int[10];
		themeMenuItems = new int[6];
	}

	public void setupStep(int aId) {
		switch (aId) {
		case 0:
			game.hintPopup.setTitle(game.font, null);
			game.hintPopup.reset();
			break;

		case 2:
			titleImage = RalvidorGame.loadImage(ResourceIds.TITLE_IMAGE);
			break;

		case 3:
			tileImage = RalvidorGame.loadImage(ResourceIds.BUTTON_IMAGE);
			break;

		case 4:
			game.playSound(ResourceIds.MENU_SOUND);
			break;

		}
	}

	/**
	 * Six steps are reported, though setupStep acts only on steps 0, 2, 3 and 4.
	 */
	public int getSetupStepCount() {
		return 6;
	}

	public void destroy() {
		game.unloadMenu();
	}

	public void enter() {
		state = STATE_TITLE;
		// While the game awaits a key, the menu is built later by keyPressed.
		if (game.awaitingKeyPress == false) {
			buildMenu(STATE_MAIN_MENU);
		}
		game.onMenuEntered();
	}

	public void drawTitle(Canvas canvas) {
		int sw = ((LayeredMaglet) game).screenWidth();
		int sh = ((LayeredMaglet) game).screenHeight();
		
		titleImage.draw(canvas, (sw - titleImage.getWidth()) / 2, (sh - titleImage.getHeight()) / 2);
		
	}

	public void paint(Canvas canvas) {
		int sw = ((LayeredMaglet) game).screenWidth();
		int sh = ((LayeredMaglet) game).screenHeight();
		
		// Nothing is drawn unless the game is waiting for a key.
		if (game.awaitingKeyPress != false) {
			TextBuffer buffer = TextBuffer.shared;
			buffer.clear();
			game.strings.copyTo(74, buffer);
			
			int textWidth = game.font.charsWidth(buffer.chars, 0, buffer.length);
			
			int x = (sw - textWidth) / 2;
			int y = sh - (game.font.lineHeight * 2);
			int textX = x;
			int textY = y;
			
			// the prompt sits on a frame built from three slices: left end, repeated middle, right end
			int bw = tileImage.getWidth() / 3;
			int bh = tileImage.getHeight();
			
			// Middle slices cover the text width, rounded up to whole slices; text 100 wide with
			// 30-wide slices needs 4 slices, 120 px.
			int bcount = textWidth / bw;
			if ((textWidth % bw) > 0) {
				bcount += 1;
			}
			
			// The frame starts one end slice left of the text and shifts left by half the slack to
			// centre the text. With the numbers above, x moves left by 30 + 10. The frame is also
			// centred vertically on the text line.
			x -= bw;
			x -= ((bw * bcount) - textWidth) / 2;
			y -= ((bh) - game.font.lineHeight) / 2;
			
			tileImage.drawRegion(canvas, x, y, bw, bh, bw * 0, 0);
			
			x += bw;
			for (int i = 0; i < bcount; ++i, x += bw) {
				tileImage.drawRegion(canvas, x, y, bw, bh, bw * 1, 0);
			}
			
			tileImage.drawRegion(canvas, x, y, bw, bh, bw * 2, 0);
			game.font.drawChars(canvas, buffer.chars, 0, buffer.length, textX, textY);

			
		}

	}

	public boolean tick(int f) {
		return game.tickMenu(f);
	}

	public boolean keyReleased(int key, int code) {
		return false;
	}

	public boolean keyPressed(int key, int code) {
		// The first key press while waiting replaces the prompt with the main menu.
		if (game.awaitingKeyPress != false) {
			buildMenu(STATE_MAIN_MENU);
			game.awaitingKeyPress = false;
		}
		return false;
	}

	public void onItemSelected(Screen src, int targetId, int val, int keyCode) {
		if (src == game.menu) {
			// Saved so buildMenu can put the cursor back when the same menu is rebuilt.
			game.lastMenuSelection = game.menu.selectedId;
			switch (state) {
			case STATE_MAIN_MENU:
				switch (game.menu.selectedId) {
				case 24:
					game.confirmDialog.setTitle(game.font, null);
					pendingAction = ACTION_EXIT;
					game.showMessage(43, this);
					break;
				case 28:
					game.levelSelectMode = 1;
					game.setState(3);
					break;
				case 31:
					pendingAction = ACTION_NONE;
					game.showTopic(1, this, 31);
					break;
				// Items 33 and 34 set difficulty 0 or 1. When the profile has progress the choice
				// is confirmed first (ACTION_PLAY); otherwise level select opens at once.
				case 33:
					game.levelSelectMode = 0;
					game.difficulty = 0;
					if (hasProgress()) {
						game.confirmDialog.setTitle(game.font, null);
						pendingAction = ACTION_PLAY;
						game.showMessage(42, this);
					} else {
						game.levelSelect.open(this);
					}
					break;
				case 34:
					game.levelSelectMode = 0;
					game.difficulty = 1;
					if (hasProgress()) {
						game.confirmDialog.setTitle(game.font, null);
						pendingAction = ACTION_PLAY;
						game.showMessage(42, this);
					} else {
						game.levelSelect.open(this);
					}
					break;
				case 35:
					buildMenu(STATE_THEME_MENU);
					break;
				case 39:
					buildMenu(STATE_HELP_MENU);
					break;

				}

				break;

			case STATE_HELP_MENU:
				switch (game.menu.selectedId) {
				case 4:
					pendingAction = ACTION_NONE;
					game.showTopic(3, this, 4);
					break;
				case 6:
					pendingAction = ACTION_NONE;
					game.showTopic(5, this, 6);
					break;
				case 8:
					pendingAction = ACTION_NONE;
					game.showTopic(7, this, 8);
					break;
				case 10:
					pendingAction = ACTION_NONE;
					game.showTopic(9, this, 10);
					break;
				case 12:
					pendingAction = ACTION_NONE;
					game.showTopic(11, this, 12);
					break;
				case 14:
					pendingAction = ACTION_NONE;
					game.showTopic(13, this, 14);
					break;
				case 16:
					pendingAction = ACTION_NONE;
					game.showTopic(15, this, 16);
					break;
				// Back rebuilds the main menu with the cursor on the entry that opened this
				// submenu.
				case 25:
					buildMenu(STATE_MAIN_MENU);
					game.menu.select(39);
					break;
				case 75:
					pendingAction = ACTION_NONE;
					game.confirmDialog.setTitle(game.font, null);
					game.messageBuffer.clear();
					game.strings.copyTo(0, game.messageBuffer);
					game.insertKeyName(game.messageBuffer, "Right");
					game.showText(game.messageBuffer.chars, 0, game.messageBuffer.length, this);
					break;
				}
				break;

			case STATE_THEME_MENU:
				switch (game.menu.selectedId) {
				case 25:
					buildMenu(STATE_MAIN_MENU);
					game.menu.select(35);
					break;

				// Any theme entry moves to the next theme, writes its new id into the same slot
				// and refreshes the shown items.
				case 47:
				case 48:
				case 49:
				case 50:
				case 51:
					game.nextTheme();
					themeMenuItems[themeItemIndex] = game.themeItemId();

					if (state == STATE_THEME_MENU)
						game.menu.refreshItems(true);
					break;				}
				break;
			}
		}

		// Answer 40 carries out the pending action; any other answer does nothing.
		if (src == game.confirmDialog) {
			switch (pendingAction) {
			case ACTION_PLAY:
				if (game.confirmDialog.selectedId == 40) {
					game.levelSelect.open(this);
				}
				break;

			case ACTION_EXIT:
				if (game.confirmDialog.selectedId == 40) {
					((LayeredMaglet) game).quit();
				}
				break;

			}
		}
	}

	public void playCue(Screen s, int c, int p) {
		if (s == game.menu) {
			switch (c) {
			// focus moved: show the hint for the new item
			case 7:
				// -1 means the item has no hint, so no popup opens.
				int hintStringId = -1;
				switch (game.menu.selectedId) {
				case 24:
					hintStringId = 97;
					break;

				case 25:
					hintStringId = 104;
					break;

				case 28:
					hintStringId = 98;
					break;

				case 31:
					hintStringId = 99;
					break;

				case 33:
					hintStringId = 103;
					break;

				case 34:
					hintStringId = 102;
					break;

				case 35:
					hintStringId = 100;
					break;

				case 39:
					hintStringId = 101;
					break;

				case 48:
				case 49:
				case 50:
				case 51:
					hintStringId = 106;
					break;

				case 55:
				case 56:
				case 57:
					hintStringId = 105;
					break;
				}

				if (hintStringId != -1) {
					TextBuffer tb = game.hintBuffer;
					tb.clear();
					game.strings.copyTo(hintStringId, tb);
					game.hintPopup.setText(game.font, tb.chars, 0, tb.length);
					game.hintPopup.open(this);
				}

				break;
			}

		}
	}

	/**
	 * Closes the menu if it is open, keeping its old size for the transition, then fills the item
	 * array for the requested state. The cursor goes back to lastMenuSelection when the same state
	 * is rebuilt; otherwise it starts on a default item.
	 */
	public void buildMenu(int state) {
		int cursorOffset = 0;
		int runIndex = 0;
		int oldWidth = game.menu.width;
		int oldHeight = game.menu.height;
		if (((LayeredMaglet)game).isOpen(game.menu))
			game.menu.closeNow();
		

		switch (state) {
		case STATE_MAIN_MENU:
			boolean canResume = hasProgress();

			if (this.state == state) {
				cursorOffset = game.lastMenuSelection;
			} else {
				// By default the cursor starts on resume item 28 when progress exists, and on item
				// 33 when it does not.
				cursorOffset = canResume ? 28 : 33;
			}

			game.menu.setTitle(game.font, null);
			if (canResume) {
				menuItems[runIndex++] = 28;
			}
			menuItems[runIndex++] = 33;
			menuItems[runIndex++] = 34;
			menuItems[runIndex++] = 39;
			menuItems[runIndex++] = 35;
			menuItems[runIndex++] = 31;
			menuItems[runIndex++] = 24;
			game.menu.setItems(menuItems, 0, runIndex, cursorOffset, 24, runIndex, true);
			break;

		case STATE_HELP_MENU:
			// -1 stays only until the loop below puts the first help item, 4, in its place.
			cursorOffset = this.state == state ? game.lastMenuSelection : -1;
			int helpItemId = 4;
			game.menu.setTitleId(game.font, 39);

			// {4, 6, 8, 10, 12, 14, 16};
			for (int i = 0; i < 7; ++i, helpItemId += 2) {
				helpItems[runIndex++] = helpItemId;
				if (cursorOffset == -1)
					cursorOffset = helpItemId;
			}
			
			helpItems[runIndex++] = 75;
			if (cursorOffset == -1)
				cursorOffset = 75;
			
			helpItems[runIndex++] = 25;
			if (cursorOffset == -1)
				cursorOffset = 25;

			game.menu.setItems(helpItems, 0, runIndex, cursorOffset, 25, runIndex, false);
			break;

		case STATE_THEME_MENU:
			cursorOffset = this.state == state ? game.lastMenuSelection : game.themeItemId();

			game.menu.setTitleId(game.font, 35);

			themeItemIndex = runIndex;
			themeMenuItems[runIndex++] = game.themeItemId();
			themeMenuItems[runIndex++] = 25;

			game.menu.setItems(themeMenuItems, 0, runIndex, cursorOffset, 25, runIndex, true);
			break;
		}
		
		// global properties
		game.menu.setText(game.font, null, 0, 0);
		game.menu.setBackground(ResourceIds.MENU_BACKGROUND);
		game.menu.wrapSelection = false;
		// From the title the menu opens with transition 2 and zero start size; between menus it
		// uses transition 1 starting from the previous menu's size.
		if (this.state == STATE_TITLE) {
			game.menu.startTransition(2, 500, 0, 0, true);
		} else {
			game.menu.startTransition(1, 500, oldWidth, oldHeight, false);
		}
		
		game.menu.open(this);		

		// Set after open, so every comparison above still sees the previous state.
		this.state = state;
	}

	public boolean hasProgress() {
		return game.profile.hasFlag(1);
	}
};
