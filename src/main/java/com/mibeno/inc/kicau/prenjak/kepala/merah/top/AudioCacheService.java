/*
 * Runs as an Android service that keeps an in-memory map of audio download entries keyed by source
 * URI and answers most CacheLoader queries and setters by forwarding them to that map, with
 * neutral defaults when the map is null. Actual work is started as intents to other services:
 * FileDownloader fetches files, AudioCacheSaver writes the map to a named file, and
 * AudioCacheLoader reads one back; their replies arrive through three inner broadcast receivers
 * and are re-broadcast as AudioCache actions. A listener on the map turns each state change into a
 * STATUS_CHANGE broadcast plus a call to the outside listener. Switching to another cache file
 * saves the loaded one first, holds the new name as pending and loads it when the saver replies.
 * onCreate must run before replies can be handled; onDestroy unregisters the receivers, saves the
 * loaded file and drops the map.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mibeno.inc.kicau.prenjak.kepala.merah.top.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheLoader {

	/**
	 * Outside listener set through setListener; it is not installed on the map but called from the
	 * relay listener the service puts on the map.
	 */
	private CacheLoader.Listener listener;
	/**
	 * Entry map; swapped for the map carried in a LOADED reply and set to null in onDestroy, which
	 * is why the forwarding methods check for null.
	 */
	private CacheLoader cache = new AudioCacheMap();

	private final Handler handler = new Handler();

	/**
	 * Name of the cache file whose contents are in the map; empty until the first LOADED reply,
	 * and the file saved before switching files or on destroy.
	 */
	private String loadedFileName = "";
	/**
	 * Names of the save or load in flight; they stop duplicate requests for the same name and are
	 * matched against the replies, which are ignored when the name differs.
	 */
	private String savingFileName;
	private String loadingFileName;
	/**
	 * File to load once the current save replies; empty when nothing is waiting.
	 */
	private String pendingFileName = "";

    private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	private boolean saving;
	private boolean loading;

	/**
	 * On API 33 and later a runtime receiver must state whether it is exported;
	 * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Older versions use the plain
	 * overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Skips empty names, a null map, or a name already being saved. The whole map goes to the
	 * saver as a parcelable extra, so the cast needs the map to be an AudioCacheMap.
	 */
	private void saveCache(String fileName) {
		if ( fileName==null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName) ) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILENAME", fileName);
		saving = true;
		savingFileName = fileName;
		startService(intent);
	}

	@Override
	public final CacheItem getItem(final String fileUri) {
		// With no map an empty item is returned instead of null.
		return cache!=null ? cache.getItem(fileUri) : CacheItem.empty();
	}

	@Override
	public final String getDirectory() {
		return cache!=null ? cache.getDirectory() : "";
	}

	@Override
	public final void setListener(final Listener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(final String fileUri, final int progressPercents) {
		if ( cache!=null ) cache.setProgress(fileUri, progressPercents);
	}

	@Override
	public final void setProgress(final String fileUri, final int progressBytes, final CacheState state) {
		if ( cache!=null ) cache.setProgress(fileUri, progressBytes, state);
	}

	@Override
	public final void setState(final String fileUri, final CacheState state) {
		if ( cache!=null ) cache.setState(fileUri, state);
	}

	@Override
	public final void setPath(final String fileUri, final String path) {
		if ( cache!=null ) cache.setPath(fileUri, path);
	}

	@Override
	public final void setComplete(final String fileUri, final boolean isComplete) {
		if ( cache!=null ) cache.setComplete(fileUri, isComplete);
	}

	/**
	 * Returns true when a cached copy was reported or a download was started, and false for an
	 * empty URI, a null map or disabled caching. Example: reDownload false, URI cached, file on
	 * disk: the state becomes READY, ALREADY_IN_CACHE is broadcast with the path and autoplay
	 * flag, and true is returned. If the recorded file is gone, control falls through to a fresh
	 * download.
	 */
	public final boolean download(final String fileUri, final boolean reDownload, final boolean autoPlay) {
		if ( cache==null || fileUri ==null || fileUri.length() <= 0) {
			return (false);
		}
		if ( !reDownload &&	cache.isCached(fileUri)) {
			// The file is already cached and no re-download was requested.
			String toPath = cache.getPath(fileUri);
			if ((new File(toPath)).exists()) {
				cache.setState(fileUri, CacheState.READY);
				Intent intent = new Intent();
				intent.setAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI", fileUri);
				intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.TO_PATH", toPath);
				intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.AUTOPLAY", autoPlay);
				sendBroadcast(intent);
				return(true);
			}
		}

		// Checked only after the cache-hit path, so a file already on disk is still reported while
		// caching is turned off.
		if ( !CachePreferences.isEnabled() ) {
			return (false);
		}
		cache.setState(fileUri, CacheState.QUEUED);
		(new File(cache.getDirectory())).mkdirs();
		String savePath = cache.createPath(fileUri);
		cache.setPath(fileUri, savePath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI", fileUri);
		// The path is read back from the map after setPath, so the downloader gets what the map
		// stored.
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.TO_PATH", cache.getPath(fileUri));
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.AUTOPLAY", autoPlay);
		// OVERWRITE is always false here; reDownload only decides whether the cache-hit path is
		// skipped.
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.OVERWRITE", false);

		ArrayList<String> unacceptedMimeTypes = new ArrayList<String>();
		unacceptedMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.UNACCEPTABLE_MIME_TYPES", unacceptedMimeTypes);
		startService(intent);
		return(true);
	}

	/**
	 * Variant without a message; the FILE extra is an empty string, so receivers cannot tell which
	 * entry failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * The state is sent as its enum name, so receivers must map the string back to a CacheState.
	 */
	final void broadcastStatus(String fileUri, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.STATUS", status.name());
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILE", fileUri);
		sendBroadcast(intent);
	}

	@Override
	public final boolean contains(final String fileUri) {
		return cache!=null ? cache.contains(fileUri) : false;
	}

	@Override
	public final boolean isCached(final String fileUri) {
		return cache!=null ? cache.isCached(fileUri) : false;
	}

	@Override
	public final CacheState getState(final String fileUri) {
		return cache!=null ? cache.getState(fileUri) : CacheState.NONE;
	}

	@Override
	public final String getPath(final String fileUri) {
		return cache!=null ? cache.getPath(fileUri) : "";
	}

	@Override
	public final String getFileName(final String fileUri) {
		return cache!=null ? cache.getFileName(fileUri) : "";
	}

	@Override
	public final String createPath(final String fileUri) {
		return cache!=null ? cache.createPath(fileUri) : "";
	}

	/**
	 * Same guards as saveCache. If the name was the pending one it is cleared, so a later saver
	 * reply does not load it a second time.
	 */
	final void loadCache(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(loadingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILENAME", fileName);
		loading = true;
		loadingFileName = fileName;
		startService(intent);
		if (fileName.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}

	/**
	 * Three cases. No file loaded: load it at once. Same name as loaded: just clear any pending
	 * switch. Different name: e.g. loaded "a.dat", open("b.dat") sets pending to "b.dat" and saves
	 * "a.dat"; the saver's reply for "a.dat" then loads "b.dat". fileName must not be null, since
	 * length() is called on it.
	 */
	public final void open(String fileName) {
		if (fileName.length() <= 0) {
			return;
		}
		if ( loadedFileName == null || loadedFileName.length() == 0 ) {
			loadCache(fileName);
		} else {
			if (!fileName.equals(loadedFileName)) {
				// The current cache is saved first; the pending file is loaded once saving finishes.
				pendingFileName = fileName;
				saveCache(loadedFileName);
			} else {
				pendingFileName = "";
			}
		}
	}

	/**
	 * A cancel request goes out only when the entry is DOWNLOADING; QUEUED and other states are
	 * left alone. The state becomes CANCELLED later, when the downloader broadcasts its CANCELLED
	 * reply.
	 */
	public final void cancelDownload(String fileUri) {
		if ( cache == null || fileUri ==null || fileUri.length() <= 0) {
			return;
		}

		CacheState status = cache.getState(fileUri);
		if ( status != CacheState.QUEUED && status == CacheState.DOWNLOADING ) {
			final Intent intent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.FileDownloader.action.CANCEL",
					null, this.getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI", fileUri);
			startService(intent);
		}
	}

	/**
	 * A true result means the request was handled, not that a file was deleted: an empty stored
	 * path returns true at once, and a missing file is just marked incomplete and READY. When a
	 * file exists, the outcome arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCached(final String fromUri) {
		if ( cache==null || fromUri==null || fromUri.length()<=0 ) {
			return(false);
		}
		if ( !CachePreferences.isEnabled() ) {
			return(false);
		}
		if ( !cache.isCached(fromUri) ) {
			return(false);
		}
		final String toPath = cache.getPath(fromUri);
		if ( toPath==null || toPath.length()<=0 ) {
			return(true);
		}
		final File file = new File(toPath);
		if ( !file.exists() ) {
			cache.setComplete(fromUri, false);
			cache.setState(fromUri, CacheState.READY);
			return(true);
		}
		// Deletion runs in DeleteFileTask; its callback reports whether the file was removed and
		// then updates the entry or sends an error.
		new DeleteFileTask(
				new DeleteFileTask.Callback() {
					@Override
					public final void onFinished(final boolean deleted) {
						if ( deleted ) {
							cache.setComplete(fromUri, false);
							cache.setState(fromUri, CacheState.READY);
							broadcastDeleted(fromUri, toPath);
						}
						else {
							// The error text comes from a string resource formatted with the path
							// that could not be deleted.
							final String errorMessage = getString(R.string.unable_to_delete_file, toPath);
							broadcastError(fromUri, errorMessage);
						}
					}
				}
		).execute(toPath);
		return(true);
	}

	/**
	 * Used by both saver and loader receivers; carries the cache file name, not a URI.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	private void broadcastDeleted(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI", fromUri);
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	private void broadcastError(final String fileUri, final String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILE", fileUri);
		sendBroadcast(intent);
	}

	/**
	 * Each bind gets a new LocalBinder wrapping this service instance.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// The field initializer already builds a map, so this only replaces a null map or the
		// shared EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Relay listener: every state change the map reports is broadcast and then passed to the
		// outside listener when one is set.
		cache.setListener(new Listener() {
			@Override public void onStateChanged(String fileUri, CacheState status) {
				broadcastStatus(fileUri, status);
				if (listener != null) listener.onStateChanged(fileUri, status);
			}
		});
        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mibeno.inc.kicau.prenjak.kepala.merah.top.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
        }
        if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				// Save and load markers are reset when the receivers come up, so requests from
				// before registration cannot block new ones.
				saving = false;
				savingFileName = "";
			}
        }
        if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFileName = "";
			}
        }
	}

	@Override
	public void onDestroy() {

        // Receivers go first so no reply runs against the map after it is dropped below.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

        // savingFileName was just cleared, so this save is not blocked by an earlier save of the
        // same name; an empty loadedFileName makes it return without saving.
        saveCache(loadedFileName);
        if (cache != null) {
			cache.setListener(null);
        }
		// After this the forwarding methods return their defaults and download or delete return
		// false.
		cache = null;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes the platform call onRebind for later binds instead of onBind.
		return true;
	}

	/**
	 * Dispatches on the intent action; SAVE_CACHE and LOAD_CACHE fall back to a default file name
	 * when none is given, START and SET_ITEM do nothing, and START_NOT_STICKY keeps the system
	 * from restarting the service with a null intent after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.action.START")) {
			//Do nothing
		} else if (action.equals("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.mibeno.inc.kicau.prenjak.kepala.merah.top_cache.dat";
			}
			saveCache(fileName);
		} else if (action.equals("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.mibeno.inc.kicau.prenjak.kepala.merah.top_cache.dat";
			}
			loadCache(fileName);
		} else if (action.equals("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.action.DOWNLOAD")) {
			// The OVERWRITE extra is used as the reDownload argument.
			download(intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI"),
					intent.getBooleanExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.AUTOPLAY", false));
		} else if (action.equals("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.action.DELETE")) {
			deleteCached(intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}


	/**
	 * Turns downloader replies into entry state changes and AudioCache broadcasts; replies for
	 * URIs not in the map are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && cache.contains(fileUri)) {
					String toPath = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.TO_PATH");
					cache.setState(fileUri, CacheState.DOWNLOADING);
					Intent alIntent = new Intent();
					alIntent.setAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.broadcast.DOWNLOADING");
					alIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI", fileUri);
					alIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.TO_PATH", toPath);
					sendBroadcast(alIntent);
				}
			}
			// A plain if rather than else-if, but the action equals at most one constant, so only
			// one branch runs.
			if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && cache.contains(fileUri)) {
					String toPath = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.TO_PATH");
					// The complete flag is set before the DOWNLOADED state, so code reacting to
					// that state already sees the entry as complete.
					cache.setComplete(fileUri, true);
					cache.setState(fileUri, CacheState.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.AUTOPLAY", false);
					Intent alIntent = new Intent();
					alIntent.setAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.broadcast.DOWNLOADED");
					alIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI", fileUri);
					alIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.TO_PATH", toPath);
					alIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.AUTOPLAY", autoPlay);
					sendBroadcast(alIntent);
				}
			} else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && cache.contains(fileUri)) {
					// Only the state changes here; no separate AudioCache CANCELLED broadcast is
					// sent for downloads.
					cache.setState(fileUri, CacheState.CANCELLED);
				}
			} else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && cache.contains(fileUri)) {
					cache.setState(fileUri, CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.ERROR_MESSAGE");
					// With a message the ERROR broadcast carries it and the URI; without one the
					// message-less variant is sent.
					if (errorMessage!=null && errorMessage.length() > 0) {
						Intent alIntent = new Intent();
						alIntent.setAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.broadcast.ERROR");
						alIntent.addCategory(Intent.CATEGORY_DEFAULT);
						alIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.ERROR_MESSAGE", errorMessage);
						alIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILE", fileUri);
						sendBroadcast(alIntent);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Replies are matched on savingFileName. Saved, cancelled and failed saves all clear the save
	 * marker and then load any pending file, so a switch started by open goes ahead even when the
	 * save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheSaver.broadcast.SAVED".equals(action)){
				String fileName = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILENAME");
				if ( fileName!=null && fileName.equals(savingFileName) ) {
					Intent alIntent = new Intent();
					alIntent.setAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.broadcast.SAVED");
					alIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILENAME", fileName);
					sendBroadcast(alIntent);
					saving = false;
					savingFileName = "";
					// The marker is cleared before the load so the next save of the same name is
					// not blocked.
					if (pendingFileName!=null && pendingFileName.length()>0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ( "com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
				String fileName = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILENAME");
				if ( fileName!=null && fileName.equals(savingFileName) ) {
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					if (pendingFileName!=null && pendingFileName.length()>0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ( "com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
				String fileName = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILENAME");
				if ( fileName!=null && fileName.equals(savingFileName) ) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName!=null && pendingFileName.length()>0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Replies are matched on loadingFileName. Only LOADED changes the data: the map is replaced
	 * wholesale by the one in the reply, so entries held in memory before are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheLoader.broadcast.LOADED".equals(action)){
				String fileName = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILENAME");
				if ( fileName!=null && fileName.equals(loadingFileName) ) {
					loadedFileName = fileName;
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.AUDIO_CACHE");
					if (fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
					// The new map needs its own relay listener, or its state changes would stop
					// being broadcast and forwarded.
					cache.setListener(new Listener() {
						@Override public void onStateChanged(String fileUri, CacheState state) {
							broadcastStatus(fileUri, state);
							if (listener != null) listener.onStateChanged(fileUri, state);
						}
					});
					Intent alIntent = new Intent();
					alIntent.setAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.broadcast.LOADED");
					alIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILENAME", fileName);
					sendBroadcast(alIntent);
					loading = false;
					loadingFileName = "";
				}
			} else if ( "com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
				String fileName = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILENAME");
				// A cancelled or failed load leaves loadedFileName and the current map unchanged.
				if ( fileName!=null && fileName.equals(loadingFileName) ) {
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			} else if ( "com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
				String fileName = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FILENAME");
				if ( fileName!=null && fileName.equals(loadingFileName) ) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

}
