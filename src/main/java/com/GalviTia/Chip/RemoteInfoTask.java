/*
 * Reads a track's tags on TrackInfoTask's background thread: the first uri goes to a
 * MediaMetadataRetriever, and readTags turns its metadata into a Track. Any runtime failure yields
 * Track.empty().
 */
package com.GalviTia.Chip;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at an address (http(s) or a local file).
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
	public RemoteInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected Track doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://"))
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			else
				retriever.setDataSource(uris[0].startsWith("file://") ? uris[0].substring(7) : uris[0]);
			return readTags(retriever);
		} catch (RuntimeException e) {
			// The retriever throws IllegalArgumentException/RuntimeException on unreadable data.
			return Track.empty();
		} finally {
			try {
				// release runs on every path, and an IOException from it is ignored.
				retriever.release();
			} catch (IOException e) {
			}
		}
	}
}
