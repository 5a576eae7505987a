/*
 * Exercises the app's custom views, helpers and services one behaviour at a time under
 * Robolectric. Each test builds the object directly, with custom attributes from
 * buildAttributeSet, and then measures, draws, parcels or calls its handlers. Several tests read
 * fields by reflection or reset static state such as TextureLimits and the InterstitialHelperBase
 * fields, so they depend on that shared static state being set by the code under test.
 * Network-facing pieces run against a local HttpServer on a free port, and the main looper is
 * idled before results posted to it are read.
 */
package com.GalviTia.Chip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.ShapeDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.*;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PiecesTest {
	/**
	 * The manifest's application, so every view and service here is built with its theme, which
	 * decides defaults such as the list divider drawable read in the divider test.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds a one-entry AttributeSet, so the constructor sees exactly one custom attribute as if
	 * inflated from XML.
	 */
	private static AttributeSet attrs(int attr, String value) {
		return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
	}

	/**
	 * An EXACTLY spec leaves the final size to each view's own fitting and clamping rather than to
	 * parent negotiation.
	 */
	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	/**
	 * With adjust set to both, a 200x100 drawable in a 100x100 box keeps its 2:1 ratio: width 100
	 * gives height 50.
	 */
	@Test
	public void aspectRatioImageViewFitsDrawableAndAncestorClamp() {
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(200);
		d.setIntrinsicHeight(100);
		AspectRatioImageView v = new AspectRatioImageView(ctx, attrs(R.attr.aspectAdjust, "both"));
		v.setImageDrawable(d);
		v.measure(exactly(100), exactly(100));
		assertEquals(100, v.getMeasuredWidth());
		assertEquals(50, v.getMeasuredHeight());

		// Ancestor 80x80 at width ratio 0.5 limits the space to 40x80: the drawable gets 40x20.
		AttributeSet clamp = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, "both")
				.addAttribute(R.attr.aspectAncestor, "@id/toolbar").addAttribute(R.attr.aspectWidthRatio, "0.5").build();
		// The ancestor is never measured or laid out, so the 80x80 that the clamp sees can come
		// only from these layout params.
		FrameLayout ancestor = new FrameLayout(ctx);
		ancestor.setId(R.id.toolbar);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(80, 80));
		v = new AspectRatioImageView(ctx, clamp);
		v.setImageDrawable(d);
		ancestor.addView(v);
		v.measure(exactly(100), exactly(100));
		assertEquals(40, v.getMeasuredWidth());
		assertEquals(20, v.getMeasuredHeight());

		// In a window with no such ancestor the climb ends at the root and nothing is clamped.
		v = new AspectRatioImageView(ctx, clamp);
		v.setImageDrawable(d);
		// setupActivity creates, starts and resumes the activity, so the view sits under the
		// window's decor with a real root to climb to.
		Activity activity = Robolectric.setupActivity(Activity.class);
		activity.setContentView(v);
		v.measure(exactly(100), exactly(100));
		// Only the height is checked: 50 is the unclamped fit of 2:1 into 100x100.
		assertEquals(50, v.getMeasuredHeight());
	}

	@Test
	public void tintableImageViewTintsFromAttributeAndBinding() {
		// An ARGB string in the tint attribute becomes a SRC_IN filter, which keeps the image's
		// alpha and replaces its colours; the assert relies on PorterDuffColorFilter equality by
		// colour and mode.
		TintableImageView v = new TintableImageView(ctx, attrs(R.attr.tint, "#FFFF0000"));
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), v.getColorFilter());
		android.databinding.ObservableInt blue = new android.databinding.ObservableInt(Color.BLUE);
		// Called directly with an ObservableInt, after which the filter follows the observable's
		// value instead of the XML tint.
		TintableImageView.bindTint(v, blue);
		assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), v.getColorFilter());
	}

	@Test
	public void scrimInsetsLayoutsPaintTheInsets() {
		// One attribute set feeds all three layouts, so they share the same green inset colour.
		AttributeSet a = attrs(R.attr.insetForeground, "#FF00FF00");
		ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(ctx, a);
		ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(ctx, a);
		ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(ctx, a);
		// A true return means each layout consumed the insets: 10 at the top, 20 at the bottom and
		// none at the sides.
		assertTrue(frame.fitSystemWindows(new Rect(0, 10, 0, 20)));
		assertTrue(linear.fitSystemWindows(new Rect(0, 10, 0, 20)));
		assertTrue(relative.fitSystemWindows(new Rect(0, 10, 0, 20)));
		for (View v : new View[] { frame, linear, relative }) {
			v.measure(exactly(100), exactly(100));
			v.layout(0, 0, 100, 100);
			Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
			// Samples fall inside the 10-pixel top inset (y 5), in the untouched middle (y 50,
			// fully transparent, so 0) and inside the 20-pixel bottom inset (y 90 lies in
			// 80..100).
			assertEquals(Color.GREEN, b.getPixel(50, 5));
			assertEquals(0, b.getPixel(50, 50));
			assertEquals(Color.GREEN, b.getPixel(50, 90));
		}
	}

	@Test
	public void slidingPanelReadsDurationAndSavedStateSurvivesParcel() throws Exception {
		// The string "500" must arrive as the int 500; the field is read by reflection with access
		// forced.
		SlidingPanel panel = new SlidingPanel(ctx, attrs(R.attr.animationDuration, "500"));
		Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
		duration.setAccessible(true);
		assertEquals(500, duration.getInt(panel));

		// The parcel is laid out as SavedState reads it: superclass state first, then one int;
		// setDataPosition(0) rewinds before reading, or CREATOR would start past the data.
		Parcel p = Parcel.obtain();
		new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(p, 0);
		p.writeInt(7);
		p.setDataPosition(0);
		SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(p);
		// Writing the restored state and reading it back must keep 7, so writeToParcel and the
		// reading side agree on field order.
		Parcel q = Parcel.obtain();
		state.writeToParcel(q, 0);
		q.setDataPosition(0);
		assertEquals(7, SlidingPanel.SavedState.CREATOR.createFromParcel(q).savedValue);
	}

	@Test
	public void scrollingTextViewStaysFocused() {
		ScrollingTextView v = new ScrollingTextView(ctx);
		// Even when told it lost focus, the view must go on reporting isFocused.
		v.onFocusChanged(false, View.FOCUS_DOWN, null);
		assertTrue(v.isFocused());
	}

	@Test
	public void maxTextureSizeRecordsHardwareLimitsOnce() {
		// TextureLimits is static, so the width is reset to 0 first; a bitmap-backed canvas is not
		// hardware accelerated and must leave the value untouched.
		MaxTextureSizeLinearLayout v = new MaxTextureSizeLinearLayout(ctx, null);
		TextureLimits.maxBitmapWidth = 0;
		v.onDraw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		assertEquals(0, TextureLimits.maxBitmapWidth);

		v = new MaxTextureSizeLinearLayout(ctx, null);
		// An anonymous Canvas claims hardware acceleration with a 4096x2048 limit; after one draw,
		// both limits are stored and the view turns off its own drawing, so its onDraw is not
		// called again.
		v.onDraw(new Canvas() {
			@Override public boolean isHardwareAccelerated() { return true; }
			@Override public int getMaximumBitmapWidth() { return 4096; }
			@Override public int getMaximumBitmapHeight() { return 2048; }
		});
		assertEquals(4096, TextureLimits.maxBitmapWidth);
		assertEquals(2048, TextureLimits.maxBitmapHeight);
		assertTrue(v.willNotDraw());
	}

	@Test
	public void nestedScrollWebViewOffersDragsToParent() {
		// offered records each dy the web view offers the parent before scrolling, and
		// consumedByWeb records what the web view then scrolled itself.
		final List<Integer> offered = new ArrayList<>(), consumedByWeb = new ArrayList<>();
		FrameLayout parent = new FrameLayout(ctx) {
			// Accepting every nested scroll lets the web view's ACTION_DOWN start one with this
			// parent.
			@Override public boolean onStartNestedScroll(View child, View target, int axes) { return true; }
			@Override public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
				offered.add(dy);
				// The parent takes 5 of the first drag and moves the web view up by it.
				if (offered.size() == 1) {
					consumed[1] = 5;
					target.offsetTopAndBottom(-5);
				}
			}
			@Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) { consumedByWeb.add(dyConsumed); }
		};
		NestedScrollWebView web = new NestedScrollWebView(ctx);
		parent.addView(web);
		Robolectric.setupActivity(Activity.class).setContentView(parent);
		// Scrolled to 100 first, so the web view has room to take part of the drag itself.
		web.scrollTo(0, 100);
		// The finger moves from y 500 to 480: dy 20 is offered, the parent takes 5, and the web
		// view scrolls the remaining 15.
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
		web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 480, 0));
		assertEquals(List.of(20), offered);
		assertEquals(List.of(15), consumedByWeb);
		// The caller's event is left as it came; only the copy is shifted.
		MotionEvent move = MotionEvent.obtain(0, 15, MotionEvent.ACTION_MOVE, 0, 470, 0);
		// The view's offset from the first drag must be applied to an internal copy, never written
		// back into the caller's event.
		web.onTouchEvent(move);
		assertEquals(470, move.getY(), 0);
		// ACTION_UP ends the nested scroll, so the parent is detached afterwards.
		web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 480, 0));
		assertFalse(web.hasNestedScrollingParent());
	}

	/**
	 * Opts into the divider by implementing DividerAware; holders without the interface get no
	 * divider.
	 */
	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
		final boolean divider;
		Holder(View v, boolean divider) { super(v); this.divider = divider; }
		@Override public boolean isDividerEnabled() { return divider; }
	}

	@Test
	public void selectiveDividerOffsetsOnlyOptedInHolders() {
		RecyclerView rv = new RecyclerView(ctx, null);
		rv.setLayoutManager(new LinearLayoutManager(ctx));
		rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) {
				View v = new View(ctx);
				v.setLayoutParams(new RecyclerView.LayoutParams(100, 50));
				// View type 1, at positions 1 and 2, gets an opted-in Holder; positions 0 and 3
				// get a plain holder.
				return type == 1 ? new Holder(v, true) : new RecyclerView.ViewHolder(v) { };
			}
			@Override public void onBindViewHolder(RecyclerView.ViewHolder h, int position) { }
			@Override public int getItemViewType(int position) { return position == 1 || position == 2 ? 1 : 0; }
			@Override public int getItemCount() { return 4; }
		});
		// A 1000-pixel-tall list lays out all four 50-pixel rows, so getChildAt(i) is position i.
		rv.measure(exactly(100), exactly(1000));
		rv.layout(0, 0, 100, 1000);
		SelectiveDividerItemDecoration deco = new SelectiveDividerItemDecoration(ctx, null, android.support.v7.widget.LinearLayoutManager.VERTICAL);
		// pad and line are read from the same resources and theme the decoration uses, so the
		// expectations follow them.
		int pad = ctx.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		android.content.res.TypedArray a = ctx.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
		int line = a.getDrawable(0).getIntrinsicHeight();
		a.recycle();
		// Position 0 (plain) gets nothing, position 1 (first opted-in) gets top 2*pad+line,
		// position 2 (opted-in after opted-in) gets top pad+line, and position 3 (plain after
		// them) gets only a bottom pad.
		Rect[] expected = { new Rect(), new Rect(0, 2 * pad + line, 0, 0), new Rect(0, pad + line, 0, 0), new Rect(0, 0, 0, pad) };
		assertEquals(4, rv.getChildCount());
		for (int i = 0; i < 4; i++) {
			Rect out = new Rect();
			// The state is null, so the offsets must come from the child's holder and position
			// alone.
			deco.getItemOffsets(out, rv.getChildAt(i), rv, null);
			assertEquals("position " + i, expected[i], out);
		}
	}

	@Test
	public void glideConfigurationIsRegisteredAndPrefersArgb8888() throws Exception {
		// ManifestParser reads the GlideModule entries from the merged manifest, and exactly one
		// must be registered.
		java.util.List<com.bumptech.glide.module.GlideModule> modules = new com.bumptech.glide.module.ManifestParser(ctx).parse();
		assertEquals(1, modules.size());
		com.bumptech.glide.GlideBuilder builder = new com.bumptech.glide.GlideBuilder(ctx);
		modules.get(0).applyOptions(ctx, builder);
		// The builder's decodeFormat is read by reflection after applyOptions to see the module's
		// choice.
		java.lang.reflect.Field format = com.bumptech.glide.GlideBuilder.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888, format.get(builder));
	}

	/**
	 * Every hook reports an ad that is loaded and showable. tryShow records how often the action
	 * had run at the moment of showing, and returns shows to make showing succeed or fail.
	 */
	static class TestHelper extends InterstitialHelperBase {
		int state, runsAtShow;
		boolean shows = true;
		final int[] runs = new int[1];
		@Override protected boolean canShow(Activity activity) { return true; }
		@Override protected int getState() { return state; }
		@Override protected boolean isLoaded() { return true; }
		@Override protected boolean tryShow(Activity activity) { runsAtShow = runs[0]; return shows; }
		void show(int state, boolean shows) {
			this.state = state;
			this.shows = shows;
			// runs is reset before each show, so each scenario counts from zero.
			runs[0] = 0;
			show(null, new Runnable() { public void run() { runs[0]++; } });
		}
	}

	@Test
	public void interstitialRunsTheActionOnceWhenItsStateSays() {
		TestHelper h = new TestHelper();
		// RUN_BEFORE_SHOW runs the action before tryShow (runsAtShow is 1), and the later close
		// does not run it again.
		h.show(AdState.RUN_BEFORE_SHOW, true);
		assertEquals(1, h.runsAtShow);
		h.onClosed();
		assertEquals(1, h.runs[0]);

		// RUN_AFTER_SHOW: nothing had run when tryShow was called, and the action has run once
		// when show returns.
		h.show(AdState.RUN_AFTER_SHOW, true);
		assertEquals(0, h.runsAtShow);
		assertEquals(1, h.runs[0]);

		// RUN_ON_FAILURE ignores the close, and two failures still run the action only once.
		h.show(AdState.RUN_ON_FAILURE, true);
		h.onClosed();
		assertEquals(0, h.runs[0]);
		h.onFailure();
		h.onFailure();
		assertEquals(1, h.runs[0]);

		// RUN_ON_CLOSE waits for the close, and repeated closes run the action once.
		h.show(AdState.RUN_ON_CLOSE, true);
		assertEquals(0, h.runs[0]);
		h.onClosed();
		h.onClosed();
		assertEquals(1, h.runs[0]);

		// When tryShow fails under RUN_ON_CLOSE, the action runs at once without any close.
		h.show(AdState.RUN_ON_CLOSE, false);
		assertEquals(1, h.runs[0]);

		// ActivityHelper's stand-in shows no ad: the screen starts at once.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Robolectric records started activities instead of launching them, and the next one must
		// be this exact intent.
		Intent intent = new Intent(activity, Podcast26785_Episode.class);
		ActivityHelper.startWithInterstitial(activity, new ActivityStarter(activity, intent));
		assertEquals(intent, shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Builds the broadcast that reports playback as Paused, carrying the item as CURRENT_ITEM;
	 * only the item's uri is set.
	 */
	private static Intent paused(String uri) {
		AudioItem.Builder b = new AudioItem.Builder();
		b.uri = uri;
		return new Intent("com.GalviTia.Chip.broadcast.STATE_CHANGED")
				.putExtra("com.GalviTia.Chip.extra.STATE", "Paused")
				.putExtra("com.GalviTia.Chip.extra.CURRENT_ITEM", b.build());
	}

	@Test
	public void interstitialReceiverRecordsTheFirstPausedItem() {
		InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
		// awaitingItem is static; setting it makes the receiver record the next paused item.
		InterstitialHelperBase.awaitingItem = true;
		receiver.onReceive(ctx, paused("http://h/a.mp3"));
		// The second broadcast arrives after awaitingItem was cleared, so currentItem stays the
		// first item.
		receiver.onReceive(ctx, paused("http://h/b.mp3"));
		assertEquals("http://h/a.mp3", InterstitialHelperBase.currentItem.uri);
		assertFalse(InterstitialHelperBase.awaitingItem);
	}

	@Test
	public void andromoApplicationStartsAsTheManifestsApplication() {
		// The manifest's application class is created before the test runs, and its startup must
		// leave both singletons built and the interstitial helper installed.
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		assertNotNull(StartupManager.Holder.INSTANCE);
		assertNotNull(StartupService.Holder.INSTANCE);
		assertTrue(ActivityHelper.interstitialHelper instanceof InterstitialHelper);
	}

	@Test
	public void shoutcastInfoTaskReadsTheStatusPage() throws Exception {
		// Port 0 picks a free port, and the server answers only the 7.html status page.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// The body holds comma-separated fields: current listeners, status, peak, max, unique,
			// bitrate, then the title. The title's own comma and the &amp; entity must survive,
			// giving Band & Co - Song, live.
			byte[] page = "<html><body>12,1,30,100,9,128,Band &amp; Co - Song, live</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			final Track[] got = new Track[1];
			new ShoutcastInfoTask(new TrackInfoTask.Listener() {
				public void onTrackInfo(Track track) { got[0] = track; }
			}).executeOnExecutor(Runnable::run, "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
			// The result is delivered through the main looper, so the looper is idled before
			// got[0] is read.
			shadowOf(Looper.getMainLooper()).idle();
			Track t = got[0];
			assertEquals("Band & Co - Song, live", t.getTitle());
			assertEquals(12, t.currentListeners);
			assertEquals(1, t.status);
			assertEquals(30, t.peakListeners);
			assertEquals(100, t.maxListeners);
			assertEquals(9, t.uniqueListeners);
			assertEquals(128, t.bitrate);
		} finally {
			server.stop(0);
		}
		// Text without the number list parses to null.
		assertNull(ShoutcastInfoTask.parse("<html><body>Not a status page</body></html>"));
	}

	@Test
	public void setRingtoneServiceCopiesTheFileAndMakesItTheDefault() throws Exception {
		// A 3-byte temp file serves as the item's uri, and its bytes must turn up in the copy the
		// media store holds.
		File file = File.createTempFile("tone", ".mp3");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		AudioItem.Builder b = new AudioItem.Builder();
		b.uri = file.getPath();
		b.title = "Tone";

		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
		service.onHandleIntent(new Intent(ctx, SetRingtoneService.class)
				.putExtra("com.GalviTia.Chip.SetRingtoneService.AUDIO_ITEM", b.build())
				.putExtra("com.GalviTia.Chip.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));

		// The default notification ringtone now points at that copy, under the external audio
		// content URI.
		Uri stored = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION);
		try (java.io.InputStream in = ctx.getContentResolver().openInputStream(stored)) {
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		}
		assertTrue(stored.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Broadcasts pile up across the test, so only the newest one is checked.
		assertEquals("com.GalviTia.Chip.SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());

		// An item that cannot be read gives ERROR.
		b.uri = new File(file.getParent(), "missing.mp3").getPath();
		// No RINGTONE_TYPE extra is given here; the failed read of the missing file alone must
		// produce ERROR.
		service.onHandleIntent(new Intent().putExtra("com.GalviTia.Chip.SetRingtoneService.AUDIO_ITEM", b.build()));
		sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.GalviTia.Chip.SetRingtoneService.ERROR", sent.get(sent.size() - 1).getAction());
	}
}
