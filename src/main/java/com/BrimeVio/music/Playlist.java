package com.BrimeVio.music;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tracks of one screen, with the current track and the repeat and shuffle modes. The screen
 * and AudioService share one object, on the main thread.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum SourceType { AUTOMATIC }

    /**
     * MANUAL is a Next or Prev asked for by the user; TRACK_FINISHED follows the repeat mode.
     */
    public enum AdvanceMode { MANUAL, TRACK_FINISHED }

    /**
     * The assets folder that plain track and list file names are opened from.
     */
    static final String AUDIO_FOLDER = "audio";

    List<AudioItem> items = new ArrayList<>();
    /**
     * The play order under SHUFFLE, as indices into items.
     */
    List<Integer> shuffledItems;
    String playlistId;
    String cacheKey;
    String ownerName;
    String audioFolder = AUDIO_FOLDER;
    SourceType sourceType = SourceType.AUTOMATIC;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    String[] trackFiles;
    String[] trackTypes;
    String baseUrl;
    String titleSuffix;
    String prefix;
    String outputFolder;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * A playlist read back from a saved file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        loader.fill(this);
    }

    public int getSize() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * A list entry that was not expanded cannot be played.
     */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.uri != null && item.uri.length() > 0
                && item.trackType != AudioItem.TrackType.PLAYLIST;
    }

    /**
     * Whether both are the same playlist, whatever state each is in.
     */
    public boolean matches(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffledItems = order;
    }

    private List<Integer> getOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE
                && (shuffledItems == null || shuffledItems.size() != items.size())) {
            shuffle();
        }
        if (playlistMode == PlaylistMode.SHUFFLE) {
            return shuffledItems;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A finished track is played again under ONE_TRACK;
     * after the last track the order wraps for a manual move and under ALL_TRACKS, and otherwise
     * there is no next track: the result is false and the current track stays.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = getOrder();
        int position = order.indexOf(currentIndex);
        if (position < 0) {
            currentIndex = order.get(0);
            return true;
        }
        if (mode == AdvanceMode.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (position + 1 >= order.size()) {
            if (mode != AdvanceMode.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = -1;
        }
        currentIndex = order.get(position + 1);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = getOrder();
        int position = order.indexOf(currentIndex);
        currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
        return true;
    }

    /**
     * Whether the screen's track list holds an entry (an .m3u or .pls list) that must be
     * expanded before it can be played.
     */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio588553_track_types);
        return Arrays.asList(types).contains(AudioItem.TrackType.PLAYLIST.name());
    }

    /**
     * The screen and the service share playlists without locks, so they may be handed over only
     * on the main thread.
     */
    public static void verifyState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread only");
        }
    }

    /**
     * Builds a playlist from the track arrays. With a Context it builds the screen's playlist as
     * the arrays give it; with a playlist id it expands the list entries of the arrays, on the
     * playlist manager's worker thread.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

        /**
         * Asset lists are read through the application, which the screen hands over before it
         * asks the manager to expand.
         */
        private static Context appContext;

        String key;
        SourceType sourceType = SourceType.AUTOMATIC;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        volatile ExpandState state = ExpandState.PENDING;
        String baseUrl;
        String titleSuffix;
        String prefix = AUDIO_FOLDER;
        String outputFolder;

        private final String playlistId;
        private final String cacheKey;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private List<AudioItem> expandedItems;

        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
            playlistId = null;
            cacheKey = null;
        }

        public PlaylistExpander(String playlistId, String cacheKey) {
            this.playlistId = playlistId;
            this.cacheKey = cacheKey;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * The screen's playlist, its entries as the arrays give them.
         */
        public Playlist build() {
            Playlist playlist = newPlaylist(key, key);
            playlist.ownerName = ownerClassName;
            playlist.sourceType = sourceType;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    playlist.items.add(newItem(i, files[i]));
                }
            }
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Replaces each list entry by the tracks the list names; other entries stay. A list that
         * cannot be read fails the whole expansion.
         */
        public PlaylistExpander build(String[] files, String[] titles, String[] descriptions,
                                      String[] types) {
            setTracks(files, titles, descriptions, types);
            state = ExpandState.RUNNING;
            List<AudioItem> result = new ArrayList<>();
            try {
                for (int i = 0; i < files.length && !isCancelled(); ++i) {
                    if (!AudioItem.TrackType.PLAYLIST.name().equals(types[i])) {
                        result.add(newItem(i, files[i]));
                        continue;
                    }
                    for (String[] entry : readList(files[i])) {
                        String title = entry[1] != null && entry[1].length() > 0 ? entry[1] : titles[i];
                        result.add(new AudioItem(title, descriptions[i], entry[0],
                                AudioItem.TrackType.FILE));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
            synchronized (this) {
                if (!isCancelled()) {
                    expandedItems = result;
                    state = ExpandState.EXPANDED;
                }
            }
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist finish() {
            if (isCancelled() || expandedItems == null) {
                return null;
            }
            Playlist playlist = newPlaylist(playlistId, cacheKey);
            playlist.items = expandedItems;
            return playlist;
        }

        public synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        private Playlist newPlaylist(String id, String cache) {
            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            playlist.cacheKey = cache;
            playlist.audioFolder = prefix;
            playlist.prefix = prefix;
            playlist.baseUrl = baseUrl;
            playlist.titleSuffix = titleSuffix;
            playlist.outputFolder = outputFolder;
            playlist.trackFiles = files;
            playlist.trackTypes = types;
            return playlist;
        }

        private AudioItem newItem(int i, String file) {
            return new AudioItem(titles[i], descriptions[i], file,
                    AudioItem.TrackType.valueOf(types[i]));
        }

        /**
         * The entries of an .m3u or .pls list, each as { uri, title or null }. An .m3u names a
         * track on each line that is not a comment, titled by the #EXTINF line before it; a .pls
         * names them in FileN lines, titled by the TitleN line of the same number. Relative
         * entries of a list on the web are resolved against its address; those of an asset list
         * stay asset names.
         */
        private List<String[]> readList(String file) throws IOException {
            boolean web = new AudioItem(null, null, file, AudioItem.TrackType.PLAYLIST).isWebUrl();
            InputStream in;
            if (web) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(prefix + "/" + file);
            }
            List<String[]> entries = new ArrayList<>();
            Map<Integer, String[]> plsEntries = new TreeMap<>();
            boolean pls = false;
            String title = null;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.matches("(?i)(file|title)\\d{1,9}\\s*=.*")) {
                        String key = line.substring(0, line.indexOf('=')).trim();
                        Integer number = Integer.valueOf(key.replaceAll("\\D", ""));
                        if (!plsEntries.containsKey(number)) {
                            plsEntries.put(number, new String[2]);
                        }
                        plsEntries.get(number)[key.toLowerCase().startsWith("file") ? 0 : 1] =
                                line.substring(line.indexOf('=') + 1).trim();
                        pls = true;
                    } else if (line.equalsIgnoreCase("[playlist]")) {
                        pls = true;
                    } else if (line.toLowerCase().startsWith("#extinf:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new String[] { line, title });
                        title = null;
                    }
                }
            }
            for (String[] entry : plsEntries.values()) {
                if (entry[0] != null) {
                    entries.add(entry);
                }
            }
            for (String[] entry : entries) {
                if (web && !entry[0].contains("://")) {
                    entry[0] = new URL(new URL(file), entry[0]).toString();
                }
            }
            return entries;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file, with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoadState { LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        volatile LoadState state;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        long loadTime;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            playlist = null;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True once loading has been stopped by a cancel.
         */
        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                loadTime = json.getLong("savedTime");
                state = LoadState.LOADED;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject object = new JSONObject()
                        .put("savedTime", System.currentTimeMillis())
                        .put("playlistId", playlist.playlistId)
                        .put("cacheKey", playlist.cacheKey)
                        .put("ownerName", playlist.ownerName)
                        .put("audioFolder", playlist.audioFolder)
                        .put("sourceType", playlist.sourceType.name())
                        .put("playlistMode", playlist.playlistMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("baseUrl", playlist.baseUrl)
                        .put("titleSuffix", playlist.titleSuffix)
                        .put("prefix", playlist.prefix)
                        .put("outputFolder", playlist.outputFolder);
                if (playlist.trackFiles != null) {
                    object.put("trackFiles", new JSONArray(Arrays.asList(playlist.trackFiles)));
                }
                if (playlist.trackTypes != null) {
                    object.put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("uri", item.uri)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("trackType", item.trackType.name()));
                }
                object.put("items", items);
                out.write(object.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Sets the playlist's fields from the loaded file.
         */
        void fill(Playlist target) {
            target.playlistId = text(json, "playlistId");
            target.cacheKey = text(json, "cacheKey");
            target.ownerName = text(json, "ownerName");
            target.audioFolder = text(json, "audioFolder");
            target.sourceType = SourceType.valueOf(json.optString("sourceType", "AUTOMATIC"));
            target.playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", "SEQUENTIAL"));
            target.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
            target.baseUrl = text(json, "baseUrl");
            target.titleSuffix = text(json, "titleSuffix");
            target.prefix = text(json, "prefix");
            target.outputFolder = text(json, "outputFolder");
            target.trackFiles = texts(json.optJSONArray("trackFiles"));
            target.trackTypes = texts(json.optJSONArray("trackTypes"));
            JSONArray items = json.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); ++i) {
                JSONObject o = items.optJSONObject(i);
                AudioItem item = new AudioItem(text(o, "title"), text(o, "description"),
                        text(o, "uri"), AudioItem.TrackType.valueOf(o.optString("trackType", "FILE")));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                target.items.add(item);
            }
            target.setCurrentIndex(json.optInt("currentIndex", -1));
        }

        private static String text(JSONObject object, String name) {
            return object.isNull(name) ? null : object.optString(name);
        }

        private static String[] texts(JSONArray array) {
            if (array == null) {
                return null;
            }
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; ++i) {
                result[i] = array.optString(i);
            }
            return result;
        }
    }
}
