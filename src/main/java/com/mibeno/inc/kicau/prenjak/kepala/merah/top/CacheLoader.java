package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

/**
 * The audio cache: one entry per link, holding its state, local path, progress and whether the
 * file is complete. Setters create the entry when it is missing.
 */
public interface CacheLoader {

	/** Hears every change of an entry's state. */
	interface Listener {
		/**
		 * Called with the link the entry is keyed by and its new state.
		 */
		void onStateChanged(String fileUri, CacheItem.CacheState state);
	}

	/**
	 * fileUri is the link, not the local path; the local path comes from getPath or createPath.
	 */
	CacheItem getItem(String fileUri);

	/** The folder that holds the cached files. */
	String getDirectory();

	void setListener(Listener listener);

	void setProgress(String fileUri, int progressPercents);

	void setProgress(String fileUri, int progressBytes, CacheItem.CacheState state);

	void setState(String fileUri, CacheItem.CacheState state);

	void setPath(String fileUri, String path);

	/**
	 * isCached reports this flag.
	 */
	void setComplete(String fileUri, boolean isComplete);

	boolean contains(String fileUri);

	/** Whether the entry's file has been completely stored. */
	boolean isCached(String fileUri);

	CacheItem.CacheState getState(String fileUri);

	String getPath(String fileUri);

	String getFileName(String fileUri);

	/** A path inside {@link #getDirectory()} for the file of this link. */
	String createPath(String fileUri);
}
