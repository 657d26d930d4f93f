package com.BrimeVio.music;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the connectivity state of the running app. Its callers hold no context, so it asks the
 * process for its application.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    private static ConnectivityManager getManager() {
        Context context = ActivityThread.currentApplication();
        return context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    static boolean isNetworkAvailable() {
        ConnectivityManager manager = getManager();
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Downloads in the background are allowed on a network that the user has not restricted
     * (Data Saver).
     */
    static boolean isAllowed() {
        if (!isNetworkAvailable()) {
            return false;
        }
        return getManager().getRestrictBackgroundStatus()
                != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
