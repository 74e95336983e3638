/*
 * Tests playback on the Audio211719 screen, bound to the host's AudioService, by tapping rows and
 * clicking controls and then reading what the screen shows: the play and pause buttons, title,
 * times, seek bar and row markers. Each tap or click is followed by host.pump, so started intents
 * and posted work have run before the asserts. Each bundled track lasts AppHost.TRACK_MS, 3000 ms,
 * which gives the times checked, such as "0:03".
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playback jobs, driven from a screen; the bundled tracks last 3 s. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private AppHost host;
	private Audio211719 screen;
	private RecyclerView list;
	private String[] titles;

	@Before
	public void setUp() {
		host = new AppHost();
		// start also pumps, so the screen has bound to the service before each test.
		screen = host.start(Audio211719.class).get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		titles = screen.getResources().getStringArray(R.array.Audio211719_track_titles);
	}

	@Test
	public void tappingARowPlaysIt() {
		tap(1);
		assertPlaying(true);
		assertEquals(titles[1], text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		host.advance(1500);
		// After 1500 ms the bar is at 1000 or more and the time shows 0:01, since only whole
		// seconds are shown.
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void pauseShowsPlayAndBlinksTheTimeAndPlayResumes() {
		tap(0);
		host.advance(1000);
		click(R.id.pause);
		assertPlaying(false);
		View time = screen.findViewById(R.id.time_current);
		host.advance(500);
		int shown = time.getVisibility();
		host.advance(500);
		// Two readings 500 ms apart differ, which shows that the paused time blinks.
		assertNotEquals(shown, time.getVisibility());

		click(R.id.play);
		assertPlaying(true);
		// Paused at 1000 ms, the track resumes from the same second.
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void nextAndPreviousChangeThePlayingRow() {
		tap(0);
		click(R.id.next);
		assertEquals(titles[1], text(R.id.track_title));
		// Only the playing row shows its row_state marker.
		assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_state).getVisibility());
		assertNotEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_state).getVisibility());
		click(R.id.prev);
		assertEquals(titles[0], text(R.id.track_title));
		assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_state).getVisibility());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		tap(0);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener with fromUser true, as a drag would.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		host.pump();
		assertEquals(2000, bar.getProgress());
		assertEquals("0:02", text(R.id.time_current));
		// The rest of the track is 1 s long: then the next one plays.
		host.advance(1200);
		assertEquals(titles[1], text(R.id.track_title));
	}

	@Test
	public void stopFromTheMenuStops() {
		tap(0);
		host.advance(1000);
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.pump();
		assertPlaying(false);
		assertTrue(host.audioService.isStopped());
		// Stop makes the service stop itself, and the title and bar are cleared.
		assertTrue(shadowOf(host.audioService).isStoppedBySelf());
		assertEquals("", text(R.id.track_title));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void repeatOneReplaysTheTrackAndRepeatOffStopsAfterTheLast() {
		click(R.id.indicator_repeat);
		tap(0);
		host.advance(3500);
		assertPlaying(true);
		assertEquals(titles[0], text(R.id.track_title));
		// Past the 3000 ms end, the same track plays again from near its start.
		assertTrue(host.audioService.getPosition() < 1000);

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		// Once repeat is off, nothing follows the last row, so playback stops.
		tap(titles.length - 1);
		host.advance(3500);
		assertPlaying(false);
		assertTrue(host.audioService.isStopped());
	}

	@Test
	public void aTrackThatCannotBePlayedShowsTheErrorAsTheTitle() {
		((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).uri = "missing.wav";
		tap(0);
		assertEquals(screen.getString(R.string.unable_to_play_track, titles[0]), text(R.id.track_title));
		assertPlaying(false);
	}

	private void tap(int row) {
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		host.pump();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.pump();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void assertPlaying(boolean playing) {
		// Play and pause are always shown opposite each other.
		assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}
}
