/*
 * Receives track metadata and copies it into the activity's track-info fields, then refreshes the
 * views and shows dialog 2. Title and description always come from the AudioItem, whatever the
 * metadata holds.
 */
package com.BrimeVio.music;

final class TrackInfoCallback implements InfoCallback {
    final Audio588553 activity;

    final AudioItem item;

    TrackInfoCallback(Audio588553 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        activity.removeDialog(3);
        Audio588553.dismissLoadingState(activity);
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio588553.refreshTrackInfoViews(activity);
        activity.trackInfoShowing = true;
        Audio588553.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
