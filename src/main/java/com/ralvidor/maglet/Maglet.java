package com.ralvidor.maglet;

import com.ralvidor.ralvidorSound.RalvidorSound2;
import com.ralvidor.ralvidorSound.ui.RalvidorSoundPrompt;
import com.ralvidor.net.NetClientListener;
import com.ralvidor.ui.RalvidorGraphics;
import com.ralvidor.ui.RalvidorSplash2;
import com.ralvidor.ui.RalvidorSplashInterface;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet with a single event loop thread. Posted events go into a prioritized queue, and
 * timer and tick events are generated inside the loop. Events go to the startup stages (splash,
 * sound prompt) until the game stage is reached, and from then on to the subclass's processEvent.
 */
public abstract class Maglet extends MIDlet implements Runnable,
		NetClientListener {
    // Event types
	/**
	 * Event type.
	 */
	public static final int PAINT = 1;

	/**
	 * Event type.
	 */
	public static final int TIMER = 2;

	/**
	 * Event type.
	 */
	public static final int TICK = 3;

	/**
	 * Event type.
	 */
	public static final int INIT = 4;

	/**
	 * Event type.
	 */
	public static final int PAUSE = 5;

	/**
	 * Event type.
	 */
	public static final int RESUME = 6;

	/**
	 * Event type.
	 */
	public static final int SHUTDOWN = 7;

	/**
	 * Event type.
	 */
	public static final int KEYUP = 8;

	/**
	 * Event type.
	 */
	public static final int KEYDOWN = 9;

	/**
	 * Event type.
	 */
	public static final int KEYREPEAT = 10;

	/**
	 * Event type.
	 */
	public static final int TRACKWHEELCLICK = 11;

	/**
	 * Event type.
	 */
	public static final int TRACKWHEELUNCLICK = 12;

	/**
	 * Event type.
	 */
	public static final int TRACKWHEELSCROLL = 13;

	/**
	 * Event type.
	 */
	public static final int CLOSEMODAL = 15;

	/**
	 * Event type.
	 */
	public static final int IDLE = 16;

	/**
	 * Event type.
	 */
	public static final int STARTUPREGCHECK = 17;

	/**
	 * Event type.
	 */
	public static final int MENU = 18;

	/**
	 * Event type.
	 */
	public static final int NETCLIENT = 19;

	/**
	 * Event type.
	 */
	public static final int SOUND = 20;

	// touch event types
	/**
	 * Event type.
	 */
	public static final int CLICK = 21;

	/**
	 * Event type.
	 */
	public static final int UNCLICK = 22;

	/**
	 * Event type.
	 */
	public static final int MOVEMENT = 23;

	/**
	 * Event type.
	 */
	public static final int POINTERDOWN = 25;

	/**
	 * Event type.
	 */
	public static final int POINTERUP = 26;

	/**
	 * Event type.
	 */
	public static final int POINTERDRAG = 27;

	/**
	 * First user-defined event type.
	 */
	public static final int USERDEFINED = 28;

	/**
	 * The maximum number of custom events.
	 */
	public static final int NUM_USER_DEFINED = 10;

	/**
	 * Maximum possible number of different types of events.
	 */
	public static final int MAX_TYPES = USERDEFINED + NUM_USER_DEFINED;

	// how many events of each type above to POSSIBLY allow in the
	// queue at any given time
	private final static int[] POST_LIMIT;

	// user defined priorities
	/**
	 * user defined priority
	 */
	public final static int LOW_PRIORITY = 1;

	/**
	 * user defined priority
	 */
	public final static int LOW_MEDIUM_PRIORITY = 4;

	/**
	 * user defined priority
	 */
	public final static int MEDIUM_PRIORITY = 8;

	/**
	 * user defined priority
	 */
	public final static int MEDIUM_HIGH_PRIORITY = 12;

	/**
	 * user defined priority
	 */
	public final static int HIGH_PRIORITY = 15;

	// user defined, but slightly more specific priorities
	//
	// These are just slightly more specific declarations for clarity
	// and don't have to be used by user code if user code doesn't want
	// to use that style

	/**
	 * user defined priority for KEYDOWN, KEYREPEAT, and KEYUP events
	 */
	public final static int KEY_PRIORITY = 8;

	/**
	 * user defined priority for PAINT events
	 */
	public final static int PAINT_PRIORITY = 15;

	/**
	 * user defined priority for TICK events
	 */
	public final static int TICK_PRIORITY = 1;

	
	RalvidorSoundPrompt magmicsound2prompt; 
	
	RalvidorSplashInterface ralvidorSplash;
	
	//state bytes
	public static final byte STATE_INIT = 0;
	public static final byte STATE_CUSTOMPRESPLASH = 1;
	public static final byte STATE_MAGMICSPLASH = 2;
	public static final byte STATE_REGISTRATIONSPLASH = 3;
	public static final byte STATE_REGISTRATION = 4;
	public static final byte STATE_SOUNDPROMPT = 5;
	public static final byte STATE_LANGUAGEPROMPT = 6;
	public static final byte STATE_GAME = 7;
	/**
	 * Current startup stage. It only moves forward, through nextState, and ends at STATE_GAME.
	 */
	private static byte state = 0;	
	
	private boolean startUpRegCheckInit = false;
	
	// for the event queue
	/**
	 * The size of the queue used for storing posted events. Units are kind of arbitrary,
	 * but it should probably be at least the sum of your largest number of events
	 * you would ever expect to be in the queue at once, to prevent certain events
	 * being blocked because older events of lesser significance fill up the queue.
	 */
	public final static int QUEUE_SIZE;

	/**
	 * The maximum number of simultaneous custom timers.
	 */
	public static final int MAX_TIMERS = 16;

	// translated keys
	/**
	 * The up key code.
	 */
	public final static int ML_VK_UP = Canvas.UP;

	/**
	 * The down key code.
	 */
	public final static int ML_VK_DOWN = Canvas.DOWN;

	/**
	 * The left key code.
	 */
	public final static int ML_VK_LEFT = Canvas.LEFT;

	/**
	 * The right key code.
	 */
	public final static int ML_VK_RIGHT = Canvas.RIGHT;

	/**
	 * The fire key code.
	 */
	public final static int ML_VK_FIRE = Canvas.FIRE;

    /**
     * The escape key code.
     */
    public final static int ML_VK_ESCAPE = 29;

	/**
	 * The game A key code.
	 */
	public final static int ML_VK_GAME_A = Canvas.GAME_A;

	/**
	 * The game B key code.
	 */
	public final static int ML_VK_GAME_B = Canvas.GAME_B;

	/**
	 * The game C key code.
	 */
	public final static int ML_VK_GAME_C = Canvas.GAME_C;

	/**
	 * The game D key code.
	 */
	public final static int ML_VK_GAME_D = Canvas.GAME_D;

	/**
	 * The number 0 key code.
	 */
	public final static int ML_VK_0 = Canvas.KEY_NUM0;

	/**
	 * The number 1 key code.
	 */
	public final static int ML_VK_1 = Canvas.KEY_NUM1;

	/**
	 * The number 2 key code.
	 */
	public final static int ML_VK_2 = Canvas.KEY_NUM2;

	/**
	 * The number 3 key code.
	 */
	public final static int ML_VK_3 = Canvas.KEY_NUM3;

	/**
	 * The number 4 key code.
	 */
	public final static int ML_VK_4 = Canvas.KEY_NUM4;

	/**
	 * The number 5 key code.
	 */
	public final static int ML_VK_5 = Canvas.KEY_NUM5;

	/**
	 * The number 6 key code.
	 */
	public final static int ML_VK_6 = Canvas.KEY_NUM6;

	/**
	 * The number 7 key code.
	 */
	public final static int ML_VK_7 = Canvas.KEY_NUM7;

	/**
	 * The number 8 key code.
	 */
	public final static int ML_VK_8 = Canvas.KEY_NUM8;

	/**
	 * The number 9 key code.
	 */
	public final static int ML_VK_9 = Canvas.KEY_NUM9;

	/**
	 * The pound key code.
	 */
	public final static int ML_VK_POUND = Canvas.KEY_POUND;

	/**
	 * The star key code.
	 */
	public final static int ML_VK_STAR = Canvas.KEY_STAR;


    /**
     * The softkey left key code.
     */
    public final static int ML_VK_SOFTKEY_LEFT = 30;

    /**
     * The softkey right key code.
     */
    public final static int ML_VK_SOFTKEY_RIGHT = 31;


	// synchronization objects
	private static final Object mutex = new Object();
	/**
	 * mutex is what the loop waits on and what posters notify. timerMutex guards claiming and
	 * freeing timer slots, and invalidRegionMutex guards the clip rectangle and its flag.
	 * processEventMutex keeps handler calls from the loop thread apart from doPause and
	 * destroyApp, which the platform calls on its own thread.
	 */
	private static final Object timerMutex = new Object();
	private static final Object invalidRegionMutex = new Object();
	static final Object processEventMutex = new Object();

	protected MagletGameCanvas theGameCanvas = null;
	private RalvidorGraphics theGraphics = null;

	private boolean alreadyInit;

	// accessed in both main and subthreads
	private boolean running;

	/**
	 * Until INIT has passed through the loop, every other event is dropped, and doPause and
	 * destroyApp only set a flag or return.
	 */
	boolean initEventProcessed = false;
	private boolean keyEventsEnabled;
	private boolean idleEventsEnabled;
	private boolean tickEventsEnabled;
	private long idleDelay;
	/**
	 * The clip fields hold the union of regions invalidated since the last PAINT. PAINT flushes
	 * exactly that rectangle and then clears the flag.
	 */
	private boolean invalidRegionExists;
	int clipX, clipY, clipW, clipH;
	private int timers;
	private boolean[] timerIsActive =
			new boolean[MAX_TIMERS];
	private boolean[] timerIsRepeating = new boolean[MAX_TIMERS];
	/**
	 * A timer is due at timerLastEvent + timerInterval. Long.MAX_VALUE marks a one-shot whose
	 * event has already been posted.
	 */
	private long[] timerInterval = new long[MAX_TIMERS];
	private long[] timerLastEvent = new long[MAX_TIMERS];
	/**
	 * The creator's paramInt1, sent back as paramInt2 of TIMER events. It tells apart queued
	 * events for a slot that was freed and then reused.
	 */
	private int[] timerID = new int[MAX_TIMERS];
	private Event currentEvent = null;
	/**
	 * Set when a timer is cancelled from inside its own TIMER handler. The loop frees the slot
	 * after that handler returns.
	 */
	private boolean cancelCurrentTimer = false;
	private long tickInterval, tickLastEvent;
	private int runCount = 0;

	public MagletGameCanvas getMagletGameCanvas() {
		return theGameCanvas;
	}

	/**
	 * A reference to the instance. For usage through the static-like
	 * getInstance() methods.
	 */
	private static Maglet _instance;

	/**
	 * Returns the priority of the last handled event.
	 *
	 * @return the priority of the last handled event
	 */
	public int getCurrentEventPriority() {
		return lastEventPriority;
	}

	/**
	 * Returns the time the last handled event was posted.
	 *
	 * @return the time the last handled event was posted
	 */
	public long getCurrentEventPostedTime() {
		return lastEventPostedTime;
	}

	private int lastEventPriority;
	private long lastEventPostedTime;

	// framerate
	private int frameCount = 0;
	private long frameRate = 0;
	private long frameTimeStart = 0;

	private Thread theMagletThread;
	/**
	 * While true, the loop sleeps in 100 ms steps and leaves queued events untouched.
	 */
	public boolean paused = false;


	/**
	 * Handles an event once the game state has been reached.
	 *
	 * @return true if the event was handled, false otherwise
	 */
	public abstract boolean processEvent(int type, int paramInt1, int paramInt2, Object paramObj);

	/**
	 * Constructor
	 */
	public Maglet()
	{

		// saving this locally so that the user doesn't have to do so
		_instance = this;
		state = STATE_INIT;

		//TODO: don't hardcode game canvas
		theGameCanvas = new MagletGameCanvas();

		//TODO: don't hardcode this
		theGraphics = new RalvidorGraphics(theGameCanvas.getGraphics());
		// Clears the canvas to black before the first paint.
		theGraphics.setColor(0);
		theGraphics.fillRect(0, 0, getWidth(), getHeight());
		theGraphics.getGraphics();

		// initialize event queue
		Event.initPriorityQueue(QUEUE_SIZE);

		magmicsound2prompt = new RalvidorSoundPrompt(this);
		
		//TODO: don't hardcode this
		ralvidorSplash = new RalvidorSplash2();
	}


	/**
	 * @return The single instance of the current Maglet instance. This allows for static
	 *         methods and members of Maglet's, in particular easily allowing this to
	 *         be implemented as a Singleton.
	 */
	public static Maglet getInstance() {
		//WARNING: This will only be created once the subclass of Maglet is constructed.
		//         Otherwise, this will return NULL

		return _instance;
	}

	public static int getState(){
		return state;
	}
	
	/**
	 * Advances the stage, falling through stages that have no handler. INIT moves on to the
	 * splash, the splash to the sound prompt (skipping both registration stages), and the prompt
	 * to the game (skipping the language prompt). Each stage reached gets an INIT event. state++
	 * relies on the stage constants being consecutive.
	 */
	private void nextState(){
		state++;
		// states without a handler fall through to the next one
		switch (state){
		case STATE_CUSTOMPRESPLASH:
			state++;
		case STATE_MAGMICSPLASH:
			ralvidorSplash.processEvent(Maglet.INIT, -1, -1, null);
			break;
			
		case STATE_REGISTRATIONSPLASH:
			state++;
		case STATE_REGISTRATION:
			state++;
		case STATE_SOUNDPROMPT:
			magmicsound2prompt.processEvent(Maglet.INIT, -1, -1, null);
			break;
		case STATE_LANGUAGEPROMPT:
			state++;
		case STATE_GAME:
			processEvent(Maglet.INIT, -1, -1, null);
		break;
		
		}
	}
	
	/**
	 * The splash stage ends when its handler returns false. The sound prompt ends when its state
	 * leaves STATE_RUNNING. Either way the stage is shut down, released, and the state advanced.
	 * nextState never stops on the stages left empty here.
	 */
	public boolean processEventState(int type, int paramInt1, int paramInt2, Object paramObj)
	{
		boolean result = false;
		
		switch (state){
		case STATE_CUSTOMPRESPLASH:break;
		case STATE_MAGMICSPLASH:			
			result = ralvidorSplash.processEvent(type, paramInt1, paramInt2, paramObj);
			if (!result){
				ralvidorSplash.processEvent(Maglet.SHUTDOWN, -1, -1, null);
				ralvidorSplash = null;
				// Asks for garbage collection before the next stage loads.
				System.gc();
				Thread.yield();
				nextState();
			}
			break;
		case STATE_GAME:
			result = processEvent(type, paramInt1, paramInt2, paramObj);
			break;
		case STATE_REGISTRATIONSPLASH:
			
			break;
		case STATE_REGISTRATION:
			
			break;
		case STATE_SOUNDPROMPT:
			result = magmicsound2prompt.processEvent(type, paramInt1, paramInt2, paramObj);

			if (RalvidorSoundPrompt.getState() != RalvidorSoundPrompt.STATE_RUNNING){			
				magmicsound2prompt.processEvent(Maglet.SHUTDOWN, -1, -1, null);
				magmicsound2prompt = null;

				System.gc();
				Thread.yield();

				nextState();				
			}
			break;
		case STATE_LANGUAGEPROMPT:			
			break;
		}
		return result;
	}



	public void run() {
		if (++runCount > 1) { // only one copy of the loop can run at a time
			postEvent(PAINT, -1, -1, theGraphics, PAINT_PRIORITY);
		}

		// Only the first run() call shows the canvas.
		if (runCount == 1) {

			showCanvas();

		}


		long now = currentTimeMillis();
		int lastEventType = IDLE;
		long idleTime = 0;
		long timeToNextEvent;
		long lastTickTime = currentTimeMillis(); // track the tick time for timers and idle events
		frameTimeStart = currentTimeMillis();

		// Executing Maglets will continue to run until shutdown occurs
		// This is the Maglets main thread
		// blocking while waiting for events, unless processing timer or IDLE events
		running = true;
		mainLoop:
		while (running) {

			// Polls every 100 ms while paused; queued events stay queued.
			if (paused) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
				}
				continue;
			} else if (!Event.isEmpty()) { // prioritized event queue

				while (!Event.isEmpty()) {

					// A pause during the drain stops it before the next event.
					if (paused) {
						continue mainLoop;
					}
					currentEvent = Event.remove();

					// get the char representation of the key or keys
					if (currentEvent.type == KEYDOWN
							|| currentEvent.type == KEYUP
							|| currentEvent.type == KEYREPEAT)
					{
						// Every key event gets the same shared letters array, so a handler must
						// copy any characters it keeps past the next key event.
						currentEvent.paramObj = getKeyChars(currentEvent.paramInt1);
					}

					lastEventType = currentEvent.type;
					// quick data transfers to handle the current event
					lastEventPriority = currentEvent.priority;
					lastEventPostedTime = currentEvent.postedTime;

					// When key events are disabled, key events skip the handler but still go
					// through the bookkeeping below.
					if ((keyEventsEnabled)
							|| ((currentEvent.type != KEYUP)
							&& (currentEvent.type != KEYDOWN)
							&& (currentEvent.type != KEYREPEAT)))
					{
						// Set the clip for the paint event
						if (currentEvent.type == PAINT) {
							theGraphics.setClip(clipX,clipY,clipW,clipH);
						}
						// before the init is handled, all events are ignored
						try {
							if ((currentEvent.type == INIT)
									|| (initEventProcessed != false)) {

								// RESUME is handled after a one-second sleep on the loop thread,
								// which holds back every other event.
								if (currentEvent.type == RESUME) {
                                    // wait a second before handling RESUME
                                    try{
                                        Thread.sleep(1000);
                                    }catch(Exception E)
                                    {}

								}

									// Held so that doPause and destroyApp never run a handler at
									// the same time as this one.
									synchronized(processEventMutex){
										// the first INIT starts the state sequence
										// instead of being dispatched
										if (currentEvent.type == INIT
												&& state == STATE_INIT){
											nextState();
										} else {
											processEventState(currentEvent.type,
													currentEvent.paramInt1,
													currentEvent.paramInt2,
													currentEvent.paramObj);
										}
									}
							}
						} catch (Throwable e) {
							// exceptions from event handling are ignored
						}
					}


					// This bookkeeping runs even when the handler threw or the event was filtered
					// out.
					switch (currentEvent.type) {
						case PAINT:
							// Flushes only the invalidated rectangle.
							theGameCanvas.flushGraphics(clipX, clipY, clipW,clipH);

							// the invalidate has now happened
							frameCount++;
							synchronized (invalidRegionMutex) {
								invalidRegionExists = false;
							}
							break;
						case TIMER:
							// if we need to cancel the timer, do it *after* the event has been handled
							if (cancelCurrentTimer || (timerIsRepeating[currentEvent.paramInt1] == false)) {
								synchronized (timerMutex) {
									cancelCurrentTimer = false;
									timerIsActive[currentEvent.paramInt1] = false;
								}

								// clear ONLY ONE based on the ID which may have changed due to deleting a timer and creating a new one before the TIMER event is handled
								Event.removeAllOfType(TIMER, currentEvent.paramInt1, timerID[currentEvent.paramInt1]);
							}
							break;
						case INIT:
							invalidateScreen();
							initEventProcessed = true;
							break;
						case PAUSE:
							try {
								// Prevents the Maglet from running while paused
								synchronized (mutex) {
									// The PAUSE event blocks the loop until the next notify on
									// mutex. Any postEvent, invalidate or timer creation wakes it.
									mutex.wait();
								}
							}
                            // WAIT HAS BEEN INTERRUPTED
							catch (InterruptedException ex) {
							}

                            break;
						// Ends the loop and tells the platform that the MIDlet is destroyed.
						case SHUTDOWN:
							running = false;
							notifyDestroyed();
							return;
						case STARTUPREGCHECK:
							startUpRegCheck();
							break;
					}
					// Checked after each event, so PAINT, TIMER and TICK events are still queued
					// while a long backlog drains.
					handleInvalidRegion();
					processTicksAndTimers();
				}
			}
			now = currentTimeMillis();
			idleTime = now - lastTickTime;
			lastTickTime = now;
			currentEvent = null;

			// IDLE is posted when the queue is empty: right after a non-IDLE event, or once
			// idleDelay has passed since the previous loop pass.
			if (Event.isEmpty()
					&& idleEventsEnabled
					&& ((lastEventType != IDLE)
					|| (idleTime >= idleDelay))) {
				postEvent(IDLE, -1, -1, null,
						LOW_PRIORITY);
			}

			synchronized (mutex) {
				// this gets called here because we could be notified to wake up by another thread because of an
				// invalidate, in which case we want to process paint events immediately (this method does that)
				handleInvalidRegion();

				timeToNextEvent = processTicksAndTimers();

				// The empty check and the wait sit under the same mutex that postEvent notifies
				// on, so an event added in between still wakes the loop.
				if (Event.isEmpty()) {
					try {
						if (idleEventsEnabled && (idleDelay < timeToNextEvent)) {
							timeToNextEvent = idleDelay;
						}


						// wait(0) would block until notified, so only a positive delay waits. Zero
						// or negative means something is due now. With no timers, ticks or idle
						// events the delay is Long.MAX_VALUE, and the loop waits for a notify.
						if (timeToNextEvent > 0) {
							mutex.wait(timeToNextEvent);
						}
					} catch (InterruptedException ex1) {
					}
				}
			}
		}

		runCount--;
	}

	private void handleInvalidRegion() {
		// Forces a paint whenever needed...
		boolean paint = false;
		synchronized (invalidRegionMutex) {
			paint = invalidRegionExists;
		}

		if (paint) {
			postEvent(PAINT, -1, -1, theGraphics, PAINT_PRIORITY);
		}
	}

	/**
	 * Posts every due TIMER and TICK event. Returns the time until the nearest next one: zero or
	 * less if one was just posted, Long.MAX_VALUE if none is active.
	 */
	private long processTicksAndTimers() {
		// Check Timers
		long timeToNextEvent = Long.MAX_VALUE;
		long timeDiff;
		for (int i = 0; i < MAX_TIMERS; i++) {
			if (timerIsActive[i]) {
				timeDiff = (timerLastEvent[i] + timerInterval[i])
						- currentTimeMillis();

				if (timeDiff <= 0) {
					postEvent(TIMER, i, timerID[i], null,
							LOW_PRIORITY);
					if (timerIsRepeating[i]) {
						// Keeps the timer's phase. With interval 100 and a firing 30 ms late,
						// timeDiff is -30, the base becomes now - 30, and the next event is due in
						// 70 ms.
						timerLastEvent[i] = currentTimeMillis()
								+ (timerInterval[i] > 0 ? timeDiff % timerInterval[i] : 0);
					} else {
						// Parks the one-shot until its TIMER event is handled and the slot freed.
						timerLastEvent[i] = Long.MAX_VALUE;
					}
				}

				if (timeDiff < timeToNextEvent) {
					timeToNextEvent = timeDiff;
				}
			}
		}

		if (tickEventsEnabled) {
			timeDiff = (tickLastEvent + tickInterval) - currentTimeMillis();
			if (timeDiff <= 0) {
				postEvent(TICK, -1, -1, null,
						TICK_PRIORITY);
				// Same phase keeping for ticks: interval 83 and 10 ms late puts the next tick 73
				// ms away.
				tickLastEvent = currentTimeMillis() + (timeDiff % tickInterval);
			}

			if (timeDiff < timeToNextEvent) {
				timeToNextEvent = timeDiff;
			}
		}

		return timeToNextEvent;
	}

	/**
	 * Creates and starts a new timer.
	 *
	 * @param firstEventDelay the delay until the first event occurs
	 * @param delay           the time between timing events, which must be zero or positive
	 * @param repeating       true if this timer will re-occur, false if it is a one time timer
	 * @param paramInt1       an integer to be returned with timer events
	 * @return the timer's ID, used to cancel this timer, if needed
	 * @throws IllegalArgumentException if interval is less than 0
	 */

	public int createTimer(long firstEventDelay, long delay, boolean repeating, int paramInt1) {
		if (delay < 0) {
			throw new IllegalArgumentException(
					"Invalid IDLE event delay.");
		}

		// Takes the first free slot, or returns -1 when all MAX_TIMERS slots are busy.
		int result = -1;
		synchronized (timerMutex) {
			for (int i = 0; i < MAX_TIMERS; i++) {
				if (!timerIsActive[i]) {
					result = i;
					break;
				}
			}

			if (result == -1) {
				return -1;
			}

			// Claimed under timerMutex so two threads cannot take the same slot. The remaining
			// fields are filled after the lock is released.
			timerIsActive[result] = true;
		}

		timerIsRepeating[result] = repeating;
		timerInterval[result] = delay;
		timerID[result] = paramInt1;
		// Makes the first event due at now + firstEventDelay; later events follow every delay.
		timerLastEvent[result] = currentTimeMillis() - delay + firstEventDelay;

		timers++;

		// signal to recompute on the next loop
		synchronized (mutex) {
			mutex.notify();
		}

		return result;
	}

	/**
	 * Creates and starts a new timer, repeating if the delay is positive.
	 *
	 * @param firstEventDelay the delay until the first event occurs
	 * @param delay           the time between timing events, which must be zero or positive
	 * @param paramInt1       an integer to be returned with timer events
	 * @return the timer's ID, used to cancel this timer, if needed
	 * @throws IllegalArgumentException if interval is less than 0
	 */
	public int createTimer(long firstEventDelay, long delay, int paramInt1) {
		if (delay < 0) {
			throw new IllegalArgumentException(
					"Invalid IDLE event delay.");
		} else if (delay > 0) {
			return createTimer(firstEventDelay, delay, true, paramInt1);
		} else {
			return createTimer(firstEventDelay, delay, false, paramInt1);
		}
	}

	Event getCurrentEvent() {
		return Event.getLastRemoved();
	}

	/**
	 * Cancels an active timer.
	 *
	 * @param timerID the ID of the timer to cancel
	 */
	public void cancelTimer(int timerID) {
		// A timer cancelled from its own handler is freed by the loop afterwards. Any other cancel
		// frees it now and removes its queued events. timerID must be a slot index from 0 to
		// MAX_TIMERS - 1; there is no range check here.
		if ((currentEvent != null) && (currentEvent.type == TIMER)
				&& (timerID == currentEvent.paramInt1)) {
			cancelCurrentTimer = true;
		} else {
			synchronized (timerMutex) {
				if (timerIsActive[timerID]) {
					timerIsActive[timerID] = false;
					timers--;
				}

				// clear ONLY ONE based on the ID which may have changed due to deleting a timer and creating a new one before the TIMER event is handled
				Event.removeAllOfType(TIMER, timerID, this.timerID[timerID]);
			}
		}
	}

	/**
	 * Determines if a timer is active.
	 *
	 * @param timerID the ID of the timer
	 * @return true if the timer is active, false otherwise
	 */
	public boolean isTimerActive(int timerID) {
		// Out-of-range IDs report inactive rather than throwing.
		if ((timerID < 0) || (timerID >= timerIsActive.length)) {
			return false;
		} else {
			return timerIsActive[timerID];
		}
	}

	/**
	 * Determines if a timer is repeating.
	 *
	 * @param timerID the ID of the timer
	 * @return true if the timer is repeating, false otherwise
	 */
	public boolean isTimerRepeating(int timerID) {
		return timerIsRepeating[timerID];
	}

	/**
	 * Enables processing of keypad/direction events (KEYUP, KEYDOWN, and KEYREPEAT events).
	 * This has no effect on screen/touch events. Events are enabled by default.
	 *
	 * @see #setKeyEventsEnabled(boolean)
	 */
	public void enableKeyEvents() {
		keyEventsEnabled = true;
	}

	/**
	 * Enables or disables processing of keypad/direction events (KEYUP, KEYDOWN, and KEYREPEAT events).
	 * This has no effect on screen/touch events. Events are enabled by default.
	 *
	 * @param bEnabled true to enable keypad events or false to disable them
	 */
	public void setKeyEventsEnabled(boolean bEnabled) {
		keyEventsEnabled = bEnabled;
	}

	/**
	 * Enables IDLE events, which are automatically generated by the framework
	 * as often as possible or as often as specified by idleDelay.
	 * IDLE events are disabled by default.
	 *
	 * If idleDelay == 0, idle events are disabled.
	 *
	 * @param idleDelay the minimum delay between IDLE events
	 * @throws IllegalArgumentException if idleDelay < 0
	 */
	public void enableIdleEvents(long idleDelay) {

		if (idleDelay < 0) {
			throw new IllegalArgumentException(
					"Invalid IDLE event delay.");
		}

		if (idleDelay == 0) {
			idleEventsEnabled = false;
		} else {
			this.idleDelay = idleDelay;
			idleEventsEnabled = true;
			// signal to recompute on the next loop
			synchronized (mutex) {
				mutex.notify();
			}
		}
	}

	/**
	 * Returns whether tick events are enabled.
	 *
	 * @return true if tick events are enabled, false otherwise
	 */
	public final boolean isTickEnabled() {
		return tickEventsEnabled;
	}

	/**
	 * Enables TICK events, which are automatically generated by the framework
	 * at the specified interval from the creation of the first TICK event.
	 * TICK events are disabled by default.
	 *
	 * @param interval the interval between ticks, or zero to disable tick events
	 * @throws IllegalArgumentException if interval < 0
	 */
	public final void enableTickEvents(long interval) {
		if (interval < 0) {
			throw new IllegalArgumentException(
					"Invalid TICK event interval.");
		}

		if (interval == 0) {
			disableTickEvents();
		} else {
			this.tickInterval = interval;
			// The first TICK is due immediately.
			tickLastEvent = currentTimeMillis() - this.tickInterval;
			tickEventsEnabled = true;
			// signal to recompute on the next loop
			synchronized (mutex) {
				mutex.notify();
			}
		}
	}

	/**
	 * Disables TICK events, which are disabled by default.
	 * they have no effect if TICK events are already disabled.
	 */
	public final void disableTickEvents() {
		tickEventsEnabled = false;
		// remove all tick events from the queue
		Event.removeAllOfType(TICK);

	}

	/**
	 * @param enable true to enable direction events, false to disable them
	 */
	public void enableSeparateTrackwheelEvents(boolean enable) {
		// no-op
	}

	/**
	 * Use this to add events to the normal event queue.
	 *
	 * @param type       identifies the event type
	 * @param paramInt1  an integer parameter associated with the event
	 * @param paramInt2  another integer parameter associated with the event
	 * @param paramObj   an object associated with the event
	 * @param priority   the priority of the event
	 */

	public void postEvent(int type, int paramInt1, int paramInt2,
						  Object paramObj, int priority) {
		// type must be below MAX_TYPES (38) to index POST_LIMIT, which caps how many events of
		// that type the queue takes. notifyAll wakes the loop from its wait, including the wait
		// inside a PAUSE event.
		Event.add(type, paramInt1, paramInt2, paramObj, priority,
				POST_LIMIT[type]);

		synchronized (mutex) {
			mutex.notifyAll();
		}
	}

	/**
	 * Use this to add events to the normal event queue, using
	 * LOW_PRIORITY as the default priority.
	 *
	 * @param type       identifies the event type
	 * @param paramInt1  an integer parameter associated with the event
	 * @param paramInt2  another integer parameter associated with the event
	 * @param paramObj   an object associated with the event
	 */
	public void postEvent(int type, int paramInt1, int paramInt2, Object paramObj) {
		postEvent(type, paramInt1, paramInt2, paramObj, LOW_PRIORITY);
	}

	/**
	 * Use this to add events to the normal event queue.
	 * with <i>paramInt2</i> set to -1.
	 *
	 * @param type       identifies the event type
	 * @param paramInt1  an integer parameter associated with the event
	 * @param paramObj   an object associated with the event
	 */
	public void postEvent(int type, int paramInt1, Object paramObj) {
		postEvent(type, paramInt1, -1, paramObj, LOW_PRIORITY);
	}

	/**
	 * Use this to add events to the normal event queue.
	 * with <i>paramInt2</i> set to -1.
	 *
	 * @param type       identifies the event type
	 * @param paramInt1  an integer parameter associated with the event
	 * @param paramObj   an object associated with the event
	 * @param priority   the priority of the event
	 */
	public void postEvent(int type, int paramInt1, Object paramObj, int priority) {
		postEvent(type, paramInt1, -1, paramObj, priority);
	}

	/**
	 * Invalidates a specified region of the uiScreen.
	 *
	 * @param x      the x coordinate of the region to invalidate
	 * @param y      the y coordinate of the region to invalidate
	 * @param width  the width of the region to invalidate
	 * @param height the height of the region to invalidate
	 */
	public void invalidateRegion(int x, int y, int width, int height) {
		// Clips the region to the screen, then merges it into any pending region by bounding box.
		// Pending (0,0,10,10) plus (20,5,10,10) becomes (0,0,30,15).
		synchronized (invalidRegionMutex) {
			// Cases that do not invalidate the visible uiScreen
			if ((width <= 0) || (height <= 0)) {
				return; /* Zero or negative width and height */
			} else if ((x <= -width) || (y <= -height)) {
				return; /* Entire region is positioned off the top or left of the screen */
			} else if ((x >= getWidth())
					|| (y >= getHeight())) {
				return; /* Entire region is positioned off the bottom or right of the screen */
			}

			// The width shrinks by the overhang: x=-5 with width 20 becomes x=0 with width 15.
			if (x < 0) {
				width += x;
				x = 0;
			}

			if (y < 0) {
				height += y;
				y = 0;
			}

			if (width > getWidth() - x) {
				width = getWidth() - x;
			}

			if (height > getHeight() - y) {
				height = getHeight() - y;
			}

			if (invalidRegionExists) {
				int rightEdge = clipX + clipW;
				int bottomEdge = clipY + clipH;
				int rightEdgeCurrent = x + width;
				int bottomEdgeCurrent = y + height;

				if (rightEdgeCurrent > rightEdge) {
					rightEdge = rightEdgeCurrent;
				}

				if (bottomEdgeCurrent > bottomEdge) {
					bottomEdge = bottomEdgeCurrent;
				}

				if (x < clipX) {
					clipX = x;
				}

				if (y < clipY) {
					clipY = y;
				}

				clipW = rightEdge - clipX;
				clipH = bottomEdge - clipY;
			} else {
				clipX = x;
				clipY = y;
				clipW = width;
				clipH = height;
			}

			invalidRegionExists = true;
		}

		// signal to recompute on the next loop
		synchronized (mutex) {
			mutex.notify();
		}
	}

	/**
	 * Invalidates the entire uiScreen.
	 */
	public void invalidateScreen() {
		synchronized (invalidRegionMutex) {
			clipX = 0;
			clipY = 0;
			clipW = getWidth();
			clipH = getHeight();
			invalidRegionExists = true;
		}

		// signal to recompute on the next loop
		synchronized (mutex) {
			mutex.notify();
		}
	}

	/**
	 * Returns the number of frames painted per second, recomputed at most once a second.
	 *
	 * @return the current frame rate
	 */
	public int getFrameRate() {
		// Example: 45 frames over 1500 ms gives 30. Until more than a second has passed, the
		// previous rate is returned.
		long elapsed = currentTimeMillis() - frameTimeStart;
		if (elapsed <= 1000) {
			return (int) frameRate;
		}

		frameRate = frameCount * 1000 / elapsed;
		frameTimeStart = currentTimeMillis();
		frameCount = 0;
		return (int) frameRate;
	}

	/**
	 * @return the x coordinate of the invalid region
	 */
	public int getClipX() {
		return clipX;
	}

	/**
	 * @return the y coordinate of the invalid region
	 */
	public int getClipY() {
		return clipY;
	}

	/**
	 * @return the width of the invalid region
	 */
	public int getClipWidth() {
		return clipW;
	}

	/**
	 * @return the height of the invalid region
	 */
	public int getClipHeight() {
		return clipH;
	}

	/**
	 * Returns the currently active keys in the keypad. The low order bits are active if the user
	 * held down the corresponding key.
	 *
	 * PURPOSE: This function is used to query state for fast-moving games instead of polling
	 * KEY_DOWN, KEY_UP, etc. events.
	 *
	 * @return the currently active keys on the keypad
	 */
	public int getKeyStates() {
		return theGameCanvas.getKeyStates();
	}

	/**
	 * @return the width of the game canvas
	 */
	public int getWidth() {
		return theGameCanvas.getScreenWidth();
	}

	/**
	 * @return the height of the game canvas
	 */
	public int getHeight() {
		return theGameCanvas.getScreenHeight();
	}

    public int getGameAction(int keyCode)
    {
		return theGameCanvas.getGameAction(keyCode);
    }

	public void setDKeypadEnabled(boolean enabled)
	{
		theGameCanvas.setDKeypadEnabled(enabled);
	}

	/**
	 * Returns an InputStream that points to the named resource.
	 *
	 * @param name resource URI
	 * @return InputStream to resource
	 */
	public static InputStream getResourceInputStream(String name) {
		// Uses the runtime class, so relative names resolve against the subclass's package.
		// Returns null if no instance exists yet.
		return Maglet.getInstance().getClass().getResourceAsStream(name);
	}

	/**
	 * Returns the value of an application property.
	 *
	 * @param key the key of the application property
	 * @return the value of the app property
	 */
	public String getApplicationProperty(String key) {
		// Version and name keys map to the standard MIDlet attributes; any other key is passed
		// through unchanged.
		if ("Version".equals(key) || "VERSION".equals(key)
				|| "version".equals(key)) {
			return getAppProperty("MIDlet-Version");
		} else if ("Name".equals(key) || "NAME".equals(key)
				|| "name".equals(key)) {
			return getAppProperty("MIDlet-Name");
		} else {
			return getAppProperty(key);
		}
	}

	/*
		Initializing any Maglet stuff that is needed using default objects setup for this class.
	*/
	protected final void initMaglet() {

		invalidRegionExists = false;
		clipX = 0;
		clipY = 0;
		clipW = 1;
		clipH = 1;
		keyEventsEnabled = true;
		idleEventsEnabled = false;
		idleDelay = 0;
		timers = 0;
		tickEventsEnabled = false;
		tickInterval = 83;
		tickLastEvent = currentTimeMillis() - tickInterval;

		// INIT is queued before the loop thread starts, so it is waiting when the loop begins.
		postEvent(INIT, -1, -1, null,
					HIGH_PRIORITY);
		loadRegRMS();

		// The loop thread is created only once, even if initMaglet runs again through doResume.
		if (theMagletThread == null) {
			theMagletThread = new Thread(this);
			theMagletThread.start();
		}

		checkMoreGames();
		alreadyInit = true;
	}

	/*
		Called by MIDP when the application is started or resumed.
	*/
	protected final void startApp() {
		// Called on first start and again on every resume.
		if (!alreadyInit) {
            initMaglet();
		} else {
			doResume();
		}
	}

	private void showCanvas() {
		Display.getDisplay(this).setCurrent(theGameCanvas);
	}

	/*
		Called by MIDP when the application is paused.
	*/
	protected final void pauseApp() {
		doPause();
	}

	/**
	 * Called automatically by Maglet for pause events.
	 * Passes a PAUSE event to the current state's handler.
	 */
	public final void doPause() {
		// Before INIT, a pause only sets the flag. The loop then idles until doResume, which calls
		// initMaglet if that never ran.
		if (!initEventProcessed) {
			paused = true;
			return;
		}
		
		//let sound framework know game got paused
		RalvidorSound2.eventPause();
		
		// A second pause while already paused does nothing. The registration and language stages
		// are not marked paused.
		synchronized (processEventMutex){ 
			if (paused) {
				return;
			}
		
			switch (state){
			case STATE_INIT:
			case STATE_CUSTOMPRESPLASH:break;
			case STATE_MAGMICSPLASH:			
				ralvidorSplash.processEvent(Maglet.PAUSE, Maglet.HIGH_PRIORITY,
					-1, null);
				paused = true;
				break;
			case STATE_GAME:
				processEvent(Maglet.PAUSE, Maglet.HIGH_PRIORITY, -1, null);
				paused = true;
				break;
			case STATE_REGISTRATIONSPLASH:
			case STATE_REGISTRATION:
			
				break;
			case STATE_SOUNDPROMPT:
				magmicsound2prompt.processEvent(Maglet.PAUSE, Maglet.HIGH_PRIORITY,
					-1, null);
				paused = true;
				break;
			case STATE_LANGUAGEPROMPT:			
				break;
			}
		}
		
		// drop all pending events except network callbacks,
		// re-posting any pending INIT or SHUTDOWN
		boolean hasInit = Event.contains(INIT);
		// Pending events are discarded except NETCLIENT. A pending INIT or SHUTDOWN is posted
		// again afterwards.
		boolean hasShutdown = Event.contains(SHUTDOWN);
		Event.emptyAllExcept(NETCLIENT);
		// a one-shot timer whose event was dropped fires again on resume
		for (int i = 0; i < MAX_TIMERS; i++) {
			if (timerIsActive[i] && timerLastEvent[i] == Long.MAX_VALUE) {
				// Moving the base back by one interval makes the parked one-shot due at once.
				timerLastEvent[i] = currentTimeMillis() - timerInterval[i];
			}
		}
		if (hasInit) {
			postEvent(INIT, -1, -1, null, HIGH_PRIORITY);
		}

		if (hasShutdown) {
			postEvent(SHUTDOWN, -1, -1, null, HIGH_PRIORITY);
		}
	}

	/**
	 * Called automatically by Maglet for resume events.
	 * Posts a RESUME event at HIGH_PRIORITY.
	 */
	public final void doResume() {
		if (!paused) {
			return;
		}
		
		//let sound framework know that games got un-paused
		RalvidorSound2.eventResume();
		
		// Before INIT, a resume posts no RESUME event; it only clears the flag and initialises if
		// needed.
		if (!initEventProcessed) {
			paused = false;

			if (!alreadyInit) {
				// we haven't been initialized, init now
				initMaglet();
			}
		} else {
			paused = false;
			// paramInt1 carries HIGH_PRIORITY, as doPause passes it to PAUSE handlers.
			postEvent(RESUME, HIGH_PRIORITY, -1, null,
					HIGH_PRIORITY);
		}
	}

	/*
		Called by MIDP when the application is destroyed.
	*/
	protected final void destroyApp(boolean unconditional) {
		// Does nothing before INIT. Apart from the sound prompt stage, SHUTDOWN always goes to the
		// game's processEvent, even during the splash.
		if (!initEventProcessed) {
			return;
		}
		
		synchronized (processEventMutex){ 	
			if (state == STATE_SOUNDPROMPT)				
				magmicsound2prompt.processEvent(SHUTDOWN, -1, -1, null);
			else
				processEvent(SHUTDOWN, -1, -1, null);
		}			
	}

	private static long previousTime = 0;
	private static long deltaTime = 0;
	private static final long SKEW_TIME = 0L;

	/**
	 * A wrapper for <code>System.currentTimeMillis()</code> that
	 * allows Maglet to adjust the returned time values as
	 * necessary to fix problems with system clock speed.
	 * @return the current time in milliseconds (relative to "zero-time")
	 */
	public static long currentTimeMillis() {
		long currentReal;

		currentReal = System.currentTimeMillis();

		// if the time has changed
		if (previousTime != 0) {
			// SKEW_TIME is 0, so deltaTime stays 0 and the system time comes back unchanged.
			if ((currentReal - previousTime) > 0) {
				deltaTime += SKEW_TIME;
			}
		}

		previousTime = currentReal;
		return currentReal - deltaTime;
	}

	//Don't have this implemented yet.
	public void networkStateChanged(boolean online) {
	}

	public boolean isRegistered() {
		return true;
	}

    public void showRegisterScreen() {}

	public void startUpRegCheck() {
	}

	public void loadRegRMS() {
	}

	public final boolean validateRegCode(String strName, String strRegCode, boolean realTime) {
		return true;
	}

	public void inform(String message, boolean alert) {
	}
	
	public void setRegistered() {
	}

	public boolean isExpired(){
		return false;
	}

	public void doRegMessage() {
	}

	public void setRegistrationRestrictions(boolean enable) {
		//TODO: set this for block netlib
	}

	private boolean moreGamesEnabled;

	private String moreGamesUrl;

	private String moreGamesUrlInfo;

	private String moreGamesAltInfo;

	/**
	 * Returns whether the More Games feature is enabled (and available to
	 * the user in the ME).
	 *
	 * @see #getMoreGamesUrl()
	 * @see #getMoreGamesUrlInfo()
	 * @see #getMoreGamesAltInfo()
	 * @return true if More Games should be available to the user; false
	 *         otherwise
	 */
	public boolean isMoreGamesEnabled() {
		// checkMoreGames always fills moreGamesAltInfo, so after it has run only the enabled flag
		// decides.
		if (!moreGamesEnabled || ((moreGamesUrl == null) && (moreGamesAltInfo == null))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the URL to use for the More Games feature.
	 *
	 * @see #isMoreGamesEnabled()
	 * @see #getMoreGamesUrlInfo()
	 * @see #getMoreGamesAltInfo()
	 * @return the URL to use for the More Games feature
	 */
	public String getMoreGamesUrl() {
		return moreGamesUrl;
	}

	/**
	 * Returns the informational text displayed to the user before showing
	 * the More Games web page.
	 *
	 * @see #isMoreGamesEnabled()
	 * @see #getMoreGamesUrl()
	 * @see #getMoreGamesAltInfo()
	 * @return the information text to display before showing More Games
	 */
	public String getMoreGamesUrlInfo() {
		return moreGamesUrlInfo;
	}

	/**
	 * Returns the alternate informational text to display to the user in
	 * cases where the phone does not have a More Games URL.
	 *
	 * @see #isMoreGamesEnabled()
	 * @see #getMoreGamesUrl()
	 * @see #getMoreGamesUrlInfo()
	 * @return the alternate information text to display
	 *         about More Games
	 */
	public String getMoreGamesAltInfo() {
		return moreGamesAltInfo;
	}

	/**
	 * Reads the More Games settings from the application properties,
	 * filling in default texts where none are given.
	 */
	private void checkMoreGames() {
		// Set moreGamesEnabled based on if the feature is enabled in the app properties
		try {
			// Case-insensitive match on "TRUE". A missing property throws NullPointerException,
			// which is caught below and leaves the feature disabled.
			if (getAppProperty("X-Ralvidor-MoreGames-Enabled").toUpperCase().equals("TRUE")) { // Don't trust user to set this right
				moreGamesEnabled = true;
			}
		} catch (Exception e) {
			moreGamesEnabled = false;
		}

		// Set the moreGamesUrl, moreGamesUrlInfo, and moreGamesAltInfo strings.
		moreGamesUrl = getAppProperty("X-Ralvidor-MoreGames-URL");

		moreGamesUrlInfo = getAppProperty("X-Ralvidor-MoreGames-URLInfo");
		if (moreGamesUrlInfo == null) {
			moreGamesUrlInfo = "Would you like to launch your phone's web browser to find more games? This will exit/suspend your current game.";
		}

		moreGamesAltInfo = getAppProperty("X-Ralvidor-MoreGames-AltInfo");
		if (moreGamesAltInfo == null) {
			moreGamesAltInfo = "Your device is unable to launch your phone's web browser. Please visit your carrier's games section to browse for more games.";
		}
	}

	public boolean launchMoreGames() {
		return false;
	}

	/**
	 * Shared result buffer: at most 6 characters plus the 0 terminator.
	 */
	private static char[] letters = new char[10];

	/**
     * Returns the characters on the given key; the first element is 0 if the
     * keycode is not handled.
     *
     * @param keyCode
     * @return it should never have a null
     */
    private char[] getKeyChars(int keyCode) {

        int nextCharPos = 0;

        if (keyCode >= 'A' && keyCode <= 'Z') {
            // Covers when the user has his caps-lock on.
            keyCode += 32;  //gets us our lowercase characters
        }

        switch (keyCode) {
            case Canvas.KEY_NUM0: {
                letters[nextCharPos++] = '0';
                break;
            }
            case Canvas.KEY_NUM1: {
                letters[nextCharPos++] = '.';
                letters[nextCharPos++] = ',';
                letters[nextCharPos++] = '@';
                letters[nextCharPos++] = '_';
                letters[nextCharPos++] = '-';
                letters[nextCharPos++] = '1';
                break;
            }

            case Canvas.KEY_NUM2: {
                letters[nextCharPos++] = 'a';
                letters[nextCharPos++] = 'b';
                letters[nextCharPos++] = 'c';
                letters[nextCharPos++] = '2';
                break;
            }

            case Canvas.KEY_NUM3: {
                letters[nextCharPos++] = 'd';
                letters[nextCharPos++] = 'e';
                letters[nextCharPos++] = 'f';
                letters[nextCharPos++] = '3';
                break;
            }

            case Canvas.KEY_NUM4: {
                letters[nextCharPos++] = 'g';
                letters[nextCharPos++] = 'h';
                letters[nextCharPos++] = 'i';
                letters[nextCharPos++] = '4';
                break;
            }

            case Canvas.KEY_NUM5: {
                letters[nextCharPos++] = 'j';
                letters[nextCharPos++] = 'k';
                letters[nextCharPos++] = 'l';
                letters[nextCharPos++] = '5';
                break;
            }

            case Canvas.KEY_NUM6: {
                letters[nextCharPos++] = 'm';
                letters[nextCharPos++] = 'n';
                letters[nextCharPos++] = 'o';
                letters[nextCharPos++] = '6';
                break;
            }

            case Canvas.KEY_NUM7: {
                letters[nextCharPos++] = 'p';
                letters[nextCharPos++] = 'q';
                letters[nextCharPos++] = 'r';
                letters[nextCharPos++] = 's';
                letters[nextCharPos++] = '7';
                break;
            }

            case Canvas.KEY_NUM8: {
                letters[nextCharPos++] = 't';
                letters[nextCharPos++] = 'u';
                letters[nextCharPos++] = 'v';
                letters[nextCharPos++] = '8';
                break;
            }

            case Canvas.KEY_NUM9: {
                letters[nextCharPos++] = 'w';
                letters[nextCharPos++] = 'x';
                letters[nextCharPos++] = 'y';
                letters[nextCharPos++] = 'z';
                letters[nextCharPos++] = '9';
                break;
            }

            case Canvas.KEY_STAR: {
                letters[nextCharPos++] = '*';
                break;
            }

            case Canvas.KEY_POUND: {
                letters[nextCharPos++] = '#';
                letters[nextCharPos++] = ' ';
                break;
            }
        }

        // cap the end of the char array so we know how much data we have
        letters[nextCharPos] = 0;

        return letters;

    }


	public void netClientEvent(byte transId, int event, Object eventData)
	{
		// transId becomes paramInt1 and event becomes paramInt2, posted at LOW_PRIORITY.
		postEvent(NETCLIENT, transId, event, eventData);
	}

	// static initialization

	static {
		// Every type may have 2 queued events unless overridden below. Of the user-defined types,
		// only USERDEFINED itself (28) is raised to 8; types 29 to 37 keep 2.
		POST_LIMIT = new int[Maglet.MAX_TYPES];
		// two of each event type if no override
		for (int i = 0; i < Maglet.MAX_TYPES; ++i) {
			POST_LIMIT[i] = 2;
		}

		// but override special cases that really shouldn't have multiple events queued for them
		POST_LIMIT[Maglet.PAINT] = 1;
		POST_LIMIT[Maglet.TIMER] = 2;
		POST_LIMIT[Maglet.TICK] = 2;
        POST_LIMIT[Maglet.INIT] = 1;
		POST_LIMIT[Maglet.PAUSE] = 1;
		POST_LIMIT[Maglet.RESUME] = 1;
		POST_LIMIT[Maglet.SHUTDOWN] = 1;
		POST_LIMIT[Maglet.KEYUP] = 8;
		POST_LIMIT[Maglet.KEYDOWN] = 8;
		POST_LIMIT[Maglet.KEYREPEAT] = 8;
		POST_LIMIT[Maglet.TRACKWHEELCLICK] = 8;
		POST_LIMIT[Maglet.TRACKWHEELUNCLICK] = 8;
		POST_LIMIT[Maglet.TRACKWHEELSCROLL] = 8;
		POST_LIMIT[Maglet.CLOSEMODAL] = 4;
		POST_LIMIT[Maglet.IDLE] = 1;
		POST_LIMIT[Maglet.STARTUPREGCHECK] = 1;
		POST_LIMIT[Maglet.MENU] = 1;
		POST_LIMIT[Maglet.NETCLIENT] = 8;
		POST_LIMIT[Maglet.USERDEFINED] = 8;


		POST_LIMIT[Maglet.CLICK] = 8;
		POST_LIMIT[Maglet.UNCLICK] = 8;
		POST_LIMIT[Maglet.MOVEMENT] = 8;
		POST_LIMIT[Maglet.POINTERDOWN] = 8;
		POST_LIMIT[Maglet.POINTERUP] = 8;
		POST_LIMIT[Maglet.POINTERDRAG] = 8;

		int size = 0;
		for (int i = 0; i < Maglet.MAX_TYPES; i++) {
			size += POST_LIMIT[i];
		}
		// The queue is sized to the sum of all caps, 154 with these values, so every type can hold
		// its full cap at once.
		QUEUE_SIZE = size;
	}



}
