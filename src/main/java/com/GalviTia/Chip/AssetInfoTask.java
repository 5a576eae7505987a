/*
 * Reads a bundled track's tags with MediaMetadataRetriever from an asset descriptor, giving
 * Track.empty() when the data cannot be read.
 */
package com.GalviTia.Chip;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the APK's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected Track doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is used; it is closed in the finally block whatever the
		// outcome.
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The descriptor may cover the whole APK, so the offset and length pick out the
			// track's bytes.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// The retriever throws IllegalArgumentException/RuntimeException on unreadable data.
			return Track.empty();
		} finally {
			try {
				retriever.release();
				afd.close();
			} catch (IOException e) {
			}
		}
	}
}
