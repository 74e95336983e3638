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

public class Audio211724 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * AudioService object for playback.
   */
  private AudioService audioService;
  /**
   * AudioCacheService object for caching playlist items.
   */
  private AudioCacheService cacheService;
  /**
   * When <code>true</code>, we have a working connection to the Cache service.
   */
  private boolean cacheBound;
  
  /**
   * Set to <code>true</code> while the activity is retaining its
   * configuration, and back to <code>false</code> when it is paused.
   */
  private boolean retainingConfig;
  /**
   * The custom toolbar color.
   */
  private int toolbarColor;
  /**
   * Theme color used to label the app in share text.
   */
  int themeColor = -1;
  /**
   * The URL of the stream whose metadata should not be fetched again.
   */
  private volatile String lastFailedStreamUrl;
  /**
   * Task that fetches track info.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Track item for which we are currently fetching metadata.
   */
  private AudioItem pendingTrackInfoItem;
  /**
   * View inflated for track info dialogs.
   */
  private View trackInfoView;
  /**
   * True if the Track Info dialog is currently open.
   */
  boolean showingTrackInfo;
  /**
   * Saved scroll position for the track info popup window.
   */
  int trackInfoScrollY;
  /**
   * Saved title field for the track info popup window.
   */
  String trackInfoTitle;
  /**
   * Saved album field for the track info popup window.
   */
  String trackInfoAlbum;
  /**
   * Saved artist field for the track info popup window.
   */
  String trackInfoArtist;
  /**
   * Saved year field for the track info popup window.
   */
  String trackInfoYear;
  /**
   * Saved shoutcast field for the track info popup window.
   */
  String trackInfoShoutcast;
  /**
   * Saved description field for the track info popup window.
   */
  String trackInfoDescription;

  /** The status text currently being shown as the track title. */
  private String statusText;
  /** Track title label. */
  private TextView titleView;
  /** Current time label. */
  private TextView currentTimeView;
  /** Total time label. */
  private TextView totalTimeView;
  /** The seek bar for playback position in the current track. */
  private SeekBar seekBar;
  /** Play button. */
  private ImageButton playButton;
  /** Pause button. */
  private ImageButton pauseButton;

  /**
   * The playlist currently being displayed.
   */
  private Playlist playlist;
  /** 
   * The RecyclerView for browsing playlist. 
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /** Receiver for playlist manager messages. */
  private PlaylistManagerReceiver playlistReceiver;
  
  /**
   * Request code for setting an item as a ringtone.
   */
  private static final int WRITE_RINGTONE_PERMISSION_REQ_CODE = 1;
  /**
   * Request code for setting an item as a notification sound.
   */
  private static final int WRITE_NOTIFICATION_PERMISSION_REQ_CODE = 2;
  /**
   * Request code for setting an item as an alarm sound.
   */
  private static final int WRITE_ALARM_PERMISSION_REQ_CODE = 3;
  /**
   * Request code for the system screen that grants permission to write settings.
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQ_CODE = 50;
  /**
   * Request code that we remember while asking for permissions.
   */
  private int pendingRequestCode = -1;
  /**
  * Track index for which we are currently requesting permission.
  */
  private int pendingTrackIndex = -1;
  /**
   * The current player type.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Reference to singleton-like toast object.
   */
  private Toast toast = null;

  /** The currently active (highlighted) button color. */
  private int activeColor = ThemeUtils.DEFAULT_COLOR;
  /** The currently inactive button color. */
  private int inactiveColor = ThemeUtils.DEFAULT_COLOR;

  /** When <code>true</code>, we have a working connection to the Playback service. */
  private boolean serviceBound = false;
  /** When <code>true</code>, we are in the process of connecting to the Playback 
   *  service. */
  private boolean serviceBinding = false;

  /** When <code>true</code>, put Ringtone option on the context menu. */
  private boolean ringtoneMenuEnabled = true;
  /** When <code>true</code>, put Notification option on the context menu. */
  private boolean notificationMenuEnabled = true;
  /** When <code>true</code>, put Alarm option on the context menu. */
  private boolean alarmMenuEnabled = true;
  /** When <code>true</code>, put Share option on the context menu. */
  private boolean shareMenuEnabled = true;
  /** When <code>true</code>, make Share icon on the toolbar visible. */
  private boolean shareMenuVisible = true;

  /**
   * Records the sound type and track index first, because the permission result arrives in
   * onRequestPermissionsResult with only the request code.
   */
  private void requestSavePermission(int type, int index)
  {
    pendingRequestCode = type;
    pendingTrackIndex = index;
    
    int permissionCheck;
    permissionCheck =
      ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // The request codes 1 to 3 double as sound types; the granted branch below maps each to a
    // RingtoneManager type.
    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          // Yes button clicked
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
              case DialogInterface.BUTTON_POSITIVE:
                // The pending code is used here instead of type because the dialog runs later; a
                // cancel or negative answer clears both pending values.
                ActivityCompat.requestPermissions(
                  Audio211724.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestCode);
                break;
    
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          },
          // Cancel dialog
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              // Reset pending items
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
      } 
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
    }
    else
    {
      // Permission has already been granted
      switch (type)
      {
      case WRITE_RINGTONE_PERMISSION_REQ_CODE:
        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case WRITE_NOTIFICATION_PERMISSION_REQ_CODE:
        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case WRITE_ALARM_PERMISSION_REQ_CODE:
        setAsSound(index, RingtoneManager.TYPE_ALARM);
        break;
      }
      
      // Reset pending items
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  
  private boolean canWriteSettings()
  {
    boolean result = true;
    
    // See if app is allowed to write settings
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      // Before API 23, writing system settings needs no runtime grant, so true is returned.
      result = android.provider.Settings.System.canWrite(this);
    }
    
    return result;
  }
  private void requestWriteSettingsPermission(int type, int index)
  {
    // Remember request
    pendingRequestCode = type;
    pendingTrackIndex = index;
    
    // Ask user for permission
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      // Yes button clicked
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
          case DialogInterface.BUTTON_POSITIVE:
            Intent settingsIntent = 
                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              settingsIntent.setData(
                Uri.parse("package:com.mibeno.inc.kicau.prenjak.kepala.merah.top"));
            // The result returns in onActivityResult with code 50, which then continues with
            // requestSavePermission.
            startActivityForResult(settingsIntent, 
              WRITE_SETTINGS_PERMISSION_REQ_CODE);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      },
      // Cancel dialog
      new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          // Reset pending items
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }
  private void showConfirmDialog(String message,
    DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog alertDialog = new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create();
  
    alertDialog.show();
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, 
    String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case WRITE_RINGTONE_PERMISSION_REQ_CODE:
      {
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && 
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case WRITE_NOTIFICATION_PERMISSION_REQ_CODE:
      {
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && 
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case WRITE_ALARM_PERMISSION_REQ_CODE:
      {
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && 
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        // Other request codes go to the superclass, but the pending values below are still
        // cleared.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    
    // Reset pending items
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Returns true if current device has a telephony service (and is therefore
   * a phone), or false if not.
   * 
   * @return
   *    True if current device has a telephony service, or false if not.
   */
  private boolean hasTelephony()
  {
    boolean result = true;

    /* Find out if there is a telephony device. If not, don't display the
     * phone features.
     */
    TelephonyManager telMgr =
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // With no telephony manager, the device is still treated as a phone; only PHONE_TYPE_NONE
    // counts as no telephony.
    if ((telMgr != null) && (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
    {
      result = false;
    }

    return result;
  }

  /**
   * The refresh action menu item.
   */
  private MenuItem refreshMenuItem;
  /**
   * When <code>true</code>, we need to start the refresh animation when the
   * action is ready.
   */
  private boolean refreshProgressOn;
  /**
   * When <code>true</code>, the refresh action needs to be displayed. When <code>false</code>,
   * it's hidden.
   */
  private boolean needRefreshAction;
  
  /**
   * Starts the refresh progress on the refresh action, or remembers to
   * start it once the menu item is ready.
   */
  private void startRefreshProgress()
  {
    // When the menu is not built yet, the flag is kept and onCreateOptionsMenu starts the progress
    // once the item exists.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshProgressOn = false;
    }
    else
    {
      // Menu item not ready- set the flag and apply progress later
      // when the menu is ready
      refreshProgressOn = true;
    }
  }
  private void stopRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    // The flag is cleared even with no menu item, so a later menu build does not start the
    // animation.
    refreshProgressOn = false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  private static boolean initialized = true;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the options menu from a resource file
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible)
    {
      // Set share option as a primary icon (visible) on the action bar
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      // Remove share option
      menu.removeItem(R.id.share);
    }
    
    // The refresh item is kept only when the playlist can be expanded; otherwise the field is set
    // to null so the progress calls do nothing.
    if (needRefreshAction)
    {
      // Tag refresh action
      refreshMenuItem = menu.findItem(R.id.refresh);

      /* If we should start the refresh animation
       * but the menu item was not ready at the time
       * the flag was set, start it now.
       */
      if (refreshProgressOn)
      {
        startRefreshProgress();
      }
    }
    else
    {
      // Remove refresh action
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    // Allow superclass to add its own options
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Check the appropriate option of the shuffle mode submenu
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null)
    {
      SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
      if (shuffleModeSubmenu != null)
      {
        // Any mode other than SEQUENTIAL checks the shuffle on item.
        MenuItem checkItem = shuffleModeSubmenu.findItem(
          (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) ?
            R.id.shuffle_mode_off :
            R.id.shuffle_mode_on);
        if (checkItem != null)
        {
          checkItem.setChecked(true);
        }
      }
    }

    // Check the appropriate option of the repeat mode submenu
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null)
    {
      SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
      if (repeatModeSubmenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int menuId;
        // Unknown repeat modes check the off item.
        switch(mode)
        {
        case OFF:
        default:
          menuId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          menuId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          menuId = R.id.repeat_mode_all;
          break;
        }
        MenuItem checkItem = repeatModeSubmenu.findItem(menuId);
        if (checkItem != null)
        {
          checkItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    switch (item.getItemId())
    {
      // The shuffle items leave result false, so the superclass also gets these selections.
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
        break;
      }
      case R.id.repeat_mode_off:
      {
        // Repeat changes need a playlist; without one, the selection goes on to the superclass.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      }
      case R.id.stop:
      {
        // Stop playback
        if (audioService != null)
        {
          Intent intent =
              new Intent(audioService.getStopAction(), 
                null, this, audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      }
      case R.id.share:
      {
        String nowPlaying = "";
        // When the service is prepared, its now playing text is shared, with the URI added for a
        // remote item; the no track text is not shared.
        if ((audioService != null) && audioService.isPrepared())
        {
          String title = audioService.getNowPlayingText();
          boolean hasTitle = (title != null) && (title.length() > 0);
          if (hasTitle && !title.equals(getString(R.string.no_track)))
          {
            nowPlaying = 
              getString(R.string.listening_to, title);
          }
          AudioItem track = audioService.getCurrentItem();
          if ((track != null) && track.hasShareableUrl())
          {
            // Append URI to shared text
            if (nowPlaying.length() > 0)
            {
              nowPlaying += " ";
            }
            nowPlaying += track.uri;
          }
        }
        else if ((playlist != null) && 
                 (playlist.getCurrentIndex() != -1))
        {
          // Get the current track
          AudioItem track = 
              playlist.getCurrentItem();
          // Get now playing title text
          nowPlaying = buildNowPlayingText(track);
        }
        // An empty text falls back to the app name.
        if (nowPlaying.length() == 0)
        {
          String appName =
            AppInfo.getAppName(this, themeColor);
          // Nothing is playing- share the app label instead
          nowPlaying =
            getString(R.string.listening_to, appName);
        }
        
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        
        startActivity(share);
        
        result = true;
        break;
      }
      case R.id.refresh:
      {
        // Save current playlist position
        savePlaylistState();
        // Refresh playlist
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;
      }
      case R.id.goto_current_track:
      {
        // This item only shows a message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      }
    }
    
    // Allow superclass to handle Home button
    if (!result)
    {
      result = super.onOptionsItemSelected(item);
    }
    
    return result;
  }
  
  /**
   * Saves the repeat mode for the current activity.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // Set playlist mode from menu
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    
    // Change the button to reflect the current mode
    updateRepeatIcon(mode);
    
    // Save repeat mode
    SharedPreferences prefs = 
      getSharedPreferences("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      // commit writes synchronously, so getRepeatMode reads the new value at once.
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
          
    // If there is a message, show it
    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }
  /**
   * Saves the shuffle mode for the current activity.
   */
  private void setShuffleMode(Playlist.PlayOrder mode, String message)
  {
    if (playlist != null)
    {
      playlist.playOrder = mode;
      if (mode == Playlist.PlayOrder.SHUFFLE)
      {
        // The local playlist is shuffled first, so the hasSameOrder check below compares against
        // the new order.
        playlist.shuffle();
      }
    }
    /* Update the playlist held by the playback service as well.
     */
    Playlist playlistForService = 
        (audioService != null) ? audioService.getPlaylist() : null;
    if (playlistForService != null)
    {
      playlistForService.playOrder = mode;
      if (mode == Playlist.PlayOrder.SHUFFLE)
      {
        /* If the active playlist is not initialized, or the service playlist
         * does not share its order...
         */
        if ((playlist == null) || !playlistForService.hasSameOrder(playlist))
        {
          playlistForService.shuffle();
        }
      }
    }
    
    // Update the button to indicate shuffle mode
    updateShuffleIcon(mode);

    // Save the shuffle mode pref
    SharedPreferences prefs = 
      getSharedPreferences("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // The key differs from the repeat key; both live in the same shared preferences file.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
          
    // If there is a message, show it
    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }
  private void expandPlaylist()
  {
    // Refresh playlist
    Intent expand = 
        new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211724.PlaylistManager.action.EXPAND",
          null, getApplicationContext(), 
          Audio211724_PlaylistManager.class);
    // The expander builds an empty playlist that carries the current shuffle and repeat modes; the
    // tracks are filled in by the manager service from the resource arrays passed below.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio211724/playlist_687854_633959_211724";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    // Save current repeat/shuffle modes
    expander.playOrder = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    
    // Assign the existing playlist
    Audio211724_PlaylistManager.setCurrentPlaylist(expander.build());

    // Get the playlist array arguments and add to the intent
    int fileResourceId = R.array.Audio211724_track_files;
    expand.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILES_RES_ID", fileResourceId);
    int itemsResourceId = R.array.Audio211724_track_titles;
    expand.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.TITLES_RES_ID", itemsResourceId);
    int descriptionsResourceId = R.array.Audio211724_track_descriptions;
    expand.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
        descriptionsResourceId);
    int trackTypesResourceId = R.array.Audio211724_track_types;
    expand.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
        trackTypesResourceId);
    
    expand.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILENAME", "Audio211724_playlist.json");
    // Flag expander service to automatically save the new playlist after expanding
    expand.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expand);

    // Start the refresh progress in case it's not already active
    startRefreshProgress();
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode rptMode = null;
    
    // Retrieve the repeat mode preference, or use the default if not found
    
    SharedPreferences prefs = 
      getSharedPreferences("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      // valueOf throws if the stored name is not a RepeatMode constant, and it never returns null,
      // so the fallback below runs only when there are no preferences.
      rptMode = Playlist.RepeatMode.valueOf(
          prefs.getString("REPEAT_MODE",
        Playlist.RepeatMode.OFF.name()));
    }
    
    // Fallback order: the activity's playlist, then the service, then OFF.
    if (rptMode == null)
    {
      // Use existing state
      if (playlist != null)
      {
        rptMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        rptMode = audioService.getRepeatMode();
      }
      else
      {
        rptMode = Playlist.RepeatMode.OFF;
      }
    }
    
    return rptMode;
  }
  private Playlist.PlayOrder getShuffleMode()
  {
    Playlist.PlayOrder shuffleMode = null;
    
    // Retrieve the sequence mode preference, or use the default if not found
    SharedPreferences prefs = 
      getSharedPreferences("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      // As with the repeat mode, valueOf throws for an unknown stored name and never returns null.
      shuffleMode = Playlist.PlayOrder.valueOf(
        prefs.getString("PLAYLIST_MODE", 
          Playlist.PlayOrder.SEQUENTIAL.name()));
    }
    if (shuffleMode == null)
    {
      // Use existing state
      if (playlist != null)
      {
        shuffleMode = playlist.playOrder;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getPlayOrder();
      }
      else
      {
        shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
      }
    }
    
    return shuffleMode;
  }


  private boolean isPlayingCurrentPlaylist()
  {
    return ((audioService != null) &&
      (playlist != null) && 
      playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Persists the current playlist information to the saved preferences.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    savePlaylistState();
    
    retainingConfig = false;
  }

  private void savePlaylistState()
  {
    // If the list view is showing
    if (layoutManager != null)
    {
      // Save index of top visible item
      int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // When no item is completely visible, index 0 is saved, so the list is restored to the top.
      if (viewIndex == RecyclerView.NO_POSITION)
      {
        viewIndex = 0;
      }
    
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          /* Record the playlist position that needs to be in view when
           * the screen is restored.
           */
          editor.putInt("listIndex", viewIndex);

          // The player state and current track are saved only when a playlist exists; only the
          // list position is saved otherwise.
          if (playlist != null)
          {
            // Save the playlist state and the current track
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          
          editor.commit();
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Set the name of this context for navigation purposes
    setToolbarTitle(R.string.Audio211724_activity_title);

    // Inflate the music controls
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      // When inflation gives no view, the stub is hidden.
      if (inflatedView == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton btn = (ImageButton) findViewById(R.id.prev);
    if (btn != null)
    {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton) findViewById(R.id.next);
    if (btn != null)
    {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null)
    {
      btn.setOnClickListener(this);
    }
    btn = (ImageButton) findViewById(R.id.indicator_repeat);
    if (btn != null)
    {
      btn.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // The row layout is fixed, so item changes do not resize the RecyclerView.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // The theme color is looked up once and keeps its value if already set.
    if (themeColor == -1)
    {
      themeColor = AppInfo.getThemeColor(this);
    }
    
    // True if the track info dialog was showing or being prepared
    boolean hasTrackInfo;

    // If the activity is being restored to a previous state
    if (savedInstanceState != null)
    {
      /* Reestablish state that will tell us if dialogs are open, or if there is
       * a pending metadata fetch.
       */
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedStreamUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A track info dialog counts as present if it was showing or its fetch was still pending.
      hasTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        // The saved status text is shown again at once, before the service reconnects and sends
        // new updates.
        setTrackTitle(statusText);
      }
      refreshProgressOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      // Restored before the isLoading check below, which may replace it.
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      hasTrackInfo = false;
    }

    // Cleared on every create, so only refreshList or the service connection can later start track
    // 0, and then only after something sets this flag again.
    pendingPlaylistLoad = false;

    // If the playlist manager is not busy with the playlist
    if (!Audio211724_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio211724_track_types,R.array.Audio211724_track_files);
      
      if (playlistExpandable)
      {
        // Display the Refresh icon in the menu
        needRefreshAction = true;
        
        /* Load the playlist through the playlist manager service. The result
         * arrives in the playlist manager broadcast receiver.
         */
        long maxAge =
          (!showingTrackInfo && !hasTrackInfo) ? 
            DateUtils.DAY_IN_MILLIS :
          0L;
        loadPlaylist(maxAge);
      }
      else
      {
        // Build the playlist directly from the resource arrays
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio211724/playlist_687854_633959_211724";
        expander = expander.fromResources(this,
          R.array.Audio211724_track_files, R.array.Audio211724_track_titles, R.array.Audio211724_track_descriptions,
          R.array.Audio211724_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();

        refreshList();
      }
    }
    else
    {
      // On a fresh start while the manager is busy, expandability is read from the resources;
      // after a restart the value restored from the saved state is kept instead.
      if (savedInstanceState == null)
      {
        // The refresh action is shown exactly when the playlist can be expanded.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio211724_track_types,R.array.Audio211724_track_files);
      }
      
      // If the playlist is currently expanding
      if (Audio211724_PlaylistManager.isExpanding(this))
      {
        // Display the refresh icon with its progress animation
        startRefreshProgress();
      }
    }

    // Set the volume control to the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout adLayout =
      (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.showContentAd(this, adLayout);
    
    // Save display rotation
    Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE)).getDefaultDisplay();
    // The rotation is read only when a display is available; otherwise it stays at
    // UNINITIALIZED_ORIENTATION.
    if(display != null)
    {
      displayRotation = display.getRotation();
    }
    
    // Default to theme color and/or default toolbar theme
    applyToolbarTheme(-1);
  }
  private boolean pendingPlaylistLoad;
  private boolean playlistExpandable;

  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    // If the playlist can be expanded
    if (playlistExpandable)
    {
      AdHelper.reset();
      // On return to the activity, an expanded playlist is expanded again and a saved one is
      // loaded with a one day maximum age.
      PlaylistStatus status =
        Audio211724_PlaylistManager.getStatus(this);
      // If the playlist has already been expanded
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      // If the playlist has already been saved
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  private void loadPlaylist(long timeoutInMillisecs)
  {
    /* Load the playlist through the playlist manager service. The result
     * arrives in the playlist manager broadcast receiver.
     */
    Intent load = 
        new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211724.PlaylistManager.action.LOAD",
          null, this, Audio211724_PlaylistManager.class);
    load.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILENAME", "Audio211724_playlist.json");
    
    // Set the playlist timeout duration
    load.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutInMillisecs);
    startService(load);
  }

  private void refreshList()
  {
    if (recyclerView != null)
    {
      // If the adapter is not yet set
      if (recyclerView.getAdapter() == null)
      {
        PlaylistAdapter adapter = new PlaylistAdapter(this, 
          this, this, playlist,
          R.layout.audio_list_row_audio211724);

        recyclerView.setAdapter(adapter);
      }
      else
      {
        PlaylistAdapter adapter = 
          (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }

      // Restore the saved list position
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        int viewIndex =
          prefs.getInt(
            "listIndex", 0);

        if (layoutManager != null)
        {
          // Restores the position saved by savePlaylistState, and 0 when none was saved.
          layoutManager.scrollToPosition(viewIndex);
        }
      }
      
      // If a playlist load is pending and the service is connected
      if (pendingPlaylistLoad && (playlist != null) &&
        (audioService != null))
      {
        // Track 0 is played only when the service is idle, or paused on a different playlist; a
        // service playing or paused on this playlist is not interrupted.
        boolean serviceAndLocalPlaylistsMatch =
          playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || 
            (audioService.isPaused() && 
             !serviceAndLocalPlaylistsMatch))
        {
          /* Select the first track to get playback started and to also
           * establish the playlist at the playback service.
           */
          playTrack(0);
        }
        // The flag is cleared even when no track was started, so a later refresh never starts
        // playback by itself.
        pendingPlaylistLoad = false;
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  protected void onToolbarSwatchReady(int color, int textColor)
  {
    // If a good color can be chosen
    if (color != -1)
    {
      toolbarColor = color;
      
      LinearLayout musicLayout =
        (LinearLayout)findViewById(R.id.music_controls);
      if (musicLayout != null)
      {
        musicLayout.setBackgroundColor(toolbarColor);
      }
    }
    
    applyToolbarTheme(textColor);
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // Retrieve the current player type
    playerType =
      PodcastPreferences.getPlayerType(this);
    
    /* Set up the playback audio service. */
    
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      
      // Bind to the playback service
      Intent intent =
        new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.audio.action.START",
          null, this, AudioService.class);
      // The player type extra is always 0 here, whatever playerType was read above.
      intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection,
          Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop unregisters it and sets the
    // field back to null, which keeps registrations in pairs.
    if (audioServiceReceiver == null)
    {
      // Register our playback receiver
      IntentFilter filter = new IntentFilter(
          "com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.STATE_CHANGED");
      // Listen for different types of playback activities
      filter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.POSITION_CHANGED");
      filter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.TRACK_CHANGED");
      filter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
        
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    
    // Register our ringtone setting receiver
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
          "com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
        
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Register our playlist manager broadcast receiver
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
          "com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211724.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211724.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211724.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
        
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        registerReceiver(playlistReceiver, filter);
      }
    }
    
    updateSeekBar();
  }

  /**
   * Hands a newly received playlist to the playback service, keeping the
   * current track selected when the service plays the same playlist.
   */
  private void transferPlaylistToService(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      // If the background service has a playlist
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkState();
        // The service keeps its current track only when its playlist differs from the activity's
        // old playlist object but matches the new one; a service playing some other playlist
        // leaves the method here without receiving the new one.
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          // Save current track for resume from fresh playlist
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is used only when it still points at the item the service is
          // actually playing; otherwise the item is looked up in the new playlist, first by item
          // and then by URI.
          if ((index == -1) || 
              !AudioItem.isSameTrack(servicePlaylist.getItem(index), 
                audioService.getCurrentItem()))
          {
            AudioItem currentItem = 
              audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = 
                  newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              // With no current item, index -1 fails isValidIndex below, so the new playlist's own
              // current index is left as it was.
              index = -1;
            }
          }
          // If the new playlist contains the current track
          if (newPlaylist.isValidIndex(index))
          {
            // Use it as the active track
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's playback state whenever the service already had a
        // playlist, whether or not the current track was carried over.
        newPlaylist.playbackState = 
          audioService.getState();
      }
      
      // Assign the new playlist to the background service
      audioService.setPlaylist(newPlaylist);
      // startPosition is reset to 0 each time the service receives a playlist, so the next start
      // plays from the beginning of the track.
      audioService.playerType = 0;
    }
  }

  /**
   * Register a broadcast receiver that runs when the playlist manager reports
   * a status change or an error.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // If this is the broadcast that the playlist has been loaded
      if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // If the service is connected and has no playlist or the same playlist
        boolean refreshNeeded =
          ((audioService != null) &&
           ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSamePlaylist(playlist)));
        
        // Save playlist order mode
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayOrder playOrder = getShuffleMode();
          
        Playlist newPlaylist = 
            Audio211724_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;

          // Restore playback order mode
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;

          transferPlaylistToService(playlist);

          refreshList();
          
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          
          // Save the playlist
          savePlaylistToDisk();
          
          // If the change needs to be applied to the service
          if (refreshNeeded)
          {
            // Sets the playlist again when the service had none or had the old one;
            // transferPlaylistToService alone can return early when the service plays a different
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
          
          updateSeekBar();
          
          // If the current track is paused, blink the time label
          if ((audioService != null) && isPlayingCurrentPlaylist() &&
            (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            if (timeBlinker != null)
            {
              timeBlinker.start();
            }
          }
        }
      }
      // If this is the broadcast that the playlist has not been loaded
      else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When no saved playlist can be used, it is rebuilt by expanding, and the result arrives
        // later as PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      // If this is the broadcast that the playlist has been expanded
      else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // If the service is connected and has no playlist or the same playlist
        boolean refreshNeeded =
          ((audioService != null) &&
           ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSamePlaylist(playlist)));
        
        // Save playlist order mode
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayOrder playOrder = getShuffleMode();
          
        Playlist newPlaylist = 
            Audio211724_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;

          // Restore playback order mode
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;

          transferPlaylistToService(playlist);

          refreshList();
          
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          
          // If the change needs to be applied to the service
          if (refreshNeeded)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }
        
        // Remove the refresh progress animation
        stopRefreshProgress();
      }
      // If this is the broadcast that the playlist has been saved
      else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      // If this is the error broadcast
      else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211724.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Get the status code
        String statusString = 
          intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          PlaylistStatus status =
            PlaylistStatus.valueOf(statusString);
          switch (status)
          {
          case ERROR_EXPANDING:
            // Remove refresh action progress
            stopRefreshProgress();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  private void savePlaylistToDisk()
  {
    Intent save = 
        new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.Audio211724.PlaylistManager.action.SAVE",
          null, this, Audio211724_PlaylistManager.class);
    save.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.PlaylistManager.extra.FILENAME", "Audio211724_playlist.json");
    Audio211724_PlaylistManager.setCurrentPlaylist(playlist);
    startService(save);
  }

  @Override
  public void onSaveInstanceState(Bundle icicle)
  {
    super.onSaveInstanceState(icicle);

    // Save the item whose track info is being fetched
    if (pendingTrackInfoItem != null)
    {
      // Stored only when a fetch is pending; on restore, a missing key gives null and no pending
      // fetch.
      icicle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    // Kept across restarts so the same URL is compared again after the activity is recreated.
    icicle.putString("LastBad7Html", lastFailedStreamUrl);

    icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // If a popup window was open
    if (showingTrackInfo && (trackInfoView != null))
    {
      // Save the scroll position of the popup window
      View scrollView = 
        trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        // The scroll position is read only while the popup is showing; otherwise the key is left
        // out and onCreate restores 0.
        trackInfoScrollY = scrollView.getScrollY();
        icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    icicle.putString("TrackInfoTitle", trackInfoTitle);
    icicle.putString("TrackInfoAlbum", trackInfoAlbum);
    icicle.putString("TrackInfoArtist", trackInfoArtist);
    icicle.putString("TrackInfoYear", trackInfoYear);
    icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    icicle.putString("TrackInfoDescription", trackInfoDescription);

    icicle.putBoolean("StartProgressWhenActionReady", refreshProgressOn);
    icicle.putBoolean("NeedRefreshAction", needRefreshAction);
    icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);

    icicle.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // If this is a local playlist that is not being saved already
    if (playlistExpandable && !Audio211724_PlaylistManager.isSaving(this))
    {
      savePlaylistToDisk();
    }

    if (cacheStateTask != null)
    {
      // The cache task is cancelled here because it reads this activity's fields from its
      // background thread.
      cacheStateTask.cancel(true);
      cacheStateTask = null;
    }
    
    // Unbinding when bound or still binding; after this, audioService still refers to the service
    // until onDestroy sets it to null.
    if (serviceBound || serviceBinding)
    {
      // Unbind playback service
      unbindService(playbackConnection);
      
      // Service bound no longer
      serviceBound = false;
      serviceBinding = false;
    }
  
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    // These views are looked up again when next needed.
    titleView = null;
    seekBar = null;

    // Turn off any refresh progress
    stopRefreshProgress();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    
    // If there is a pending track info fetch task
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;
  }

  /** Helper that blinks the current time label. */
  private BlinkHelper timeBlinker = new BlinkHelper(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        // Each run flips the time label, which makes it blink while the track is paused.
        if (blinkVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  
  /** If <code>true</code>, the blinking text object is currently visible.*/
  private boolean blinkVisible = false;

  private final Handler handler = new Handler();

  /** Rotation value before the display has been read. */
  private static final int UNINITIALIZED_ORIENTATION = -1;
  /** Display rotation saved when the activity was created. */
  private int displayRotation = UNINITIALIZED_ORIENTATION;
  /** Task for asynchronously updating the cache states. */
  private CacheStateUpdateTask cacheStateTask;
  
  /** Task that brings the cache states of the playlist items up to date. */
  final class CacheStateUpdateTask extends AsyncTask
  {
    /** The calling activity. */
    Audio211724 activity;
    
    @Override
    protected Object doInBackground(Object[] params)
    {
      boolean changed = false;
      
      // Runs on a background thread and reads the activity's fields directly; playlist and
      // cacheService are copied to locals so that a field changing during the loop does not switch
      // objects part way.
      if ((activity.playlist != null) && 
          (activity.cacheService != null))
      {
        // When saving to external storage is turned off, every cached entry in the playlist is
        // cleared in the loops below.
        boolean saveToSDCard =
          CachePreferences.isEnabled();
        boolean autoCacheAll =
          CachePreferences.isAutoDownloadEnabled();
        
        final Playlist playlist = activity.playlist;
        final AudioCacheService cacheService = 
          activity.cacheService;
        
        AudioService activityAudioService = 
          activity.audioService;
        if (activityAudioService != null)
        {
          boolean isCurrentPlaylist = 
            playlist.isSamePlaylist(
                activityAudioService.getPlaylist());
          // For a playlist the service is not playing, an empty item is used, so no entry matches
          // it and any entry still marked PLAYING or STREAMING is reset to STOPPED.
          AudioItem current = isCurrentPlaylist ? 
            activityAudioService.getCurrentItem() :
            AudioItem.empty();
          // Loop through all items in the playlist
          int n = playlist.size();
          // The loop checks isCancelled on each item so that a cancel from onStop ends the scan
          // early.
          for (int i = 0; (i < n) && !isCancelled(); i++)
          {
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean currentItem = item.isSameTrack(current);
  
              // If the cache service has an entry for this item
              if (cacheService.contains(uri))
              {
                CacheItem cacheItem = 
                  cacheService.getItem(uri);
                
                // If the file exists in cache
                if (cacheItem.complete)
                {
                  // If the cache is not kept or the file is gone
                  if (!saveToSDCard ||    
                    (cacheService == null) ||
                    (uri == null) || (uri.length() == 0) ||
                    !new File(cacheService.getPath(uri)).exists())
                  {
                    // Kill the existing file and its status
                    cacheService.setComplete(uri, false);
                    changed = true;
                  }
                }

                CacheItem.CacheState itemCacheState =
                  cacheItem.state;
                
                // With auto caching on, queued entries are restarted, but never for live streams
                // or items that cannot be cached.
                if (autoCacheAll && 
                  (itemCacheState == CacheItem.CacheState.QUEUED))
                {
                  // Restart the download of a queued, cacheable item
                  if (item.isCacheable() && !item.trackType.isLiveStream())
                  {
                    cacheService.download(item.uri, false, false);
                  }
                }
                else if (((itemCacheState == CacheItem.CacheState.PLAYING) ||
                         (itemCacheState == CacheItem.CacheState.STREAMING)) &&
                         (!isCurrentPlaylist || !currentItem))
                {
                  // Item is no longer playing- reset it
                  cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The state of the current track is written after the reset step above, so the same
              // item is marked PLAYING, STREAMING or PAUSED again in the same pass.
              if (isCurrentPlaylist && currentItem)
              {
                // If current track playback has started
                if (activityAudioService.isPlaying())
                {
                  // If the current track is being streamed
                  if (activityAudioService.isStreaming())
                  {
                    cacheService.setState(uri, 
                      CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    cacheService.setState(uri, 
                      CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activityAudioService.isPaused())
                {
                  cacheService.setState(uri, 
                    CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Loop through all items in the playlist
          int n = playlist.size();
          for (int i = 0; (i < n) && !isCancelled(); i++)
          {
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
  
              // If the cache service has a cached entry for this item
              if (cacheService.contains(uri) && cacheService.getItem(uri).complete)
              {
                // If the cache is not kept or the file is gone
                if (!saveToSDCard ||    
                  (cacheService == null) ||
                  (uri == null) || (uri.length() == 0) ||
                  !new File(cacheService.getPath(uri)).exists())
                {
                  // Kill the existing file and its status
                  cacheService.setComplete(uri, false);
                  changed = true;
                }
              }
            }
          }
        }
      }
      
      // Any state change is reported so that onPostExecute redraws the list; it is not redrawn
      // when nothing changed.
      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Object result)
    {
      final Boolean changed = (Boolean)result;
      
      // If the thread didn't get interrupted
      if (!isCancelled())
      {
        if (changed && (activity.recyclerView != null))
        {
          RecyclerView.Adapter adapter =
            activity.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
    @Override
    protected void onCancelled()
    {
    }
  }
  
  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Receiver for ringtone service messages.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  
  /**
   * BroadcastReceiver for the status messages from the ringtone service.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Shows the track info dialog for the given item and stream metadata.
   */
  private void showTrackInfo(final AudioItem pendingItem,
      final TrackMetadata metadata)
  {
    // Both are cleared before the post, so a cancel from the progress dialog made after this point
    // finds no task and leaves the dialog to be removed by the posted code.
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    
    // If a handler is available (if Activity is still open)
    if (handler != null)
    {
      // Run next command on the main thread to perform UI updates
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // Discard progress indicator
          removeDialog(3);
          
          // Compared by reference against the empty metadata object; a non-empty result adds the
          // song title under the item title, separated by a blank line, plus the listener and
          // bitrate lines.
          if ((metadata != null) && (metadata != TrackMetadata.empty()))
          {
            String nl = System.getProperty("line.separator");
            String songTitle = metadata.getSongTitle();
            // If the song title is provided
            trackInfoTitle =
              (songTitle.length() > 0) ?
              pendingItem.title + nl + nl + songTitle :
              pendingItem.title;
            
            String shoutcastStatus =
              (metadata.streamStatus != 0) ?
                getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline);
            trackInfoShoutcast = shoutcastStatus + nl +
              getString(R.string.metadata_current_listeners, metadata.currentListeners,
                metadata.uniqueListeners) + nl +
              getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
              getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
              getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          else
          {
            trackInfoTitle = pendingItem.title;
            trackInfoShoutcast = "";
          }
    
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          
          trackInfoDescription = pendingItem.description;
    
          // Start the scroll position at the top of the description field
          trackInfoScrollY = 0;
    
          // Show the popup window frame
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    
    // If this is the Information popup
    if (id == 2)
    {
      LayoutInflater factory = LayoutInflater.from(this);
      trackInfoView =
          factory.inflate(R.layout.audio_track_info, null);
      
      AlertDialog.Builder alertDialogBuilder =
        new AlertDialog.Builder(this)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          });
      dialog = alertDialogBuilder.create();
    }
    else if (id == 3)
    {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          // If there is a pending track info fetch task
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            
            // Discard the item
            pendingTrackInfoItem = null;
            
            // Discard the progress dialog
            removeDialog(3);
          }
        }
      });
    }
    else
    {
      dialog = super.onCreateDialog(id);
    }
    
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    
    // If this is the Information popup
    if (id == 2)
    {
      if (showingTrackInfo && (trackInfoView != null))
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
          {
            titleText.setText(trackInfoTitle);
          }
          else
          {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            
            // Restore the saved scroll position
            final ScrollView scrollView = 
              (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so that it runs after the text has been laid out; scrolling
              // before layout would have no height to scroll into.
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    // If this is the progress dialog for fetching track info
    else if (id == 3)
    {
      // The pending item is read when the dialog is prepared, which starts the matching fetch.
      final AudioItem trackItem = pendingTrackInfoItem;
      if (trackItem != null)
      {
        // If this is a live stream, fetch the stream metadata
        if (trackItem.trackType.isLiveStream())
        {
          // The stream metadata is fetched only when the URL differs from lastFailedStreamUrl; a matching
          // URL shows the dialog at once with empty metadata.
          if (isDifferentFromLastFailedStreamUrl(trackItem.uri))
          {
            pendingTrackInfoItem = trackItem;
            DownloadListener listener =
              new DownloadListener()
              {
                @Override
                public void onMetadataLoaded(TrackMetadata metadata)
                {
                  showTrackInfo(trackItem, metadata);
                }

                @Override
                public void onLoadFailed(String url, int resultCode)
                {
                  // A page that is not a status line is not fetched again.
                  if ((resultCode == MetadataFetchTask.NO_STATUS_LINE) || (resultCode == MetadataFetchTask.BAD_STATUS_LINE))
                  {
                    lastFailedStreamUrl = url;
                  }
                }
              };
            MetadataFetchTask task = new MetadataFetchTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{trackItem.uri});
          }
          else
          {
            // showTrackInfo posts to the handler, so the dialog change runs after onPrepareDialog
            // returns.
            showTrackInfo(trackItem, TrackMetadata.empty());
          }
        }
        else
        {
          pendingTrackInfoItem = trackItem;
          TrackInfoCallback listener =
            new TrackInfoCallback()
            {
              @Override
              public void onTrackInfoLoaded(final TrackInfo metadata)
              {
                // Called when the fetch finishes; the dialog changes are posted to the handler so
                // that they run on the main thread.
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      // Discard progress indicator
                      removeDialog(3);
                      
                      String songTitle = (metadata != null) ? metadata.title : null;
                      trackInfoTitle =
                        ((songTitle != null) && (songTitle.length() > 0)) ?
                        songTitle :
                        trackItem.title;
                      // When metadata is null, artist, album and year become empty strings, which
                      // hides their rows when the popup is prepared.
                      trackInfoArtist = (metadata != null) ? metadata.artist : "";
                      trackInfoAlbum = (metadata != null) ? metadata.album : "";
                      trackInfoYear = (metadata != null) ? metadata.year : "";
                      trackInfoShoutcast = "";
                      trackInfoDescription = trackItem.description;
                      trackInfoScrollY = 0;
                      
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            };
          // If the track is packaged in the app assets
          if (trackItem.isAsset())
          {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try
            {
              String uri = trackItem.uri;
              String folder = playlist.folder;
              // Asset paths are relative to the playlist folder when it has one, for example a
              // folder "a" and URI "b.mp3" give "a/b.mp3".
              String path = ((folder != null) && !"".equals(folder)) ?
                folder + "/" + uri : uri;
              // openFd throws IOException when the asset is missing or compressed; the catch below
              // then shows the dialog without metadata.
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            }
            catch (IOException e)
            {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    // Show the info that is available without metadata
                    showTrackInfo(trackItem, null);
                  }
                });
              }
            }
          }
          else
          {
            FileMetadataTask task = new FileMetadataTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{trackItem.uri});
          }
        }
      }
      else if (handler != null)
      {
        // Nothing is pending, for example after a restore with no saved item, so the progress
        // dialog is only removed.
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            // Nothing to fetch- discard the progress indicator
            removeDialog(3);
          }
        });
      }
    }
  }

  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0))
    {
      // A single toast is reused so that a new message replaces the old one.
      if (toast == null)
      {
        toast =
          Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void playTrack(int index)
  {
    // Select the track in the playlist
    if (playlist != null)
    {
      // The playlist index is set even when no adapter exists and nothing is played.
      playlist.setCurrentIndex(index);
    }

    // Get the item to play
    PlaylistAdapter adapter =
      (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
    {
      // The item comes from the adapter, so the index must be a position in the list as displayed.
      item =
        (AudioItem) adapter.getItem(index);
    }
    
    // If there is a valid track selected
    if (item != null)
    {
      // If playback service is active
      if (audioService != null)
      {
        // Assign the current playlist to the background service
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        // Auto start is turned off before the play intent is sent; the track index extra selects
        // the track to play.
        audioService.setAutoPlay(false);
        
        Intent intent = new Intent(
          audioService.getPlayAction(), null,
          this, audioService.getClass());
        // Add the track to the selections
        intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.TRACK_INDEX", index);
        startService(intent);
        
        // Discard the title view so we know to repopulate it
        titleView = null;
        
        /* If the service is not bound, bind it so we can get updates to
         * the current position.
         */
        if (!serviceBound)
        {
          // Bind to the playback service
          serviceBinding = true;
          bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          // Revise the time display
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Defines callbacks for service binding, passed to bindService().
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // Get the service instance from the local binder
      audioService = (AudioService) ((LocalBinder)service).serviceReference.get();
      serviceBound = true;
      
      updateSeekBar();
      
      // A paused track starts the blinking of the time label as soon as the activity connects.
      if (audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (timeBlinker != null)
        {
          timeBlinker.start();
        }
      }

      /* If this activity has loaded a playlist, then replace whatever the service
       * might be carrying.
       */
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist =
          audioService.getPlaylist();

        // If the service has a playlist that is not empty
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // If the service playlist is the same as this object's playlist
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // If service doesn't have a playlist use this activity's
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setAutoPlay(false);
        }

        /* If the playlist was just loaded, start playing the first track.
         */
        if (pendingPlaylistLoad)
        {
          playTrack(0);
          
          // Remove the requirement
          pendingPlaylistLoad = false;
        }
      }

      // Report the current playback shuffle mode
      updateShuffleIcon(getShuffleMode());
      
      // Report the current playback repeat mode
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // serviceBinding is left unchanged, so onStart will not bind again until onStop clears both
      // flags.
      serviceBound = false;
    }
  };

  /** Receiver for playback service messages. */
  private AudioServiceReceiver audioServiceReceiver;
  
  private void updateShuffleIcon(Playlist.PlayOrder mode)
  {
    ImageButton btn = 
        (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null)
    {
      switch (mode)
      {
      case SEQUENTIAL:
        btn.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        btn.setColorFilter(
            inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
        
      case SHUFFLE:
        btn.setColorFilter(
            activeColor, PorterDuff.Mode.SRC_IN);
        break;
        
      default:
        btn.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        btn.setColorFilter(
            inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      switch (mode)
      {
      case OFF:
        view.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(
            inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
        
      case ONE_TRACK:
        view.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        view.setColorFilter(
            activeColor, PorterDuff.Mode.SRC_IN);
        break;
        
      case ALL_TRACKS:
        view.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        // This color filter is replaced by the one set next.
        view.setColorFilter(
            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        view.setColorFilter(
            activeColor, PorterDuff.Mode.SRC_IN);
        break;
        
      default:
        view.setImageDrawable(
            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(
            inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * BroadcastReceiver to handle the status messages from the caching service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * BroadcastReceiver to handle the status messages from the playback
   * service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // If this callback applies to the playlist that is playing
      if (isPlayingCurrentPlaylist())
      {
        // If the playback state has changed
        if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.STATE_CHANGED".equals(action))
        {
          // Get new state and apply
          String state = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.STATE");
          // valueOf throws NullPointerException when the state extra is missing and
          // IllegalArgumentException for an unknown name.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          switch (playbackState)
          {
          case Preparing:
            // Set the text to show that something is going on
            if (audioService != null)
            {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            
            // Show the Pause button
            updatePlayPauseButtons(true);

            // Turn off the blinking of the time label
            if ((timeBlinker != null) && (currentTimeView != null))
            {
              timeBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            
            // Reset position in seekbar
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // Reset position in seekbar
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

            // Show the Play button
            updatePlayPauseButtons(false);

            // Turn off the blinking of the time label
            if ((timeBlinker != null) && (currentTimeView != null))
            {
              timeBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            
            // If the blank title is not already showing
            if ((statusText != null) &&
                !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          case Paused:
            // Show the Play button
            updatePlayPauseButtons(false);

            // Blink the time label
            if (timeBlinker != null)
            {
              timeBlinker.start();
            }
            break;
          case Playing:
            updateSeekBar();

            // Show the Pause button
            updatePlayPauseButtons(true);

            // Turn off the blinking of the time label
            if ((timeBlinker != null) && (currentTimeView != null))
            {
              timeBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          default:
            break;
          }
          
          // The list is redrawn on every state change so that each row can show the current
          // playback state.
          RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        // If the current position has changed
        else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            // Get the position in the media
            int position =
              intent.getIntExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        // If the now playing text has changed
        else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String title;
          title = intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.NOW_PLAYING_TEXT");
          if ((title == null) || (title.length() == 0))
          {
            title = getString(R.string.no_track);
          }
          // If the playback service says we're stopped
          else if (audioService != null)
          {
            AudioService.PlaybackState state =
              audioService.getState();
            // A new title arriving while stopped is blanked, unless the no track text is what is
            // showing.
            if ((state == AudioService.PlaybackState.Stopped) &&
              // If a title is already displayed
              (statusText != null) &&
              // It's not the no track text
              !statusText.equals(getString(R.string.no_track)))
            {
              // Blank the title while stopped
              title = "";
            }
          }
          setTrackTitle(title);
        }
        // If the track has changed
        else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        // If there was an error
        else if ("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast.ERROR".equals(action))
        {
          // Get the error message- it will be useable directly
          String errorMessage = 
            intent.getStringExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.ERROR_MESSAGE");
          if (errorMessage != null)
          {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Defines callbacks for cache service binding, passed to
   * bindService().
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // Get the service instance from the local binder
      cacheService = (AudioCacheService) ((LocalBinder)service).serviceReference.get();
      cacheBound = true;

      // Initialize cache with data from last run
      String cacheFile = "Audio211724_cache.dat";
      cacheService.loadCache(cacheFile);
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      // The cache loader is dropped with the connection.
      cacheSyncer = null;
    }
  };
  
  /**
   * Sets the total time text.
   */
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = 
        (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }
  
  /**
   * Sets the current time text.
   */
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = 
        (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  /**
   * Cache manager.
   */
  private CacheLoader cacheSyncer;
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Sets all button colors from the given color, or from the toolbar theme
   * when the color is -1.
   */
  private void applyToolbarTheme(int themeHeadingColor)
  {
    // If color for active actions was not provided by caller
    if (themeHeadingColor == -1)
    {
      int toolbarThemeId =
        ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      // When the theme has no toolbar theme, activeColor keeps its current value.
      if (toolbarThemeId != 0)
      {
        activeColor =
          ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
      }
    }
    else
    {
      activeColor = themeHeadingColor;
    }
    
    // The inactive color starts as the active one and is derived from it only when a toolbar theme
    // exists.
    inactiveColor = activeColor;
    int themeTextId =
      ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeTextId != 0)
    {
      inactiveColor =
        ThemeUtils.getInactiveColor(
          ThemeUtils.getThemedContext(this, themeTextId), activeColor);
    }
    
    ImageView imageView;
    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, 
        PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, 
        PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, 
        PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, 
        PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, 
        PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, 
        PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Click handler for the playback buttons.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int viewId = view.getId();
      if (viewId == R.id.play)
      {
        // If the playback service is connected
        if (audioService != null)
        {
          // Assign the current playlist to the background service
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          // Start the service
          Intent intent = new Intent(
            audioService.getPlayAction(), null,
            this, audioService.getClass());
          
          // Add the track to the selections
          int trackIndex = 0;
          // The current index is sent as the track, and 0 when there is no playlist.
          if (playlist != null)
          {
            trackIndex = playlist.getCurrentIndex();
          }
          intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.PLAYER_TYPE", 0);
          startService(intent);
          
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause)
      {
        // If the playback service is connected
        if (audioService != null)
        {
          Intent intent =
            new Intent(audioService.getPauseAction(), 
              null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.stop)
      {
        // If the playback service is connected
        if (audioService != null)
        {
          // Stop playback
          Intent intent =
            new Intent(audioService.getStopAction(), 
              null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.prev)
      {
        // If this activity is controlling the Playback Service
        if (isPlayingCurrentPlaylist())
        {
          // Navigate a track back in playlist
          Intent intent =
            new Intent(audioService.getPreviousAction(), 
              null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          // Reset the view so it will repaint
          RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 
            Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next)
      {
        // If this activity is controlling the Playback Service
        if (isPlayingCurrentPlaylist())
        {
          // Navigate a track forward in playlist
          Intent intent =
            new Intent(audioService.getNextAction(), 
              null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          // Reset the view so it will repaint
          RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 
            Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        Playlist.PlayOrder shuffleMode = getShuffleMode();
        
        // Toggle between on and off
        if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL)
        {
          setShuffleMode(Playlist.PlayOrder.SHUFFLE, 
            getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, 
            getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        
        // Toggle between playing all, current or off
        switch (repeatMode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
              getString(R.string.repeating_current_song));
            break;
            
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
              getString(R.string.repeating_all_songs));
            break;
            
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, 
              getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean result;
    
    final int itemId = item.getItemId();
    // The item ID holds the track position and the group ID holds the action; ID -1 goes to the
    // superclass.
    if (itemId != -1)
    {
      result = true;
      
      final int group = item.getGroupId();
      AudioItem track;
      switch (group)
      {
        // Ringtone
        case 1:
          // If access is enabled
          if (ringtoneMenuEnabled)
          {
            // Without the right to write settings, the user is first sent to the system screen;
            // the save permission is checked after they return.
            if (canWriteSettings())
            {
              requestSavePermission(WRITE_RINGTONE_PERMISSION_REQ_CODE, itemId);
            }
            else
            {
              requestWriteSettingsPermission(WRITE_RINGTONE_PERMISSION_REQ_CODE, itemId);
            }
          }
          break;
          
        // Notification sound
        case 2:
          // If access is enabled
          if (notificationMenuEnabled)
          {
            if (canWriteSettings())
            {
              requestSavePermission(WRITE_NOTIFICATION_PERMISSION_REQ_CODE, itemId);
            }
            else
            {
              requestWriteSettingsPermission(WRITE_NOTIFICATION_PERMISSION_REQ_CODE, itemId);
            }
          }
          break;
          
        // Alarm sound
        case 3:
          // If access is enabled
          if (alarmMenuEnabled)
          {
            if (canWriteSettings())
            {
              requestSavePermission(WRITE_ALARM_PERMISSION_REQ_CODE, itemId);
            }
            else
            {
              requestWriteSettingsPermission(WRITE_ALARM_PERMISSION_REQ_CODE, itemId);
            }
          }
          break;

        // Share
        case 4:
          if (shareMenuEnabled)
          {
            Intent share;
            if (playlist != null)
            {
              track = playlist.getItem(itemId);
              if (track != null)
              {
                String nowPlaying = buildNowPlayingText(track);
                // An empty text falls back to the app name.
                if (nowPlaying.length() == 0)
                {
                  nowPlaying = getString(R.string.listening_to,
                    AppInfo.getAppName(this, themeColor));
                }
                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              }
              else
              {
                Toast.makeText(this, 
                  R.string.error_could_not_get_selected_item, 
                  Toast.LENGTH_LONG).show();
                share = null;
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, 
                Toast.LENGTH_LONG).show();
              share = null;
            }
            if (share != null)
            {
              startActivity(share);
            }
          }
          break;
          
        // Track info
        case 6:
          if (playlist != null)
          {
            track = playlist.getItem(itemId);
            if (track != null)
            {
              // The result of this call is not used here.
              track.trackType.isLiveStream();
              pendingTrackInfoItem = track;
              
              // Show progress indicator
              showDialog(3);
            }
          }
          break;
          
        // Cache and play
        case 11:
          if (playlist != null)
          {
            track = playlist.getItem(itemId);
            // If this item is cacheable and not a live stream
            if ((track != null) && track.isCacheable() && !track.trackType.isLiveStream())
            {
              // If the cache service has started
              if (cacheService != null)
              {
                // Add item to cache service queue
                cacheService.download(track.uri, false, true);
              }
              else
              {
                // Start the cache service with this cache request
                Intent serviceIntent = 
                  new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.action.DOWNLOAD", 
                    null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra(
                  "com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI", track.uri);
                serviceIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.AUTOPLAY", true);
                startService(serviceIntent);
              }
              
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
          
        // Cache in background
        case 12:
          if (playlist != null)
          {
            track = playlist.getItem(itemId);
            // If this item is cacheable and not a live stream
            if ((track != null) && track.isCacheable() && !track.trackType.isLiveStream())
            {
              // If the cache service has started
              if (cacheService != null)
              {
                // Add item to cache service queue
                cacheService.download(track.uri, false, false);
              }
              else
              {
                // Start the cache service with this cache request
                Intent serviceIntent = 
                  new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.action.DOWNLOAD", 
                    null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra(
                  "com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI", track.uri);
                serviceIntent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.AUTOPLAY", false);
                startService(serviceIntent);
              }
            }
          }
          break;
          
        // Cancel caching
        case 13:
          if ((playlist != null) && (cacheService != null))
          {
            track = playlist.getItem(itemId);
            if (track != null)
            {
              // Cancel cache request
              cacheService.cancelDownload(track.uri);
            }
          }
          break;
          
        // Pause
        case 16:
          if ((audioService != null) &&
              (playlist != null))
          {
            // If the selected track is currently playing
            boolean currentTrack =
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemId);
            // Pause, stop and restart act only on the track the service is playing from this
            // playlist.
            if (currentTrack)
            {
              audioService.playerType = 0;
              audioService.setAutoPlay(false);

              // Pause playback
              Intent intent =
                new Intent(audioService.getPauseAction(), 
                  null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
          
        // Stop
        case 17:
          if ((audioService != null) &&
              (playlist != null))
          {
            // If the selected track is currently playing
            boolean currentTrack =
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemId);
            if (currentTrack)
            {
              audioService.playerType = 0;
              audioService.setAutoPlay(false);

              // Stop playback
              Intent intent =
                new Intent(audioService.getStopAction(), 
                  null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
          
        // Restart
        case 18:
          if ((audioService != null) &&
              (playlist != null))
          {
            boolean cacheCleared = false;
            
            // If the selected track is currently playing
            boolean currentTrack =
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemId);
            if (currentTrack)
            {
              audioService.playerType = 0;
              audioService.setAutoPlay(false);

              // Restart playback from the start
              audioService.seekTo(0);
              
              if (cacheService != null)
              {
                // Reset cache progress for this track
                cacheService.setProgress(playlist.uriAt(itemId), 0);
                cacheCleared = true;
              }
            }
            else if (cacheService != null)
            {
              // Reset cache progress for this track
              cacheService.setProgress(playlist.uriAt(itemId), 0);
              cacheCleared = true;
            }

            // If track cache was reset, update the list
            if (cacheCleared)
            {
              RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
          
        // Play
        case 14:
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        // Stream
        case 15:
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        // Delete from cache
        case 19:
          if (playlist != null)
          {
            track = playlist.getItem(itemId);
            if (track != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteCached(track.uri);
              }
              else
              {
                // Start the cache service with this delete request
                Intent serviceIntent = 
                  new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.AudioCache.action.DELETE", 
                    null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra(
                  "com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI", track.uri);
                startService(serviceIntent);
              }
            }
          }
          break;

        default:
          result = super.onContextItemSelected(item);
          break;
      }
    }
    else
    {
      result = super.onContextItemSelected(item);
    }
    
    return result;
  }

  /**
   * Fills the context menu for the track in the given position.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && 
      playlist.isValidIndex(position))
    {
      // Get selected item
      AudioItem item = 
        playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        
        // Group numbers here must match the cases in onContextItemSelected, and the item ID is the
        // track position.
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      // If access is enabled
      if (ringtoneMenuEnabled && hasTelephony())
      {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled)
      {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled)
      {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled)
      {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }
  @Override
  public void onTrackClick(int position)
  {
    // Negative positions are ignored.
    if (position >= 0)
    {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }  

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio211724_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  private String buildNowPlayingText(AudioItem item)
  {
    String nowPlaying = "";

    if (item != null)
    {
      // Builds text such as "Title (Artist, Album, 2001)" with the URI added for a remote item; an
      // item without a title uses its URI, and a non-empty result is formatted with listening_to.
      nowPlaying = item.title;
      // If the title has any length
      if ((nowPlaying != null) && (nowPlaying.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        
        if (hasArtist || hasAlbum || hasYear)
        {
          // Append metadata if it's provided
          nowPlaying += " (";
          if (hasArtist)
          {
            nowPlaying += artist;
            if (hasAlbum)
            {
              nowPlaying += ", " + album;
            }
            if (hasYear)
            {
              nowPlaying += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            nowPlaying += album;
            if (hasYear)
            {
              nowPlaying += ", " + year;
            }
          }
          else if (hasYear)
          {
            nowPlaying += year;
          }
          nowPlaying += ")";
        }
        
        // Append the URI of a remote item
        if (item.hasShareableUrl())
        {
          if (nowPlaying.length() > 0)
          {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      }
      else
      {
        nowPlaying = item.uri;
        if ((nowPlaying == null) || (nowPlaying.length() == 0))
        {
          nowPlaying = "";
        }
      }
    }
    else
    {
      nowPlaying = "";
    }
    
    // An empty or null item gives an empty result, so the share text falls back to the app name.
    return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
  }
  private void setTrackTitle(String status)
  {
    statusText = status;
    // Get the view if not already ready
    if (titleView == null)
    {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    // Save the updated text to the screen if we got the view
    if (titleView != null)
    {
      titleView.setText(status);
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if(requestCode == WRITE_SETTINGS_PERMISSION_REQ_CODE)
    {
      // Continue the request once settings may be written
      if(canWriteSettings())
      {
        // If the request was being processed
        if((pendingRequestCode != -1) && (pendingTrackIndex != -1))
        {
          // Continue the permission check process
          requestSavePermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        // Reset pending items
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  private void setAsSound(int trackIndex, int soundIntentType)
  {
    String storageState = Environment.getExternalStorageState();
    // Without mounted external storage, no sound can be set.
    if (Environment.MEDIA_MOUNTED.equals(storageState))
    {
      if (playlist != null)
      {
        AudioItem item = null;
        
        // If the index is valid
        if (playlist.isValidIndex(trackIndex))
        {
          item = playlist.getItem(trackIndex);
        }
        
        // If this is a valid audio object
        if (item != null)
        {
          // If this is a live stream
          if (item.trackType.isLiveStream())
          {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_live_stream, 
                    getSoundTypeName(soundIntentType)), 
                Toast.LENGTH_LONG).show();
          }
          // If telephony is not present
          else if (!hasTelephony() && (soundIntentType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, 
                R.string.unable_to_set_ringtone_on_wifi, 
                Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent =
              new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.RINGTONE_TYPE", soundIntentType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, 
            R.string.error_could_not_get_selected_item, 
            Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 
          Toast.LENGTH_LONG).show();
      }
    }
    // If no external storage exists
    else
    {
      Toast.makeText(this, 
          getString(R.string.unable_to_set_no_external_storage, 
              getSoundTypeName(soundIntentType)), 
          Toast.LENGTH_LONG).show();
    }
  }
  private String getSoundTypeName(int soundIntentType)
  {
    String typeStr;
    switch (soundIntentType)
    {
    case RingtoneManager.TYPE_RINGTONE:
      typeStr = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      typeStr = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      typeStr = getString(R.string.alarm_sound);
      break;
    default:
      // Only the three RingtoneManager types used in this class are accepted.
      throw new IllegalArgumentException("Invalid type: " + soundIntentType);
    }
    return typeStr;
  }

  private void updateSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      boolean playingCurrentPlaylist = 
        (audioService != null) && isPlayingCurrentPlaylist();
      // If playback service is active and this activity is responsible for it
      if (playingCurrentPlaylist)
      {
        seekBar.setEnabled(true);
        // Duration and position are read only after the service reports prepared; before that the
        // bar stays at 0.
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          // A position of -1 means the service has none; the bar and label then show 0 and "0:00".
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else
          {
            setTotalTimeText("0:00");
          }

          // Update the seekbar every second if the player is playing
          if (audioService.isPlaying())
          {
            // This schedules progressUpdater, which keeps posting itself every 1000 ms while the
            // service is playing and stops when playback stops.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // A new listener is set on each update; it seeks only when this activity's playlist is the
        // one playing, but it updates the time label for any move by the user.
        seekBar
        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar skbar, int progress, boolean fromUser)
          {
            // If this is a user change
            if (fromUser && (audioService != null))
            {
              // If this activity is controlling the service
              if (isPlayingCurrentPlaylist())
              {
                // Step to the selected position
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar bar){}
          @Override
          public void onStopTrackingTouch(SeekBar bar){}
        });

        // Show either the Play or Pause button
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }
  private void updatePlayPauseButtons(boolean playing)
  {
    // Show the Pause button only if our playlist is playing
    playing = playing && isPlayingCurrentPlaylist();
    
    // Show either the Play or Pause button
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (playing)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (playing)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        // If the seeker is visible
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            // The bar receives -1 here when the service has no position, while the label shows
            // "0:00".
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // If the playback state is running
          if (audioService.isPlaying())
          {
            // Rescheduled only while playing, so the loop ends by itself on pause or stop.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  
  private boolean isDifferentFromLastFailedStreamUrl(String url)
  {
    boolean differentItem = false;
    
    if (url != null)
    {
      // A null URL counts as not different, so no fetch starts for it.
      differentItem = !url.equals(lastFailedStreamUrl);
    }
    
    return differentItem;
  }
}
