/*
 * Turns a stream URL into a Track by fetching the stream server's seven-field status page.
 * doInBackground builds the page URL from the stream's host and port and reads at most about 64
 * KiB of the reply. parse then splits that text into the listener counts, the bitrate and the
 * title. Any I/O failure or unreadable page ends as the shared Track.empty(), which TrackInfoTask
 * hands to its listener on the main thread.
 */
package com.GalviTia.Chip;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast stream's status page (/7.html on the stream's host and port) into a Track.
 * The page's body is "currentListeners,status,peakListeners,maxListeners,uniqueListeners,
 * bitrate,title"; the title may itself hold commas.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
	// Shoutcast serves the audio stream, not the status page, to clients that are not browsers.
	private static final String USER_AGENT = "Mozilla/5.0";

	public ShoutcastInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected Track doInBackground(String... uris) {
		try {
			URL stream = new URL(uris[0]);
			// Only the scheme, host and port of the stream URL are kept, and the stream's own path
			// is replaced by the status page path. A URL without a port gives -1 here, which URL
			// takes as the scheme's default port.
			String statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
			HttpURLConnection connection = HttpDownloader.connect(statusPage, "text/html", USER_AGENT, 10000, 10000);
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Reading stops once 65536 bytes are held, so an endless reply cannot fill memory.
				// The last write may still take the page up to one 4096-byte buffer past that.
				for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536; )
					page.write(buffer, 0, n);
				// A null from parse becomes the empty track, so this task never hands its listener
				// null.
				Track track = parse(page.toString("UTF-8"));
				return track != null ? track : Track.empty();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// MalformedURLException is an IOException too, so a bad stream URL also ends here.
			return Track.empty();
		}
	}

	/**
	 * The Track of a status page, or null when the page does not hold the seven fields.
	 */
	static Track parse(String page) {
		// Drops the markup and decodes entities such as &amp; in the title.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		// The limit of 7 keeps commas inside the title: "12,1,40,100,9,128,A, B" gives six numbers
		// and the title "A, B". Fewer than six commas leaves fewer than seven fields.
		if (fields.length < 7)
			return null;
		try {
			Track track = new Track(fields[6].trim());
			// A blank or non-numeric count throws, and the whole page then counts as unreadable
			// rather than giving a partial Track.
			track.currentListeners = Integer.parseInt(fields[0].trim());
			track.status = Integer.parseInt(fields[1].trim());
			track.peakListeners = Integer.parseInt(fields[2].trim());
			track.maxListeners = Integer.parseInt(fields[3].trim());
			track.uniqueListeners = Integer.parseInt(fields[4].trim());
			track.bitrate = Integer.parseInt(fields[5].trim());
			return track;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
