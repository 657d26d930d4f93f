package com.BrimeVio.music;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: a CacheItem per source URI. The screen's sync task reads it
 * off the main thread, so the entries live in a concurrent map.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * CacheItem.empty() for a URI the cache does not know.
     */
    public CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getState(String fromUri) {
        return getItem(fromUri).state;
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * A change of status is told to statusListener.
     */
    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = obtain(fromUri);
        if (item.state != status) {
            item.state = status;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).locked = downloaded;
    }

    public boolean isDownloaded(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null && (item.locked || item.state == CacheItem.Status.DOWNLOADED);
    }

    public void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public String getPath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    public void setPath(String fromUri, String path) {
        obtain(fromUri).filePath = path;
    }

    /**
     * The folder on external storage that downloads go to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.BrimeVio.music/files/audio_cache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() that no file and no entry has yet, named after the URI's last
     * segment. For example "http://host/a/song.mp3" gives ".../song.mp3", then ".../2_song.mp3".
     */
    public String createPath(String fromUri) {
        String name = fromUri.replaceAll("[?#].*$", "").replaceAll("/+$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "track";
        }
        File file = new File(getDirectory(), name);
        for (int n = 2; file.exists() || isPathTaken(file.getAbsolutePath()); ++n) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the other map's entries that this one lacks, and its downloaded ones where this map
     * holds no download of that URI. Where both hold a downloaded file of one URI at different
     * paths, the file that exists (this map's first) is kept and the other is deleted, which
     * deleteListener hears of.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(uri);
            if (mine == null || !isDownloaded(uri) && other.isDownloaded(uri)) {
                items.put(uri, theirs);
            } else if (isDownloaded(uri) && other.isDownloaded(uri)
                    && !mine.filePath.equals(theirs.filePath)) {
                boolean keepMine = new File(mine.filePath).exists();
                String drop = keepMine ? theirs.filePath : mine.filePath;
                if (!keepMine) {
                    mine.filePath = theirs.filePath;
                }
                File dropped = new File(drop);
                boolean success = dropped.delete() || !dropped.exists();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(uri, drop, success);
                }
            }
        }
    }

    /**
     * Writes the entries to a file in the app's private files folder.
     */
    public void write(Context context, String filename) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.locked);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Adds the entries of a file in the app's private files folder; a missing file throws
     * FileNotFoundException.
     */
    public void read(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            for (int n = in.readInt(); n > 0; --n) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                try {
                    item.state = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Not an audio cache file: " + filename, e);
                }
                item.locked = in.readBoolean();
                item.progress = in.readInt();
                items.put(uri, item);
            }
        }
    }
}
