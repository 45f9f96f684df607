/**
 * Static timers in up to 15 slots. Per slot: [0] elapsed ms, or -1 when free; [1] fire time; [2]
 * key flag to set; [3] repeat period, or 0 for one-shot.
 */
public final class Clock {

/*  Description:
 * This clock keeps a fixed set of millisecond timers that set
 * key flags when they fire.
 */
	public static long pendingOffset; // An offset for the timers.
	private static int [][] timerSlots = new int[15][4]; // A matrix representing the timers that are active.
	private static boolean [] slotPaused = new boolean[15]; // The pause status for the slots, to allow them to be paused.
	private static int slotCount; // Number of slots used.
	private static long previousTime; // The previous time that was in use.
	private static long currentTime; // The current time in use.
	private static  int  elapsed; // The amount of time that has elapsed between the two times.
	
	// Advances all active, unpaused timers and sets their flags when they fire.
	public static final void update () {
		previousTime = currentTime;
		currentTime = System.currentTimeMillis();

		// The first update has no earlier time to count from: it only starts the count.
		if (previousTime == 0) {
			previousTime = currentTime;
			pendingOffset = 0;
		}

		// Update the previous to the current time if there was a pending offset time.
		if (pendingOffset > 0) {
			previousTime += pendingOffset;
			pendingOffset = 0;
		}
		
		elapsed = (int)(currentTime - previousTime);
		
		// Check each slot to see if it needs to fire a flag.
		for (int i = 0; i < slotCount; i++) {
			// If the slot is active and isn't paused.
			if (timerSlots[i][0] >= 0 && !slotPaused[i]) {
				
				// Advance the timer.	
				timerSlots[i][0] += elapsed;
				
				// Set the flags.
				if (timerSlots[i][0] >= timerSlots[i][1]) {			
						// Stop the timer unless it is repeating.
					if (0 != timerSlots[i][3]) {
						// A repeating timer moves its target by one period and keeps counting, so
						// any overshoot carries over. Example: period 300, counter 310: it fires,
						// and the next target is 600.
						timerSlots[i][1] += timerSlots[i][3];
					}
					else {
						// A one-shot timer frees its slot when it fires.
						timerSlots[i][0] = -1;
					}

					KeyFlags.setKey(timerSlots[i][2]);
				}
			}
		}
	}
	

	// Resets all of the clock slots.
	public static final void reset () {
		// Only frees slots; slotCount and the pause flags are kept, and start reuses the freed
		// slots.
		for (int i = 0; i < 15; i++) {
			timerSlots[i][0] = -1;
		}
	}
	// Sets a timer to fire when a certain user set duration has elapsed, and sets a flag so that the user
	// can access it if needed. Returns the slot that the timer was started in so that the user can access
	// certain information about the timer.
	public static final int start ( int duration, int flag, boolean repeatTime ) {
		// Reuses the first free slot below slotCount, else appends one. At most 15 timers can be
		// live, as the arrays have 15 rows.
		int availableSlot = 0;
		int slot;
		
		// Check to see if there are any slots free for this time.
		for (slot = 0; slot < slotCount; slot++) {
			if (timerSlots[slot][0] < 0) {
				availableSlot = slot;
				break;
			}
		}
		
		if (slot == slotCount) {
			availableSlot = slotCount++;
		}
		// configure leaves non-repeating timers paused; they need resume to run.
		configure (availableSlot, 0, duration , flag, repeatTime );
		
		// Return the slot that was found.
		return availableSlot;
	}
	
	// Returns the flag of the timer in the given slot, or -1 for an invalid slot.
	public static final int getEventKey ( int timerSlot ) {
		// The timer slot must be >= 0.
		if (timerSlot < 0) {
			return -1;
		}
		return timerSlots[timerSlot][2];
	}
	// Sets up the timer in the given slot: where it starts, its duration and its flag.
	public static final void configure (int timerSlot, int startTime, int targetTime, int flag, boolean repeatTime) {
		// The timer slot must be >= 0.
		if (timerSlot < 0) {
			return;
		}
		
		// Set up the timer, where it starts, when it will fire, and what flag it should set.
		timerSlots[timerSlot][0] = startTime;
		timerSlots[timerSlot][1] = startTime + targetTime;
		timerSlots[timerSlot][2] = flag;
		timerSlots[timerSlot][3] = repeatTime ? targetTime : 0;
		
		// Every slot starts paused; only repeating timers are resumed below.
		slotPaused[timerSlot] = true;
		
		// Repeating timers start running right away.
		if (true == repeatTime) {
			resume(timerSlot);	
		}
	}
	// Restarts the timer in the given slot.
	public static final void restart (int timerSlot) {
		// The timer slot must be >= 0.
		if (timerSlot < 0) {
			return;
		}
		
		// The counter starts at 0 and a repeating timer's target becomes its period. A one-shot
		// timer (period 0) keeps its target, its interval. The pause state is unchanged.
		if (0 != timerSlots[timerSlot][3]) {
			timerSlots[timerSlot][1] = timerSlots[timerSlot][3];
		}
		timerSlots[timerSlot][0] = 0;
			
	}
	// Stops the timer in the given slot, freeing the slot.
	public static final void stop (int timerSlot) {
		// The timer slot must be >= 0.
		if (timerSlot < 0) {
			return;
		}
		
		// The slot can then be reused by start; slotCount does not shrink.
		timerSlots[timerSlot][0] = -1;
	}
	
	public static final void resume (int timerSlot) {
		// The timer slot must be >= 0.
		if (timerSlot < 0) {
			return;
		}
		
		slotPaused[timerSlot] = false;
	}
	
	public static final void pause (int timerSlot) {
		// The timer slot must be >= 0.
		if (timerSlot < 0) {
			return;
		}
		
		slotPaused[timerSlot] = true;
	}
	// Returns the elapsed time of a slot less the pending offset, or 0 for an invalid slot.
	public static final int getElapsed (int timerSlot) {
		// The timer slot must be >= 0.
		if (timerSlot < 0) {
			return 0;
		}
		// A stopped slot gives -1 minus the offset.
		return (int) (timerSlots[timerSlot][0] - pendingOffset);
	}
}
