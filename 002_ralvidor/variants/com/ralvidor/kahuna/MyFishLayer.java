/*
 * Runs a fish tank layer where up to five slots each pair a sprite with a Slide2D path. Index i
 * means the same slot in fishPosition, fish, goingLeft and spawnRequest. tick advances the paths,
 * extends a path whose fish is still on screen, and respawns a fish at a screen edge once it has
 * left. Key releases open a shared menu window, and window_confirm_option routes the chosen option
 * by menuMode. Picking a fish in the spawn menu queues it in a slot and sprints that slot's
 * current fish off screen, so the next respawn uses the chosen fish.
 */
package com.ralvidor.kahuna;

import com.ralvidor.K;
import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorStringBuffer;
import com.ralvidor.Slide2D;
import com.ralvidor.Window;
import com.ralvidor.pykegame.LayeredMaglet;
import com.ralvidor.pykegame.RalvidorLayer;
import com.ralvidor.slic.Spr;
import com.ralvidor.ui.RalvidorGraphics;

public class MyFishLayer extends RalvidorLayer 
{
	//
	// Fish tank layer
	// No background, just bubbles and swimming fish
	//
	
	// Fish rendering vars
	public int maxConcurentFish = 5;
	public Slide2D[] fishPosition;
	public Spr[] fish;
	public boolean[] goingLeft;
	public int slicCleanInterval;
	public int slicCleanCount;
	public int freedFish;
	/**
	 * Holds -1 when the slot has no request, otherwise the fish index to use the next time that
	 * slot respawns.
	 */
	public int[] spawnRequest;
	/**
	 * Round-robin cursor choosing which slot the next spawn request replaces.
	 */
	public int nextSpawnIndex;
	/**
	 * Path time in milliseconds for a requested fish swimming in and for the fish being sprinted
	 * away.
	 */
	public static int SPRINT_DURATION = 750;
	
	// Key input history
	public int[] keyHistory = new int[8];
	
	// Menu control vars
	public int menuMode;
	/**
	 * Decides whether the spawn menu's back option returns to the main menu or closes the window.
	 */
	public boolean cameFromMain;
	public int[] menuItems;
	public int[] spawnItems;
	
	// Menu mode enums
	public static final int MENU_MODE_NONE = 0;
	public static final int MENU_MODE_MAIN = 1;
	public static final int MENU_MODE_SPAWN = 2;
	
	public MyFishLayer(RalvidorGame kahuna)
	{
		super(kahuna);
		left_softkey_label = " Back";
		
		// Allocate fish stuff
		fishPosition = new Slide2D[maxConcurentFish];
		spawnRequest = new int[maxConcurentFish];
		for (int i = 0; i < maxConcurentFish; i++) {
			fishPosition[i] = new Slide2D();
		}
		
		fish = new Spr[maxConcurentFish];
		goingLeft = new boolean[maxConcurentFish];
		
		// Cleans the sprite cache after more than ten respawns when there are five slots.
		slicCleanInterval = maxConcurentFish * 2;
		slicCleanCount = 0;
		
		// Pause menu
		menuItems = new int[3];
		// These option ids are also matched in window_confirm_option and window_key_up, so change
		// them in all three places.
		menuItems[0] = 30;
		menuItems[1] = 60;
		menuItems[2] = 26;
		
		// Spawn menu
		spawnItems = new int[K.numberOfFish + 1]; 
		
		
	}
	
	/**
	 * getNumberOfInitSteps reports 5 steps, and step 4 falls to the default case and does nothing.
	 */
	public void init(int step)
	{
		switch (step)
		{			
			case 0:
				maglet.loadAndPlayRandomBackgroundMusic();
				break;
			case 1:
				maglet.helpWindow.setTitle(maglet.systemFont, null);
				maglet.helpWindow.setuptNoOptions();
				break;
			case 2:
				// Grab the number of fish released
				freedFish = RalvidorGame.cheatSeeAllFish ? K.numberOfFish : maglet.score.getNumberOfFreedFishes();
				break;
			case 3:
				for (int i=0;i<maxConcurentFish;i++) {
					// Resetting to -1 is needed because 0 is a valid fish index and would be read
					// as a request.
					spawnRequest[i] = -1;
				}
				break;
			default:
				break;
		}
	}
	
	public int getNumberOfInitSteps() 
	{
		return 5;
	}
	
	public void destroy() 
	{
		// Kill slic and music
		maglet.releaseMusic();
		// Sprites are destroyed before the shared cache is cleaned up.
		for ( int i = 0; i < maxConcurentFish; i++ ) {
			if ( fish[i] != null ) {
				fish[i].destroy();
			}
		}
		maglet.slic.cleanup();
	}
	
	public void show() 
	{
		menuMode = MENU_MODE_NONE;
		
	}
	
	public void paintBackBuffer(RalvidorGraphics g) 
	{
		// Paints here only while another layer covers this one, which keeps the fish visible
		// behind it.
		if (!((LayeredMaglet) maglet).is_layer_on_top(this)) {
			paint(g);
		}
	}
	
	public void paint(RalvidorGraphics g) 
	{
		for (int i = 0;i < maxConcurentFish; i++) {
			if (fish[i] != null) {
				int x = fishPosition[i].getX();
				int y = fishPosition[i].getY();
				fish[i].paint(g, x, y);
			}
		}
			
	}
	
	public boolean tick(int deltaTimeMillis) 
	{
		// No fish moves and no respawn happens while another layer, such as a menu, is on top.
		if (!((LayeredMaglet) maglet).is_layer_on_top(this)) {
			return false;
		}
		
		int screenWidth = ((LayeredMaglet) maglet).get_width();
		int screenHeight = ((LayeredMaglet) maglet).get_height();
		maglet.tickBubbles(deltaTimeMillis);
				
		for (int i = 0; i < maxConcurentFish; i++) {
			if (fishPosition[i].is_done()) {
				// The bounds are strict, so a fish at x = 0 or past either edge counts as gone and
				// gets replaced.
				if (fishPosition[i].getX() > 0 && fishPosition[i].getX() < screenWidth) {
					// Still on screen: keep swimming in the same direction
					Slide2D fp = fishPosition[i];
					// For a nonnegative rand() this gives 5000 to 19999 ms, half the range used
					// for a fresh fish.
					int millis = (RalvidorGame.rand() % 30000 + 10000) / 2;					
					int dx = fp.getX();
					int dy = fp.getY();
					// Repeats the last leg's displacement, so a leg from x 100 to 300 continues to
					// 500 in a new random time.
					int tx = dx + (dx - fp.getXStart());
					int ty = dy + (dy - fp.getYStart());
					fishPosition[i].init(dx, dy, tx, ty, millis);
				} else {
					//
					// Find a new fish
					//
					if (freedFish > 0) {
						// randomly choose which fish to swim
						boolean isSpawnRequest = false;
						int fishIndex;
						if (spawnRequest[i] != -1) {
							fishIndex = spawnRequest[i];
							spawnRequest[i] = -1;
							isSpawnRequest = true;
						} else if (maglet.showMostRecentUnlockedFish) {
							// The most recently unlocked fish is index freedFish - 1, clamped so
							// it is never below 0.
							fishIndex = (freedFish - 1) > 0 ? (freedFish - 1) : 0;
						} else {
							fishIndex = RalvidorGame.rand() % freedFish;
						}
	
						
						// Initialise fish sprite
						if (fish[i] == null) {
							fish[i] = new Spr(maglet.slic, K.fishSprites[fishIndex]);
						} else {
							fish[i].changeSprite(K.fishSprites[fishIndex]);
						}
	
						// Figure out which direction we're going
						boolean goLeft = (RalvidorGame.rand() % 2) == 0;
						goingLeft[i] = goLeft;
						
						
						// Starts in the middle half of the screen; with a height of 320 that is y
						// 80 to 239.
						int yOrigin = ((RalvidorGame.rand() % (screenHeight * 2 / 4)) + (screenHeight  / 4));
						// Drifts up or down by less than a quarter of the height, which is at most
						// 79 px for a height of 320.
						int yDest = yOrigin + ((RalvidorGame.rand() % 2 == 0) ? -1 : 1) * (RalvidorGame.rand() % (screenHeight / 4));
						int millis = isSpawnRequest ? SPRINT_DURATION : (RalvidorGame.rand() % 30000 + 10000);
	
						short spriteWidth = fish[i].get_max_curr_seq_frame_w();
						
						// setup fish spawn start and end coord 
						int xStart = 0;
						int xEnd = 0;
						if (goLeft) {
							fish[i].setSeq(K.fishSequenceLeft[fishIndex]);
							// Starts a full sprite width past the edge so the fish slides in. A
							// requested fish stops at one third of the width from its entry side,
							// so it is still on screen when its path ends and is then extended.
							xStart = screenWidth + spriteWidth;
							xEnd = isSpawnRequest ? (screenWidth * 2 / 3) : -spriteWidth;
						} else {
							fish[i].setSeq(K.fishSequenceRight[fishIndex]);
							xStart = -spriteWidth;
							xEnd = isSpawnRequest ? (screenWidth / 3) : (screenWidth + spriteWidth);
						}
						fishPosition[i].init(xStart, yOrigin, xEnd, yDest, millis);
						
						//
						// Update SLIC
						//
						slicCleanCount++;
						if (slicCleanCount > slicCleanInterval) {
							maglet.slic.cleanup();
							slicCleanCount = 0;
						}
					}
				} 
			} else {
				fishPosition[i].tick(deltaTimeMillis);
				if (fish[i] != null) {
					fish[i].calc(deltaTimeMillis);
				}
			}
		}
		
		// The flag is cleared after one tick that used it and then saved, so the same fish is not
		// forced again.
		if (maglet.showMostRecentUnlockedFish) {
			maglet.showMostRecentUnlockedFish = false;
			maglet.saveSettings();
		}
		
		return true;
	}
	
	public boolean key_up(int keyCode, int keyChar) 
	{
		
		switch (keyCode) {
		
		case 1:
			showMenu(MENU_MODE_MAIN);
			return true;
		case 6:
			showMenu(MENU_MODE_SPAWN);
			return true;
		}
		
		return false;
	}
		
	public boolean key_down(int keyCode, int keyChar) 
	{
		
		// Shift the key into the array, a crappy FIFO
		for(int i = 0; i < keyHistory.length - 1; i++) {
			keyHistory[i] = keyHistory[i+1];
		}
		keyHistory[keyHistory.length - 1] = keyCode;
		
		return false;
	}
	
	public void showMenu(int mode) 
	{
		int dpw;
		int dph;
		dpw = maglet.menuWindow.w;
		dph = maglet.menuWindow.h;
		int selectionId;
		boolean menuVisible;
		
		// Closes an already open menu before setting it up again for the new mode.
		if ( ((LayeredMaglet) maglet).is_layer_visible(maglet.menuWindow) ) {
			menuVisible = true;
			maglet.menuWindow._close();
		} else {
			menuVisible = false;
		}

		switch (mode) {
			case MENU_MODE_MAIN:
				// Reopening the same mode keeps the last highlighted option; switching modes uses
				// the default.
				selectionId = mode == menuMode ? maglet.lastSelectionId : 30;
				maglet.menuWindow.setTitle(maglet.systemFont, null);
				maglet.menuWindow.setupOptions(menuItems, 0, menuItems.length, selectionId, 30, 3, true);
				break;
				
			case MENU_MODE_SPAWN:
				cameFromMain = menuMode == MENU_MODE_MAIN;
				// The first fish name is the default selection, or the back option 27 when no fish
				// is freed.
				int defaultSelected = freedFish > 0 ? K.fishNames[0] : 27;
				for(int i = 0;i < freedFish; i++) {
					spawnItems[i] = K.fishNames[i];
				}
				
				// Add back button and title
				spawnItems[freedFish] = 27;
				selectionId = mode == menuMode ? maglet.lastSelectionId : defaultSelected;
				maglet.menuWindow.setTitle(maglet.systemFont, 60);
				// Shows at most 5 rows at once; with 2 freed fish it shows 3 rows, including back.
				maglet.menuWindow.setupOptions(spawnItems, 0, freedFish + 1, selectionId, 27, freedFish > 4 ? 5 : freedFish + 1, true);
				break;
		}
		
		maglet.menuWindow.setupMessage(maglet.systemFont, null, 0, 0);
		maglet.menuWindow.pack(K.windowPackPolicy);
		// Keeps the window open after a confirm so the handler can decide to close it or switch
		// menus.
		maglet.menuWindow.closeOnConfirmOption = false;
		maglet.menuWindow.open(this);
		menuMode = mode;
	}
	
	public void window_confirm_option(Window w, int cancelled, int erast, int erast2) 
	{
		if (w == maglet.menuWindow) {
			// Saved before any showMenu call, because showMenu reads it to restore the highlight.
			maglet.lastSelectionId = maglet.menuWindow.selectedOptionId;
			
			switch(menuMode) {
				case MENU_MODE_MAIN:
					switch(maglet.menuWindow.selectedOptionId) {
					
						case 26:
							maglet.changeRootLayer(4);
							break;
							
						case 30:
							maglet.menuWindow.close();
							break;
							
						case 60:
							showMenu(MENU_MODE_SPAWN);
							break;
					}
					break;
					
				case MENU_MODE_SPAWN:
					switch(maglet.menuWindow.selectedOptionId) {
					case 27:
						if (cameFromMain) {
							showMenu(MENU_MODE_MAIN);
						} else {
							maglet.menuWindow.close();
						}
						break;
					default:
						// Grab the fish ID we selected, 
						// then request the correct fishes
						for (int i = 0; i < freedFish; i++) {
							if (maglet.menuWindow.selectedOptionId == K.fishNames[i]) {
								
								// The slot's current fish is sent to the edge it is already
								// heading for. For example, with a sprite width of 32 a fish going
								// left gets tx = -32. When that sprint ends off screen, tick
								// consumes the request.
								spawnRequest[nextSpawnIndex] = i;
								
								// Sprint the current fish off screen
								Slide2D fp = fishPosition[nextSpawnIndex];
								short spriteWidth = fish[nextSpawnIndex].get_max_curr_seq_frame_w();
								int tx = goingLeft[nextSpawnIndex] ? -spriteWidth : ((LayeredMaglet) maglet).get_width() + spriteWidth;
								fp.init(fp.getX(), fp.getY(), tx, fp.getDestinationY(), SPRINT_DURATION);
								
								// update cursor
								nextSpawnIndex = (nextSpawnIndex + 1) % maxConcurentFish;
							}
						}
						
						maglet.menuWindow.close();
						break;
					}
					break;
			}
		}
			
	}
	
	public void window_key_up(Window w, int keyCode, int extra) 
	{
		if (w == maglet.menuWindow)
		{
			switch(keyCode) 
			{			
				// Shows help text for the highlighted option; a textId left at -1 keeps the help
				// window closed.
				case 7:
				{
					// Show help text for the selected option
					int textId = -1;
					
					switch(maglet.menuWindow.selectedOptionId) {
					case 26:
						textId = 9;
						break;
						
					case 30:
						textId = 5;
						break;
					
					case 60:
						textId = 21;
						break;
					
					case 27:
						textId = 17;
						break;
					
					default:
						// The loop has no break, so if names repeat the last match wins.
						for (int i = 0;i < freedFish; i++) {
							if (maglet.menuWindow.selectedOptionId == K.fishNames[i]) {
								textId = K.fishDescriptions[i];
							}
						}
						
					}
					
					if (textId != -1) 
					{
						RalvidorStringBuffer stringbuffer = maglet.helpWindowBuffer;
						stringbuffer.clear();
						maglet.strings.append_string(textId, stringbuffer);
						maglet.helpWindow.setupMessage(maglet.systemFont, stringbuffer.chars, 0, stringbuffer.length );
						maglet.helpWindow.open(this);
					}
					break;
				}
			}
		}
	}
	
}
