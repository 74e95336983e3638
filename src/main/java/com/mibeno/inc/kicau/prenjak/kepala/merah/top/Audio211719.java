/*
 * Runs an Android screen that lists audio tracks in a RecyclerView and drives a bound AudioService
 * through play, pause, previous, next, shuffle, repeat and a seek bar. onStart binds the service
 * and registers three broadcast receivers, and onStop saves, unbinds and unregisters them again;
 * the receivers keep the controls in step with the service's state and adopt playlists that
 * Audio211719_PlaylistManager has loaded or expanded. Shuffle and repeat choices live in one
 * shared preferences file and are copied onto both the local and the service playlist. Track info
 * runs through two managed dialogs: id 3 shows progress while a background lookup runs with a
 * timed fallback, and showTrackInfo then opens id 2. Setting a track as ringtone, notification or
 * alarm sound passes through write-settings and storage permission steps before SetRingtoneService
 * gets the item.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the adapter's track-click and
 * context-menu listener, so every button and row event arrives in onClick, onTrackClick,
 * onCreateTrackContextMenu or onContextItemSelected.
 */
public class Audio211719 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private MenuItem refreshMenuItem;
	/**
	 * The list shown in the view. It is swapped for the service's own instance on connect when
	 * both describe the same playlist, so both sides share one object and its play state, and it
	 * is replaced whenever the playlist manager reports a load or an expansion.
	 */
	private Playlist playlist;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and it is later passed when the
	 * share text falls back to the app name.
	 */
	int themeColor = -1;

	private int controlsBackgroundColor;
	/**
	 * Tints for active and inactive controls; applyToolbarTheme recomputes both, and the shuffle
	 * and repeat indicators pick one of them by mode.
	 */
	private int activeColor = ThemeUtils.DEFAULT_COLOR;
	private int inactiveColor = ThemeUtils.DEFAULT_COLOR;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * serviceBound turns true only once onServiceConnected runs, while serviceStartRequested marks
	 * a bind already asked for, so onStart does not bind twice and onStop still unbinds a bind
	 * that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	/**
	 * Gate which "set as" entries onCreateTrackContextMenu adds and whether onContextItemSelected
	 * acts on them; the ringtone entry additionally needs a cellular radio.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;

	/**
	 * shareEnabled governs the Share entry of the row context menu; shareActionEnabled keeps Share
	 * in the toolbar as an always-shown action, otherwise the item is removed from the options
	 * menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
	 * a second toast behind it.
	 */
	private Toast toast = null;

	private static boolean defaultEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();
	/**
	 * Flipped on every blink tick; the next tick shows the current-time view when true and hides
	 * it when false, so the time alternates while paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Also saved across recreation, and compared with the no_track string to decide whether a stop
	 * or a new now-playing text should blank the title.
	 */
	private String statusText; // used to determine if we're in Stopped mode with or without a selected item

	/**
	 * Created while the activity is constructed, so runnables posted to it run on that thread and
	 * may update views.
	 */
	private final Handler handler = new Handler();

	// used to keep track of orientation changes
	private int lastRotation = -1;

	// track info
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem; // used to keep track of the track whose info is being obtained
	/**
	 * When true, the next refreshPlaylistView or service connection starts track 0 and clears it;
	 * onCreate resets it to false each time.
	 */
	private boolean pendingAutoPlay;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running metadata lookup, if any; kept so that cancelling dialog 3,
	 * cancelFallbackTrackInfoTask or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Scroll offset of dialog 2's text, stored by onSaveInstanceState and reapplied by
	 * onPrepareDialog so a rotation keeps the reading position.
	 */
	int trackInfoScrollY;
	/**
	 * Stream URL whose metadata fetch last failed; a later lookup for the same URL skips fetching
	 * and shows empty metadata. volatile makes a write from another thread visible to the main
	 * thread.
	 */
	volatile String lastFailedStreamUrl;
	/** Posted when a lookup starts; shows what is known if no answer comes in TRACK_INFO_WAIT_MS. */
	private Runnable fallbackTrackInfoTask;
	/**
	 * 10000 ms, that is 10 s between starting a lookup and the fallback showing whatever is
	 * already known about the track.
	 */
	private static final long TRACK_INFO_WAIT_MS = 10000;

	/**
	 * Inflated anew each time dialog 2 is created; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Toggles the current-time view on each tick. It is started while paused and stopped, with the
	 * view forced visible, on Preparing, Playing and Stopped, so resumed playback leaves the time
	 * showing.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is only found by setCurrentTimeText, so until that has run there is
			// nothing to blink.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private AudioService audioService;
	/**
	 * Set only by cacheConnection. While it is null, cacheFileExists reports false and download or
	 * delete requests are sent to the cache service as intents instead of direct calls.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheStateSyncTask cacheSyncTask;

	private boolean cacheServiceBound;
	/**
	 * True when the track resources need expansion through the playlist manager; the list is then
	 * loaded, saved and refreshed through that service instead of being built in place in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers a refresh animation asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Turns a finished lookup into dialog 2. Pending state and the fallback are cleared at once,
	 * then on the handler thread progress dialog 3 is closed and the track-info fields are filled.
	 * Non-empty stream metadata adds the song title below the item title and builds a status block
	 * of online state, current and unique listeners, peak, maximum and bitrate; otherwise only the
	 * item title is used. Artist, album and year are always reset to empty here.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// trackInfoTask is cleared first, so this call removes only the posted fallback and leaves
		// the task that is delivering this result alone.
		cancelFallbackTrackInfoTask();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog also discards the managed progress dialog, so the next
					// showDialog(3) builds a fresh one.
					removeDialog(3);
					// TrackMetadata.empty() is compared by identity, so only that shared marker
					// counts as no data.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						final String separator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// Example: item title "Radio X" and song "Tune" give "Radio X", two
							// line separators, then "Tune"; an empty song title leaves just "Radio
							// X".
							trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder builder = new StringBuilder();
						// A non-zero streamStatus is reported as online, zero as offline.
						if (metadata.streamStatus != 0) {
							builder.append(getString(R.string.metadata_status_online));
						} else {
							builder.append(getString(R.string.metadata_status_offline));
						}
						builder.append(separator);
						builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						builder.append(separator);
						builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						builder.append(separator);
						builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						builder.append(separator);
						builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					// Every new result starts at the top of its text, and showingTrackInfo marks
					// dialog 2 as open for onPrepareDialog and for saving.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio211719.this.showDialog(2);
				}
			});
		}

	}

	/**
	 * Ends the wait for track info: removes the posted fallback and cancels a lookup that is still
	 * running, so that dialog 2 opens only once.
	 */
	void cancelFallbackTrackInfoTask() {
		// The fallback is removed before the lookup is cancelled, so neither can open dialog 2
		// afterwards.
		if (fallbackTrackInfoTask != null) {
			handler.removeCallbacks(fallbackTrackInfoTask);
			fallbackTrackInfoTask = null;
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
	}

	/**
	 * Readies dialog 2 for another track: its text starts at the top. No share starts from the
	 * dialog (each share builds its intent when tapped), so that is all there is to prepare.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Tidies the tags just filled in: a missing tag reads as empty, without surrounding spaces. */
	void formatTrackInfo() {
		// Example: " Artist " becomes "Artist", and a null album becomes "", which onPrepareDialog
		// then hides.
		trackInfoArtist = trackInfoArtist != null ? trackInfoArtist.trim() : "";
		trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum.trim() : "";
		trackInfoYear = trackInfoYear != null ? trackInfoYear.trim() : "";
	}

	/**
	 * Tints the shuffle button by order: SHUFFLE gets the active colour, SEQUENTIAL and any other
	 * value the plain shuffle icon in the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playOrder) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a play order to the local playlist and to the service's playlist, redraws the
	 * indicator and stores the order as PLAYLIST_MODE, which getShuffleMode reads back. A null or
	 * empty toast message shows nothing, which is how the menu handlers stay silent.
	 */
	private void setPlaylistMode(Playlist.PlayOrder mode, String toastMessage) {
		if (playlist != null) {
			playlist.playOrder = mode;
			if (mode == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.playOrder = mode;
			// The service list is reshuffled only when hasSameOrder says it differs from the local
			// list, so a list shared by both sides is not shuffled a second time.
			if (mode == Playlist.PlayOrder.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// The file name is shared with setRepeatMode, getShuffleMode and getRepeatMode, which read
		// and write these keys.
		SharedPreferences settings = Audio211719.this.getSharedPreferences("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active and
	 * ALL_TRACKS the plain icon active; unknown values get the OFF look.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio211719.this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local list, redraws the indicator and stores
	 * REPEAT_MODE for getRepeatMode. The menu handlers pass a null toast message, while the
	 * indicator button passes text to show.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = Audio211719.this.getSharedPreferences("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One listener serves both buttons, so it must branch on its which argument; back or a tap
	 * outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog dialog = new AlertDialog.Builder(Audio211719.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Shows exactly one of play and pause. The playing flag is ANDed with
	 * isCurrentPlaylistPlaying, so while the service plays some other playlist this screen still
	 * offers play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service and a non-empty URL whose mapped cache path exists on
	 * disk.
	 */
	private boolean cacheFileExists(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}

	/**
	 * False for null and for the URL that last failed, so onPrepareDialog refetches stream
	 * metadata only for a different URL.
	 */
	private boolean isNotLastFailedUrl(String url) {
		boolean isNewFailedUrl = false;
		if (url != null && !url.equals(lastFailedStreamUrl)) {
			isNewFailedUrl = true;
		}
		return isNewFailedUrl;
	}

	/**
	 * Hands newList to the service. When the service holds a different instance of the same
	 * playlist, newList's current index is first moved onto the track the service is playing, and
	 * the service's playback state is copied across. A service playing an unrelated playlist keeps
	 * its list.
	 */
	private void syncPlaylistWithService(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				// If the service still holds a list equal to the old local playlist, index
				// matching is skipped and only the playback state is copied before the handover.
				if (!serviceList.isEqualTo(playlist)) {
					// Returning here leaves the service's unrelated playlist in place.
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service list's index is used only while its item matches the service's
					// current item; otherwise the current item is searched in newList, first with
					// indexOf and then by URI, and no current item gives -1.
					if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// -1 or any out-of-range index leaves newList's own current index as it was.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// Copied so that savePlaylistPosition later stores the service's state with the
				// new list.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			// Every handover in this activity pairs setPlaylist with playerType 0, the same value
			// sent as PLAYER_TYPE in the start and play intents.
			audioService.playerType = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio211719.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * statusText is updated even when the view cannot be found, because the receivers and
	 * onSaveInstanceState read statusText rather than the view.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Found on first use and cached; the blinker toggles the same view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Checks only that the service holds the same playlist as this screen; it does not check that
	 * playback is running.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) this permission comes with installation, so the result is true;
	 * from then on it follows the user's toggle in system settings.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, as on Wi-Fi-only
	 * devices, reports false.
	 */
	private boolean hasCellularRadio() {
		boolean hasRadio = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			hasRadio = true;
		} else {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasRadio = false;
			} else {
				hasRadio = true;
			}
		}
		return hasRadio;
	}

	/**
	 * -1 derives the active colour from the text colour of the toolbar theme, and any other value
	 * is used as is. The inactive colour is derived from the active one through the toolbar theme,
	 * or equals it when no toolbar theme is set. Buttons and time texts get the active colour; the
	 * shuffle and repeat indicators get the inactive one until their update methods repaint them
	 * by mode.
	 */
	private void applyToolbarTheme(int customPrimaryColor) {
		if (customPrimaryColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = customPrimaryColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		final ImageView playButtonImage = (ImageView) findViewById(R.id.play);
		if (playButtonImage != null) {
			playButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
		if (pauseButtonImage != null) {
			pauseButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(activeColor);
		}
		final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeColor);
		}
		ImageView prevButtonImage = (ImageView) findViewById(R.id.prev);
		if (prevButtonImage != null) {
			prevButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButtonImage = (ImageView) findViewById(R.id.next);
		if (nextButtonImage != null) {
			nextButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks every precondition before handing a track to SetRingtoneService: external storage
	 * mounted, a playlist, a valid row, no live stream, and a cellular radio for ringtones. Each
	 * failure shows a long toast naming the problem. The service gets the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setAsSound(int adapterPosition, int soundType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(adapterPosition)) {
					item = playlist.getItem(adapterPosition);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(Audio211719.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio211719.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Audio211719.this, SetRingtoneService.class);
							intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio211719.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio211719.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio211719.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the local current index, hands the playlist to the service and sends a play intent
	 * carrying the track index. startService comes first, so the service keeps running after
	 * onStop unbinds. If not yet bound, the same intent is used to bind and onServiceConnected
	 * updates the seek bar; nothing plays while audioService is null.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = null;
		if (adapter != null) {
			playItem = (AudioItem) adapter.getItem(position);
		}
		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio211719.this, audioService.getClass());
			intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null; // Make sure we don't use the previously-found title TextView.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Accepts only the three RingtoneManager types setAsSound uses; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	/**
	 * Builds "title (album, artist, year) url", leaving out empty parts, and falls back to the URL
	 * when there is no title. Example: title "A", artist "B" and year "2" give "A (B, 2)". The
	 * result is wrapped in the listening_to string, or empty when there is nothing to describe, so
	 * that callers fall back to the app name.
	 */
	private String buildTrackDescription(AudioItem item) {
		// Stays empty when the item is null, or has neither title nor URI, so callers can
		// substitute the app name.
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean validAlbum = album != null && album.length() > 0;
				boolean validArtist = artist != null && artist.length() > 0;
				boolean validYear = year != null && year.length() > 0;
				if (validAlbum || validArtist || validYear) {
					title += " (";
					if (validAlbum) {
						title += album;
						if (validArtist) {
							title += ", " + artist;
						}
						if (validYear) {
							title += ", " + year;
						}
					} else if (validArtist) {
						title += artist;
						if (validYear) {
							title += ", " + year;
						}
					} else if (validYear) {
						title += year;
					}
					title += ")";
				}
				// A shareable URL follows after a space, e.g. "A (B, 2)" becomes "A (B, 2) "
				// followed by the URI.
				if (item.hasShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				trackDescription = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}
		if (trackDescription.length() > 0) {
			trackDescription = getString(R.string.listening_to, trackDescription);
		}
		return trackDescription;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio211719_activity_title);
	}

	/**
	 * Saves the first visible row and the player state to the activity's preferences on every
	 * pause; refreshPlaylistView scrolls back to that row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		configChangePending = false;
	}

	/**
	 * The parent is not called, so its handling of this hint does not run here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The framework calls this only while recreating the activity for a configuration change,
	 * which is what the flag records.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChangePending = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what the track-info dialogs and toolbar need after recreation: the pending lookup
	 * item, the last failed stream URL, dialog 2's strings, the refresh flags, the playlist type
	 * and the status text. onCreate reads the same keys. The scroll offset is stored only while
	 * dialog 2 is showing, and onCreate then defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (pendingTrackInfoItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedState.putString("LastBad7Html", lastFailedStreamUrl);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View scrollView;
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	/**
	 * Restoration happens in onCreate from the same bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Asks the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(Audio211719.this, "material");
	}

	/**
	 * Binds the service once with a START action and player type 0, then registers the three
	 * receivers; each is created only when null, so repeated starts never register twice, and
	 * onStop unregisters and nulls them. On a first start audioService is still null, so
	 * updateSeekBar disables the bar until onServiceConnected calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service so that we can update the UI based on what it's doing.
		if (!serviceBound) {
			if (!serviceStartRequested) {
				serviceStartRequested = true;
				// BIND_AUTO_CREATE creates the service if needed; this path only binds, whereas
				// playTrackAt also starts it.
				Intent serviceIntent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.audio.action.START", null, Audio211719.this, AudioService.class);
				serviceIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Register to receive messages.
		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * On return from a stopped state an expandable list is reconciled with the manager's status:
	 * EXPANDED runs expandPlaylist again, SAVED reloads the file with a one-day age limit, and
	 * other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio211719_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
	 * cancels the cache sync, unbinds and unregisters. audioService itself is kept until
	 * onDestroy.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio211719_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind requested but not yet connected is unbound as well, since bindService registered
		// the connection when it was called.
		if (serviceBound || serviceStartRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached title and seek bar are dropped so they are looked up again after a restart; a
		// null seek bar also ends progressUpdater's reposting.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels any lookup and fallback so no late result posts a dialog to a destroyed activity,
	 * then drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		cancelFallbackTrackInfoTask();
		audioService = null;
	}

	/** Called when the activity is first created. */
	@Override
	@SuppressWarnings("synthetic-access")
	public void onCreate(Bundle savedInstanceState) {
		// The parent sets the content view, so all findViewById calls below depend on this running
		// first.
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio211719_activity_title);
		// The controls are inflated into the stub before the buttons are looked up; if inflation
		// returns nothing the stub is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id of the inflated layout instead of overriding it.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(Audio211719.this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Audio211719.this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(Audio211719.this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(Audio211719.this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(Audio211719.this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(Audio211719.this);
		}
		// recyclerView is used without a null check throughout, so the layout must contain this
		// view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppInfo.getThemeColor(this);
		}
		boolean needCheckTrackInfo = false;
		// Restores what onSaveInstanceState wrote. A pending lookup or an open dialog 2 sets
		// needCheckTrackInfo, which later sets a zero age limit for the playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needCheckTrackInfo = showingTrackInfo;
			if (pendingTrackInfoItem != null) {
				needCheckTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved status text goes straight back into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingAutoPlay = false;
		// With the manager idle, expandable lists are loaded through it and fixed lists are built
		// here from the resource arrays. With the manager busy, its result arrives through
		// PlaylistManagerReceiver: only a fresh start recomputes the playlist type, and an
		// expansion in progress shows the refresh animation.
		if (!Audio211719_PlaylistManager.isLoadingOrExpanding(Audio211719.this)) {
			playlistExpandable = Playlist.isExpandable(Audio211719.this, R.array.Audio211719_track_types, R.array.Audio211719_track_files);
			// Don't refresh anything if we already got the track info on rotate.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMilliseconds;
				if (needCheckTrackInfo || showingTrackInfo) {
					maxAgeMilliseconds = 0;
				} else {
					// A day is the maximum age of a saved playlist before it is reloaded.
					maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAgeMilliseconds);
			} else {
				// Create a playlist by hand.
				com.mibeno.inc.kicau.prenjak.kepala.merah.top.Playlist.PlaylistExpander expander;
				expander = new com.mibeno.inc.kicau.prenjak.kepala.merah.top.Playlist.PlaylistExpander(this);
				// The same id is used by expandPlaylist, so both paths describe one playlist.
				expander.playlistId = "Audio211719/playlist_687854_633959_211719";
				expander = expander.fromResources(this,
						R.array.Audio211719_track_files,
						R.array.Audio211719_track_titles,
						R.array.Audio211719_track_descriptions,
						R.array.Audio211719_track_types);

				// Order and repeat come from the saved preferences, so the built list starts in
				// the user's last modes.
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.playOrder = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				// Creates the adapter and scrolls to the saved row.
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio211719.this, R.array.Audio211719_track_types, R.array.Audio211719_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio211719_PlaylistManager.isExpanding(Audio211719.this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Stored in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Colours come from the theme at first; onToolbarSwatchReady may repaint them with a
		// swatch colour later.
		applyToolbarTheme(-1);
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing the age limit through
	 * unchanged. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		final Intent loadPlaylistIntent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.action.LOAD", null, Audio211719.this, Audio211719_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILENAME", "Audio211719_playlist.json");
		loadPlaylistIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(loadPlaylistIntent);
	}

	/**
	 * Builds the two managed dialogs once per id: 2 is the track-info view with an OK button, 3 an
	 * indeterminate progress dialog. Closing dialog 2 either way clears showingTrackInfo, so a
	 * later recreation does not reopen it; cancelling dialog 3 aborts the lookup and its fallback.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			case 2: {
				// trackInfoView is replaced whenever dialog 2 is rebuilt, so onPrepareDialog
				// always fills the view that the dialog shows.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio211719.this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(Audio211719.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface ifc) {
						// Clean-up runs only while a task is stored; otherwise cancelling just
						// closes the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							cancelFallbackTrackInfoTask();
							Audio211719.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For 2 it copies the saved strings into the view; for 3 it starts
	 * the lookup for pendingTrackInfoItem together with a fallback.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) { // Track info dialog
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading;
				View line;
				TextView textView;
				String text;

				// Artist, album, year, stream status and description follow one pattern: heading,
				// divider and text are shown with the text when it is non-empty, and all three are
				// hidden when it is null or empty.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				text = trackInfoArtist;
				if (text != null && text.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				text = trackInfoAlbum;
				if (text != null && text.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				text = trackInfoYear;
				if (text != null && text.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				text = trackInfoShoutcast;
				if (text != null && text.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				text = trackInfoDescription;
				if (text != null && text.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, once the ScrollView has
							// measured its content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) { // getting track info
			// A local copy, because the branches below clear and reassign the field while the
			// posted runnables still need the item.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Every path below ends the wait through cancelFallbackTrackInfoTask.
				fallbackTrackInfoTask = new Audio211719FallbackTrackInfoTask(this, item);
				// If the lookup answers first, showTrackInfo removes this; otherwise after 10 s
				// the fallback runs with the item.
				handler.postDelayed(fallbackTrackInfoTask, TRACK_INFO_WAIT_MS);
				if (item.trackType.isLiveStream()) {
					// Stream metadata is only fetched again for a URL other than the last failed one.
					if (isNotLastFailedUrl(item.uri)) {
						pendingTrackInfoItem = item;
						DownloadListener listener = new Audio211719TrackMetadataListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// The same URL failed before, so dialog 2 opens at once with empty
						// metadata: only the item title and description.
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback listener = new Audio211719TrackInfoLoadListener(this, item);
					// Packaged assets are opened as file descriptors, prefixed with the playlist
					// folder when one is set, e.g. folder "songs" and uri "a.mp3" open
					// "songs/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						this.trackInfoTask = task;
						try {
							String fileUrl = item.uri;
							String fileDir = playlist.folder;
							if (fileDir != null && !"".equals(fileDir)) {
								fileUrl = fileDir + "/" + fileUrl;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUrl)});
						} catch (IOException e) {
							// A missing asset clears the lookup and still opens dialog 2 with
							// empty metadata through the handler; showTrackInfo also removes the
							// fallback there.
							e.printStackTrace();
							this.trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// No item to look up posts an error toast instead of starting a fetch.
				if (handler != null) {
					handler.post(new Audio211719TrackInfoErrorToast(this));
				}
			}
		}
	}

	/**
	 * Share becomes an always-visible toolbar action or is removed. The refresh item is kept only
	 * when needRefreshAction, and an animation requested before now starts once the item exists.
	 * The parent's three-argument overload finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		if (shareActionEnabled) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);

	}

    /* Responds to menu item selection */
	@Override
	@SuppressWarnings("synthetic-access")
	public boolean onOptionsItemSelected(MenuItem item) {
		// Repeat entries need a playlist, or fall through to the parent. Shuffle entries apply the
		// mode but report unhandled so the framework updates the checkable group. Refresh saves
		// the scroll position and re-expands. Share prefers the service's now-playing text and
		// current URL while prepared, otherwise describes the local current item, and finally
		// names the app.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
				handled = false; // Let the framework take care of the checkable menu.
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
				handled = false; // Let the framework take care of the checkable menu.
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(Audio211719.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share: {
				String messageText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						messageText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (messageText.length() > 0) {
							messageText += " ";
						}
						messageText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					messageText = buildTrackDescription(playlist.getCurrentItem());
				}
				if (messageText.length() == 0) {
					// With nothing else to describe, the share text is listening_to filled with
					// the app name.
					messageText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(shareIntent);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio211719.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default: {
				handled = false; // Don't consume it.
				break;
			}
		}
		// Anything not consumed above goes to the parent.
		handled = handled || super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, checking the entries that match the saved shuffle and
		// repeat modes, so changes made with the indicator buttons show up; an unknown repeat
		// value checks OFF.
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.PlayOrder mode = getShuffleMode();
				MenuItem modeItem;
				if (mode == Playlist.PlayOrder.SEQUENTIAL) {
					modeItem = submenu.findItem(R.id.shuffle_mode_off);
				} else {
					modeItem = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int idItem;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						idItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						idItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						idItem = R.id.repeat_mode_all;
						break;
					default:
						idItem = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = submenu.findItem(idItem);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Play hands the local playlist to the service and plays its current index, or 0 without a
	 * playlist. Previous and next go to the service only while it holds this playlist; otherwise
	 * they move the local index and redraw the rows, or toast when there is no playlist. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast each
	 * step.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, Audio211719.this, audioService.getClass());
						int currentTrack;
						if (playlist != null) {
							currentTrack = playlist.getCurrentIndex();
						} else {
							currentTrack = 0;
						}
						intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio211719.this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, Audio211719.this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev: {
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, Audio211719.this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio211719.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getNextAction(), null, Audio211719.this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio211719.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle: {
					if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
						setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode currentMode = getRepeatMode();
					switch (currentMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default:
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * Puts a playlist built from the shared id and the saved modes into the manager's static slot,
	 * then starts the EXPAND action with the four resource array ids, the JSON file name and a
	 * request to save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
	 * refresh animation runs until then.
	 */
	private void expandPlaylist() {
		final Intent expandPlaylistIntent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio211719_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio211719.this);
		expander.playlistId = "Audio211719/playlist_687854_633959_211719";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playOrder = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio211719_PlaylistManager.setCurrentPlaylist(expander.build());

		expandPlaylistIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILES_RES_ID", R.array.Audio211719_track_files);
		expandPlaylistIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio211719_track_titles);
		expandPlaylistIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio211719_track_descriptions);
		expandPlaylistIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio211719_track_types);

		expandPlaylistIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILENAME", "Audio211719_playlist.json");
		expandPlaylistIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);

		startRefreshAnimation();
	}

	/**
	 * REPEAT_MODE defaults to OFF, so the stored value wins whenever the preferences file is
	 * available; the playlist, service and OFF fallbacks below apply only if getSharedPreferences
	 * returned null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = Audio211719.this.getSharedPreferences("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder shuffleMode = null;
		SharedPreferences settings = Audio211719.this.getSharedPreferences("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playOrder;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlayOrder();
			} else {
				shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row savePlaylistPosition stored, 0 when none was.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
						Audio211719.this,
						Audio211719.this,
						Audio211719.this,
						playlist,
						R.layout.audio_list_row_audio211719);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int startIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(startIndex);
				}
			}
			if (pendingAutoPlay && playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				boolean isSameList = playlist.isSamePlaylist(serviceList);
				// && binds tighter than ||: a stopped service always starts track 0, a paused one
				// only when it holds another list; the pending flag is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// NO_POSITION, when no row is fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						AudioService.PlaybackState state = playlist.playbackState;
						editor.putString("playerState", state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Handle results from other activities. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 returns from the write-settings screen. Once the permission is granted, a
		// remembered request continues with the storage step; without it the remembered code and
		// row are cleared. -1 in either field marks nothing pending.
		switch (requestCode) {
			case 50: {
				// Returning from the "Can write settings" permission Preferences Activity.
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermissionThenSave(permissionRequestCode, pendingTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /*
     * Handle seek bar changes.
     */

	@SuppressWarnings("synthetic-access")
	private void updateSeekBar() {
		// Found again on every call. The bar is enabled only while the service holds this
		// playlist; once prepared, max is the duration, current and total times are filled, -1
		// values show 0:00, and progressUpdater is scheduled one second out while playing. A fresh
		// change listener forwards user drags to seekTo only while this playlist is current.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				// Runs whenever this playlist is current, prepared or not, so the buttons match
				// the service.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while playing, so it ends by itself once playback pauses or
	 * stops, and also once onStop has nulled the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Running this thread here
					// allows us to update the progress bar
					// every second while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The playlist travels through the manager's static slot rather than the intent, so
	 * setCurrentPlaylist runs before the SAVE service is started.
	 */
	private void savePlaylist() {
		final Intent savePlaylistIntent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.action.SAVE", null, Audio211719.this, Audio211719_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILENAME", "Audio211719_playlist.json");
		Audio211719_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Ignores every broadcast while the service holds another playlist. State changes update the
	 * buttons, the time and the title: Preparing and Playing show the time steadily, Paused blinks
	 * it, and Stopped resets progress and blanks a track title. Each state change also redraws the
	 * rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.STATE");
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A real track title is cleared after stopping, while the no_track
							// text stays.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						}
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int progress = intent.getIntExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				} else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.NOW_PLAYING_TEXT");
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						// New now-playing text arriving while stopped is blanked unless the title
						// already shows the no_track text.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					setTrackTitle(title);
				} else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do.
				} else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}

	}

	/**
	 * Both outcomes are accepted without any visible reaction.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// OK
			} else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, reapply the saved modes, sync
	 * it to the service and redraw. Only LOADED also saves the list and refreshes the seek bar and
	 * blinking; NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old local playlist before the swap, so the service takes
				// the new list when it had none or held the old one.
				boolean isServiceList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist newList = Audio211719_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isServiceList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						final AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist newList = Audio211719_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// OK
			} else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211719.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					PlaylistStatus code = PlaylistStatus.valueOf(errorString);
					switch (code) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * On connect the cache service loads its state from the named file; on disconnect only the
	 * bound flag and loadTask are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			audioCacheService = (AudioCacheService) ((LocalBinder) boundService).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.loadCache("Audio211719_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			loadTask = null;
		}

	};

	/**
	 * Sets the service and bound flag, updates the seek bar and starts blinking if paused. A
	 * non-empty service list for the same playlist replaces the local one so both share one
	 * object; an empty or missing service list receives the local one; a different non-empty list
	 * is left alone. A pending auto-play then starts track 0, and the indicators are refreshed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		@SuppressWarnings("synthetic-access")
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			audioService = (AudioService) ((LocalBinder) boundService).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						// The service playlist is the same as the one we're using.
						// Go with the service playlist, so we don't interrupt the play state.
						playlist = serviceList;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared, so the next playTrackAt binds again.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}

	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
	 * null means not registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private CacheLoader loadTask;

	/**
	 * Walks the playlist in the background and brings each cache entry in line with the player:
	 * completed entries whose file is gone, or any completed entry while caching is off, become
	 * incomplete; queued entries download when auto-download is on; entries marked playing or
	 * streaming for a track that is no longer current become STOPPED; and the current track is
	 * marked STREAMING, PLAYING or PAUSED. Without a service only the completeness check runs. The
	 * loop stops early when cancelled.
	 */
	final class CacheStateSyncTask extends AsyncTask {

		/**
		 * The activity whose playlist and services are read; it has to be set before execute.
		 */
		Audio211719 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheTracks = CachePreferences.isEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem;
					if (samePlaylist) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						// With another playlist playing, samePlaylist is false, so no row below is
						// marked as playing whatever this item is.
						playingItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUrl = item.uri;
							boolean samePlayingItem = item.isSameTrack(playingItem);
							if (activity.audioCacheService.contains(fromUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUrl);
								// A completed entry whose file is gone (or caching is off) is reset.
								if (cacheItem.complete && !(cacheTracks && activity.cacheFileExists(fromUrl))) {
									activity.audioCacheService.setComplete(fromUrl, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Live streams and uncacheable items are never queued for
								// download; the false, false flags match the plain Download menu
								// entry.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !samePlayingItem)) {
									activity.audioCacheService.setState(fromUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Only the service's current track of this playlist gets a live state;
							// neither playing nor paused leaves it unchanged.
							if (samePlaylist && samePlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(fromUrl, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setState(fromUrl, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(fromUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the completeness check runs.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUrl = item.uri;
							if (activity.audioCacheService.contains(fromUrl)
									&& activity.audioCacheService.getItem(fromUrl).complete
									&& !(cacheTracks && activity.cacheFileExists(fromUrl))) {
								activity.audioCacheService.setComplete(fromUrl, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws only when a cache entry changed and the view still exists.
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	private boolean configChangePending;

	/**
	 * A swatch colour other than -1 becomes the controls bar background; the swatch text colour
	 * then becomes the active tint, and -1 there falls back to the theme colours in
	 * applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
		if (primaryColor != -1) {
			controlsBackgroundColor = primaryColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyToolbarTheme(primaryTextColor);
	}

	/**
	 * Removes the progress view from the refresh item and cancels any animation still waiting for
	 * the menu.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Before the menu exists the request is remembered, and onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * -1 marks no request in progress. Codes 1, 2 and 3 mean ringtone, notification and alarm
	 * sound, matching the context menu groups and onRequestPermissionsResult.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Remembers code and row, then either asks for storage permission, first showing a rationale
	 * dialog when the system suggests one, or, with permission already held, calls setAsSound at
	 * once and clears the remembered pair. The system's answer arrives in
	 * onRequestPermissionsResult, which reads pendingTrackIndex.
	 */
	private void requestStoragePermissionThenSave(final int requestCode, final int listPosition) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = listPosition;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio211719.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(listPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(listPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(listPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * 50; onActivityResult continues with the storage step if the user enabled it. Declining or
	 * cancelling clears the remembered request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int listPosition) {
		this.permissionRequestCode = requestCode;
		pendingTrackIndex = listPosition;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent getWriteSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								getWriteSettingsIntent.setData(Uri.parse("package:com.mibeno.inc.kicau.prenjak.kepala.merah.top"));
								startActivityForResult(getWriteSettingsIntent, 50);
								break;
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		// Codes 1 to 3 call setAsSound for the remembered row only when the first result is
		// granted; an empty result array, which the system delivers when the request is
		// interrupted, counts as denied. Other codes go to the parent, and the remembered pair is
		// cleared in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		this.permissionRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public final void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition) {
		// Groups carry the action and item ids carry the row, so onContextItemSelected reads the
		// position from getItemId: 6 track info, 1 ringtone (only with a cellular radio), 2
		// notification, 3 alarm and 4 share. An invalid row adds nothing; a null item still gets
		// the set-as and share entries under a generic header.
		if (playlist != null) {
			if (playlist.isValidIndex(adapterPosition)) {
				AudioItem item = playlist.getItem(adapterPosition);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, adapterPosition, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasCellularRadio()) {
					menu.add(1, adapterPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled) {
					menu.add(2, adapterPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(3, adapterPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, adapterPosition, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Dispatches on the group id with the row from the item id; -1 or an unknown group goes to
		// the parent. Groups 1 to 3 pass the write-settings check before the storage step. Groups
		// 11 to 19 cover download, play, pause, stop, rewind and cache deletion; download and
		// delete send an intent to the cache service when it is not bound.
		boolean handled = false;
		final int listPosition = menuItem.getItemId();
		if (listPosition != -1) {
			switch (menuItem.getGroupId()) {
				case 1: {
					handled = true;
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSave(1, listPosition);
						} else {
							requestWriteSettingsPermission(1, listPosition);
						}
					}
					break;
				}
				case 2: { // Sets as a notification sound.
					handled = true;
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSave(2, listPosition);
						} else {
							requestWriteSettingsPermission(2, listPosition);
						}
					}
					break;
				}
				case 3: { // Sets as an alarm sound.
					handled = true;
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSave(3, listPosition);
						} else {
							requestWriteSettingsPermission(3, listPosition);
						}
					}
					break;
				}
				case 4: {
					handled = true;
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(listPosition);
							if (item != null) {
								String trackDescription = buildTrackDescription(item);
								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to, AppInfo.getAppName(Audio211719.this, themeColor));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
							} else {
								Toast.makeText(Audio211719.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio211719.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6: {
					handled = true;
					AudioItem item;
					if (playlist != null) {
						item = playlist.getItem(listPosition);
						if (item != null) {
							item.trackType.isLiveStream();
							// onPrepareDialog for dialog 3 picks up this item and starts the
							// lookup.
							pendingTrackInfoItem = item;
							Audio211719.this.showDialog(3);
						}
					}
					break;
				}
				case 11: { // Download and play
					handled = true;
					if (playlist != null) {
						AudioItem item = playlist.getItem(listPosition);
						if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
							// The intent's AUTOPLAY flag mirrors the last argument of the direct
							// call: true here, false for plain Download.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true);
							} else {
								final Intent downloadIntent;
								downloadIntent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.action.DOWNLOAD",
										null,
										Audio211719.this.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: { // Download
					handled = true;
					if (playlist != null) {
						AudioItem item = playlist.getItem(listPosition);
						if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, false);
							} else {
								final Intent downloadIntent;
								downloadIntent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.action.DOWNLOAD",
										null,
										Audio211719.this.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case 13: { // Stop Downloading
					handled = true;
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(listPosition);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				case 14: { // Play
					handled = true;
					playTrackAt(listPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Behaves exactly like group 14, playing the chosen row.
				case 15: {
					handled = true;
					playTrackAt(listPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: { // Pause
					handled = true;
					if (audioService != null && playlist != null) {
						Playlist serviceList = audioService.getPlaylist();
						// Pause acts only when the row is the service's current track of this same
						// playlist, and so does Stop below.
						if (playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(listPosition)) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, Audio211719.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: { // Stop
					handled = true;
					if (audioService != null && playlist != null) {
						Playlist serviceList = audioService.getPlaylist();
						if (playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(listPosition)) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, Audio211719.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18: { // Back to the start of the track
					handled = true;
					if (audioService != null && playlist != null) {
						Playlist serviceList = audioService.getPlaylist();
						boolean changed = false;
						// On the current row the service seeks to 0 and any cached progress
						// resets; on another row only the cached progress resets, and only with a
						// bound cache service. Rows are redrawn only after a change.
						if (playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(listPosition)) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.uriAt(listPosition), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.uriAt(listPosition), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
							if (recyclerAdapter != null) {
								recyclerAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: { // Delete cache file
					handled = true;
					if (playlist != null) {
						AudioItem item = playlist.getItem(listPosition);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(item.uri);
							} else {
								final Intent deleteIntent;
								deleteIntent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.action.DELETE",
										null,
										Audio211719.this.getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					handled = super.onContextItemSelected(menuItem);
					break;
				}
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

}
