package com.BrimeVio.music;

import android.os.AsyncTask;

/**
 * A fetch of a track's details, run while the screen shows its progress dialog.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Callback {
        void onTrackTags(TrackTags result);
    }
}
