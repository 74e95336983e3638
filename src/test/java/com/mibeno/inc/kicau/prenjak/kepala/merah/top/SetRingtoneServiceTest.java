/*
 * Checks that picking a sound type from a row's long-press menu makes SetRingtoneService copy the
 * track into the matching public folder, insert it into the MediaStore with that kind's flag, make
 * it the default and toast its title. Other tests cover the refusals: no write-settings sends the
 * user to the system screen first, denied storage sets nothing, a live stream is refused, and an
 * unreadable file broadcasts ERROR. grant sets the two permissions, choose clears earlier
 * broadcasts before picking, and assertSet and waitForBroadcast poll the recorded broadcasts and
 * inserts.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private AppHost host;
	private LocalServer server;

	@Before
	public void setUp() {
		host = new AppHost();
		// The public folders are only writable with external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app targets SDK 28 (legacy storage), where the MediaStore takes a file's path; the
		// FakeMediaProvider models scoped storage and refuses it. Without it the resolver records
		// the insert and answers with a new row's uri.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eachChoiceMakesTheRowsSoundTheDefaultOfItsType() {
		grant(true, true);
		// The arrays line up by index: screen i uses its own files and titles, the sound type and
		// folder at i, and menu group i + 1.
		Class<? extends Activity>[] screens = new Class[]{Audio211719.class, Audio211722.class, Audio211724.class};
		int[] files = {R.array.Audio211719_track_files, R.array.Audio211722_track_files, R.array.Audio211724_track_files};
		int[] titles = {R.array.Audio211719_track_titles, R.array.Audio211722_track_titles, R.array.Audio211724_track_titles};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		for (int i = 0; i < 3; i++) {
			// Row 1 of each screen is set through its screen's own group: 1 ringtone, 2
			// notification, 3 alarm.
			choose(host.start(screens[i]).get(), 1, i + 1);
			assertSet(types[i], folders[i], host.app.getResources().getStringArray(files[i])[1],
					host.app.getResources().getStringArray(titles[i])[1]);
		}
	}

	@Test
	public void withoutWriteSettingsTheConfirmLeadsToTheSystemScreenThenToTheService() {
		// Storage is allowed, but write-settings is not, so the service cannot be started yet.
		grant(false, true);
		Audio211724 screen = host.start(Audio211724.class).get();
		choose(screen, 0, 2);
		// Confirming the dialog asks for the system write-settings screen with request code 50
		// rather than starting the service.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		ShadowActivity.IntentForResult request = shadowOf(screen).peekNextStartedActivityForResult();
		assertEquals(50, request.requestCode);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		// Granted before the result arrives, so the screen's check on return passes and it starts
		// the service for row 0 as a notification.
		grant(true, true);
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
				host.app.getResources().getStringArray(R.array.Audio211724_track_files)[0],
				host.app.getResources().getStringArray(R.array.Audio211724_track_titles)[0]);
	}

	@Test
	public void aDeniedStoragePermissionSetsNothing() {
		// Write-settings is allowed, but storage is not granted, so the screen requests it with
		// code 3.
		grant(true, false);
		Audio211719 screen = host.start(Audio211719.class).get();
		choose(screen, 0, 3);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		// Delivers the denial as the system would; no service may start and the alarm default
		// stays unset.
		screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(host.app).peekNextStartedService());
		host.pump();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	/** The stream reaches the screen the way a saved list does: the manager loads it and broadcasts. */
	@Test
	public void aLiveStreamIsRefused() throws Exception {
		grant(true, true);
		server = new LocalServer();
		// A single "stream" track, saved under the file name the Audio211719 manager is asked to
		// load.
		Playlist list = new Playlist.PlaylistExpander("Audio211719/playlist_687854_633959_211719", "Live").expand(
				new String[]{server.url("/live")}, new String[]{"Radio"}, new String[]{""}, new String[]{"stream"}).build();
		new Playlist.PlaylistLoader(list).save(host.app, "Audio211719_playlist.json");
		Audio211719 screen = host.start(Audio211719.class).get();
		// The manager loads the file and broadcasts PLAYLIST_LOADED; waiting for it ensures the
		// screen shows the stream row before row 0 is chosen.
		host.app.startService(new Intent(Audio211719_PlaylistManager.ACTION_LOAD, null, host.app, Audio211719_PlaylistManager.class)
				.putExtra(Audio211719_PlaylistManager.EXTRA_FILENAME, "Audio211719_playlist.json"));
		waitForBroadcast(Audio211719_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		choose(screen, 0, 1);
		// Group 1 asks for a ringtone, so the refusal toast names the ringtone sound type and no
		// service starts.
		assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void aSoundThatCannotBeReadEndsWithAnErrorTheUserIsTold() {
		// Starts the service directly with a FILE item whose path does not exist, bypassing the
		// screens.
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("/no/such.wav", "Gone", "", AudioItem.TrackType.FILE))
				.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
		// The ERROR broadcast carries the same message the user sees as a toast, naming the track
		// and the alarm sound type.
		Intent error = waitForBroadcast(SetRingtoneService.ERROR);
		String message = host.app.getString(R.string.unable_to_set_sound, "Gone", host.app.getString(R.string.alarm_sound));
		assertEquals(message, error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	/** Write-settings through the app op Settings.System.canWrite reads; storage as a runtime permission. */
	private void grant(boolean writeSettings, boolean storage) {
		// Settings.System.canWrite reads this app op: MODE_ALLOWED grants and MODE_ERRORED denies.
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		// false only skips the grant and revokes nothing, so it matters only while storage has not
		// been granted yet.
		if (storage) {
			shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	/** Long-presses the row and picks the menu item of the group (1 ringtone, 2 notification, 3 alarm). */
	private void choose(Activity screen, int row, int group) {
		// Clearing first means waitForBroadcast sees only what this choice sends, which the
		// three-screen loop needs since each pass sends RINGTONE_SET.
		shadowOf(host.app).clearBroadcastIntents();
		host.advance(100); // a frame, so that a changed list lays out its rows
		host.pickFromRowMenu(screen, row, group);
	}

	/** The file is in its folder, in the MediaStore as that kind of sound, and the default; the user is told. */
	private void assertSet(int type, String folder, String fileName, String title) {
		waitForBroadcast(SetRingtoneService.RINGTONE_SET);
		// The copy is named after the bundled file and placed in the type's public folder; a
		// nonzero length shows content was written.
		File file = new File(Environment.getExternalStoragePublicDirectory(folder), fileName);
		assertTrue(file.length() > 0);
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
		// The last recorded insert is the one made for this choice.
		ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
		assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
		// Only the flag for the chosen type is true; the other two are false.
		assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
		// The default for the type now points at a row under the external audio content uri.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, type).toString()
				.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(title));
	}

	private Intent waitForBroadcast(final String action) {
		// A one-slot array lets the anonymous Callable hand the found intent back.
		final Intent[] sent = new Intent[1];
		host.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The whole list is scanned, so the last matching broadcast is the one returned.
				for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
					if (action.equals(intent.getAction())) {
						sent[0] = intent;
					}
				}
				return sent[0] != null;
			}
		});
		// Runs what the broadcast queued on the main looper before the caller checks its effects.
		host.pump();
		return sent[0];
	}
}
