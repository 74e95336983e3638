package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's Shoutcast-style 7.html page, whose body is one
 * line: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
	/** The page was read but holds no line of seven comma-separated fields. */
	static final int NO_STATUS_LINE = -1;
	/** The page could not be read; a later lookup tries again. */
	static final int READ_FAILED = -2;
	/** The page holds seven fields, but the first six are not all numbers. */
	static final int BAD_STATUS_LINE = -3;

	private final DownloadListener listener;
	/**
	 * Set on the worker thread and read in onPostExecute; AsyncTask makes those writes visible on
	 * the UI thread.
	 */
	private String address;
	private int resultCode;

	MetadataFetchTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		address = urls[0];
		HttpURLConnection connection = null;
		try {
			// The page is at the server's root, whatever path the stream itself has.
			connection = (HttpURLConnection) new URL(new URL(address), "/7.html").openConnection();
			// Shoutcast servers send the page, not the stream, only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder page = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without a separator, so a status line broken over two lines is
				// glued back together.
				page.append(line);
			}
			reader.close();
			return parse(page.toString());
		} catch (IOException e) {
			resultCode = READ_FAILED;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private TrackMetadata parse(String page) {
		String body = page;
		String lowerCase = page.toLowerCase(Locale.US);
		int start = lowerCase.indexOf("<body");
		int end = lowerCase.indexOf("</body>");
		// Without a complete body element the whole page is parsed, so a bare status line also
		// works.
		if (start >= 0 && end > start) {
			body = page.substring(lowerCase.indexOf('>', start) + 1, end);
		}
		// Limit 7 keeps commas inside the song title: "5,1,9,100,4,128,A, B" gives the title "A,
		// B".
		String[] fields = body.trim().split(",", 7);
		if (fields.length < 7) {
			resultCode = NO_STATUS_LINE;
			return null;
		}
		try {
			return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			resultCode = BAD_STATUS_LINE;
			return null;
		}
	}

	/** A failed lookup reports the failure, then empty metadata, so the waiting dialog ends. */
	@Override
	protected void onPostExecute(TrackMetadata trackMetadata) {
		if (trackMetadata == null) {
			// resultCode is set by whichever step failed.
			listener.onLoadFailed(address, resultCode);
			trackMetadata = TrackMetadata.empty();
		}
		listener.onMetadataLoaded(trackMetadata);
	}
}
