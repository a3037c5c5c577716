package com.ralvidor.ralvidorSound;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The sound framework of the Ralvidor games, over MMAPI.
 */
public final class RalvidorSound2 {

	private static boolean soundEnabled;

	/** The player of the sound that plays, or null. */
	private static Player player;

	/**
	 * Turns the sound on or off, as the player chose in the sound prompt.
	 */
	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (!enabled) {
			eventPause();
		}
	}

	/**
	 * Stops the sound that plays while the game is paused.
	 */
	public static void eventPause() {
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException e) {
			}
		}
	}

	/**
	 * Starts the stopped sound again when the game resumes, if sound is on.
	 */
	public static void eventResume() {
		if (soundEnabled && player != null) {
			try {
				player.start();
			} catch (MediaException e) {
			}
		}
	}
}
