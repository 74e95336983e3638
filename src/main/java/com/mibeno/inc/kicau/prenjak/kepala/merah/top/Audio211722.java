/*
 * Shows one fixed set of audio tracks as a list with play, pause, stop, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService while cache state comes
 * from AudioCacheService. onCreate either builds the playlist from array resources or asks
 * Audio211722_PlaylistManager to load or expand it, and that result arrives through
 * PlaylistManagerReceiver. onStart binds the audio service and registers three broadcast
 * receivers, which onStop unregisters again. Previous, next, seeking and the service broadcast
 * handler act on the service only when its playlist is the same list as this activity's, as judged
 * by isSamePlaylist. The row context menu leads through write-settings and storage permission
 * checks to SetRingtoneService, or to sharing, cache commands, or a track-info lookup shown first
 * in progress dialog 3 and then in info dialog 2, while shuffle and repeat choices are kept in
 * shared preferences and copied onto both playlists.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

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
 * Implements the control-button click handler and the two PlaylistAdapter callbacks, so the
 * adapter reports row taps to onTrackClick and asks onCreateTrackContextMenu for the context menu
 * entries of a row.
 */
public class Audio211722 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 marks a colour not yet resolved; onCreate replaces it with AppInfo.getThemeColor the
     * first time, and the value is later passed to AppInfo.getAppName when building fallback share
     * text.
     */
    int themeColor = -1;
    private static boolean firstRun = true;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer, or -1 when
     * nothing waits. It and pendingTrackIndex are set together and reset together on the refusal
     * and completion paths, so a late permission result acts only on the choice the user actually
     * made.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index that goes with pendingRequestCode; -1 when no choice waits.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so quick taps on shuffle or repeat replace the visible
     * message instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Colour for enabled or active controls. applyThemeColors derives both tints, and the shuffle
     * and repeat indicators choose between them per mode.
     */
    private int activeTint = ThemeUtils.DEFAULT_COLOR;
    private int inactiveTint = ThemeUtils.DEFAULT_COLOR;
    /**
     * Control bar background taken from the toolbar swatch; only set when the swatch gives a
     * colour other than -1.
     */
    private int toolbarColor;
    /**
     * True between onServiceConnected and onStop or a disconnect. serviceStarting covers the gap
     * after bindService and before the connection arrives; onStop unbinds when either is set, and
     * onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches for the four context menu entries; each is checked when the menu is built and again
     * when its entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar.
     */
    private boolean shareActionEnabled = true;
    /**
     * Null until onServiceConnected hands over the bound instance, and cleared again in onDestroy;
     * code that runs before the bind completes sees null here.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheLoader cacheManager;
    /**
     * Set by cacheConnection. While it is null, cache actions from the context menu fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk and
     * with what the audio service is doing, returning a Boolean that says whether any entry
     * changed so onPostExecute can redraw the list. It reads the owning activity through the
     * activity field, which has to be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio211722 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service there is nothing to compare, so the pass
            // reports no change.
            boolean changed = false;
            if (activity.playlist == null || activity.cacheService == null) {
                changed = false;
            }
            else {
                // Both preferences are read once per pass, so a change made while the pass runs
                // applies from the next pass.
                boolean cachingEnabled = CachePreferences.isEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                // With no audio service bound no row can be the current track, so this branch only
                // checks that entries marked complete still have their file.
                if (activity.audioService == null) {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per row so the cancel(true) from onStop ends a long pass at the
                        // next row instead of finishing the whole list.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.contains(uri)) {
                            if (activity.cacheService.getItem(uri).complete) {
                                // A complete entry counts as still cached only when caching is
                                // enabled, the uri is non-empty and the file at getPath exists.
                                // For example, with caching switched off every complete entry
                                // fails this test and is marked incomplete.
                                boolean fileStillCached = cachingEnabled && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists();
                                if (!fileStillCached) {

                                    // Marking the entry incomplete and setting changed makes
                                    // onPostExecute redraw the rows with the new cache state.
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;

                                }
                            }
                        }
                    }
                }
                else {
                    // The service's current item counts only when the service holds this same
                    // list; otherwise AudioItem.empty() is compared instead, so the sameTrack
                    // tests below match the service's track only on its own list.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? (activity.audioService.getCurrentItem()) : (AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameTrack = item.isSameTrack(playingItem);
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Incomplete entries are left as they are; a complete entry is kept
                            // only if the same disk test as in the other branch passes, and is
                            // otherwise reset to incomplete.
                            boolean keep = !cacheItem.complete;
                            if (!keep) {
                                keep = cacheItem.complete && (cachingEnabled && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists());
                                if (!keep) {

                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;

                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, a queued entry starts downloading, but only
                            // for cacheable tracks that are not live streams; the arguments match
                            // the plain download of context group 12.
                            if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {

                                    activity.cacheService.download(item.uri, false, false);

                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && !(samePlaylist && sameTrack)) {

                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;

                            }
                        }
                        // The service's current track mirrors the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other player state the entry
                        // keeps whatever state the steps above left.
                        if (samePlaylist && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {

                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;

                                } else {

                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;

                                }
                            } else if (activity.audioService.isPaused()) {

                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;

                            }
                        }
                    }
                }
            }
            // The task uses raw AsyncTask types, so the flag travels boxed as an Object and is
            // unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled pass, a pass without changes, or a missing list view leaves the rows
            // untouched.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    /**
     * Phase of the blink: each run of blinkHelper's runnable applies it to the time label and then
     * flips it, so successive runs alternate visible and invisible.
     */
    private boolean blinkVisible = false;
    // Toggles the current time label to make it blink
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {

        @Override
        public final void run() {
            // The time label is looked up lazily by setCurrentTimeText, so it can still be null
            // when the first blink tick arrives.
            if (Audio211722.this.currentTimeView != null) {
                if (Audio211722.this.blinkVisible) {
                    Audio211722.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio211722.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio211722.this.blinkVisible = !Audio211722.this.blinkVisible;
            }
        }
    });
    /**
     * Created together with the activity on the main thread, so runnables posted here (the
     * track-info fallback, lookup results, the failure runnable) run on that thread and may touch
     * views.
     */
    private final Handler handler = new Handler();
    /**
     * Redraws the seek bar and the elapsed time from the service once, then reposts itself on the
     * seek bar every 1000 ms while the service reports playing. It stops by itself when playback
     * pauses or stops, when the service is gone, or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio211722.this.audioService != null) {
                if (Audio211722.this.seekBar != null) {
                    int position = Audio211722.this.audioService.getPosition();
                    // A position of -1 means the service has none to report, and the label then
                    // reads 0:00.
                    if (position != -1) {
                        Audio211722.this.seekBar.setProgress(position);
                        Audio211722.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio211722.this.seekBar.setProgress(position);
                        Audio211722.this.setCurrentTimeText("0:00");
                    }
                    if (Audio211722.this.audioService.isPlaying()) {
                        Audio211722.this.seekBar.postDelayed(Audio211722.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder carries a reference to the service; get() yields the running AudioService
            // instance used from here on.
            Audio211722.this.audioService = (AudioService)((LocalBinder) ibinder).serviceReference.get();
            Audio211722.this.serviceBound = true;
            // Seek bar, title and play/pause buttons are synced first, so a track that was already
            // playing before this activity started shows at once.
            Audio211722.this.updateSeekBar();
            // A paused service leaves the elapsed time steady instead of blinking.
            if (Audio211722.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio211722.this.blinkHelper != null) {
                Audio211722.this.blinkHelper.stop();
            }
            if (Audio211722.this.playlist != null && Audio211722.this.audioService != null) {
                Playlist servicePlaylist = Audio211722.this.audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist with player type 0 and
                // autoplay off, so binding by itself starts no sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio211722.this.audioService.setPlaylist(Audio211722.this.playlist);
                    Audio211722.this.audioService.playerType = 0;
                    Audio211722.this.audioService.setAutoPlay(false);
                }
                else if (Audio211722.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio211722.this.playlist = servicePlaylist;
                    Audio211722.this.audioService.playerType = 0;
                    Audio211722.this.audioService.setAutoPlay(false);
                    // playlistView is assigned in onCreate, which runs before onStart requests
                    // this bind.
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio211722.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending refresh starts the first track once the service is there; the flag
                // then clears so a later reconnect does not restart it.
                if (Audio211722.this.pendingRefresh) {
                    Audio211722.this.playTrackAt(0);
                    Audio211722.this.pendingRefresh = false;
                }
            }
            // The indicators follow the stored preferences, which the two getters read before
            // looking at any playlist.
            Audio211722.this.updateShuffleIndicator(Audio211722.this.getShuffleMode());
            Audio211722.this.updateRepeatIndicator(Audio211722.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the flag drops; audioService keeps its old reference until onDestroy clears it.
            Audio211722.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // Each connection reloads the cache index from the file named here, so entries written
            // earlier are known before any sync pass.
            Audio211722.this.cacheService = (AudioCacheService)((LocalBinder) ibinder).serviceReference.get();
            Audio211722.this.cacheServiceBound = true;
            Audio211722.this.cacheService.loadCache("Audio211722_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            Audio211722.this.cacheServiceBound = false;
            // Losing the cache service also drops cacheManager.
            Audio211722.this.cacheManager = null;
        }
    };
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the first track is played once both a playlist and the service are ready;
     * onCreate starts it at false.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance while state is handed over for a configuration
     * change, and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether the options menu keeps its refresh item; true when the playlist is built by the
     * playlist manager, and carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressPending;
    /**
     * Refresh item of the current options menu, or null when the menu has not been built or the
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * This screen's playlist. It may be replaced by the service's instance on connect, or by the
     * instance the playlist manager loads or expands.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * True while info dialog 2 is meant to be visible; its OK button and its cancel clear it, and
     * the value is kept in the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog text; captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text fields for dialog 2. A null or empty value hides that field's heading, divider and
     * text, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Track whose info is being fetched. A non-null value is parcelled at save time, and onCreate
     * treats its presence as a lookup in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup; cancelled with interruption by the spinner's cancel, by resetTrackInfoState
     * and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri for which isNewUri reports false, so a live-stream lookup for it opens the dialog
     * with empty metadata. volatile makes a write from any thread visible to the main thread; the
     * value is kept in the saved state.
     */
    volatile String lastFailedStreamUrl;
    /** Posted when a lookup starts; shows what is known if no answer comes in TRACK_INFO_WAIT_MS. */
    private Runnable emptyTrackInfoRunnable;
    /**
     * Ten seconds.
     */
    private static final long TRACK_INFO_WAIT_MS = 10000L;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists; saved across
     * recreation and compared with no_track when playback stops.
     */
    private String statusText;
    /**
     * True when the tracks come from Audio211722_PlaylistManager through its load, expand and save
     * actions, rather than from a playlist built directly from array resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation read at creation.
     */
    private int lastRotation;

    @Override
    protected void onToolbarSwatchReady(int color, int color2) {
        // A colour of -1 means the swatch gave no toolbar colour, so the control bar keeps its
        // background; the second colour goes to applyThemeColors, where -1 means taking the tint
        // from the theme instead.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(color2);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // The group id tells onContextItemSelected which action was chosen and the item id carries
        // the row position: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
        // share. An invalid position gets no entries; a row whose item is null gets a generic
        // title and no info entry, and the ringtone entry also needs telephony.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            Audio211722.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from an array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio211722_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // If the permission is now granted and a choice is waiting, the flow continues to the
        // storage check with the saved group and row; a refusal drops the waiting choice.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.handleSavePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and asks it to play the playlist's current
        // index, or 0 without a playlist. Pause and stop need a bound service. Previous and next
        // go to the service when it holds this list; otherwise they only move the local cursor and
        // redraw the rows, or toast when there is no playlist.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Playing from the control bar makes this list the service's list even if the
                    // service held another one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio211722.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (this.getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Reads the action from the group id and the row from the item id, as set up by
        // onCreateTrackContextMenu; an item id of -1 goes to the superclass. Groups 1 to 3 pass
        // through permission checks, 4 shares, 6 opens track info, and 11 to 19 act on the cache
        // service or the player. Every handled group returns true.
        int n = menuItem.getItemId();
        if (n == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 1: {
                // With write-settings access already granted the flow goes straight to the storage
                // check; otherwise the system settings screen is requested first and the group and
                // row wait in the pending fields.
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleSavePermission(1, n);
                        break;
                    } else {
                        this.requestWriteSettingsPermission(1, n);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleSavePermission(2, n);
                        break;
                    } else {
                        this.requestWriteSettingsPermission(2, n);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleSavePermission(3, n);
                        break;
                    } else {
                        this.requestWriteSettingsPermission(3, n);
                    }
                }
                break;
            }
            case 4: {
                if (!this.shareMenuEnabled) break;
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(n);
                    if (item != null) {
                        // Uses the same label format as the toolbar share. An item with neither
                        // title nor uri gives an empty label, which is replaced by listening_to
                        // with the app name.
                        String shareText = this.buildTrackLabel(item);
                        if (shareText.length() == 0) {
                            shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                    break;
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(n);
                    if (item != null) {
                        item.trackType.isLiveStream();
                        // The item is stored for onPrepareDialog, which starts the matching lookup
                        // when dialog 3 is shown.
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(n);
                    // Downloads a cacheable, non-live row through the bound cache service with its
                    // third argument true, or, when that service is not bound, starts
                    // AudioCacheService with a DOWNLOAD intent carrying the uri and AUTOPLAY true.
                    // Group 12 does the same with false in both places.
                    if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        Audio211722.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(n);
                    if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; without it the choice does
                // nothing.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14: {
                // Groups 14 and 15 both play the chosen row.
                this.playTrackAt(n);
                Audio211722.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrackAt(n);
                Audio211722.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (this.audioService == null || this.playlist == null) break;
                Playlist servicePlaylist = this.audioService.getPlaylist();
                // Pause applies only when the chosen row is the current track of the list the
                // service holds; otherwise nothing is sent.
                if (this.playlist.isSamePlaylist(servicePlaylist) && this.playlist.isCurrentIndex(n)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null) break;
                Playlist servicePlaylist = this.audioService.getPlaylist();
                // Same check as the pause group, but sends stop.
                if (this.playlist.isSamePlaylist(servicePlaylist) && this.playlist.isCurrentIndex(n)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                boolean positionReset = false;
                if (this.audioService == null || this.playlist == null) break;
                Playlist servicePlaylist = this.audioService.getPlaylist();
                // For the row the service is on, the player seeks to 0 and the cached progress is
                // reset; for any other row only the cached progress is reset, which needs the
                // cache service. The rows are redrawn only when something was reset.
                if (this.playlist.isSamePlaylist(servicePlaylist) && this.playlist.isCurrentIndex(n)) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.uriAt(n), 0);
                    }
                    positionReset = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.uriAt(n), 0);
                    positionReset = true;
                }
                if (!positionReset) break;
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter == null) break;
                adapter.notifyDataSetChanged();
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(n);
                    if (item != null) {
                        // Deletes the cached copy of the row, directly when the cache service is
                        // bound or through a DELETE intent otherwise.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(item.uri);
                        } else {
                            Intent intent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
        }
        // The selection is reported as consumed even when a guard stopped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio211722_activity_title);
        // The control bar is inflated into its stub; NO_ID makes the inflated view keep the ids
        // from its own layout, and a failed inflate hides the stub.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility; the other buttons only need this activity as click handler.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.next)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle)) != null) {
            imageButton.setOnClickListener(this);
        }
        if ((imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            imageButton.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // Resolved once; a value already set is not looked up again.
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        // A recreated activity restores the track-info state, status text and menu flags.
        // restoringTrackInfo is true when a lookup was in flight or the info dialog was open,
        // which sets the playlist age limit below to 0.
        if (bundle != null) {
            boolean showing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastFailedStreamUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.trackInfoItem != null ? true : showing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored status text goes straight back into the title view.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.pendingRefresh = false;
        // While the playlist manager is still busy from an earlier start no new request is made;
        // its broadcast later delivers the playlist to PlaylistManagerReceiver.
        if (!Audio211722_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio211722_track_types, R.array.Audio211722_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Cached playlists younger than a day are reused. While track info is
                // shown or being restored, a max age of 0 is passed instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built here from four parallel array resources
                // (files, titles, descriptions, types) with the stored shuffle and repeat modes,
                // then shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistId = "Audio211722/playlist_687854_633959_211722";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio211722_track_files, R.array.Audio211722_track_titles, R.array.Audio211722_track_descriptions, R.array.Audio211722_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.playOrder = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start during a manager run, expandability is computed here; after
            // recreation the saved value is kept. If the manager is expanding, the refresh spinner
            // is requested.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio211722_track_types, R.array.Audio211722_track_files);
            }
            if (Audio211722_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the tint from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: this runs once per id until removeDialog drops the cached instance.
        // Dialog 3 is removed after each lookup, so each lookup builds a fresh spinner, while
        // dialog 2 keeps its instance and is refilled by onPrepareDialog each time it is shown.
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner while a lookup runs stops the task, drops the
                        // pending item and fallback, and removes the dialog so the next request
                        // builds a new one. With no task running, the cancel only closes the
                        // spinner.
                        if (Audio211722.this.trackInfoTask != null) {
                            Audio211722.this.trackInfoTask.cancel(true);
                            Audio211722.this.trackInfoTask = null;
                            Audio211722.this.trackInfoItem = null;
                            Audio211722.this.resetTrackInfoState();
                            Audio211722.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio211722.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio211722.this.showingTrackInfo = false;
                    }
                }).create();
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem menuItem = null;
        // Share is pinned to the toolbar with its icon, or removed when disabled. The refresh item
        // is kept only when needRefreshAction is set, and a spinner requested earlier is applied
        // now through showRefreshAction.
        if (this.shareActionEnabled) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any lookup and removes the pending fallback so neither runs against a destroyed
        // activity, then drops the service reference.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.resetTrackInfoState();
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // goto_current_track only toasts no_current_track. Refresh saves the list position and
        // asks the manager to rebuild the playlist. Repeat items need a playlist; shuffle items
        // apply the mode but still report unhandled, so the superclass also sees them. Unhandled
        // items go to the superclass.
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                Audio211722.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.share: {
                String messageText = "";
                // With a prepared service, the text is listening_to with the now-playing text,
                // unless that text is no_track, followed by the current item's uri when it is
                // shareable. Otherwise the label of the playlist's current row is used, and empty
                // text falls back to listening_to with the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        messageText = this.getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (messageText.length() > 0) {
                            messageText = messageText + " ";
                        }
                        messageText = messageText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    messageText = this.buildTrackLabel(audioItem);
                }
                String shareText = messageText;
                if (messageText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
            }
        }
        if (!handled) return super.onOptionsItemSelected(menuItem);
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playback state so the list reopens at the same
        // place.
        this.savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // For dialog 2, each optional field (artist, album, year, stream status, description)
            // shows its heading, divider and text when its value is non-empty and hides all three
            // otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View view;
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View view2 = this.trackInfoView.findViewById(R.id.artist_heading);
                view = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                view2 = this.trackInfoView.findViewById(R.id.album_heading);
                view = this.trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                view2 = this.trackInfoView.findViewById(R.id.year_heading);
                view = this.trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                view2 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                view = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                view2 = this.trackInfoView.findViewById(R.id.description_heading);
                view = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; ScrollView clamps scrollTo to the current content height, so
                            // scrolling earlier could stop short.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio211722.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the right metadata task for the item: a stream query for live
            // streams, an asset reader for bundled files, and a file reader for everything else.
            // Streams end in showTrackInfo, files in TrackInfoReceiver.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Every path below ends the wait through resetTrackInfoState.
                this.emptyTrackInfoRunnable = new EmptyTrackInfoRunnable(this, audioItem);
                this.handler.postDelayed(this.emptyTrackInfoRunnable, TRACK_INFO_WAIT_MS);
                if (audioItem.trackType.isLiveStream()) {
                    // A live stream fetches stream metadata only when its uri differs from
                    // lastFailedStreamUrl. Otherwise the dialog opens with empty metadata.
                    if (this.isNewUri(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        DownloadListener onMetadataReadyListener = new TrackLoadCallback(this, audioItem);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(onMetadataReadyListener);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    TrackInfoCallback onMetadataReadyListener = new TrackInfoReceiver(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(onMetadataReadyListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String fileUrl = audioItem.uri;
                            String folder = this.playlist.folder;
                            // Bundled files are opened relative to the playlist folder: folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3", while a null or empty
                            // folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileUrl : fileUrl;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException iOException) {
                            // When the asset cannot be opened, the task is dropped and the info
                            // dialog opens with empty metadata; posting moves that dialog change
                            // out of the current prepare call.
                            iOException.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable(){
                                    @Override
                                    public final void run() {
                                        Audio211722.this.showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask metadataFetchTask = new FileMetadataTask(onMetadataReadyListener);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // Without an item there is nothing to look up, so the failure runnable is posted
                // instead.
                this.handler.post(new TrackInfoFailureRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes; an unknown
        // repeat mode checks the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId = this.getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF: {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes here are the menu groups that handleSavePermission passed to the system. A
        // grant continues with the waiting row and the matching ringtone type; a refusal or an
        // empty result does nothing. The waiting choice is cleared afterwards in every case.
        switch (requestCode) {
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            case 1: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For manager-built playlists, coming back re-reads the manager's last status: an expanded
        // list is expanded again and a saved one is reloaded if no older than a day. Other
        // statuses leave the list as it is.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio211722_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing; otherwise no offset is
        // written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind is skipped when a binding exists or one is underway.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field guards against double registration; onStop unregisters and nulls all
        // three, so each start registers them again.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Syncs the seek bar now; if the service is not bound yet, onServiceConnected repeats
        // this.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are written back when the activity leaves the screen, unless a save
        // is already running.
        if (this.playlistExpandable && !Audio211722_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds when a bind was made or is still pending, since both hold a binding that has to
        // be released.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping these views makes later updates look them up again, and a null seekBar also
        // stops progressUpdater from reposting.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to load the saved playlist, as long as it is no older than maxAge
     * milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.action.LOAD", null, this, Audio211722_PlaylistManager.class);
        intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILENAME", "Audio211722_playlist.json");
        intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.action.SAVE", null, this, Audio211722_PlaylistManager.class);
        intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILENAME", "Audio211722_playlist.json");
        // The playlist to save reaches the manager through its static holder before the service is
        // started with the SAVE intent.
        Audio211722_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist built from the id, modes and owner only, and passes
        // the four array resource ids with the file name; SAVE_AFTER_EXPANDING asks for the result
        // to be written afterwards. The spinner shows until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio211722_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio211722/playlist_687854_633959_211722";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.playOrder = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio211722_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILES_RES_ID", R.array.Audio211722_track_files);
        intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio211722_track_titles);
        intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio211722_track_descriptions);
        intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio211722_track_types);
        intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILENAME", "Audio211722_playlist.json");
        intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // NO_POSITION, as for an empty list, is stored as row 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaylistAdapter() {
        if (this.playlistView != null) {
            // The adapter is created once and later only receives the new playlist. The list then
            // scrolls back to the row saved by savePlaylistState.
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio211722));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int startIndex = sharedPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(startIndex);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The first track starts when the service is stopped, or when it is paused on a
                // different list; a service paused on this list is left alone. For example, paused
                // on this same list gives false || (true && false), so nothing plays.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins: getString supplies OFF as default and valueOf returns a
        // constant or throws, so the playlist and service fallbacks apply only if no preferences
        // object is returned. A stored name that is not a RepeatMode makes valueOf throw
        // IllegalArgumentException.
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode != null) return mode;
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService == null) return Playlist.RepeatMode.OFF;
        return this.audioService.getRepeatMode();
    }

    private Playlist.PlayOrder getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the default stored name.
        Playlist.PlayOrder playOrder = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            playOrder = Playlist.PlayOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder != null) return playOrder;
        if (this.playlist != null) {
            return this.playlist.playOrder;
        }
        if (this.audioService == null) return Playlist.PlayOrder.SEQUENTIAL;
        return this.audioService.getPlayOrder();
    }

    private void setShuffleMode(Playlist.PlayOrder playOrder, String message) {
        // Sets the order on the activity's list and on the service's list. The service's list is
        // shuffled only when the activity has no list or the two differ in order, so a list shared
        // by both is not shuffled twice. The choice is then stored and an optional toast shown.
        if (this.playlist != null) {
            this.playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(playOrder);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service, then to the activity's list, updates the indicator and
        // stores the choice; a null or empty message shows no toast.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private String getTypeName(int type) {
        // Maps a RingtoneManager type to its label; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when a service is bound and holds the same list as this activity; the player's own
        // state is not checked.
        boolean playing;
        if (this.audioService == null) {
            playing = false;
        }
        else {
            if (this.playlist != null) {
                Playlist playlist = this.audioService.getPlaylist();
                playing = this.playlist.isSamePlaylist(playlist);
            } else {
                playing = false;
            }
        }
        return playing;
    }

    /**
     * playing true means the caller thinks audio is playing; pause shows only if the service is also on
     * this playlist. With playing false, play always shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing) {
            showPause = this.isPlayingCurrentPlaylist();
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        // Non-empty stream metadata sets the title to the item title, a blank line and the song
        // title, and builds a block of online or offline (any non-zero status is online), current
        // and unique listeners, peak, maximum and bitrate, one per line. For example item "Radio"
        // and song "Tune" give "Radio", an empty line, then "Tune". Otherwise only the item title
        // is used. Artist, album and year are cleared and the description comes from the item.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.streamStatus != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Result entry for stream lookups. It clears the task first so a cancel cannot touch a
     * finished fetch, then swaps the progress dialog for the info dialog on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        this.resetTrackInfoState();
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // Removing dialog 3 rather than dismissing it drops its cached instance, so a
                    // later lookup builds a new spinner.
                    Audio211722.this.removeDialog(3);
                    Audio211722.this.fillTrackInfo(audioItem, metadata);
                    Audio211722.this.trackInfoScrollY = 0;
                    Audio211722.this.showingTrackInfo = true;
                    Audio211722.this.showDialog(2);
                }
            });
        }
    }

    /**
     * True for any non-null uri that differs from lastFailedStreamUrl. A null uri always counts as not new.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(this.lastFailedStreamUrl);
    }

    /**
     * Ends the wait for track info: removes the posted fallback and cancels a lookup that is still
     * running, so that dialog 2 opens only once.
     */
    void resetTrackInfoState() {
        if (this.emptyTrackInfoRunnable != null) {
            this.handler.removeCallbacks(this.emptyTrackInfoRunnable);
            this.emptyTrackInfoRunnable = null;
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
    }

    /** Readies dialog 2 for another track: its text starts at the top. */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /** Tidies the tags just filled in: a missing tag reads as empty, without surrounding spaces. */
    void updateTrackInfoViews() {
        this.trackInfoArtist = this.trackInfoArtist != null ? this.trackInfoArtist.trim() : "";
        this.trackInfoAlbum = this.trackInfoAlbum != null ? this.trackInfoAlbum.trim() : "";
        this.trackInfoYear = this.trackInfoYear != null ? this.trackInfoYear.trim() : "";
    }

    private void applyThemeColors(int toolbarTheme) {
        // -1 takes the active tint from the toolbar theme's text colour; if no theme attribute
        // resolves, the previous tint stays. The inactive tint is derived from the active one.
        // Transport buttons and time labels get the active tint, while shuffle and repeat start
        // inactive until their indicators are updated.
        if (toolbarTheme == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.activeTint = toolbarTheme;
        }
        this.inactiveTint = this.activeTint;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.activeTint);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
    }

    private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // Sequential shows the shuffle icon in the inactive tint; shuffle keeps the current
            // icon and only switches to the active tint.
            switch (playOrder) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain repeat
            // icon; each setColorFilter call replaces the previous filter, so both show the active
            // tint. OFF and unknown modes use the inactive tint.
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a separate user grant, checked with
        // Settings.System.canWrite; earlier versions treat it as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Stores the waiting choice and asks whether to open the system settings screen; OK opens
        // it for this package with request 50, handled in onActivityResult. Cancel, back or any
        // other button clears the waiting choice.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio211722.this.pendingRequestCode = -1;
                        Audio211722.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mibeno.inc.kicau.prenjak.kepala.merah.top"));
                        Audio211722.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio211722.this.pendingRequestCode = -1;
                        Audio211722.this.pendingTrackIndex = -1;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio211722.this.pendingRequestCode = -1;
                Audio211722.this.pendingTrackIndex = -1;
            }
        });
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A device without a TelephonyManager is treated as having telephony; PHONE_TYPE_NONE
        // means no phone radio, which hides the ringtone entry and blocks setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * requestCode is the menu group (1, 2 or 3) and index the row index. Without storage access the system
     * request reuses requestCode as its request code, so onRequestPermissionsResult can map it back.
     */
    private void handleSavePermission(int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        // With storage write permission missing, an explanation dialog comes first when the system
        // recommends one, and its OK sends the system request; otherwise the request goes out
        // directly. With the permission already held, the group is mapped to its ringtone type and
        // the waiting choice cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default: {
                                Audio211722.this.pendingRequestCode = -1;
                                Audio211722.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio211722.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio211722.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio211722.this.pendingRequestCode = -1;
                                Audio211722.this.pendingTrackIndex = -1;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio211722.this.pendingRequestCode = -1;
                        Audio211722.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * index is the row index and type the ringtone type. It needs mounted external storage and refuses
     * live streams. Type 1 also needs telephony. The copy itself is done by SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        // Each refusal is reported with a toast: no mounted storage, no playlist, no item at the
        // row, a live stream, or a ringtone on a device without telephony.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void showRefreshAction() {
        // With the refresh item present the spinner replaces it now; otherwise progressPending
        // keeps the request for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            // Restores the refresh icon and drops any spinner request not yet applied.
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressPending = false;
    }

    private void syncServicePlaylist(Playlist playlist) {
        // Hands a newly loaded or expanded list to the service while keeping the track the service
        // is on. A service with no list just receives this one; a service list of another identity
        // makes it return without a handover. Otherwise, unless the lists are equal, the service's
        // current index is reused when it still points at the service's current item, else the
        // item is searched by value and then by uri; the playback state is then copied.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // For example, the service's list says index 3 but its current item is at row
                    // 5 of the new list: the index check fails, indexOf finds 5, and row 5 becomes
                    // current. If neither search finds it, the new list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 0;
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on each call because onStop clears it. It is enabled
        // only when the service holds this list; the maximum is the duration, and position and
        // total read 0:00 when the service reports -1. A playing service restarts the
        // once-per-second updater.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int time = this.audioService.getPosition();
                    if (time != -1) {
                        this.seekBar.setProgress(time);
                        this.setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    time = this.audioService.getDuration();
                    if (time != -1) {
                        this.setTotalTimeText(TimeFormatter.format(time));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Seeks only for user drags and only while the service still holds this list; the
                // time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio211722.this.audioService != null) {
                            if (Audio211722.this.isPlayingCurrentPlaylist()) {
                                Audio211722.this.audioService.seekTo(progress);
                            }
                            Audio211722.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause follow the player state once the bar is set up.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds "title (artist, album, year) uri" inside the listening_to string. Missing parts are
     * left out, with no title only the uri is used, and with neither the result is empty. For
     * example title "A", year "1999" and no source gives "A (1999)".
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            string = audioItem.title;
            if (string != null && string.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    string = string + " (";
                    if (hasArtist) {
                        string = string + artist;
                        if (hasAlbum) {
                            string = string + ", " + album;
                        }
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    } else if (hasAlbum) {
                        string = string + album;
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    } else if (hasYear) {
                        string = string + year;
                    }
                    string = string + ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (string.length() > 0) {
                        string = string + " ";
                    }
                    string = string + audioItem.uri;
                }
            } else {
                // Without a title the uri alone is used, whether or not it is shareable.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    string = audioItem.uri;
                } else {
                    string = "";
                }
            }
        }
        // The finished text is wrapped in listening_to; an empty text stays empty so callers can
        // apply their own fallback.
        return string.length() == 0 ? "" : this.getString(R.string.listening_to, new Object[]{string});
    }

    private void setTrackTitle(String text) {
        // statusText is recorded before the view check, so the text survives while the view is
        // missing and is saved across recreation.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // The label is looked up once and reused until onStop or a config change recreates it.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor, then tells the service to play row index. If the service is not bound, a
     * bind starts too, and onServiceConnected updates the UI.
     */
    private void playTrackAt(int index) {
        Intent intent;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter; without an adapter or an item at the row, only the
        // local cursor moves and nothing is sent to the service.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem)playlistAdapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoPlay(false);
            intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the title view makes updateSeekBar fetch it again and write the new
            // now-playing text.
            this.trackTitleView = null;
            // The same intent that started playback is used to bind when no binding exists yet;
            // with a binding the bar is synced at once.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcast handler for the audio service; everything is ignored unless the service holds
         * this list. A STATE_CHANGED name that is not a PlaybackState value is dropped, and after
         * any valid state change the rows are redrawn.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String action = intent.getAction();
            if (!Audio211722.this.isPlayingCurrentPlaylist()) return;
            if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.STATE");
                if (state == null) return;
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(state);
                } catch (IllegalArgumentException illegalArgumentException) {
                    return;
                }
                switch (playbackState) {
                    // Preparing shows the pause button, resets the bar and label to 0:00 and
                    // starts blinking the label.
                    case Preparing: {
                        if (Audio211722.this.audioService != null) {
                            Audio211722.this.setTrackTitle(Audio211722.this.audioService.getNowPlayingText());
                        }
                        Audio211722.this.updatePlayPauseButtons(true);
                        if (Audio211722.this.blinkHelper != null && Audio211722.this.currentTimeView != null) {
                            Audio211722.this.blinkHelper.start();
                            Audio211722.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio211722.this.seekBar != null) {
                            Audio211722.this.seekBar.setProgress(0);
                        }
                        Audio211722.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing resyncs the whole bar, which also restarts the progress updater,
                    // then shows pause and starts the blink.
                    case Playing: {
                        Audio211722.this.updateSeekBar();
                        Audio211722.this.updatePlayPauseButtons(true);
                        if (Audio211722.this.blinkHelper != null && Audio211722.this.currentTimeView != null) {
                            Audio211722.this.blinkHelper.start();
                            Audio211722.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused stops the blink, leaving the label steady at the paused time.
                    case Paused: {
                        Audio211722.this.updatePlayPauseButtons(false);
                        if (Audio211722.this.blinkHelper != null) {
                            Audio211722.this.blinkHelper.stop();
                        }
                        break;
                    }
                    // Stopped resets the position, shows play and clears the title unless it
                    // already reads no_track.
                    case Stopped: {
                        if (Audio211722.this.seekBar == null) {
                            Audio211722.this.seekBar = (SeekBar)Audio211722.this.findViewById(R.id.seekbar);
                        }
                        if (Audio211722.this.seekBar != null) {
                            Audio211722.this.seekBar.setProgress(0);
                        }
                        Audio211722.this.setCurrentTimeText("0:00");
                        Audio211722.this.updatePlayPauseButtons(false);
                        if (Audio211722.this.blinkHelper != null && Audio211722.this.currentTimeView != null) {
                            Audio211722.this.blinkHelper.start();
                            Audio211722.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio211722.this.statusText != null && !Audio211722.this.statusText.equals(Audio211722.this.getString(R.string.no_track))) {
                            Audio211722.this.setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio211722.this.playlistView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio211722.this.seekBar != null) {
                    // A missing position extra counts as 0; with no seek bar the update is
                    // dropped.
                    position = intent.getIntExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.SEEK_POSITION", 0);
                    Audio211722.this.seekBar.setProgress(position);
                    Audio211722.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.NOW_PLAYING_TEXT");
                // An empty text means no_track. While the service is stopped, a new text is
                // blanked unless the title already reads no_track.
                if (title != null && title.length() != 0) {
                    if (Audio211722.this.audioService != null && Audio211722.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio211722.this.statusText != null && !Audio211722.this.statusText.equals(Audio211722.this.getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = Audio211722.this.getString(R.string.no_track);
                }
                Audio211722.this.setTrackTitle(title);
                return;
            }
            // TRACK_CHANGED matches neither branch and is ignored; ERROR puts the service's
            // message in the title.
            if (!"com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.ERROR_MESSAGE");
                if (message == null) return;
                Audio211722.this.setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Does nothing with what it receives, and onStart does not register it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
         * with the stored modes, carry over the service's track, rebuild the adapter and
         * indicators, and hand the list to the service unless it is absent or holds another list.
         * LOADED also saves again, NOT_LOADED starts an expansion, and EXPANDED or an
         * ERROR_EXPANDING status stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The handover check compares the service's list with the activity's previous
                // list, before it is replaced below.
                if (Audio211722.this.audioService == null || Audio211722.this.audioService.getPlaylist() != null && !Audio211722.this.audioService.getPlaylist().isSamePlaylist(Audio211722.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio211722.this.getRepeatMode();
                Playlist.PlayOrder playOrder = Audio211722.this.getShuffleMode();
                Playlist loaded = Audio211722_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio211722.this.playlist = loaded;
                    Audio211722.this.playlist.repeatMode = repeatMode;
                    Audio211722.this.playlist.playOrder = playOrder;
                    Audio211722.this.syncServicePlaylist(Audio211722.this.playlist);
                    Audio211722.this.refreshPlaylistAdapter();
                    Audio211722.this.updateShuffleIndicator(Audio211722.this.getShuffleMode());
                    Audio211722.this.updateRepeatIndicator(Audio211722.this.getRepeatMode());
                    Audio211722.this.savePlaylist();
                    if (updateService) {
                        Audio211722.this.audioService.setPlaylist(Audio211722.this.playlist);
                        Audio211722.this.audioService.playerType = 0;
                    }
                    Audio211722.this.updateSeekBar();
                    // A paused service keeps the elapsed time steady instead of blinking.
                    if (Audio211722.this.audioService != null && Audio211722.this.isPlayingCurrentPlaylist() && Audio211722.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio211722.this.blinkHelper != null) {
                        Audio211722.this.blinkHelper.stop();
                    }
                }
            } else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load leads to an expansion, which rebuilds the list from the array
                // resources.
                Audio211722.this.expandPlaylist();
            } else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio211722.this.audioService == null || Audio211722.this.audioService.getPlaylist() != null && !Audio211722.this.audioService.getPlaylist().isSamePlaylist(Audio211722.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio211722.this.getRepeatMode();
                Playlist.PlayOrder playOrder = Audio211722.this.getShuffleMode();
                Playlist expanded = Audio211722_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio211722.this.playlist = expanded;
                    Audio211722.this.playlist.repeatMode = repeatMode;
                    Audio211722.this.playlist.playOrder = playOrder;
                    Audio211722.this.syncServicePlaylist(Audio211722.this.playlist);
                    Audio211722.this.refreshPlaylistAdapter();
                    Audio211722.this.updateShuffleIndicator(Audio211722.this.getShuffleMode());
                    Audio211722.this.updateRepeatIndicator(Audio211722.this.getRepeatMode());
                    if (updateService) {
                        Audio211722.this.audioService.setPlaylist(Audio211722.this.playlist);
                        Audio211722.this.audioService.playerType = 0;
                    }
                }
                Audio211722.this.hideRefreshAction();
            } else if (!"com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211722.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus;
                    try {
                        playlistStatus = PlaylistStatus.valueOf(status);
                    } catch (IllegalArgumentException illegalArgumentException) {
                        return;
                    }
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio211722.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Listens for the success and error broadcasts of SetRingtoneService; neither changes the
         * activity.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
