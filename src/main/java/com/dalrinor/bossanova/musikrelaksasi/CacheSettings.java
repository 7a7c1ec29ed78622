package com.dalrinor.bossanova.musikrelaksasi;

/**
 * Cache settings. Caching is on and auto-download is off unless the fields are set otherwise.
 */
public class CacheSettings
{
    /**
     * Static, so the setting is shared by the whole process.
     */
    static boolean cacheEnabled = true;
    static boolean autoDownloadEnabled = false;

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
