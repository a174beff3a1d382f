/**
 * A controlled thread that repeatedly sleeps and then invokes
 * <code>accepts(int, int)</code> on its handler, until the handler
 * returns <code>false</code>, the thread is stopped or interrupted.
 */
public class PollingThread extends Thread
{
	// a reference to the handler we'll notify
	private HitTester handler;
	// the number of polls done so far
	private int ticks;
	// the identifier passed to the handler
	private int index;
	// the sleep time between two polls, in milliseconds
	private int interval;
	// the current running state
	private volatile boolean running;
	// whether polling is paused
	private volatile boolean paused;

	/**
	 * @param handler the handler which has to be notified
	 * @param id the identifier passed to the handler on each poll
	 * @param timeout the sleep interval between two consecutive polls
	 */
	public PollingThread(HitTester handler, int id, int timeout)
	{
		this.handler = handler;
		ticks = 0;
		index= id;
		interval = timeout;
		paused = false;
	}

	/**
	 * Changes the sleep interval between two consecutive polls.
	 * @param i the new interval, in milliseconds
	 */
	public void setInterval(int i)
	{
		interval = i;
	}

	/**
	 * @return the current number of ticks we've counted.
	 */
	public int getTicks()
	{
		return ticks;
	}

	/**
	 * Clears the running flag, so that the polling loop ends
	 * after the current iteration.
	 */
	public void stopPolling()
	{
		// The loop reads this flag before each iteration and again after the sleep. A stop that
		// arrives during the sleep skips the handler but still counts one tick.
		running = false;
	}

	/**
	 * Pauses polling; the thread waits until
	 * {@link #resumePolling() resumePolling} is invoked.
	 */
	public synchronized void pause()
	{
		paused = true;
	}

	/**
	 * Resumes polling and wakes up the waiting thread.
	 */
	public synchronized void resumePolling()
	{
		paused = false;
		// Wakes the run loop if it is waiting in the paused state.
		notify();
	}

	/**
	 * The internal polling process which works as follows:
	 *	<ol>
	 *	<li>wait while paused,</li>
	 *	<li>sleep for the given interval,</li>
	 *	<li>if not paused, notify the handler (while running) and
	 *		count a tick; a false answer from the handler clears the running flag,</li>
	 *	<li>end once the running flag is cleared or the thread is
	 *		interrupted.</li>
	 *	</ol>
	 */
	public void run()
	{
inProcess:
		for(
 		running = true;
 		!this.isInterrupted() && running;
 		)
		{
			try {
				// Wait as long as the thread is paused
				if(paused) {
					// The flag is checked again under the lock, and the wait repeats until paused
					// is cleared.
					synchronized(this) {
						while(paused) wait();
					}
				}
				// wait for the next tick...
				Thread.sleep(interval);
				// Again check if it's a go or not before accessing a common resource
				if(paused) continue inProcess;
				if(running == true) {
					// The handler gets the number of polls done before this one, so the first call
					// gets 0. A false answer ends the loop.
					if(!handler.accepts(index, ticks)) running = false;
				}
				ticks++;
			} catch(InterruptedException ex) {
				// An interrupt during the wait or the sleep ends polling without calling the
				// handler.
				running = false;
			}
		}
		// Restore the running flag
		running = true;
	}
}
