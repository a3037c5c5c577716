/*
 * Plays the game's start-up and main menu in MicroEmulator, all through one game that startGame
 * launches once. JUnit runs the tests in name order, and each test but the last leaves the main
 * menu on top, so a later test starts where the earlier one stopped. f_ expects the Extras item
 * that e_ left selected, and z_ runs last because it quits the game. The two h_ tests run sound
 * first, since "h_aS" sorts before "h_aW".
 */
package com.ralvidor;

import static com.ralvidor.GamePlayer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvidor.kahuna.MainMenuLayer;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.ralvidorSound.RalvidorSound2;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs of the start-up and the main menu, played in MicroEmulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RalvidorGameTest {

	static RalvidorGame game;

	@BeforeClass
	public static void startGame() throws Exception {
		// LEFT answers the sound prompt with sound on, which a_ then checks.
		game = start("target/ralvidor.jad", LEFT);
	}

	@Test
	public void a_startsThroughTheSoundPromptToTheTitleThenTheMenu() throws Exception {
		assertTrue(com.ralvidor.ralvidorSound.RalvidorSound2.isSoundEnabled());
		assertTrue(game.pressAnyKey);
		assertFalse(game.is_layer_visible(game.menuWindow));
		press(FIRE);
		waitForTop(MessageWindow.class);
		assertFalse(game.pressAnyKey);
		// The expected option ids in menu order; the count must match too, so an added item fails
		// the test.
		int[] items = {35, 36, 41, 37, 33, 26};
		assertEquals(items.length, game.menuWindow.optionsCount);
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], game.menuWindow.optionsId[i]);
		}
	}

	@Test
	public void b_classicAndTimedOpenTheLevelSelection() throws Exception {
		choose(35);
		waitForTop(com.ralvidor.kahuna.LevelSelectionWindow.class);
		assertEquals(0, game.gameMode);
		// The left soft key leaves the level selection for the main menu.
		press(SOFT_LEFT);
		waitForTop(MessageWindow.class);
		choose(36);
		waitForTop(com.ralvidor.kahuna.LevelSelectionWindow.class);
		assertEquals(1, game.gameMode);
		press(SOFT_LEFT);
		waitForTop(MessageWindow.class);
	}

	@Test
	public void c_aboutShowsTheVersionOfTheJad() throws Exception {
		choose(33);
		waitFor(top(game.systemWindow));
		// The message holds "1.0.0" after its first character, the version this test expects in
		// target/ralvidor.jad.
		assertTrue(message(game.systemWindow), message(game.systemWindow).indexOf("1.0.0") > 0);
		press(SOFT_LEFT);
		waitForTop(MessageWindow.class);
		assertTrue(game.get_top_layer() == game.menuWindow);
	}

	@Test
	public void d_instructionsPagesAndTheControlsPage() throws Exception {
		choose(41);
		waitForTop(MessageWindow.class);
		assertEquals(41, game.menuWindow.titleId);
		choose(103);
		waitForTop(MessageWindow.class);
		assertEquals(103, game.systemWindow.titleId);
		assertEquals(game.strings.get_string_object(102), message(game.systemWindow));
		press(SOFT_LEFT);
		waitForTop(MessageWindow.class);
		choose(77);
		waitForTop(MessageWindow.class);
		String controls = message(game.systemWindow);
		// The controls text names the Right key and contains no "$X".
		assertTrue(controls, controls.indexOf("Right") >= 0 && controls.indexOf("$X") < 0);
		press(SOFT_LEFT);
		waitForTop(MessageWindow.class);
		choose(27);
		waitForTop(MessageWindow.class);
		// Choosing 27 returns to the main menu with the item it came from selected.
		assertEquals(41, game.menuWindow.selectedOptionId);
	}

	@Test
	public void e_extrasCycleTheVolumeAndTheAudioModeAndSaveThem() throws Exception {
		choose(37);
		waitForTop(MessageWindow.class);
		int volume = game.getVolumeLabelId();
		choose(volume);
		// The volume labels run from 49 to 53 and wrap: label 52 becomes 49 + 4 % 5 = 53, and 53
		// becomes 49 + 0 = 49.
		assertEquals(49 + (volume - 48) % 5, game.getVolumeLabelId());
		assertEquals(game.getVolumeLabelId(), game.menuWindow.optionsId[1]);
		int mode = game.getAudioModeLabelId();
		choose(mode);
		// The audio mode labels 57 to 59 wrap the same way: 59 becomes 57 + 3 % 3 = 57.
		assertEquals(57 + (mode - 56) % 3, game.getAudioModeLabelId());

		int musicVolume = game.musicVolume;
		int audioMode = game.audioMode;
		game.musicVolume = -1;
		// Setting both to -1 shows that loadSettings really reads the saved values; a saved music
		// volume of 0 is expected back as 70.
		game.audioMode = -1;
		game.loadSettings();
		assertEquals(musicVolume == 0 ? 70 : musicVolume, game.musicVolume);
		assertEquals(audioMode, game.audioMode);
		choose(27);
		waitForTop(MessageWindow.class);
	}

	@Test
	public void f_theHelpKeyExplainsTheSelectedItem() throws Exception {
		// The Extras item that e_ returned from is still selected.
		assertEquals(37, game.menuWindow.selectedOptionId);
		press(SOFT_RIGHT);
		waitForTop(MessageWindow.class);
		assertTrue(game.get_top_layer() == game.helpWindow);
		assertEquals(game.strings.get_string_object(13), message(game.helpWindow));
		press(SOFT_LEFT);
		waitForTop(MessageWindow.class);
		assertTrue(game.get_top_layer() == game.menuWindow);
	}

	@Test
	public void g_keysMapToTheLayersGameKeys() {
		int[][] keys = {
			{GamePlayer.UP, 4}, {GamePlayer.DOWN, 5}, {GamePlayer.LEFT, 2}, {GamePlayer.RIGHT, 3},
			{GamePlayer.FIRE, 6}, {GamePlayer.SOFT_LEFT, 1}, {GamePlayer.SOFT_RIGHT, 7},
			{'1', 8}, {'3', 9}, {'7', 10}, {'9', 11}, {'2', 0}};
		for (int i = 0; i < keys.length; i++) {
			int code = game.getMagletGameCanvas().translateKey(keys[i][0]);
			// Event type 9 with a translated key: the number keys 1, 3, 7 and 9 give 8 to 11, and
			// 2 gives 0.
			assertEquals("key " + keys[i][0], keys[i][1], game.get_game_key(9, code, -1, null));
		}
		assertEquals(3, game.get_game_key(23, 4, -1, null));
		// Type 23 keeps its parameter in lastGetGameKeyRepeat, and a later call with -2 is
		// expected to return that 4.
		assertEquals(4, game.lastGetGameKeyRepeat);
		assertEquals(4, game.get_game_key(23, 0, -2, null));
		assertEquals(6, game.get_game_key(21, 0, 0, null));
		assertEquals(-1, game.get_game_key(3, 0, 0, null));
	}

	@Test
	public void h_aStoppedSoundStaysStoppedWhenThePausedGameResumes() throws Exception {
		RalvidorSound2.setSoundEnabled(true);
		int id = game.findTrack(K.titleMusic);
		game.playTrackOnce(id);
		// Reflection reads the private players array to reach the Player behind the id.
		Field players = RalvidorSound2.class.getDeclaredField("players");
		players.setAccessible(true);
		Player sound = ((Player[]) players.get(null))[id];
		assertEquals(Player.STARTED, sound.getState());
		// stop clears the current player, so resuming finds nothing to start; a stopped MMAPI
		// player stays PREFETCHED.
		RalvidorSound2.stop();
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals(Player.PREFETCHED, sound.getState());
		game.stopTrackById(id);
	}

	@Test
	public void h_aWindowOpenedAtALaterOptionShowsIt() throws Exception {
		MessageWindow window = new MessageWindow(game);
		window.setupOptions(new int[] {35, 36, 41, 37, 33, 26}, 0, 6, 35, 26, 2, false);
		Field mutex = Maglet.class.getDeclaredField("processEventMutex");
		mutex.setAccessible(true);
		synchronized (mutex.get(null)) { // the game's thread handles no event meanwhile
			window.open(null, 33);
			window._close();
		}
		// Option 33 is index 4 of the list, and it must lie among the two options shown from
		// topOption, so topOption is 3 or 4.
		assertEquals(4, window.selectedOptionIndex);
		assertTrue(window.topOption <= 4 && 4 < window.topOption + 2);
	}

	@Test
	public void z_exitAsksThenQuitsOnYes() throws Exception {
		choose(26);
		waitFor(top(game.systemWindow));
		assertEquals(2, game.systemWindow.optionsCount);
		assertEquals(43, game.systemWindow.selectedOptionId);
		// The exit question opens on 43, and UP moves to 42, which FIRE confirms.
		press(UP);
		assertEquals(42, game.systemWindow.selectedOptionId);
		press(FIRE);
		waitFor(new java.util.concurrent.Callable() {
			public Object call() {
				return Boolean.valueOf(game.shutted_down);
			}
		});
	}
}
