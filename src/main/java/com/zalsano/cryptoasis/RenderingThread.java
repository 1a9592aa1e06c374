/*
 * Calls the target's render() on its own thread about every _delay ms until the thread is
 * interrupted. pause() and Resume() flip _paused under DATA_LOCK and notify it, and while paused
 * the loop blocks on that lock. Exceptions end the loop without a report, though render() failures
 * are swallowed per frame.
 */
package com.zalsano.cryptoasis;

public class RenderingThread extends Thread {
	private static final String TAG = "AirC.RT";
	private final IPeriodicRenderer _target;
	private long _delay;
	private volatile boolean _paused;

	public RenderingThread(IPeriodicRenderer target, long delay) {
		super("Rendering thread");
		this._target = target;
		this._delay = delay;
	}
	
	@Override
	public void run() {
		try {
			for (; !isInterrupted(); ) {
				synchronized (DATA_LOCK) {
					// Loops so that a spurious wakeup while still paused waits again.
					while (_paused && !isInterrupted()) {
						DATA_LOCK.wait();
					}
				}

				if (isInterrupted()) {
					return;
				}

				long start = System.currentTimeMillis();
				// A frame is drawn under the lock, so pause() returns only after it ends.
				synchronized (DATA_LOCK) {
					if (!_paused) simulate();
				}

				if (isInterrupted()) {
					return;
				}

				// Frame time is subtracted from the delay: with a delay of 40 ms, a 15 ms frame
				// waits 25 ms. The floor of 1 ms matters because wait(0) would wait until
				// notified.
				long sleepTime = Math.max(1, _delay - (System.currentTimeMillis() - start));
				synchronized (DATA_LOCK) {
					// Waits on the lock instead of sleeping, so pause() and Resume() cut the wait
					// short.
					DATA_LOCK.wait(sleepTime);
				}
			}
		} 
		catch (InterruptedException e) { } 
		catch (Exception e) { }

	}
	
	public void pause() {
		synchronized (DATA_LOCK) {
			this._paused = true;
			DATA_LOCK.notifyAll();
		}

	}
	
	public void Resume() {
		synchronized (DATA_LOCK) {
			this._paused = false;
			DATA_LOCK.notifyAll();
		}
	}
	
	private void simulate() {
		try {
			this._target.render();
		} catch (Exception e) {
						
		}
	}
	
	/**
	 * Declared last, but field initializers run before the constructor body, so it is set before
	 * run() can start.
	 */
	private final Object DATA_LOCK = new Object();
}
