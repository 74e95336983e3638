/*
 * Runs as a CacheWorkerService: handle answers each intent with SAVED or ERROR, and dropped
 * answers with CANCELLED; AtomicFile keeps the old file whole until a write finishes.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of the AUDIO_CACHE extra to the FILENAME file in the app's files.
 */
public class AudioCacheSaver extends CacheWorkerService {

	public static final String BROADCAST_SAVED = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheSaver.broadcast.ERROR";

	@Override
	void handle(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		String result = BROADCAST_ERROR;
		// A null or empty name, or a missing map, skips writing and broadcasts ERROR.
		if (fileName != null && fileName.length() > 0 && map != null) {
			AtomicFile file = new AtomicFile(new File(getFilesDir(), fileName));
			FileOutputStream out = null;
			try {
				out = file.startWrite();
				DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
				map.writeTo(data);
				// Flushing the buffer before finishWrite is needed, because finishWrite syncs and
				// closes only the raw file stream it was given.
				data.flush();
				file.finishWrite(out);
				result = BROADCAST_SAVED;
			} catch (IOException e) {
				if (out != null) {
					// failWrite deletes the partial file and puts back the previous one, so a
					// failed save leaves the old map readable by AudioCacheLoader.
					file.failWrite(out);
				}
			}
		}
		// The file name goes with every result so receivers can tell which save it answers.
		sendBroadcast(broadcast(result).putExtra(EXTRA_FILENAME, fileName));
	}

	@Override
	void dropped(Intent intent) {
		sendBroadcast(broadcast(BROADCAST_CANCELLED).putExtra(EXTRA_FILENAME, intent.getStringExtra(EXTRA_FILENAME)));
	}
}
