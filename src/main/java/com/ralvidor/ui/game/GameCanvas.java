package com.ralvidor.ui.game;

/**
 * The full-screen game canvas of the Ralvidor games. Key codes that were
 * already translated into Maglet's ML_VK_ codes (game actions, escape and
 * the soft keys) keep their meaning in getGameAction.
 */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {

	/** The highest translated key code, ML_VK_SOFTKEY_RIGHT. */
	private static final int MAX_TRANSLATED_KEY = 31;

	private boolean dKeypadEnabled = true;

	protected GameCanvas() {
		super(false);
		setFullScreenMode(true);
	}

	/**
	 * @return the width of the screen
	 */
	public int getScreenWidth() {
		return getWidth();
	}

	/**
	 * @return the height of the screen
	 */
	public int getScreenHeight() {
		return getHeight();
	}

	/**
	 * Returns the game action of a key code; a translated key code is its
	 * own game action. Number keys have none while the directional keypad
	 * is disabled.
	 *
	 * @param keyCode the key code
	 * @return the game action, 0 if the key has none
	 */
	public int getGameAction(int keyCode) {
		if (keyCode > 0 && keyCode <= MAX_TRANSLATED_KEY) {
			return keyCode;
		}
		if (!dKeypadEnabled && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 0;
		}
		try {
			return super.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/**
	 * @param enabled whether the number keys also act as the directional keypad
	 */
	public void setDKeypadEnabled(boolean enabled) {
		dKeypadEnabled = enabled;
	}
}
