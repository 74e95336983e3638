package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

/** What a playlist manager is doing or last did; stored in preferences by name. */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant makes saved values unreadable.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
