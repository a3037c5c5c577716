/*
 * Drives the front-end menu. It loads its assets over several phases, rebuilds the shared
 * game.menuPanel for one of three pages, and turns panel selections into game state changes or
 * confirmation dialogs. showMenu writes item ids into one of three int arrays, passes that slice
 * to the panel and stores the page number in state; onSelect and later showMenu calls read that
 * value. Before a dialog is shown, pendingAction is set, so a later messagePanel selection can be
 * matched to its question. While game.demoMode is set, paint draws a message over a banner, and
 * the first key press leaves demo mode and opens page 1.
 */
package com.ralvidor.screens;

import com.ralvidor.Constants;
import com.ralvidor.RalvidorGame;
import com.ralvidor.Panel;
import com.ralvidor.TextBuffer;
import com.ralvidor.graphics.Graphics;
import com.ralvidor.graphics.Image;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.Screen;

import javax.microedition.midlet.MIDlet;

public class GameMenu extends Screen {

	/**
	 * The arrays are allocated once and reused by each showMenu call. Their sizes cap what can be
	 * written: page 1 writes at most eight ids, page 2 writes nine and page 3 writes two.
	 */
	public int[] menuItems;
	public int[] helpItems;
	public int[] optionItems;
	
	public Image logoImage;
	public Image bannerImage;
	
	/**
	 * This is set before a message or text is shown. The messagePanel branch of onSelect switches
	 * on it, and 0 matches no case, so the answer then triggers nothing.
	 */
	public int pendingAction;
	
	/**
	 * Both values are read from application properties in showMenu, and storeUrl is read again
	 * before the store request.
	 */
	String buySetup;
	String storeUrl;
	
	public int slot;	// position of the option entry in optionItems
	
	/**
	 * Holds 0 until showMenu first runs, then the page it last built: 1, or 2 and 3 for the pages
	 * opened by ids 47 and 43.
	 */
	public int state;
	
	public GameMenu(RalvidorGame game) {
		super(game);
		
		if (state != 0) {
			backLabel = " Back";
		}
		
		menuItems = new int[8];
		helpItems = new int[10];
		optionItems = new int[6];
	}
	
	/**
	 * Handles one loading phase by index. Of the six phases reported by getPhaseCount, only phases
	 * 0, 2, 3 and 4 do work here.
	 */
	public void setPhase(int action) {
		
		switch (action) {
		case 0:
			game.infoPanel.setTitle(game.font, null);
			game.infoPanel.prepare();
			break;
			
		case 2:
			logoImage = RalvidorGame.loadImage(Constants.LOGO_IMAGE);
			break;
			
		case 3:
			bannerImage = RalvidorGame.loadImage(Constants.BANNER_IMAGE);
			break;
			
		case 4:
			game.loadResource(Constants.MENU_RESOURCE);
			break;
		}
	}
	
	public int getPhaseCount() {
		return 6;
	}
	
	public void destroy() {
		game.unloadMenu();
	}
	
	/**
	 * Setting state to 0 first makes showMenu(1) use the default focus and the first-entry
	 * transition. In demo mode no page is built here; onKeyPressed builds it later.
	 */
	public void reset() {
		state = 0;
		if (!game.demoMode) {
			showMenu(1);
		}
		game.resumeMenu();
	}
	
	public void drawLogo(Graphics g) {
		int w = ((LayeredMaglet) game).getScreenWidth();
		int h = ((LayeredMaglet) game).getScreenHeight();
		
		// work out image placement
		int x = (w - logoImage.getWidth()) / 2;
		// Integer halving drops odd remainders. For example, a 240-pixel screen and a 101-pixel
		// logo give x = 69.
		int y = (h - logoImage.getHeight()) / 2;
		
		logoImage.draw(g, x, y);
	}
		
	public void paint(Graphics g) {
		
		((Maglet) game).updateTimer();
		((Maglet) game).lastPaintTime = System.currentTimeMillis();

		int w = ((LayeredMaglet) game).getScreenWidth();
		int h = ((LayeredMaglet) game).getScreenHeight();
		
		// In demo mode, string 82 is centred horizontally, two font heights above the bottom of
		// the screen.
		if (game.demoMode) {
			TextBuffer msg = TextBuffer.shared;
			msg.clear();
			game.strings.get(82, msg);
			int msgWidth = game.font.charsWidth(msg.chars, 0, msg.length);
			int textX = (w - msgWidth) / 2;
			int textY = h - 2 * game.font.height;
			// The banner image is a strip of three equal cells: a left cap, a middle tile that
			// repeats, and a right cap.
			int bannerWidth = bannerImage.getWidth() / 3;
			int bannerHeight = bannerImage.getHeight();
			
			// blit banner: left cap, middle tiles, right cap
			int tiles = msgWidth / bannerWidth;
			// The middle tile count is rounded up so the tiles cover the whole text. For example,
			// text 70 pixels wide over 16-pixel cells gives 4 tiles plus 1 for the remainder, so 5
			// tiles.
			if ((msgWidth % bannerWidth) > 0) {
				tiles++;
			}
			// The spare width is split on both sides to centre the text. With 5 tiles of 16
			// pixels, 80 - 70 = 10 spare pixels give offset 5, so the left cap starts 21 pixels
			// left of textX.
			int offset = (bannerWidth * tiles - msgWidth) / 2;
			int dx = textX - bannerWidth - offset;
			// Centres the font height inside the banner height.
			int dy = textY - ((bannerHeight - game.font.height) / 2);
			bannerImage.drawRegion(g, dx, dy, bannerWidth, bannerHeight, 0, 0);
			dx += bannerWidth;
			for (int i=0; i<tiles; i++) {
				bannerImage.drawRegion(g, dx, dy, bannerWidth, bannerHeight, 1 * bannerWidth, 0);
				dx += bannerWidth;
			}
			bannerImage.drawRegion(g, dx, dy, bannerWidth, bannerHeight, 2 * bannerWidth, 0);
			
			// blit text
			game.font.drawChars(g, msg.chars, 0, msg.length, textX, textY);
		}
	}
	
	public boolean onUpdate(int delta) {
		return game.updateMenu(delta);
	}
	
	public boolean onKeyReleased(int keyCode, int modifiers) {
		return false;
	}
	
	public boolean onKeyPressed(int keyCode, int modifiers) {
		// cancel demo
		if (game.demoMode) {
			((Maglet) game).resetTimer();
			showMenu(1);
			game.demoMode = false;
		}
		return false;
	}
	
	public void onSelect(Panel component, int x, int y, int metrics) {
		
		// menu selection
		if (component == game.menuPanel) {
			// Kept so that showMenu can restore focus when it is asked to rebuild the page that is
			// already current.
			game.lastSelection = game.menuPanel.selectedId;
			
			switch (state) {
			case 1:
			
				switch (game.menuPanel.selectedId) {
				
				// Ids 41 and 42 differ only in the gameType they set, 0 or 1. When isBought is
				// true, message 50 asks for confirmation first, and an answer of 48 then opens
				// newGamePanel through pendingAction 1.
				case 41:
				case 42:
					game.startMode = 0;
					game.gameType = (game.menuPanel.selectedId == 41) ? 0 : 1;
					
					if (isBought()) {
						game.messagePanel.setTitle(game.font, null);
						
						pendingAction = 1;
						game.showMessage(50, this);
						
					} else {
						game.newGamePanel.enter(this);
					}
					break;
					
				// Id 36 is listed only when isBought is true. It sets startMode 1 and moves the
				// game to state 3.
				case 36:
					game.startMode = 1;
					game.setState(3);
					break;
					
				case 43:
					showMenu(3);
					break;
					
				case 47:
					showMenu(2);
					break;
					
				case 39:
					pendingAction = 0;
					game.showText(9, this, 39);
					break;
					
				case 32:
					game.messagePanel.setTitle(game.font, null);
					pendingAction = 2;
					game.showMessage(51, this);
					break;
					
				// Leaving for the store is confirmed first; pendingAction 11 sends the answer to
				// the store request below.
				case 95:
					game.messagePanel.setTitle(game.font, "Buy more games");
					pendingAction = 11;
					game.showMessageText("Are you sure?\n This will exit application.", this);
					break;
				}
				break;
				
			case 2:
				
				switch (game.menuPanel.selectedId) {
				
				// Returns to page 1 with focus back on 47, the entry that opened this page.
				case 33:
					showMenu(1);
					game.menuPanel.select(47);
					break;
					
				// Each help entry shows the text whose id is one lower than its own; for example,
				// 12 shows text 11.
				case 12:
					pendingAction = 0;
					game.showText(11, this, 12);
					break;
					
				case 14:
					pendingAction = 0;
					game.showText(13, this, 14);
					break;
				
				case 16:
					pendingAction = 0;
					game.showText(15, this, 16);
					break;
					
				case 18:
					pendingAction = 0;
					game.showText(17, this, 18);
					break;
					
				case 20:
					pendingAction = 0;
					game.showText(19, this, 20);
					break;
					
				case 22:
					pendingAction = 0;
					game.showText(21, this, 22);
					break;
					
				case 24:
					pendingAction = 0;
					game.showText(23, this, 24);
					break;
					
				// Builds the message from string 8 with a key name substituted. Because
				// pendingAction is 0, the answer does nothing further.
				case 83:
					pendingAction = 0;
					game.messagePanel.setTitle(game.font, null);
					game.messageBuffer.clear();
					game.strings.get(8, game.messageBuffer);
					game.substituteKey(game.messageBuffer, "Right");
					game.showMessageChars(game.messageBuffer.chars, 0, game.messageBuffer.length, this);
					break;
				}
				break;
				
			case 3:
				{
					switch (game.menuPanel.selectedId) {
					
					// Returns to page 1 with focus on 43, the entry that opened this page.
					case 33:
						showMenu(1);
						game.menuPanel.select(43);
						break;
						
					// After toggling the option, slot is overwritten with the id that
					// getOptionItem now returns, so the entry shown follows the setting.
					case 55:
					case 56:
					case 57:
					case 58:
					case 59:
						game.toggleOption();
						optionItems[slot] = game.getOptionItem();
						
						if (state == 3) {
							game.menuPanel.setDirty(true);
						}
						break;

					}
				}
				break;
			}
		}
		
		// confirmation page
		if (component == game.messagePanel) {
			// In each case, only a selectedId of 48 acts; any other answer leaves the menu as it
			// is.
			switch (pendingAction) {
			case 1:
				if (game.messagePanel.selectedId == 48) {
					game.newGamePanel.enter(this);
				}
				break;
						
			case 2:
				if (game.messagePanel.selectedId == 48) {
					((LayeredMaglet) game).quit();
				}
				break;
						
			// exit game
			case 11:
				// Asks the platform to open the store URL and then destroys the MIDlet. If any
				// step throws, the exception is ignored and notifyDestroyed is still called.
				if (game.messagePanel.selectedId == 48) {
					try {
						// load store page
						storeUrl = ((MIDlet) game).getAppProperty("C2M-URL-en-GB");
						((MIDlet) game).platformRequest(storeUrl);
						((MIDlet) game).notifyDestroyed();
					}
					catch (Exception e) { }
					((MIDlet) game).notifyDestroyed();
				}
				break;
			}
		}
	}
	
	/**
	 * Command type 7 shows a help string for the focused id. Ids with no mapping, such as the
	 * help-page entries 12 to 24, leave stringId at -1, and nothing is shown.
	 */
	public void onCommandKey(Panel component, int commandType, int id) {
		if (component == game.menuPanel) {
			switch (commandType) {
			
			// show help text for the selected item
			case 7:
				{
					int stringId = -1;
					switch (game.menuPanel.selectedId) {
					case 32:
						stringId = 105;
						break;
						
					case 33:
						stringId = 112;
						break;
						
					case 36:
						stringId = 106;
						break;
						
					case 39:
						stringId = 107;
						break;
						
					case 41:
						stringId = 111;
						break;
						
					case 42:
						stringId = 110;
						break;
						
					case 43:
						stringId = 108;
						break;
						
					case 47:
						stringId = 109;
						break;
						
					case 56:
					case 57:
					case 58:
					case 59:
						stringId = 114;
						
						break;
						
					case 63:
					case 64:
					case 65:
						stringId = 113;
						break;
						
					case 95:
						stringId = 120;
						break;
					}
					
					if (stringId != -1) {
						TextBuffer buffer = game.infoBuffer;
						buffer.clear();
						game.strings.get(stringId, buffer);
						game.infoPanel.setText(game.font, buffer.chars, 0, buffer.length);
						game.infoPanel.enter(this);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Resets the timer, detaches the panel if it is showing, then writes the page's ids and sets
	 * the shared text, background, transition and entry. this.state is assigned last because the
	 * focus choice and the transition kind both compare against the previous page.
	 */
	public void showMenu(int state) {

		((Maglet) game).resetTimer();
		
		// The previous panel size is captured before the rebuild so the transition for a later
		// page can start from it.
		int oldWidth = game.menuPanel.width;
		int oldHeight = game.menuPanel.height;
		
		if (((LayeredMaglet) game).isShowing(game.menuPanel)) {
			game.menuPanel.detach();
		}
		
		int i = 0;
		switch (state) {
		
		case 1:
			
			boolean bought = isBought();
			int menuFocus;
			// When the same page is rebuilt, the last selection is kept. Otherwise focus goes to
			// 36 when bought, since 36 is then the first item, or to 41.
			if (state == this.state) {
				menuFocus = game.lastSelection;
			} else {
				if (bought) {
					menuFocus = 36;	
				} else {
					menuFocus = 41;
				}
			}
			
			game.menuPanel.setTitle(game.font, null);

			
			if (bought) {
				menuItems[i++] = 36;
			}
			menuItems[i++] = 41;
			menuItems[i++] = 42;
			
			// The store entry is added only when C2M-BuySetup contains "menu" and the URL is
			// longer than two characters. A missing property returns null and throws here, and the
			// catch simply leaves the entry out.
			try {
				storeUrl = ((MIDlet) game).getAppProperty("C2M-URL-en-GB");
				buySetup = ((MIDlet) game).getAppProperty("C2M-BuySetup");
				if (buySetup.indexOf("menu") >= 0) {
					if (storeUrl.length() > 2)
						menuItems[i++] = 95;
				}
			} catch (Exception e) { }
			
			menuItems[i++] = 47;
			menuItems[i++] = 43;
			menuItems[i++] = 39;
			menuItems[i++] = 32;
			game.menuPanel.setItems(menuItems, 0, i, menuFocus, 32, i, true);
			break;
			
		case 2:
			
			// On a fresh entry, scoreFocus starts at -1 and the first check sets it to 12, the
			// first help item.
			int scoreFocus = (state == this.state) ? game.lastSelection : -1;
			
			game.menuPanel.setTitleId(game.font, 47);
			
			helpItems[i++] = 12;
			if (scoreFocus == -1) {
				scoreFocus = 12;
			}
			
			helpItems[i++] = 14;
			if (scoreFocus == -1) {
				scoreFocus = 14;
			}
			
			helpItems[i++] = 16;
			if (scoreFocus == -1) {
				scoreFocus = 16;
			}
			
			helpItems[i++] = 18;
			if (scoreFocus == -1) {
				scoreFocus = 18;
			}
			
			helpItems[i++] = 20;
			if (scoreFocus == -1) {
				scoreFocus = 20;
			}
			
			helpItems[i++] = 22;
			if (scoreFocus == -1) {
				scoreFocus = 22;
			}
			
			helpItems[i++] = 24;
			if (scoreFocus == -1) {
				scoreFocus = 24;
			}
			
			helpItems[i++] = 83;
			if (scoreFocus == -1) {
				scoreFocus = 83;
			}
			
			helpItems[i++] = 33;
			if (scoreFocus == -1) {
				scoreFocus = 33;
			}
			
			game.menuPanel.setItems(helpItems, 0, i, scoreFocus, 33, i, false);
			
			break;
		
		case 3:
			int optionFocus = (state == this.state) ? game.lastSelection : 40;
			
			game.menuPanel.setTitleId(game.font, 43);
			
			// slot records where the option id sits, so onSelect can replace it after a toggle.
			slot = i;
			optionItems[i++] = game.getOptionItem();
			optionItems[i++] = 33;
			
			game.menuPanel.setItems(optionItems, 0, i, optionFocus, 33, i, true);
			
			break;		
		
		// Only the title changes here; the panel keeps whatever items it already held.
		case 11:
			game.menuPanel.setTitle(game.font, "Are you sure? This will exit application.");
			break;
			
		}
		
		game.menuPanel.setText(game.font, null, 0, 0);
		game.menuPanel.setBackground(Constants.MENU_BACKGROUND);
		game.menuPanel.closable = false;
		
		// The first page shown, with this.state at 0, uses transition kind 2. Later pages use kind
		// 1, starting from the old size.
		if (this.state == 0) {
			game.menuPanel.startTransition(2, 500, 0, 0, true);
		} else {
			game.menuPanel.startTransition(1, 500, oldWidth, oldHeight, false);
		}
		game.menuPanel.enter(this);
		
		this.state = state;
	}
	
	/**
	 * True when save slot 1 exists. This controls the 36 entry, the default focus on page 1, and
	 * the confirmation before a new game starts.
	 */
	public boolean isBought() {
		return game.saves.hasSave(1);
	}
}
