package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.content.Context;

/**
 * Player settings. The app offers no choice of player, so the streaming player is the setting.
 */
public class PodcastPreferences {

	/**
	 * The context is unused; every caller gets STREAM.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
