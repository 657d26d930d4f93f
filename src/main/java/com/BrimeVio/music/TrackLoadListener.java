package com.BrimeVio.music;

/**
 * Passes loaded track info on to the activity and records the URL of some failed loads.
 */
final class TrackLoadListener implements HtmlInfoTask.TrackLoadCallback {
        final Audio588553 activity;

        final AudioItem item;

        TrackLoadListener(Audio588553 activity, AudioItem audioitem) {
            this.activity = activity;
            item = audioitem;
        }

        @Override
        public final void onPlaylistLoaded(TrackInfo trackinfo) {
            Audio588553.showTrackInfo(activity, item, trackinfo);
        }

        @Override
        public final void onFileError(String s, int i) {
            // Only these two codes store the failing URL; all other codes are ignored.
            switch (i) {
            case HtmlInfoTask.ERROR_NOT_STATUS_PAGE: 
            case HtmlInfoTask.ERROR_UNREACHABLE: 
                activity.lastFailedUrl = s;
                break;
            }
        }
    }
