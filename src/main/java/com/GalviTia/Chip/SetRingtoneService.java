/*
 * Handles one intent at a time on the IntentService worker thread. It reads the item, asset-folder
 * and ringtone-type extras, copies the item's audio into a new MediaStore audio row, sets that row
 * as the default for the type, and broadcasts the outcome to this package only. store builds the
 * row and copies the bytes, open picks the source stream, and a copy that fails deletes the row
 * again.
 */
package com.GalviTia.Chip;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an item's audio into the shared media store (Ringtones, Notifications or Alarms) and
 * makes it the default sound of the given RingtoneManager type. Broadcasts RINGTONE_SET, or
 * ERROR when the item could not be read or stored, or the default could not be set (e.g. the
 * app may not write system settings).
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix of the extra keys and of both broadcast actions.
	 */
	private static final String PREFIX = "com.GalviTia.Chip.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without a type extra, the default is the phone ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The outcome stays ERROR unless every step below succeeds.
		String result = PREFIX + "ERROR";
		if (item != null) {
			try {
				Uri uri = store(item, folder, type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				// The call returns silently when the store does not report an audio type.
				if (uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
					result = PREFIX + "RINGTONE_SET";
			} catch (IOException | RuntimeException e) {
				// RuntimeException: SecurityException without the right to write settings.
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage keeps the broadcast inside this app.
		broadcast.setPackage(getPackageName());
		sendBroadcast(broadcast);
	}

	private Uri store(AudioItem item, String folder, int type) throws IOException {
		// The file name is the last path segment of the item's uri; "clips/bell.ogg" gives
		// "bell.ogg".
		String name = Uri.parse(item.uri).getLastPathSegment();
		int dot = name.lastIndexOf('.');
		// The lowercased text after the last dot picks the MIME type, so "bell.OGG" looks up
		// "ogg". With no dot or an unknown extension, audio/mpeg is used below.
		String mime = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()) : null;
		// Notification and alarm types go to their own public folders; any other type, ringtone
		// included, goes to Ringtones.
		String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
		// The matching flag column marks the row as that kind of sound, so the system lists it
		// among those sounds.
		values.put(type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
				: type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
		// From Android 10 the store places the file by relative path. Before that, the absolute
		// path goes in the DATA column, and the folder is made first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
		} else {
			File dest = Environment.getExternalStoragePublicDirectory(dir);
			dest.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dest, name).getPath());
		}

		ContentResolver resolver = getContentResolver();
		// Inserting first creates the row and its file, and the bytes are written afterwards.
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null)
			throw new IOException("The media store refused " + name);
		try (InputStream in = open(item, folder); OutputStream out = resolver.openOutputStream(uri)) {
			if (out == null)
				throw new IOException("Cannot write " + uri);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		} catch (IOException e) {
			// A failed copy removes the half-made row so no broken sound stays in the store, and
			// the error is then rethrown.
			resolver.delete(uri, null, null);
			throw e;
		}
		return uri;
	}

	/**
	 * The item's audio: downloaded, from a local file, or from the playlist's asset folder.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// Remote items are fetched over HTTP asking for any audio type, and the open connection's
		// stream is returned.
		if (item.isRemote())
			return HttpDownloader.connect(item.uri, "audio/*", null, 30000, 60000).getInputStream();
		if (item.isLocalFile())
			return new FileInputStream(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
		// Anything else is an asset name, prefixed with the folder when one is given: folder
		// "sounds" with uri "bell.ogg" opens "sounds/bell.ogg".
		return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
	}
}
