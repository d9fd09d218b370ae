package com.braviren.JaberAlBaqara;

import android.content.Intent;

import java.io.IOException;

/**
 * Saves the audio cache map registered under a file name (AudioCacheService.getMap) to that file.
 */
public class AudioCacheSaver extends CancellableIntentService {
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, foregroundNotification());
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
		Intent newIntent = new Intent("com.example.recitation.AudioCacheSaver.broadcast." + event);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.example.recitation.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(newIntent);
	}
}
