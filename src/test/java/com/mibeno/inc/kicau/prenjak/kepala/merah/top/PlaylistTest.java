/*
 * Exercises Playlist under Robolectric. It builds lists with PlaylistExpander and checks the
 * current index, equality and stepping under the repeat and shuffle modes. It round-trips a list
 * through PlaylistLoader's private file and expands M3U and PLS links that a LocalServer serves,
 * including cancelling an expansion part-way. Tests that need HTTP store their LocalServer in the
 * server field so that stopServer shuts it down after each test.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The playlist rules the screens, the service and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The part before the slash is what the list reports as its folder, so the tests expect
	 * "Audio211719" back.
	 */
	private static final String ID = "Audio211719/playlist_687854_633959_211719";

	/**
	 * Robolectric's application, used as the Context for private files and resources.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private LocalServer server;

	@After
	public void stopServer() {
		// Most tests never start a server, so the field may still be null here.
		if (server != null) {
			server.stop();
		}
	}

	/** Bundled tracks named 0.wav, 1.wav, ... */
	private static Playlist list(String id, int size) {
		// The same array serves as uris, titles and descriptions, so track i has uri, title and
		// description all equal to "i.wav".
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = i + ".wav";
			types[i] = "asset";
		}
		// expand takes uris, titles, descriptions and types in that order, as the loader test
		// confirms; build returns the finished Playlist.
		return new Playlist.PlaylistExpander(id, "Songs").expand(files, files, files, types).build();
	}

	@Test
	public void indexesCurrentTrackAndSameList() {
		Playlist list = list(ID, 3);
		assertEquals("Audio211719", list.folder);
		assertEquals(AudioService.PlaybackState.Stopped, list.playbackState);
		// A new list has no current track: index -1, so getCurrentItem gives null.
		assertEquals(-1, list.getCurrentIndex());
		assertNull(list.getCurrentItem());
		// Index 3 on a three-track list is out of range and gives null rather than throwing.
		assertNull(list.getItem(3));
		assertFalse(list.isValidIndex(-1));
		list.setCurrentIndex(1);
		assertTrue(list.isCurrentIndex(1));
		assertEquals("1.wav", list.getCurrentItem().uri);
		// The probe item has null title and description yet is still found at 2, where the stored
		// item has title "2.wav".
		assertEquals(2, list.indexOf(new AudioItem("2.wav", null, null, AudioItem.TrackType.ASSET)));
		assertEquals(-1, list.indexOfUri("9.wav"));

		Playlist copy = list(ID, 3);
		// Two lists built from the same id and tracks count as the same playlist, while another id
		// or a null does not.
		assertTrue(list.isSamePlaylist(copy));
		assertFalse(list.isSamePlaylist(null));
		assertFalse(list.isSamePlaylist(list("Audio211722/playlist", 3)));
		// isEqualTo also needs the same current index: -1 against 1 fails, and it passes once the
		// copy is also at 1.
		assertFalse(list.isEqualTo(copy));
		copy.setCurrentIndex(1);
		assertTrue(list.isEqualTo(copy));
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist list = list(ID, 3);
		// From no current track, a manual advance lands on the first track and reports true.
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		list.setCurrentIndex(2);
		// With repeat off, the end of the last track has nowhere to go: it returns false and the
		// index stays at 2.
		assertFalse(list.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the current track at its end, so the index stays at 2 but the call
		// reports true.
		assertTrue(list.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(2, list.getCurrentIndex());
		// A manual advance ignores ONE_TRACK, so at the last track it still stops with false.
		assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
		list.previous();
		assertEquals(1, list.getCurrentIndex());
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: 2 advances to 0, and previous from 0 goes back to 2.
		assertTrue(list.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.OFF;
		list.setCurrentIndex(0);
		// With repeat off, previous at the first track stays at 0.
		list.previous();
		assertEquals(0, list.getCurrentIndex());
	}

	@Test
	public void shuffledOrderPlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist list = list(ID, 10);
		// Left unshuffled so it can serve as the sequential order to compare with.
		Playlist sequential = list(ID, 10);
		list.setCurrentIndex(4);
		list.playOrder = Playlist.PlayOrder.SHUFFLE;
		// shuffle follows playOrder, which is set just before, and keeps the current index 4 as
		// the start of the order.
		list.shuffle();
		assertTrue(list.hasSameOrder(list));
		assertFalse(list.hasSameOrder(sequential));
		Set<Integer> played = new HashSet<Integer>();
		played.add(list.getCurrentIndex());
		// advance runs until the order is used up, and Set.add fails on a repeat, so each index is
		// visited at most once; the size check below then proves all 10 were reached.
		while (list.advance(Playlist.AdvanceReason.MANUAL)) {
			assertTrue(played.add(list.getCurrentIndex()));
		}
		assertEquals(10, played.size());

		list.playOrder = Playlist.PlayOrder.SEQUENTIAL;
		// With playOrder back to SEQUENTIAL, shuffle restores the natural order, so 4 advances to
		// 5.
		list.shuffle();
		assertTrue(list.hasSameOrder(sequential));
		list.setCurrentIndex(4);
		list.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(5, list.getCurrentIndex());
	}

	@Test
	public void expandableOnlyWithAPlaylistEntry() {
		// The bundled Audio211719 arrays hold no playlist entry.
		assertFalse(Playlist.isExpandable(app, R.array.Audio211719_track_types, R.array.Audio211719_track_files));
		// The resource id picks the array: 1 returns types with a "playlist" entry, and anything
		// else returns the file list. isExpandable takes the types id first and the files id
		// second.
		final Resources withLink = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
				app.getResources().getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return id == 1 ? new String[]{"asset", "playlist"} : new String[]{"a.wav", "http://127.0.0.1/a.m3u"};
			}
		};
		Context context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return withLink;
			}
		};
		assertTrue(Playlist.isExpandable(context, 1, 2));
	}

	@Test
	public void loaderSavesAndLoadsBackAndTellsAMissingFileFromABadOne() throws IOException {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Songs");
		expander.author = "author";
		expander.playOrder = Playlist.PlayOrder.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		Playlist list = expander.expand(new String[]{"a.wav", "http://127.0.0.1/live"}, new String[]{"A", "Live"},
				new String[]{"first", "radio"}, new String[]{"asset", "stream"}).build();
		// Taken before the save, so it is a lower bound on the timestamp the file stores.
		long before = System.currentTimeMillis();
		// A loader built from a list writes it as JSON to the app's private file "list.json".
		new Playlist.PlaylistLoader(list).save(app, "list.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// load reads the file and sets timestamp; readPlaylist then rebuilds the Playlist from
		// what was read.
		loader.load(app, "list.json");
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist back = loader.readPlaylist(app);
		assertEquals(ID, back.id);
		assertEquals("Songs", back.title);
		assertEquals("Audio211719", back.folder);
		assertEquals("author", back.author);
		assertEquals(Playlist.PlayOrder.SHUFFLE, back.playOrder);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, back.repeatMode);
		assertEquals(2, back.size());
		AudioItem live = back.getItem(1);
		assertEquals("http://127.0.0.1/live", live.uri);
		assertEquals("Live", live.title);
		assertEquals("radio", live.description);
		// The "stream" type comes back as a live-stream track type.
		assertTrue(live.trackType.isLiveStream());

		try {
			new Playlist.PlaylistLoader().load(app, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// A truncated JSON object, so the file exists but cannot be parsed.
		OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("{\"id\":".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
		try {
			bad.load(app, "bad.json");
			fail();
		} catch (FileNotFoundException e) {
			fail();
		} catch (IOException expected) {
			assertTrue(bad.hasFailed());
		}
	}

	@Test
	public void expanderPutsTheEntriesOfM3uAndPlsLinksInTheirPlace() throws IOException {
		server = new LocalServer();
		// The relative entry "songs/a.mp3" resolves against the link's URL, and the -1 EXTINF
		// duration makes the radio entry a stream.
		server.serve("/birds.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:12,Prenjak\nsongs/a.mp3\n"
				+ "#EXTINF:-1,Radio\n" + server.url("/live") + "\n");
		// The PLS "/c.mp3" resolves against the server root. Entry 2 has Length -1 and no title,
		// so it becomes a stream that takes the link's own title and description.
		server.serve("/birds.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile1=/c.mp3\nTitle1=Kicau\n"
				+ "Length1=30\nFile2=" + server.url("/d") + "\nLength2=-1\nVersion=2\n");
		Playlist list = new Playlist.PlaylistExpander(ID, "Songs").expand(
				new String[]{"a.wav", server.url("/birds.m3u"), server.url("/birds.pls")},
				new String[]{"A", "M3U", "PLS"}, new String[]{"", "", "from pls"},
				new String[]{"asset", "playlist", "playlist"}).build();
		// One asset plus two M3U entries plus two PLS entries: 5 tracks, the two links replaced by
		// their contents in place.
		assertEquals(5, list.size());
		assertTrue(list.getItem(0).isAsset());
		assertItem(list.getItem(1), server.url("/songs/a.mp3"), "Prenjak", AudioItem.TrackType.URL);
		assertItem(list.getItem(2), server.url("/live"), "Radio", AudioItem.TrackType.STREAM);
		assertItem(list.getItem(3), server.url("/c.mp3"), "Kicau", AudioItem.TrackType.URL);
		assertItem(list.getItem(4), server.url("/d"), "PLS", AudioItem.TrackType.STREAM);
		assertEquals("from pls", list.getItem(4).description);

		// A link that cannot be read fails the expansion.
		assertNull(new Playlist.PlaylistExpander(ID, "Songs").expand(new String[]{server.url("/gone.m3u")},
				new String[]{"Gone"}, new String[]{""}, new String[]{"playlist"}).build());
	}

	/**
	 * Checks the three fields that expansion derives for each entry.
	 */
	private static void assertItem(AudioItem item, String uri, String title, AudioItem.TrackType type) {
		assertEquals(uri, item.uri);
		assertEquals(title, item.title);
		assertEquals(type, item.trackType);
	}

	@Test
	public void expanderCancelledWhileFetchingStopsBeforeTheNextEntry() throws Exception {
		server = new LocalServer();
		// hang keeps the response to this request from completing, so the expander stays blocked
		// fetching it.
		server.hang("/slow.m3u", "audio/x-mpegurl", "#EXTM3U\nhttp://127.0.0.1/a.mp3\n".getBytes("UTF-8"));
		server.serve("/next.m3u", "audio/x-mpegurl", "#EXTM3U\nhttp://127.0.0.1/b.mp3\n");
		final String[] links = {server.url("/slow.m3u"), server.url("/next.m3u")};
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Songs");
		// Before expand runs, the expander reports pending.
		assertTrue(expander.isPending());
		// expand blocks on the hung link, so it runs on its own thread while this one cancels.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				expander.expand(links,
						new String[]{"Slow", "Next"}, new String[]{"", ""}, new String[]{"playlist", "playlist"});
			}
		});
		worker.start();
		// Polls until the server has seen the request, so the worker is really inside the first
		// fetch before cancel.
		while (server.hits("/slow.m3u") == 0) {
			Thread.sleep(10);
		}
		assertTrue(expander.isRunning());
		expander.cancel();
		// Stopping the server ends the hung connection so the blocked fetch returns.
		server.stop();
		// Bounded wait so a stuck worker cannot hang the test run.
		worker.join(10000);
		assertTrue(expander.isCancelled());
		// The second link was never requested, so cancel took effect before the next entry; build
		// then gives null.
		assertEquals(0, server.hits("/next.m3u"));
		assertNull(expander.build());
	}
}
