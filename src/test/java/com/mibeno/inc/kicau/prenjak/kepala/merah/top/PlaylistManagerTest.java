/*
 * Tests the four playlist manager services, the Audio2117NN_PlaylistManager classes for each NN in
 * MANAGERS, and one screen that drives its own manager. Each manager's current playlist is static
 * and reached by reflection, so a test seeds it with setCurrent before sending a request and reads
 * it back with current afterwards. The receiver registered in listen collects every manager
 * broadcast into received; send clears that list, starts the request, and waits until the expected
 * number of broadcasts has arrived. The loops run the same steps on each manager in turn.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The four playlist managers, each sent its own intents, and a screen driving its manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String P = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.";
	private static final String EXTRA = P + "PlaylistManager.extra.";
	/**
	 * Each suffix forms a manager's class name and its action and broadcast prefix, for example
	 * "Audio211722".
	 */
	private static final String[] MANAGERS = {"18", "19", "22", "24"};

	private AppHost host;
	private LocalServer server;
	private final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void listen() {
		host = new AppHost();
		IntentFilter filter = new IntentFilter();
		for (String nn : MANAGERS) {
			// The five broadcasts a manager can send, registered for each of the four managers.
			for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(P + "Audio2117" + nn + ".PlaylistManager.broadcast." + broadcast);
			}
		}
		// An intent matches only if the filter holds all of its categories, so this lets in
		// broadcasts that carry CATEGORY_DEFAULT, such as the one the screen test sends.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Loads the class by name so that one loop covers all four managers.
	 */
	private static Class<? extends Service> manager(String nn) throws ClassNotFoundException {
		return Class.forName(P + "Audio2117" + nn + "_PlaylistManager").asSubclass(Service.class);
	}

	private static void setCurrent(String nn, Playlist playlist) throws Exception {
		Method method = manager(nn).getDeclaredMethod("setCurrentPlaylist", Playlist.class);
		method.setAccessible(true);
		// A null receiver, because the method is static.
		method.invoke(null, playlist);
	}

	private static Playlist current(String nn) throws Exception {
		Method method = manager(nn).getDeclaredMethod("getCurrentPlaylist");
		method.setAccessible(true);
		return (Playlist) method.invoke(null);
	}

	private Intent request(String nn, String action) throws Exception {
		return new Intent(P + "Audio2117" + nn + ".PlaylistManager.action." + action, null, host.app, manager(nn));
	}

	/** The resource id of a screen's array; the manager for 18 has no screen and uses 19's arrays. */
	private int array(String nn, String suffix) {
		String screen = "18".equals(nn) ? "19" : nn;
		return host.app.getResources().getIdentifier("Audio2117" + screen + "_track_" + suffix, "array", host.app.getPackageName());
	}

	/** The screen's bundled tracks, as the screen builds them. */
	private Playlist screenList(String nn) {
		// The same builder the screen uses; these lists hold three tracks.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		expander.playlistId = "Audio2117" + nn + "/playlist";
		return expander.fromResources(host.app, array(nn, "files"), array(nn, "titles"), array(nn, "descriptions"),
				array(nn, "types")).build();
	}

	/** Starts the request and returns the manager's broadcasts once there are count of them. */
	private List<Intent> send(Intent request, final int count) {
		// Cleared first, so broadcasts from earlier steps are not counted.
		received.clear();
		host.app.startService(request);
		return await(count);
	}

	private List<Intent> await(final int count) {
		host.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// At least count rather than exactly, so an extra broadcast still ends the wait;
				// waitUntil fails after 10 s.
				return received.size() >= count;
			}
		});
		// A copy, so a later clear does not change the list handed back.
		return new ArrayList<Intent>(received);
	}

	private static void assertBroadcast(String name, String status, Intent broadcast) {
		assertTrue(broadcast.getAction(), broadcast.getAction().endsWith(".broadcast." + name));
		// A success carries no STATUS extra, so null is expected.
		assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void savesAndLoadsAFreshFile() throws Exception {
		for (String nn : MANAGERS) {
			String file = "Audio2117" + nn + "_playlist.json";
			Playlist list = screenList(nn);
			setCurrent(nn, list);
			assertBroadcast("PLAYLIST_SAVED", null, send(request(nn, "SAVE").putExtra(EXTRA + "FILENAME", file), 1).get(0));
			// Clears the current list so that whatever LOAD sets must have come from the file.
			setCurrent(nn, null);
			assertBroadcast("PLAYLIST_LOADED", null, send(request(nn, "LOAD").putExtra(EXTRA + "FILENAME", file), 1).get(0));
			Playlist loaded = current(nn);
			assertTrue(loaded.isSamePlaylist(list));
			assertEquals(3, loaded.size());
			assertEquals(list.uriAt(2), loaded.uriAt(2));
		}
	}

	@Test
	public void reportsAMissingOrStaleFile() throws Exception {
		for (String nn : MANAGERS) {
			String file = "Audio2117" + nn + "_playlist.json";
			// The first LOAD in this test runs before any SAVE and must report NOT_FOUND.
			assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND",
					send(request(nn, "LOAD").putExtra(EXTRA + "FILENAME", file), 1).get(0));
			setCurrent(nn, screenList(nn));
			send(request(nn, "SAVE").putExtra(EXTRA + "FILENAME", file), 1);
			// Waits 5 ms, so the saved file is older than the 1 ms MAX_AGE_MILLISECS and the next
			// LOAD reports STALE.
			Thread.sleep(5);
			assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", send(request(nn, "LOAD").putExtra(EXTRA + "FILENAME", file)
					.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), 1).get(0));
		}
	}

	@Test
	public void expandsTheArraysAndSavesThem() throws Exception {
		for (String nn : MANAGERS) {
			String file = "Audio2117" + nn + "_playlist.json";
			Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(host.app);
			template.playlistId = "Audio2117" + nn + "/playlist";
			// A template with an id and no tracks; EXPAND fills it from the four arrays.
			setCurrent(nn, template.build());
			List<Intent> broadcasts = send(request(nn, "EXPAND")
					.putExtra(EXTRA + "FILES_RES_ID", array(nn, "files"))
					.putExtra(EXTRA + "TITLES_RES_ID", array(nn, "titles"))
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(nn, "descriptions"))
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(nn, "types"))
					.putExtra(EXTRA + "FILENAME", file)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), 2);
			// SAVE_AFTER_EXPANDING yields two broadcasts in order, expanded and then saved, so
			// send waits for two.
			assertBroadcast("PLAYLIST_EXPANDED", null, broadcasts.get(0));
			assertEquals(template.playlistId, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertBroadcast("PLAYLIST_SAVED", null, broadcasts.get(1));
			assertEquals(3, current(nn).size());
			assertTrue(host.app.getFileStreamPath(file).exists());
		}
	}

	@Test
	public void refusesASaveWithoutAFileName() throws Exception {
		for (String nn : MANAGERS) {
			setCurrent(nn, screenList(nn));
			// A SAVE with no FILENAME extra is refused with ERROR_SAVING.
			assertBroadcast("ERROR", "ERROR_SAVING", send(request(nn, "SAVE"), 1).get(0));
		}
	}

	/** Robolectric does not end a service that stops itself, so the load queued behind CANCEL runs. */
	@Test
	public void cancelStopsTheWorkStillQueued() throws Exception {
		for (String nn : MANAGERS) {
			setCurrent(nn, null);
			// The start ids 1 and 2 queue CANCEL ahead of LOAD on one instance.
			Service service = host.service(manager(nn));
			received.clear();
			service.onStartCommand(request(nn, "CANCEL"), 0, 1);
			service.onStartCommand(request(nn, "LOAD").putExtra(EXTRA + "FILENAME", "Audio2117" + nn + "_playlist.json"), 0, 2);
			assertBroadcast("ERROR", "CANCELLED_LOADING", await(1).get(0));
			// The cancelled load left the current list as it was, null.
			assertNull(current(nn));
			// An expand behind the cancel reports the cancel alone; the save after it shows it is done.
			setCurrent(nn, screenList(nn));
			service.onStartCommand(request(nn, "EXPAND"), 0, 3);
			service.onStartCommand(request(nn, "SAVE"), 0, 4);
			// received was not cleared, so the cancelled load's broadcast is first, followed by
			// the expand's and the save's.
			List<Intent> broadcasts = await(3);
			assertBroadcast("ERROR", "CANCELLED_EXPANDING", broadcasts.get(1));
			// This SAVE also has no FILENAME, so its ERROR_SAVING shows the queue has run to the
			// end.
			assertBroadcast("ERROR", "ERROR_SAVING", broadcasts.get(2));
		}
	}

	@Test
	public void screenShowsAnExpandedListAndItsRefreshExpandsAgain() throws Exception {
		server = new LocalServer();
		// An M3U list with two entries, each carrying its own title.
		server.serve("/birds.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:5,Morning chorus\n/a.mp3\n#EXTINF:5,Evening chorus\n/b.mp3\n");
		Audio211722 screen = host.start(Audio211722.class).get();
		// A single playlist-type entry that points at the server's M3U is expanded into its two
		// tracks.
		Playlist expanded = new Playlist.PlaylistExpander("Audio211722/playlist_687854_633959_211722", null).expand(
				new String[]{server.url("/birds.m3u")}, new String[]{"Birds"}, new String[]{""}, new String[]{"playlist"}).build();
		Audio211722_PlaylistManager.setCurrentPlaylist(expanded);
		// Sent as the manager would send it, so the screen shows the static list set just above.
		host.app.sendBroadcast(new Intent(P + "Audio211722.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		host.advance(100);
		assertEquals("[Morning chorus, Evening chorus]", titles(screen).toString());

		// After the refresh, the test waits for the title "Alarm call", then checks for three rows
		// and a saved file.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		final Audio211722 shown = screen;
		host.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Advances the clock inside the wait, so the screen's posted work keeps running
				// while the test polls.
				host.advance(20);
				return titles(shown).contains("Alarm call");
			}
		});
		assertEquals(3, titles(screen).size());
		assertTrue(host.app.getFileStreamPath("Audio211722_playlist.json").exists());
	}

	private static List<String> titles(Audio211722 screen) {
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<String>();
		// Reads the laid-out rows in child order.
		for (int i = 0; i < rows.getChildCount(); i++) {
			titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}
}
