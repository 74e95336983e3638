/*
 * Downloads run one at a time on the worker thread of CacheWorkerService, while cancels are
 * handled at once on the main thread in onStartCommand. The two threads share three synchronized
 * collections: pending marks links accepted and not finished, cancelled is checked by the read
 * loop and by error(), and connections lets a cancel close a blocked read. Each download first
 * sends DOWNLOADING, then DOWNLOADED or ERROR, except that a cancelled download sends nothing more
 * after CANCELLED.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one link after the other, and reports each by broadcast.
 * ACTION_CANCEL stops the download of its FROM_URI. A response of one of the
 * UNACCEPTABLE_MIME_TYPES, or a file already at TO_PATH when OVERWRITE is false, is refused.
 */
public class FileDownloader extends CacheWorkerService {

	public static final String ACTION_CANCEL = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.FileDownloader.broadcast.ERROR";

	public static final String EXTRA_FROM_URI = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.ACCEPT_HEADER";
	public static final String EXTRA_AUTOPLAY = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.OVERWRITE";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mibeno.inc.kicau.prenjak.kepala.merah.top.extra.ERROR_MESSAGE";

	/** Links started and not finished, those of them asked to stop, and their open connections. */
	private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, HttpURLConnection> connections = Collections.synchronizedMap(new HashMap<String, HttpURLConnection>());

	/**
	 * A cancel is reported at once; the download then stops and removes its file without reporting
	 * more. Its connection is closed so that a read waiting for data ends (off the main thread,
	 * since closing may touch the network).
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Only a link still pending can be cancelled, and cancelled.add is false for a
			// repeated cancel, so CANCELLED is sent once per download.
			if (pending.contains(fromUri) && cancelled.add(fromUri)) {
				sendBroadcast(broadcast(BROADCAST_CANCELLED).putExtra(EXTRA_FROM_URI, fromUri));
				// No connection is stored while the job waits in the queue or before it connects;
				// the read loop's check of cancelled then stops it.
				final HttpURLConnection connection = connections.get(fromUri);
				if (connection != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							connection.disconnect();
						}
					}).start();
				}
			}
		} else {
			// Added on the main thread before the job is queued, so a cancel that arrives while
			// the download still waits its turn is accepted.
			pending.add(fromUri);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	void handle(Intent intent) {
		// A cancel intent still passes through super.onStartCommand and counts as a job, so the
		// job count stays in step with the starts; its work is already done in onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		try {
			download(fromUri, intent.getStringExtra(EXTRA_TO_PATH), intent.getStringExtra(EXTRA_ACCEPT_HEADER),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		} finally {
			// Cleared when the job ends, so a later request for the same link is not taken as
			// cancelled.
			pending.remove(fromUri);
			cancelled.remove(fromUri);
		}
	}

	@Override
	void dropped(Intent intent) {
		if (!ACTION_CANCEL.equals(intent.getAction())) {
			// Downloads still queued when the service is destroyed are reported as cancelled;
			// dropped cancel intents report nothing.
			sendBroadcast(broadcast(BROADCAST_CANCELLED).putExtra(EXTRA_FROM_URI, intent.getStringExtra(EXTRA_FROM_URI)));
		}
	}

	private void download(String fromUri, String toPath, String accept, boolean overwrite,
			ArrayList<String> unacceptableTypes, boolean autoPlay) {
		File file = new File(toPath);
		// This check comes before the try, so the existing file is not deleted, and no DOWNLOADING
		// is sent before the error.
		if (!overwrite && file.exists()) {
			error(fromUri, "File already exists: " + toPath);
			return;
		}
		sendBroadcast(broadcast(BROADCAST_DOWNLOADING).putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_TO_PATH, toPath));
		HttpURLConnection connection = null;
		OutputStream out = null;
		boolean stored = false;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connections.put(fromUri, connection);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				error(fromUri, "HTTP " + code + ": " + fromUri);
				return;
			}
			String type = connection.getContentType();
			// Parameters are cut off and case is folded, e.g. "Audio/MPEG; charset=x" becomes
			// "audio/mpeg", so entries of the refused list only match when written in lower case.
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
				error(fromUri, "Unacceptable content type " + type + ": " + fromUri);
				return;
			}
			// -1 when the server gives no length, in which case the completeness check below is
			// skipped.
			int size = connection.getContentLength();
			int total = 0;
			InputStream in = connection.getInputStream();
			out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// A read blocked on the network is ended by the disconnect a cancel starts; the
				// IOException it throws is then kept quiet by error().
				while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					total += count;
				}
			} finally {
				out.close();
				in.close();
			}
			// The partial file is removed in the finally block, since stored is still false.
			if (cancelled.contains(fromUri)) {
				return;
			}
			// For example, a length of 1000 with only 800 bytes read before the server closed
			// gives an error, and the file is deleted.
			if (size >= 0 && total != size) {
				error(fromUri, "Incomplete download: " + fromUri);
				return;
			}
			stored = true;
			sendBroadcast(broadcast(BROADCAST_DOWNLOADED).putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_TO_PATH, toPath)
					.putExtra(EXTRA_AUTOPLAY, autoPlay));
		} catch (IOException e) {
			error(fromUri, e.toString());
		} finally {
			connections.remove(fromUri);
			if (connection != null) {
				connection.disconnect();
			}
			// out is set only once the file has been opened for writing, so failures before that
			// leave any file already at the path untouched.
			if (out != null && !stored) {
				file.delete();
			}
		}
	}

	/** Reports a failure, unless the download was cancelled. */
	private void error(String fromUri, String message) {
		// A cancelled download has already sent CANCELLED, so its failures are not reported as
		// well.
		if (!cancelled.contains(fromUri)) {
			sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_ERROR_MESSAGE, message));
		}
	}
}
