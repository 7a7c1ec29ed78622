package com.dalrinor.bossanova.musikrelaksasi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the audio screens' playlists. For now only what the playlist managers call.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Called by the playlist managers on their worker thread when a saved playlist was loaded,
     * before they broadcast it. Safe with no service running.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Called by the playlist managers with the playlist as it was before expanding, before they
     * broadcast the expanded one. Safe with no service running.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
