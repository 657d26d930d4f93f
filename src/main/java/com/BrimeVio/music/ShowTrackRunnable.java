/*
 * Fills the activity's track-info fields from an AudioItem alone, setting title and description
 * and leaving the other fields blank. It then refreshes the views, marks the info as showing and
 * opens dialog 2.
 */
package com.BrimeVio.music;

final class ShowTrackRunnable implements Runnable {
        final Audio588553 activity;

        final AudioItem item;

        ShowTrackRunnable(Audio588553 activity, AudioItem audioItem) {
            this.activity = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Audio588553.dismissLoadingState(activity);
            Audio588553.prepareTrackInfoDialog(activity);
            activity.trackInfoTitle = item.title;
            // Artist, album, year and Shoutcast text are blanked so values from an earlier track
            // are not shown.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio588553.refreshTrackInfoViews(activity);
            activity.trackInfoShowing = true;
            activity.showDialog(2);
        }
    }
