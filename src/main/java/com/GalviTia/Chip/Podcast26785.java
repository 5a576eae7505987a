/*
 * Runs the podcast episode list screen: it shows a playlist in a RecyclerView and drives playback
 * and downloads through a bound audio service and a bound audio cache service. The playlist comes
 * either from a saved or expanded copy delivered by the playlist manager service through
 * broadcasts, or, when the playlist is not expandable, straight from four parallel string-array
 * resources in onCreate. onStart binds both services and registers four broadcast receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so every service reference is checked
 * for null before use. Context menu entries carry the action as the group id and the track
 * position as the item id. Setting a ringtone passes first through a write-settings check and then
 * a storage-permission check, with the pending request kept in two fields. Track info is fetched
 * by async tasks and shown in a managed dialog.
 */
package com.GalviTia.Chip;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons and its own listener for the
 * adapter's item clicks and per-row context menus, so those callbacks below run against this
 * activity's playlist and service fields.
 */
public class Podcast26785 
	extends AndromoActivity 
	implements View.OnClickListener, AudioListAdapter.AudioListAdapterListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Filled in by audioConnection once the bind completes and cleared in onDestroy; it stays null
	 * until then, so every caller tests it before sending a play, pause or stop intent.
	 */
	private AudioService audioService;
	/**
	 * Filled in by cacheConnection; while it is null, the download and delete menu actions fall
	 * back to starting AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Holds the most recently started cleanup pass; a new one is created on each service
	 * connection and on the cache LOADED broadcast, and onStop cancels whichever one is held.
	 */
	private CacheCleanupTask cacheCleanupTask;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	/**
	 * Gates the Download and Download-and-play context menu entries for remote tracks that are not
	 * yet cached.
	 */
	private static boolean showDownloadOptions = true;

	private int toolbarSwatch;
	@Override
	protected void onToolbarSwatchReady(int newColor, int newTitleTextColor) 
	{
		// -1 marks that no swatch colour was produced, so the previous colour is kept.
		if (newColor != -1)
		{
			toolbarSwatch = newColor;
		}
	}
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
	 * second is the indeterminate progress dialog shown while track info is fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * -1 means not yet read; onCreate fills it from ActivityNames, and it is passed to
	 * ActivityNames.getName to build the fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Names the cache this screen selects in AudioCacheService; the LOADED broadcast is acted on
	 * only when its FILENAME extra equals this value.
	 */
	private static final String CACHE_FILE_NAME = "Podcast26785_cache.dat";

	private Playlist playlist;
	/**
	 * Shared by all instances of the screen and asked in isParentReachable whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
	
	private AudioCacheStore pendingLoader;
	
	// Pending ringtone request: the request code (ringtone, notification or alarm)
	// and the index of the track it applies to.
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Request code for the system write-settings screen; it differs from the menu ids 1 to 3,
	 * which double as the request codes for the storage-permission request, so onActivityResult
	 * and onRequestPermissionsResult can tell the two flows apart.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayMode defaultPlayMode = PlayMode.STREAM;
	
	/**
	 * One Toast is reused by setRepeatMode, so tapping repeat several times replaces the message
	 * text instead of queueing several toasts.
	 */
	private Toast toast = null;

	private int defaultTint = 0xdfffffff;
	private int defaultTintAlt = 0xdfffffff;
	
	/**
	 * The requested flag is set as soon as bindService is called and the bound flag only when the
	 * connection arrives; checking both keeps bindAudioService from binding twice in that gap.
	 * onStop resets both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * These three flags start false, so the ringtone, notification and alarm menu groups do
	 * nothing even when selected; sharing starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	
	/**
	 * When true, onCreateOptionsMenu pins the share action to the toolbar; when false it removes
	 * it.
	 */
	private boolean showShareAction = true;
	
	/**
	 * Looked up lazily with findViewById; onStop drops trackTitleView and seekBar, and playTrack
	 * drops trackTitleView, so later updates look them up again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeView;
	
	private boolean timeBlinkVisible = false;
	/**
	 * Each run applies the current flag and then flips it, so with the flag starting false the
	 * first run hides the time label, the second shows it, and so on.
	 */
	private BlinkTask blinkTask = new BlinkTask(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeView != null)
			{
				if (timeBlinkVisible)
				{
					timeView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Remembers a request to show the refresh spinner that came before the refresh menu item
	 * existed; onCreateOptionsMenu replays it, and it is saved across restarts.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The toolbar refresh item, or null when the menu is not built yet or the refresh entry was
	 * removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Whether the refresh entry stays in the options menu; set for expandable playlists, and saved
	 * across restarts.
	 */
	private boolean needRefreshAction;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it;
	 * showTrackInfo and onPrepareDialog post dialog changes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Texts shown in the track info dialog; showTrackInfo fills them, onPrepareDialog shows them,
	 * and onSaveInstanceState and onCreate carry them across a restart.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched; onPrepareDialog reads it to choose a task, and it is
	 * saved as a parcelable so a restart can resume the fetch.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running info fetch; cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
	 * dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Compared with a track's uri in isDifferentFromLastHtml and carried across restarts in the
	 * saved state.
	 */
	volatile String lastBad7Html;
	
	// Set while the activity is handing over a retained instance during a configuration change
	private boolean retainingInstance;
	/**
	 * Result of Playlist.isExpandable; it decides whether onCreate loads a saved playlist, whether
	 * onRestart reloads or refreshes, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	private boolean pendingPlayerSync;
	
	/**
	 * Inflated once in onCreateDialog and reused by onPrepareDialog, refreshTrackInfoView and
	 * onSaveInstanceState; null until the track info dialog is first built.
	 */
	private View trackInfoView;

	/**
	 * Reacts to playback broadcasts only while the service holds a playlist that isSameAs this
	 * screen's, so news about another screen's playlist is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (isPlaylistPlaying())
			{				
				if ("com.GalviTia.Chip.broadcast.STATE_CHANGED".equals(action))
				{
					intent.getStringExtra("com.GalviTia.Chip.extra.STATE");
					intent.getIntExtra("com.GalviTia.Chip.extra.PLAYER_TYPE", 0);
					
					// A state change redraws every row so each row's play-state marker follows the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.GalviTia.Chip.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The new position, defaulting to 0, moves the seek bar and is written to
						// the time label in FormatUtils.formatTime form.
						int position = intent.getIntExtra("com.GalviTia.Chip.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);

						if (timeView == null)
						{
							timeView = findViewById(R.id.time_current);
						}

						if (timeView != null)
						{
							timeView.setText(FormatUtils.formatTime(position));
						}
					}
				}
				else if ("com.GalviTia.Chip.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {}
				else if ("com.GalviTia.Chip.broadcast.TRACK_CHANGED".equals(action)) {}
				else if ("com.GalviTia.Chip.broadcast.ERROR".equals(action))
				{
					// A playback error replaces the track title line, and through setTrackTitle is
					// also kept for the saved state.
					String errorMessage = intent.getStringExtra("com.GalviTia.Chip.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;
	
	private void setTrackTitle(String text)
	{
		// The text is stored before the view lookup so it survives in onSaveInstanceState even
		// when the title view cannot be found.
		statusText = text;
		
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Handles the cache service's download, delete, load and error broadcasts for this screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.GalviTia.Chip.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// A status change redraws all rows so download progress and cached markers update.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.GalviTia.Chip.AudioCache.broadcast.DOWNLOADED".equals(action)
			         || "com.GalviTia.Chip.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
				// The download's source uri must be non-empty and part of this playlist, otherwise
				// the broadcast belongs to another screen and is ignored.
				if (fromUri != null && fromUri.length() > 0)
				{
					int index = -1;
					
					if (playlist != null)
					{
						index = playlist.indexOf(fromUri);
					}
					if (index != -1)
					{
						// Autoplay is asked for by the download-and-play fallback intent; the
						// playlist is handed to the service with player type 2 and cache use on,
						// then PLAY is started at the track's index.
						if (intent.getBooleanExtra("com.GalviTia.Chip.extra.AUTOPLAY", false))
						{
							if (audioService != null)
							{
								audioService.setPlaylist(Podcast26785.this.playlist);
								audioService.playerType = 2;
								audioService.setUseCache(true);
							}

							Intent i = new Intent(
							   "com.GalviTia.Chip.audio.action.PLAY",
							   null,
							   Podcast26785.this,
							   AudioService.class);
							i.putExtra("com.GalviTia.Chip.extra.TRACK_INDEX", index);
							i.putExtra("com.GalviTia.Chip.extra.PLAYER_TYPE", 2);
							startService(i);

							// Binds in case the screen was not yet bound; bindAudioService returns
							// early when a bind is already bound or requested.
							bindAudioService();
						}
					}
				}
			}
			else if ("com.GalviTia.Chip.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					int index = -1;
					
					if (playlist != null)
					{
						index = playlist.indexOf(fromUri);
					}
					// The deletion toast appears only for a uri found in this playlist.
					if (index != -1)
					{
						Toast.makeText(Podcast26785.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.GalviTia.Chip.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.GalviTia.Chip.extra.FILENAME");
				// Only a load of this screen's cache file starts a cleanup pass and redraws the
				// list; loads of other caches are skipped.
				if (fileName != null && fileName.equals(CACHE_FILE_NAME))
				{
					cacheCleanupTask = new CacheCleanupTask();
					if (cacheCleanupTask != null)
					{
						cacheCleanupTask.execute(new Void[0]);
					}
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.GalviTia.Chip.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.GalviTia.Chip.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.GalviTia.Chip.extra.ERROR_MESSAGE");
				// Empty or missing error messages produce no toast.
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast26785.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// Handle alerts broadcast by the PlaylistManager service to the UI thread
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// A loaded playlist replaces the current one. attachToService is decided first,
			// against the old playlist: it stays true only when the service exists and either
			// holds no playlist or holds one that isSameAs the old list, so a service busy with
			// another playlist is not handed this one.
			if ("com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean attachToService = true;
				
				if (audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Podcast26785.this.playlist)))
				{
					attachToService = false;
				}
				
				// Repeat is reset to OFF and the shuffle mode taken from getShuffleMode on every
				// playlist the manager delivers.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Podcast26785_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null)
				{
					Podcast26785.this.playlist = playlist;
					Podcast26785.this.playlist.repeatMode = repeatMode;
					Podcast26785.this.playlist.shuffleMode = shuffleMode;
					
					// This carries the service's current track and state onto the new list before
					// the adapter is rebuilt, so the rows show the right playing track.
					syncWithServicePlaylist(Podcast26785.this.playlist);
			
					setupAdapter();
					// Only a loaded playlist is saved here; the expanded case below relies on the
					// SAVE_AFTER_EXPANDING extra sent by refreshPlaylist.
					savePlaylist();
					
					if (attachToService)
					{
						audioService.setPlaylist(Podcast26785.this.playlist);
						audioService.playerType = 2;
					}
					
					// Rebuilding the menu makes onPrepareOptionsMenu recompute whether the
					// go-to-current-track item is visible.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved copy to load, the playlist is expanded from its source and the
				// refresh spinner is shown.
				refreshPlaylist();
			}
			else if ("com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// An expanded playlist is taken on the same way as a loaded one, and the refresh
				// spinner is hidden afterwards even when the manager returned no playlist.
				boolean attachToService = true;
				
				if (audioService == null
					|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(Podcast26785.this.playlist)))
				{
					attachToService = false;
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Podcast26785_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null)
				{
					Podcast26785.this.playlist = playlist;
					Podcast26785.this.playlist.repeatMode = repeatMode;
					Podcast26785.this.playlist.shuffleMode = shuffleMode;
					
					syncWithServicePlaylist(Podcast26785.this.playlist);
			
					setupAdapter();

					if (attachToService)
					{
						audioService.setPlaylist(Podcast26785.this.playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}

				hideRefreshAction();
			}
			else if ("com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.GalviTia.Chip.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Only ERROR_EXPANDING stops the refresh spinner.
					LoadStatus status = LoadStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Handle the SetRingtoneService's broadcasts
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.GalviTia.Chip.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.GalviTia.Chip.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;

	
	// Service bindings
	
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service object is read from the binder's service field and stored for all later
			// calls.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.service.get();
			audioBound = true;
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding no playlist, or an empty one, is given this screen's playlist
				// with player type 2 and cache use on.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}
				else
				{
					// When the service already holds the same playlist, the screen adopts the
					// service's own instance, so index and state changes the service makes show up
					// here and in the adapter; a different playlist is left untouched.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setUseCache(true);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// A cleanup pass is started after the playlist choice so cache statuses match what
				// the service is now playing.
				cacheCleanupTask = new CacheCleanupTask();
				if (cacheCleanupTask != null)
				{
					cacheCleanupTask.execute(new Void[0]);
				}

				// A pending sync waiting for the service starts the first track once the service
				// is connected and a playlist exists.
				if (pendingPlayerSync)
				{
					playTrack(0);
					pendingPlayerSync = false;
				}
			}
			
			// Invalidating the menu lets the go-to-current-track item reflect the newly known
			// service.
			supportInvalidateOptionsMenu();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioBound = false;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.service.get();
			cacheBound = true;

			// The cache is selected first, so the LOADED broadcast for CACHE_FILE_NAME can follow
			// and the calls below refer to this screen's cache.
			audioCacheService.selectCache(CACHE_FILE_NAME);
			
			if (audioService != null)
			{
				// Cache use is switched on only when the service is already playing this screen's
				// playlist.
				if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
				{
					audioService.setUseCache(true);
				}
			}

			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				// The adapter gets the cache store so rows can show cached and downloading states.
				adapter.setCacheStore(audioCacheService);
			}

			cacheCleanupTask = new CacheCleanupTask();
			if (cacheCleanupTask != null)
			{
				cacheCleanupTask.execute(new Void[0]);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// On disconnect the adapter loses its cache store and stops asking it for states.
			cacheBound = false;

			pendingLoader = null;

			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheStore(null);
			}
		}
	};

	/**
	 * Polls the service position: progress -1 is passed to the seek bar and shown as 0:00, any
	 * other value is shown in time form. It reposts itself one second later only while the service
	 * is playing, so polling stops once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getCurrentPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						if (timeView == null)
						{
							timeView = findViewById(R.id.time_current);
						}
						if (timeView != null)
						{
							timeView.setText(FormatUtils.formatTime(progress));
						}
					}
					else
					{
						seekBar.setProgress(progress);
						if (timeView == null)
						{
							timeView = findViewById(R.id.time_current);
						}
						if (timeView != null)
						{
							timeView.setText("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored. The playlist is published through the manager's static
		// current playlist so the episode screen can read it, and CLEAR_TOP reuses an episode
		// screen already on the stack.
		if (position >= 0)
		{
			Intent i = new Intent(this, Podcast26785_Episode.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("TRACK_INDEX", position);

			Podcast26785_PlaylistManager.setCurrentPlaylist(playlist);

			ActivityHelper.startWithInterstitial(this, new ActivityStarter(this, i));
		}
	}

	/**
	 * These values are used as context-menu group ids, while the item id carries the track
	 * position; onContextItemSelected reads them back the same way. Ids 1 to 3 also serve as
	 * permission request codes.
	 */
	private static final int MENU_ITEM_SET_AS_RINGTONE = 1;
	private static final int MENU_ITEM_SET_AS_NOTIFICATION = 2;
	private static final int MENU_ITEM_SET_AS_ALARM = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_GET_TRACK_INFO = 6;
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_STREAM = 14;
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_DELETE_CACHED_COPY = 19;
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		// The menu is built only for a valid index in the current playlist; the header falls back
		// to a generic title when the item is null.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				// First branch: remote items that are not local files and not yet in the cache;
				// the else branch covers local files and cached copies.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
				{
					if (showDownloadOptions)
					{
						CacheItem.CacheState state;
						// The status is read once inside the condition; downloading is offered
						// unless the item is already queued, downloading, downloaded or playing.
						boolean canDownload = audioCacheService != null
							&& (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
						if (canDownload)
						{
							// Download-and-play is left out while the item is streaming, since it
							// is already being played from the network.
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(MENU_ITEM_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play); // Download and play
							}
							
							menu.add(MENU_ITEM_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download); // Download
						}
					}

					if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(MENU_ITEM_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download); // Cancel download
					}

					CacheItem.CacheState state;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null
						&& (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
						&& state != CacheItem.CacheState.DOWNLOADING
						&& state != CacheItem.CacheState.DOWNLOADED
						&& state != CacheItem.CacheState.PLAYING;
					if (canStream)
					{
						menu.add(MENU_ITEM_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream); // Stream
					}

					// A row counts as the current track only when the service holds this same
					// playlist and the row's position is the playlist's current index.
					boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					if (isCurrentTrack && audioService.isPlaying())
					{
						menu.add(MENU_ITEM_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause); // Pause
					}

					// Stop is offered while the current track plays or is paused, with rewind only
					// past position 0; for any other track rewind appears when the cache has saved
					// progress above 0 for its uri.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_ITEM_STOP, position, Menu.NONE, R.string.audio_context_menu_stop); // Stop

						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(MENU_ITEM_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind); // Rewind
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(MENU_ITEM_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind); // Rewind
					}
				}
				else
				{
					boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					// This branch reads the state stored on the playlist, which
					// syncWithServicePlaylist copies from the service, rather than asking the
					// service directly.
					AudioService.PlaybackState playbackState = playlist.state;
					// Play is offered unless this row is the current track and already playing;
					// pause needs Playing or Preparing, and stop any state but Stopped.
					if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
					{
						menu.add(MENU_ITEM_PLAY, position, Menu.NONE, R.string.audio_context_menu_play); // Play
					}

					if (isCurrentTrack)
					{
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
						{
							menu.add(MENU_ITEM_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause); // Pause
						}
						
						if (playbackState != AudioService.PlaybackState.Stopped)
						{
							menu.add(MENU_ITEM_STOP, position, Menu.NONE, R.string.audio_context_menu_stop); // Stop
						}

						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(MENU_ITEM_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind); // Rewind
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(MENU_ITEM_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind); // Rewind
					}

					// Deleting the cached copy is offered only when the uri is in the cache.
					if (item != null && audioCacheService.isCached(item.uri))
					{
						menu.add(MENU_ITEM_DELETE_CACHED_COPY, position, Menu.NONE, R.string.audio_context_menu_delete); // Delete Cached Copy
					}
				}
			}
			
			// Share is added for any valid row, whatever its cache state.
			if (shareEnabled)
			{
				menu.add(MENU_ITEM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**************************************************************/

	private static String getAnalyticsEventName()
	{
		// Lower-cases the type name and appends a suffix, giving "podcast_event".
		return ("Podcast".toLowerCase() + "_event");
	}
	
	/**************************************************************/
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Podcast");
	}
	
	/**************************************************************/
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
	        return (getString(R.string.Podcast26785_activity_title));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker, with the "material" tag, whether the parent screen can be
		// reached.
		return parentChecker.isReachable(this, "material"); 
	}
	
	/**************************************************************/
	
        private String buildNowPlayingText(AudioItem item)
	{
		// Produces "title (album, artist, date) uri" inside the listening_to string. An untitled item
		// gives just its uri, and an item without a uri gives "".
		String name = "";
		
		if (item != null)
		{
			name = item.title;
			if (name != null && name.length() > 0)
			{
				String album = item.album, artist = item.artist, date = item.date;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				// hasDate needs DateParser to accept the string, so a non-empty but unparseable
				// date adds nothing.
				boolean hasDate = DateParser.parse(date) != null;
				
				// Example: title "Ep 1", no album, artist "Host", no usable date and uri "u" give
				// "Ep 1 (Host) u"; with an album "A" as well it becomes "Ep 1 (A, Host) u".
				if (hasAlbum || hasArtist || hasDate)
				{
					name += " (";
					if (hasAlbum)
					{
						name += album;
						if (hasArtist)
						{
							name += ", " + artist;
						}
						if (hasDate)
						{
							name += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtist)
					{
						name += artist;
						if (hasDate)
						{
							name += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						name += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					name += ")";
				}
				name = (name.length() > 0 ? name + " " : name) + item.uri;
			}
			else
			{
				// An untitled item falls back to its uri, and a null or empty uri gives "".
				name = item.uri;
				if (name != null && name.length() > 0)
				{
					name = item.uri;
				}
				else
				{
					name = "";
				}
			}
		}
		else
		{
			
			name = "";
		}

		return getString(R.string.listening_to, name);
	}
	
	/**************************************************************/

	void showTrackInfo(final AudioItem item, final Track track)
	{
		// The task and item fields are cleared at once so a later cancel of the progress dialog
		// finds no task to cancel; the dialog work itself is posted to the handler.
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					

					// A null track or the shared empty Track means no stream metadata: the title
					// is the item's title alone and the stream section is blank.
					if (track == null || track == Track.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String separator = System.getProperty("line.separator");

						// With stream metadata, the stream's current title goes below the item
						// title after a blank line, and the stream block lists online or offline
						// status (track.status not 0 means online), current and unique listeners,
						// peak, maximum and bitrate, one per line.
						if (track.getTitle().length() > 0)
						{
							trackInfoTitle = item.title + separator + separator + track.getTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast =
							(track.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
								separator +
							getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) +
								separator +
							getString(R.string.metadata_peak_listeners, track.peakListeners) +
								separator +
							getString(R.string.metadata_max_listeners, track.maxListeners) +
								separator +
							getString(R.string.metadata_bitrate, track.bitrate);
					}
					
					// Artist, album and year are cleared on each call, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					// The scroll offset is reset so a newly shown result starts at the top of the
					// dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}
	
	// The podcast-item track info flow (Podcast26785_TrackInfoCallback, Podcast26785_ItemInfoFallback):
	// the fetch ends, the new result starts at the top, and a track info view already built shows it
	// from there.
	void dismissTrackInfoLoading()
	{
		trackInfoTask = null;
		gettingTrackItem = null;
	}

	void prepareTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	void refreshTrackInfoView()
	{
		// Before the dialog is first created there is no view, and this does nothing.
		View scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
		if (scrollView != null)
		{
			scrollView.scrollTo(0, trackInfoScrollY);
		}
	}

	/**************************************************************/

	private void setRepeatMode(Playlist.RepeatMode newMode, String notification)
	{
		// The mode goes to the service first, then to this playlist, then to the preferences, so a
		// service playing another list also switches.
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}

		// The repeat mode is stored in the "com.GalviTia.Chip.SoundBoardActivity" preferences
		// under REPEAT_MODE. commit writes synchronously.
		SharedPreferences preferences = getSharedPreferences("com.GalviTia.Chip.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}

		// Menu choices pass null and show no toast; the repeat button passes a message.
		if (notification != null && notification.length() > 0)
		{
			if (notification != null && notification.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(notification);
					toast.show();
				}
			}
		}
	}

	private void showPermissionDialog(String text, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelAction)
	{
		// One listener serves both buttons and tells them apart by the button id; the cancel
		// listener covers back-press and outside taps.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelAction).create().show();
	}

	private boolean isDifferentFromLastHtml(String bad7Html)
	{
		// True only for a non-null argument that differs from lastBad7Html; while lastBad7Html is
		// null any non-null uri counts as different.
		return bad7Html != null && !bad7Html.equals(lastBad7Html);
	}

	/**************************************************************/
	
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

	/**************************************************************/
	
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// The request is stored before the dialog so that onActivityResult can resume it after the
		// user returns from the system write-settings screen.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// OK opens the write-settings screen for this package, and its result
							// comes back under WRITE_SETTINGS_PERMISSION_REQUEST; any other button
							// clears the pending request.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.GalviTia.Chip"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**************************************************************/
	
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		// Second stage of setting a sound: write settings is already allowed, and external-storage
		// write permission is checked here.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
			!= PackageManager.PERMISSION_GRANTED) 
		{
			// When a rationale is due, the dialog asks first, and OK requests the permission using
			// the stored request code; otherwise the permission is requested at once. The answer
			// arrives in onRequestPermissionsResult, which reads pendingTrackIndex.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast26785.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
									
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);	
			} 
			else 
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// With storage permission already granted, the menu id picks the RingtoneManager type
			// and the pending request is cleared at once.
			switch (requestCode)
			{
				case MENU_ITEM_SET_AS_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case MENU_ITEM_SET_AS_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case MENU_ITEM_SET_AS_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// Moves on to the repeat mode that follows the given one
	private void cycleRepeatMode(Playlist.RepeatMode mode)
	{
		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
		switch (mode)
		{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
		}
	}

	/**************************************************************/
	
	private void setRingtone(int index, int type)
	{
		// Needs mounted external storage, a playlist, a valid index and a track that is not a live
		// stream; each failure gets its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				else
				{
					item = null;
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A device counts as having telephony unless its TelephonyManager reports
						// PHONE_TYPE_NONE; a null manager counts as having telephony. Only the
						// ringtone type is refused without telephony.
						boolean hasTelephony = !(telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The item, the playlist's asset folder and the sound type go to
							// SetRingtoneService, whose answer comes back as a broadcast to
							// SetRingtoneReceiver.
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.GalviTia.Chip.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.GalviTia.Chip.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							i.putExtra("com.GalviTia.Chip.SetRingtoneService.RINGTONE_TYPE", type);
							startService(i);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**************************************************************/
	
	private String getRingtoneTypeName(int type)
	{
		// Callers pass only the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**************************************************************/

	private void refreshPlaylist()
	{
		Intent i = new Intent(
			"com.GalviTia.Chip.Podcast26785.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Podcast26785_PlaylistManager.class);
		// An empty playlist carrying the path, manual ordering, shuffle mode, repeat OFF and
		// detail activity is published as the manager's current playlist before the EXPAND request
		// is started.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast26785/podcast_playlist_681674_483435_26785";
		expander.ordering = Playlist.Ordering.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivity = "com.GalviTia.Chip.Podcast26785_Episode";
		Podcast26785_PlaylistManager.setCurrentPlaylist(expander.build());
		// The manager gets the resource ids of the four parallel track arrays and the file name to
		// save to, and is told to save after expanding; PLAYLIST_EXPANDED or ERROR ends the
		// spinner.
		i.putExtra("com.GalviTia.Chip.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26785_track_files);
		i.putExtra("com.GalviTia.Chip.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26785_track_titles);
		i.putExtra("com.GalviTia.Chip.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26785_track_descriptions);
		i.putExtra("com.GalviTia.Chip.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26785_track_types);
		i.putExtra("com.GalviTia.Chip.PlaylistManager.extra.FILENAME", "Podcast26785_playlist.json");
		i.putExtra("com.GalviTia.Chip.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(i);
		
		showRefreshAction();
	}

	/**************************************************************/

	// Carries the service's current track and state over to a freshly loaded playlist,
	// then hands that playlist to the service
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing happens. Without a service playlist the new
		// one is handed over as it is, with no index or state copied.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				Playlist current = playlist;
				boolean playlistsEqual;
				// The current screen playlist, the one being replaced, is compared with the
				// service's playlist by identity or field by field; a null current playlist counts
				// as different.
				if (current == servicePlaylist)
				{
					playlistsEqual = true;
				}
				else if (current instanceof Playlist)
				{
					playlistsEqual = ObjectUtils.equal(servicePlaylist.title, current.title)
						&& ObjectUtils.equal(servicePlaylist.detailActivity, current.detailActivity)
						&& ObjectUtils.equal(servicePlaylist.ordering, current.ordering)
						&& ObjectUtils.equal(servicePlaylist.assetFolder, current.assetFolder)
						&& ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
						&& ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
						&& ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
						&& ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
						&& ObjectUtils.equal(servicePlaylist.items, current.items)
						&& ObjectUtils.equal(servicePlaylist.path, current.path);
				}
				else
				{
					playlistsEqual = false;
				}

				if (!playlistsEqual)
				{
					// When they differ and the service's playlist is not the same list as the new
					// one, the method returns without handing the new playlist to the service.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's current index is kept if its item still matches the service's
					// current item; otherwise the current item is searched in the new list by
					// equality and then by uri. Example: the item moved from index 3 to 5 gives 5;
					// no match gives -1, and the index is left unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = -1;
							if (newPlaylist.items != null)
							{
								for (int n = 0, size = newPlaylist.items.size(); n < size; n++)
								{
									if (item.equals(newPlaylist.items.get(n)))
									{
										index = n;
										break;
									}
								}
							}
							if (index == -1)
							{
								index = newPlaylist.indexOf(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whether or not the playlists matched, so the
				// context menu's state checks follow the service.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**************************************************************/
	
	private String statusText;

	private void playTrack(int index)
	{
		// The screen's playlist index is moved even when nothing can play, but the item is read
		// from the adapter's playlist.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem trackItem;
		
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			trackItem = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
		}
		else
		{
			trackItem = null;
		}
		
		// Playback starts only with a found item and a connected service; without the service
		// nothing is sent.
		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);

			Intent i = new Intent(
				audioService.getPlayAction(),
				null,
  				this,
				audioService.getClass());
			i.putExtra("com.GalviTia.Chip.extra.TRACK_INDEX", index);

			if (audioCacheService != null)
			{
				// A saved cache progress of 0 or more is passed as SEEK_TO, so the track resumes
				// where it was last left.
				int progress = audioCacheService.getProgress(trackItem.uri);
				if (progress >= 0)
				{
					i.putExtra("com.GalviTia.Chip.extra.SEEK_TO", progress);
				}
			}

			startService(i);
			
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			
			// When not yet bound, the same play intent is used to bind.
			if (!audioBound)
			{
				audioBindRequested = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**************************************************************/
	
	@Override
	public void onClick(View v)
	{
		// Play starts from the playlist's current index, or from 0 without a playlist; pause and
		// stop need a connected service.
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent i = new Intent(
						audioService.getPlayAction(),
						null,
		  				this,
						audioService.getClass());
					i.putExtra("com.GalviTia.Chip.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.GalviTia.Chip.extra.PLAYER_TYPE", 2);
					startService(i);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(
						audioService.getPauseAction(),
						null,
		  				this,
						audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(
						audioService.getStopAction(),
						null,
		  				this,
						audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this list, previous and next are sent to the service;
				// otherwise only the local playlist's index moves and the list is redrawn, without
				// starting playback.
				if (isPlaylistPlaying())
				{
					startService(new Intent(
						audioService.getPrevAction(),
						null,
		  				this,
						audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					startService(new Intent(
						audioService.getNextAction(),
						null,
		  				this,
						audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.Advance.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Without a playlist the cycle starts from OFF, so the first tap sets ONE_TRACK.
				cycleRepeatMode(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
			}
		}
	}

	/**************************************************************/
	
	private boolean isPlaylistPlaying()
	{
		// True only when the service is connected and holds a playlist that isSameAs this
		// screen's.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**************************************************************/
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position and the group id the action; an id of -1 goes straight
		// to the superclass.
		boolean handled = false;

		int index = item.getItemId();
		if (index != -1)
		{
			handled = true;

			switch (item.getGroupId())
			{
				case MENU_ITEM_SET_AS_RINGTONE:
					if (ringtoneEnabled)
					{
						// Sound menu entries check write-settings access first;
						// setRingtoneWithPermission then checks storage permission.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(MENU_ITEM_SET_AS_RINGTONE, index);
						}
						else
						{
							requestWriteSettingsPermission(MENU_ITEM_SET_AS_RINGTONE, index);
						}
					}
					break;

				case MENU_ITEM_SET_AS_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(MENU_ITEM_SET_AS_NOTIFICATION, index);
						}
						else
						{
							requestWriteSettingsPermission(MENU_ITEM_SET_AS_NOTIFICATION, index);
						}
					}
					break;

				case MENU_ITEM_SET_AS_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(MENU_ITEM_SET_AS_ALARM, index);
						}
						else
						{
							requestWriteSettingsPermission(MENU_ITEM_SET_AS_ALARM, index);
						}
					}
					break;

				case MENU_ITEM_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isRemote())
						{
							if (!trackItem.type.isLiveStream())
							{
								// With the cache service bound, the download is requested
								// directly; otherwise the cache service is started with the uri
								// and AUTOPLAY true, and its DOWNLOADED broadcast starts playback
								// in AudioCacheServiceReceiver.
								if (audioCacheService != null)
								{
									audioCacheService.download(trackItem.uri, false, true);
								}
								else
								{
									Intent i = new Intent(
										"com.GalviTia.Chip.AudioCache.action.DOWNLOAD",
										null, 
			          						getApplicationContext(),
										AudioCacheService.class);
									i.putExtra("com.GalviTia.Chip.extra.FROM_URI", trackItem.uri);
									i.putExtra("com.GalviTia.Chip.extra.AUTOPLAY", true);
									startService(i);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}		

						}
					}
					break;

				case MENU_ITEM_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isRemote())
						{
							if (!trackItem.type.isLiveStream())
							{
								// Same as download-and-play, but the direct call and the fallback
								// intent both leave autoplay off.
								if (audioCacheService != null)
								{
									audioCacheService.download(trackItem.uri, false, false);
								}
								else
								{
									Intent i = new Intent(
										"com.GalviTia.Chip.AudioCache.action.DOWNLOAD",
										null, 
			          						getApplicationContext(),
										AudioCacheService.class);
									i.putExtra("com.GalviTia.Chip.extra.FROM_URI", trackItem.uri);
									i.putExtra("com.GalviTia.Chip.extra.AUTOPLAY", false);
									startService(i);
								}
							}
						}
					}
					break;

				case MENU_ITEM_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null)
						{
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;

				case MENU_ITEM_DELETE_CACHED_COPY:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(trackItem.uri);
							}
							else
							{
								Intent i = new Intent(
									"com.GalviTia.Chip.AudioCache.action.DELETE",
									null, 
		          						getApplicationContext(),
									AudioCacheService.class);
								i.putExtra("com.GalviTia.Chip.extra.FROM_URI", trackItem.uri);
								startService(i);
							}
						}
					}
					break;

				case MENU_ITEM_SHARE:
					if (shareEnabled)
					{
						Intent i = null;
						
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(index);
							if (trackItem != null)
							{
								String nowPlaying = buildNowPlayingText(trackItem);
								// With no text, the share line names the app through
								// ActivityNames.
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, ActivityNames.getName(this, accentColor));
								}
								i = new Intent(Intent.ACTION_SEND); 
								i.setType("text/plain"); 
								i.putExtra(Intent.EXTRA_TEXT, nowPlaying); 
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (i != null)
						{
							startActivity(i);
						}
					}
					break;

				case MENU_ITEM_GET_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null)
						{
							trackItem.type.isLiveStream();
							gettingTrackItem = trackItem;
							// Showing the progress dialog runs onPrepareDialog, which reads
							// gettingTrackItem to start the right fetch.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case MENU_ITEM_PLAY:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case MENU_ITEM_STREAM:
				{
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

				case MENU_ITEM_PAUSE:
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only on the current track of the playlist the service
						// holds; other rows are ignored.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 2;
							audioService.setUseCache(true);
							
							startService(new Intent(
								audioService.getPauseAction(),
								null,
				  				this,
								audioService.getClass()));
						}
					}
					break;

				case MENU_ITEM_STOP:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 2;
							audioService.setUseCache(true);
							
							startService(new Intent(
								audioService.getStopAction(),
								null,
				  				this,
								audioService.getClass()));
						}
					}
					break;

				case MENU_ITEM_REWIND:
					if (audioService != null && playlist != null)
					{
						// For the current track the player seeks to 0 and the saved cache progress
						// is reset; for any other track only the saved progress is reset, if the
						// cache is bound. The list is redrawn only when something was reset.
						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						boolean progressReset = false;
						if (isCurrentTrack)
						{
							audioService.playerType = 2;
							audioService.setUseCache(true);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							progressReset = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							progressReset = true;
						}
						
						if (progressReset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					// Unknown groups return the superclass answer at once instead of reporting
					// handled.
					return super.onContextItemSelected(item);
			}
		}

		// Reached unhandled only when the item id was -1.
		if (!handled)
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**************************************************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_PERMISSION_REQUEST:
			{
				// The settings screen's result code is not read; write access is checked again,
				// and a still-pending request moves on to the storage-permission stage.
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					{
						setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					// Drop it.
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**************************************************************/

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void setupAdapter()
	{
		if (recyclerView != null)
		{
			// The adapter is created once; later calls give it the new playlist and, only when
			// bound, the cache store, so an existing store is not cleared.
			if (recyclerView.getAdapter() == null)
			{
				AudioListAdapter adapter = new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					audioCacheService);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);

					if (audioCacheService != null)
					{
						adapter.setCacheStore(audioCacheService);
					}
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// The saved first-visible row, 0 if none, is restored after each rebuild.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (pendingPlayerSync)
			{
				// A pending sync starts the first track when the service is stopped or paused on
				// another list; the flag clears only once both playlist and service exist, so it
				// waits for the service connection.
				if (playlist != null && audioService != null)
				{
					boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
					{
						playTrack(0);
					}
					pendingPlayerSync = false;
				}
			}
		}
	}
	
	/**************************************************************/
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	private void savePlaybackState()
	{
		// NO_POSITION, such as for an empty list, is stored as 0. Nothing is saved before the
		// layout manager exists.
		int firstVisibleItem = 0; // Actually first completely visible item
		if (layoutManager != null)
		{
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null)
					{
						// Player state and current index are stored with the scroll row in this
						// activity's own preferences, apart from the repeat-mode file.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings()
	{
		boolean granted;
		// Below Android M, write-settings access needs no runtime grant, so it counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			granted = Settings.System.canWrite(this);
		}
		else
		{
			granted = true;
		}

		return granted;
	}

	private int displayRotation = -1;
	
	/**************************************************************/

	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			// The spinner replaces the refresh icon as an action view; without a menu item the
			// request is remembered for onCreateOptionsMenu.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.support_progress_action);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		// The remembered request is cleared even without a menu item.
		startProgressWhenReady = false;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private void savePlaylist()
	{
		Intent i = new Intent(
			"com.GalviTia.Chip.Podcast26785.PlaylistManager.action.SAVE",
			null, 
			this,
			Podcast26785_PlaylistManager.class);
		// The manager saves its static current playlist, so this screen's playlist is published as
		// current before the service is started.
		i.putExtra("com.GalviTia.Chip.PlaylistManager.extra.FILENAME", "Podcast26785_playlist.json");
		Podcast26785_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private void bindAudioService()
	{
		// The guard keeps a second bind from being sent while one is pending or active.
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;

		    Intent i = new Intent(
		    	"com.GalviTia.Chip.audio.action.START",
		    	null,
		    	this,
		    	AudioService.class);
				    i.putExtra("com.GalviTia.Chip.extra.PLAYER_TYPE", 2);
				    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}
		
	/**************************************************************/
	/**************************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast26785_activity_title);

		// The list uses fixed-size rows and a vertical linear layout manager whose position
		// savePlaybackState reads.
		recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1)
		{
			accentColor = ActivityNames.getAccentColor(this);
		}
		
		// Set when the track info dialog was showing or being fetched before a restart
		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Info is pending if a fetch was under way or the dialog was showing; either sends the
			// saved-playlist load a maximum age of 0.
			trackInfoPending = gettingTrackItem != null ? true : showingTrackInfo;
			
			// Track info
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// A restored status line is put back on the title view.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		
		pendingPlayerSync = false;

		// When the manager is not already loading, this screen starts the load itself; otherwise a
		// load begun before the restart will answer by broadcast.
		if (!Podcast26785_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// One day is the maximum age of the saved playlist. 0 is passed instead when track info was showing or being fetched
				// before the restart.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				// A non-expandable playlist is built right here from the four parallel resource
				// arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast26785/podcast_playlist_681674_483435_26785";
				expander.status = Playlist.PlaylistExpander.Status.EXPANDING;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Podcast26785_track_files);
				String[] titles = resources.getStringArray(R.array.Podcast26785_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Podcast26785_track_descriptions);
				String[] types = resources.getStringArray(R.array.Podcast26785_track_types);
				expander.items = null;
				expander.status = Playlist.PlaylistExpander.Status.EXPANDING;
				expand:
				{
					// All four arrays must exist and have equal lengths; otherwise items stay
					// null, yet the playlist is still built, with the timestamp and COMPLETE
					// status.
					if (files != null &&
						titles != null &&
						descriptions != null &&
						types != null &&
						files.length == titles.length &&
						files.length == descriptions.length &&
						files.length == types.length)
					{
						expander.items = new ArrayList<AudioItem>(files.length);
						for (int a = 0, l = files.length; a < l; a++)
						{
							if (expander.status == Playlist.PlaylistExpander.Status.CANCELLED)
							{
								break expand;
							}

							String file = files[a];
							// Every entry of the types array must name a TrackType constant.
							AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[a]);

							AudioItem.Builder builder = new AudioItem.Builder();
							builder.uri = file;
							builder.title = titles[a];
							builder.description = descriptions[a];
							builder.type = type;
							AudioItem trackItem = builder.build();

							expander.items.add(trackItem);
						}
					}
					expander.timestamp = System.currentTimeMillis();
					expander.status = Playlist.PlaylistExpander.Status.COMPLETE;
				}
				expander.ordering = Playlist.Ordering.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivity = "com.GalviTia.Chip.Podcast26785_Episode";
				// The built playlist feeds the adapter at once, with no playlist-manager round
				// trip.
				playlist = expander.build();
				setupAdapter();
			}
		}
		else
		{
			// On a fresh start while the manager is loading, expandability is read again and
			// decides the refresh entry; after a restart the saved values are kept. A running
			// expansion shows the spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast26785_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		ActivityHelper.setupAds(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// The display's current rotation is recorded at creation.
			displayRotation = display.getRotation();
		}
	}

	/**************************************************************/

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The view is kept in trackInfoView so that onPrepareDialog can fill it on every
				// show; OK and cancel both clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(builder.getContext().getText(R.string.track_info_dialog_title));
				dialog = builder
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;
			
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling aborts a running fetch and removes the dialog, so the next
						// showDialog builds a fresh one and onPrepareDialog starts a new fetch.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				};
				progressDialog.setOnCancelListener(cancelListener);
			}
			break;
			
			default:
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	/**************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// The share item is pinned with its icon when sharing is enabled and removed otherwise.
		if (showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// With the refresh entry kept, a spinner request made before the menu existed is
			// replayed now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**************************************************************/

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// A running fetch is cancelled after the superclass call, and the service reference is
		// dropped.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
	}

	/**************************************************************/

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		Playlist.ShuffleMode mode;
		
		switch (item.getItemId())
		{
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			
			case R.id.share:
			{
				String text = "";
				
				// Share text comes from the service's now-playing text unless it is empty or the
				// no-track placeholder, followed by a space and the current item's uri.
				if (audioService != null && audioService.hasNowPlaying())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0)
					{
						if (!nowPlayingText.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, nowPlayingText);
						}
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null)
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without now-playing info, the playlist's current item is described by
					// buildNowPlayingText; an empty result falls back to the app name.
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ActivityNames.getName(this, accentColor));
				}
				
				Intent i = new Intent(Intent.ACTION_SEND); 
				i.setType("text/plain"); 
				i.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(i); 
				
				handled = true;
			}
			break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(
						audioService.getStopAction(),
						null,
		  				this,
						audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.refresh:
			{
				// Scroll position and player state are saved before the refresh so the rebuilt
				// list returns to the same row.
				savePlaybackState();
				refreshPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
			}
			break;

			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				break;

			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;

			case R.id.repeat_mode_off:
				// Repeat choices count as handled only with a playlist; without one they go to the
				// superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
			
				if (playlist != null && audioService != null)
				{
					// The episode screen opens only when the service holds this list and it has a
					// current index; otherwise a toast says there is no current track.
					boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (!playingThis || index == -1)
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent i = new Intent(this, Podcast26785_Episode.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("TRACK_INDEX", index);

						Podcast26785_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(i);
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			default:
				break;
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**************************************************************/
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The scroll row and player state are saved each time the screen leaves the foreground.
		savePlaybackState();

		retainingInstance = false;
	}
	
	/**************************************************************/

	private void loadPlaylist(long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved copy
		// suits the given age, which leads to refreshPlaylist.
		Intent i = new Intent(
			"com.GalviTia.Chip.Podcast26785.PlaylistManager.action.LOAD",
			null,
			this,
			Podcast26785_PlaylistManager.class);
		i.putExtra("com.GalviTia.Chip.PlaylistManager.extra.FILENAME", "Podcast26785_playlist.json");
		i.putExtra("com.GalviTia.Chip.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	/**************************************************************/

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			// The track info dialog is filled only while showingTrackInfo is set. The title is
			// always shown, with a placeholder when empty, and each other section shows its
			// heading, rule and text only when its text is non-empty, and is hidden with GONE
			// otherwise.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)

						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll restore is posted because the dialog has not yet been
								// laid out, so scrolling now would be clamped. It happens only
								// when a description is shown.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}

					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem trackInfoItem = gettingTrackItem;
			if (trackInfoItem != null)
			{
				// Live streams are fetched as stream metadata only when their uri differs from
				// lastBad7Html; otherwise the dialog shows empty metadata.
				if (trackInfoItem.type.isLiveStream())
				{
					if (isDifferentFromLastHtml(trackInfoItem.uri))
					{
						gettingTrackItem = trackInfoItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(Track track)
							{
								showTrackInfo(trackInfoItem, track);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { trackInfoItem.uri });
					}
					else
					{
						showTrackInfo(trackInfoItem, Track.empty());
					}
				}
				else
				{
					gettingTrackItem = trackInfoItem;
					
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(Track track)
						{
							showTrackInfo(trackInfoItem, track);
						}
					};
					
					if (trackInfoItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							// An asset path gets the playlist's asset folder as a prefix when the
							// folder is non-empty: folder "audio" and uri "a.mp3" give
							// "audio/a.mp3".
							String fileName = trackInfoItem.uri;
							String assetRoot = playlist.assetFolder;
							String fullPath = assetRoot != null && !"".equals(assetRoot) 
								? assetRoot + "/" + fileName 
								: fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the fetch state is cleared and
							// empty metadata is shown through the handler.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(trackInfoItem, Track.empty());
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { trackInfoItem.uri });
					}
				}
			}
			else
			{
				// With no item to fetch, such as after a restart that saved none, the removal is
				// posted so it runs after the dialog finishes preparing.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**************************************************************/
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			// Go-to-current-track shows only while the service holds this list and the list has a
			// current index.
			if (playlist != null && audioService != null)
			{
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				item.setVisible(playingThis && index != -1);
			}
			else
			{
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**************************************************************/
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// The request codes are the menu ids 1 to 3 passed by setRingtoneWithPermission; a
			// grant sets the stored track as that sound type.
			case MENU_ITEM_SET_AS_RINGTONE:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			case MENU_ITEM_SET_AS_NOTIFICATION:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			case MENU_ITEM_SET_AS_ALARM:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			}
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		// The pending request is cleared after every answer, granted or not, and for unknown codes
		// too.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**************************************************************/

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// On return to an expandable playlist, an EXPANDED manager status triggers a fresh
		// expansion, SAVED a reload allowing one day of age, and any other status nothing.
		if (playlistExpandable)
		{
			ActivityHelper.resetAdState();

			LoadStatus status = Podcast26785_PlaylistManager.getStatus(this);
			if (status == LoadStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == LoadStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**************************************************************/
	
	@Override
	protected void onResume()
	{
		super.onResume();

	}

	/**************************************************************/
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is handing the instance over; onPause clears it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The item being fetched is saved only when present, so onCreate reads null otherwise.
		if (gettingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read back and saved only while the dialog shows; otherwise
		// onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**************************************************************/
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// The play mode preference is read again on every start, and both services are bound here.
		defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
		
		bindAudioService();
		
		// The cache bind is guarded like the audio bind, so a repeated start sends no second bind.
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;

		    Intent i = new Intent(
		    	"com.GalviTia.Chip.AudioCache.action.START",
		    	null,
		    	this,
		    	AudioCacheService.class);
		    bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
		}
	    
	    // Set up receivers

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.GalviTia.Chip.AudioCache.broadcast.DOWNLOADED");

			filter.addAction("com.GalviTia.Chip.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.GalviTia.Chip.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.GalviTia.Chip.AudioCache.broadcast.DELETED");
			filter.addAction("com.GalviTia.Chip.AudioCache.broadcast.LOADED");
			filter.addAction("com.GalviTia.Chip.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.GalviTia.Chip.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.GalviTia.Chip.broadcast.STATE_CHANGED");

			filter.addAction("com.GalviTia.Chip.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.GalviTia.Chip.broadcast.POSITION_CHANGED");
			filter.addAction("com.GalviTia.Chip.broadcast.TRACK_CHANGED");
			filter.addAction("com.GalviTia.Chip.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.GalviTia.Chip.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.GalviTia.Chip.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.GalviTia.Chip.Podcast26785.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**************************************************************/
	
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// An expandable playlist is saved on stop unless the manager is already saving.
			if (!Podcast26785_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		
		// The cleanup pass is cancelled so it does not run on after the services are unbound.
		if (cacheCleanupTask != null)
		{
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}
		
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// The adapter loses its cache store before the cache service is unbound, so rows stop
		// querying a service that is going away.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheStore(null);
		}
		
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}		
		
		// The views are dropped and the spinner hidden, so the next start finds the views again.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	/**************************************************************/
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**************************************************************/
	/**************************************************************/

	// Brings the cache's availability and play status for each track in line with the files and the player
	final class CacheCleanupTask extends AsyncTask
	{
		public CacheCleanupTask() {}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Runs on a background thread and reads the screen's playlist and services fields
			// directly; it returns whether any cache entry was changed, which onPostExecute uses
			// to decide on a redraw.
			boolean madeChanges = false;

			if (playlist != null && audioCacheService != null)
			{
				String state = Environment.getExternalStorageState();
				// Unreadable storage makes every available cached file count as missing. Example:
				// a cached item marked available while storage is unmounted is marked unavailable
				// and madeChanges becomes true.
				boolean externalStorageReadable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				
				boolean isOnline = ConnectivityCheck.isOnline();
				
				if (audioService != null)
				{
					boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
					
					// When the service plays another list, the tracks are compared with an empty
					// item instead of the service's current track.
					AudioItem trackItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();

					for (int a = 0, l = playlist.size(); a < l && ! isCancelled(); a++)
					{
						AudioItem item = playlist.getItem(a);
						if (item != null)
						{
							String uri = item.uri;

							boolean isCurrentTrack = item.isSameTrack(trackItem);
							if (audioCacheService.contains(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.available)
								{
									boolean fileExists = false;
									if (externalStorageReadable && 
											audioCacheService != null && uri != null && uri.length() > 0)
											{
												File file = new File(audioCacheService.getPath(uri));
												fileExists = file.exists();
											}
		
									if (!fileExists)
									{
										audioCacheService.setAvailable(uri, false);
										madeChanges = true;
									}
								}
								
								CacheItem.CacheState status = cacheItem.status;
								
								// Queued downloads of remote tracks that are not live streams are
								// resumed only while online.
								if (isOnline && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										audioCacheService.download(item.uri, false, false);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark on any track that is not the
									// current one of this list is reset to STOPPED.
									if (!playingThis || !isCurrentTrack)
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										madeChanges = true;
									}
								}
							}
							
							// The current track's status is rewritten on every pass from the
							// service: STREAMING or PLAYING while it plays, PAUSED while paused,
							// so such a pass always reports changes.
							if (playingThis && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										madeChanges = true;
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										madeChanges = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									madeChanges = true;
								}
							}
						}	  
					}
				}
				else
				{
					// Without the audio service only the file availability check is done.
					for (int a = 0, l = playlist.size(); a < l && ! isCancelled(); a++)
					{
						AudioItem item = playlist.getItem(a);
						if (item != null)
						{
							String uri = item.uri;

							if (audioCacheService.contains(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.available)
								{
									boolean fileExists = false;
									if (externalStorageReadable && 
											audioCacheService != null && uri != null && uri.length() > 0)
											{
												File file = new File(audioCacheService.getPath(uri));
												fileExists = file.exists();
											}
		
									if (!fileExists)
									{
										audioCacheService.setAvailable(uri, false);
										madeChanges = true;
									}
								}
								
							}
						}	  
					}
				}
			}
			else if (playlist != null)
			{
				
			}
			
			return new Boolean(madeChanges);
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean madeChanges = (Boolean)result;
			
			// The list is redrawn only when the pass was not cancelled and changed something.
			if (! isCancelled() && madeChanges && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**************************************************************/
}
