package com.ralvidor;

import static org.junit.Assert.assertTrue;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.pykegame.RalvidorLayer;

import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game as a player would: MicroEmulator runs the MIDlet headless,
 * with the properties of a JAD, and keys are pressed on its display.
 */
public class GamePlayer {

	/**
	 * Arrows, fire and soft keys have negative codes; digits are pressed as their char codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
			SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Starts the game, answers the sound prompt and waits for the title.
	 *
	 * @param jad       the JAD whose properties the game gets
	 * @param soundSide LEFT for sound on, RIGHT for sound off
	 */
	public static RalvidorGame start(final String jad, int soundSide) throws Exception {
		// The emulator gets its own thread, so this one can poll the game state and press keys.
		new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad,
						"com.ralvidor.RalvidorGame"});
			}
		}).start();
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(Maglet.getState() == Maglet.STATE_SOUNDPROMPT);
			}
		});
		// The sound choice is made first; FIRE then confirms it.
		press(soundSide);
		press(FIRE);
		waitForTop(com.ralvidor.kahuna.MainMenuLayer.class);
		return RalvidorGame.maglet;
	}

	/** Presses and releases a key, then lets the game handle it. */
	public static void press(int key) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		// The game handles the key on its own thread; the pause lets it do so before the caller
		// reads state.
		Thread.sleep(150);
	}

	/** Moves the selection of the open menu to an option and confirms it. */
	public static void choose(int optionId) throws Exception {
		// At most 12 steps down; the assert below fails if the option was never reached.
		for (int i = 0; i < 12 && RalvidorGame.maglet.menuWindow.selectedOptionId != optionId; i++) {
			press(DOWN);
		}
		assertTrue("option " + optionId, RalvidorGame.maglet.menuWindow.selectedOptionId == optionId);
		press(FIRE);
	}

	/** Waits until a layer of the class is on top and no transition runs. */
	public static void waitForTop(final Class layerClass) throws Exception {
		waitFor(new Callable() {
			public Object call() {
				RalvidorGame game = RalvidorGame.maglet;
				if (game == null || game.layer_stack_size == 0) {
					return Boolean.FALSE;
				}
				RalvidorLayer top = game.get_top_layer();
				// A top entry with status 0 and a hidden layerController mean no transition runs.
				return Boolean.valueOf(layerClass.isInstance(top) && game.layer_stack[game.layer_stack_size - 1].status == 0
						&& !game.is_layer_visible(game.layerController));
			}
		});
		// Extra settling time after the condition holds, before the caller's next key.
		Thread.sleep(600);
	}

	/** @return the condition that the layer is on top */
	public static Callable top(final Object layer) {
		return new Callable() {
			public Object call() {
				return Boolean.valueOf(RalvidorGame.maglet.get_top_layer() == layer);
			}
		};
	}

	/** Waits up to 20 s for a condition. */
	public static void waitFor(Callable condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!Boolean.TRUE.equals(condition.call())) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Polls every 50 ms until the deadline.
			Thread.sleep(50);
		}
	}

	/** @return the text of the system window's message */
	public static String message(MessageWindow window) {
		return new String(window.message, window.message_offset, window.message_length);
	}
}
