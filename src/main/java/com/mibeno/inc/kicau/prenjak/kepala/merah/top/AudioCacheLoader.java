/*
 * Runs as a CacheWorkerService: handle answers each intent with a single broadcast, and dropped
 * answers with CANCELLED for the intent's file name.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the FILENAME file in the app's files and broadcasts it as the
 * AUDIO_CACHE extra of LOADED. A file not saved yet gives an empty map.
 */
public class AudioCacheLoader extends CacheWorkerService {

	public static final String BROADCAST_LOADED = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheLoader.broadcast.ERROR";

	@Override
	void handle(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// The result starts as ERROR, so every path that does not change its action (a null or
		// empty name, a read failure, an unknown state name) broadcasts ERROR with the file name.
		Intent result = broadcast(BROADCAST_ERROR).putExtra(EXTRA_FILENAME, fileName);
		if (fileName != null && fileName.length() > 0) {
			AtomicFile file = new AtomicFile(new File(getFilesDir(), fileName));
			try {
				// AtomicFile.openRead restores the backup left by an unfinished write before
				// reading, so a write interrupted by AudioCacheSaver yields the previous map.
				DataInputStream in = new DataInputStream(new BufferedInputStream(file.openRead()));
				try {
					AudioCacheMap map = AudioCacheMap.readFrom(in);
					result.setAction(BROADCAST_LOADED).putExtra(EXTRA_AUDIO_CACHE, map);
				} finally {
					// Closed in finally, so the stream is released when readFrom throws as well.
					in.close();
				}
			} catch (FileNotFoundException e) {
				// openRead throws this when no file exists yet; it is caught before IOException,
				// its superclass, so a first run gets an empty map instead of an error.
				result.setAction(BROADCAST_LOADED).putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap());
			} catch (IOException | IllegalArgumentException e) {
				// A damaged file: ERROR.
			}
		}
		sendBroadcast(result);
	}

	@Override
	void dropped(Intent intent) {
		// Carries the file name, so receivers can match the cancellation to their request.
		sendBroadcast(broadcast(BROADCAST_CANCELLED).putExtra(EXTRA_FILENAME, intent.getStringExtra(EXTRA_FILENAME)));
	}
}
