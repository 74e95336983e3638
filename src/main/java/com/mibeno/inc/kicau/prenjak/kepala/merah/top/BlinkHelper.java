package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped. Stopping leaves the view in
 * whatever state the last tick left it; callers make it visible again.
 */
public class BlinkHelper {

	private static final long INTERVAL_MS = 500;

	/**
	 * The main looper lets tick touch views whichever thread calls start().
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			// stop() clears running, so a loop already posted does not run tick or post again.
			if (running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public BlinkHelper(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		if (!running) {
			running = true;
			// The first tick comes after half a second, not immediately.
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
