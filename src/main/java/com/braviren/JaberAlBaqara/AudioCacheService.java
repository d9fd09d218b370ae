/*
 * Keeps the download state of audio files in an AudioCacheMap and coordinates the background
 * services that download files, save the map, load it and record downloads into other cache files.
 * Requests arrive as start intents or through the bound interface, and the service starts the
 * matching worker service with an intent. Each worker reports back by local broadcast to one of
 * four inner receivers, which update the map and re-broadcast the result under this service's own
 * actions. A status change stamps a time that is compared with the start of the last successful
 * save to decide whether a save is needed. A count of running downloads keeps a foreground
 * notification up until the last one ends, and at that point any unsaved change is saved.
 */
package com.braviren.JaberAlBaqara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating each lookup and update to currentMap. Every delegate does
 * nothing, or returns an empty or false value, once onDestroy has cleared that map.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	public AudioCacheService() {
		super();
	}

	/**
	 * audio cache maps registered by file name
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Set in onCreate. It sends every event this service emits and registers all four receivers,
	 * so it must exist before any receiver or broadcast method runs.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Name of the cache file that currentMap belongs to. The SAVE_CACHE and LOAD_CACHE actions
	 * fall back to it when no name is given, and download events tagged with it are treated as
	 * this map's own.
	 */
	String currentFilename = "";
	/**
	 * Name of the save in progress, or empty when none is running. startSaver skips a second save
	 * of the same name, and the saver receiver ignores results for any other name.
	 */
	private String savingFilename;
	/**
	 * Name of the load in progress, used by startLoad to skip a duplicate request. The loader
	 * receiver clears it when a load of that name ends.
	 */
	private String loadingFilename;
	/**
	 * A load waiting for a save to end. Whenever the saver reports success, cancellation or error,
	 * a non-empty value here is started and then cleared.
	 */
	private String queuedFilename = "";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	/**
	 * Wall-clock time of the last status change, stamped by statusCallback and by the loader
	 * receiver after a merge.
	 */
	private long lastChangeTime;
	/**
	 * Copied from saveStartTime only when a save succeeds. This way a change made while the save
	 * was running still counts as unsaved.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * URIs whose download this service is tracking. It is set back to null whenever it empties, so
	 * null simply means none are pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of foreground notifications shown for downloads. Each completion, cancellation or
	 * error for a pending URI decrements it. The value is clamped at zero, and on reaching zero
	 * the map is saved if changed and the foreground state is dropped.
	 */
	private int activeDownloadCount;
	/**
	 * Created once and reused, so the start notification and later progress updates share the same
	 * title, icon and channel.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Optional outside listener, called after the broadcast for each status change.
	 */
	private AudioCacheApi.StatusListener statusListener;

	/**
	 * Attached to every map that becomes current. Stamping lastChangeTime here is what makes
	 * hasUnsavedChanges true after any item's status changes.
	 */
	private StatusListener statusCallback = new StatusListener() {

		@Override
		public void onStatusChanged(String fromUri, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.example.recitation.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.recitation.extra.STATUS", status.name());
			intent.putExtra("com.example.recitation.extra.FILE", fromUri);
			broadcastManager.sendBroadcast(intent);
			if (statusListener!=null) {
				statusListener.onStatusChanged(fromUri, status);
			}
		}
	};

	/**
	 * Turns the map's removal result into a DELETED broadcast on success, or an error broadcast
	 * that names the last path on failure.
	 */
	private AudioCacheMap.RemoveListener mapListener = new AudioCacheMap.RemoveListener() {
		@Override
		public void onRemoved(String currentPath, String lastPath, boolean success) {
			if (success) {
				broadcastDeleted(currentPath, lastPath);
			} else {
				broadcastErrorMessage(currentPath, getString(R.string.unable_to_delete_file, lastPath));
			}
		}
	};
	/**
	 * Built when the field is initialised. onCreate replaces it again if onDestroy has nulled it
	 * or it is the shared EMPTY map.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

	/**
	 * Each call must be matched by one decrement in a receiver. Otherwise the count never reaches
	 * zero and the notification stays.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Passed as the size argument to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients get a binder holding this instance, so they call the public methods directly on
		// the main thread.
		return new LocalBinder<>(this);

	}

	/**
	 * Prepares the broadcast manager, the network status helper, the notification channel, the
	 * current map and the four receivers. Each receiver is registered only if its field is still
	 * null, so a repeated onCreate does not register twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkStatus.init(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The id "audio_cache" must match the one
		// used in getNotificationBuilder.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(
					"audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (currentMap==null || currentMap==AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		}
		// Without this callback, status changes would neither be broadcast nor counted as unsaved
		// changes.
		currentMap.statusListener = statusCallback;
		if (downloaderReceiver==null) {
			IntentFilter filter = new IntentFilter("com.example.recitation.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.recitation.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.recitation.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.recitation.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.recitation.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver!=null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver==null) {
			IntentFilter filter = new IntentFilter("com.example.recitation.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.recitation.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.recitation.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver!=null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// The saving and loading names start empty rather than null. This keeps the equals
				// checks in startSaver, startLoad and the receivers working on strings.
				savingFilename = "";
			}
		}
		if (loaderReceiver==null) {
			IntentFilter filter = new IntentFilter("com.example.recitation.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.recitation.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.recitation.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.recitation.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver!=null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver==null) {
			IntentFilter filter = new IntentFilter("com.example.recitation.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.recitation.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.recitation.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver!=null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Stops listening for worker results, then saves any unsaved change while currentMap still
	 * exists. Finally it detaches the listeners, because the map may stay in the static registry
	 * after this service is gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver!=null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		}
		if (saverReceiver!=null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver=null;
			savingFilename="";
		}
		if (loaderReceiver!=null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver=null;
			loadingFilename = "";
		}
		if (updaterReceiver!=null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver=null;
		}
		// Must run before currentMap is nulled, because startSaver returns at once for a null map.
		saveIfChanged();
		if (currentMap!=null) {
			currentMap.statusListener = null;
			currentMap.removeListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string. Unknown actions, START and SET_ITEM do nothing, and
		// every path returns START_NOT_STICKY.
		String action = intent.getAction();
		if (action.equals("com.example.recitation.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.example.recitation.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.recitation.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file. If both are empty,
			// startSaver ignores the request.
			if ((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
			// last successful save. Without it, the save always runs.
			if (!intent.getBooleanExtra("com.example.recitation.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.example.recitation.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.recitation.extra.FILENAME");
			if ((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoad(filename);
		} else if (action.equals("com.example.recitation.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.example.recitation.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.example.recitation.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.recitation.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.recitation.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.recitation.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.example.recitation.AudioCache.action.DELETE")) {
			// The DELETE action carries the cache key in FROM_URI, the same key used for
			// downloads.
			String fromUri = intent.getStringExtra("com.example.recitation.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		// The system does not recreate this service after killing it, unless start intents are
		// still pending.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Shared by all instances because the map is static. A null map removes the name's entry, and
	 * an empty name is ignored. The map is created on first use as a ConcurrentHashMap, so it may
	 * be read from other threads.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		if (filename==null || filename.length()==0) {
			return;
		}
		if (cacheMaps==null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps==null) {
			return;
		}
        if (map!=null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
	}

	/**
	 * Records "notfound_" plus the file name as true in the private "AudioCacheService"
	 * preferences. apply() writes the change to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename==null || filename.length()==0) {
			return;
		}
		SharedPreferences.Editor editor;
		SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
		if (sharedPreferences!=null) {
			editor = sharedPreferences.edit();
			if (editor!=null) {
				editor.putBoolean("notfound_"+filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Returns null for an empty name, before any map is registered, or for an unknown name.
	 */
	public static AudioCacheMap getMap(String filename) {
		if (filename==null || filename.length()==0 || cacheMaps==null) {
			return null;
		}
		return cacheMaps.get(filename);
	}

	/**
	 * Adopts the loaded map of another cache file as the current one. It calls merge on it with
	 * the old current map, registers it under currentFilename, deletes the other file in the
	 * background, marks it not found and drops its registry entry. For example, with current file
	 * "a", a load of "b" ends with b's map serving "a" and "b" gone. It returns false for the
	 * current file or a name with no registered map.
	 */
	private boolean mergeAndDelete(String filename) {
		if (filename==null || filename.length()==0 || filename.equals(currentFilename)) {
			return false;
		}
		AudioCacheMap map = getMap(filename);
		if (map==null) {
			return false;
		}
        if (map!=null) {
            map.removeListener = mapListener;
            map.statusListener = statusCallback;
			if (map!=currentMap && currentMap!=null) {
				map.merge(currentMap);
			}
			currentMap = map;
			// The adopted map is re-registered under the current name, so a later save writes it
			// to the current file rather than the deleted one.
			registerMap(currentFilename, currentMap);
        }
		// getFileStreamPath resolves the name inside the app's private files directory, where the
		// cache file is expected.
		File file = getFileStreamPath(filename);
		final String path = file.getAbsolutePath();
		if (file.exists()) {
			// delete in background thread
			FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
				@Override
				public void onDeleted(boolean success) {
				}
			});
			deleteTask.execute(path);
		}
		markNotFound(AudioCacheService.this, filename);
		if (filename!=null && filename.length()>0 && cacheMaps!=null) {
            cacheMaps.remove(filename);
        }
		return true;
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, currentMap);
		}
	}

	/**
	 * Starts the saver service with only the file name, after registering the map under that name
	 * in the static registry. A request for the name already being saved is dropped. saveStartTime
	 * is recorded here so a successful save can mark everything before this moment as saved.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename==null || filename.length()==0) {
			return;
		}
		if (map==null) {
			return;
		}
		if (!filename.equals(savingFilename)) {
			final Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerMap(filename, map);
			saverIntent.putExtra("com.example.recitation.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
		}
	}

	final void saveCache(String filename) {
		startSaver(filename, currentMap);
	}

	public final void setStatusListener(StatusListener listener) {
		statusListener = listener;
	}

	/**
	 * This and the next three setters update an item in the current map. Each does nothing after
	 * onDestroy.
	 */
	public final void setStatus(String fromUri, CacheItem.Status status) {
		if (currentMap!=null) {
			currentMap.setItem(fromUri, status);
		}
	}

	public final void setProgress2(	String fromUri, int progressPercent) {
		if (currentMap!=null) {
			currentMap.setItem(fromUri, progressPercent);
		}
	}

	public final void setProgressAndStatus(	String fromUri, int progressPercent, CacheItem.Status status) {
		if (currentMap!=null) {
			currentMap.setItem(fromUri, progressPercent, status);
		}
	}

	public final void setMerged(String fromUri, boolean merged) {
		if (currentMap!=null) {
			currentMap.setMerged(fromUri, merged);
		}
	}

	/**
	 * For a name with no registered map, it creates an empty map, registers it, makes it current
	 * and starts loading the file; the loaded data arrives later through the loader receiver. For
	 * a known name, it reattaches this service's listeners and, if merge is set, calls merge on it
	 * with the old current map before switching. The current name is set last, in both cases.
	 */
	final void setCurrentFile(String filename, boolean merge) {
		AudioCacheMap map = getMap(filename);
		if (map==null) {
			map = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			map.statusListener = statusCallback;
			registerMap(filename, map);
			currentMap = map;
			startLoad(filename);
		} else {
			map.removeListener = mapListener;
			map.statusListener = statusCallback;
			if (merge) {
				if (currentMap!=null && map!=currentMap) {
					map.merge(currentMap);
				}
			}
			currentMap = map;
		}
		currentFilename = filename;
	}

	/**
	 * A request for the name already being loaded is dropped. Starting the load also satisfies a
	 * queued request for the same name, so that queue entry is cleared.
	 */
	final void startLoad(String filename) {
		if (filename==null || filename.length()==0) {
			return;
		}
		if (!filename.equals(loadingFilename)) {
			final Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.example.recitation.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loaderIntent);
			if (filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	/**
	 * determine whether a file is in the list of pending downloads
	 */
	final boolean isPendingDownload(String fromUri) {
		return (pendingDownloads!=null && fromUri!=null && pendingDownloads.contains(fromUri));
	}

	/**
	 * Both values are wall-clock milliseconds. Any status change after the start of the last
	 * successful save counts as unsaved, and a change in the same millisecond as that start does not.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}
	/**
	 * The broadcast methods below all send on the local broadcast manager with the default
	 * category, so only receivers in this app see them.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.recitation.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.recitation.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastError() {
		// The generic error carries an empty FILE extra and no message, so receivers cannot tell
		// which item failed.
		final String filename = "";
		Intent intent = new Intent();
		intent.setAction("com.example.recitation.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.recitation.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.example.recitation.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.recitation.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.example.recitation.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.recitation.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.recitation.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.recitation.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.recitation.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.recitation.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.recitation.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.recitation.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.recitation.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.recitation.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.recitation.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.recitation.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or a
	 * download has just been started. It returns false when no map exists, the network is down or
	 * the URI is empty. For a cached entry whose file is missing, or when overwrite is set, it
	 * downloads again.
	 */
	public final boolean startDownload(
			final String fromUri, final boolean overwrite, final boolean autoplay,
			final PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri)) {
			return true; // already started
		}
		if (currentMap==null) {
			return false;
		}
		if (fromUri!=null && fromUri.length()>0) {
			if (!overwrite && currentMap.isCached(fromUri)) {
				String outputPath = currentMap.getCachePath(fromUri);
				File toFile = new File(outputPath);
				// A map entry without its file on disk does not count as cached, so the code falls
				// through to a fresh download.
				if (toFile.exists()) {
					currentMap.setItem(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, outputPath);
					return true;
				}
			}
			if (!NetworkStatus.isAvailable()) {
				return false;
			}
			// The item is marked QUEUED before the downloader starts, so its status is visible
			// even before the first DOWNLOADING event.
			currentMap.setItem(fromUri, CacheItem.Status.QUEUED);
			File cacheDirectory = new File(currentMap.getCacheDirectory());
			cacheDirectory.mkdirs();
			// The generated name is stored first, so getCachePath below returns the final output
			// path for the downloader.
			String toFilename = currentMap.generateFileName(fromUri);
			currentMap.setFileName(fromUri, toFilename);

			Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

			// file to download
			intent.putExtra("com.example.recitation.extra.FROM_URI", fromUri);

			// with final output filename
			intent.putExtra("com.example.recitation.extra.TO_PATH", currentMap.getCachePath(fromUri));

			// accept any audio content type
			intent.putExtra("com.example.recitation.extra.ACCEPT_HEADER", "audio/*");

			// want to start playing this sound as soon as it is downloaded
			intent.putExtra("com.example.recitation.extra.AUTOPLAY", autoplay);
			// Tags the download with the cache file it belongs to. The receiver compares this tag
			// with currentFilename to decide whether the event is for this map.
			intent.putExtra("com.example.recitation.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.example.recitation.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent!=null) {
				intent.putExtra("com.example.recitation.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.example.recitation.extra.OVERWRITE", false);

			// if it looks like an error, we don't want it!
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.example.recitation.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

			startService(intent);
			// The foreground notification is shown and counted only for a download really started.
			NotificationCompat.Builder builder = getNotificationBuilder();
			builder.setContentText("");
			Notification notification = builder.build();
			showForegroundNotification(notification);
			// Recording the URI lets a second request for it return early. It also lets the
			// completion events decrement the download count.
			addPendingDownload(fromUri);
			return true;
		}
		return false;
	}

	/**
	 * Download a file from the given uri, using the default parameters.
	 */
	public final boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Clear an entry from the map and delete the file.
	 * @param filename the key value used to identify the entry
	 * @return true if the entry exists in the cache and the network is available
	 */
	public final boolean deleteCachedFile(final String filename) {
		if (currentMap==null) {
			return false;
		}
		if (filename!=null && filename.length()>0) {
			if (!NetworkStatus.isAvailable()) {
				return false;
			}
			// Only entries the map reports as cached are deleted. When the file is already gone,
			// the entry is reset at once. When the path is empty, the method returns true without
			// any change.
			if (currentMap.isCached(filename)) {
				final String path = currentMap.getCachePath(filename);
				if (path!=null && path.length()>0) {
					File file = new File(path);
					if (file.exists()) {
						// delete in background thread; the map is held here, as onDestroy may clear
						// currentMap first
						final AudioCacheMap map = currentMap;
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
							@Override
							public void onDeleted(boolean success) {
								// On success the entry is marked unmerged and READY, and listeners
								// get a DELETED event with the removed path.
								if (success) {
									map.setMerged(filename, false);
									map.setItem(filename, CacheItem.Status.READY);
									broadcastDeleted(filename, path);
								} else {
									broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						deleteTask.execute(path);
					} else {
						currentMap.setMerged(filename, false);
						currentMap.setItem(filename, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final String getCacheDirectory() {
		if (currentMap!=null) {
			return currentMap.getCacheDirectory();
		}
		return "";
	}

	/**
	 * Without a map this returns CacheItem.empty() rather than null, so callers need no null
	 * check.
	 */
	public final CacheItem getCacheItem(String key) {
		if (currentMap!=null) {
			return currentMap.getCacheItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	public final boolean isTracked(String key) {
		if (currentMap!=null) {
			return currentMap.isTracked(key);
		} else {
			return false;
		}
	}

	public final boolean isCached(String key) {
		if (currentMap!=null) {
			return currentMap.isCached(key);
		} else {
			return false;
		}
	}

	public final String getCachePath(String key) {
		if (currentMap!=null) {
			return currentMap.getCachePath(key);
		} else {
			return "";
		}
	}
	public final String getCacheFileName(String key) {
		if (currentMap!=null) {
			return currentMap.getCacheFileName(key);
		} else {
			return "";
		}
	}

	/**
	 * Builds the notification once, on the "audio_cache" channel made in onCreate. It is ongoing,
	 * and it alerts only on its first showing, so progress updates do not repeat the alert.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder==null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
					;
		}
		return notificationBuilder;
	}

	/**
	 * Keeps the text after the last '/'. Only if there is no '/' does it use the last backslash
	 * instead. For example, "/cache/a/b.mp3" gives "b.mp3", "x\\y.mp3" gives "y.mp3", a name
	 * without separators is returned unchanged and null gives "".
	 */
	private static String getFileName(String filePath) {
		if (filePath==null) {
			return "";
		}
		int separatorIndex = filePath.lastIndexOf('/');
		if (separatorIndex < 0) {
			separatorIndex = filePath.lastIndexOf('\\');
		}
		if (separatorIndex >= 0) {
			filePath = filePath.substring(separatorIndex + 1);
		}
		return filePath;
	}

	/**
	 * Receives the broadcasts of the file downloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// A download counts as this map's own when its tag matches the current file. Otherwise
			// it is handled only if the current map tracks the URI.
			String filename = intent.getStringExtra("com.example.recitation.extra.AUDIO_CACHE_FILENAME");
			boolean ourFilename = (filename!=null && filename.equals(currentFilename));
			if ("com.example.recitation.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// event start
				String fromUri = intent.getStringExtra("com.example.recitation.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0) {
					if (!ourFilename && !currentMap.isTracked(fromUri)) {
						// ignore events from other maps
						return;
					}
					String toPath = intent.getStringExtra("com.example.recitation.extra.TO_PATH");

					currentMap.setItem(fromUri, CacheItem.Status.DOWNLOADING);
					// Recording the URI here lets the later DOWNLOADED, CANCELLED or ERROR event
					// for it find it pending.
					addPendingDownload(fromUri);

					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.example.recitation.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.example.recitation.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.example.recitation.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.example.recitation.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// event success
				String fromUri = intent.getStringExtra("com.example.recitation.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0) {
					if (ourFilename || currentMap.isTracked(fromUri)) {
						String toPath = intent.getStringExtra("com.example.recitation.extra.TO_PATH");

						// Marks the entry merged and DOWNLOADED, then fires the caller's autoplay
						// intent if one was requested. A cancelled PendingIntent is ignored.
						currentMap.setMerged(fromUri, true);
						currentMap.setItem(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.example.recitation.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.recitation.extra.AUTOPLAY_INTENT");
							if (autoplayIntent!=null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignored
								}
							}
						}

						// Computed before the URI is removed from the set, because after removal
						// isPendingDownload would return false.
						boolean wasPending = (ourFilename || isPendingDownload(fromUri));
						if (pendingDownloads!=null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads=null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// Only a pending or own download gives back its count. When the last one
						// ends, the map is saved if changed and the notification is removed.
						if (wasPending) {
							activeDownloadCount--;
							if (activeDownloadCount <=0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);  // remove notification
							}
						}
					}
					// A download tagged with another cache file is also forwarded to
					// AudioCacheUpdater, with all original extras plus the file name, key and
					// path. For example, a download tagged "b" while "a" is current is recorded
					// into b's cache by the updater, whose result comes back to
					// AudioCacheUpdaterReceiver.
					if (!ourFilename) {
						// the download belongs to another cache file: let the updater record it there
						String path = intent.getStringExtra("com.example.recitation.extra.TO_PATH");
						if (filename!=null && !filename.isEmpty()
								&& fromUri!=null && !fromUri.isEmpty()
								&& path!=null && !path.isEmpty()) {
							Intent updaterIntent = new Intent("com.example.recitation.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent!=null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.example.recitation.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.example.recitation.extra.KEY", fromUri);
							updaterIntent.putExtra("com.example.recitation.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
				return;
			}
			if ("com.example.recitation.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// event update
				String fromUri = intent.getStringExtra("com.example.recitation.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && (ourFilename || currentMap.isTracked(fromUri))) {
					// The byte counts are cast to int because setProgress takes ints. The output
					// path is shortened to its file name for the notification text.
					long loaded = intent.getLongExtra("com.example.recitation.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.example.recitation.extra.TOTAL_BYTES", 0);
					String outputPath = intent.getStringExtra("com.example.recitation.extra.TO_PATH");
					String filePath = outputPath==null ? "" : getFileName(outputPath);

					NotificationCompat.Builder builder = getNotificationBuilder();
					builder.setContentText(filePath);
					builder.setProgress((int)total, (int)loaded, false);
					Notification notification = builder.build();

					// Using the same id as startForeground replaces the foreground notification in
					// place instead of adding a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if ("com.example.recitation.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// event cancel
				String fromUri = intent.getStringExtra("com.example.recitation.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0) {
					if (ourFilename || currentMap.isTracked(fromUri)) {
						// A cancelled download keeps its map entry with status CANCELLED. Its
						// pending and count bookkeeping is the same as for a completed download.
						currentMap.setItem(fromUri, CacheItem.Status.CANCELLED);
						if (ourFilename || isPendingDownload(fromUri)) {
							if (pendingDownloads!=null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads=null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount<=0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
			if ("com.example.recitation.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.recitation.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0) {
					if (ourFilename || currentMap.isTracked(fromUri)) {
						// A non-empty message from the downloader is passed on. Otherwise the
						// generic error without a file name is sent.
						currentMap.setItem(fromUri, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.example.recitation.extra.ERROR_MESSAGE");
						if (errorMessage!=null && errorMessage.length()>0) {
							broadcastErrorMessage(fromUri, errorMessage);
						} else {
							broadcastError();
						}
						if (ourFilename || isPendingDownload(fromUri)) {
							if (pendingDownloads!=null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads=null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount<=0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);  // remove notification
							}
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Creates the set on first use. An ArraySet ignores duplicates, so adding a URI twice keeps a
	 * single entry.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads==null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Handles the results of recording a download into another cache file. It never touches
	 * currentMap; it only fires autoplay, re-broadcasts DOWNLOADED and releases the download count
	 * for URIs this service still holds as pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.recitation.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.recitation.extra.KEY");
				if (fromUri==null || fromUri.length()==0) {
					return;
				}
				String toPath = intent.getStringExtra("com.example.recitation.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.example.recitation.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.recitation.extra.AUTOPLAY_INTENT");
					if (autoplayIntent!=null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// ignored
						}
					}
				}
				if (isPendingDownload(fromUri)) {
					if (pendingDownloads!=null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads=null;
						}
					}
					// DOWNLOADED is broadcast whether or not the URI was pending. Only a pending
					// URI decrements the download count.
					broadcastDownloaded(fromUri, toPath);
					activeDownloadCount--;
					if (activeDownloadCount <=0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);  // remove notification
					}
				} else {
					broadcastDownloaded(fromUri, toPath);
				}
			} else if ("com.example.recitation.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.recitation.extra.KEY");
				if (fromUri==null || fromUri.length()==0) {
					return;
				}
				if (isPendingDownload(fromUri)) {
					if (pendingDownloads!=null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads=null;
						}
					}
					activeDownloadCount--;
					if (activeDownloadCount<=0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.example.recitation.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.recitation.extra.KEY");
				if (fromUri==null || fromUri.length()==0) {
					return;
				}
				if (isPendingDownload(fromUri)) {
					if (pendingDownloads!=null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads=null;
						}
					}
					activeDownloadCount--;
					if (activeDownloadCount<=0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);  // remove notification
					}
				}
			}
		}
	}
	/**
	 * Accepts results only for the name in savingFilename, so a late result from an earlier save
	 * is ignored. Each accepted result clears the saving name and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.recitation.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// event success
				String filename = intent.getStringExtra("com.example.recitation.extra.FILENAME");
				if (filename!=null && filename.equals(savingFilename)) {
					// The save start time is used, not the current time. For example, a save
					// started at 1000 ms, a change at 1500 ms and success at 2000 ms leaves
					// lastSaveTime 1000, which is below 1500, so the change still counts as
					// unsaved.
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.recitation.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.recitation.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";

					// start any queued load
					if (queuedFilename!=null && queuedFilename.length()>0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.example.recitation.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// Cancelled and failed saves leave lastSaveTime unchanged, so the changes stay
				// unsaved and the next saveIfChanged retries them.
				String filename = intent.getStringExtra("com.example.recitation.extra.FILENAME");
				if (filename!=null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					// start the queued load
					if (queuedFilename!=null && queuedFilename.length()>0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.example.recitation.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.recitation.extra.FILENAME");
				if (filename!=null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					// start the queued load
					if (queuedFilename!=null && queuedFilename.length()>0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's results. A load flagged MERGE_AND_DELETE folds another file's map into
	 * the current one. A plain load is accepted only for the current file. Cancel, not-found and
	 * error results clear the loading name when it matches.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.recitation.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// event success
				String filename = intent.getStringExtra("com.example.recitation.extra.FILENAME");
				if (filename==null || filename.length()==0) {
					return;
				}
				// The flag comes back from the loader on its result broadcast, so the receiver can
				// tell a merge-and-delete load from a plain one.
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.recitation.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					boolean success = mergeAndDelete(filename);
					if (success) {
						// Stamping the change time makes the merged map count as unsaved, so it is
						// written to the current file on the next save.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else if (filename.equals(currentFilename)) {
					// By this point the loaded map is registered under the current name.
					// setCurrentFile therefore takes the known-map path and calls merge on it with
					// the old current map before switching to it.
					setCurrentFile(filename, true); // merge it!
					// clear the queued filename without any notification
					if (filename.equals(queuedFilename)) {
						queuedFilename = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					// Cleared last, so a later request for the same name can start a new load.
					loadingFilename = "";
				}
			} else if ("com.example.recitation.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.recitation.extra.FILENAME");
				if (filename!=null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.example.recitation.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.example.recitation.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.recitation.extra.MERGE_AND_DELETE", false);
				// A merge-and-delete load of a missing file only records it as not found, and
				// sends no error broadcast.
				if (mergeAndDelete) {
					// mark the file as not found
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename!=null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.example.recitation.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.recitation.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.recitation.extra.MERGE_AND_DELETE", false);
				// Errors in a merge-and-delete load are dropped without any broadcast.
				if (!mergeAndDelete) {
					if (filename!=null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
}
