package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

/**
 * Receives the result of a MetadataFetchTask, on the UI thread.
 */
interface DownloadListener {
	/**
	 * The stream's status, or TrackMetadata.empty() when the page could not be used. Called
	 * after every lookup that was not cancelled, after onLoadFailed when it failed.
	 */
	void onMetadataLoaded(TrackMetadata trackMetadata);

	/**
	 * The lookup failed. url is the stream address whose 7.html page failed. resultCode is
	 * MetadataFetchTask.NO_STATUS_LINE (-1) or BAD_STATUS_LINE (-3) when the page was read but
	 * is not a status line, READ_FAILED (-2) when it could not be read.
	 */
	void onLoadFailed(String url, int resultCode);
}
