package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

/**
 * Receives the tags read by an AssetInfoTask or FileMetadataTask, on the UI thread.
 */
interface TrackInfoCallback {
	/** trackInfo is null when the file's tags could not be read. */
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
