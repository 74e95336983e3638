/*
 * Runs playlist tasks one at a time on the IntentService worker thread: load a playlist from a
 * file, expand the current playlist with tracks from string-array resources, and save it to a
 * file. Each task writes its progress to a status kept in SharedPreferences and ends with a
 * broadcast naming the outcome. The playlist that a load or an expand produces becomes the static
 * current playlist, which later expand and save intents work on, so those two need a successful
 * load or expand before them. A cancel intent acts in onStartCommand on the main thread, marking
 * the loader or expander cancelled while the worker may still be inside onHandleIntent.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio211722_PlaylistManager extends IntentService {

	/** Intent actions: managing playlist-related tasks: */
	public final static String ACTION_LOAD = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.action.SAVE";
	public final static String ACTION_EXPAND = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.action.EXPAND";
	public final static String ACTION_CANCEL = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.action.CANCEL";

	/** Intent extras:: parameters: */
	public final static String EXTRA_FILENAME = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_STATUS = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Broadcasts: info about the playlist-related (and current) tasks: */
	public final static String BROADCAST_PLAYLIST_SAVED = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_LOADED = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = 
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.broadcast.ERROR";

	/** Shared preferences: */
	private final static String PREFS = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager";
	/**
	 * Holds the PlaylistStatus name written by setStatus; readStatus turns it back into the enum
	 * with valueOf.
	 */
	private final static String PREF_STATUS = "STATUS";

	/** The outcome of this intent service */
	private static Playlist currentPlaylist = null;
	/**
	 * The playlist is static, so it outlives each service instance; load and expand set it before
	 * their success broadcast, so a receiver of LOADED or EXPANDED finds the new playlist here.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Read on the main thread by onDestroy and written on the worker thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and never reset, so once a cancel arrives every
	 * later task this instance handles is reported as cancelled.
	 */
	private volatile boolean cancelled = false;

	/** The mediator for expanding the playlist */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** The mediator for loading/storing the playlist */
	private volatile Playlist.PlaylistLoader playlistFile;

	/************* Constructor and destructor: *************/

    public Audio211722_PlaylistManager() {
        super("Audio211722_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
		// Cancel loading the playlist, if any:
    	if (status != PlaylistStatus.SAVING 
    		&& playlistFile != null 
    		&& (playlistFile.isRunning() || playlistFile.isPending())) {
    		// Left alone while saving, because playlistFile then holds the save in progress rather
    		// than a load.
    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel expanding the playlist, if any:
		if (playlistExpander != null 
			&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
    }

	/************* Static status methods: *************/

	static boolean isLoading(Context caller) {
		// Expanding also counts as loading:
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(Context caller) {
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(Context caller) {
		// Expanding also counts as saving:
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

	/** Gets the current status of the PlaylistManager */
	static PlaylistStatus readStatus(Context caller) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status lives in preferences, so any Context can read it without a reference to the
        // service; it keeps the last value written, e.g. EXPANDED, until the next task writes
        // another.
        SharedPreferences prefs = caller.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
        			PlaylistStatus.UNKNOWN.name()));
        return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** Sets the status of the PlaylistManager */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's own checks and broadcasts; the stored copy serves the
        // static readers.
        this.status = status; 
        // Save the status
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor edit = prefs.edit();
        	if (edit != null) {
        		edit.putString(PREF_STATUS, status.name());
        		// commit writes synchronously, so a readStatus called right after sees the new
        		// value.
        		edit.commit();
            }
        }
	}

    /** Sends out an error message with BROADCAST_ERROR to the intent receivers. */
    private void broadcastError(String filename, String playlist_id) {
    	Intent local = new Intent();
        local.setAction(BROADCAST_ERROR);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes with every error, letting receivers tell, for example,
        // CANCELLED_LOADING from ERROR_LOADING; a null filename or id is left out rather than
        // sent.
        local.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) local.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null) local.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        sendBroadcast(local);
    }

	/************* Loading, expanding, and saving the playlist: *************/

    /** Loads the playlist from a file. 
     * If the file is missing, bad or too old, <code>null</code> is returned. */
    private Playlist loadPlaylist(String filename, long max_age_ms) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
        	try {
				// The time is taken before loading, so the age test does not count the time the
				// load itself took.
				long time_before_load = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// Only use the result if loading was neither cancelled nor failed:
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Make sure the playlist is not too old:
					long time_diff = time_before_load - playlistFile.timestamp;
					// A max age of zero or less turns the test off. With the default of a day
					// (86,400,000 ms), a file stamped 25 hours earlier gives 90,000,000 >
					// 86,400,000, so the result is STALE and null is returned; a stamp later than
					// now gives a negative difference and is STALE too.
					if (max_age_ms > 0 && (time_diff < 0 || time_diff > max_age_ms)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					// A cancelled load leaves the status unchanged here; onHandleIntent sees the
					// cancellation and reports it.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file is told
				// apart from a damaged one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }
    
    /** Saves the playlist to a file. */
    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast: playlist saved
				Intent local = new Intent();
				local.setAction(BROADCAST_PLAYLIST_SAVED);
				local.addCategory(Intent.CATEGORY_DEFAULT);
				local.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(local);
				// Returning here skips the error path, which every other way through this method
				// reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day:
				long max_age_ms = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// Without a filename there is nothing to load: ERROR_LOADING is broadcast instead.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age_ms);
					// Cancellation is tested before the result, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist was read. The expander checked here
					// is one left by an earlier expand in this same instance.
					if (cancelled 
						|| (playlistFile != null && playlistFile.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast: playlist loaded
							Intent local = new Intent();
							local.setAction(BROADCAST_PLAYLIST_LOADED);
							local.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast goes out, so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							local.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(local);
						}
					} else {
						// Broadcast what went wrong:
						Intent local = new Intent();
						local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						local.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is the one loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers learn why no playlist came.
						local.putExtra(EXTRA_STATUS, status.name());
						local.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(local);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the current playlist (to be used as a base):
				Playlist playlist = null;
				// Expanding builds on whatever load or expand last produced; with none, the task
				// ends in ERROR_EXPANDING with no ids.
				Playlist basePlaylist = currentPlaylist;
				String basePlaylistId = null;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					// Retrieve the resources from which the new playlist will grow:
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// If there's a filename provided, the new playlist may be saved:
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, being unequal to ""; savePlaylist then
					// ends in ERROR_SAVING for it.
					final boolean saveAfterExpand = (
							!"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that came before expanding starts skips the work altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the base's id and title, so the EXPANDED
							// broadcast carries the same id as the base.
							playlistExpander = new Playlist.PlaylistExpander(
									basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								String[] newFiles = res.getStringArray(files);
								String[] newTitles = res.getStringArray(titles);
								String[] newDescriptions = res.getStringArray(descriptions);
								String[] newTrackTypes = res.getStringArray(trackTypes);
								
								// Inherit the base playlist's properties:
									playlistExpander.name = basePlaylist.name;
									playlistExpander.description = basePlaylist.description;
									playlistExpander.album = basePlaylist.album;
									playlistExpander.image = basePlaylist.image;
								
								// expand appends the four parallel arrays as tracks, and build
								// yields the finished playlist.
								playlist = playlistExpander.expand(
										newFiles, newTitles, newDescriptions, newTrackTypes)
									.build();
							}
						}
					}
					// The expander may have been cancelled from the main thread while expand ran,
					// in which case its result is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Broadcast: playlist expanded
							Intent local = new Intent();
							local.setAction(BROADCAST_PLAYLIST_EXPANDED);
							local.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the base, so the next expand or save works on the expanded
							// playlist.
							currentPlaylist = playlist;
							local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(local);
						}
						// The save comes after the EXPANDED broadcast, so receivers hear of the
						// expansion first, then of SAVED or an error.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input; on invalid input the status moves
				// straight on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/************* Intent stuff: *************/
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// Cancel is handled here, on the main thread, because onHandleIntent runs intents one
    		// after another and would reach it only after the running task is done.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			// Cancel loading the playlist, if any:
				if (playlistFile != null) {
		    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel expanding the playlist, if any:
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
	    		// stopSelf without a start id stops the service without waiting, so intents queued
	    		// behind the running one are not handled.
	    		stopSelf();
    		}
    	}
    	// Every intent, cancel included, still goes to the superclass, which queues it for
    	// onHandleIntent; a queued cancel is then ignored there.
    	return super.onStartCommand(intent, flags, startId);
	}
}
