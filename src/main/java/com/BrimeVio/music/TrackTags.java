/*
 * Holds a track's title, artist, album and year as plain strings.
 */
package com.BrimeVio.music;

public class TrackTags {
    public String title;
    public String artist;
    public String album;
    public String year;
}
