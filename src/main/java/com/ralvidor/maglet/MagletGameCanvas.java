package com.ralvidor.maglet;

import com.ralvidor.ui.game.GameCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * The canvas a Maglet shows. It posts the key and pointer events it receives
 * to the running Maglet, with key codes translated into the ML_VK_ codes.
 */
public class MagletGameCanvas extends GameCanvas {

	/** Key code of the left soft key. */
	private static final int KEY_SOFT_LEFT = -6;

	/** Key code of the right soft key. */
	private static final int KEY_SOFT_RIGHT = -7;

	/** Key code of the clear key. */
	private static final int KEY_CLEAR = -8;

	/**
	 * @return the graphics of the off-screen buffer, shown by flushGraphics
	 */
	public Graphics getGraphics() {
		return super.getGraphics();
	}

	/**
	 * Translates a device key code into a Maglet key code: character keys
	 * keep their code, the soft keys and the clear key become
	 * ML_VK_SOFTKEY_LEFT, ML_VK_SOFTKEY_RIGHT and ML_VK_ESCAPE, and other keys
	 * become their game action.
	 *
	 * @param keyCode the device key code
	 * @return the Maglet key code
	 */
	public int translateKey(int keyCode) {
		switch (keyCode) {
		case KEY_SOFT_LEFT:
			return Maglet.ML_VK_SOFTKEY_LEFT;
		case KEY_SOFT_RIGHT:
			return Maglet.ML_VK_SOFTKEY_RIGHT;
		case KEY_CLEAR:
			return Maglet.ML_VK_ESCAPE;
		}
		if (keyCode < 0) {
			int action = super.getGameAction(keyCode);
			if (action != 0) {
				return action;
			}
		}
		return keyCode;
	}

	protected void keyPressed(int keyCode) {
		post(Maglet.KEYDOWN, translateKey(keyCode), -1);
	}

	protected void keyReleased(int keyCode) {
		post(Maglet.KEYUP, translateKey(keyCode), -1);
	}

	protected void keyRepeated(int keyCode) {
		post(Maglet.KEYREPEAT, translateKey(keyCode), -1);
	}

	protected void pointerPressed(int x, int y) {
		post(Maglet.POINTERDOWN, x, y);
	}

	protected void pointerReleased(int x, int y) {
		post(Maglet.POINTERUP, x, y);
	}

	protected void pointerDragged(int x, int y) {
		post(Maglet.POINTERDRAG, x, y);
	}

	private void post(int type, int paramInt1, int paramInt2) {
		Maglet.getInstance().postEvent(type, paramInt1, paramInt2, null,
				Maglet.KEY_PRIORITY);
	}
}
