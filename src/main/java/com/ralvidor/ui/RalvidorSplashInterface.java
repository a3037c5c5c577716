package com.ralvidor.ui;

/**
 * A splash screen that a Maglet shows before the game.
 */
public interface RalvidorSplashInterface {

	/**
	 * Handles a Maglet event.
	 *
	 * @return false once the splash is done, true while it is shown
	 */
	boolean processEvent(int type, int paramInt1, int paramInt2, Object paramObj);
}
