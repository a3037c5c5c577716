/*
 * Animates up to five fish sprites swimming across the screen, chosen from the fish the player has
 * unlocked, and offers menus to call up a chosen fish. Each slot index is shared by fishPosition,
 * fish, goingLeft and spawnRequest, so one slot is one on-screen fish. tick moves each slot's
 * slider. When a slide finishes inside the screen it is extended in the same direction. When it
 * finishes off-screen the slot respawns a fish entering from a random side. key_up opens the main
 * or spawn menu through showMenu. window_confirm_option records spawn requests that tick uses when
 * the slot's next fish enters.
 */
package com.ralvidor.kahuna;

import com.ralvidor.K;
import com.ralvidor.RalvidorGame;
import com.ralvidor.RalvidorStringBuffer;
import com.ralvidor.Slide2D;
import com.ralvidor.Window;
import com.ralvidor.pykegame.RalvidorLayer;
import com.ralvidor.slic.Spr;
import com.ralvidor.ui.RalvidorGraphics;

public class MyFishLayer extends RalvidorLayer
{
	/**
	 * Slot count; every per-slot array is sized from it in the constructor, so it must not change
	 * afterwards without reallocating them.
	 */
	public int maxConcurentFish;
	public Slide2D[] fishPosition;
	public Spr[] fish;
	public boolean[] goingLeft;

	/**
	 * tick runs slic.cleanup once slicCleanCount exceeds this, so with 5 slots (interval 10) the
	 * cleanup happens on every 11th spawn.
	 */
	public int slicCleanInterval;
	public int slicCleanCount;

	/**
	 * Number of unlocked fish; ids 0..freedFish-1 index K.fishSprites, K.fishSequenceLeft/Right,
	 * K.fishNames and K.fishDescriptions.
	 */
	public int freedFish;
	/**
	 * Per slot, the fish id to use on that slot's next respawn, or -1 to pick one normally; a set
	 * entry also makes that entry a sprint.
	 */
	public int[] spawnRequest;
	/**
	 * Round-robin slot that receives the next spawn request, wrapping modulo maxConcurentFish.
	 */
	public int nextSpawnIndex;

	/**
	 * Slide duration, in tick dt units, for a requested fish, used both to push the old fish out
	 * and to bring the new one in.
	 */
	public static int SPRINT_DURATION = 750;

	/**
	 * Last 8 key-down codes, oldest at index 0 and newest at the end.
	 */
	public int[] keyHistory;

	/**
	 * Menu last opened by showMenu; it is compared with the requested mode to decide whether to
	 * restore lastSelectionId, and it selects the branch in window_confirm_option.
	 */
	public int menuMode;
	/**
	 * Whether the spawn menu was reached from the main menu, so its back item (27) returns to the
	 * main menu instead of closing.
	 */
	public boolean cameFromMain;

	public int[] menuItems;
	public int[] spawnItems;

	public static final int MENU_MODE_NONE = 0;
	public static final int MENU_MODE_MAIN = 1;
	public static final int MENU_MODE_SPAWN = 2;

	public MyFishLayer(RalvidorGame game)
	{
		super(game);
		left_softkey_label = " Back";
		keyHistory = new int[8];
		maxConcurentFish = 5;
		fishPosition = new Slide2D[maxConcurentFish];
		spawnRequest = new int[maxConcurentFish];
		for (int i = 0; i < maxConcurentFish; i++)
		{
			fishPosition[i] = new Slide2D();
		}
		fish = new Spr[maxConcurentFish];
		goingLeft = new boolean[maxConcurentFish];
		slicCleanInterval = maxConcurentFish * 2;
		slicCleanCount = 0;
		// string ids of the main menu options
		menuItems = new int[] { 30, 60, 26 };
		// One entry per fish plus the trailing back item 27.
		spawnItems = new int[K.numberOfFish + 1];
	}

	/**
	 * Only steps 0 to 3 do work; step 4 matches no case.
	 */
	public int getNumberOfInitSteps()
	{
		return 5;
	}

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
			// cheat flag makes every fish visible
			freedFish = RalvidorGame.cheatSeeAllFish ? K.numberOfFish : maglet.score.getNumberOfFreedFishes();
			break;
		case 3:
			for (int i = 0; i < maxConcurentFish; i++)
			{
				// -1 marks a slot with no pending spawn request.
				spawnRequest[i] = -1;
			}
			break;
		}
	}

	public void destroy()
	{
		// empty  fish sprites, stop player, etc
		maglet.releaseMusic();
		for (int i = 0; i < maxConcurentFish; i++)
		{
			if (fish[i] != null)
			{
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
		// Fish are drawn into the back buffer only while another layer covers this one.
		if (!maglet.is_layer_on_top(this))
		{
			paint(g);// we will paint back buffer
		}
	}

	public void paint(RalvidorGraphics g)
	{
		for (int i = 0; i < maxConcurentFish; i++)
		{
			if (fish[i] != null)
			{
				int x = fishPosition[i].getX();
				int y = fishPosition[i].getY();
				fish[i].paint(g, x, y);
			}
		}
	}

	public boolean tick(int dt)
	{
		// are we covered by some other screen?
		if (!maglet.is_layer_on_top(this))
		{
			return false;
		}
		int w = maglet.get_width();
		int h = maglet.get_height();
		maglet.tickBubbles(dt);
		for (int i = 0; i < maxConcurentFish; i++)
		{
			if (fishPosition[i].is_done())
			{
				// Bounds are strict, so a fish at exactly x 0 or x w counts as off-screen and its
				// slot is respawned.
				if (fishPosition[i].getX() > 0 && fishPosition[i].getX() < w)
				{
					// stopped inside the screen, keep going the same way
					Slide2D slider = fishPosition[i];
					// random slide duration
					int slideDuration = ((RalvidorGame.rand() % 30000) + 10000) / 2;
					// For a non-negative rand() the duration computed above lies between 5000 and
					// 19999.
					int x = slider.getX();
					int y = slider.getY();
					// The new end repeats the finished displacement: a slide from x 100 that
					// stopped at 300 now runs on to 500.
					int xEnd = x + (x - slider.getXStart());
					int yEnd = y + (y - slider.getYStart());
					fishPosition[i].init(x, y, xEnd, yEnd, slideDuration);
				}
				else
				{
					// With no unlocked fish the slot stays idle and fish[i] remains null, so paint
					// skips it.
					if (freedFish > 0)
					{
						// enter from side - new fish
						int fishID = 0;
						boolean sprint = false;
						if (spawnRequest[i] != -1)
						{
							fishID = spawnRequest[i];
							spawnRequest[i] = -1;
							sprint = true;
						}
						else
						{
							// The flag is cleared at the end of this tick, so only slots that
							// respawn during this same tick show the newest fish.
							if (maglet.showMostRecentUnlockedFish)
							{
								// the most recent one is at freedFish - 1
								fishID = Math.max(freedFish - 1, 0);
							}
							else
							{
								fishID = RalvidorGame.rand() % freedFish;
							}
						}
						// The sprite is created on the slot's first spawn and reused afterwards
						// through changeSprite.
						if (fish[i] == null)
						{
							fish[i] = new Spr(maglet.slic, K.fishSprites[fishID]);
						}
						else
						{
							fish[i].changeSprite(K.fishSprites[fishID]);
						}
						boolean goLeft = (RalvidorGame.rand() % 2) == 0;
						goingLeft[i] = goLeft;
						// what's the good Y position to dip into?
						int startY = (RalvidorGame.rand() % (h * 2 / 4)) + (h / 4);
						int endY = startY + ((RalvidorGame.rand() % 2 == 0 ? -1 : 1) * (RalvidorGame.rand() % (h / 4)));
						int duration = 0;
						if (sprint)
						{
							duration = SPRINT_DURATION;
						}
						else
						{
							duration = 10000 + (RalvidorGame.rand() % 30000);
						}
						int startX = 0;
						int endX = 0;
						if (goLeft)
						{
							fish[i].setSeq(K.fishSequenceLeft[fishID]);
							// The widest frame width places the start and end fully outside the
							// screen edges.
							short width = fish[i].get_max_curr_seq_frame_w();
							startX = w + width;
							endX = -width;
							// A sprint stops inside the screen. With w 240 and width 40 it runs
							// from 280 to 160, and the extension branch then carries it on to 40
							// in the same direction.
							if (sprint)
							{
								endX = 2 * w / 3;
							}
						}
						else
						{
							fish[i].setSeq(K.fishSequenceRight[fishID]);
							short width = fish[i].get_max_curr_seq_frame_w();
							startX = -width;
							endX = w + width;
							if (sprint)
							{
								endX = w / 3;
							}
						}

						fishPosition[i].init(startX, startY, endX, endY, duration);
						// Counts spawns since the last slic cleanup.
						slicCleanCount++;
						if (slicCleanCount > slicCleanInterval)
						{
							maglet.slic.cleanup();
							slicCleanCount = 0;
						}
					}
				}
			}
			else
			{
				// A fish's animation frames advance only while its slide is running.
				fishPosition[i].tick(dt);
				if (fish[i] != null)
				{
					fish[i].calc(dt);
				}
			}
		}

		if( maglet.showMostRecentUnlockedFish )
		{
			// new fish was unlocked, next fish on screen will be this fish
			// do not show more recent fish now
			maglet.showMostRecentUnlockedFish = false;
			maglet.saveSettings();
		}

		return true;
	}

	public boolean key_up(int code, int keyCode)
	{
		// Code 1 opens the main menu and code 6 the spawn menu; any other key is left unhandled.
		switch (code)
		{
		case 1:
			showMenu(MENU_MODE_MAIN);
			return true;
		case 6:
			showMenu(MENU_MODE_SPAWN);
			return true;
		}
		return false;
	}

	public boolean key_down(int code, int keyCode)
	{
		// Shifts the history one place left, dropping the oldest code, before storing the new one
		// at the end.
		for (int i = 0; i < keyHistory.length - 1; i++)
		{
			keyHistory[i] = keyHistory[i + 1];
		}
		keyHistory[keyHistory.length - 1] = code;
		return false;
	}

	/**
	 * If the menu is already open, it is closed and reopened with a growth transition from its old
	 * size; otherwise it slides in from the east. The field menuMode is only updated at the very
	 * end, so the comparisons below see the previous mode.
	 */
	public void showMenu(int menuMode)
	{
		int w = maglet.menuWindow.w;
		int h = maglet.menuWindow.h;
		boolean wasOpen = false;
		if (maglet.is_layer_visible(maglet.menuWindow))
		{
			wasOpen = true;
			maglet.menuWindow._close();
		}
		switch (menuMode)
		{
		case MENU_MODE_MAIN:
			int selectedMainOption;
			if (menuMode == this.menuMode)
			{
				selectedMainOption = maglet.lastSelectionId;
			}
			else
			{
				selectedMainOption = 30;
			}
			maglet.menuWindow.setTitle(maglet.systemFont, null);
			maglet.menuWindow.setupOptions(menuItems, 0, 3, selectedMainOption, 30, 3, true);
			break;
		case MENU_MODE_SPAWN:
			cameFromMain = this.menuMode == MENU_MODE_MAIN;
			// The default highlight is the first fish name, or the back item when no fish is
			// unlocked.
			int defaultOption = freedFish > 0 ? K.fishNames[0] : 27;
			for (int i = 0; i < freedFish; i++)
			{
				spawnItems[i] = K.fishNames[i];
			}
			// The back item always comes right after the last unlocked fish name.
			spawnItems[freedFish] = 27;
			int selectedSpawnOption;
			if (menuMode == this.menuMode)
			{
				selectedSpawnOption = maglet.lastSelectionId;
			}
			else
			{
				selectedSpawnOption = defaultOption;
			}
			maglet.menuWindow.setTitle(maglet.systemFont, 60);
			maglet.menuWindow.setupOptions(spawnItems, 0, freedFish + 1, selectedSpawnOption,
					27, Math.min(5, freedFish + 1), true);
			break;
		}
		maglet.menuWindow.setupMessage(maglet.systemFont, null, 0, 0);
		maglet.menuWindow.pack(K.windowPackPolicy);
		// Confirming does not close the window, so window_confirm_option decides whether to close
		// it or switch menus.
		maglet.menuWindow.closeOnConfirmOption = false;
		if (!wasOpen)
		{
			maglet.menuWindow.setupTransition(Window.WINDOW_TRANSITION_SLIDE, 500, Window.WINDOW_FROM_EAST, 0, true);
		}
		else
		{
			maglet.menuWindow.setupTransition(Window.WINDOW_TRANSITION_GROWTH, 500, w, h, false);
		}

		maglet.menuWindow.open(this);
		this.menuMode = menuMode;

	}

	public void window_confirm_option(Window window, int gameKey, int keyCode, int optionId)
	{
		if (window == maglet.menuWindow)
		{
			// Saved so showMenu can restore the highlight when the same menu is reopened.
			maglet.lastSelectionId = maglet.menuWindow.selectedOptionId;
			switch (menuMode)
			{
			case MENU_MODE_MAIN:
				switch (maglet.menuWindow.selectedOptionId)
				{
				case 30:
					// Closing menu
					maglet.menuWindow.close();
					break;
				case 60:
					// Opening spawn menu
					showMenu(MENU_MODE_SPAWN);
					break;
				case 26:
					maglet.changeRootLayer(4);
					break;
				}
				break;
			case MENU_MODE_SPAWN:
				switch (maglet.menuWindow.selectedOptionId)
				{
				case 27:
					if(cameFromMain)
					{
						showMenu(MENU_MODE_MAIN);
					}
					else
					{
						maglet.menuWindow.close();
					}
					break;
				default:
					// all other items are fish names
					for (int i = 0; i < freedFish; i++)
					{
						if (maglet.menuWindow.selectedOptionId == K.fishNames[i])
						{
							// fish clicked here
							spawnRequest[nextSpawnIndex] = i;
							// current position
							Slide2D slider = fishPosition[nextSpawnIndex];
							short width = fish[nextSpawnIndex].get_max_curr_seq_frame_w();
							int endX = 0;
							if (goingLeft[nextSpawnIndex])
							{
								endX = -width;
							}
							else
							{
								endX = maglet.get_width() + width;
							}
							// The current destination Y is kept, so only the horizontal path and
							// the duration change.
							slider.init(slider.getX(), slider.getY(), endX, slider.getDestinationY(),
									SPRINT_DURATION);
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

	public void window_key_up(Window window, int code, int keyCode)
	{
		if (window == maglet.menuWindow)
		{
			switch (code)
			{
			// Code 7 opens help text for the highlighted option; a fish name shows that fish's
			// description.
			case 7:
				int helpLanguageId = -1;
				switch (maglet.menuWindow.selectedOptionId)
				{
				case 60:
					helpLanguageId = 21;
					break;
				case 27:
					helpLanguageId = 17;
					break;
				case 30:
					helpLanguageId = 5;
					break;
				case 26:
					helpLanguageId = 9;
					break;
				default:
					for (int i = 0; i < freedFish; i++)
					{
						if (maglet.menuWindow.selectedOptionId == K.fishNames[i])
						{
							helpLanguageId = K.fishDescriptions[i];
						}
					}
					break;
				}
				// An option id with no matching text opens no help window.
				if (helpLanguageId != -1)
				{
					RalvidorStringBuffer buffer = maglet.helpWindowBuffer;
					buffer.clear();
					maglet.strings.append_string(helpLanguageId, buffer);
					maglet.helpWindow.setupMessage(maglet.systemFont, buffer.chars, 0, buffer.length);
					maglet.helpWindow.open(this);
				}
				break;
			}
		}
	}
}
