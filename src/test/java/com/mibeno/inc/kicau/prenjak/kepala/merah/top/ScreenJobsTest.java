/*
 * Runs each screen job on all three activities with ParameterizedRobolectricTestRunner. screens
 * supplies one row per activity, and the runner builds one test instance per row through the
 * constructor. Each test gets a fresh AppHost: start returns an ActivityController, pump and
 * waitUntil let queued work run, and pickFromRowMenu long-presses a row and picks a menu item. The
 * checks cover track listing, shuffle and repeat indicators and menus across recreation, sharing,
 * the track info dialog, and up navigation.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen jobs, each driven on every one of the three screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each row holds the name shown as {0} in the test name, the activity class, and the ids
		// of its title string and its track title and description arrays.
		return Arrays.asList(new Object[][] {
				{ Audio211719.class.getSimpleName(), Audio211719.class, R.string.Audio211719_activity_title, R.array.Audio211719_track_titles, R.array.Audio211719_track_descriptions },
				{ Audio211722.class.getSimpleName(), Audio211722.class, R.string.Audio211722_activity_title, R.array.Audio211722_track_titles, R.array.Audio211722_track_descriptions },
				{ Audio211724.class.getSimpleName(), Audio211724.class, R.string.Audio211724_activity_title, R.array.Audio211724_track_titles, R.array.Audio211724_track_descriptions } });
	}

	private final Class<? extends Activity> screen;
	private final int titleId;
	private final int tracksId;
	private final int descriptionsId;
	private AppHost host;

	/**
	 * Takes the row's values in the order screens lists them.
	 */
	public ScreenJobsTest(String name, Class<? extends Activity> screen, int titleId, int tracksId, int descriptionsId) {
		this.screen = screen;
		this.titleId = titleId;
		this.tracksId = tracksId;
		this.descriptionsId = descriptionsId;
	}

	@Before
	public void setUp() {
		// A new host for each test, so no playback or mode state carries over between tests.
		host = new AppHost();
	}

	@Test
	public void opensWithItsTracksListedAndItsTitleInTheActionBar() {
		Activity activity = host.start(screen).get();
		// The action bar shows the screen's title string, and the list has one row per bundled
		// title, in array order.
		assertEquals(activity.getString(titleId), activity.getActionBar().getTitle().toString());
		String[] titles = activity.getResources().getStringArray(tracksId);
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(list, i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void shuffleAndRepeatChangeFromIndicatorsAndMenuAndOutliveRecreation() {
		ActivityController<? extends Activity> controller = host.start(screen);
		Activity activity = controller.get();
		// The play button's tint serves as the reference for an active indicator; the indicators
		// match it when their mode is on.
		ColorFilter active = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
		ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
		// Shuffle starts off, so its tint differs from the active one.
		assertNotEquals(active, shuffle.getColorFilter());

		shuffle.performClick();
		assertEquals(active, shuffle.getColorFilter());
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// One tap from the starting mode switches repeat to the one-track icon and toasts that the
		// current song repeats.
		repeat.performClick();
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

		// The options menu sets the same modes as the indicators: shuffle off drops the active
		// tint, and repeat all shows the repeat icon with the active tint.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertNotEquals(active, shuffle.getColorFilter());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(active, repeat.getColorFilter());

		// Recreation builds new views, so the tint reference and indicators are read again after
		// pump lets the restored state apply.
		activity = controller.recreate().get();
		host.pump();
		active = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
		assertEquals(active, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
		repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(active, repeat.getColorFilter());
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Called directly so the checked states reflect the restored modes before they are read.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void sharesWhatIsListenedToFromTheMenuAndFromARowMenu() {
		Activity activity = host.start(screen).get();
		String[] titles = activity.getResources().getStringArray(tracksId);
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Tapping row 1 starts it; pump lets the playing state reach the row before its icon is
		// read.
		row(list, 1).performClick();
		host.pump();
		// The row played shows the pause icon while it plays.
		ImageView state = (ImageView) row(list, 1).findViewById(R.id.row_state);
		assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(state.getDrawable()).getCreatedFromResId());

		shadowOf(activity).clickMenuItem(R.id.share);
		// Shares the track now playing: the send text is listening_to filled with row 1's title.
		assertSent(activity.getString(R.string.listening_to, titles[1]), shadowOf(activity).getNextStartedActivity());
		// Item 4 of row 2's menu shares that row's title instead of the playing one.
		host.pickFromRowMenu(activity, 2, 4);
		assertSent(activity.getString(R.string.listening_to, titles[2]), shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void trackInfoFieldsSurviveRotation() {
		ActivityController<? extends Activity> controller = host.start(screen);
		Activity activity = controller.get();
		// Item 6 of row 1's menu opens a dialog with the track's title and description; waitUntil
		// polls until it shows with its fields inflated.
		host.pickFromRowMenu(activity, 1, 6);
		host.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
			}
		});
		String title = activity.getResources().getStringArray(tracksId)[1];
		String description = activity.getResources().getStringArray(descriptionsId)[1];
		assertTrackInfo(title, description, ShadowDialog.getLatestDialog());

		// After recreation the latest dialog must still be showing with the same title and
		// description.
		controller.recreate();
		host.pump();
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertTrackInfo(title, description, restored);
	}

	@Test
	public void upLeadsToTheHomeScreenFromTheOtherScreens() {
		Activity activity = host.start(screen).get();
		// Audio211719 is the home screen: only the other screens show home-as-up.
		boolean home = screen == Audio211719.class;
		assertEquals(!home, (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// On the home screen up starts nothing and the screen stays; elsewhere it starts
		// Audio211719 and finishes.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(activity).getNextStartedActivity();
		if (home) {
			assertNull(up);
		} else {
			assertEquals(Audio211719.class.getName(), up.getComponent().getClassName());
		}
		assertEquals(!home, activity.isFinishing());
	}

	private static View row(RecyclerView list, int position) {
		// findViewHolderForAdapterPosition gives null for rows not laid out, so positions must be
		// on screen.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static void assertSent(String text, Intent intent) {
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static void assertTrackInfo(String title, String description, Dialog dialog) {
		assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}
}
