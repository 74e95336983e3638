package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups a screen keeps in trackInfoTask. Each one reports from
 * onPostExecute, which AsyncTask does not call once the task is cancelled, so cancel(true) keeps
 * the result from reaching the screen.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Reads the tags of the retriever's data source. */
	static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
		TrackInfo trackInfo = new TrackInfo();
		// extractMetadata gives null for a tag the source lacks, so any of these fields may be
		// null.
		trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return trackInfo;
	}

	/**
	 * Logs rather than throws an IOException, so a failed release never reaches the caller, even
	 * from a finally block.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
