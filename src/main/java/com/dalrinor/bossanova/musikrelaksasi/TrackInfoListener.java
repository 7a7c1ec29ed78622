package com.dalrinor.bossanova.musikrelaksasi;

/**
 * Receives the tags of a track on the main thread; info is null when they could not be read.
 */
interface TrackInfoListener {
    /**
     * RemoteInfoTask calls it from onPostExecute; implementations must accept null.
     */
    void onTrackInfo(TrackInfo info);
}
