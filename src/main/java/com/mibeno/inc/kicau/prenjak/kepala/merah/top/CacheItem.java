package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

/**
 * One entry of the audio cache.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	/**
	 * An entry with no file has an empty path, never null.
	 */
	public String path = "";
	public int progress;
	public int progressBytes;
	/** True once the file has been completely stored at {@link #path}. */
	public boolean complete;

	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * A field-by-field copy; changing the copy leaves this entry as it was.
	 */
	final CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.path = path;
		item.progress = progress;
		item.progressBytes = progressBytes;
		item.complete = complete;
		return item;
	}
}
