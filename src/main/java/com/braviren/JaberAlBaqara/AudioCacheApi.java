/*
 * Service calls a bound client uses to start downloads, delete cached files, and read or set the
 * cache entry kept for each recitation URI, keyed by that URI; one listener hears status changes.
 */
package com.braviren.JaberAlBaqara;

import android.app.PendingIntent;

/**
 * The cache calls of AudioCacheService that a bound client uses.
 */
public interface AudioCacheApi {

	/**
	 * Gets the URI whose entry changed and its new status.
	 */
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.Status status);
	}

	void setStatusListener(StatusListener listener);

	boolean download(String fromUri);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCachedFile(String filename);

	String getCacheDirectory();

	CacheItem getCacheItem(String key);

	boolean isTracked(String key);

	boolean isCached(String key);

	String getCachePath(String key);

	String getCacheFileName(String key);

	void setStatus(String fromUri, CacheItem.Status status);

	void setProgress2(String fromUri, int progressPercent);

	void setProgressAndStatus(String fromUri, int progressPercent, CacheItem.Status status);

	void setMerged(String fromUri, boolean merged);
}
