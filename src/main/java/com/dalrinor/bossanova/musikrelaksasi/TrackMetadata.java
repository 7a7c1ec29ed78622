package com.dalrinor.bossanova.musikrelaksasi;

/**
 * The status of a live stream's server, as LoadTask reads it from the server's status page.
 * The screens show it under the "shoutcast" heading of the track-info dialog.
 */
final class TrackMetadata {
    // Means "no stream status"; the screens compare it by identity.
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    // Non-zero when the stream is online.
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * All arguments are ints by position; online is the second, between current and peak
     * listeners.
     */
    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always the same instance, so the identity check works; a new all-zero object would not match
     * it.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The current song, or "" when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}
