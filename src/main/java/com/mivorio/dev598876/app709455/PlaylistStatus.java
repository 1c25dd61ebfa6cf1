/*
 * Progress and outcome values for loading, saving and expanding a playlist, plus UNKNOWN and the
 * loaded list's FRESH or STALE.
 */
package com.mivorio.dev598876.app709455;

/**
 * What a playlist manager is doing or last did; stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
