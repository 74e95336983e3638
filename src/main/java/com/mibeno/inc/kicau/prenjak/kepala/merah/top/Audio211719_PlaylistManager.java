/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast carrying CATEGORY_DEFAULT. Loading reads a file and
 * keeps the playlist only when its stored timestamp is no older than the requested maximum age.
 * Expanding builds a full playlist from the current playlist plus four string-array resources, and
 * saving writes the current playlist to a file. A loaded or expanded playlist becomes the static
 * current playlist, which expand and save read and which other classes in the package reach
 * through the static getter and setter. Every status change goes both to a volatile field and to a
 * private SharedPreferences entry, so the static status helpers can read progress through any
 * context. Cancel requests act in onStartCommand, outside the worker queue, by flagging the
 * service and the active loader or expander.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expansion and saving of playlists on a background thread.
 */
public class Audio211719_PlaylistManager extends IntentService {

  /**
   * Request actions handled in onHandleIntent; a cancel request does its work in onStartCommand
   * and is ignored once it reaches the worker.
   */
  public static final String ACTION_LOAD = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.action.CANCEL";

  /**
   * Result actions; error and not-loaded broadcasts also carry EXTRA_STATUS with the status enum
   * name, so receivers learn why.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.broadcast.ERROR";

  public static final String EXTRA_FILENAME = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILENAME";
  /**
   * Each resource-id extra must name a string-array resource; a missing extra reads as 0.
   */
  public static final String EXTRA_FILES_RES_ID = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Defaults to one day when absent; a value of 0 or less accepts a playlist of any age.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.STATUS";

  /**
   * The loader or expander of the latest request, read from the main thread by onStartCommand and
   * onDestroy to cancel it, hence volatile.
   */
  private volatile Playlist.PlaylistLoader playlistStorage;
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Set only by a cancel request and never cleared, so later load and expand requests handled by
   * this instance also see it.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus; broadcastError reads it for EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives the service instance; set through setCurrentPlaylist, which this class
   * calls only after a load or expand that succeeded and was not cancelled.
   */
  private static Playlist currentPlaylist;

  public Audio211719_PlaylistManager() {
    super("Audio211719_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Loads the file with a fresh loader and returns the playlist only when it is fresh, otherwise
   * null. The status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING; a loader cancelled without
   * failing leaves the status at LOADING, and the caller detects the cancellation.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist result = null;
    playlistStorage = new Playlist.PlaylistLoader();
    if (playlistStorage != null) {
      try {
        // Taken before loading, so time spent reading the file does not count toward the
        // playlist's age.
        final long now = System.currentTimeMillis();
        playlistStorage.load(this, filename);
        if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
          final long timestamp = playlistStorage.timestamp;
          final long age = now - timestamp;
          // Example: with the one-day default of 86,400,000 ms, a file stamped two hours ago has
          // age 7,200,000 and is read as FRESH. A timestamp later than now gives a negative age
          // and counts as STALE.
          if (maxAge <= 0 || (age >= 0 && age <= maxAge))
          {
            result = playlistStorage.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (playlistStorage.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (final FileNotFoundException fnf) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Returns the current status of the PlaylistManager.
   * @return The current status.
   */
  static PlaylistStatus getStatus(final ContextWrapper context)
  {
    // Reads the value setStatus stored under "STATUS" in the same private preferences file;
    // UNKNOWN until a status is written. valueOf throws IllegalArgumentException if the stored
    // text is not an enum constant name.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The SharedPreferences key that should always be used when setting the status
    final SharedPreferences sharedPreferences = context.getSharedPreferences("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains("STATUS")) {
        final String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusString);
      }
    }
    return status;
  }

  /**
   * Returns whether the PlaylistManager is currently in the middle of
   * expanding. Convenience method that returns the same value
   * as getStatus() == PlaylistStatus.EXPANDING.
   * @return True if the PlaylistManager is currently in the middle of
   * expanding playlist resources.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns whether the PlaylistManager is currently in the middle of
   * either loading or expanding playlist resources. Convenience method
   * that returns true if either
   *    (getStatus() == PlaylistStatus.LOADING)
   * or
   *    (getStatus() == PlaylistStatus.EXPANDING)
   *
   * @return True if the PlaylistManager is currently in the middle of
   * loading or expanding playlist resources.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns whether the PlaylistManager is currently in the middle of
   * either saving or expanding playlist resources. Convenience method
   * that returns true if either
   *    (getStatus() == PlaylistStatus.SAVING)
   * or
   *    (getStatus() == PlaylistStatus.EXPANDING)
   *
   * @return True if the PlaylistManager is currently in the middle of
   * saving or expanding playlist resources.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast.
   * Otherwise it wraps the playlist in a new loader, which replaces playlistStorage so cancel and
   * onDestroy see the save, and ends either as SAVED with a saved broadcast or as ERROR_SAVING.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      playlistStorage = new Playlist.PlaylistLoader(playlist);
      if (playlistStorage != null) {
        try {
          playlistStorage.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          final Intent result = new Intent();
          result.setAction(BROADCAST_PLAYLIST_SAVED);
          result.addCategory(Intent.CATEGORY_DEFAULT);
          result.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(result);
        }
        catch (final IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Sets the current status of the PlaylistManager.
   * This is only called on the worker thread.
   * @param status the new status
   */
  private void setStatus(final PlaylistStatus status)
  {
    // The field is set first so broadcastError sees the new value; commit writes synchronously, so
    // getStatus called from another thread sees the value once this returns.
    this.status = status;
    // The SharedPreferences key that should always be used when setting the status
    final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Callers set the error status before calling, so EXTRA_STATUS names the failure; filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent result = new Intent();
    result.setAction(BROADCAST_ERROR);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      result.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(result);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A running save is left to finish; loading is cancelled
    if (status != PlaylistStatus.SAVING) {
      if ((playlistStorage != null) && (playlistStorage.isPending() || playlistStorage.isRunning()))
        playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // The expander is cancelled whatever the status, if it has not finished.
    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
      playlistExpander.cancel();
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          playlist = loadPlaylist(filename, maxAge);
          // By the time loadPlaylist returned, the service might have been cancelled
          if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            if (playlist != null) {
              // Broadcast that the attempt to load was successful
	     	        final Intent result = new Intent();
              if (playlist != null) {
              	result.setAction(BROADCAST_PLAYLIST_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // Save the playlist to the static member
                setCurrentPlaylist(playlist);
                result.putExtra(EXTRA_FILENAME, filename);
                this.sendBroadcast(result);
              }
            }
            else {
              // Broadcast that nothing was loaded, with the current status
              final Intent result = new Intent();
              // EXTRA_STATUS holds the status loadPlaylist left, such as STALE, NOT_FOUND or
              // ERROR_LOADING.
              result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              result.addCategory(Intent.CATEGORY_DEFAULT);
              result.putExtra(EXTRA_STATUS, status.name());
              result.putExtra(EXTRA_FILENAME, filename);
              this.sendBroadcast(result);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null; 
        // Expand normally, or return null
        final Playlist partialPlaylist = getCurrentPlaylist();
        // Expansion needs a playlist already loaded or set; without one it ends as ERROR_EXPANDING
        // with no playlist id.
        if (partialPlaylist != null) {
          final String playlistId = partialPlaylist.id;  
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // False for an empty filename; a missing filename passes this check, and savePlaylist
          // then rejects it with ERROR_SAVING after the expanded broadcast.
          final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A cancel that arrived before this request started skips expansion and reports
          // CANCELLED_EXPANDING with the partial playlist's id.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, partialPlaylist.id);
          }
          else if (partialPlaylist != null) { 
            // Get the resources holding the full track lists
            final Resources res = getResources();
            if (res != null) {
              playlistExpander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
              if (playlistExpander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
                // Id and title come through the constructor; the remaining metadata is copied so
                // the expanded playlist keeps the partial playlist's base path, author,
                // description and version.
                playlistExpander.basePath = partialPlaylist.basePath;
                playlistExpander.author = partialPlaylist.author;
                playlistExpander.description = partialPlaylist.description;
                playlistExpander.version = partialPlaylist.version;
                // The four arrays are handed to the expander together, and build() turns its
                // result into the playlist that replaces the partial one.
                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // By the time expand returned, the service might have been cancelled
          if ((playlistExpander != null && playlistExpander.isCancelled()))
          {
            // Checked before the built playlist, so a cancel during expansion discards a finished
            // result and currentPlaylist keeps the partial playlist.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            // Just before sending the broadcast, set the status
            setStatus(PlaylistStatus.EXPANDED);
            // EXPANDED is written before the broadcast so a receiver calling getStatus already
            // sees it.
            if (playlist != null){
          	  // Broadcast that the attempt to expand was successful
          	  final Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // Save the playlist to the static member
                setCurrentPlaylist(playlist);
                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.sendBroadcast(result);
            }
            // The save runs after the expanded broadcast, moving the status on to SAVING and then
            // to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else if (!cancelled) {
            // Reached when no playlist was built; when the cancel flag is set, this step sends
            // nothing.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // SAVING is set before the filename is read; savePlaylist may overwrite it with
        // ERROR_SAVING at once.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(getCurrentPlaylist(), filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs on the main thread as each intent arrives, so a cancel reaches the running request
    // without waiting behind it in the worker queue. The cancel intent is still passed to super,
    // which queues it, and onHandleIntent then ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistStorage != null) {
        playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      this.stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
