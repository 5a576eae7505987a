/*
 * Displays one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services: an audio service that plays tracks and a cache service that
 * downloads files and stores per-URI state and progress. onStart loads the playlist, shows the
 * track, binds both services and registers three broadcast receivers. onStop saves the cache file,
 * unbinds the services and unregisters the receivers, so the service references are non-null only
 * between the connection callbacks and onStop. Commands reach a service by a direct call on the
 * bound reference or, when that reference is null, by starting the service with an action intent.
 * The receivers and connection callbacks keep the seek bar, time texts, status line, play/pause
 * buttons and menu items in step with the services' state for the track at trackIndex.
 */
package com.GalviTia.Chip;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail activity whose state centres on trackIndex, the position in playlist of the episode on
 * screen. Nearly every helper reads the current URI from that pair, and getCurrentUri returns an
 * empty string when either is missing.
 */
public class Podcast26785_Episode extends AndromoActivity {

	/**
	 * When false no download entries appear in either menu.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * Static, so every instance of this activity shares one reachability helper; isParentReachable
	 * queries it with the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentNav = new AndromoActivity.ParentReachability();
	/**
	 * Position of this podcast in the parent class array, found in onCreate. It stays -1 when no
	 * entry matches.
	 */
	int parentIndex = -1;

	/**
	 * Comes from Podcast26785_PlaylistManager, or is replaced by the audio service's own playlist
	 * when the service reports the same list or one owned by this class.
	 */
	private Playlist playlist;

	/**
	 * Used only to post the delayed status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	private AudioCacheService audioCacheService;
	/**
	 * Set before bindService and cleared in onStop, so onStart does not bind a second time while a
	 * connection is still pending; cacheBound is set only once the callback arrives.
	 */
	private boolean cacheBindStarted;
	private boolean cacheBound;
	
	private AudioService audioService;
	/**
	 * Same pairing as the cache flags: audioBindStarted blocks a second bind request, and
	 * audioBound records that onServiceConnected ran.
	 */
	private boolean audioBound;
	private boolean audioBindStarted;
	
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * -1 until showTrack accepts an index. It is saved under the "Track" key and compared with the
	 * service's currentTrackIndex to decide whether live playback belongs to this screen.
	 */
	private int trackIndex = -1;
	
	/**
	 * Looked up lazily by the download receivers and hidden when a download ends, is cancelled or
	 * fails.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Flipped on every blink tick, so the time text alternates between visible and invisible.
	 */
	private boolean blinkVisible;
	
	private boolean showShare = true;
	/**
	 * Overwritten in onStart from PodcastPreferences. For a remote track that is not cached,
	 * STREAM plays it directly and any other mode downloads it first.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView statusText;

	/**
	 * Replaced by applyTheme, either with the colour from the toolbar swatch or with one derived
	 * from the toolbar theme attribute.
	 */
	private int tintColor = 0xDFFFFFFF;
	private View buttonsLayout;
	/**
	 * Background applied to the controls and header when the toolbar reports a swatch; -1 means
	 * none was found.
	 */
	private int swatchColor;
	
	
	@Override
	protected boolean isParentReachable() { return parentNav.isReachable(this, "material"); }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return true; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast26785_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	/**
	 * Same array that onCreate searches to find parentIndex.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	
	private AudioCacheServiceReceiver audioCacheReceiver;
	

	/**
	 * Looks the view up only on first use, and does nothing when the layout has no time_total
	 * view.
	 */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) { totalTimeText.setText(totalTime); }
	}
	
	/**
	 * Caches the lookup in the field. Callers often call this and then use the seekBar field
	 * directly, relying on this assignment. onStop nulls the field, so the next call looks the
	 * view up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) { seekBar = findViewById(R.id.seekbar); }
		return seekBar;
	}

	/**
	 * A swatch of -1 leaves the backgrounds untouched. The theme is still applied, and a tint of
	 * -1 makes applyTheme fall back to the toolbar theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.swatchColor);
			}

			LinearLayout episodeHeaderLayout = findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null) {
				episodeHeaderLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyTheme(tintColor);
	}


	/**
	 * A tint of -1 means read the toolbar_theme attribute; if that attribute resolves to 0,
	 * this.tintColor keeps its previous value. The chosen colour then tints the play and pause
	 * icons with SRC_IN and colours the five text views that are present.
	 */
	private void applyTheme(int tintColor) {
		if (tintColor == -1) {
			// Get color from XML theme
			int resId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				tintColor = ThemeUtils.getThemeColor(this, resId);
				this.tintColor = ThemeUtils.toTintColor(tintColor);			
			}

		} else {
			// Use the color from the bitmap's prominent swatch
			this.tintColor = tintColor;
		}

		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView time_current = findViewById(R.id.time_current);
		if (time_current != null) {
			time_current.setTextColor(this.tintColor);
		}
		TextView status_text = findViewById(R.id.status_text);
		if (status_text != null) {
			status_text.setTextColor(this.tintColor);
		}
		TextView time_total = findViewById(R.id.time_total);
		if (time_total != null) {
			time_total.setTextColor(this.tintColor);
		}
		TextView track_text = findViewById(R.id.track_text);
		if (track_text != null) {
			track_text.setTextColor(this.tintColor);
		}
		TextView date_text = findViewById(R.id.date_text);
		if (date_text != null) {
			date_text.setTextColor(this.tintColor);
		}
		
	}	
	
	/**
	 * Starts playback in the current playMode, so the preference chosen in onStart decides between
	 * streaming and downloading.
	 */
	private class PlayClickListener implements View.OnClickListener {
		public PlayClickListener() { }  
		@Override public void onClick(View v) {	startPlayback(playMode); getActivityTitleForAnalytics(); }
	}	
	/**
	 * Created once, so updatePlayPauseButtons can swap the buttons layout between two fixed
	 * listener instances.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();



	/**
	 * Acts only when the service holds this playlist and its current index is trackIndex, so
	 * pressing pause on one episode cannot pause another. The cache entry is marked PAUSED before
	 * the PAUSE action is delivered through startService.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null
				&& isPlaylistActive() && isPlayingCurrentTrack()) {

			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.GalviTia.Chip.audio.action.PAUSE", null, 
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	private class PauseClickListener implements View.OnClickListener {
		public PauseClickListener() { }  
		@Override public void onClick(View v) { pausePlayback(); }
	}	
	private PauseClickListener pauseClickListener = new PauseClickListener();



	/**
	 * Exactly one of play and pause is visible at a time. The whole buttons layout gets the
	 * listener that matches the visible button, so a tap anywhere on it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		
		if (playButton == null) {playButton = findViewById(R.id.play); }
		if (pauseButton == null) {pauseButton = findViewById(R.id.pause); }
		
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) { playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE); }
		if (pauseButton != null) { pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE); }
		
	}
	
	/**
	 * Without a bound cache service the status line is left unchanged.
	 */
	private void updateCacheStatus(String fromUri) {
		if (audioCacheService != null) {
			showCacheStatus(audioCacheService.getStatus(fromUri));
		}
	}
	
	/**
	 * True when the service's playlist is the same list as ours, according to
	 * Playlist.isSamePlaylist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Compares only playlist identity and the service's current index, not whether audio is
	 * actually playing. Callers add isPlaying or isPaused checks when the state matters.
	 */
	private boolean isPlayingCurrentTrack() {
		return ( audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex
				);
	}

	
	/**
	 * The value is in milliseconds, matching the seek bar maximum of duration * 1000 set in
	 * showTrack. It is 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}
	

	/**
	 * Skips ids that are already present, so the menu gains no duplicate entries when an item is
	 * added more than once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
		MenuItem menuItem = menu.findItem(itemId);
		if (menuItem == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
		}
	}
	

	/**
	 * Registered in onCreate for the play button, pause button and buttons layout. Items use the
	 * numeric ids 11 to 19, which onContextItemSelected handles with the same numbers.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without the cache service or a playlist, only the header title is shown.
		if (audioCacheService == null || playlist == null) {
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		// Remote track with no cached copy: offers download, cancel, stream, pause and stop
		// according to the cache and playback state.
		if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentUri())) {

			// Download entries need downloadsEnabled and a cache state that isDownloadable
			// accepts, for example NONE but not QUEUED.
			if (downloadsEnabled && isDownloadable(getCurrentUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueued(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			
			final String fromUri = getCurrentUri();
			// Stream is offered unless the cache already reports the file as streaming,
			// downloading, downloaded, playing or paused.
			boolean allowStream = true;
			if (audioCacheService != null) {
				CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
				if (status == CacheItem.CacheState.STREAMING
						|| status == CacheItem.CacheState.DOWNLOADING
						|| status == CacheItem.CacheState.DOWNLOADED
						|| status == CacheItem.CacheState.PLAYING
						|| status == CacheItem.CacheState.PAUSED) {
					allowStream = false;
				}
			}
			if (allowStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			if (isPlayingCurrentTrack()) {
				if (audioService.isPlaying()) {				
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
			}
			if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {				
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

		} else {

			// Local or already cached track: Play appears unless this track is playing now, Pause
			// while it plays, and Stop while it plays or is paused.
			if (audioService != null) {

				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {				
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {				
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {				
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}

			} else {

				// With no audio service isPlayingCurrentTrack is false, so the condition
				// short-circuits and Play is added without calling the service.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {				
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

			}
		}

		// Reads the field directly, so Rewind appears only after the seek bar has been looked up
		// and shows a position past zero.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.isCached(getCurrentUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Ids match those added in onCreateContextMenu. Unknown ids go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Download and play. The fallback intent sets AUTOPLAY true, which the DOWNLOADED handler
		// in AudioCacheServiceReceiver reads from its broadcast to start playback.
		case 11:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, true);
			} else {
				Intent intent = new Intent("com.GalviTia.Chip.AudioCache.action.DOWNLOAD", null, 
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.GalviTia.Chip.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.GalviTia.Chip.extra.AUTOPLAY", true);
				startService(intent);
			}
			getActivityTitleForAnalytics();
			break;
		// Download only. The fallback intent carries AUTOPLAY false, so the finished download is
		// marked DOWNLOADED and does not play.
		case 12:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);
			} else {
				Intent intent = new Intent("com.GalviTia.Chip.AudioCache.action.DOWNLOAD", null, 
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.GalviTia.Chip.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.GalviTia.Chip.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		// Cancel works only through a bound cache service; there is no intent fallback.
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
		// Forces STREAM whatever the preferred play mode is.
		case 14:
			startPlayback(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			break;
		case 15:
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			break;
		case 16:
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			break;
		// Stop is sent only when the service is playing this playlist, so another screen's
		// playback is left alone.
		case 17:
			if (isPlaylistActive()) {
				Intent intent = new Intent("com.GalviTia.Chip.audio.action.STOP", null, 
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		// Seeks the service to 0 and zeroes the saved progress of the playlist's current item,
		// which is the playing one and may differ from trackIndex. The seek bar is reset only when
		// the displayed track is that playing one.
		case 18:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			break;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentUri());
			} else {
				Intent intent = new Intent("com.GalviTia.Chip.AudioCache.action.DELETE", null, 
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.GalviTia.Chip.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Runs on the seek bar's message queue and posts itself again every second while the service
	 * is playing. When playback pauses it makes one last update and stops, so bindPlayerUi must
	 * post it again on resume. Only the track shown here moves the bar.
	 */
	private final Runnable progressRunnable = new Runnable() {
		public void run() {
			if (seekBar != null) {
				if (audioService != null) {
					if (audioService.isPlaying() || audioService.isPaused()) {						
						boolean playingList = (playlist != null 
								&& playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isCurrentTrack = playingList
								&& audioService.currentTrackIndex == trackIndex;
						if (isCurrentTrack) {
							int pos = audioService.getCurrentPosition();
							// A position of 0 or a negative error value both show 0:00.
							if (pos > 0) {
								seekBar.setProgress(pos);
								setCurrentTimeText(FormatUtils.formatTime(pos));
							} else {
								// Zero or error: set to zero
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
							}
						}
						if (audioService.isPlaying()) {			
							seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
						}
					}
				}
			}
		}
	};	


	/**
	 * Each run flips currentTimeText between visible and invisible. It does nothing while the time
	 * text has not yet been looked up.
	 */
	private BlinkTask blinkTask = new BlinkTask(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});


	/**
	 * Also looks the seek bar up if needed, because it can run from a broadcast after onStop has
	 * cleared the field.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}


	/**
	 * Applies the same rules as onPrepareOptionsMenu, but changes a visibility only when it
	 * differs from the current one. The menu is invalidated only when something actually changed,
	 * so repeated progress broadcasts do not rebuild it.
	 */
	private void updateDownloadMenuItems() {
		boolean changed = false;
		// Without the cache service or a playlist, all three download-related items are hidden.
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}

		} else {
			String uriPath = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);

			boolean hasMedia = audioItem != null && audioItem.isRemote();
			boolean isCached = audioCacheService.isCached(uriPath);
			// Remote track with no cached copy: download follows isDownloadable, and cancel is
			// shown while the cache reports DOWNLOADING.
			if (hasMedia && !isCached) {
				if (downloadItem != null) {
					boolean visible = downloadItem.isVisible();
					boolean newVisible = hasMedia && !isCached && isDownloadable(uriPath);
					if (visible != newVisible) {
						downloadItem.setVisible(newVisible);
						changed = true;
					}
				}

				if (cancelDownloadItem != null) {
					boolean visible = cancelDownloadItem.isVisible();
					boolean downloading = hasMedia && !isCached 
							&& (audioCacheService != null 
							&& audioCacheService.getStatus(uriPath) == CacheItem.CacheState.DOWNLOADING);
					if (visible != downloading) {
						cancelDownloadItem.setVisible(downloading);
						changed = true;
					}
				}

				if (deleteItem != null) {
					boolean visible = deleteItem.isVisible();
					boolean newVisible = hasMedia && audioCacheService.isCached(getCurrentUri());
					if (visible != newVisible) {
						deleteItem.setVisible(newVisible);
						changed = true;
					}
				}

			} else {

				// Local or already cached track: no download or cancel, and delete only for a
				// remote item that is cached.
				if (downloadItem != null && downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
				if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
				if (deleteItem != null && deleteItem.isVisible() != (hasMedia && isCached)) {
					deleteItem.setVisible(hasMedia && isCached);
					changed = true;
				}

			}
		}

		// supportInvalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, which
		// recomputes every item from scratch.
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String t) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) { currentTimeText.setText(t); }
	}


	/**
	 * Writes raw text such as buffering or byte counts, bypassing the state labels used by
	 * showCacheStatus.
	 */
	private void setStatusMessage(String textStatus) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) { statusText.setText(textStatus); } 
	}
	

	/**
	 * STOPPED and READY clear the line. Every other state shows its label from
	 * CacheState.getLabel.
	 */
	private void showCacheStatus(CacheItem.CacheState status) {
		
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		} 
	}
	
	

	/**
	 * Starts the blink of the current-time text used while paused; it does not move the seek bar.
	 * The running flag keeps a second call from posting the blink twice.
	 */
	private void startBlink() {
		// The running flag is also cleared by stopBlink, so a later pause can start the blink
		// again.
		if (blinkTask != null) {
			if (!blinkTask.running) {
				blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.interval);
				blinkTask.running = true;
			}
		}
	}


	/**
	 * Does nothing until currentTimeText has been looked up. Otherwise it removes the pending tick
	 * and forces the text visible, so a blink can never leave the time hidden.
	 */
	private void stopBlink() {
		if (blinkTask != null && currentTimeText != null) {
			blinkTask.handler.removeCallbacks(blinkTask.runnable);
			blinkTask.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * An empty URI never matches, so broadcasts are ignored while no track is shown and
	 * getCurrentUri returns an empty string.
	 */
	private boolean isCurrentFile(String fromUri) {
		return (fromUri != null 
				&& fromUri.length() > 0 
				&& fromUri.equals(getCurrentUri()));
	}	
	

	/**
	 * False when no cache service is bound. Otherwise any state except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING allows a download; PAUSED or STREAMING, for example, return true.
	 */
	private boolean isDownloadable(String uriPath) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uriPath);
			if (status != CacheItem.CacheState.QUEUED 
					&& status != CacheItem.CacheState.DOWNLOADING
					&& status != CacheItem.CacheState.DOWNLOADED) {
				return status != CacheItem.CacheState.PLAYING;
			}
		}
		return false;
	}


	/**
	 * True for QUEUED and DOWNLOADING, which are the states in which a cancel makes sense.
	 */
	private boolean isQueued(String uriPath) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uriPath);
			if (status == CacheItem.CacheState.QUEUED 
					|| status == CacheItem.CacheState.DOWNLOADING) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gives an empty string when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentUri() {
		return (playlist != null && playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).uri : "");
	}


	/**
	 * An index that getItem rejects leaves trackIndex and the screen unchanged. Otherwise the
	 * method fills the texts, restores saved progress, sets the duration, refreshes the menu
	 * items, and brings the buttons and status into line with the service's playback state.
	 */
	private void showTrack(int index) {
		if (playlist == null) { return; }
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem == null) { return; }

		trackIndex = index;
		String title = audioItem.title;
		String description = audioItem.description;
		String dateText;
		// A parseable date becomes an abbreviated relative span such as "3 days ago". An
		// unparseable date is shown as received, and an empty one hides the date view.
		if (audioItem.date != null && audioItem.date.length() > 0) {
			Date date = DateParser.parse(audioItem.date);
			Date now = new Date();
			if (date != null) {
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateText = audioItem.date;
			}
		} else {
			dateText = "";
		}

		TextView titleView = findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}

		TextView trackView = findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Passes trackIndex + 1 and the playlist size, so index 0 of a 12-item playlist gives
			// the format arguments 1 and 12.
			String trackString = getString(R.string.x_of_y, trackIndex + 1,
					playlist.size());
			if (trackView != null) {
				trackView.setText(trackString);
				trackView.setVisibility(View.VISIBLE);
			}
		} else if (trackView != null) {
			trackView.setVisibility(View.GONE);
		}

		TextView dateView = findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (dateView != null) {
				dateView.setText(dateText);
				dateView.setVisibility(View.VISIBLE);
			}
		} else if (dateView != null) {
			dateView.setVisibility(View.GONE);
		}

		TextView descriptionView = findViewById(R.id.description_text);
		if (descriptionView != null) {
			if (description != null) {
				descriptionView.setText(description);
			} else {
				descriptionView.setText(getString(R.string.no_description));
			}
		}

		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = findViewById(R.id.artist_text);
		String artistText = "";
		if (artistText.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistView != null) {
				artistView.setText(artistText);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistView != null) {
				artistView.setVisibility(View.GONE);
			}
		}

		// Status and saved progress come from the cache service and are skipped when it is not yet
		// bound; cacheConnection repeats both once it connects.
		updateCacheStatus(audioItem.uri);
		restoreSavedProgress(audioItem.uri);

		// The total time and seek bar range change only for a positive duration; with zero the
		// previous values remain.
		if (audioItem.duration > 0) {
			setTotalTimeText(FormatUtils.formatSeconds(audioItem.duration));
			if (getSeekBar() != null) {
				// Duration is in seconds, the seek bar in milliseconds
				seekBar.setMax(audioItem.duration * 1000);
			}
		}

		// The go-to-track and download items depend on the new trackIndex, so they are recomputed
		// here.
		updateGotoTrackItem();
		updateDownloadMenuItems();

		// Uses the same per-state handling as the STATE_CHANGED broadcast, so a screen opened
		// mid-playback starts in the right state.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				bindPlayerUi();
				stopBlink();
				showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlink();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlink();
				showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlink();
				// Playing downloaded files should not show buffering
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()
							&& (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityNames.getTitle(this, parentIndex)).append(")");
	}
	
	
	/**
	 * Always looks the seek bar up again, since onStop clears it. When the service is prepared and
	 * on this track, the service's duration and live position win and the progress ticker starts.
	 * Otherwise the bar shows the position saved in the cache, or zero.
	 */
	private void bindPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {

			boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isPlaylistActive
					&& audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isCurrentTrack) {
				// Replaces the seconds-based maximum from showTrack with the player's own duration
				// in milliseconds.
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getCurrentPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTimeText(FormatUtils.formatTime(pos));
				} else {
					// Zero or error: set to zero
					seekBar.setProgress(0);	
					setCurrentTimeText("0:00");
				}
				int total = audioService.getDuration();
				if (total > 0) {
					setTotalTimeText(FormatUtils.formatTime(total));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {			
					seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
				}

			} else {
				// Set to resume time if cached, otherwise zero
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && audioItem != null) {
					int progress = audioCacheService.getProgress(audioItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(FormatUtils.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);	
				}	
			}
			
			// Replaced on every call, so only one listener is ever attached.
			SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {

					// fromUser filters out the programmatic setProgress calls made by the ticker
					// and the broadcasts, which would otherwise seek the player and overwrite the
					// saved progress on every update.
					if (fromUser && audioService != null) {

						boolean isPlaylistActive = (playlist != null 
								&& playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isCurrentTrack = isPlaylistActive
								&& audioService.currentTrackIndex == trackIndex;
						if (isCurrentTrack) {
							// A drag on a track that is not playing only moves the bar. The
							// position is still stored in the cache, and startPlayback sends the
							// bar's position as SEEK_TO.
							audioService.seekTo(progress);
						}
						setCurrentTimeText(FormatUtils.formatTime(progress));						
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
				public void onStartTrackingTouch(SeekBar sb) { }
				public void onStopTrackingTouch(SeekBar sb) { }
			};
			seekBar.setOnSeekBarChangeListener(seekBarListener);
			
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * startService keeps the service running on its own, apart from the binding. When not yet
	 * bound, the bind's onServiceConnected calls bindPlayerUi; when already bound, the UI is
	 * refreshed at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindStarted = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			bindPlayerUi();
		}
	}	
	
	/**
	 * Chooses how to play the track at trackIndex. Local files and assets play at once. A remote
	 * track that is not a live stream plays from the cache if cached, streams in STREAM mode, or
	 * is downloaded with autoplay in other modes. Every path that plays first stores the seek bar
	 * position as the track's progress.
	 */
	private void startPlayback(PlayMode playMode) {

		if (playlist == null) { return; }
		if (!playlist.isValidIndex(trackIndex)) { return; }

		// Handing our playlist to a bound service before the PLAY intent keeps the TRACK_INDEX
		// extra pointing into the same list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) { return; }

		if (audioItem.isLocalFile() || audioItem.isAsset()) {

			Intent intent = new Intent("com.GalviTia.Chip.audio.action.PLAY", null, 
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.GalviTia.Chip.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.GalviTia.Chip.extra.PLAYER_TYPE", 2);

			// Sent as SEEK_TO so playback resumes at the bar's position, for example after the
			// user dragged it while stopped.
			int seekPos = getSeekPosition();
			intent.putExtra("com.GalviTia.Chip.extra.SEEK_TO", seekPos);
			if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri, seekPos);
			}

			showCacheStatus(CacheItem.CacheState.PLAYING);

			startAudioService(intent);	

		} else if (!audioItem.isLiveStream() && audioItem.isRemote()) {

			if (audioCacheService == null) {
				// The cache service decides whether a remote file is cached, so without it the
				// remote paths cannot run.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				
			} else if (audioCacheService.isCached(audioItem.uri)) {

				Intent intent = new Intent("com.GalviTia.Chip.audio.action.PLAY", null, 
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.GalviTia.Chip.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.GalviTia.Chip.extra.PLAYER_TYPE", 2);
				int seekPos = getSeekPosition();
				intent.putExtra("com.GalviTia.Chip.extra.SEEK_TO", seekPos);
				audioCacheService.setProgress(audioItem.uri, seekPos);

				// Shows STREAMING rather than PLAYING when the service is already streaming this
				// same file.
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
					showCacheStatus(CacheItem.CacheState.STREAMING);
				} else {
					showCacheStatus(CacheItem.CacheState.PLAYING);
				}

				startAudioService(intent);

			} else if (playMode == PlayMode.STREAM) {

				Intent intent = new Intent("com.GalviTia.Chip.audio.action.PLAY", null, 
						getApplicationContext(), AudioService.class);
				intent.putExtra("com.GalviTia.Chip.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.GalviTia.Chip.extra.PLAYER_TYPE", 2);

				int seekPos = getSeekPosition();
				intent.putExtra("com.GalviTia.Chip.extra.SEEK_TO", seekPos);
				audioCacheService.setProgress(audioItem.uri, seekPos);

				// Shows PLAYING when the service is already playing this file from local storage.
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
					showCacheStatus(CacheItem.CacheState.PLAYING);
				} else {
					showCacheStatus(CacheItem.CacheState.STREAMING);
				}

				startAudioService(intent);

			} else if (isDownloadable(audioItem.uri)) {
				
				String uriPath = audioItem.uri;
				if (uriPath != null && uriPath.length() > 0) {
					// Needs writable storage, and tells the user when it is missing.
					boolean isFileAvailableForWriting = ConnectivityCheck.isStorageAvailable();
					if (isFileAvailableForWriting) {
						int seekPos = getSeekPosition();
						audioCacheService.setProgress(audioItem.uri, seekPos);
						boolean downloadStarted = audioCacheService.download(uriPath, false, true);
						if (!downloadStarted) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
				
			}
		} 
	}

	/**
	 * Reconciles this screen's playlist with the one the service already holds before anything
	 * else runs, so the play, pause and stop checks compare the right lists.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The reference from the binder's service holder can be null, in which case the whole
			// setup is skipped and audioBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			if (audioService != null) {

				audioBound = true;
				audioService.setUseCache(true);
				bindPlayerUi();

				// Same list: adopt the service's instance so that both share one current index. A
				// different list that is preparing, playing or paused is left running. An idle or
				// empty service receives our playlist with player type 2.
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// Service has a playlist: see if it is the same
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Use the service's playlist
							playlist = servicePlaylist;
						} else {
							// Not using service playlist
							boolean preparingOrPlaying = 
									servicePlaylist.state == AudioService.PlaybackState.Preparing 
									|| servicePlaylist.state == AudioService.PlaybackState.Playing 
									|| servicePlaylist.state == AudioService.PlaybackState.Paused;
							if (!preparingOrPlaying) {	
								// Replace with our playlist if not playing
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}


					// The go-to-track and other items depend on the service now being known.
					supportInvalidateOptionsMenu();


					// Restarts the blink when the service is paused on the item shown here, for
					// example after returning to the screen.
					if (audioService != null 
							&& playlist.getCurrentIndex() == trackIndex
							&& audioService.playbackState == AudioService.PlaybackState.Paused) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							if (audioItem.isSameItem(audioService.getCurrentItem())) {
								startBlink();	
							}
						}
					}
				} else {
					// With no playlist of our own, the service's list is adopted only when it
					// belongs to player type 2 and its owner class or owner name matches this
					// activity; its current track is then shown.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null 
							&& servicePlaylist.size() > 0
							&& audioService.getPlayerType() == 2) {
						String myClassName = Podcast26785_Episode.this.getClass().getName();
						if (myClassName.equals(servicePlaylist.ownerClassName)
								|| myClassName.contains(servicePlaylist.ownerName)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Selects this podcast's cache file before any status query. It then refreshes the status,
	 * restores saved progress unless the service is live on this track (in which case the live
	 * position wins), and updates the menu items.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			// Set even when the reference is null, so onStop still unbinds.
			cacheBound = true;
			if (audioCacheService != null) {

				audioCacheService.selectCache("Podcast26785_cache.dat");

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);
						
						boolean isCurrentTrack = false;
						if (audioService != null) {
							isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
									&& audioService.currentTrackIndex == trackIndex;
						}
						if (!isCurrentTrack) {
							restoreSavedProgress(audioItem.uri);
						}					
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	

	/**
	 * Only a positive saved position is applied; zero leaves the bar where it is.
	 */
	private void restoreSavedProgress(String fromUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fromUri);
			if (progress > 0) {
				// Saved progress
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(FormatUtils.formatTime(progress));
				}
			}
		}
	}	
	
	/**
	 * Shows "go to current track" when the service is playing another track of this playlist. The
	 * menu is invalidated only when the visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean newVisible = (audioService != null 
					&& trackIndex != -1 
					&& isPlaylistActive()
					&& !(playlist != null && playlist.getCurrentIndex() == trackIndex));
			if (visible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	

	/**
	 * Keeps references to the four items whose visibility changes later. Share is forced into the
	 * action bar with its icon, or removed when showShare is false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);	

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {

			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					// Put share in menu
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}

			}
		} else {
			// Remove share from menu
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Null until onCreateOptionsMenu runs, so every visibility update before then is skipped.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Recomputes every item each time the menu is prepared. downloadsEnabled false hides download,
	 * cancel and delete.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {

				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int playTrackIndex = playlist.getCurrentIndex();
				// Visible when this playlist is active in the service, has a current index, and
				// that index is not the track shown.
				gotoTrackItem.setVisible(isPlaylistActive 
						&& playTrackIndex != -1 && playTrackIndex != trackIndex);

			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uriPath = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);

			boolean hasMedia = audioItem != null && audioItem.isRemote();
			boolean isCached = audioCacheService.isCached(uriPath);
			if (hasMedia && !isCached) {
				if (downloadItem != null) {
					downloadItem.setVisible(hasMedia && !isCached && isDownloadable(uriPath));
				}

				if (cancelDownloadItem != null) {
					// Unlike updateDownloadMenuItems, this uses isQueued, so cancel is also
					// offered while a download is QUEUED.
					cancelDownloadItem.setVisible(hasMedia && !isCached && isQueued(uriPath));
				}

				if (deleteItem != null) {
					deleteItem.setVisible(hasMedia && audioCacheService.isCached(getCurrentUri()));
				}

			} else {

				if (downloadItem != null) {
					downloadItem.setVisible(false);
				}
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(false);
				}
				if (deleteItem != null) {
					deleteItem.setVisible(hasMedia && isCached);
				}

			}

		} else {

			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;	
		switch (item.getItemId()) {	

		case R.id.share:
		{
			// Build subject+body
			String shareText = "";
			String subject = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {

					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;

					String itemText = title;
					if (hasArtist || hasAlbum || hasDate) {
						itemText += " (";
						if (hasArtist) {
							itemText += artist;
							if (hasAlbum) {
								itemText += (", " + album);
							}
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									itemText += (", " + DateUtils.formatDateTime(this, d.getTime(), 
											DateUtils.FORMAT_SHOW_DATE 
											| DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						} else if (hasAlbum) {
							itemText += album;
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									itemText += (", " + DateUtils.formatDateTime(this, d.getTime(), 
											DateUtils.FORMAT_SHOW_DATE 
											| DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						} else if (hasDate) {
							Date d = DateParser.parse(date);
							if (d != null) {
								itemText += DateUtils.formatDateTime(this, d.getTime(), 
										DateUtils.FORMAT_SHOW_DATE 
										| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						itemText += ")";
					}

					shareText = itemText + " " + audioItem.uri;
				}				
			} else {
				shareText = subject;
			}

			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(share);
		}
		break;

		case R.id.preferences:
		{
			Intent i = new Intent(this, PodcastPreferences.class);
			startActivity(i);
		}
		break;

		// Same rule as the context menu Stop: only when this playlist is active in the service.
		case R.id.stop:
			if (isPlaylistActive()) {
				Intent i = new Intent("com.GalviTia.Chip.audio.action.STOP", null, 
						getApplicationContext(), AudioService.class);
				startService(i);
			}			
			break;

		// Download without autoplay, with the same intent fallback as the context menu.
		case R.id.download:
		{
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);
			} else {
				Intent intent = new Intent("com.GalviTia.Chip.AudioCache.action.DOWNLOAD", null, 
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.GalviTia.Chip.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.GalviTia.Chip.extra.AUTOPLAY", false);
				startService(intent);
			}			
			break;

		}
		case R.id.cancel_download:

			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			} 			
			break;

		// Jumps the screen to the track the playlist marks as current; -1 means nothing is
		// playing.
		case R.id.goto_current_track: 

			if (playlist != null) {
				int playTrackIndex = playlist.getCurrentIndex();
				if (playTrackIndex != -1) {
					showTrack(playTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		// Same steps as the context menu Rewind.
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			break;

		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentUri());
			} else {
				Intent intent = new Intent("com.GalviTia.Chip.AudioCache.action.DELETE", null, 
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.GalviTia.Chip.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}			
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}


	
	/**
	 * Wires the play and pause listeners and registers the three button views for the context
	 * menu. It then finds parentIndex, reads the saved track index, sets up the ad layout and
	 * applies the theme tint until a toolbar swatch arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast26785_activity_title);

		playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		
		// Finds this podcast's position in the parent class list by joining the package name with
		// each entry; if no entry matches, parentIndex stays -1.
		if (parentIndex == -1) {
			int[] classArrays = new int[] { 
				    R.array.activity_000_classes
			 };
			for (int c = 0; c < classArrays.length; c++) {
				int matchIndex = -1;
				String[] array = getResources().getStringArray(classArrays[c]);
				String pkg = getPackageName() +".";
				for (int i = 0, x = array.length; i < x; i++) {
					// For example, the package com.GalviTia.Chip plus "." plus the entry
					// Podcast26785 gives com.GalviTia.Chip.Podcast26785, which matches.
					String className = pkg + array[i];
					if ("com.GalviTia.Chip.Podcast26785".equals(className)) {
						matchIndex = i;
						break;
					}
				}
				if (matchIndex != -1) {
					parentIndex = matchIndex;
					break;
				}
			}
		}
		
		if (savedInstanceState != null) {
			// The restored index is shown by onStart, which calls showTrack whenever trackIndex is
			// not -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1) {

			Intent intent = getIntent();
			if (intent != null) {
				int newIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast26785_PlaylistManager.getCurrentPlaylist();
				showTrack(newIndex);
			}
		}
		

		ActivityHelper.setupAdLayout(this, findViewById(R.id.contentAdLayout));
		
		// Makes the volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyTheme(-1);
	}	

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);	
	}

	/**
	 * Read back as "Track" in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause(){
		super.onPause();	
	}


	@Override
	protected void onDestroy() {	
		super.onDestroy();		
	}	

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Reuses this screen for a new episode: it takes the manager's latest playlist when there is
	 * one and shows TRACK_INDEX, where -1 leaves the current track in place.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast26785_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newIndex != -1) {
				showTrack(newIndex);
			}
		}
	}

	/**
	 * The playlist and track are set before binding, so the connection callbacks find them. The
	 * services are bound with START intents, and the receivers are registered once each and
	 * removed again in onStop. The closing bindPlayerUi does nothing until the audio service is
	 * connected.
	 */
	@Override
	protected void onStart() {		
		super.onStart();

		if (playlist == null) {
			playlist = Podcast26785_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast26785_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newIndex != -1) {
						showTrack(newIndex);
					}
				}
			}
		}

		// Read on every start, so a change made in PodcastPreferences applies when the user
		// returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding starts the service if needed and, through onServiceConnected, completes the UI
		// setup.
		if (!audioBound && !audioBindStarted) {
			audioBindStarted = true;
			Intent intent = new Intent("com.GalviTia.Chip.audio.action.START", null, 
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.GalviTia.Chip.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindStarted) {
			cacheBindStarted = true;
			Intent intent = new Intent("com.GalviTia.Chip.AudioCache.action.START", null, 
					getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The null check, together with nulling the receiver in onStop, keeps each receiver
		// registered at most once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GalviTia.Chip.broadcast.STATE_CHANGED");
			filter.addAction("com.GalviTia.Chip.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.GalviTia.Chip.broadcast.POSITION_CHANGED");
			filter.addAction("com.GalviTia.Chip.broadcast.TRACK_CHANGED");
			filter.addAction("com.GalviTia.Chip.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GalviTia.Chip.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.GalviTia.Chip.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.GalviTia.Chip.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.GalviTia.Chip.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.GalviTia.Chip.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.GalviTia.Chip.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.GalviTia.Chip.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.GalviTia.Chip.AudioCache.broadcast.DELETED");
			filter.addAction("com.GalviTia.Chip.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.GalviTia.Chip.AudioCache.broadcast.ERROR");
			filter.addAction("com.GalviTia.Chip.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.GalviTia.Chip.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		bindPlayerUi();
	}

	/**
	 * Saves the cache under the same filename selected in cacheConnection, falling back to a
	 * SAVE_CACHE intent. It then unbinds, clearing the bind flags so the next onStart binds again,
	 * and clears the cached views so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast26785_cache.dat");			
		} else {
			Intent i = new Intent("com.GalviTia.Chip.AudioCache.action.SAVE_CACHE", null, 
					getApplicationContext(), AudioCacheService.class);
			i.putExtra("com.GalviTia.Chip.extra.FILENAME", "Podcast26785_cache.dat");
			startService(i);
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindStarted = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindStarted = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		statusText = null;		
		
		seekBar = null;
	}

	/**
	 * Follows the audio service's broadcasts for state, position, track changes and errors;
	 * NOW_PLAYING_TEXT_CHANGED is received but ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.GalviTia.Chip.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.GalviTia.Chip.extra.STATE");
				int playerType = intent.getIntExtra("com.GalviTia.Chip.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.GalviTia.Chip.extra.CURRENT_ITEM");

				// Player type 2 is the value this activity sends as PLAYER_TYPE, so broadcasts
				// from other player kinds fall into the reset branch.
				boolean isBasicPlayer = (playerType == 2);
				// The broadcast must concern the playlist's current item, and that item must be
				// the one displayed.
				boolean isCurrentTrack = playlist != null 
						&& audioItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioItem.isSameItem(playlist.getCurrentItem());

				if (isBasicPlayer && isCurrentTrack) {

					// The state extra must be the exact name of a PlaybackState constant.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						bindPlayerUi();
						stopBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						// Playing downloaded files should not show buffering
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								boolean needsBuffer = (item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)));
								if (needsBuffer) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}	
					boolean isPlaying = AudioService.PlaybackState.valueOf(state) 
							== AudioService.PlaybackState.Playing;
					if (isPlaying) {
						updateGotoTrackItem();
					}
				} else {
					// Playback belongs to another player or track, so this screen shows a stopped
					// state.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.GalviTia.Chip.broadcast.POSITION_CHANGED".equals(action)) {

				String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FILE");

				// Mirrors the service position on the bar and stores it, so a later visit resumes
				// there.
				if (isCurrentFile(fromUri)) {

					int pos = intent.getIntExtra("com.GalviTia.Chip.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTimeText(FormatUtils.formatTime(pos));
					}
					
					if (audioCacheService != null) {
						audioCacheService.setProgress(fromUri, pos);
					}					
				}
			} else if ("com.GalviTia.Chip.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.GalviTia.Chip.broadcast.TRACK_CHANGED".equals(action)) {

				// The local trackIndex shadows the field, so the comparison names the field
				// through the outer instance; a new index makes this screen follow the service.
				int trackIndex = intent.getIntExtra("com.GalviTia.Chip.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast26785_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("com.GalviTia.Chip.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}			
			}
		}
	}

	/**
	 * Falls back when there is no cache service or the cache has no entry (NONE).
	 */
	private CacheItem.CacheState resolveCacheState(String fromUri, CacheItem.CacheState fallback) {
		CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(fromUri) : CacheItem.CacheState.NONE;
		// For example, a downloaded file that starts playing shows DOWNLOADED rather than PLAYING,
		// because any stored state wins over the fallback.
		return status == CacheItem.CacheState.NONE ? fallback : status;
	}
	
	


	/**
	 * Reports byte progress, cancellation and errors of file downloads, and reacts only to the URI
	 * shown on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.GalviTia.Chip.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())
						) {

					long progressSize = intent.getLongExtra("com.GalviTia.Chip.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("com.GalviTia.Chip.extra.TOTAL_BYTES", 0);
					if (totalSize > 0) {
						setStatusMessage(FormatUtils.formatProgressBytes(context, progressSize, totalSize, 
								context.getString(R.string.downloading_x_of_y_bytesize)));

						// ProgressBar takes int values, so the long byte counts are scaled down by
						// FormatUtils.toKilobytes. The bar is hidden once progress reaches the
						// total.
						int progressSizeKbytes = FormatUtils.toKilobytes(progressSize);

						int maxSizeKbytes = FormatUtils.toKilobytes(totalSize);

						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxSizeKbytes);
							downloadProgress.setProgress(progressSizeKbytes);
							downloadProgress.setVisibility(progressSizeKbytes < maxSizeKbytes ? View.VISIBLE : View.GONE);							
						}
					} else {
						// When the total size is unknown, only the number of bytes received so far
						// is shown.
						setStatusMessage(FormatUtils.formatBytes(context, progressSize, 
								context.getString(R.string.downloading_x_bytesize)));
					}					
					updateDownloadMenuItems();
				}

			} else if ("com.GalviTia.Chip.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);

					if (downloadProgress == null) { downloadProgress = findViewById(R.id.download_progress); }
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}

			} else if ("com.GalviTia.Chip.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {

					String errorMessage = intent.getStringExtra("com.GalviTia.Chip.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}

					if (downloadProgress == null) { downloadProgress = findViewById(R.id.download_progress); }
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			}
		}
	}

	

	/**
	 * Follows cache service events for this podcast; every branch except LOADED reacts only to the
	 * URI shown on screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.GalviTia.Chip.AudioCache.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.GalviTia.Chip.extra.FILENAME");
				// Other podcasts share the cache service, so only the load of this podcast's cache
				// file refreshes the menu.
				if (filename != null && filename.equals("Podcast26785_cache.dat")) {
					updateDownloadMenuItems();
				}			

			} else if ("com.GalviTia.Chip.AudioCache.broadcast.DOWNLOADING".equals(action)) {

				String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					updateDownloadMenuItems();
				}

			} else if ("com.GalviTia.Chip.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.GalviTia.Chip.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())
						) {

					if (downloadProgress == null) { downloadProgress = findViewById(R.id.download_progress); }
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();

					// With autoplay, the cache entry is marked PLAYING, keeping the service's
					// current position when one is available, and PLAY is sent through
					// startAudioService, which binds if needed.
					boolean autoPlay = intent.getBooleanExtra("com.GalviTia.Chip.extra.AUTOPLAY", false);
					if (autoPlay) {
						Intent playIntent = new Intent("com.GalviTia.Chip.audio.action.PLAY", null, 
								getApplicationContext(), AudioService.class);

						showCacheStatus(CacheItem.CacheState.PLAYING);
						if (audioCacheService != null && fromUri != null && playlist != null) {
							// -1 marks that no audio service was available to report a position,
							// so only the state is stored.
							int playbackPosition = -1;
							if (audioService != null) {
								playbackPosition = audioService.getCurrentPosition();
							}
							if (playbackPosition != -1) {
								audioCacheService.setProgressStatus(fromUri, playbackPosition, CacheItem.CacheState.PLAYING);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
							}
						}
						playIntent.putExtra("com.GalviTia.Chip.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.GalviTia.Chip.extra.PLAYER_TYPE", 2);
						startAudioService(playIntent);	

					} else {
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						if (audioCacheService != null && fromUri != null && playlist != null) {
							int playbackPosition = -1;
							if (audioService != null) {
								playbackPosition = audioService.getCurrentPosition();
							}
							if (playbackPosition != -1) {
								audioCacheService.setProgressStatus(fromUri, playbackPosition, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}

			} else if ("com.GalviTia.Chip.AudioCache.broadcast.DELETED".equals(action)) {

				final String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {

					// Remove deleted message after a few seconds
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// After 4500 ms the deleted message is replaced by the live playback
						// state, or by the cache state for this URI when nothing is playing.
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
								}
								updateDownloadMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast26785_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}

			} else if ("com.GalviTia.Chip.AudioCache.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}

			} else if ("com.GalviTia.Chip.AudioCache.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.GalviTia.Chip.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}

			} else if ("com.GalviTia.Chip.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				// STATUS_CHANGE carries the URI in the FILE extra, not FROM_URI.
				final String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 
						&& fromUri.equals(getCurrentUri())) {
					// This file is the current track

					String statusString = intent.getStringExtra("com.GalviTia.Chip.extra.STATUS");
					if (statusString != null) {
						// The status string must be the exact name of a CacheState constant, or
						// valueOf throws.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
						showCacheStatus(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

}
