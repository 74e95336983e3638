package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mibeno.inc.kicau.prenjak.kepala.merah.top.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index held in memory. Worker threads and the main thread both write it, so every
 * access holds its lock; the listener is called outside it. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

	/** Stands for "no map yet": AudioCacheService replaces it with a new map. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keyed by the file link as given; no normalising is done.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private volatile Listener listener;

	public AudioCacheMap() {
	}

	/** The entry for the link, made when missing. The caller holds the lock. */
	private CacheItem entry(String fileUri) {
		CacheItem item = items.get(fileUri);
		if (item == null) {
			// Any setter on an unknown link creates its entry, so contains() is true after the
			// first setter call.
			item = CacheItem.empty();
			items.put(fileUri, item);
		}
		return item;
	}

	private void changed(String fileUri, CacheState state) {
		// Read once into a local, so a setListener(null) between the check and the call cannot
		// cause a null call.
		Listener listener = this.listener;
		if (listener != null) {
			listener.onStateChanged(fileUri, state);
		}
	}

	/** A copy of the entry, or an empty item when there is none. */
	@Override
	public synchronized CacheItem getItem(String fileUri) {
		CacheItem item = items.get(fileUri);
		// A copy, so callers cannot change the stored item without the lock.
		return item != null ? item.copy() : CacheItem.empty();
	}

	/**
	 * A folder under the app's cache directory. No Context reaches the map, so this reads
	 * "java.io.tmpdir", which Android sets to the app's cache directory when the app starts.
	 */
	@Override
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String fileUri, int progressPercents) {
		entry(fileUri).progress = progressPercents;
	}

	@Override
	public void setProgress(String fileUri, int progressBytes, CacheState state) {
		synchronized (this) {
			entry(fileUri).progressBytes = progressBytes;
		}
		setState(fileUri, state);
	}

	@Override
	public void setState(String fileUri, CacheState state) {
		CacheState old;
		synchronized (this) {
			CacheItem item = entry(fileUri);
			old = item.state;
			item.state = state;
		}
		// Fires only on a real change; setting the same state again calls no listener.
		if (old != state) {
			changed(fileUri, state);
		}
	}

	@Override
	public synchronized void setPath(String fileUri, String path) {
		entry(fileUri).path = path;
	}

	@Override
	public synchronized void setComplete(String fileUri, boolean isComplete) {
		entry(fileUri).complete = isComplete;
	}

	@Override
	public synchronized boolean contains(String fileUri) {
		return items.containsKey(fileUri);
	}

	@Override
	public synchronized boolean isCached(String fileUri) {
		CacheItem item = items.get(fileUri);
		return item != null && item.complete;
	}

	@Override
	public synchronized CacheState getState(String fileUri) {
		CacheItem item = items.get(fileUri);
		return item != null ? item.state : CacheState.NONE;
	}

	@Override
	public synchronized String getPath(String fileUri) {
		CacheItem item = items.get(fileUri);
		return item != null ? item.path : "";
	}

	/** The name of the entry's file, or "" when it has no path. */
	@Override
	public String getFileName(String fileUri) {
		return new File(getPath(fileUri)).getName();
	}

	/** The link's hash, so that each link has its own file, then its last path segment. */
	@Override
	public String createPath(String fileUri) {
		String name = Uri.parse(fileUri).getLastPathSegment();
		// Example: a last segment "my song (1).mp3" becomes "my_song__1_.mp3". A name over 64
		// characters keeps its last 64, so the extension survives.
		name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() > 64) {
			name = name.substring(name.length() - 64);
		}
		// toHexString gives up to 8 hex digits; a negative hash also gives 8, in two's complement.
		return new File(getDirectory(), Integer.toHexString(fileUri.hashCode()) + "_" + name).getPath();
	}

	/** Writes the entries for {@link #readFrom(DataInputStream)}. */
	synchronized void writeTo(DataOutputStream out) throws IOException {
		// Layout: the count, then for each entry the link, state name, path, percent, bytes and
		// complete flag. readFrom reads the same order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeUTF(item.path);
			out.writeInt(item.progress);
			out.writeInt(item.progressBytes);
			out.writeBoolean(item.complete);
		}
	}

	/** Throws IllegalArgumentException for an unknown state name. */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map.
		for (int i = in.readInt(); i > 0; i--) {
			String fileUri = in.readUTF();
			CacheItem item = CacheItem.empty();
			item.state = CacheState.valueOf(in.readUTF());
			item.path = in.readUTF();
			item.progress = in.readInt();
			item.progressBytes = in.readInt();
			item.complete = in.readBoolean();
			map.items.put(fileUri, item);
		}
		return map;
	}

	/** Parcelled in the same form as the saved file. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			// Writing to memory fails only when a string is longer than writeUTF allows (65535
			// encoded bytes).
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				// An unknown state name throws IllegalArgumentException out of here.
				return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
