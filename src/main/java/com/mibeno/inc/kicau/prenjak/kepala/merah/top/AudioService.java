package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays a Playlist with the platform MediaPlayer. The screens bind to it, hand it their list,
 * command it with the actions below through startService and follow it through broadcasts; the
 * shared list's current index and playbackState are set before each broadcast, as the rows are
 * drawn from them.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** Sent as PLAYER_TYPE with each state change. */
	public int playerType;

	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * Every change goes through setState, which mirrors the value into the list's playbackState
	 * and broadcasts it.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Used only when a list arrives while no track is loaded.
	 */
	private boolean autoPlay;

	public String getPlayAction() {
		return "com.mibeno.inc.kicau.prenjak.kepala.merah.top.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mibeno.inc.kicau.prenjak.kepala.merah.top.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mibeno.inc.kicau.prenjak.kepala.merah.top.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "com.mibeno.inc.kicau.prenjak.kepala.merah.top.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.mibeno.inc.kicau.prenjak.kepala.merah.top.audio.action.NEXT";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The binder holds the service weakly, so clients must check its reference for null.
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent.getIntExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			// A pause while Preparing or Paused is ignored; the player has not been started or is
			// already paused.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				// With no current track previous() picks the first; from the first track without
				// ALL_TRACKS it stays put, so the same track starts over.
				playlist.previous();
				startTrack();
			}
		} else if (getNextAction().equals(action)) {
			advance(Playlist.AdvanceReason.MANUAL);
		}
		// Not restarted after the process is killed; the screens command it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays item index of the list (-1: its current track; the first when that is not valid). A
	 * paused or loading track that is asked for again resumes instead of starting over.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			// -1 asks for the current track; with none current the index stays -1 and the next
			// check turns it into 0.
			index = playlist.getCurrentIndex();
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			playlist.setCurrentIndex(index);
			// The same track that is Playing or Preparing is left alone; only a Paused one is
			// resumed.
			if (!item.isSameTrack(currentItem)) {
				startTrack();
			} else if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
		}
	}

	private void advance(Playlist.AdvanceReason reason) {
		if (playlist != null && playlist.advance(reason)) {
			startTrack();
		} else {
			// No list, or the end of the list without ALL_TRACKS, stops and so ends the service
			// once it is unbound.
			stop();
		}
	}

	/** Loads the list's current track and prepares it; onPrepared starts it. */
	private void startTrack() {
		// Null when the list has no current track.
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			stop();
			return;
		}
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			// setDataSource is only allowed in the idle state, which reset() returns an already
			// used player to.
			player.reset();
		}
		// State and the list's playbackState are set before the broadcasts below, so receivers
		// redrawing rows already see the new track as Preparing.
		state = PlaybackState.Preparing;
		playlist.playbackState = state;
		Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(text);
		sendBroadcast(broadcast("TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// The asset path is folder/uri, or uri alone when the folder is empty; for example
				// folder "x" and uri "a.mp3" give "x/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
				// The descriptor can cover the whole package file, so the offset and length are
				// needed to mark out the asset inside it.
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer keeps its own copy of the descriptor, so this one can be closed once
				// setDataSource returns.
				fd.close();
			} else {
				// A local path, a remote file or a live stream: the player opens the address itself.
				player.setDataSource(currentItem.uri);
			}
			// Preparing asynchronously keeps network loading off the main thread; onPrepared or
			// onError follows.
			player.prepareAsync();
		} catch (Exception e) {
			// Any failure here, such as a missing asset or a bad address, stops playback and
			// broadcasts ERROR.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		advance(Playlist.AdvanceReason.END_OF_TRACK);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards and skip to the next track.
		return true;
	}

	/** Stops and reports that the current track could not be played. */
	private void fail() {
		// The title is taken before stop() clears currentItem.
		String title = currentItem != null ? currentItem.title : "";
		stop();
		Intent intent = broadcast("ERROR");
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
		sendBroadcast(intent);
	}

	/** Unloads the track; once no screen is bound the service then ends. */
	private void stop() {
		if (player != null) {
			player.reset();
		}
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.STATE", newState.name());
		intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.PLAYER_TYPE", playerType);
		sendBroadcast(intent);
	}

	private Intent broadcast(String name) {
		Intent intent = new Intent("com.mibeno.inc.kicau.prenjak.kepala.merah.top.broadcast." + name);
		// setPackage keeps these broadcasts inside this app.
		intent.setPackage(getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Takes the list to play from. Given the same list again (by id) it carries on with the track
	 * it plays; another list stops that track first.
	 */
	public void setPlaylist(Playlist list) {
		// The same list by id keeps the track going; a null or different list unloads it.
		if (currentItem != null && (list == null || !list.isSamePlaylist(playlist))) {
			stop();
		}
		playlist = list;
		if (list != null) {
			// The new list takes over the service's state, so its rows are drawn correctly
			// straight away.
			list.playbackState = state;
			// play(-1) starts the list's current track, or the first when none is current.
			if (autoPlay && currentItem == null) {
				play(-1);
			}
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the track comes from the network. */
	public boolean isStreaming() {
		return currentItem != null && (currentItem.trackType == AudioItem.TrackType.URL || currentItem.trackType.isLiveStream());
	}

	/** True while the duration and position are known. */
	public boolean isPrepared() {
		// Only a prepared player may be asked for duration or position; Preparing and Stopped give
		// -1.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms) {
		if (isPrepared()) {
			// Receivers are told the requested position; the seek itself completes asynchronously.
			player.seekTo(ms);
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra("com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.SEEK_POSITION", ms);
			sendBroadcast(intent);
		}
	}

	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			// With no list the mode is not stored anywhere.
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlayOrder getPlayOrder() {
		return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}
}
