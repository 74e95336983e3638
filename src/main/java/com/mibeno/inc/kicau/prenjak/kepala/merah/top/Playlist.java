package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks with its current track, play order and repeat mode. Rows are indexes
 * into the list; while shuffled, advance() and previous() follow a shuffled order of those indexes.
 */
public class Playlist {

	public enum PlayOrder { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	/** END_OF_TRACK: a track ended, so ONE_TRACK stays on it; MANUAL always moves on. */
	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	public String id;
	public String title;
	/** Sub-folder of assets/ holding the bundled tracks: the id's part before '/' ("" if none). */
	public String folder;
	public String basePath;
	public String author;
	public String description;
	public String version;
	public String name;
	public String album;
	public String image;
	public String ownerId;
	public String updatedAt;
	public String createdAt;
	public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	/**
	 * AudioService keeps this up to date while it plays the list.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no track is current.
	 */
	private int currentIndex = -1;
	/** Item indexes in shuffled play order; null until shuffle() runs with playOrder SHUFFLE. */
	private int[] shuffleOrder;

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
		// For example, an id of "x/y" gives the folder "x".
		this.folder = folderOf(id);
	}

	static String folderOf(String id) {
		// A null id or an id without '/' gives ""; only the part before the first '/' counts, so
		// "a/b/c" gives "a".
		int slash = (id == null) ? -1 : id.indexOf('/');
		return (slash < 0) ? "" : id.substring(0, slash);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at a row, or null when the index is out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String uriAt(int index) {
		AudioItem item = getItem(index);
		return (item == null) ? null : item.uri;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** An index out of range leaves no current track. */
	public void setCurrentIndex(int index) {
		// For example, setCurrentIndex(5) on a three-item list clears the current track instead of
		// failing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even when no track is current.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// First match by uri and type; an empty() item never matches.
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches; with duplicate uris the first index is returned.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Lists are the same list when their ids match, so one read back from a file is the same. */
	public boolean isSamePlaylist(Playlist other) {
		// Null ids never match, not even each other.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same list holding the same tracks with the same current track. */
	public boolean isEqualTo(Object object) {
		if (object == this) {
			return true;
		}
		if (!(object instanceof Playlist)) {
			return false;
		}
		Playlist other = (Playlist) object;
		// Titles, modes and metadata are not compared; only id, size, current index and each
		// track's uri and type.
		if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** isEqualTo keeps nothing between calls, so there is no comparison state to reset. */
	public static void checkState() {
	}

	/** Both play their tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		// playSequence may deal a new shuffle order for either list, so two shuffled lists match
		// only if their random orders happen to agree.
		return other != null && playOrder == other.playOrder
				&& Arrays.equals(playSequence(), other.playSequence());
	}

	/**
	 * With playOrder SHUFFLE, deals a new random order that starts with the current track; with
	 * SEQUENTIAL, goes back to list order.
	 */
	public void shuffle() {
		if (playOrder != PlayOrder.SHUFFLE) {
			shuffleOrder = null;
			return;
		}
		List<Integer> order = new ArrayList<Integer>();
		// The current track is left out of the shuffle and then put first, so shuffling never
		// moves away from the track playing and advance() goes to the second.
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order);
		// With no current track every index is shuffled and none is put first.
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++) {
			shuffleOrder[i] = order.get(i);
		}
	}

	/**
	 * Moves to the next track in play order and returns true, or returns false when there is none:
	 * at the end of the list only ALL_TRACKS wraps round. With no current track it starts at the
	 * first.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		int[] sequence = playSequence();
		// With no current track it starts at the first in play order and returns true, whatever
		// the repeat mode.
		if (!isValidIndex(currentIndex)) {
			currentIndex = sequence[0];
			return true;
		}
		// ONE_TRACK replays the same track after it ends; MANUAL skips past it.
		if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// For sequence [2,0,1] and current 0 the next track is 1; from 1 (the last) ALL_TRACKS
		// goes to 2, otherwise false.
		int position = positionOf(sequence, currentIndex);
		if (position + 1 < sequence.length) {
			currentIndex = sequence[position + 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = sequence[0];
		} else {
			return false;
		}
		return true;
	}

	/** Moves to the track before the current one in play order; from the first only ALL_TRACKS wraps. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int[] sequence = playSequence();
		if (!isValidIndex(currentIndex)) {
			currentIndex = sequence[0];
			return;
		}
		int position = positionOf(sequence, currentIndex);
		// From the first without ALL_TRACKS the current track stays the same.
		if (position > 0) {
			currentIndex = sequence[position - 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = sequence[sequence.length - 1];
		}
	}

	/** The item indexes in play order. */
	private int[] playSequence() {
		// A shuffle order whose length differs from the list, for example after items were added,
		// is dealt again.
		if (playOrder == PlayOrder.SHUFFLE && (shuffleOrder == null || shuffleOrder.length != items.size())) {
			shuffle();
		}
		if (playOrder == PlayOrder.SHUFFLE) {
			return shuffleOrder;
		}
		// In sequential order the sequence is simply 0..size-1, built fresh on each call.
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	private static int positionOf(int[] sequence, int index) {
		for (int i = 0; i < sequence.length; i++) {
			if (sequence[i] == index) {
				return i;
			}
		}
		// Callers pass only a valid current index, which every sequence contains.
		return -1;
	}

	/** True when the screen's track types hold a playlist link (an .m3u or .pls file). */
	public static boolean isExpandable(Context context, int typesArray, int filesArray) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArray);
		String[] files = res.getStringArray(filesArray);
		// Only as many entries as the shorter array holds are checked; an unknown type name throws
		// IllegalArgumentException.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST
					&& files[i] != null && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a Playlist. The screens build one from their four arrays on the main thread
	 * (fromResources); the managers expand the arrays on their worker thread, fetching each
	 * playlist link and putting its entries in its place (expand). cancel() may come from another
	 * thread while expand() runs.
	 */
	public static class PlaylistExpander {

		enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * 15 s applies separately to connecting and to each read.
		 */
		private static final int TIMEOUT_MILLIS = 15000;

		public String playlistId;
		public String ownerClassName;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String basePath;
		public String author;
		public String description;
		public String version;
		public String name;
		public String album;
		public String image;
		public String ownerId;
		public String updatedAt;
		public String createdAt;

		private String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile so that the worker thread sees a cancel made on another thread.
		 */
		private volatile ExpanderState state = ExpanderState.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.playlistId = id;
			this.title = title;
		}

		/** One item for each entry of the four parallel arrays; fetches nothing. */
		public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			String[] trackFiles = res.getStringArray(files);
			String[] trackTitles = res.getStringArray(titles);
			String[] trackDescriptions = res.getStringArray(descriptions);
			String[] trackTypes = res.getStringArray(types);
			// files sets the length; the other three arrays must be at least as long, and every
			// type name must be known.
			for (int i = 0; i < trackFiles.length; i++) {
				items.add(new AudioItem(trackFiles[i], trackTitles[i], trackDescriptions[i],
						AudioItem.TrackType.fromName(trackTypes[i])));
			}
			return this;
		}

		/**
		 * One item for each entry, except that a playlist entry is fetched and replaced by the
		 * tracks it lists. A link that cannot be read fails the expansion (build() gives null).
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Runs only once, from PENDING; a repeated call, or one after cancel(), returns
			// straight away.
			if (!moveTo(ExpanderState.PENDING, ExpanderState.RUNNING)) {
				return this;
			}
			for (int i = 0; i < files.length; i++) {
				// A cancel is noticed between entries, not during a fetch, which can take up to
				// the timeouts.
				if (state == ExpanderState.CANCELLED) {
					return this;
				}
				AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
				if (type != AudioItem.TrackType.PLAYLIST) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				try {
					// The fetched tracks take the link's place, so they keep its position in the
					// list.
					items.addAll(readPlaylistLink(files[i], titles[i], descriptions[i]));
				} catch (IOException e) {
					e.printStackTrace();
					// Moves only from RUNNING, so a cancel made during the fetch stays CANCELLED.
					moveTo(ExpanderState.RUNNING, ExpanderState.FAILED);
					return this;
				}
			}
			// If a cancel came in meanwhile, the state stays CANCELLED.
			moveTo(ExpanderState.RUNNING, ExpanderState.DONE);
			return this;
		}

		/** Changes state only from the one given, so that a cancel from another thread is never lost. */
		private synchronized boolean moveTo(ExpanderState from, ExpanderState to) {
			if (state != from) {
				return false;
			}
			state = to;
			return true;
		}

		/**
		 * Synchronized with moveTo, so a cancel cannot be overwritten by a transition running at
		 * the same time.
		 */
		public synchronized void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		public boolean isPending() {
			return state == ExpanderState.PENDING;
		}

		public boolean isRunning() {
			return state == ExpanderState.RUNNING;
		}

		/** The list, or null when expanding failed or was cancelled. */
		public Playlist build() {
			// Only FAILED and CANCELLED give null; a list filled by fromResources is built from
			// PENDING.
			if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED) {
				return null;
			}
			Playlist playlist = new Playlist(playlistId, title);
			playlist.basePath = basePath;
			playlist.author = author;
			playlist.description = description;
			playlist.version = version;
			playlist.name = name;
			playlist.album = album;
			playlist.image = image;
			playlist.ownerId = ownerId;
			playlist.updatedAt = updatedAt;
			playlist.createdAt = createdAt;
			playlist.loadMode = loadMode;
			playlist.playOrder = playOrder;
			playlist.repeatMode = repeatMode;
			// The new list has no current track (index -1).
			playlist.items.addAll(items);
			return playlist;
		}

		/**
		 * The tracks an .m3u or .pls file lists, as remote files, or as live streams where the file
		 * gives their length as -1. Entries without a title take the link's title.
		 */
		private static List<AudioItem> readPlaylistLink(String link, String title, String description) throws IOException {
			URL url = new URL(link);
			String text = fetch(url);
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			BufferedReader reader = new BufferedReader(new StringReader(text));
			String line = reader.readLine();
			// Leading blank lines are skipped before the format is decided.
			while (line != null && line.trim().length() == 0) {
				line = reader.readLine();
			}
			// A first line of "[playlist]" means .pls; anything else is read as .m3u, starting
			// with that same line so it is not lost.
			if (line != null && line.trim().equalsIgnoreCase("[playlist]")) {
				// .pls: FileN=, TitleN=, LengthN= keyed by entry number.
				List<String[]> entries = new ArrayList<String[]>();
				while ((line = reader.readLine()) != null) {
					int equals = line.indexOf('=');
					if (equals < 0) {
						continue;
					}
					String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
					String value = line.substring(equals + 1).trim();
					// A key "file12" splits into field "file" and number "12"; keys with no
					// trailing number are ignored.
					String field = key.replaceAll("[0-9]+$", "");
					String number = key.substring(field.length());
					if (number.length() == 0) {
						continue;
					}
					int n = Integer.parseInt(number);
					// Entries are padded so each FileN lands at N-1 whatever the line order; slots
					// with no File are dropped below.
					while (entries.size() < n) {
						entries.add(new String[3]);
					}
					String[] entry = entries.get(n - 1);
					if ("file".equals(field)) {
						entry[0] = value;
					} else if ("title".equals(field)) {
						entry[1] = value;
					} else if ("length".equals(field)) {
						entry[2] = value;
					}
				}
				for (String[] entry : entries) {
					if (entry[0] != null) {
						// A length of "-1" marks a live stream.
						tracks.add(linkedTrack(url, entry[0], entry[1], "-1".equals(entry[2]), title, description));
					}
				}
			} else {
				// .m3u: one link a line, "#EXTINF:length,title" before it.
				String entryTitle = null;
				boolean live = false;
				for (; line != null; line = reader.readLine()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// 8 is the length of "#EXTINF:"; "#EXTINF:-1 x=y,Name" gives the length
						// "-1 x=y", whose first token "-1" marks it live.
						String length = line.substring(8, comma < 0 ? line.length() : comma).trim();
						live = "-1".equals(length.split("\\s+")[0]);
						entryTitle = (comma < 0) ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						tracks.add(linkedTrack(url, line, entryTitle, live, title, description));
						// A title and live flag apply only to the next link.
						entryTitle = null;
						live = false;
					}
				}
			}
			return tracks;
		}

		private static AudioItem linkedTrack(URL base, String link, String entryTitle, boolean live,
				String title, String description) throws IOException {
			String uri = new URL(base, link).toString();
			String trackTitle = (entryTitle == null || entryTitle.length() == 0) ? title : entryTitle;
			return new AudioItem(uri, trackTitle, description,
					live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL);
		}

		private static String fetch(URL url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + url);
				}
				// The body is decoded as UTF-8 whatever charset the server declares.
				return new String(readAll(connection.getInputStream()), "UTF-8");
			} finally {
				connection.disconnect();
			}
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files and reads it back. The managers set state to
	 * CANCELLED from the main thread while load() runs on their worker thread.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * volatile so that a cancel set on the main thread is seen by load() on the worker thread.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;

		/** A loader that will load a file. */
		public PlaylistLoader() {
		}

		/** A loader that will save this playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/** The playlist load() read, or null. */
		public Playlist readPlaylist(Context context) {
			// The context is not used; the result is null until a load is DONE, unless a playlist
			// was given to the constructor.
			return playlist;
		}

		/**
		 * Reads a file saved by save(). A missing file throws FileNotFoundException, any other
		 * fault IOException. A cancel leaves no playlist.
		 */
		public void load(Context context, String fileName) throws IOException {
			// A loader cancelled before it starts reads nothing.
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				InputStream in = context.openFileInput(fileName);
				JSONObject json;
				try {
					json = new JSONObject(new String(readAll(in), "UTF-8"));
				} finally {
					in.close();
				}
				// id is required (a missing one throws JSONException, reported as IOException);
				// title may be missing.
				Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
				// A file without a folder keeps the one derived from the id.
				loaded.folder = json.optString("folder", loaded.folder);
				loaded.basePath = json.optString("basePath", null);
				loaded.author = json.optString("author", null);
				loaded.description = json.optString("description", null);
				loaded.version = json.optString("version", null);
				loaded.name = json.optString("name", null);
				loaded.album = json.optString("album", null);
				loaded.image = json.optString("image", null);
				loaded.ownerId = json.optString("ownerId", null);
				loaded.updatedAt = json.optString("updatedAt", null);
				loaded.createdAt = json.optString("createdAt", null);
				// Modes are required; an unknown name throws IllegalArgumentException, reported as
				// a bad file.
				loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
				loaded.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					if (state == LoaderState.CANCELLED) {
						return;
					}
					JSONObject track = tracks.getJSONObject(i);
					// Each track needs uri and type; title and description may be missing.
					loaded.items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
							track.optString("description", null),
							AudioItem.TrackType.valueOf(track.getString("type"))));
				}
				// Checked once more so a cancelled load never publishes a playlist.
				if (state == LoaderState.CANCELLED) {
					return;
				}
				// timestamp is required; it is read before anything is published, so a file
				// without it fails leaving no playlist.
				timestamp = json.getLong("timestamp");
				// The playlist is set before DONE, so a reader that sees DONE also finds the
				// playlist.
				playlist = loaded;
				state = LoaderState.DONE;
			} catch (JSONException e) {
				failUnlessCancelled();
				throw new IOException("Bad playlist file " + fileName, e);
			} catch (IllegalArgumentException e) {
				failUnlessCancelled();
				throw new IOException("Bad playlist file " + fileName, e);
			} catch (IOException e) {
				failUnlessCancelled();
				throw e;
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void save(Context context, String fileName) throws IOException {
			// save() does not check for a cancel.
			state = LoaderState.RUNNING;
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id);
				// putOpt leaves out null fields; load's optString(..., null) turns them back into
				// null.
				json.putOpt("title", playlist.title);
				json.putOpt("folder", playlist.folder);
				json.putOpt("basePath", playlist.basePath);
				json.putOpt("author", playlist.author);
				json.putOpt("description", playlist.description);
				json.putOpt("version", playlist.version);
				json.putOpt("name", playlist.name);
				json.putOpt("album", playlist.album);
				json.putOpt("image", playlist.image);
				json.putOpt("ownerId", playlist.ownerId);
				json.putOpt("updatedAt", playlist.updatedAt);
				json.putOpt("createdAt", playlist.createdAt);
				json.put("loadMode", playlist.loadMode.name());
				json.put("playOrder", playlist.playOrder.name());
				json.put("repeatMode", playlist.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.putOpt("title", item.title);
					track.putOpt("description", item.description);
					// Stored by name(), which load reads back with valueOf.
					track.put("type", item.trackType.name());
					tracks.put(track);
				}
				json.put("items", tracks);
				// MODE_PRIVATE replaces any existing file of that name.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Cannot write playlist " + fileName, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		private void failUnlessCancelled() {
			// A cancel takes precedence over a failure, so a cancelled load still reads as
			// CANCELLED after it throws.
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.FAILED;
			}
		}
	}

	/**
	 * Reads to the end of the stream; closing it is left to the caller.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		return bytes.toByteArray();
	}
}
