package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the cache's started services (FileDownloader, AudioCacheSaver, AudioCacheLoader): each
 * start intent is handled in turn on one worker thread, and the service stops once no work is
 * left. Work still queued when the service is destroyed is reported through
 * {@link #dropped(Intent)}, so that AudioCacheService does not wait for it.
 */
abstract class CacheWorkerService extends Service {

	static final String EXTRA_FILENAME = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILENAME";
	static final String EXTRA_AUDIO_CACHE = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.AUDIO_CACHE";

	/**
	 * One thread, so start intents are handled one at a time in the order they arrived.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Created with the service on the main thread, so the posted job count updates run there.
	 */
	private final Handler handler = new Handler();
	/** Jobs not finished yet, and the last start; only the main thread touches them. */
	private int jobs;
	private int lastStartId;

	/** Does the work of one start intent, on the worker thread. */
	abstract void handle(Intent intent);

	/** Reports a start intent whose work was dropped. */
	abstract void dropped(Intent intent);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Counted on the main thread before the job is queued.
		jobs++;
		// stopSelf(lastStartId) does nothing if a later start has arrived, so new work keeps the
		// service alive.
		lastStartId = startId;
		worker.execute(new Job(intent));
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// shutdownNow returns the jobs that never began; only Job instances are queued, so the
		// cast holds.
		for (Runnable job : worker.shutdownNow()) {
			dropped(((Job) job).intent);
		}
		super.onDestroy();
	}

	/** A broadcast for this app's receivers. */
	final Intent broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		return intent;
	}

	private final class Job implements Runnable {
		final Intent intent;

		Job(Intent intent) {
			this.intent = intent;
		}

		@Override
		public void run() {
			try {
				handle(intent);
			} finally {
				// Posted from finally, so a job that throws still counts as done; the service
				// stops when the count reaches 0.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (--jobs == 0) {
							stopSelf(lastStartId);
						}
					}
				});
			}
		}
	}
}
