package com.BrimeVio.music;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player chosen in the settings; this app has one player, AudioService's own.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
