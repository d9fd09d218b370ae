/*
 * Runs one save job for the cache map registered under the given file name, as a foreground
 * service, and broadcasts SAVED, CANCELLED or ERROR with that name; ERROR covers both a missing
 * registered map and a failed write.
 */
package com.braviren.JaberAlBaqara;

import android.content.Intent;

import java.io.IOException;

/**
 * Saves the audio cache map registered under a file name (AudioCacheService.getMap) to that file.
 */
public class AudioCacheSaver extends CancellableIntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver", 2);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.recitation.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String event = "ERROR";
		if (map != null) {
			CancelSignal signal = newSignal();
			try {
				map.save(this, filename, signal);
				event = signal.isCancelled() ? "CANCELLED" : "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcastManager.sendBroadcast(reply(event).putExtra("com.example.recitation.extra.FILENAME", filename));
	}
}
