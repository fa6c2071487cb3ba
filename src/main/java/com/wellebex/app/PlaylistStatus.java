/*
 * Names the stages a playlist moves through as it loads, expands and saves, with each stage's
 * outcomes.
 */
package com.wellebex.app;

/**
 * The status that PlaylistManager stores and broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
