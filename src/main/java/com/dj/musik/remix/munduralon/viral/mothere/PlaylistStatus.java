package com.dj.musik.remix.munduralon.viral.mothere;

/**
 * What a playlist manager did last; the managers keep it in shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Each activity (loading, expanding, saving) has a running state followed by its outcomes.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
