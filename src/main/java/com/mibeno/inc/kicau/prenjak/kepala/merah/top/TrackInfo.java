package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

/**
 * A file's tags; a tag the file lacks is null.
 */
final class TrackInfo {
	/**
	 * Any of these may be null; check each before showing it.
	 */
	String title;
	String artist;
	String album;
	String year;
}
