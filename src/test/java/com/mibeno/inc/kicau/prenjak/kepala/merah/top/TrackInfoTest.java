/*
 * Robolectric tests for the track info entry (menu group 6) on two audio screens, checking the tag
 * dialog for a bundled sound and the status lookup for a live stream served by local HTTP servers.
 * Each test starts a screen through the AppHost, lists streams by setting the screen's current
 * playlist and broadcasting that it loaded, picks the menu entry, and then waits on the latest
 * shown dialog. Servers made in a test are kept in a list and stopped after it; the host's clock
 * is advanced to reach the lookup's timeout.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Track info (row menu, group 6): the tag and stream lookups and how the wait for them ends. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * The dialog joins its lines with the platform separator, so expected texts are built with it.
	 */
	private static final String NL = System.getProperty("line.separator");

	private AppHost host;
	/**
	 * Every server made through server() lands here, so tearDown can stop each one even when a
	 * test fails.
	 */
	private final List<LocalServer> servers = new ArrayList<LocalServer>();

	@Before
	public void setUp() {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		for (LocalServer server : servers) {
			server.stop();
		}
	}

	@Test
	public void bundledSoundShowsItsTitleAndTags() throws Exception {
		host.registerTags("Audio211722/prenjak_call_contact.wav", "Contact", "Red-headed prinia", "Garden calls", "2019");
		Audio211722 screen = host.start(Audio211722.class).get();
		host.pickFromRowMenu(screen, 1, 6);
		Dialog dialog = awaitTrackInfo();
		assertEquals("Contact call", text(dialog, R.id.title_text));
		assertEquals("Red-headed prinia", text(dialog, R.id.artist_text));
		assertEquals("Garden calls", text(dialog, R.id.album_text));
		assertEquals("2019", text(dialog, R.id.year_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void liveStreamShowsItsStatusListenersBitrateAndSong() {
		// The test expects field 0 and field 4 (12, 9) in the current-listeners line, 2 as the
		// peak, 3 as the maximum, 5 as the bitrate, and 6 as the song appended to the title after
		// a blank line.
		LocalServer server = server().serve("/7.html", "text/html",
				"<html><head></head><body>12,1,40,100,9,128,Prinia - Dawn chorus</body></html>");
		Audio211719 screen = host.start(Audio211719.class).get();
		listStreams(screen, Audio211719_PlaylistManager.BROADCAST_PLAYLIST_LOADED, server.url(""));
		host.pickFromRowMenu(screen, 0, 6);
		Dialog dialog = awaitTrackInfo();
		assertEquals("Radio 0" + NL + NL + "Prinia - Dawn chorus", text(dialog, R.id.title_text));
		assertEquals(screen.getString(R.string.metadata_status_online) + NL
				+ screen.getString(R.string.metadata_current_listeners, 12, 9) + NL
				+ screen.getString(R.string.metadata_peak_listeners, 40) + NL
				+ screen.getString(R.string.metadata_max_listeners, 100) + NL
				+ screen.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
	}

	/** A page that is read but is no status line is not fetched again; a page that fails to come is. */
	@Test
	public void pageThatIsNotAStatusLineShowsNoStatusAndIsNotFetchedAgain() {
		// Three servers in turn: a page without a comma line, a page of seven non-numeric fields,
		// and a server with nothing served at that path.
		server().serve("/7.html", "text/html", "<html><body>Stream not found</body></html>");
		server().serve("/7.html", "text/html", "<html><body>a,b,c,d,e,f,g</body></html>");
		server();
		// Over two picks, the two readable pages are fetched once each; the third address fails
		// both times, so it is hit twice.
		int[] expectedHits = { 1, 1, 2 };
		for (int i = 0; i < servers.size(); i++) {
			// A screen for each address: Robolectric prepares a managed dialog only when it makes it.
			Audio211722 screen = host.start(Audio211722.class).get();
			listStreams(screen, Audio211722_PlaylistManager.BROADCAST_PLAYLIST_LOADED, servers.get(i).url(""));
			// The second pick shows whether the first answer was remembered or the page was asked
			// for again.
			for (int time = 0; time < 2; time++) {
				host.pickFromRowMenu(screen, 0, 6);
				Dialog dialog = awaitTrackInfo();
				assertEquals("Radio 0", text(dialog, R.id.title_text));
				assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
				// Dismissing lets the next awaitTrackInfo wait for the dialog to be shown again
				// rather than return the old one at once.
				dialog.dismiss();
			}
			assertEquals(expectedHits[i], servers.get(i).hits("/7.html"));
		}
	}

	@Test
	public void lookupThatNeverAnswersEndsInTheFallbackDialog() {
		// hang takes the request but never answers, leaving the lookup running.
		LocalServer server = server().hang("/7.html", "text/html", "<html><body>1,1,1,1,1,128,Song</body></html>".getBytes());
		Audio211719 screen = host.start(Audio211719.class).get();
		listStreams(screen, Audio211719_PlaylistManager.BROADCAST_PLAYLIST_LOADED, server.url(""));
		host.pickFromRowMenu(screen, 0, 6);
		// Waiting for the request to arrive makes sure the lookup task exists before it is read
		// from the screen.
		waitForHit(server);
		TrackInfoTask lookup = screen.trackInfoTask;
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// Ten seconds on the host's clock reach the timeout; the fallback dialog then shows the
		// playlist's title and description.
		host.advance(10000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Radio 0", text(dialog, R.id.title_text));
		assertEquals("Live birds 0", text(dialog, R.id.description_text));
		// The lookup is given up, so its late answer cannot open the dialog again.
		assertTrue(lookup.isCancelled());
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() {
		LocalServer server = server().hang("/7.html", "text/html", "<html><body>1,1,1,1,1,128,Song</body></html>".getBytes());
		Audio211722 screen = host.start(Audio211722.class).get();
		listStreams(screen, Audio211722_PlaylistManager.BROADCAST_PLAYLIST_LOADED, server.url(""));
		host.pickFromRowMenu(screen, 0, 6);
		waitForHit(server);
		TrackInfoTask lookup = screen.trackInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();

		progress.cancel();
		// The clock is moved past the timeout to show that a cancelled lookup leaves no fallback
		// waiting.
		host.advance(10000);
		assertTrue(lookup.isCancelled());
		assertFalse(progress.isShowing());
		// Neither the fallback nor the lookup opens the info dialog.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	private LocalServer server() {
		try {
			LocalServer server = new LocalServer();
			servers.add(server);
			return server;
		} catch (Exception e) {
			// A server that cannot start fails the test instead of forcing a checked exception
			// onto every caller.
			throw new AssertionError(e);
		}
	}

	/** Lists live streams on the screen as its playlist manager does: the current list, then its broadcast. */
	private void listStreams(Activity screen, String loadedAction, String... addresses) {
		String[] titles = new String[addresses.length];
		String[] descriptions = new String[addresses.length];
		String[] types = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			titles[i] = "Radio " + i;
			descriptions[i] = "Live birds " + i;
			types[i] = "stream";
		}
		// The playlist id is the screen's simple class name followed by "/radio".
		String id = screen.getClass().getSimpleName() + "/radio";
		Playlist playlist = new Playlist.PlaylistExpander(id, "Radio").expand(addresses, titles, descriptions, types).build();
		if (screen instanceof Audio211719) {
			Audio211719_PlaylistManager.setCurrentPlaylist(playlist);
		} else {
			Audio211722_PlaylistManager.setCurrentPlaylist(playlist);
		}
		screen.sendBroadcast(new Intent(loadedAction));
		// Pumping runs the broadcast on the main looper, so the screen has its list before the
		// menu is picked.
		host.pump();
	}

	private Dialog awaitTrackInfo() {
		host.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// Requiring title_text tells the info dialog apart from the progress dialog, which
				// is also the latest dialog while the lookup runs.
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	private void waitForHit(final LocalServer server) {
		host.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.hits("/7.html") > 0;
			}
		});
	}

	private static String text(Dialog dialog, int id) {
		// The cast assumes every id asked for is a TextView in the dialog's layout.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
