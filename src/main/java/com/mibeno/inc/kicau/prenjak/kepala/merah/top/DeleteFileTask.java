package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback, on the main thread, whether it did.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onFinished(boolean deleted);
	}

	private final Callback callback;

	public DeleteFileTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; false when the file is missing or could not be deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// Runs on the main thread.
		callback.onFinished(deleted);
	}
}
