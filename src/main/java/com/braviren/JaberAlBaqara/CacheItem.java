package com.braviren.JaberAlBaqara;

/**
 * One entry of the audio cache: its status, progress, file name and whether its file was downloaded.
 */
public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public Status status = Status.READY;
	public int progress;
	public String fileName = "";
	/**
	 * What isCached tests; AudioCacheUpdater sets it once a finished download is recorded.
	 */
	public boolean merged;

	/**
	 * A new item on each call, so a caller's changes reach no one else.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
