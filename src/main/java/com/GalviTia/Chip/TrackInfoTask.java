/*
 * Base for background tasks that produce a Track. Subclasses do the work in doInBackground, and
 * onPostExecute passes the result to the Listener given at construction. readTags is a static
 * helper that builds a title from a MediaMetadataRetriever's artist and title tags.
 */
package com.GalviTia.Chip;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands it to the listener, Track.empty() when
 * nothing was found. A cancelled task calls nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Track> {
	public interface Listener {
		void onTrackInfo(Track track);
	}

	private final Listener listener;

	protected TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Track track) {
		// onPostExecute runs on the main thread, and not at all for a cancelled task. A null
		// listener simply drops the result.
		if (listener != null)
			listener.onTrackInfo(track);
	}

	/**
	 * The tagged "artist - title" of the retriever's source, either part alone when the other is
	 * missing; Track.empty() without either.
	 */
	static Track readTags(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		boolean hasArtist = artist != null && artist.trim().length() > 0;
		boolean hasTitle = title != null && title.trim().length() > 0;
		// Both parts are trimmed: artist " Band " and title "Song" give "Band - Song". A blank or
		// null part counts as missing, so artist "  " with title "Song" gives "Song".
		if (hasArtist && hasTitle)
			return new Track(artist.trim() + " - " + title.trim());
		if (hasArtist || hasTitle)
			return new Track(hasTitle ? title.trim() : artist.trim());
		return Track.empty();
	}
}
