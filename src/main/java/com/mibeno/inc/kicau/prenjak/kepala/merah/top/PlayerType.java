package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

/**
 * How AudioService plays a track; the screens only ever use the streaming player.
 */
public enum PlayerType {
	/**
	 * The only kind; AudioService sends its playerType as an int.
	 */
	STREAM
}
