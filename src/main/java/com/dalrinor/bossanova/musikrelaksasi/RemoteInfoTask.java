package com.dalrinor.bossanova.musikrelaksasi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset, from its URL.
 */
final class RemoteInfoTask extends AsyncTask<String, Void, TrackInfo> {
    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map selects the URL overload, which reads over the network here,
            // off the main thread.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null; // unreadable: the listener gets null
        } finally {
            try {
                // From API 29, release() declares IOException, so it needs this catch.
                retriever.release();
            } catch (IOException e) {
                // already read; nothing to undo
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread, as TrackInfoListener promises; info may be null.
        listener.onTrackInfo(info);
    }
}
