package com.dalrinor.bossanova.musikrelaksasi;

/**
 * Status of a playlist manager's last request. The managers store it by name in their preferences
 * and send it by name in their broadcasts, so only the names matter.
 */
public enum PlaylistStatus {
    /**
     * Only the names matter: renaming a constant breaks statuses already stored or sent under the
     * old name.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
