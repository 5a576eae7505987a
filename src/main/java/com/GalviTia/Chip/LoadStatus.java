/*
 * Lists the stages of loading, expanding and saving a playlist, each stage with its own finished,
 * cancelled and error outcome.
 */
package com.GalviTia.Chip;

/**
 * Where Podcast26785_PlaylistManager stands with the playlist. The name is stored in shared
 * preferences and sent with the manager's broadcasts, so the constants' names must not change.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    CANCELLED_LOADING,
    ERROR_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
