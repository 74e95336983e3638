package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

/**
 * The app's cache settings. The app offers no screen to change them, so they are fixed: remote
 * tracks may be cached, and queued downloads are not started again on their own.
 */
public final class CachePreferences {

	private CachePreferences() {
	}

	public static boolean isEnabled() {
		// Always true; no setting can turn caching off.
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		// Always false.
		return false;
	}
}
