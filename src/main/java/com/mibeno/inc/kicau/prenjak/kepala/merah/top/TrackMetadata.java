package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

/**
 * A live stream's status, as its server's 7.html page gives it.
 */
final class TrackMetadata {
	/**
	 * Built once, so empty() always hands out the same object and the identity comparison holds.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Nonzero when the stream is online. */
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is stored as the empty string.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/** The one instance that means "no stream data"; callers compare with it by identity. */
	static TrackMetadata empty() {
		return EMPTY;
	}

	/** Never null; empty when the server gives no song. */
	String getSongTitle() {
		return songTitle;
	}
}
