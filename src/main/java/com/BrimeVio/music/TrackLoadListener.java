/*
 * Relays HtmlInfoTask results for one AudioItem to the activity. Loaded info goes to
 * Audio588553.showTrackInfo, and some failures record the URL in lastFailedUrl.
 */
package com.BrimeVio.music;

final class TrackLoadListener implements HtmlInfoTask.TrackLoadCallback {
        final Audio588553 activity;

        final AudioItem item;

        TrackLoadListener(Audio588553 activity, AudioItem audioItem) {
            this.activity = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            Audio588553.showTrackInfo(activity, item, trackInfo);
        }

        @Override
        public final void onFileError(String url, int code) {
            // Only these two codes store the failing URL; all other codes are ignored.
            switch (code) {
            case HtmlInfoTask.ERROR_NOT_STATUS_PAGE: 
            case HtmlInfoTask.ERROR_UNREACHABLE: 
                // Only the latest failure is kept; each one overwrites the previous URL.
                activity.lastFailedUrl = url;
                break;
            }
        }
    }
