/*
 * The states cover three operations, each with a running state and its outcomes, and LOAD and
 * EXPAND also have a cancellation state.
 */
package com.jalrora.nurseryrhymes;

/**
 * Status of a playlist manager's last LOAD, EXPAND or SAVE. Stored by name() in preferences.
 */
public enum PlaylistStatus {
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
