package com.braviren.JaberAlBaqara;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, and saves that file.
 */
public class AudioCacheUpdater extends CancellableIntentService {
	public AudioCacheUpdater() {
		// Notification id 3 runs this service in the foreground.
		super("AudioCacheUpdater", 3);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent with any other action gets only the ERROR reply.
		String event = "ERROR";
		if ("com.example.recitation.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			CancelSignal signal = newSignal();
			String filename = intent.getStringExtra("com.example.recitation.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.example.recitation.extra.KEY");
			String path = intent.getStringExtra("com.example.recitation.extra.PATH");
			try {
				// the registered map, else the one in its file, else a new one
				AudioCacheMap map = AudioCacheService.getMap(filename);
				if (map == null) {
					// A map built here is not registered and has no remove listener; it lives only
					// long enough to be saved.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					try {
						map.load(this, filename, signal);
					} catch (FileNotFoundException e) {
						// no file yet: the new map starts it
					}
				}
				// Only the name is kept. getCachePath rebuilds the full path under
				// getCacheDirectory.
				map.setFileName(key, new File(path).getName());
				map.setMerged(key, true);
				map.setItem(key, CacheItem.Status.DOWNLOADED);
				map.save(this, filename, signal);
				event = signal.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The reply carries every request extra, so a receiver can match it by key and file name.
		broadcastManager.sendBroadcast(reply(event).putExtras(intent));
	}
}
