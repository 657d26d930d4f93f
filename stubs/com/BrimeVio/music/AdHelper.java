package com.BrimeVio.music;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it shows no ad. The screen's ad layout
 * is hidden so the playlist takes its room.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
