package com.braviren.JaberAlBaqara;

/**
 * The audio side's hooks for the playlist manager: keeps the playlist that playback follows.
 */
final class AudioService
{
	/**
	 * Volatile, so a playlist set on PlaylistManager's worker thread is seen on other threads.
	 */
	static volatile Playlist playlist;

	private AudioService()
	{
	}

	static void onPlaylistLoaded(Playlist loaded)
	{
		AudioService.playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		AudioService.playlist = expanded;
	}
}
