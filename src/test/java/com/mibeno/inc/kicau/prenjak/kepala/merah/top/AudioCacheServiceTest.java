/*
 * Tests AudioCacheService by starting its action intents on the app, which AppHost.pump hands to
 * the one service instance, against a LocalServer that serves SOUND. Each test waits for the
 * broadcast the service answers with, then checks its extras, the stored file and the cache state.
 * setUp builds the host first, because it reads the cache directory from host.app, and points
 * java.io.tmpdir at that directory. tearDown puts the property back and stops the server.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.content.Intent;
import android.os.Parcel;

import com.mibeno.inc.kicau.prenjak.kepala.merah.top.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of every action and extra name used here; for example, P + "extra.FROM_URI" is the
	 * extra that names the link.
	 */
	private static final String P = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.";
	/**
	 * Body served at /bird.wav; the stored file must match it byte for byte.
	 */
	private static final byte[] SOUND = "RIFF-bird-song".getBytes();

	private AppHost host;
	private LocalServer server;
	/**
	 * Keeps the JVM's own tmpdir so that tearDown can restore it; the property is process-wide, so
	 * a changed value would reach later tests.
	 */
	private String tmpdir;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// serve returns the server itself, so the registration chains onto the constructor.
		server = new LocalServer().serve("/bird.wav", "audio/wav", SOUND);
		// As Android does when the app starts: the cache folder lies under the app's cache directory.
		tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", host.app.getCacheDir().getPath());
	}

	@After
	public void tearDown() {
		// Null when aRunningDownloadIsCancelled has already stopped the server itself.
		if (server != null) {
			server.stop();
		}
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	@Test
	public void downloadStoresTheFileAndBroadcastsDownloaded() throws Exception {
		String uri = server.url("/bird.wav");
		// AUTOPLAY was sent as true by download and must come back on DOWNLOADED.
		Intent done = download(uri, "AudioCache.broadcast.DOWNLOADED");
		assertEquals(uri, done.getStringExtra(P + "extra.FROM_URI"));
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
		String path = done.getStringExtra(P + "extra.TO_PATH");
		// The file lies under the cache directory because setUp pointed java.io.tmpdir there.
		assertTrue(path.startsWith(host.app.getCacheDir().getPath()));
		assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cacheService().isCached(uri));
		assertEquals(CacheState.DOWNLOADED, cacheService().getState(uri));
	}

	@Test
	public void aSecondDownloadOfTheSameLinkIsAlreadyInCache() throws Exception {
		String uri = server.url("/bird.wav");
		String path = download(uri, "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		// One hit on the server proves that the second request reused the file, and the state
		// moves from DOWNLOADED to READY.
		Intent again = download(uri, "AudioCache.broadcast.ALREADY_IN_CACHE");
		assertEquals(path, again.getStringExtra(P + "extra.TO_PATH"));
		assertEquals(1, server.hits("/bird.wav"));
		assertEquals(CacheState.READY, cacheService().getState(uri));
	}

	@Test
	public void anHtmlAnswerIsRefusedWithError() throws Exception {
		// A path can be added to the running server; the error message must name this content
		// type.
		server.serve("/page", "text/html; charset=utf-8", "<html>not found</html>");
		String uri = server.url("/page");
		Intent error = download(uri, "AudioCache.broadcast.ERROR");
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
		assertEquals(CacheState.ERROR, cacheService().getState(uri));
		assertFalse(cacheService().isCached(uri));
		// getPath still answers for a link that failed, but no file may be left at that path.
		assertFalse(new File(cacheService().getPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
		String uri = server.url("/bird.wav");
		String path = download(uri, "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		host.app.startService(request("DELETE").putExtra(P + "extra.FROM_URI", uri));
		Intent deleted = awaitBroadcast(P + "AudioCache.broadcast.DELETED");
		assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cacheService().isCached(uri));
	}

	@Test
	public void aRunningDownloadIsCancelled() throws Exception {
		// hang sends the headers and 100000 of the 200000 bytes, then holds the answer, so the
		// download is still running when it is cancelled.
		server.hang("/long.wav", "audio/wav", new byte[200000]);
		final String uri = server.url("/long.wav");
		host.app.startService(request("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
		// Waiting for DOWNLOADING makes sure the cancel reaches a download that has already begun.
		awaitBroadcast(P + "AudioCache.broadcast.DOWNLOADING");
		cacheService().cancelDownload(uri);
		// The CANCELLED broadcast carries the FileDownloader prefix, not the AudioCache one.
		awaitBroadcast(P + "FileDownloader.broadcast.CANCELLED");
		assertEquals(CacheState.CANCELLED, cacheService().getState(uri));
		// Once the stalled answer ends, the download leaves no file and reports nothing more.
		server.stop();
		// Set to null so that tearDown does not stop the server a second time.
		server = null;
		final File file = new File(cacheService().getPath(uri));
		host.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for both the deleted file and the downloader stopping itself, so the
				// checks below see the download's end state.
				return !file.exists() && shadowOf(host.service(FileDownloader.class)).isStoppedBySelf();
			}
		});
		// find searches every broadcast since the test began, so the download must never have
		// reported success or an error.
		assertNull(find(P + "AudioCache.broadcast.DOWNLOADED"));
		assertNull(find(P + "AudioCache.broadcast.ERROR"));
		assertFalse(cacheService().isCached(uri));
	}

	@Test
	public void savedEntriesComeBackInANewService() throws Exception {
		String uri = server.url("/bird.wav");
		String path = download(uri, "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		host.app.startService(request("SAVE_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"));
		assertEquals("test_cache.dat", awaitBroadcast(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

		// Built outside host.service, so it shares no in-memory entries with the first instance;
		// until LOAD_CACHE it does not know the link.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		assertFalse(fresh.contains(uri));
		// Called directly, because pump would deliver the intent to the instance registered in the
		// host.
		fresh.onStartCommand(request("LOAD_CACHE").putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 1);
		assertEquals("test_cache.dat", awaitBroadcast(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(fresh.isCached(uri));
		assertEquals(path, fresh.getPath(uri));
		assertEquals(CacheState.DOWNLOADED, fresh.getState(uri));
	}

	@Test
	public void theMapSurvivesAParcel() {
		// One complete entry with its progress and one entry that is only queued, so both kinds
		// must cross the parcel.
		AudioCacheMap map = new AudioCacheMap();
		map.setPath("http://a/b.wav", "/c/b.wav");
		map.setComplete("http://a/b.wav", true);
		map.setProgress("http://a/b.wav", 40);
		map.setState("http://a/c.wav", CacheState.QUEUED);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(map, 0);
		// Rewinds to the start, or the read would begin after the written data.
		parcel.setDataPosition(0);
		AudioCacheMap back = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
		parcel.recycle();
		assertTrue(back.isCached("http://a/b.wav"));
		assertEquals("/c/b.wav", back.getPath("http://a/b.wav"));
		assertEquals(40, back.getItem("http://a/b.wav").progress);
		assertEquals(CacheState.QUEUED, back.getState("http://a/c.wav"));
		// A queued entry with no complete flag must not count as cached.
		assertFalse(back.isCached("http://a/c.wav"));
	}

	private AudioCacheService cacheService() {
		return host.service(AudioCacheService.class);
	}

	private Intent request(String action) {
		// The explicit component is needed: AppHost.pump skips started intents that have none.
		return new Intent(P + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class);
	}

	/** Sends DOWNLOAD (to be played) for the link and waits for the AudioCache broadcast. */
	private Intent download(String uri, String broadcast) {
		host.app.startService(request("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true));
		return awaitBroadcast(P + broadcast);
	}

	/**
	 * Takes the last matching broadcast of all that were sent, or null when there is none; it does
	 * not wait.
	 */
	private Intent find(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	/** The latest broadcast of the action, waiting for one sent since the call. */
	private Intent awaitBroadcast(final String action) {
		// Broadcasts already sent are skipped, so an earlier DOWNLOADED cannot answer a later
		// wait; the loop takes the first match from index before onward.
		final int before = shadowOf(host.app).getBroadcastIntents().size();
		// A one-slot array lets the anonymous Callable, which can only capture final locals, hand
		// the intent back.
		final Intent[] found = new Intent[1];
		host.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
				for (int i = before; i < sent.size(); i++) {
					if (action.equals(sent.get(i).getAction())) {
						found[0] = sent.get(i);
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}
}
