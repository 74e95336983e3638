/*
 * Reads the tags off the main thread with MediaMetadataRetriever and hands the TrackInfo, or null
 * when reading failed, to the callback on the main thread.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track given by its path or address.
 */
final class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	FileMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0]);
			return readTrackInfo(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfoLoaded(trackInfo);
	}
}
