package com.ralvidor.maglet;

/**
 * An event posted to a Maglet, and the prioritised queue that holds the
 * posted events. Events of a higher priority are removed first; events of
 * the same priority are removed in the order they were posted.
 */
public final class Event {

	/**
	 * The event type, one of the Maglet event type constants.
	 */
	public int type;

	/**
	 * An integer parameter of the event.
	 */
	public int paramInt1;

	/**
	 * Another integer parameter of the event.
	 */
	public int paramInt2;

	/**
	 * An object associated with the event.
	 */
	public Object paramObj;

	/**
	 * The priority the event was posted with.
	 */
	public int priority;

	/**
	 * The time the event was posted.
	 */
	public long postedTime;

	// the queued events, oldest first
	private static Event[] queue = new Event[0];
	private static int size;
	private static Event lastRemoved;

	/**
	 * Empties the queue and sets how many events it holds at most.
	 *
	 * @param capacity the maximum number of queued events
	 */
	public static synchronized void initPriorityQueue(int capacity) {
		queue = new Event[capacity];
		size = 0;
		lastRemoved = null;
	}

	/**
	 * @return true if no event is queued
	 */
	public static synchronized boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Queues an event, unless the queue is full or already holds
	 * <i>postLimit</i> events of the same type.
	 *
	 * @param type      the event type
	 * @param paramInt1 an integer parameter associated with the event
	 * @param paramInt2 another integer parameter associated with the event
	 * @param paramObj  an object associated with the event
	 * @param priority  the priority of the event
	 * @param postLimit the number of events of this type the queue may hold
	 */
	public static synchronized void add(int type, int paramInt1, int paramInt2,
			Object paramObj, int priority, int postLimit) {
		if (size == queue.length || count(type) >= postLimit) {
			return;
		}

		Event e = new Event();
		e.type = type;
		e.paramInt1 = paramInt1;
		e.paramInt2 = paramInt2;
		e.paramObj = paramObj;
		e.priority = priority;
		e.postedTime = Maglet.currentTimeMillis();
		queue[size++] = e;
	}

	/**
	 * Removes the oldest event of the highest priority.
	 *
	 * @return the removed event, or null if the queue is empty
	 */
	public static synchronized Event remove() {
		if (size == 0) {
			return null;
		}

		int best = 0;
		for (int i = 1; i < size; i++) {
			if (queue[i].priority > queue[best].priority) {
				best = i;
			}
		}

		lastRemoved = queue[best];
		removeAt(best);
		return lastRemoved;
	}

	/**
	 * @return the event most recently returned by remove()
	 */
	public static synchronized Event getLastRemoved() {
		return lastRemoved;
	}

	/**
	 * @param type the event type
	 * @return true if an event of the type is queued
	 */
	public static synchronized boolean contains(int type) {
		return count(type) > 0;
	}

	/**
	 * Removes every queued event of the type.
	 *
	 * @param type the event type
	 */
	public static synchronized void removeAllOfType(int type) {
		for (int i = size - 1; i >= 0; i--) {
			if (queue[i].type == type) {
				removeAt(i);
			}
		}
	}

	/**
	 * Removes every queued event of the type that has both integer parameters.
	 *
	 * @param type      the event type
	 * @param paramInt1 the first integer parameter of the events to remove
	 * @param paramInt2 the second integer parameter of the events to remove
	 */
	public static synchronized void removeAllOfType(int type, int paramInt1,
			int paramInt2) {
		for (int i = size - 1; i >= 0; i--) {
			Event e = queue[i];
			if (e.type == type && e.paramInt1 == paramInt1
					&& e.paramInt2 == paramInt2) {
				removeAt(i);
			}
		}
	}

	/**
	 * Removes every queued event that is not of the type.
	 *
	 * @param type the event type to keep
	 */
	public static synchronized void emptyAllExcept(int type) {
		for (int i = size - 1; i >= 0; i--) {
			if (queue[i].type != type) {
				removeAt(i);
			}
		}
	}

	private static int count(int type) {
		int n = 0;
		for (int i = 0; i < size; i++) {
			if (queue[i].type == type) {
				n++;
			}
		}
		return n;
	}

	private static void removeAt(int index) {
		System.arraycopy(queue, index + 1, queue, index, size - index - 1);
		queue[--size] = null;
	}
}
