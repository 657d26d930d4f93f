package com.BrimeVio.music;

/**
 * What a stream server's status page (7.html) tells of the stream.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one object that stands for "no info"; callers compare it by reference.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the page's body, "current listeners,status,peak,max,unique listeners,bitrate,song
     * title" (the title may hold commas); null when the page is not such a status page.
     */
    static TrackInfo parse(String page) {
        String body = page;
        int start = page.toLowerCase().indexOf("<body>");
        if (start >= 0) {
            body = page.substring(start + 6);
        }
        body = body.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
