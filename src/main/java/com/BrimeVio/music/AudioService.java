/*
 * Plays one track at a time from the current playlist, with a single MediaPlayer. It is reached
 * three ways: bound clients call its public methods, start intents carry PLAY, PAUSE, STOP, NEXT
 * and PREV, and the playlist manager's static calls are posted to the main thread and find the
 * instance through a static field. play releases any old player, sets the data source and prepares
 * asynchronously; onPrepared then starts playback, and onCompletion advances through the playlist.
 * Each state change goes through setState, which broadcasts it locally and moves the service into
 * or out of the foreground.
 */
package com.BrimeVio.music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Clients bind to it for its state and start it with the PLAY,
 * PAUSE, STOP, NEXT and PREV actions; every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is the starting state, and also the state after a failure or the end of the
     * playlist.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.BrimeVio.music.audio.action.";
    private static final String EXTRA_PREFIX = "com.BrimeVio.music.extra.";
    private static final String BROADCAST_PREFIX = "com.BrimeVio.music.broadcast.";
    /**
     * The map registered under this name decides whether a web track plays from a downloaded file.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID_PLAYBACK = "playback";

    /**
     * The created service, which the playlist manager's static calls reach.
     */
    private static AudioService running;
    /**
     * Posting through this handler runs the manager's calls on the main thread, which is also
     * where onStartCommand runs.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The track that a playlist handed over with setPlaylist starts at while auto start is on.
     */
    int startTrack;
    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String title = "";
    /**
     * Set by setDataSource for each track: true only for a web URL that does not play from the
     * cache.
     */
    private boolean streaming;
    /**
     * A PLAY for a playlist this service does not hold waits here until that playlist is loaded.
     */
    private String pendingPlaylistId;
    /**
     * Holds -1 when the waiting PLAY named no track.
     */
    private int pendingTrack = -1;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
        // Notification channels exist only from Android 8. Before that, NotificationCompat ignores
        // the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID_PLAYBACK,
                            getString(R.string.playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The field is cleared only while it still points here, so a newer instance that has
        // already registered stays reachable.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A PLAY naming another playlist waits for that playlist. A PLAY while paused, naming no
        // track or the current one, resumes. Anything else plays from the start, at the given
        // track or else at the current one (at least 0). For example, paused on track 3, a PLAY
        // with index 3 or none resumes, and a PLAY with index 5 plays track 5.
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                waitForPlaylist(playlistId, index, intent);
            } else if (state == PlaybackState.Paused
                    && (index < 0 || (playlist != null && index == playlist.getCurrentIndex()))) {
                resume();
            } else {
                play(index >= 0 || playlist == null ? index : Math.max(0, playlist.getCurrentIndex()));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
            // stopSelf ends the service as well as the playback.
            stopSelf();
        } else if (getNextAction().equals(action)) {
            // When advance or previous returns false, playback is left as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                playOrSelect(playlist.getCurrentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                playOrSelect(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        // A later PLAY for another playlist overwrites this wait, and only the newest one is kept.
        pendingPlaylistId = playlistId;
        pendingTrack = index;
        String waitingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        if (waitingTitle != null) {
            title = waitingTitle;
            // The title sent with the PLAY shows at once, before the playlist has loaded.
            broadcast(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                // The pending intent asks for the playlist to be loaded. If it was cancelled,
                // nothing will deliver that playlist, so the wait is dropped.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        }
    }

    /**
     * Hands a playlist that the playlist manager loaded to the running service, which takes it
     * when it matches its own or a PLAY waits for it. Called on the manager's thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The field is read on the main thread, so a service destroyed between the post
                // and the run is seen as null and the playlist is dropped.
                AudioService service = running;
                if (service == null || loaded == null) {
                    return;
                }
                // A playlist that was waited for replaces the current one and plays the pending
                // track. A reloaded copy of the current playlist replaces it but first takes its
                // current index, so the track that is on does not change.
                if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingTrack);
                } else if (loaded.matches(service.playlist)) {
                    loaded.setCurrentIndex(service.playlist.getCurrentIndex());
                    service.playlist = loaded;
                }
            }
        });
    }

    /**
     * Gets the playlist an expansion started from; the service keeps its own tracks and takes
     * only the modes. Called on the manager's thread.
     */
    static void onPlaylistExpanded(final Playlist source) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Only the repeat and playlist modes are copied; the service's own tracks and
                // index stay as they are.
                if (service != null && source != null && source.matches(service.playlist)) {
                    service.playlist.repeatMode = source.repeatMode;
                    service.playlist.playlistMode = source.playlistMode;
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public void setPlaylist(Playlist playlist) {
        // The same playlist handed over anew, for instance read back from its file, keeps the
        // track that is on as its current one.
        if (hasTrack() && playlist != null && playlist.matches(this.playlist)
                && AudioItem.isSameItem(playlist.getItem(this.playlist.getCurrentIndex()), currentItem)) {
            playlist.setCurrentIndex(this.playlist.getCurrentIndex());
        }
        this.playlist = playlist;
        // With auto start on, each playlist handed over plays from startTrack and replaces
        // whatever track was on.
        if (autoStart && playlist != null) {
            play(startTrack);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Whether the track plays from the web rather than from a file.
     */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    private boolean isPrepared() {
        // Duration and position are asked of the player only once it is prepared; while preparing
        // or stopped, the getters report -1.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * In milliseconds; -1 while unknown.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public String getTitle() {
        return title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The position change is broadcast only when the seek reached a prepared player.
            Intent intent = newBroadcast(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    private void play(int index) {
        // The old player is released first, so at most one MediaPlayer exists. A missing playlist
        // or an unplayable index ends in Stopped.
        releasePlayer();
        if (playlist == null || !playlist.isPlayable(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        // The index, item and title are set before the data source, so that fail() can name the
        // track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        title = currentItem.title;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Any setup error goes to fail(), which skips the Preparing state and the track
            // broadcasts.
            setDataSource(currentItem);
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
            return;
        }
        // Preparing is set before prepareAsync, so clients see the track change before onPrepared
        // moves the state to Playing.
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", title);
        player.prepareAsync();
    }

    /**
     * Next and Prev play the track they move to; while stopped they only move the current track,
     * and the state broadcast has the screen redraw the list.
     */
    private void playOrSelect(int index) {
        if (state == PlaybackState.Stopped) {
            // Calling setState with the unchanged state only sends the Stopped broadcast again.
            setState(state);
        } else {
            play(index);
        }
    }

    /**
     * A track downloaded into the audio cache plays from its file; other web tracks stream.
     */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        // Assets open from the playlist's folder: "song.mp3" in folder "music" opens
        // "music/song.mp3". The player keeps its own reference to the file, so closing the
        // descriptor once setDataSource returns does not stop it.
        if (item.isAsset()) {
            AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // The cached file is used only when the map marks the track downloaded and the file still
        // exists on storage; otherwise the URI itself goes to the player.
        if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getPath(item.uri)).exists()) {
            player.setDataSource(cache.getPath(item.uri));
            return;
        }
        // Only web URLs count as streaming; any other URI, such as a file path, plays with
        // streaming false.
        streaming = item.isWebUrl();
        player.setDataSource(item.uri);
    }

    private void resume() {
        if (player != null && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        // A PAUSE while not playing, for example while preparing, is ignored.
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that a newer play already released is ignored.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance decides whether another track follows; when none does, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.TRACK_FINISHED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * The track cannot be played: the player stops and the message takes the title's place.
     */
    private void fail() {
        stop();
        // The error text replaces the title after stop, so the Stopped broadcast goes out first
        // and the message follows.
        title = getString(R.string.unable_to_play_track, currentItem != null ? currentItem.title : "");
        broadcast(BROADCAST_PREFIX + "ERROR", "ERROR_MESSAGE", title);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
        // A phone stops a started service in the background unless it is in the foreground: it
        // is there while a track plays, its notification showing the title and opening the screen.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            Intent screen = new Intent(this, Audio588553.class).putExtra("fromNotification", true);
            startForeground(R.id.audio_playback_notification,
                    new NotificationCompat.Builder(this, CHANNEL_ID_PLAYBACK)
                            .setSmallIcon(android.R.drawable.ic_media_play)
                            .setContentTitle(title)
                            .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                                    PendingIntent.FLAG_UPDATE_CURRENT))
                            .build());
        } else {
            // Any other state leaves the foreground and removes the notification.
            stopForeground(true);
        }
    }

    private void broadcast(String action, String extra, String value) {
        Intent intent = newBroadcast(action);
        intent.putExtra(EXTRA_PREFIX + extra, value);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Each broadcast carries the default category, so receivers that filter with it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
