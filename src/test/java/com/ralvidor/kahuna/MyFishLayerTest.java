/*
 * Drives the running game in MicroEmulator with key presses and menu choices to check the fish
 * tank layer and how the game pauses and resumes. One game is started for the whole class, and the
 * tests run in name order because each one begins on the screen the previous test left. Test a
 * opens the tank, b and c use its spawn menu, d and da pause with the tank on top, and e and f
 * leave it through SOFT_LEFT. The helpers wrap the menu path into the tank, a reflective read of a
 * Spr's sprite id and a poll on the tank's spawn slots. Many checks depend on timing, so their
 * sleeps are sized against the tank's sprint duration.
 */
package com.ralvidor.kahuna;

import static com.ralvidor.GamePlayer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvidor.K;
import com.ralvidor.MessageWindow;
import com.ralvidor.RalvidorGame;
import com.ralvidor.maglet.Event;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.slic.Spr;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The fish tank, and pausing and resuming the game, played in MicroEmulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyFishLayerTest {

	/**
	 * Set once in startGame and never reset, so a test that stops part way leaves every later test
	 * on whatever screen it reached.
	 */
	static RalvidorGame game;

	@BeforeClass
	public static void startGame() throws Exception {
		// RIGHT is passed to start as it stands. FIRE then moves on to a MessageWindow, which is
		// the screen openTank expects to begin from.
		game = start("target/ralvidor.jad", RIGHT);
		press(FIRE);
		waitForTop(MessageWindow.class);
	}

	/**
	 * Chooses menu entry 37, waits for the next MessageWindow, then chooses 34. The cast is done
	 * only after MyFishLayer is on top, because before that get_top_layer could still return the
	 * menu.
	 */
	static MyFishLayer openTank() throws Exception {
		choose(37);
		waitForTop(MessageWindow.class);
		choose(34);
		waitForTop(MyFishLayer.class);
		return (MyFishLayer) game.get_top_layer();
	}

	/**
	 * Reflection reaches Spr's private sprInfoID, so the tests can compare a fish's sprite with
	 * K.fishSprites. This breaks if that field is renamed.
	 */
	static int sprite(Spr fish) throws Exception {
		Field id = Spr.class.getDeclaredField("sprInfoID");
		id.setAccessible(true);
		return id.getInt(fish);
	}

	/**
	 * The tests take spawnRequest[slot] returning to -1 as a sign that the tank has handled the
	 * request. Test b sees it hold the chosen fish right after the menu choice.
	 */
	static void waitForSprint(final MyFishLayer tank, final int slot) throws Exception {
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(tank.spawnRequest[slot] == -1);
			}
		});
	}

	@Test
	public void a_theTankShowsTheTwoFishFreeAtFirst() throws Exception {
		MyFishLayer tank = openTank();
		assertEquals(2, tank.freedFish);
		// Every slot in fish is checked, not only two of them, so several slots may show the same
		// free fish.
		for (int i = 0; i < tank.fish.length; i++) {
			int id = sprite(tank.fish[i]);
			assertTrue("fish " + id, id == K.fishSprites[0] || id == K.fishSprites[1]);
		}
	}

	@Test
	public void b_theSpawnMenuSendsTheChosenFishInAtASprint() throws Exception {
		MyFishLayer tank = (MyFishLayer) game.get_top_layer();
		// Fish 1 is spawned first and then fish 0. The slot is read before FIRE because the
		// request is expected to land at that index.
		for (int n = 1; n >= 0; n--) {
			int slot = tank.nextSpawnIndex;
			press(FIRE);
			waitForTop(MessageWindow.class);
			assertEquals(60, game.menuWindow.titleId);
			choose(K.fishNames[n]);
			assertEquals(n, tank.spawnRequest[slot]);
			waitForSprint(tank, slot);
			assertEquals(K.fishSprites[n], sprite(tank.fish[slot]));
			// The extra 300 ms lets the sprint finish. Afterwards x must be within 20 px of a
			// third or two thirds of the width: with a width of 240 that means 61 to 99 or 141 to
			// 179.
			Thread.sleep(MyFishLayer.SPRINT_DURATION + 300);
			int x = tank.fishPosition[slot].getX();
			int w = game.get_width();
			assertTrue("x " + x, Math.abs(x - w / 3) < 20 || Math.abs(x - 2 * w / 3) < 20);
		}
	}

	@Test
	public void c_theHelpKeyDescribesEachFish() throws Exception {
		// FIRE reopens the spawn menu. For each of the first two entries, SOFT_RIGHT opens
		// helpWindow with that fish's description, SOFT_LEFT returns to the menu and DOWN moves
		// on. The last SOFT_LEFT goes back to the tank, which test d needs.
		press(FIRE);
		waitForTop(MessageWindow.class);
		for (int n = 0; n < 2; n++) {
			press(SOFT_RIGHT);
			waitForTop(MessageWindow.class);
			assertTrue(game.get_top_layer() == game.helpWindow);
			assertEquals(game.strings.get_string_object(K.fishDescriptions[n]), message(game.helpWindow));
			press(SOFT_LEFT);
			waitForTop(MessageWindow.class);
			press(DOWN);
		}
		press(SOFT_LEFT);
		waitForTop(MyFishLayer.class);
	}

	@Test
	public void d_pausingStopsTheTankUntilItResumes() throws Exception {
		MyFishLayer tank = (MyFishLayer) game.get_top_layer();
		// pauseApp is called through MIDletBridge the way the platform would call it. The 300 ms
		// wait lets any frame in progress finish before x is sampled.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(game.paused);
		Thread.sleep(300);
		int x = tank.fishPosition[0].getX();
		Thread.sleep(1000);
		assertEquals(x, tank.fishPosition[0].getX());
		MIDletBridge.getMIDletAccess().startApp();
		assertFalse(game.paused);
		Thread.sleep(2000);
		// This check assumes fish 0 keeps swimming after resume, so a fish at rest would fail it.
		assertTrue(tank.fishPosition[0].getX() != x);
	}

	@Test
	public void da_timersFireWithoutADelayAndAfterAPause() throws Exception {
		MyFishLayer tank = (MyFishLayer) game.get_top_layer();
		// A zero-delay timer runs for 300 ms and is then cancelled. The fish must still move
		// afterwards, which shows the event loop did not stall.
		int timer = game.createTimer(0, 0, true, 7);
		Thread.sleep(300);
		game.cancelTimer(timer);
		int x = tank.fishPosition[0].getX();
		Thread.sleep(1500);
		assertTrue("the event loop runs", tank.fishPosition[0].getX() != x);

		// a one-shot timer's event still queued when the game pauses
		Field lock = Maglet.class.getDeclaredField("processEventMutex");
		lock.setAccessible(true);
		Method timers = Maglet.class.getDeclaredMethod("processTicksAndTimers");
		timers.setAccessible(true);
		// Holding Maglet's processEventMutex keeps the loop from handling events while
		// processTicksAndTimers is invoked directly. This leaves the one-shot TIMER event queued
		// when pauseApp runs, and the timer must still become inactive after startApp.
		synchronized (lock.get(null)) {
			Thread.sleep(300);
			timer = game.createTimer(0, 0, 7);
			timers.invoke(game);
			assertTrue(Event.contains(Maglet.TIMER));
			MIDletBridge.getMIDletAccess().pauseApp();
		}
		MIDletBridge.getMIDletAccess().startApp();
		final int oneShot = timer;
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(!game.isTimerActive(oneShot));
			}
		});
	}

	@Test
	public void e_theNewestFishSwimsFirstOnceMoreAreFree() throws Exception {
		// Leaves the tank through menu entry 26 and gives levels 0 to 3 a score of 100 in mode 0.
		// Reopening the tank must then show 9 free fish.
		press(SOFT_LEFT);
		waitForTop(MessageWindow.class);
		choose(26);
		waitForTop(MessageWindow.class);
		for (int level = 0; level < 4; level++) {
			game.score.setScore(level, 0, 100);
		}
		// With the flag set, the tank must show the newest freed fish, K.fishSprites[8], in slot 0
		// and clear the flag. loadSettings must then also leave it false.
		game.showMostRecentUnlockedFish = true;
		MyFishLayer tank = openTank();
		assertEquals(9, tank.freedFish);
		assertEquals(K.fishSprites[8], sprite(tank.fish[0]));
		assertFalse(game.showMostRecentUnlockedFish);
		game.showMostRecentUnlockedFish = true;
		game.loadSettings();
		assertFalse(game.showMostRecentUnlockedFish);
	}

	@Test
	public void f_aPausedTimedLevelKeepsItsTime() throws Exception {
		// Goes from the tank through entries 26 and 36 to level selection. FIRE then SOFT_LEFT
		// starts a level, and the wait for timeSpent to pass 500 makes sure the clock is running
		// before the pause.
		press(SOFT_LEFT);
		waitForTop(MessageWindow.class);
		choose(26);
		waitForTop(MessageWindow.class);
		choose(36);
		waitForTop(LevelSelectionWindow.class);
		press(FIRE);
		waitForTop(MessageWindow.class);
		press(SOFT_LEFT);
		waitFor(new Callable() {
			public Object call() {
				return Boolean.valueOf(((BoardLayer) game.get_root_layer()).timeSpent > 500);
			}
		});
		BoardLayer board = (BoardLayer) game.get_root_layer();
		MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep(300);
		int time = board.timeSpent;
		Thread.sleep(1500);
		assertEquals(time, board.timeSpent);
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(2000);
		// The upper bound of time + 1500 would be exceeded if the 1.8 s spent paused were added to
		// timeSpent.
		assertTrue("time " + board.timeSpent, board.timeSpent > time && board.timeSpent < time + 1500);
	}
}
