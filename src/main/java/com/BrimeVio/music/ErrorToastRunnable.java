/*
 * Shows a long toast with the unable_to_get_track_info string on the held activity, after removing
 * one of its dialogs; both calls need the activity's UI thread.
 */
package com.BrimeVio.music;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
        final Audio588553 activity;

        ErrorToastRunnable(Audio588553 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Removes dialog 3 before showing the toast.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
