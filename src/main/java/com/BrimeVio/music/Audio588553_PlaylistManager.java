/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports the outcomes through LocalBroadcastManager broadcasts. Each action intent
 * reaches onHandleIntent, which records progress with setStatus. That status is kept both in a
 * field and in shared preferences, so readStatus and the isLoading, isSaving and isExpanding
 * helpers can query it from any context. The current playlist lives in a static field shared
 * through getCurrentPlaylist and setCurrentPlaylist. Cancel intents are caught in onStartCommand
 * on the main thread, which flags the running loader or expander for the worker to see.
 */
package com.BrimeVio.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.BrimeVio.music.Playlist.PlaylistExpander;
import com.BrimeVio.music.Playlist.PlaylistExpander.ExpandState;
import com.BrimeVio.music.Playlist.PlaylistLoader;
import com.BrimeVio.music.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588553_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives any one service instance; other code reaches it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read or change these on the main thread while
     * onHandleIntent sets them on the worker thread.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    /**
     * Mirrors the value last stored by setStatus; broadcastError sends it as EXTRA_STATUS.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled;

    // broadcast messages
    private static final String PLAYLIST_LOADED =
            "com.BrimeVio.music.Audio588553.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
            "com.BrimeVio.music.Audio588553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            "com.BrimeVio.music.Audio588553.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            "com.BrimeVio.music.Audio588553.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR =
            "com.BrimeVio.music.Audio588553.PlaylistManager.broadcast.ERROR";

    // actions
    private static final String ACTION_CANCEL =
            "com.BrimeVio.music.Audio588553.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
            "com.BrimeVio.music.Audio588553.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
            "com.BrimeVio.music.Audio588553.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.BrimeVio.music.Audio588553.PlaylistManager.action.SAVE";

    // extras
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.BrimeVio.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.BrimeVio.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.BrimeVio.music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.BrimeVio.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.BrimeVio.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.BrimeVio.music.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.BrimeVio.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.BrimeVio.music.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID =
            "com.BrimeVio.music.PlaylistManager.extra.TITLES_RES_ID";

    // preferences and intent category
    private static final String PLAYLIST_MANAGER_PREFS = "com.BrimeVio.music.Audio588553.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    /**
     * Every broadcast gets this category, so a receiver's IntentFilter has to list it as well as
     * the action in order to match.
     */
    private static final String INTENT_FILTER_CATEGORY = Intent.CATEGORY_DEFAULT;

    public Audio588553_PlaylistManager() {
        super("Audio588553_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the playlist saved
     * in the given file, without a limit on its age.
     *
     * @param context Context to use for creating the intent.
     * @param filename Name of file containing a saved playlist.
     *
     * @return An intent that can be passed to Context.startService(intent).
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this class; the action only selects the branch taken in
        // onHandleIntent.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio588553_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist; with no extra at all, onHandleIntent would
        // apply a limit of one day.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

	/**
	 * Loads the playlist saved in the given file.
	 *
	 * @return the loaded playlist, or null if loading fails or stops, or if
	 * the saved playlist is older than timeoutMilliSecs when that is positive.
	 */
    private Playlist loadPlaylist(String filename, long timeoutMilliSecs) {
        // Kept in the field, not a local, so onStartCommand and onDestroy can set it to CANCELLED
        // while load runs.
        loader = new PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                boolean isCancelled = loader.isCancelled();
                boolean hasError = (loader.state == LoadState.ERROR);

                // When the loader ends cancelled or in ERROR, no status is set here, so it stays
                // LOADING and null is returned.
                if (!isCancelled && !hasError) {
                    // Age measured from the loader's loadTime to the start of this load; a
                    // negative age, meaning a loadTime after the start, counts as stale too.
                    // Example: a one-day limit of 86,400,000 ms and an age of 90,000,000 ms give
                    // STALE and null.
                    long elapsedTime = startTime - loader.loadTime;
                    if (timeoutMilliSecs > 0L && (elapsedTime < 0L ||
                            elapsedTime > timeoutMilliSecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = new Playlist(loader,
                                this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, kept apart from other read errors.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
	}

    /**
     * Reads the status last stored in the preferences.
     */
    static LoadStatus readStatus(android.content.ContextWrapper context) {
        // UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if the
        // stored text is not a LoadStatus name.
        LoadStatus retStatus = LoadStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS))
            retStatus = LoadStatus.valueOf(
                prefs.getString(PLAYLIST_MANAGER_STATUS,
                    LoadStatus.UNKNOWN.name()));

        return retStatus;
    }

    /**
     * The action and broadcast names all start with this text; the extra keys do not, as they lack
     * the Audio588553 part.
     */
    public static String getActionPrefix() {
        return "com.BrimeVio.music.Audio588553.PlaylistManager.";
    }

    /**
     * Replaces the playlist that ACTION_SAVE writes and ACTION_EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.state = LoadState.SAVING;
                DataOutputStream dos = null;

                // The stream is flushed and closed in finally; it is closed even when the flush
                // fails. A failure there goes to the outer catch and reports ERROR_SAVING even
                // when the write succeeded.
                try {
                    // With MODE_PRIVATE, openFileOutput replaces any existing file of that name in
                    // the app's private files directory.
                    dos = new DataOutputStream(new BufferedOutputStream(
                            openFileOutput(filename, Context.MODE_PRIVATE)));
                    loader.write(dos);
                    loader.state = LoadState.SAVED;
                } catch (IOException e) {
                    // The loader is marked ERROR before the exception reaches the outer catch.
                    loader.state = LoadState.ERROR;
                    throw e;
                } finally {
                    if (dos != null)
                        try {
                            dos.flush();
                        } catch (IOException e) {
                            throw e;
                        } finally {
                            dos.close();
                        }
                }

                // Reached only when write, flush and close all succeeded; the return skips the
                // error path below.
                setStatus(LoadStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(PLAYLIST_SAVED);
                savedIntent.addCategory(INTENT_FILTER_CATEGORY);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
	
    /**
     * Updates both the field and the preferences; commit blocks until the write is done, and every
     * caller here runs on the worker thread.
     */
    private void setStatus(LoadStatus s) {
        status = s;

        SharedPreferences prefs = this.getSharedPreferences(
            PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MANAGER_STATUS, s.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the status field as it stands, so callers set the status first; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent loadErrorIntent = new Intent();
        loadErrorIntent.setAction(PLAYLIST_ERROR);
        loadErrorIntent.addCategory(INTENT_FILTER_CATEGORY);
        loadErrorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            loadErrorIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            loadErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(loadErrorIntent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(android.content.ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(android.content.ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }
	
    /**
     * EXPANDING counts here too, since an expand with SAVE_AFTER_EXPANDING goes on to save.
     */
    static boolean isSaving(android.content.ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, once the service has a Context; every broadcast in this class goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancels loading and expanding that are still in progress
        if (status != LoadStatus.SAVING && loader != null && (loader.state
                == LoadState.LOADING || loader.state == LoadState.SAVING))
            loader.state = LoadState.CANCELLED;

        if (expander != null && (expander.state == ExpandState.RUNNING
                || expander.state == ExpandState.PENDING))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // defaults to a maximum age of one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename fails at once with ERROR_LOADING, before any loader is
            // made.
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Checked after loading, so a cancel that arrived while loading overrides any result.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // currentPlaylist changes only on success; a stale, missing or unreadable file sends
            // PLAYLIST_NOT_LOADED with whatever status loadPlaylist left.
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED);
                    loadedIntent.addCategory(INTENT_FILTER_CATEGORY);
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(INTENT_FILTER_CATEGORY);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Expansion starts from the playlist left by an earlier load, expand or
            // setCurrentPlaylist.
            Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.playlistId;
            // Each id defaults to 0, which getStringArray rejects with
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra(
                EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(
                EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(
                EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(
                EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An empty filename turns saving off; a null one does not, and savePlaylist then
            // reports ERROR_SAVING.
            boolean shouldSave = "".equals(filename) ? false :
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist = null;

            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.playlistId);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    // Stored in the field before build runs, so a cancel intent can reach it while
                    // the arrays are processed.
                    expander = new PlaylistExpander(playlist.playlistId,
                            playlist.cacheKey);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The expander takes these settings from the current playlist.
                        expander.baseUrl = playlist.baseUrl;
                        expander.titleSuffix = playlist.titleSuffix;
                        expander.prefix = playlist.prefix;
                        expander.outputFolder = playlist.outputFolder;
                        newPlaylist = expander.build(files, titles, descriptions,
                                trackTypes).finish();
                    }
                }
            }

            if (expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist != null) {
                setStatus(LoadStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (newPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_EXPANDED);
                    loadedIntent.addCategory(INTENT_FILTER_CATEGORY);
                    currentPlaylist = newPlaylist;
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                            newPlaylist.playlistId);
                    broadcaster.sendBroadcast(loadedIntent);
                }

                // Saving comes after the EXPANDED broadcast, and savePlaylist then moves the
                // status to SAVED or ERROR_SAVING with its own broadcast.
                if (shouldSave)
                    savePlaylist(newPlaylist, filename);
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again when its arguments pass and ERROR_SAVING when they
            // don't.
            setStatus(LoadStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags,
            int startId) {

        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }

        // super queues the intent for onHandleIntent and returns the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
