/*
 * Proxy system properties point the app's HTTP at a FeedServer over target/feed/Chip Podcast and
 * are cleared in finally, so a failed run leaves no proxy to a stopped server. launch finds the
 * launcher activity through the package manager, runs pending work, then measures and lays out the
 * window itself at 480 by 800 before printing the recycler's children. The request log is cleared
 * between the two starts, so the second print shows only the second start's requests.
 */
package com.GalviTia.Chip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import feed.FeedServer;

/**
 * Starts the app as Android would (README: mvn -q test -Dtest=Start): the feed server stand-in serves three
 * small generated audio files, the launcher activity comes up, reaches its list, prints the rows and writes
 * target/podcast-list.png. A second start shows the rows coming from the saved playlist.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// A fixed folder under target, kept across runs; mkdirs does nothing when it exists.
		File folder = new File("target/feed/Chip Podcast");
		folder.mkdirs();
		String[] names = { "Episode 1 - Welcome", "Episode 2 - Chips", "Episode 3 - Goodbye" };
		for (int n = 0; n < names.length; n++) {
			writeWav(new File(folder, names[n] + ".wav"), n + 1);
		}
		FeedServer server = new FeedServer(folder, 0);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		try {
			Android android = new Android();
			Activity list = launch(android);
			System.out.println("First start, feed requests: " + server.requests);
			screenshot(list, new File("target/podcast-list.png"));
			server.requests.clear();
			launch(android);
			System.out.println("Second start, feed requests: " + server.requests);
		} finally {
			server.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** Launches the manifest's launcher activity, lets the app reach its list and prints its rows. */
	private static Activity launch(Android android) {
		Intent intent = android.app.getPackageManager().getLaunchIntentForPackage(android.app.getPackageName());
		ActivityController<? extends Activity> controller;
		try {
			// The class name is loaded by reflection and narrowed with asSubclass; a missing class
			// fails the test as an AssertionError.
			controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		Activity activity = controller.setup().get();
		android.run();
		View root = activity.getWindow().getDecorView();
		// Nothing else lays the window out, and screenshot sizes its bitmap from the root, which
		// would be 0 by 0 without this pass.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Screen: " + activity.getTitle());
		ViewGroup rows = activity.findViewById(R.id.recycler);
		// Only children the recycler laid out within the 800-pixel height are printed.
		for (int n = 0; n < rows.getChildCount(); n++) {
			System.out.println("  row " + (n + 1) + ": " + texts(rows.getChildAt(n)));
		}
		return activity;
	}

	/**
	 * A TextView gives its text, a group joins its children's non-empty texts depth first with " |
	 * ", and any other view gives an empty string, so a row with title and date views reads "title
	 * | date".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
				String child = texts(((ViewGroup) view).getChildAt(n));
				if (child.length() > 0) {
					text.append(text.length() > 0 ? " | " : "").append(child);
				}
			}
		}
		return text.toString();
	}

	private static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/** A tiny mono 8 kHz 8-bit WAV file of the given length in seconds: a quiet tone. */
	private static void writeWav(File file, int seconds) throws IOException {
		// Mono 8-bit is one byte per sample, so size is the data length in bytes: 8000 per second,
		// 24000 for three.
		int rate = 8000, size = rate * seconds;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeBytes("RIFF");
			// DataOutputStream writes big-endian and WAV wants little-endian, hence each
			// reverseBytes; the RIFF size counts the 36 header bytes after this field plus the
			// data, 8036 for one second.
			out.writeInt(Integer.reverseBytes(36 + size));
			out.writeBytes("WAVEfmt ");
			// fmt chunk: length 16, format 1 (PCM), 1 channel, the rate, byte rate equal to rate
			// for 1 channel of 1 byte, block align 1, 8 bits.
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeInt(Integer.reverseBytes(rate));
			out.writeInt(Integer.reverseBytes(rate));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 8));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(size));
			for (int n = 0; n < size; n++) {
				// 8-bit samples are unsigned with silence at 128; amplitude 20 keeps them between
				// 108 and 148, a 440 Hz tone.
				out.write(128 + (int) (20 * Math.sin(n * 2 * Math.PI * 440 / rate)));
			}
		}
	}
}
