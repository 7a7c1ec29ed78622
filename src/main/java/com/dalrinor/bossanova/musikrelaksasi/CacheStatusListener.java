package com.dalrinor.bossanova.musikrelaksasi;

/**
 * Marks a party that follows the status of cached items; the callback is told each change.
 */
public interface CacheStatusListener
{
    interface CacheStatusCallback {
        /**
         * Called once for each change; key is the item whose state changed.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
