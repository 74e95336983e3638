package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the start: under Robolectric a bindService reaches the one
 * AudioService instance made here, every started service intent reaches a real instance of its
 * service, and the media player knows the bundled sounds (they last {@link #TRACK_MS} ms).
 */
final class AppHost {

	/**
	 * The tests lean on this length: 3000 ms shows as "0:03", and advancing 3500 ms runs past a
	 * track's end.
	 */
	static final int TRACK_MS = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private final Map<Service, Integer> lastStartIds = new HashMap<Service, Integer>();
	/**
	 * Keyed by identity: the very same Intent object met twice is delivered once, while two
	 * separate but equal intents each count as a start.
	 */
	private final Map<Intent, Boolean> delivered = new IdentityHashMap<Intent, Boolean>();
	/**
	 * One counter for every service, so each service sees rising start ids, which is all a
	 * stopSelf(id) comparison needs.
	 */
	private int startId;

	AppHost() {
		registerMedia();
		audioService = service(AudioService.class);
		// Every bind gets the binder of this one instance, so screens and tests share its state.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent(app, AudioService.class)));
	}

	/** Every data source plays for TRACK_MS ms, ready at once. */
	static void registerMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
			}
		});
	}

	/**
	 * Gives a bundled sound tags for MediaMetadataRetriever. All assets lie in one package file,
	 * so a descriptor of one is known by its start offset.
	 */
	void registerTags(String assetPath, String title, String artist, String album, String year) throws IOException {
		// The transform is global and must be in place before toDataSource, so the key built here
		// matches the one built when the app sets the same asset as a data source.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fileDescriptor, long offset) {
				return "asset@" + offset;
			}
		});
		AssetFileDescriptor file = app.getAssets().openFd(assetPath);
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		// The source keeps only the name made from the offset, so the descriptor can be closed
		// now.
		file.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** Long-presses a row and picks the item of the given group from the context menu it opens. */
	void pickFromRowMenu(Activity screen, int row, int group) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The row must be laid out, or there is no holder to press.
		assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
		// The context menu shows as an AlertDialog whose list items are MenuItems; picking by
		// group keeps this independent of item order.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getGroupId() == group) {
				shadowOf(menu).clickOnItem(i);
				// Lets the pick's started services and posted work run before the caller looks.
				pump();
				return;
			}
		}
		// Reached only when no item of the menu has the group.
		fail("no item of group " + group);
	}

	/** The running instance of a service, created (onCreate) when there is none. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		T service = (T) services.get(serviceClass);
		if (service == null) {
			// create() runs onCreate only; onStartCommand comes from deliver.
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return service;
	}

	/** Creates, starts and resumes a screen, then lets it bind and settle. */
	<T extends Activity> ActivityController<T> start(Class<T> activityClass) {
		// setup() creates, starts and resumes the screen and makes it visible; the pump then lets
		// the bind and what it posts complete.
		ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
		pump();
		return controller;
	}

	/**
	 * Runs what is due on the main looper and hands each started intent to its service, until
	 * nothing is left. The START intent is only ever bound, and a play intent that is started and
	 * then bound is one start.
	 */
	void pump() {
		boolean more = true;
		while (more) {
			// Idling can start services, and a delivery can post more work, so passes repeat until
			// one delivers nothing.
			shadowOf(Looper.getMainLooper()).idle();
			more = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// put returns the old value, so non-null means this exact intent was handled
				// already; intents with no component are never delivered.
				if (delivered.put(intent, Boolean.TRUE) != null || intent.getComponent() == null
						|| "com.mibeno.inc.kicau.prenjak.kepala.merah.top.audio.action.START".equals(intent.getAction())) {
					continue;
				}
				deliver(intent);
				more = true;
			}
		}
	}

	private void deliver(Intent intent) {
		try {
			Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = services.get(serviceClass);
			// A service that stopped itself after its last start is gone, as on a device; the next
			// start makes a new one.
			if (service != null && service != audioService && shadowOf(service).isStoppedBySelf()
					&& shadowOf(service).getStopSelfId() == lastStartIds.get(service).intValue()) {
				service.onDestroy();
				services.remove(serviceClass);
			}
			service = service(serviceClass);
			lastStartIds.put(service, ++startId);
			service.onStartCommand(intent, 0, startId);
		} catch (ClassNotFoundException e) {
			// A component naming no loadable class fails the test.
			throw new AssertionError(e);
		}
	}

	/** Pumps and advances the clock by ms milliseconds (media playback, blinking, delays). */
	void advance(long ms) {
		pump();
		// idleFor runs the main looper's tasks that fall due within ms, in time order; pumping on
		// both sides delivers the starts this causes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		pump();
	}

	/** Pumps until the condition holds, for work done on other threads; fails after 10 s. */
	void waitUntil(Callable<Boolean> condition) {
		// Wall-clock time, not the looper's, because the awaited work runs on real threads.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				pump();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting");
				}
				// Gives those threads time between pumps.
				Thread.sleep(10);
			}
		} catch (Exception e) {
			// fail throws an Error, which passes through unwrapped; only exceptions from the
			// condition or the sleep are wrapped here.
			throw new AssertionError(e);
		}
	}
}
