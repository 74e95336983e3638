package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. For an asset the uri is the file's path under the playlist's folder;
 * for the other types it is the link or path itself.
 */
public class AudioItem implements Parcelable {

	/** The kinds of track, as the screens' _track_types arrays spell them (in lower case). */
	public enum TrackType {
		/**
		 * Constants are stored by name() in parcels and saved playlist files and read back with
		 * valueOf, so renaming one makes those entries unreadable.
		 */
		ASSET, FILE, URL, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** "asset", "file", "url", "stream" or "playlist"; any other name throws IllegalArgumentException. */
		public static TrackType fromName(String name) {
			// Locale.US keeps the upper-casing independent of the device language; under a Turkish
			// locale "file" would otherwise become "FİLE" and match nothing.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** A placeholder with no uri: it is the same track as no real one. */
	public static AudioItem empty() {
		// With a null uri this placeholder never matches any track, not even another empty().
		return new AudioItem(null, "", "", TrackType.FILE);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** True when the uri is a link others can open, so it may go into share text. */
	public boolean hasShareableUrl() {
		return trackType == TrackType.URL || trackType == TrackType.STREAM;
	}

	public boolean isCacheable() {
		return trackType == TrackType.URL;
	}

	/** Same uri and type; false for null and for empty(). */
	public boolean isSameTrack(AudioItem other) {
		// The type must match too, so one link listed once as URL and once as STREAM counts as two
		// tracks.
		return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType;
	}

	/** Two nulls are the same (no track); a null and a track are not. */
	public static boolean isSameTrack(AudioItem first, AudioItem second) {
		if (first == null || second == null) {
			return first == second;
		}
		return first.isSameTrack(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in createFromParcel exactly.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(trackType == null ? null : trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so these three reads take uri, title and
			// description in the order they were written.
			AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(), null);
			item.album = source.readString();
			item.artist = source.readString();
			item.year = source.readString();
			String type = source.readString();
			// A null type round-trips as null; any other name must be a current constant or
			// valueOf throws.
			item.trackType = type == null ? null : TrackType.valueOf(type);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
