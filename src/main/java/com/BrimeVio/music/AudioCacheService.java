/*
 * Keeps an audio download cache for the app. It holds one current map of cache entries, keyed by
 * source URI and tied to a named cache file, and hands the slow work to separate services:
 * FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater. It hears their answers
 * through app-local broadcasts and sends its own status broadcasts in turn. A counter of active
 * downloads keeps a foreground progress notification up and saves the cache once the last download
 * ends. Timestamps mark the cache as changed or saved, and a static filename-to-map registry and a
 * SharedPreferences list of not-found files are shared across instances.
 */
package com.BrimeVio.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service, through a ServiceBinder around this instance, and as a started
 * service driven by action intents in onStartCommand. The public accessors further down read and
 * write only currentMap.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * The same id names the channel created on API 26 and later and the channel given to the
     * notification builder, so the two must stay equal or the download notification has no channel
     * on those versions.
     */
    static final String CHANNEL_ID_AUDIO_CACHE_MANAGER = "audio_cache";

    /**
     * Counts downloads that startDownload began and that no receiver has yet ended. It is clamped
     * at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Name of the cache file that currentMap belongs to. It starts empty, switchToFile sets it,
     * and startDownload sends it with each download as AUDIO_CACHE_FILENAME so the answers can be
     * matched back to this file.
     */
    String currentFilename;
    /**
     * Each holds the file a load, a save or a waiting load is for, or the empty string when none
     * is. The in-flight pair drops repeated requests and ignores answers for any other file.
     * Before onCreate the in-flight pair is null, which compares unequal to every name.
     */
    private String loadingFilename,
            savingFilename,
            queuedFilename;
    /**
     * Source URIs downloading on behalf of this service. The set is created on first add and set
     * back to null once it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock milliseconds of the last status change and of the start of the last completed
     * save. hasChangedSinceSave compares the two. saveStartTime is when the save in flight started.
     */
    private long lastChangeTime,
            lastSaveTime,
            saveStartTime;
    /**
     * When non-null, receives every status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener externalListener;
    /**
     * Built once and reused, so each progress update replaces the single download notification
     * instead of adding a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so none
     * of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so it is shared by every instance of this service and lives as long as the process.
     * It is created lazily by registerCacheMap and is thread-safe because it is a
     * ConcurrentHashMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Null only after onDestroy. The public accessors fall back to default values in that case.
     */
    AudioCacheMap currentMap;

    /**
     * Field initializers run before this body, so mapDeleteListener is already set when the first
     * map is built. The status listener is attached only later, in onCreate.
     */
    public AudioCacheService() {
        super();
        currentFilename = "";
        queuedFilename = "";
        currentMap = new AudioCacheMap(mapDeleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Sets up the local broadcaster, the notification channel, the status listener and four
        // receivers. Each receiver is guarded by a null check, so a repeated setup never registers
        // the same kind twice.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. This one has low importance, is hidden on
        // the lock screen, and uses no badge, lights or vibration, so download progress shows
        // quietly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID_AUDIO_CACHE_MANAGER,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the AudioCacheMap.EMPTY instance is replaced with a new one, so
        // attaching the listener below never changes EMPTY.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapDeleteListener);
        }

        // From here on, every status change in the map stamps lastChangeTime and is broadcast.
        currentMap.statusListener = statusListener;

        // Listens for the five download outcomes: downloading, progress, downloaded, cancelled and
        // error.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.BrimeVio.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.BrimeVio.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.BrimeVio.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.BrimeVio.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.BrimeVio.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.BrimeVio.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.BrimeVio.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.BrimeVio.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Marks no save as in flight. startSaving compares against this value to drop
                // duplicates.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.BrimeVio.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.BrimeVio.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.BrimeVio.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.BrimeVio.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Marks no load as in flight. loadFile compares against this value to drop
                // duplicates.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Listens for the updater's answers to the SET_DOWNLOADED requests sent for downloads
            // that belong to another cache file.
            IntentFilter filter = new IntentFilter("com.BrimeVio.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.BrimeVio.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.BrimeVio.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (!action.equals("com.BrimeVio.music.AudioCache.action.START")) {
            if (action.equals("com.BrimeVio.music.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.BrimeVio.music.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFilename, and an empty fallback
                // becomes null, which startSaving ignores. With ONLY_IF_CHANGED set, the save runs
                // only when the cache is dirty. For example, if lastChangeTime is 500 and
                // lastSaveTime is 700, nothing is saved.
                if (filename == null || filename.length() == 0) {
                    filename = currentFilename;
                    if (filename == null || filename.length() <= 0) {
                        filename = null;
                    }
                }
                if (!intent.getBooleanExtra("com.BrimeVio.music.extra.ONLY_IF_CHANGED", false) ||
                        hasChangedSinceSave()) {
                    saveCache(filename);
                }
            }
            else if (action.equals("com.BrimeVio.music.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.BrimeVio.music.extra.FILENAME");
                // Uses the same fallback as SAVE_CACHE. loadFile then ignores null and any file
                // whose load is already in flight.
                if (filename == null || filename.length() == 0) {
                    filename = currentFilename;
                    if (filename == null || filename.length() <= 0) {
                        filename = null;
                    }
                }
                loadFile(filename);
            }
            else if (action.equals("com.BrimeVio.music.AudioCache.action.SET_ITEM")) {
                // not handled
            }
            else if (action.equals("com.BrimeVio.music.AudioCache.action.DOWNLOAD")) {
                // Boolean extras that are missing default to false. The boolean result of
                // startDownload is not used here.
                startDownload(intent.getStringExtra("com.BrimeVio.music.extra.FROM_URI"),
                        intent.getBooleanExtra("com.BrimeVio.music.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.BrimeVio.music.extra.AUTOPLAY", false),
                        intent.getParcelableExtra("com.BrimeVio.music.extra.AUTOPLAY_INTENT"));
            }
            else if (action.equals("com.BrimeVio.music.AudioCache.action.DELETE")) {
                // Deletes only entries of the current map. A URI that is missing or not downloaded
                // makes deleteCachedFile return false without any effect.
                deleteCachedFile(intent.getStringExtra("com.BrimeVio.music.extra.FROM_URI"));
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so no answer can reach this
        // instance after it is destroyed.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver!=null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If the cache is dirty, this starts the saver with currentMap still registered in the
        // static registry under currentFilename.
        saveIfChanged();

        // The map can stay referenced from the static registry. Clearing its listeners stops it
        // from calling back into this destroyed instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Turns each map-reported file deletion into a DELETED broadcast, or into an ERROR broadcast
     * carrying the URI and a localized message that includes the path.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener
            = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorFor(fromUri, AudioCacheService.this.getString(
                        R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Stamps lastChangeTime on every status change, which makes hasChangedSinceSave true until a
     * save that started later completes.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Handles downloader answers. A download counts as current when its AUDIO_CACHE_FILENAME
     * matches currentFilename. Answers for other files are acted on only when the current map also
     * holds the URI, or when the URI is pending here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.BrimeVio.music.extra.AUDIO_CACHE_FILENAME");
            boolean current;
            boolean autoplay = intent.getBooleanExtra("com.BrimeVio.music.extra.AUTOPLAY", false);

            // For example, a download started while currentFilename was "a", and the service has
            // since switched to "b". The answer carries "a", so current is false.
            if (filename != null && filename.equals(currentFilename)) {
                current = true;
            } else {
                current = false;
            }

            if ("com.BrimeVio.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.BrimeVio.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Because pendingDownloads is a set, a URI that startDownload already added is
                    // still stored once.
                    if (!current && !currentMap.hasItem(fromUri)) {
                        return;
                    }
                    String path = intent.getStringExtra("com.BrimeVio.music.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }

            if ("com.BrimeVio.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.BrimeVio.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The current map is updated whenever it holds the URI, even when the download
                    // was made for another cache file.
                    if (current || currentMap.hasItem(fromUri)) {
                        boolean pending = true;
                        String path = intent.getStringExtra("com.BrimeVio.music.extra.TO_PATH");
                        // A download that the updater below records in another cache file is
                        // played and announced once, by the updater's answer.
                        boolean updating = !current && filename != null && !filename.isEmpty()
                                && path != null && !path.isEmpty();
                        // The downloaded flag is set before the status, so anything that reacts to
                        // the DOWNLOADED status change already finds the item marked downloaded.
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // A cancelled PendingIntent is ignored, so a failed autoplay never blocks
                        // the rest of the bookkeeping.
                        if (autoplay && !updating) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.BrimeVio.music.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // For the current file, pending stays true even when the URI is not in the
                        // set. For example, if current is false and the URI is not pending, the
                        // counter is left untouched.
                        if (!current && !isPendingDownload(fromUri)) {
                            // not downloading as an active part of the session
                            pending = false;
                        }
                        removePendingDownload(fromUri);
                        if (!updating) {
                            broadcastDownloaded(fromUri, path);
                        }

                        // Each started download must end with exactly one decrement. When the last
                        // one ends, the cache is saved if dirty, and stopForeground(true) removes
                        // the notification along with the foreground state.
                        if (pending) {
                            activeDownloads--;
                            if(activeDownloads <= 0){
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the current map knows the URI. When FILENAME, the
                    // URI and the path are all non-empty, the updater is asked to record the
                    // result in that other cache file. If any of them is empty, nothing is sent.
                    if(!current) {
                        String path = intent.getStringExtra("com.BrimeVio.music.extra.TO_PATH");
                        if(filename!=null && !filename.isEmpty()
                                && !fromUri.isEmpty()
                                && path!=null && !path.isEmpty()) {
                            Intent updaterIntent
                                    = new Intent("com.BrimeVio.music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // copy all extras (including the autoplay intent) to the updater intent
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // These three extras are the names the updater's answers are read with
                            // in AudioCacheUpdaterReceiver: KEY carries the source URI and PATH
                            // carries the saved file.
                            updaterIntent.putExtra("com.BrimeVio.music.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.BrimeVio.music.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.BrimeVio.music.extra.PATH", path);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService below that.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.BrimeVio.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.BrimeVio.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!current && !currentMap.hasItem(fromUri)) {
                        return;
                    }
                    // Missing byte counts default to zero. The notification text is the last path
                    // segment, cut after a forward slash, or failing that a backslash. For
                    // example, "/a/b/song.mp3" gives "song.mp3", and "song.mp3" stays as it is.
                    long progress = intent.getLongExtra("com.BrimeVio.music.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.BrimeVio.music.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.BrimeVio.music.extra.TO_PATH");
                    String downloadName = "";
                    if (path != null) {
                        int idx = path.lastIndexOf('/');
                        if (idx < 0) {
                            idx = path.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            downloadName = path.substring(idx + 1);
                        } else {
                            downloadName = path;
                        }
                    }
                    // When total is 0, setProgress(0, progress, false) shows no progress bar, and
                    // only the name appears.
                    Notification notification = getNotificationBuilder()
                            .setContentText(downloadName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as the startForeground notification in startDownload, so
                    // this update replaces the foreground notification.
                    notificationManager.notify(
                            R.id.audio_download_notification,
                            notification);
                }
            }

            if ("com.BrimeVio.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.BrimeVio.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download of another cache file unknown here only ends its pending part.
                    if (!current && !currentMap.hasItem(fromUri)) {
                        if (!isPendingDownload(fromUri)) {
                            return;
                        }
                    } else {
                        // The status is set only for a current-file download or a URI that the
                        // current map holds.
                        currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // The counter drops only for downloads this service counted, meaning
                    // current-file ones or pending ones, so it cannot be decremented twice for one
                    // URI.
                    if(current || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        activeDownloads--;
                        if(activeDownloads <= 0){
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.BrimeVio.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.BrimeVio.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download of another cache file unknown here only ends its pending part.
                    if (!current && !currentMap.hasItem(fromUri)) {
                        if (!isPendingDownload(fromUri)) {
                            return;
                        }
                    } else {
                        currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    }
                    // The downloader's message goes out in the FILE extra. Without a message,
                    // broadcastError sends the same action with FILE set to the empty string.
                    String message = intent.getStringExtra("com.BrimeVio.music.extra.ERROR_MESSAGE");
                    if(message!=null && message.length()>0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.BrimeVio.music.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.BrimeVio.music.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    if(current || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's answers. Any answer whose FILENAME differs from savingFilename is
     * dropped, so a stale answer for an earlier save is never taken as the current one. Each of
     * the three outcomes clears savingFilename and then starts any waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.BrimeVio.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.BrimeVio.music.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                // Only a completed save moves lastSaveTime, to the time it started, so a change
                // made while it ran is saved next time. Cancel and error leave the cache dirty,
                // so the next saveIfChanged tries again.
                lastSaveTime = saveStartTime;
                // The SAVED broadcast goes out before savingFilename is cleared, and the waiting
                // load starts only after it is cleared.
                broadcastSaved(filename);
                savingFilename = "";
                // loadFile clears queuedFilename itself when it matches, and clearing it here as
                // well covers a load that loadFile dropped as a duplicate.
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
            else if ("com.BrimeVio.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.BrimeVio.music.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
            else if ("com.BrimeVio.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.BrimeVio.music.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }
                broadcastError();
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Handles the loader's answers in two modes. A plain load applies only to the current file.
     * MERGE_AND_DELETE folds another cache file into the current one and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.BrimeVio.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.BrimeVio.music.extra.FILENAME");
                // An answer without a file name is ignored in both modes.
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                if (intent.getBooleanExtra("com.BrimeVio.music.extra.MERGE_AND_DELETE", false)) {
                    // merge the loaded map into the current one, then delete the loaded file
                    boolean changed = false;
                    if (filename.length() > 0) {
                        // A merge applies only to a file other than the current one that also has
                        // a registered map. For example, with current "main" and loaded "old", the
                        // "old" map absorbs the entries of "main", becomes currentMap, and is
                        // registered under "main". The "old" file is then deleted, marked not
                        // found, and dropped from the registry.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = mapDeleteListener;
                                map.statusListener = statusListener;
                                if (map != currentMap && currentMap != null) {
                                    map.mergeFrom(currentMap);
                                }
                                currentMap = map;
                                registerCacheMap(currentFilename, currentMap);

                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory. FileDeleteTask then deletes that path.
                                final File oldFile = getFileStreamPath(filename);
                                final String path = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onDeleted(boolean success) {
                                                    // result is not used
                                                }
                                            });
                                    deleteTask.execute(path);
                                }
                                // Recording the name lets isNotFound report it later, even though
                                // its map is gone from the registry.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                changed = true;
                            }
                        }
                    }
                    // Only a merge that happened marks the cache dirty, is saved, since its
                    // source file is deleted, and is announced.
                    if (changed) {
                        lastChangeTime = System.currentTimeMillis();
                        saveIfChanged();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A plain load is applied only when it is for currentFilename. loadingFilename
                    // is cleared only after switchToFile, so if no map is registered, the loadFile
                    // call inside switchToFile sees this load still in flight and does not start
                    // another.
                    if (filename.equals(currentFilename)) {
                        switchToFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Stamping lastChangeTime makes the loaded and merged state count as
                        // unsaved, so the next saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.BrimeVio.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.BrimeVio.music.extra.FILENAME");
                // A cancel is acted on only for the load in flight.
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingFilename = "";
            }
            else if ("com.BrimeVio.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.BrimeVio.music.extra.FILENAME");
                // In merge mode, any answered name is recorded as not found, without checking
                // loadingFilename. markNotFound ignores a null or empty name.
                if (intent.getBooleanExtra("com.BrimeVio.music.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.BrimeVio.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.BrimeVio.music.extra.FILENAME");
                // Merge-mode errors are dropped silently. Errors for a plain load are reported
                // only when they match the load in flight.
                if (!intent.getBooleanExtra("com.BrimeVio.music.extra.MERGE_AND_DELETE", false)) {
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the answers from the updater that the downloader receiver starts for other cache
     * files, with KEY holding the source URI. Only SAVED plays and announces the download. All
     * three outcomes end the pending part of a download this service started.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BrimeVio.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.BrimeVio.music.extra.KEY");
                if(key==null || key.length()<=0){
                    return;
                }
                String path = intent.getStringExtra("com.BrimeVio.music.extra.PATH");
                boolean autoplay
                        = intent.getBooleanExtra("com.BrimeVio.music.extra.AUTOPLAY", false);
                // Autoplay runs here instead of in the downloader receiver, which skips it for
                // downloads handed to the updater.
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.BrimeVio.music.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // DOWNLOADED is broadcast for every key. The pending set and counter change only
                // when this service started the download, which keeps one decrement per download.
                if(isPendingDownload(key)) {
                    removePendingDownload(key);
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.BrimeVio.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.BrimeVio.music.extra.KEY");
                if(key==null || key.length()<=0) {
                    return;
                } else {
                    // A cancelled update only closes the download's pending part and sends no
                    // broadcast.
                    if(isPendingDownload(key)) {
                        removePendingDownload(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.BrimeVio.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.BrimeVio.music.extra.KEY");
                if(key==null || key.length()<=0) {
                    return;
                } else {
                    // A failed update only closes the download's pending part and sends no
                    // broadcast.
                    if(isPendingDownload(key)) {
                        removePendingDownload(key);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private void saveIfChanged() {
        // Saves currentMap to currentFilename only when the cache is dirty. startSaving further
        // ignores an empty current name, a null map, and a save of that file already in flight.
        if (!hasChangedSinceSave()) {
            return;
        }
        startSaving(currentFilename, currentMap);
    }

    private boolean hasChangedSinceSave() {
        // Both times start at 0, so a fresh service is clean until its first change. For example,
        // a change at 1000 after a completed save that started at 900 gives 1000 > 900, which is
        // dirty.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Gets a notification builder to display the status of a current running
     * download as a foreground service. If this helper has not yet created
     * the notification builder, creates a new builder and sets the content
     * title to the current text representing downloading status.
     *
     * @return The notification builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), CHANNEL_ID_AUDIO_CACHE_MANAGER)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sends an ERROR with FILE set to the empty string. broadcastErrorFor instead puts the URI in
     * FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVio.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVio.music.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVio.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVio.music.extra.ERROR_MESSAGE",message);
        intent.putExtra("com.BrimeVio.music.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVio.music.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the enum constant's name as a string, so status must be non-null.
        intent.putExtra("com.BrimeVio.music.extra.STATUS", status.name());
        intent.putExtra("com.BrimeVio.music.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Tells clients a download has begun, with its source URI and target path.
     */
    private void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVio.music.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVio.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.BrimeVio.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Clients receive this either straight from the downloader receiver or, for another cache
     * file, from the updater receiver.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVio.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVio.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.BrimeVio.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVio.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVio.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.BrimeVio.music.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVio.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVio.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVio.music.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVio.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.BrimeVio.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BrimeVio.music.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Setting the set back to null once it empties keeps isPendingDownload's null check covering
     * the empty case.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // ArraySet keeps each URI once, so a second add of the same key changes nothing.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key) {
        // A null key or a null set gives false.
        return (pendingDownloads != null &&
                key != null &&
                pendingDownloads.contains(key));
    }

    /**
     * Names the SharedPreferences file that holds the not-found flags. Each flag is stored under
     * SP_KEY_PREFIX_NOTFOUND followed by the file name.
     */
    public static final String SHARED_PREFERENCES_NOTFOUND = "AudioCacheService";
    private static final String SP_KEY_PREFIX_NOTFOUND = "notfound_";

    /**
     * An empty name is ignored, and a null map removes the name's entry. A non-null map replaces
     * any map already registered under the same name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, when no registry exists yet, or when the name is
        // not registered.
        if (filename != null && filename.length() > 0
                && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(
                SHARED_PREFERENCES_NOTFOUND, MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if(editor==null){
            return;
        }
        // For example, key "x" is stored as "notfound_x" = true. apply writes asynchronously and
        // does not report failure.
        editor.putBoolean(SP_KEY_PREFIX_NOTFOUND + key, true);
        editor.apply();
    }

    static boolean isNotFound(Context context, String key) {
        // The key must be non-null, since its length is read directly. An empty key always reports
        // false.
        if (key.length() <= 0) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(
                SHARED_PREFERENCES_NOTFOUND, MODE_PRIVATE);
        if (sp == null) {
            return false;
        }
        return sp.getBoolean(SP_KEY_PREFIX_NOTFOUND + key, false);
    }

    final void saveCache(String filename) {
        // Saves currentMap under any given name, which also registers the map under that name.
        startSaving(filename, currentMap);
    }

    private void startSaving(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (map == null) {
            return;
        }
        // Only one save is tracked. Starting a save of a different file replaces savingFilename,
        // so the earlier save's answer is then ignored.
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(
                AudioCacheService.this, AudioCacheSaver.class);
        // The map is registered under the name before the saver starts, so the map can be found by
        // that name from the start of the save.
        registerCacheMap(filename, map);
        intent.putExtra("com.BrimeVio.music.extra.FILENAME", filename);
        savingFilename = filename;
        // The SAVED receiver copies this into lastSaveTime, so any change stamped after this
        // moment keeps the cache dirty.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Only one load is tracked. A repeat request for the file in flight is dropped, and a
        // request for another file replaces loadingFilename.
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(
                AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.BrimeVio.music.extra.FILENAME", filename);
        loadingFilename = filename;
        // The loader is started with plain startService, not as a foreground service.
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    final void switchToFile(String filename, boolean mergeOld) {
        // With no registered map, a new empty map becomes current and is registered, then a load
        // starts to fill it. With a registered map, that map is reused, its listeners are
        // reattached, and when mergeOld is set the old current entries are merged into it. In both
        // cases currentFilename switches.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(mapDeleteListener);
            currentMap.statusListener = statusListener;
            registerCacheMap(filename, currentMap);
            loadFile(filename);
        } else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = statusListener;
            if (mergeOld && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Like the setters after it, this passes straight to the current map and does nothing once
     * currentMap is null.
     */
    public final void setProgress(String fromUri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(fromUri, status);
        }
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(fromUri, downloaded);
        }
    }

    public final boolean startDownload(String fromUri) {
        // Downloads without overwriting, without autoplay and without an autoplay intent.
        return startDownload(fromUri, false, false, null);
    }

    public final boolean startDownload(String fromUri,
                                 boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URI already pending returns true without starting a second download or counting it
        // again.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (currentMap == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // An item flagged downloaded whose file no longer exists falls through and is downloaded
        // again.
        if (!overwrite && currentMap.isDownloaded(fromUri)) {
            String path = currentMap.getPath(fromUri);
            if (new File(path).exists()) {
                currentMap.setStatus(fromUri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.BrimeVio.music.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.BrimeVio.music.extra.FROM_URI", fromUri);
                intent.putExtra("com.BrimeVio.music.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                if (autoPlay && autoPlayIntent != null) {
                    try {
                        autoPlayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
                // Returns true without touching the counter or the foreground state, since no
                // download was started.
                return true; // already in cache
            }
        }
        // When no network is reported, the method returns false before any counter, notification
        // or status change.
        if (!NetworkChecker.isNetworkAvailable()) {
            return false;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter rises before startForeground. Each download started from here must later be
        // matched by exactly one decrement in a receiver.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        // Only getExternalFilesDir makes the app's own folder there without the storage
        // permission, which downloads never ask for.
        getExternalFilesDir(new File(currentMap.getDirectory()).getName());
        // The path is stored in the map before the downloader starts, and the downloader receives
        // the path read back from the map.
        String path = currentMap.createPath(fromUri);
        currentMap.setPath(fromUri, path);
        Intent intent = new Intent(AudioCacheService.this,
                FileDownloader.class);
        intent.putExtra("com.BrimeVio.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.BrimeVio.music.extra.TO_PATH", currentMap.getPath(fromUri));
        intent.putExtra("com.BrimeVio.music.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.BrimeVio.music.extra.AUTOPLAY", autoPlay);
        // Tags the download with the current file name, which the downloader receiver compares
        // with currentFilename to decide whether the answer is current.
        intent.putExtra("com.BrimeVio.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.BrimeVio.music.extra.TIMESTAMP",
                System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra("com.BrimeVio.music.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        intent.putExtra("com.BrimeVio.music.extra.OVERWRITE", overwrite);
        // The downloader is told to accept audio types and to reject text/html.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(
                "com.BrimeVio.music.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        startService(intent);

        // Added after the downloader is started. The DOWNLOADING answer adds it again, which the
        // set absorbs.
        addPendingDownload(fromUri);

        return true;
    }

    public final boolean deleteCachedFile(final String fromUri) {
        if (currentMap == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Returns true for any downloaded item, even when the path is empty and nothing is done,
        // and returns before an asynchronous deletion finishes.
        if (currentMap.isDownloaded(fromUri)) {
            // The callback updates this captured map, so a later switch of currentMap does not
            // send the result to another file's map.
            final AudioCacheMap map = currentMap;
            final String path = currentMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        map.setDownloaded(fromUri, false);
                                        map.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorFor(fromUri, AudioCacheService.this.getString(
                                                R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    deleteTask.execute(path);
                } else {
                    // When the file is already gone, the flag is cleared at once and no DELETED
                    // broadcast is sent.
                    currentMap.setDownloaded(fromUri, false);
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String fromUri) {
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        }
        // Once currentMap is null, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        if (currentMap != null) {
            return currentMap.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isDownloaded(String fromUri) {
        if (currentMap != null) {
            return currentMap.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getPath(String fromUri) {
        if (currentMap != null) {
            return currentMap.getPath(fromUri);
        }
        // Once currentMap is null, the empty string is returned instead of null.
        return "";
    }
}
