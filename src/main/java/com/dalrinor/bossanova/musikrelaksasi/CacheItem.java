package com.dalrinor.bossanova.musikrelaksasi;

/**
 * What the cache knows about one item: its state, whether its file is kept, the file and the
 * playback position.
 */
public class CacheItem
{
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean keep;
    public String fileName = "";
    public int progress;

    /**
     * A new item each call: state NONE, not kept, empty file name, position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
