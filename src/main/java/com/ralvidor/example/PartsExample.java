package com.ralvidor.example;

import com.ralvidor.Font;
import com.ralvidor.RalvidorGame;
import com.ralvidor.RepeatableTileMap;
import com.ralvidor.TextField;
import com.ralvidor.TileSet;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.net.NetClient;
import com.ralvidor.net.OnlineMenu;
import com.ralvidor.pykegame.FontData;
import com.ralvidor.slic.MetaSprite;
import com.ralvidor.slic.Slic;
import com.ralvidor.ui.RalvidorGraphics;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Shows the parts the game offers that none of its screens opens. The canvas
 * draws a tile map that repeats its top rows and right columns
 * (RepeatableTileMap over the TileSet /tiles.png), the meta sprite 1 (a
 * clownfish with bubbles) and a keypad text field (TextField: digits type
 * letters, pressing a key again within a second cycles its letters, left
 * deletes, right ends the letter, up and down cycle it, fire ends editing).
 * The right soft key opens the online menu (OnlineMenu over NetClient, at the
 * address of the application property NetClient.URL_PROPERTY); its Back
 * returns to the canvas.
 */
public class PartsExample extends Maglet implements CommandListener {

	public TextField name;

	public RepeatableTileMap map;

	public MetaSprite fish;

	public NetClient netClient;

	private Font font;

	/**
	 * The key down last, so that the key up of a key pressed before the
	 * example started is not taken.
	 */
	private int keyDown = -1;

	public boolean processEvent(int type, int key, int paramInt2, Object paramObj) {
		switch (type) {
		case INIT:
			FontData fontData = new FontData();
			fontData.init(0);
			font = new Font(fontData);
			name = new TextField(12);
			name.setLayout(font, 0x204080, 0x404040, 0xffffff, false);
			name.selected = true;
			// the clip stack RepeatableTileMap uses, set up by the game at its start
			RalvidorGame.clipXs = new int[4];
			RalvidorGame.clipYs = new int[4];
			RalvidorGame.clipWidths = new int[4];
			RalvidorGame.clipHeights = new int[4];
			map = new RepeatableTileMap();
			map.tiles = new TileSet(RalvidorGame.loadRalvidorImage("/tiles.png"), 16, 16);
			map.nCol = 4;
			map.nRow = 3;
			map.map = new byte[] {0, 1, 0, 1, 0, 0, 1, 0, 2, 3, 2, 3};
			map.offsetY = getHeight() / 2 - 3 * 16;
			map.repeatableTopRows = 1;
			map.repeatableRightCols = 2;
			try {
				fish = new MetaSprite(new Slic("/main.spk"), 1);
				fish.loadSprites();
			} catch (IOException e) {
			}
			netClient = new NetClient(getAppProperty(NetClient.URL_PROPERTY));
			enableTickEvents(100);
			return true;
		case TICK:
			fish.calc(100);
			invalidateScreen();
			return true;
		case PAINT:
			paint((RalvidorGraphics) paramObj);
			return true;
		case KEYDOWN:
			keyDown = key;
			if (key == ML_VK_SOFTKEY_RIGHT) {
				new OnlineMenu(netClient, Display.getDisplay(this), this).showMainScreen();
			} else {
				name.keyDown(command(key), key);
			}
			return true;
		case KEYUP:
			if (key == keyDown) {
				name.keyUp(command(key), key);
			}
			return true;
		}
		return false;
	}

	/**
	 * @return the game key of a key, as RalvidorGame.get_game_key gives it:
	 *         1 back, 2 left, 3 right, 4 up, 5 down, 6 fire, 0 none
	 */
	private static int command(int key) {
		switch (key) {
		case ML_VK_SOFTKEY_LEFT:
			return 1;
		case ML_VK_LEFT:
			return 2;
		case ML_VK_RIGHT:
			return 3;
		case ML_VK_UP:
			return 4;
		case ML_VK_DOWN:
			return 5;
		case ML_VK_FIRE:
			return 6;
		}
		return 0;
	}

	public void paint(RalvidorGraphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		map.paint(g, 0, 0, w, h / 2);
		fish.paint(g, w / 2 - 20, h / 4);
		int y = h / 2 + 6;
		text(g, "Name (keypad):", 8, y);
		y += font.line_height + 2;
		name.paint(g, 8, y, w - 16);
		y += name.getHeight() + 6;
		text(g, "Fire: start/end editing", 8, y);
		text(g, "Right soft key: online", 8, y + font.line_height + 2);
	}

	private void text(RalvidorGraphics g, String s, int x, int y) {
		char[] chars = s.toCharArray();
		font.paint_chars(g, chars, 0, chars.length, x, y);
	}

	/**
	 * Returns to the canvas when the online menu is left.
	 */
	public void commandAction(Command c, Displayable d) {
		Display.getDisplay(this).setCurrent(theGameCanvas);
	}
}
