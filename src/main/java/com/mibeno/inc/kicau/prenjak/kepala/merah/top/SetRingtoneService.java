/*
 * A background service that turns a playlist track into the device's default ringtone,
 * notification sound or alarm. IntentService handles each intent on its worker thread, one at a
 * time. onHandleIntent reads the extras and maps the type to a label and a public folder.
 * copySound then streams the track into that folder, and addToMediaStore registers the copy and
 * returns its content Uri, which becomes the default sound. Toasts are posted to the main thread
 * through the shared handler, and a broadcast limited to this package reports the outcome.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore as that kind of sound and makes it the default one. Tells the user and broadcasts
 * RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

	/** Intent extras: the AudioItem, the playlist's asset folder (may be null or "") and the RingtoneManager type */
	public final static String AUDIO_ITEM =
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.AUDIO_ITEM";
	public final static String AUDIO_FOLDER =
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.AUDIO_FOLDER";
	public final static String RINGTONE_TYPE =
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.RINGTONE_TYPE";

	/** Broadcasts */
	public final static String RINGTONE_SET =
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.RINGTONE_SET";
	public final static String ERROR =
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.SetRingtoneService.ERROR";
	public final static String EXTRA_ERROR_MESSAGE =
			"com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.ERROR_MESSAGE";

	/** Toasts need a looper, which the worker thread has not. */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing extra gives 0, which matches none of the three cases and so ends in the
		// default branch.
		int type = intent.getIntExtra(RINGTONE_TYPE, 0);
		// An empty title still lets the error message be formatted when no item was sent.
		String title = (item != null) ? item.title : "";
		String typeName;
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				// An unknown type is shown as its number, so type 7 reads "7" in the error toast.
				typeName = String.valueOf(type);
				directory = null;
				break;
		}
		try {
			// Throwing here sends bad input through the same catch, so the user still gets a toast
			// and an ERROR broadcast.
			if (item == null || directory == null) {
				throw new IllegalArgumentException("No item or no valid type: " + type);
			}
			File file = copySound(item, folder, Environment.getExternalStoragePublicDirectory(directory));
			Uri uri = addToMediaStore(file, title, type);
			// This runs only after the copy is written and inserted, because the default must
			// point at the MediaStore's content Uri, not at the file.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			showToast(getString(R.string.sound_set_as, title, typeName));
			Intent local = new Intent(RINGTONE_SET);
			local.addCategory(Intent.CATEGORY_DEFAULT);
			// setPackage keeps the broadcast within this app's receivers.
			local.setPackage(getPackageName());
			sendBroadcast(local);
		} catch (Exception e) {
			e.printStackTrace();
			String message = getString(R.string.unable_to_set_sound, title, typeName);
			showToast(message);
			Intent local = new Intent(ERROR);
			local.addCategory(Intent.CATEGORY_DEFAULT);
			local.setPackage(getPackageName());
			local.putExtra(EXTRA_ERROR_MESSAGE, message);
			sendBroadcast(local);
		}
	}

	/** Copies a bundled asset (at folder + "/" + uri), a remote file or a local file into the directory. */
	private File copySound(AudioItem item, String folder, File directory) throws IOException {
		InputStream in;
		if (item.isAsset()) {
			// With folder "sounds" and uri "bird.mp3", the path is "sounds/bird.mp3"; with a null
			// or empty folder it is just "bird.mp3".
			String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
			in = getAssets().open(path);
		} else if (item.trackType == AudioItem.TrackType.URL) {
			in = new URL(item.uri).openStream();
		} else {
			in = new FileInputStream(item.uri);
		}
		// The input is opened before this try, so the finally closes it even when the directory
		// cannot be created.
		try {
			if (!directory.isDirectory() && !directory.mkdirs()) {
				throw new IOException("Cannot create " + directory);
			}
			// The copy keeps the source's last path segment as its name, so "sounds/bird.mp3"
			// becomes "bird.mp3"; a file of that name already in the folder is overwritten.
			File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end and may fill only part of the buffer, so only count
				// bytes are written each time.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				// The output is closed before the input, and also when the copy fails.
				out.close();
			}
			return file;
		} finally {
			in.close();
		}
	}

	/** Adds the file to the MediaStore as the given kind of sound. */
	private Uri addToMediaStore(File file, String title, int type) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(file.getName()));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// For each accepted type, exactly one of these three flags is true.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// insert returns null when the provider refuses the row; the exception reaches
		// onHandleIntent's catch.
		if (uri == null) {
			throw new IllegalStateException("MediaStore refused " + file);
		}
		return uri;
	}

	private void showToast(final String text) {
		// Posting to the main looper lets the toast show although this method is called on the
		// worker thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
