package com.ralvidor.ralvidorSound;

import com.ralvidor.maglet.Maglet;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound framework of the Ralvidor games, over MMAPI: players loaded from
 * resources by id, one of them playing at a time.
 */
public final class RalvidorSound2 {

	/**
	 * Defaults to false, so nothing plays until sound is turned on.
	 */
	private static boolean soundEnabled;

	/** The loaded players; a sound's id is its index. */
	private static final Player[] players = new Player[16];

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
	 * @return whether the sound is on
	 */
	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	/**
	 * Loads a sound resource: ".mid" files are MIDI, others WAV.
	 *
	 * @param name the resource name
	 * @return the sound's id, -1 if it could not be loaded
	 */
	public static int load(String name) {
		// The first free slot is taken. When all 16 are in use, or the load fails, -1 is returned
		// and the slot stays free.
		for (int id = 0; id < players.length; id++) {
			if (players[id] == null) {
				try {
					InputStream in = Maglet.getResourceInputStream(name);
					players[id] = Manager.createPlayer(in,
							name.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
					players[id].realize();
					return id;
				} catch (Exception e) {
					if (players[id] != null) {
						players[id].close();
					}
					players[id] = null;
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * Plays a loaded sound from its start, if sound is on.
	 *
	 * @param id        the sound's id
	 * @param loopCount how many times to play it, -1 for ever
	 * @param volume    the volume, 0 to 100
	 */
	public static void play(int id, int loopCount, int volume) {
		// An id of 16 or more throws ArrayIndexOutOfBoundsException.
		if (!soundEnabled || id < 0 || players[id] == null) {
			return;
		}
		// The previous sound is stopped first, so only one plays at a time.
		stop();
		player = players[id];
		try {
			player.setLoopCount(loopCount);
			// Rewinding makes each play start from the beginning, even for a sound that was
			// stopped midway. Failures are swallowed, and player stays set.
			player.setMediaTime(0);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
			player.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Stops the sound that plays; it stays stopped when the game resumes.
	 */
	public static void stop() {
		eventPause();
		// Clearing player keeps eventResume from restarting this sound.
		player = null;
	}

	/**
	 * Releases a loaded sound.
	 */
	public static void release(int id) {
		if (id >= 0 && players[id] != null) {
			// The current reference is cleared before close, so pause and resume never touch a
			// closed player.
			if (players[id] == player) {
				player = null;
			}
			players[id].close();
			players[id] = null;
		}
	}

	/**
	 * Stops the sound that plays while the game is paused.
	 */
	public static void eventPause() {
		// player is kept, so eventResume continues from the point where playback stopped.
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
