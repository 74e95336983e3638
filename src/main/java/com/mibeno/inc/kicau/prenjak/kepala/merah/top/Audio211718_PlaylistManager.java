/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome by broadcast. Each step sets a PlaylistStatus through setStatus. setStatus
 * keeps the status in a volatile field and commits its name to private SharedPreferences, so
 * readStatus and the is-helpers can poll progress from any context. LOAD reads a file through a
 * PlaylistLoader into the static currentPlaylist. EXPAND builds a new playlist from
 * currentPlaylist and four string-array resources, and may then save it. SAVE writes
 * currentPlaylist, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. A CANCEL
 * intent is acted on in onStartCommand on the main thread.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio211718_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file and key under which setStatus stores the status name; readStatus
	 * falls back to UNKNOWN when the key is absent.
	 */
	private static final String PREFS_NAME = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211718.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Intent actions dispatched by onHandleIntent; CANCEL is instead handled in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211718.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211718.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211718.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211718.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys: four string-array resource ids for EXPAND, a file name for LOAD, SAVE and the
	 * broadcasts, plus status, playlist id, save flag and maximum age.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Result broadcasts, each sent with CATEGORY_DEFAULT; receivers fetch the playlist itself
	 * through getCurrentPlaylist.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211718.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211718.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211718.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211718.PlaylistManager.broadcast.ERROR";
	/**
	 * Static, so it outlives each service instance and is shared by every intent handled in the
	 * process.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;

	public Audio211718_PlaylistManager() {
		super("Audio211718_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the playlist from the last successful load or expand or from setCurrentPlaylist; it
	 * is null until one of those stores a value.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when it is fresh. A stale, missing, failed or cancelled load
	 * returns null, and status records which case applied, except for a cancel without failure,
	 * which leaves LOADING for the caller to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null) {
			try {
				// The time is taken before the load, so age is the gap between the loader's stored
				// timestamp and the start of this call.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(!this.loader.hasFailed() && !this.loader.isCancelled()) {
					long age = now - this.loader.timestamp;
					// A maxAge of zero or less turns the age check off, and a negative age, from a
					// timestamp later than now, counts as stale. Example: maxAge 86,400,000 and an
					// age of 90,000,000 give STALE.
					if(maxAge > 0L && (age < 0L || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if(this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException notFound) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status so any context can check progress; the stored string must be a
	 * PlaylistStatus name, as setStatus writes it, because valueOf throws on any other.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(pref != null && pref.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
	 * broadcast; success returns early, so that error path runs only on bad input or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader == null) {
				return;
			}

			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus that follows sees the new
	 * value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}

	}

	/**
	 * The current status goes into the broadcast so receivers can tell which failure occurred;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, not the field, so they answer correctly from
	 * components outside this service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while SAVING, so a save in progress runs on; an active
		// expander is cancelled in every case.
		if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			boolean saveAfterExpanding;
			if(ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without an age extra a playlist older than one day is treated as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// A cancel of the service, the loader or the expander is reported as CANCELLED_LOADING.
					if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only by a successful load; failed or
							// stale loads leave the previous playlist in place.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(loadedIntent);
						}
					} else {
						// The not-loaded broadcast carries the status, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers know why no playlist came back.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(notLoadedIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else {
				String playlistId;
				if(ACTION_EXPAND.equals(action)) {
					this.setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = currentPlaylist;
					if(playlist != null) {
						// The id is kept apart from playlist so the error broadcasts below can
						// name it.
						playlistId = playlist.id;
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
						// Saving needs the extra set to true and a file name that is not empty; a
						// null name passes this test, but savePlaylist then rejects it with
						// ERROR_SAVING.
						saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						Playlist expandedPlaylist = null;
						Resources resources;
						// A cancel that arrived before expansion starts is reported here, and
						// expandedPlaylist stays null; the later !this.cancelled test keeps a
						// second error broadcast from following.
						if(this.cancelled) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, playlist.id);
						} else if(playlist != null && (resources = this.getResources()) != null) {
							// The expander copies the id, title, owner, timestamps and version of
							// the source playlist, so the expanded playlist keeps its identity.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								this.expander.ownerId = playlist.ownerId;
								this.expander.updatedAt = playlist.updatedAt;
								this.expander.createdAt = playlist.createdAt;
								this.expander.version = playlist.version;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, types).build();
							}
						}

						if(this.expander != null && this.expander.isCancelled()) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, playlistId);
						} else if(expandedPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							if(expandedPlaylist != null) {
								Intent expanded = new Intent();
								expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expanded.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast is sent, so receivers that call getCurrentPlaylist get
								// the expanded version.
								currentPlaylist = expandedPlaylist;
								expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								this.sendBroadcast(expanded);
							}

							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								this.savePlaylist(expandedPlaylist, savePlaylistFilename);
							}
						} else if(!this.cancelled) {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					} else {
						// No playlist has been loaded, so there is nothing to expand.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, null);
					}
				} else {
					if(ACTION_SAVE.equals(action)) {
						this.setStatus(PlaylistStatus.SAVING);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						this.savePlaylist(currentPlaylist, filename);
					}

				}
			}
		}
	}

	/**
	 * This runs on the main thread, so a CANCEL takes effect while onHandleIntent is busy on the
	 * worker thread. The CANCEL intent is still passed to super and queued, but onHandleIntent
	 * matches no branch for it. The cancelled flag lives on the instance that stopSelf ends.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if(this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if(this.expander != null) {
				this.expander.cancel();
			}

			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
