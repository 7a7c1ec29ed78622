package com.dalrinor.bossanova.musikrelaksasi;

import android.content.Context;

/** Player preferences of the audio screens. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Always STREAM, whatever the context; the context is never read.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
