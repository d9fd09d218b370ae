package com.braviren.JaberAlBaqara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService whose running job stops when the service is sent
 * com.example.recitation.NAME.action.CANCEL, and that answers with the local broadcasts
 * com.example.recitation.NAME.broadcast.EVENT. As in AudioCacheLoader, the cancel action is handled
 * in onStartCommand, since onHandleIntent would see it only after the job it should stop, and is not
 * queued.
 */
abstract class CancellableIntentService extends IntentService {
	LocalBroadcastManager broadcastManager;
	private final String name;
	private final int notificationId;
	/**
	 * Holds only the latest job's signal. It is written on the worker thread and read in
	 * onStartCommand on the main thread.
	 */
	private volatile CancelSignal cs;

	/**
	 * @param notificationId that of the foreground notification, for a service started with
	 *                       startForegroundService, which Android 8+ wants in the foreground at once;
	 *                       else 0
	 */
	CancellableIntentService(String name, int notificationId) {
		super(name);
		this.name = name;
		this.notificationId = notificationId;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// An id of 0 keeps the service in the background.
		if (notificationId != 0) {
			// on the channel that AudioCacheService creates
			startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setOngoing(true)
					.build());
		}
	}

	/**
	 * The signal of the job about to run, which the cancel action sets.
	 */
	final CancelSignal newSignal() {
		CancelSignal signal = new CancelFlag();
		// A cancel that arrives before the next job calls this reaches the earlier signal, not the
		// new job.
		cs = signal;
		return signal;
	}

	final Intent reply(String event) {
		Intent intent = new Intent("com.example.recitation." + name + ".broadcast." + event);
		// Every category of the intent has to be in a receiver's filter, so receivers must list
		// CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel is not handed to super, so it never reaches onHandleIntent. stopSelf also
		// ends the service, and intents still queued are not run.
		if (intent != null && ("com.example.recitation." + name + ".action.CANCEL").equals(intent.getAction())) {
			CancelSignal signal = cs;
			if (signal != null) {
				signal.cancel();
			}
			stopSelf();
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
