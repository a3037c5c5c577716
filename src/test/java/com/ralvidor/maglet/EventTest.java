/*
 * Exercises the static queue in Event directly, with no game running: the order in which remove
 * hands events back, the per-type limit on how many can be queued, and the bulk removals used for
 * pausing and for timers. The queue is static, so each test rebuilds it at Maglet.QUEUE_SIZE
 * before it starts. The last argument to add is each type's posting limit, which the second test
 * exercises.
 */
package com.ralvidor.maglet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class EventTest {

	@Before
	public void emptyQueue() {
		Event.initPriorityQueue(Maglet.QUEUE_SIZE);
	}

	@Test
	public void removesHighestPriorityFirstThenOldest() {
		Event.add(Maglet.TICK, 1, -1, null, Maglet.TICK_PRIORITY, 2);
		Event.add(Maglet.KEYDOWN, 2, -1, null, Maglet.KEY_PRIORITY, 8);
		Event.add(Maglet.TICK, 3, -1, null, Maglet.TICK_PRIORITY, 2);
		Event.add(Maglet.KEYUP, 4, -1, null, Maglet.KEY_PRIORITY, 8);
		Event.add(Maglet.PAINT, 5, -1, null, Maglet.PAINT_PRIORITY, 1);

		// The order is PAINT, then both key events oldest first, then both ticks oldest first. So
		// PAINT_PRIORITY ranks above KEY_PRIORITY, which ranks above TICK_PRIORITY.
		int[] order = {5, 2, 4, 1, 3};
		for (int i = 0; i < order.length; i++) {
			Event e = Event.remove();
			assertEquals(order[i], e.paramInt1);
			// getLastRemoved must return the very object that remove just handed back.
			assertSame(e, Event.getLastRemoved());
		}
		assertTrue(Event.isEmpty());
		// An empty queue makes remove return null rather than throw.
		assertNull(Event.remove());
	}

	@Test
	public void dropsEventsPastTheirTypesPostLimit() {
		Event.add(Maglet.PAINT, 1, -1, null, Maglet.PAINT_PRIORITY, 1);
		// With a limit of 1, this second PAINT is dropped because one is already queued, so only
		// events 1 and 3 come out.
		Event.add(Maglet.PAINT, 2, -1, null, Maglet.PAINT_PRIORITY, 1);
		Event.add(Maglet.TICK, 3, -1, null, Maglet.TICK_PRIORITY, 2);

		assertEquals(1, Event.remove().paramInt1);
		assertEquals(3, Event.remove().paramInt1);
		assertTrue(Event.isEmpty());
		// once removed, the type may be posted again
		Event.add(Maglet.PAINT, 4, -1, null, Maglet.PAINT_PRIORITY, 1);
		assertTrue(Event.contains(Maglet.PAINT));
	}

	@Test
	public void pauseKeepsOnlyNetworkEventsAndTimersAreRemovedById() {
		Event.add(Maglet.TIMER, 0, 7, null, Maglet.LOW_PRIORITY, 2);
		Event.add(Maglet.TIMER, 0, 8, null, Maglet.LOW_PRIORITY, 2);
		// The extra values 0 and 7 narrow the removal to the timer whose paramInt2 is 7, so timer
		// 8 stays queued.
		Event.removeAllOfType(Maglet.TIMER, 0, 7);
		assertEquals(8, Event.remove().paramInt2);

		Event.add(Maglet.INIT, -1, -1, null, Maglet.HIGH_PRIORITY, 1);
		Event.add(Maglet.NETCLIENT, 1, 100, null, Maglet.LOW_PRIORITY, 8);
		Event.add(Maglet.KEYDOWN, 50, -1, null, Maglet.KEY_PRIORITY, 8);
		// Even the HIGH_PRIORITY INIT event is dropped. Only NETCLIENT events survive.
		Event.emptyAllExcept(Maglet.NETCLIENT);
		assertFalse(Event.contains(Maglet.INIT));
		assertEquals(Maglet.NETCLIENT, Event.remove().type);
		assertTrue(Event.isEmpty());

		Event.add(Maglet.TICK, 1, -1, null, Maglet.TICK_PRIORITY, 2);
		Event.add(Maglet.TICK, 2, -1, null, Maglet.TICK_PRIORITY, 2);
		// Without extra values, every queued TICK is removed.
		Event.removeAllOfType(Maglet.TICK);
		assertTrue(Event.isEmpty());
	}
}
