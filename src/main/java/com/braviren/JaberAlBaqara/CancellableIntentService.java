package com.braviren.JaberAlBaqara;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService whose running job stops when the service is sent
 * com.example.recitation.NAME.action.CANCEL. As in AudioCacheLoader, the cancel action is handled in
 * onStartCommand, since onHandleIntent would see it only after the job it should stop.
 */
abstract class CancellableIntentService extends IntentService {
	LocalBroadcastManager broadcastManager;
	private final String cancelAction;
	private volatile CancelSignal cs;

	CancellableIntentService(String name) {
		super(name);
		cancelAction = "com.example.recitation." + name + ".action.CANCEL";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The signal of the job about to run, which the cancel action sets.
	 */
	final CancelSignal newSignal() {
		CancelSignal signal = new CancelFlag();
		cs = signal;
		return signal;
	}

	/**
	 * For a service started with startForegroundService, which Android 8+ wants in the foreground
	 * at once; on the channel that AudioCacheService creates.
	 */
	final Notification foregroundNotification() {
		return new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && cancelAction.equals(intent.getAction())) {
			CancelSignal signal = cs;
			if (signal != null) {
				signal.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
