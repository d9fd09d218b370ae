package com.braviren.JaberAlBaqara;

/**
 * Where the playlist manager's work stands; persisted so that other components can poll it.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	/**
	 * Saving has no cancelled outcome, unlike loading and expanding.
	 */
	SAVING,
	SAVED,
	ERROR_SAVING
}
