/*
 * Holds one track's texts, URI and kind, and can be parcelled to pass between components. Its
 * checks sort the URI into asset name, web URL or neither. isSameItem compares tracks only by
 * normalised URI, while equals also compares title, description and kind.
 */
package com.BrimeVio.music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is a plain file name for a track in the playlist's assets folder,
 * or a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry in the track arrays; the constants are the texts of
     * R.array.Audio588553_track_types.
     */
    public enum TrackType {
        FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * There is one shared instance, so a caller that changes its public fields changes them for
     * every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * A plain file name, played from the playlist's assets folder.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    public boolean isWebUrl() {
        String u = uri != null ? uri.toLowerCase() : "";
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isDownloadable() {
        // Live streams are never downloadable, even when they come over http.
        return isWebUrl() && !trackType.isLiveStream();
    }

    /**
     * Trims the URI and drops a trailing slash and a "#" fragment, so equal addresses compare
     * equal.
     */
    static String normalizeUri(String s) {
        if (s == null) {
            return "";
        }
        String result = s.trim();
        int hash = result.indexOf('#');
        if (hash >= 0) {
            result = result.substring(0, hash);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls are the same item, and a null with a non-null is not.
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.isEqual(uri, other.uri) && ObjectUtils.isEqual(title, other.title)
                && ObjectUtils.isEqual(description, other.description)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Hashing only the URI agrees with equals, which requires equal URIs.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in a fixed order that CREATOR reads back in the same order.
        // trackType must not be null here, because name() is called on it.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three reads fill title,
            // description and uri in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
