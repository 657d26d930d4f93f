package com.BrimeVio.music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for the transport buttons and as item-click and context-menu listener for
 * PlaylistAdapter, so taps and long presses on list rows arrive in onItemClick and
 * onItemContextMenu.
 */
public class Audio588553 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	// Context menu groups; the first three also serve as permission request codes
	private static final int AUDIO_GROUP_RINGTONE = 1;
	private static final int AUDIO_GROUP_NOTIFICATION = 2;
	private static final int AUDIO_GROUP_ALARM = 3;
	/**
	 * The share, track-info and later groups are used only as menu group ids;
	 * onContextItemSelected switches on the group and reads the track index from the item id.
	 */
	private static final int AUDIO_GROUP_SHARE = 4;
	private static final int AUDIO_GROUP_TRACK_INFO = 6;
	private static final int AUDIO_GROUP_SAVE = 11;
	private static final int AUDIO_GROUP_DOWNLOAD = 12;
	private static final int AUDIO_GROUP_CANCEL = 13;
	private static final int AUDIO_GROUP_PLAYLIST = 14;
	private static final int AUDIO_GROUP_PLAY = 15;
	private static final int AUDIO_GROUP_PAUSE = 16;
	private static final int AUDIO_GROUP_STOP = 17;
	private static final int AUDIO_GROUP_STARTOVER = 18;
	private static final int AUDIO_GROUP_DELETE = 19;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * it is kept apart from 1 to 3, which onRequestPermissionsResult treats as sound-type codes.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager broadcastManager;

	/**
	 * serviceBound becomes true in onServiceConnected, while serviceBinding is set as soon as
	 * bindService is called; onStart checks both so a bind still in progress is not issued twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy, so nearly every use
	 * below checks it for null first.
	 */
	private AudioService audioService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * These flags gate both the context menu entries and the matching cases in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	private int toolbarColor;
	/**
	 * Fixed ARGB starting values used by the indicator methods until applyThemeColors or
	 * onToolbarSwatchReady replaces them.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * The UI's playlist; it may be swapped for the service's own instance when the two match, or
	 * for the manager's loaded or expanded playlist.
	 */
	private Playlist playlist;
	/**
	 * Mirrors the title text shown in the controls; it is saved in instance state and compared
	 * with the no_track string to decide when the title may be overwritten.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The sound type (1 to 3) and track index waiting on a permission dialog or on the
	 * write-settings screen; -1 in either means nothing is pending, and each path resets both once
	 * the request is settled.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The text is stored in statusText even when the view cannot be found, so it survives until a
	 * later call finds the view. The view is looked up lazily because onStop and playTrackAt clear
	 * the cached reference.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private TextView trackTitleView;

	/**
	 * Looks the view up lazily and leaves the text unchanged when the layout has no such view.
	 */
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	private TextView totalTimeView;

	/**
	 * Same lazy lookup as setTrackTitle, without keeping the text.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	protected LinearLayoutManager playlistLayoutManager;

	/**
	 * Selects the track in the UI playlist, then asks the service to play it through startService,
	 * so playback continues after onStop unbinds. The item is read through the adapter's playlist,
	 * so an index the list does not hold plays nothing. Without a connected service nothing is
	 * played, although the index has already been changed.
	 */
	void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		// A null adapter or adapter playlist yields a null item, and the method ends without
		// contacting the service.
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				// The service is given this playlist before the play request, so the TRACK_INDEX
				// extra refers to positions in it.
				audioService.setPlaylist(playlist);
				audioService.startTrack = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio588553.this, audioService.getClass());
				intent.putExtra("com.BrimeVio.music.extra.TRACK_INDEX", index);
				startService(intent);

				// Dropping the cached title view makes updateControls take its trackTitleView ==
				// null branch and take the title from the service again.
				trackTitleView = null;

				// When unbound, the same play intent is used to bind; the UI is refreshed later by
				// onServiceConnected instead of right away.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateControls();
				}
			}
		}
	}

	/**
	 * Runs when the audio service binds; it adopts or supplies a playlist, carries out a pending
	 * auto-play, and brings the controls and mode indicators up to date.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			updateControls();

			// A paused track of this playlist makes the current-time text blink.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			// If the service holds a non-empty playlist that matches ours, its instance replaces
			// ours so the UI and the service share one current index and state. A non-empty
			// playlist that does not match is left alone. A null or empty service playlist
			// receives ours.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.getSize() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.startTrack = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startTrack = 0;
					audioService.setAutoStart(false);
				}

				// A track index from the launching intent wins over autoPlayPending, which plays
				// the first track; both are cleared so auto-play happens at most once per
				// connection.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes here; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Runs when the cache service binds: points it at the shared cache file, asks for this
	 * activity's own cache file to be merged in, and starts a CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheServiceBound = true;

			// Switch the service to the shared cache file, saving whatever cache it had open
			if ("audio_cache.dat".length() > 0)
			{
				// With a map already open on another file, a file with no name is replaced via
				// switchToFile(..., true), while a named one is saved first and then replaced via
				// switchToFile(..., false). With no map open the service simply switches to the
				// shared file.
				if (audioCacheService.currentMap != null)
				{
					if (!"audio_cache.dat".equals(audioCacheService.currentFilename))
					{
						if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0)
						{
							audioCacheService.switchToFile("audio_cache.dat", true);
						}
						else
						{
							audioCacheService.saveCache(audioCacheService.currentFilename);
							audioCacheService.switchToFile("audio_cache.dat", false);
						}
					}
				}
				else
				{
					audioCacheService.switchToFile("audio_cache.dat", false);
				}
			}

			// Merge this activity's own cache file into the shared one
			// The merge runs only once per file and never when the shared cache already is that
			// file. The loader is told to delete the source after merging.
			if ("Audio588553_cache.dat".length() > 0 && !AudioCacheService.isNotFound(audioCacheService, "Audio588553_cache.dat")
				&& !"Audio588553_cache.dat".equals(audioCacheService.currentFilename))
			{
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.BrimeVio.music.extra.FILENAME", "Audio588553_cache.dat");
				intent.putExtra("com.BrimeVio.music.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}

			// A new sync task starts on every connection; onStop cancels and drops it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The callback is cleared together with the bound flag when the service goes away.
			cacheCallback = null;
		}
	};

	private AudioCacheApi cacheCallback;

	/**
	 * Position of this class within R.array.activity_000_classes, found once in onCreate; it stays
	 * -1 when no entry matches and is used for the fallback share title.
	 */
	int activityIndex = -1;

	protected RecyclerView playlistView;

	/**
	 * Preferences take priority. Because getString defaults to OFF, result is set whenever
	 * getPrefs returns a non-null object, and the playlist, service and OFF fallbacks are only
	 * reached otherwise. A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException. For example, a stored "ONE_TRACK" returns ONE_TRACK whatever the
	 * playlist holds.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(name);
		}

		if (result != null)
			return result;

		if (playlist != null)
			return playlist.repeatMode;

		if (audioService != null)
			return audioService.getRepeatMode();

		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Same lookup order as getRepeatMode: the stored name first (defaulting to SEQUENTIAL), then
	 * the UI playlist, the service, and finally SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			result = Playlist.PlaylistMode.valueOf(name);
		}

		if (result != null)
			return result;

		if (playlist != null)
			return playlist.playlistMode;

		if (audioService != null)
			return audioService.getPlaylistMode();

		return Playlist.PlaylistMode.SEQUENTIAL;
	}

	/**
	 * Applies the mode to the service, the UI playlist and the indicator, then stores it. Storing
	 * it matters because getRepeatMode reads the preferences before anything else, so an unsaved
	 * mode would be ignored on the next read. commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the mode on both playlists; in shuffle mode the service playlist takes a copy of the UI
	 * shuffle order where it fits, so the list and the player agree on the order, and otherwise
	 * shuffles on its own.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.playlistMode = mode;

			if (mode == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.playlistMode = mode;

			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				boolean shuffled = false;
				if (playlist != null)
				{
					// A copy is taken when the service list is null or empty or has as many items
					// as the UI shuffle order; for example 10 and 10 copies, while 10 against 12
					// falls back to servicePlaylist.shuffle().
					if (playlist.shuffledItems != null
						&& (servicePlaylist.items == null
							|| servicePlaylist.items.size() == 0
							|| playlist.shuffledItems.size() == servicePlaylist.items.size()))
					{
						// Try to use shuffle from UI, otherwise shuffle
						servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
						shuffled = true;
					}
				}

				if (!shuffled)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * playlistExpandable decides whether the playlist manager loads, expands and saves the
	 * playlist file; it is restored from instance state or recomputed with Playlist.isExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no explicit track was requested, the first track plays once the service
	 * connects or the adapter is refreshed; onCreate clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * Returns "audio_event": the activity type in lower case plus a fixed suffix.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The same array onCreate scans to compute activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio588553_activity_title);
	}

	/**
	 * Stores the first fully visible row (0 when there is none) and, with a playlist, its player
	 * state and current index. It uses the activity-private getPreferences, unlike the named file
	 * from getPrefs, and does nothing before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (playlistLayoutManager != null)
		{
			int firstCompletelyVisibleItem = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION)
				firstCompletelyVisibleItem = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstCompletelyVisibleItem);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, and scrolls back
	 * to the row saved by savePlaybackState. With a playlist and a connected service it then
	 * carries out any pending auto-play.
	 */
	private void refreshPlaylistAdapter()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
			playlistView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int firstCompletelyVisibleItem = prefs.getInt("listIndex", 0);
			if (playlistLayoutManager != null)
				playlistLayoutManager.scrollToPosition(firstCompletelyVisibleItem);
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				// Play the track requested by the launching intent
				if (autoPlayTrack >= 0)
				{
					boolean isAutoPlaying = playlist.matches(audioService.getPlaylist());

					// && binds tighter than ||, so a preparing service always gets the play
					// request, while a paused one gets it only when it is not already on this
					// playlist.
					if (audioService.isPreparing() || audioService.isPaused() && !isAutoPlaying)
						playTrackAt(autoPlayTrack);

					// The requested index is dropped whether or not it was played, so a later
					// refresh does not replay it.
					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					boolean isAutoPlaying = playlist.matches(audioService.getPlaylist());
					if (audioService.isPreparing() || audioService.isPaused() && !isAutoPlaying)
						playTrackAt(0);
				}
				else
				{
					// With nothing requested, returning early leaves autoPlayPending untouched.
					return;
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * The URL of the last live-stream info fetch that failed; it is restored from instance state
	 * under "LastBad7Html" and compared by isNewTrackInfo, which shows empty info for it instead
	 * of fetching again.
	 */
	volatile String lastFailedUrl;
	/**
	 * Inflated by onCreateDialog for dialog 2; onSaveInstanceState reads its scroll view to keep
	 * the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Content of the track info dialog; kept in fields so onSaveInstanceState can store it and
	 * onCreate restore it across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean trackInfoShowing;

	/**
	 * The item whose info is being fetched and the task fetching it. Selecting track info sets
	 * pendingItem before showDialog(3); onPrepareDialog starts the task, and results, cancellation
	 * and onDestroy clear both.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/**
	 * Records the request, then either sets the sound at once when storage write permission is
	 * held, or asks for the permission with the sound type as request code, first explaining why
	 * when the platform says a rationale should be shown. Granted results come back through
	 * onRequestPermissionsResult, which maps the code to the sound type.
	 */
	private void setAsRingtoneOrSound(final int type, int index)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// User may not have granted the permission yet - check to see if they need be told why we need it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRingtoneType is read when OK is tapped, so the request
								// code is whatever type is still pending then.
								ActivityCompat.requestPermissions(Audio588553.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, onClick, onCancel);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
		}
		else
		{
			// Types 1 to 3 map to the matching RingtoneManager type; any other value sets nothing,
			// but the pending state is cleared either way.
			switch (type)
			{
				case AUDIO_GROUP_RINGTONE:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case AUDIO_GROUP_NOTIFICATION:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case AUDIO_GROUP_ALARM:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * A single Toast is created once and reused, so a new message replaces the text of the one
	 * being shown instead of queuing another.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Publishes a playlist descriptor with this activity's key and the current modes as the
	 * manager's current playlist, then starts the manager with the resource ids of the track
	 * arrays and the file to save after expanding. The outcome arrives as a PLAYLIST_EXPANDED or
	 * ERROR broadcast, and the refresh spinner shows meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.BrimeVio.music.Audio588553.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio588553_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.key = "Audio588553/playlist_1027683_872899_588553";

		builder.sourceType = Playlist.SourceType.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio588553_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.BrimeVio.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588553_track_files);
		intent.putExtra("com.BrimeVio.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588553_track_titles);
		intent.putExtra("com.BrimeVio.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588553_track_descriptions);
		intent.putExtra("com.BrimeVio.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588553_track_types);
		intent.putExtra("com.BrimeVio.music.PlaylistManager.extra.FILENAME", "Audio588553_playlist.json");
		intent.putExtra("com.BrimeVio.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshItem();
	}

	/**
	 * With real info, the title gains the stream's song title after a blank line, for example "A",
	 * blank line, "B" for item title "A" and song title "B", and the detail text lists server
	 * status, listeners, peak, maximum and bitrate on separate lines. Without info only the item
	 * title and description remain. Artist, album and year are always blanked, so
	 * refreshTrackInfoViews hides those rows.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackInfo info)
	{
		String details;
		// The comparison with TrackInfo.empty() is by reference, not by content.
		if (info != null && info != TrackInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = info.getSongTitle().length() > 0
				? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle()
				: audioItem.title;

			details = new StringBuilder()
				.append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			details = "";
		}

		trackInfoShoutcast = details;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the pending fetch and then, through the handler, closes the progress dialog (id 3),
	 * fills the fields, resets the scroll offset and opens the track info dialog (id 2). Without
	 * the handler nothing is shown.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo info)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewTrackInfo(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null URL that differs from lastFailedUrl; a null URL gives false.
	 */
	private boolean isNewTrackInfo(String url)
	{
		return url != null ? !url.equals(lastFailedUrl) : false;
	}

	/**
	 * Also requires the cache service to be bound, so without it every cached file counts as
	 * missing.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}

	/**
	 * Records the request and asks for confirmation; OK opens the system write-settings screen for
	 * this package, whose return is handled in onActivityResult under REQUEST_CODE_WRITE_SETTINGS,
	 * while Cancel or dismissing clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.BrimeVio.music"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, onClick, onCancel);
	}

	/**
	 * Before Android M the permission is granted at install time, so the method returns true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean hasWriteSettingsPermission = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasWriteSettingsPermission = Settings.System.canWrite(this);
		}

		return hasWriteSettingsPermission;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick);
		builder.setNegativeButton(android.R.string.cancel, onClick);
		builder.setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Pause shows only while playing this activity's playlist; otherwise play shows. Exactly one
	 * of the two is visible whenever both views exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * -1 asks for the primary color to come from the toolbar theme; if the theme has no toolbar
	 * attribute the previous primary color stays. The secondary color is derived from the theme,
	 * or equals the primary one without it. Primary tints play, pause, previous, next, title and
	 * both times; secondary tints the shuffle and repeat indicators, which the indicator updates
	 * may recolor later by mode.
	 */
	private void applyThemeColors(int primaryColor)
	{
		if (primaryColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemeAttrWrapper(this, toolbarTheme));
				this.primaryColor = primaryColor;
			}
		}
		else
		{
			this.primaryColor = primaryColor;
		}

		this.secondaryColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.getThemeAttrId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			this.secondaryColor = ThemeUtils.getTextColorSecondary(ThemeUtils.getThemeAttrWrapper(this, toolbarTheme), this.primaryColor);
		}

		ImageView button = findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		button = findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		TextView text = findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(this.primaryColor);

		text = findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(this.primaryColor);

		button = findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		button = findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

		button = findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

		text = findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(this.primaryColor);
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, a track that is not a
	 * live stream, and for ringtones a phone radio. Each failure shows a long toast and stops. On
	 * success the item, its audio folder and the RingtoneManager type are handed to
	 * SetRingtoneService.
	 */
	private void setAsSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);
				else
					audioItem = null;

				if (audioItem != null)
				{
					if (audioItem.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.BrimeVio.music.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.BrimeVio.music.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.BrimeVio.music.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Created with the activity, so posted runnables run on the thread that constructed it; the
	 * track info callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the controls and list, finds this activity's index, restores track-info and refresh
	 * state after recreation, reads the auto-play request, then obtains the playlist from the
	 * manager, a saved file or the resources, and finally loads ads and applies theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio588553_activity_title);

		ViewStub controlsView = findViewById(R.id.music_controls);
		if (controlsView != null)
		{
			controlsView.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of
			// taking the stub's id.
			controlsView.setInflatedId(View.NO_ID);
			// If the stub produces no view it is hidden instead.
			View inflated = controlsView.inflate();
			if (inflated == null)
				controlsView.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		playlistView = findViewById(R.id.recycler);
		// Row count changes do not change the list's own size, which setHasFixedSize lets the
		// RecyclerView rely on.
		playlistView.setHasFixedSize(true);

		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		if (activityIndex == -1)
		{
			int index = -1;

			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int numClassNames = classNames.length;
			// Each entry is prefixed with the package name and a dot before comparing to the full
			// class name; the first match gives the index.
			for (int i = 0; i < numClassNames; ++i)
			{
				if (className.equals(prefix + classNames[i]))
				{
					index = i;
					break;
				}
			}

			activityIndex = index;
		}

		boolean trackInfoIsLoading = false;

		if (savedInstanceState != null)
		{
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was running, which later picks a zero maximum age
			// for the playlist file.
			if (pendingItem != null)
				trackInfoIsLoading = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Restoring refreshAnimating lets onCreateOptionsMenu start the spinner once the
			// refresh item exists.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent; otherwise the track is played once the service connects
			// or the adapter is refreshed.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// When the manager is already loading, no new load starts; its broadcast delivers the
		// playlist to PlaylistManagerReceiver.
		boolean isLoading = Audio588553_PlaylistManager.isLoading(this);

		if (!isLoading)
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Accept a cached playlist up to a day old unless track info is being restored
				loadPlaylistFile(!trackInfoShowing && !trackInfoIsLoading ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Non-expandable playlists are built at once from the track resource arrays,
				// marked as already expanded, and shown without involving the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.key = "Audio588553/playlist_1027683_872899_588553";

				builder.state = Playlist.PlaylistExpander.ExpandState.EXPANDED;

				Resources resources = getResources();
				String[] trackFiles = resources.getStringArray(R.array.Audio588553_track_files);
				String[] trackTitles = resources.getStringArray(R.array.Audio588553_track_titles);
				String[] trackDescs = resources.getStringArray(R.array.Audio588553_track_descriptions);
				String[] trackTypes = resources.getStringArray(R.array.Audio588553_track_types);
				builder.setTracks(trackFiles, trackTitles, trackDescs, trackTypes);

				builder.sourceType = Playlist.SourceType.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start the flags are recomputed; on recreation the restored ones are
				// kept.
				playlistExpandable = Playlist.isExpandable(this);
				refreshNeeded = playlistExpandable;
			}

			// An expansion already running shows the refresh spinner.
			if (Audio588553_PlaylistManager.isExpanding(this))
				updateRefreshItem();
		}

		// Volume keys adjust the music stream while this activity is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adView = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adView);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 takes the colors from the toolbar theme; onToolbarSwatchReady may replace them later.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		final LinearLayout adView = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adView);
	}

	/**
	 * Binds the audio service unless a bind is connected or in progress, starts and binds the
	 * cache service, registers the three local receivers, and refreshes the controls. Each
	 * receiver is registered only while its field is null, and onStop nulls them, so a start
	 * following a stop registers them again exactly once.
	 */
	@Override
	protected void onStart()
	{
		// The activity is about to become visible.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.BrimeVio.music.audio.action.START", null, Audio588553.this, AudioService.class);
			intent.putExtra("com.BrimeVio.music.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// START keeps the cache service running after onStop unbinds it, so downloads finish.
		if (!cacheServiceBound)
		{
			startService(new Intent("com.BrimeVio.music.AudioCache.action.START", null, this, AudioCacheService.class));
			// The flag takes the return of bindService, so a failed bind is not unbound in onStop.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Local broadcasts from the audio service; AudioServiceReceiver acts only while the
			// service plays this activity's playlist.
			IntentFilter audioFilter = new IntentFilter("com.BrimeVio.music.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.BrimeVio.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.BrimeVio.music.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.BrimeVio.music.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.BrimeVio.music.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.BrimeVio.music.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.BrimeVio.music.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.BrimeVio.music.Audio588553.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.BrimeVio.music.Audio588553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.BrimeVio.music.Audio588553.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.BrimeVio.music.Audio588553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.BrimeVio.music.Audio588553.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}

		updateControls();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// An expansion still pending when the activity comes back restarts. A saved file is
		// reloaded if it is under a day old.
		if (playlistExpandable)
		{
			// The ad refresh also runs only for expandable playlists.
			AdHelper.refresh();

			LoadStatus status = Audio588553_PlaylistManager.readStatus(this);
			if (status == LoadStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == LoadStatus.SAVED)
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onResume()
	{
		// The activity has become visible (it is now "resumed").
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving here lets refreshPlaylistAdapter scroll back to the same row later.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		// The activity is no longer visible (it is now "stopped")
		super.onStop();

		// The playlist file is written unless the manager is already saving it.
		if (playlistExpandable && !Audio588553_PlaylistManager.isSaving(Audio588553.this))
			savePlaylistFile();

		// Cancelling the sync task makes its loop stop early and its onPostExecute skip the list
		// refresh.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding does not stop playback started through startService. A bind still waiting
		// for its connection, or one whose service disconnected, is unbound too.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Receivers are unregistered and nulled so onStart registers fresh ones.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again; a null seekBar also ends the
		// progressUpdater chain.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running track-info fetch so it does not report to a destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		// The activity is about to be destroyed.
		super.onDestroy();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Looks the seek bar up again on each call. While the service plays this playlist it shows
	 * duration, position and time texts, schedules progressUpdater and installs a seek listener;
	 * otherwise it disables the bar, zeroes the times, shows no_track and refreshes the list.
	 */
	private void updateControls()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when there is no cached title view or the current
					// text is null or no_track, so another status such as an error message stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTitle());

					int position = audioService.getPosition();

					String timeText;
					// A position of -1 means none is known, and the display falls back to 0 and
					// "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTimeText(timeText);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// progressUpdater then reposts itself every second while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while this playlist is playing; the time
						// text follows the thumb either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager reads the playlist from its static current slot, so it is set before the SAVE
	 * action starts.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.BrimeVio.music.Audio588553.PlaylistManager.action.SAVE", null, this, Audio588553_PlaylistManager.class);
		intent.putExtra("com.BrimeVio.music.PlaylistManager.extra.FILENAME", "Audio588553_playlist.json");
		Audio588553_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate() if the process is
		// killed and restarted.
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		// The scroll offset is read only while the info dialog is showing and its view exists;
		// otherwise the stored field is left out.
		if (trackInfoShowing && trackInfoView != null)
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Managed dialogs: id 2 is the track info alert and id 3 the loading progress. Each is built
	 * once until removeDialog, and onPrepareDialog runs before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(Audio588553.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(Audio588553.this);
				builder.setTitle(R.string.track_info_dialog_title);
				AlertDialog dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Both OK and cancel clear the flag, so a closed dialog is not reopened
						// after recreation.
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						trackInfoShowing = false;
					}
				}).create();

				return dialog;
			}

			case 3:
			{
				// Dismissed once the track info arrives or by the OnCancelListener
				ProgressDialog dialog = new ProgressDialog(Audio588553.this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes the dialog so the next
						// showDialog(3) builds a fresh one.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return dialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * For id 2 it fills the views from the fields. For id 3 it starts the fetch for pendingItem:
	 * live streams read stream info unless their URL last failed, assets are read from the APK,
	 * and other tracks remotely. Each path reports through a listener or callback that ends in the
	 * info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				refreshTrackInfoViews(this);

				break;
			}

			case 3:
			{
				final AudioItem audioItem = pendingItem;
				if (audioItem == null)
				{
					// Without an item the progress dialog is removed through a posted runnable,
					// after the current show has finished.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}

					break;
				}

				if (audioItem.trackType.isLiveStream())
				{
					if (isNewTrackInfo(audioItem.uri))
					{
						pendingItem = audioItem;
						com.BrimeVio.music.TrackLoadListener listener = new com.BrimeVio.music.TrackLoadListener(this, audioItem);
						HtmlInfoTask task = new HtmlInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] { audioItem.uri });
					}
					else
					{
						// A URL that failed before gets empty info, which shows only the item
						// title and description.
						showTrackInfo(audioItem, TrackInfo.empty());
					}
				}
				else
				{
					pendingItem = audioItem;
					com.BrimeVio.music.TrackInfoCallback callback = new com.BrimeVio.music.TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;

						try
						{
							String uri = audioItem.uri;
							String audioFolder = playlist.audioFolder;
							// With folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3";
							// a null or empty folder leaves the uri as is.
							String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// An asset that cannot be opened still produces a dialog, with empty
							// info.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										showTrackInfo(audioItem, TrackInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}

				break;
			}
		}
	}

	/**
	 * Fills the track info view from the fields, when the view exists and the info is showing.
	 */
	static void refreshTrackInfoViews(final Audio588553 activity)
	{
		if (!activity.trackInfoShowing || activity.trackInfoView == null)
			return;

		TextView textView = activity.trackInfoView.findViewById(R.id.title_text);
		if (textView != null)
		{
			// A null or empty title shows the track_has_no_title text.
			String text = activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0 ? activity.trackInfoTitle : activity.getString(R.string.track_has_no_title);
			textView.setText(text);
		}

		View artistLabelView = activity.trackInfoView.findViewById(R.id.artist_heading);
		View artistLineView = activity.trackInfoView.findViewById(R.id.artist_line);
		textView = activity.trackInfoView.findViewById(R.id.artist_text);
		// Artist, album, year, the trackInfoShoutcast text and description each show heading,
		// divider and text only when non-empty, and hide all three otherwise.
		if (activity.trackInfoArtist != null && activity.trackInfoArtist.length() > 0)
		{
			if (artistLabelView != null)
				artistLabelView.setVisibility(View.VISIBLE);

			if (artistLineView != null)
				artistLineView.setVisibility(View.VISIBLE);

			if (textView != null)
			{
				textView.setText(activity.trackInfoArtist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistLabelView != null)
				artistLabelView.setVisibility(View.GONE);

			if (artistLineView != null)
				artistLineView.setVisibility(View.GONE);

			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		View albumLabelView = activity.trackInfoView.findViewById(R.id.album_heading);
		View albumLineView = activity.trackInfoView.findViewById(R.id.album_line);
		textView = activity.trackInfoView.findViewById(R.id.album_text);
		if (activity.trackInfoAlbum != null && activity.trackInfoAlbum.length() > 0)
		{
			if (albumLabelView != null)
				albumLabelView.setVisibility(View.VISIBLE);

			if (albumLineView != null)
				albumLineView.setVisibility(View.VISIBLE);

			if (textView != null)
			{
				textView.setText(activity.trackInfoAlbum);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (albumLabelView != null)
				albumLabelView.setVisibility(View.GONE);

			if (albumLineView != null)
				albumLineView.setVisibility(View.GONE);

			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		View yearLabelView = activity.trackInfoView.findViewById(R.id.year_heading);
		View yearLineView = activity.trackInfoView.findViewById(R.id.year_line);
		textView = activity.trackInfoView.findViewById(R.id.year_text);
		if (activity.trackInfoYear != null && activity.trackInfoYear.length() > 0)
		{
			if (yearLabelView != null)
				yearLabelView.setVisibility(View.VISIBLE);

			if (yearLineView != null)
				yearLineView.setVisibility(View.VISIBLE);

			if (textView != null)
			{
				textView.setText(activity.trackInfoYear);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (yearLabelView != null)
				yearLabelView.setVisibility(View.GONE);

			if (yearLineView != null)
				yearLineView.setVisibility(View.GONE);

			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		View shoutcastLabelView = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
		View shoutcastLineView = activity.trackInfoView.findViewById(R.id.shoutcast_line);
		textView = activity.trackInfoView.findViewById(R.id.shoutcast_text);
		if (activity.trackInfoShoutcast != null && activity.trackInfoShoutcast.length() > 0)
		{
			if (shoutcastLabelView != null)
				shoutcastLabelView.setVisibility(View.VISIBLE);

			if (shoutcastLineView != null)
				shoutcastLineView.setVisibility(View.VISIBLE);

			if (textView != null)
			{
				textView.setText(activity.trackInfoShoutcast);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (shoutcastLabelView != null)
				shoutcastLabelView.setVisibility(View.GONE);

			if (shoutcastLineView != null)
				shoutcastLineView.setVisibility(View.GONE);

			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		View descLabelView = activity.trackInfoView.findViewById(R.id.description_heading);
		View descLineView = activity.trackInfoView.findViewById(R.id.description_line);
		textView = activity.trackInfoView.findViewById(R.id.description_text);
		if (activity.trackInfoDescription != null && activity.trackInfoDescription.length() > 0)
		{
			if (descLabelView != null)
				descLabelView.setVisibility(View.VISIBLE);

			if (descLineView != null)
				descLineView.setVisibility(View.VISIBLE);

			if (textView != null)
			{
				textView.setText(activity.trackInfoDescription);
				textView.setVisibility(View.VISIBLE);

				final ScrollView scrollView = activity.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// Posting runs the scroll after the text has been laid out, so the restored
					// offset can be reached.
					scrollView.post(new Runnable()
					{
						@Override
						public void run()
						{
							scrollView.scrollTo(0, activity.trackInfoScrollY);
						}
					});
				}
			}
		}
		else
		{
			if (descLabelView != null)
				descLabelView.setVisibility(View.GONE);

			if (descLineView != null)
				descLineView.setVisibility(View.GONE);

			if (textView != null)
				textView.setVisibility(View.GONE);
		}
	}

	/**
	 * Static entry point to the private showTrackInfo for code outside this class.
	 */
	static void showTrackInfo(Audio588553 activity, AudioItem item, TrackInfo info)
	{
		activity.showTrackInfo(item, info);
	}

	/**
	 * The fetch has ended: nothing is pending any more.
	 */
	static void dismissLoadingState(Audio588553 activity)
	{
		activity.pendingTask = null;
		activity.pendingItem = null;
	}

	/**
	 * A new track info starts at the top.
	 */
	static void prepareTrackInfoDialog(Audio588553 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * The refresh item exists only when refreshNeeded; refreshAnimating records that the spinner
	 * should start once that item exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean refreshNeeded;

	/**
	 * The share item shows as an action or is removed; the refresh item is kept only when
	 * refreshNeeded, and a spinner requested earlier starts on it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating)
				updateRefreshItem();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null)
			{
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				MenuItem btn = null;

				// Select correct shuffle mode
				if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
					btn = submenu.findItem(R.id.shuffle_mode_off);
				else
					btn = submenu.findItem(R.id.shuffle_mode_on);

				if (btn != null)
					btn.setChecked(true);
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem btn = null;

				// Select correct repeat mode
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				btn = submenu.findItem(id);

				if (btn != null)
					btn.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The repeat items act only with a playlist. The shuffle cases leave result false, so the base
	 * class also receives those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);

				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					result = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					result = true;
				}

				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					result = true;
				}

				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				result = true;

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Audio588553.this, audioService.getClass()));

				result = true;

				break;
			}

			case R.id.share:
			{
				String text = "";

				// The service's current track wins: its title (unless it is no_track) in the
				// listening_to text, then a space and the URI for web tracks; otherwise the UI
				// playlist's current item; otherwise the activity title.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getTitle();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackTitle);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebUrl())
					{
						if (text.length() > 0)
							text += " ";

						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, ActivityNames.getTitle(Audio588553.this, activityIndex));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				result = true;

				break;
			}

			case R.id.refresh:
			{
				// The scroll row is saved before expanding, so the rebuilt list returns to it.
				savePlaybackState();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				result = true;

				break;
			}
		}

		if (!result)
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * Removes the spinner and drops any pending start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);

		refreshAnimating = false;
	}

	private void updateRefreshItem()
	{
		// Without the menu item yet, remember to start once the menu is created
		if (refreshMenuItem != null)
		{
			// A ProgressBar as action view replaces the icon with a spinner.
			refreshMenuItem.setActionView(new ProgressBar(this));
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.BrimeVio.music.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.BrimeVio.music.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Updates the controls from the audio service's local broadcasts, and ignores all of them
	 * unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.BrimeVio.music.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.BrimeVio.music.extra.STATE");
				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getTitle());

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						break;
					}

					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// A stopped track blanks the title, unless the title already reads
						// no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					}

					case Playing:
					{
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();

						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();

						break;
					}

					default:
						break;
				}

				// List rows are refreshed after each state change so they show the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.BrimeVio.music.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.BrimeVio.music.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);

					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.BrimeVio.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.BrimeVio.music.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track. A non-empty text arriving while the
				// service is stopped is blanked, unless the title already reads no_track.
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else
				{
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			}
			else if (!"com.BrimeVio.music.broadcast.TRACK_CHANGED".equals(action)
				&& "com.BrimeVio.music.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.BrimeVio.music.extra.ERROR_MESSAGE");

				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Receives the playlist manager's results: a loaded playlist is adopted and saved, a missing
	 * file triggers expansion, an expanded playlist is adopted and stops the spinner, and errors
	 * stop the spinner only for expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.BrimeVio.music.Audio588553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, because it compares the
				// service with the old playlist.
				boolean playerIsUsingExpandedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio588553_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// The modes come from preferences, so the loaded file does not override the
					// user's current choice.
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateModeIndicators();

					savePlaylistFile();

					// The service is switched only when it had no playlist or had the one being
					// replaced, so playback of another playlist is not disturbed.
					if (playerIsUsingExpandedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startTrack = 0;
					}

					updateControls();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.BrimeVio.music.Audio588553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.BrimeVio.music.Audio588553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playerIsUsingExpandedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio588553_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateModeIndicators();

					// Switch audio service to new playlist
					if (playerIsUsingExpandedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startTrack = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if (!"com.BrimeVio.music.Audio588553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.BrimeVio.music.Audio588553.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A missing status is ignored. An unknown status string makes valueOf throw
				// IllegalArgumentException. Only an expansion error or cancel stops the refresh animation.
				String status = intent.getStringExtra("com.BrimeVio.music.PlaylistManager.extra.STATUS");
				if (status == null)
					return;

				LoadStatus playlistStatus = LoadStatus.valueOf(status);
				switch (playlistStatus)
				{
					case CANCELLED_EXPANDING:
					case ERROR_EXPANDING:
					{
						stopRefreshAnimation();
						break;
					}

					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
					{
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Runs on a background thread to reconcile cache entries with the files on storage and with
	 * the service's current track, and returns whether any entry changed; onPostExecute then
	 * refreshes the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean downloadedChanged = false;

			// Check which song(s) are playing or paused and fix their status
			if (playlist != null && audioCacheService != null)
			{
				String extStoreState = Environment.getExternalStorageState();
				// Read-only storage still counts, since only file existence is checked.
				boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(extStoreState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStoreState);

				// Queued downloads are started only while NetworkChecker allows it.
				boolean allowDownload = NetworkChecker.isAllowed();

				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem currentTrack;
					// With another playlist playing, the empty item makes every isCurrentItem
					// false.
					if (isCurrentPlaylist)
						currentTrack = audioService.getCurrentItem();
					else
						currentTrack = AudioItem.empty();

					for (int i = 0, n = playlist.getSize(); i < n; ++i)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
							continue;

						String uri = audioItem.uri;
						// URIs are compared after normalizing and ignoring case.
						boolean isCurrentItem = currentTrack != null && audioItem.uri != null && currentTrack.uri != null ? AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri)) : false;

						if (audioCacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = audioCacheService.getItem(uri);

							// A locked entry whose file is missing, or whose storage is
							// unavailable, is marked not downloaded; an unlocked DOWNLOADED entry
							// is confirmed when its file exists and otherwise set to READY.
							if (cacheItem.locked)
							{
								if (!(externalStorageAvailable && cachedFileExists(cacheItem.filePath)))
								{
									audioCacheService.setDownloaded(uri, false);
									downloadedChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
							{
								// Check if file exists
								if (externalStorageAvailable && cachedFileExists(cacheItem.filePath))
									audioCacheService.setDownloaded(uri, true);
								else
									audioCacheService.setStatus(uri, CacheItem.Status.READY);

								downloadedChanged = true;
							}

							CacheItem.Status cacheState = cacheItem.state;

							// Downloadable queued tracks that are not live streams start
							// downloading; a track still marked PLAYING or STREAMING that the
							// service is not playing becomes STOPPED.
							if (allowDownload && cacheState == CacheItem.Status.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
									audioCacheService.startDownload(audioItem.uri);
							}
							else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
							{
								if (!isCurrentPlaylist || !isCurrentItem)
								{
									audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									downloadedChanged = true;
								}
							}
						}

						// The service's current track gets STREAMING, PLAYING or PAUSED; when it
						// is neither playing nor paused its entry is left as it is.
						if (isCurrentPlaylist && isCurrentItem)
						{
							CacheItem.Status status;

							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									status = CacheItem.Status.STREAMING;
								else
									status = CacheItem.Status.PLAYING;
							}
							else
							{
								if (!audioService.isPaused())
									continue;

								status = CacheItem.Status.PAUSED;
							}

							audioCacheService.setStatus(uri, status);
							downloadedChanged = true;
						}
					}
				}
				else
				{
					// Without the service only the stored-file checks run.
					for (int i = 0, n = playlist.getSize(); i < n; ++i)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
							continue;

						String uri = audioItem.uri;

						if (audioCacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = audioCacheService.getItem(uri);

							if (cacheItem.locked)
							{
								if (externalStorageAvailable && cachedFileExists(cacheItem.filePath))
									continue;

								audioCacheService.setDownloaded(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.Status.DOWNLOADED)
									continue;

								// Check if file exists
								if (externalStorageAvailable && cachedFileExists(cacheItem.filePath))
									audioCacheService.setDownloaded(uri, true);
								else
									audioCacheService.setStatus(uri, CacheItem.Status.READY);
							}

							downloadedChanged = true;
						}
					}
				}
			}

			return new Boolean(downloadedChanged);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean cacheChanged = (Boolean) result;

			// Nothing is refreshed after cancellation, which onStop triggers.
			if (!isCancelled() && cacheChanged && playlistView != null)
			{
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private CacheSyncTask cacheSyncTask;
	/**
	 * -1 means no track was requested by the launching intent.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives tag results for file tracks: clears the pending fetch, then on the handler closes
	 * the progress dialog and shows the info dialog with title, album, artist and year from the
	 * tags, or the item title and blanks when the result is null.
	 */
	private class TrackInfoCallback implements TrackInfoTask.Callback
	{
		private Audio588553 audioActivity;
		private AudioItem audioItem;

		TrackInfoCallback(Audio588553 audioActivity, AudioItem audioItem)
		{
			this.audioActivity = audioActivity;
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackTags(final TrackTags result)
		{
			audioActivity.pendingTask = null;
			audioActivity.pendingItem = null;

			if (audioActivity.handler != null)
			{
				audioActivity.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						audioActivity.removeDialog(3);

						audioActivity.trackInfoTitle = result != null ? result.title : audioItem.title;
						audioActivity.trackInfoAlbum = result != null ? result.album : "";
						audioActivity.trackInfoArtist = result != null ? result.artist : "";
						audioActivity.trackInfoYear = result != null ? result.year : "";
						audioActivity.trackInfoShoutcast = "";
						audioActivity.trackInfoDescription = audioItem.description;
						audioActivity.trackInfoScrollY = 0;
						audioActivity.trackInfoShowing = true;
						audioActivity.showDialog(2);
					}
				});
			}
		}
	}

	/**
	 * Forwards live-stream info to showTrackInfo, which formats it with fillTrackInfo.
	 */
	private class TrackLoadListener implements TrackInfoListener
	{
		private Audio588553 audioActivity;
		private AudioItem audioItem;

		TrackLoadListener(Audio588553 audioActivity, AudioItem audioItem)
		{
			this.audioActivity = audioActivity;
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfoResult(TrackInfo result)
		{
			audioActivity.showTrackInfo(audioItem, result);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int lightColor, int darkColor)
	{
		// -1 means no light color; the dark color goes to applyThemeColors, where -1 keeps the
		// theme-derived colors.
		if (lightColor != -1)
		{
			this.toolbarColor = lightColor;

			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(darkColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen with the permission granted resumes the pending
		// request, which may still ask for storage permission; without it the request is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					setAsRingtoneOrSound(pendingRingtoneType, pendingTrackIndex);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the sound types passed by setAsRingtoneOrSound; a denial sets
	 * nothing, and the pending request is cleared for every code, including those passed to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case AUDIO_GROUP_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

				break;
			}

			case AUDIO_GROUP_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

				break;
			}

			case AUDIO_GROUP_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private boolean hasTelephony()
	{
		// Without a TelephonyManager the device is assumed to have a phone; PHONE_TYPE_NONE means
		// it does not.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Builds the share text: the title followed by the non-empty details in parentheses, for
	 * example "T (A, Y)" for artist A and year Y or "T (B)" for album B alone, then a space and
	 * the URI for web tracks. Without a title the URI is used alone. The result is wrapped in the
	 * listening_to text.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String text = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear)
				{
					String details = title + " (";

					if (haveArtist)
					{
						details += artist;

						if (haveAlbum)
							details += ", " + album;

						if (haveYear)
							details += ", " + year;
					}
					else if (haveAlbum)
					{
						details += album;

						if (haveYear)
							details += ", " + year;
					}
					else if (haveYear)
					{
						details += year;
					}

					title = details + ")";
				}

				text = title;

				if (audioItem.isWebUrl())
				{
					if (text.length() > 0)
						text += " ";

					text += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					text = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		switch (v.getId())
		{
			case R.id.next:
			{
				// Next and previous go to the service while it plays this playlist; otherwise they
				// only move the UI playlist's selection.
				if (isPlayingCurrentPlaylist())
				{
					// isPlayingCurrentPlaylist being true guarantees audioService is non-null.
					Intent intent = new Intent(audioService.getNextAction(), null, Audio588553.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.prev:
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, Audio588553.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.play:
			{
				if (audioService != null)
				{
					// The service gets this playlist and plays its current index, or 0 when there
					// is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startTrack = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio588553.this, audioService.getClass());
					playIntent.putExtra("com.BrimeVio.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.BrimeVio.music.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio588553.this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio588553.this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			case R.id.indicator_shuffle:
			{
				Playlist.PlaylistMode mode = getShuffleMode();
				if (mode == Playlist.PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				break;
			}

			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
				}

				break;
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The track index goes into each item's id and the action into its group, which
	 * onContextItemSelected reads back. Only the system-sound and share entries are added when the
	 * item itself is null.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(AUDIO_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			menu.add(AUDIO_GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
			menu.add(AUDIO_GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
			menu.add(AUDIO_GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
			menu.add(AUDIO_GROUP_STARTOVER, index, Menu.NONE, R.string.audio_context_menu_start_over);
			menu.add(AUDIO_GROUP_SAVE, index, Menu.NONE, R.string.audio_context_menu_save);
			menu.add(AUDIO_GROUP_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
			menu.add(AUDIO_GROUP_CANCEL, index, Menu.NONE, R.string.audio_context_menu_cancel);
			menu.add(AUDIO_GROUP_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio, matching the check in setAsSound.
		if (ringtoneEnabled && hasTelephony())
			menu.add(AUDIO_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);

		if (notificationEnabled)
			menu.add(AUDIO_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(AUDIO_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(AUDIO_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id carries the index of the selected track
		final int selectedItem = menuItem.getItemId();
		if (selectedItem == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
			case AUDIO_GROUP_PLAYLIST:
			{
				playTrackAt(selectedItem);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case AUDIO_GROUP_PLAY:
			{
				playTrackAt(selectedItem);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case AUDIO_GROUP_PAUSE:
			{
				// If song is playing
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(selectedItem))
				{
					audioService.startTrack = 0;
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, Audio588553.this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			case AUDIO_GROUP_STOP:
			{
				// If song is playing
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(selectedItem))
				{
					audioService.startTrack = 0;
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getStopAction(), null, Audio588553.this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case AUDIO_GROUP_STARTOVER:
			{
				// While this playlist plays, the service seeks to 0 and the saved progress is
				// reset; otherwise only the saved progress is reset, which needs the cache
				// service. The list refreshes so rows show the reset.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					// If song is playing
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(selectedItem))
					{
						audioService.startTrack = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(selectedItem), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(selectedItem), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case AUDIO_GROUP_TRACK_INFO:
			{
				AudioItem audioItem = playlist != null ? playlist.getItem(selectedItem) : null;
				if (audioItem != null)
				{
					// onPrepareDialog for id 3 reads pendingItem and starts the fetch.
					pendingItem = audioItem;

					showDialog(3);
				}

				break;
			}

			case AUDIO_GROUP_RINGTONE:
			{
				if (!ringtoneEnabled)
					break;

				// Write-settings permission comes first; storage permission is checked afterwards
				// inside setAsRingtoneOrSound.
				if (canWriteSettings())
					setAsRingtoneOrSound(AUDIO_GROUP_RINGTONE, selectedItem);
				else
					requestWriteSettingsPermission(AUDIO_GROUP_RINGTONE, selectedItem);

				break;
			}

			case AUDIO_GROUP_NOTIFICATION:
			{
				if (!notificationEnabled)
					break;

				if (canWriteSettings())
					setAsRingtoneOrSound(AUDIO_GROUP_NOTIFICATION, selectedItem);
				else
					requestWriteSettingsPermission(AUDIO_GROUP_NOTIFICATION, selectedItem);

				break;
			}

			case AUDIO_GROUP_ALARM:
			{
				if (!alarmEnabled)
					break;

				if (canWriteSettings())
					setAsRingtoneOrSound(AUDIO_GROUP_ALARM, selectedItem);
				else
					requestWriteSettingsPermission(AUDIO_GROUP_ALARM, selectedItem);

				break;
			}

			case AUDIO_GROUP_SHARE:
			{
				if (!shareEnabled)
					break;

				Intent shareIntent = null;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedItem);
					if (audioItem != null)
					{
						String text = buildNowPlayingText(audioItem);
						if (text.length() == 0)
							text = getString(R.string.listening_to, ActivityNames.getTitle(Audio588553.this, activityIndex));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

				if (shareIntent != null)
					startActivity(shareIntent);

				break;
			}

			case AUDIO_GROUP_SAVE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedItem);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						// Distinct request codes keep one pending intent per save, since
						// getService with an equal intent and the same code would return the
						// existing one.
						int downloadRequestId = UniqueIds.next();

						Playlist autoPlayToPlaylist = playlist;
						String audioTitle = audioItem.title;

						// Plays the track once its download has finished
						Intent intent = new Intent("com.BrimeVio.music.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.BrimeVio.music.extra.TRACK_INDEX", selectedItem);
						intent.putExtra("com.BrimeVio.music.extra.PLAYER_TYPE", 0);
						if (autoPlayToPlaylist != null)
							intent.putExtra("com.BrimeVio.music.extra.PLAYLIST_ID", autoPlayToPlaylist.playlistId);

						intent.putExtra("com.BrimeVio.music.extra.PLAYLIST_MANAGER_PREFIX", Audio588553_PlaylistManager.getActionPrefix());

						if (audioTitle != null && !audioTitle.isEmpty())
							intent.putExtra("com.BrimeVio.music.extra.TITLE", audioTitle);

						Intent intentLoadMyPlaylist = Audio588553_PlaylistManager.createLoadIntent(this, "Audio588553_playlist.json");
						PendingIntent pendingLoadMyPlaylist = PendingIntent.getService(this, UniqueIds.next(), intentLoadMyPlaylist, 0);
						intent.putExtra("com.BrimeVio.music.extra.PLAYLIST_LOAD_INTENT", pendingLoadMyPlaylist);

						PendingIntent actionPendingIntent = PendingIntent.getService(this, downloadRequestId, intent, 0);
						if (actionPendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false, true, actionPendingIntent);
							}
							else
							{
								// Without a bound cache service the download goes through a
								// DOWNLOAD action carrying the same autoplay intent.
								intent = new Intent("com.BrimeVio.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.BrimeVio.music.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.BrimeVio.music.extra.AUTOPLAY", true);
								intent.putExtra("com.BrimeVio.music.extra.AUTOPLAY_INTENT", actionPendingIntent);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case AUDIO_GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedItem);
					// Only downloadable tracks that are not live streams are fetched; a plain
					// download has no autoplay.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.BrimeVio.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.BrimeVio.music.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.BrimeVio.music.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;
			}

			case AUDIO_GROUP_CANCEL:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(selectedItem);
					if (audioItem != null)
					{
						AudioCacheService service = audioCacheService;
						String uri = audioItem.uri;
						if (service.currentMap != null && uri != null && uri.length() > 0)
						{
							// Only queued or running downloads can be cancelled
							CacheItem.Status state = service.currentMap.getState(uri);
							if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING)
							{
								// The cancel request names the URI, the time of the request and
								// the cache file the entry belongs to.
								Intent intent = new Intent("com.BrimeVio.music.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.BrimeVio.music.extra.FROM_URI", uri);
								intent.putExtra("com.BrimeVio.music.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.BrimeVio.music.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
								service.startService(intent);
							}
						}
					}
				}

				break;
			}

			case AUDIO_GROUP_DELETE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(selectedItem);
					if (audioItem != null)
					{
						// The bound service deletes directly; otherwise a DELETE action starts it.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.BrimeVio.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.BrimeVio.music.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}

		return true;
	}

	/**
	 * Hands newPlaylist to the service. When the service already holds a playlist that differs
	 * field by field from the UI playlist, newPlaylist must match the service's, or the method
	 * returns without touching the service. It then receives the service's current selection and
	 * player state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.verifyState();

				Playlist current = playlist;
				boolean same = true;
				if (current != servicePlaylist)
				{
					if (current instanceof Playlist)
					{
						if (!ObjectUtils.isEqual(servicePlaylist.sourceType, current.sourceType)
							|| !ObjectUtils.isEqual(servicePlaylist.playlistId, current.playlistId)
							|| !ObjectUtils.isEqual(servicePlaylist.ownerName, current.ownerName)
							|| !ObjectUtils.isEqual(servicePlaylist.audioFolder, current.audioFolder)
							|| !ObjectUtils.isEqual(servicePlaylist.playlistMode, current.playlistMode)
							|| !ObjectUtils.isEqual(servicePlaylist.trackFiles, current.trackFiles)
							|| !ObjectUtils.isEqual(servicePlaylist.repeatMode, current.repeatMode)
							|| !ObjectUtils.isEqual(servicePlaylist.trackTypes, current.trackTypes)
							|| !ObjectUtils.isEqual(servicePlaylist.items, current.items)
							|| !ObjectUtils.isEqual(servicePlaylist.shuffledItems, current.shuffledItems))
							same = false;
					}
					else
					{
						same = false;
					}
				}

				if (!same)
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// Keep the track the service is playing selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the item being
					// played; otherwise newPlaylist is searched by equality, then by URI ignoring
					// case. For example, stale index 3 with the playing item found at 5 selects 5.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						index = -1;

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && newPlaylist.items != null)
						{
							for (int i = 0, n = newPlaylist.items.size(); i < n; ++i)
							{
								if (currentItem.equals(newPlaylist.items.get(i)))
								{
									index = i;
									break;
								}
							}

							String uri = currentItem.uri;
							if (index == -1 && uri != null)
							{
								for (int i = 0, n = newPlaylist.items.size(); i < n; ++i)
								{
									if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
									{
										index = i;
										break;
									}
								}
							}
						}
					}

					// An index that is still -1 leaves the selection as it was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startTrack = 0;
		}
	}

	/**
	 * Looks the seek bar up if onStop cleared it, then zeroes it and the time text.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/**
	 * The running flag keeps the blink runnable from being scheduled twice.
	 */
	private void startBlinking()
	{
		if (blinker != null)
		{
			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	/**
	 * Acts only once the current-time view has been found, and leaves the time visible when it
	 * stops.
	 */
	private void stopBlinking()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.handler.removeCallbacks(blinker.blinkRunnable);
				blinker.running = false;
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * A named file shared by every activity using this name; it holds the shuffle and repeat
	 * modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.BrimeVio.music.AudioActivity", MODE_PRIVATE);
	}

	private int lastRotation = -1;

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAge)
	{
		Intent intentLoadMyPlaylist = new Intent("com.BrimeVio.music.Audio588553.PlaylistManager.action.LOAD", null, this, Audio588553_PlaylistManager.class);
		intentLoadMyPlaylist.putExtra("com.BrimeVio.music.PlaylistManager.extra.FILENAME", "Audio588553_playlist.json");
		intentLoadMyPlaylist.putExtra("com.BrimeVio.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intentLoadMyPlaylist);
	}

	/**
	 * Reposts itself every second while the service plays; it stops once the service or the seek
	 * bar is gone, or playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int pos = audioService.getPosition();
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * SHUFFLE keeps the drawable and uses the primary color; every other mode sets the shuffle
	 * icon in the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
	{
		ImageButton shuffleIndicatorView = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null)
		{
			int color;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
			}

			shuffleIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the primary
	 * color; OFF and any other mode show the repeat icon in the secondary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicatorView = findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null)
		{
			int color;

			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				}

				case ONE_TRACK:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
				{
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}

				default:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
			}

			repeatIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Most UI paths use this to act only on the service's state when it plays the same playlist as
	 * this activity.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Found again on each updateControls call and nulled in onStop.
	 */
	private SeekBar seekBar;
}
