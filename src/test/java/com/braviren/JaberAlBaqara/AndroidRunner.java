package com.braviren.JaberAlBaqara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does for a test what Android does for the app: runs the services that the code starts, and
 * delivers local broadcasts, which it records.
 */
final class AndroidRunner {
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	private final List<ServiceController<?>> running = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	/**
	 * Only broadcasts whose action is listed here are recorded.
	 */
	AndroidRunner(String... actions) {
		// an AsyncTask's work runs at once; its result comes on the main thread, at idle()
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// All of an intent's categories must be in the filter, so broadcasts carrying the default
		// category would otherwise go unrecorded.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	<T extends Service> T create(Class<T> type) {
		ServiceController<T> controller = Robolectric.buildService(type).create();
		running.add(controller);
		return controller.get();
	}

	/**
	 * An AudioCacheService whose current cache file is the given one; the load that this starts is
	 * not run.
	 */
	AudioCacheService cacheService(String currentFile) {
		AudioCacheService service = create(AudioCacheService.class);
		service.setCurrentFile(currentFile, false);
		// Drops the load that setCurrentFile started, so runNext reaches the services the code
		// under test starts next.
		shadowOf(app).clearStartedServices();
		return service;
	}

	/**
	 * Runs the intent in a new instance of its service, as Android would, then delivers what it
	 * broadcast.
	 */
	Service run(Intent intent) throws Exception {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
		Service service = controller.get();
		// onHandleIntent is protected, so it is called by reflection; the work runs on this
		// thread, not on the service's worker.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		controller.destroy();
		// Local broadcasts reach the recorder only when the main looper idles.
		idle();
		return service;
	}

	/**
	 * Runs the next service that the code started.
	 */
	Intent runNext() throws Exception {
		// Null if nothing was started; run then fails with a NullPointerException.
		Intent intent = shadowOf(app).getNextStartedService();
		run(intent);
		return intent;
	}

	/**
	 * A named pipe in the app's files folder: whatever reads it waits until the test writes.
	 */
	File pipe(String filename) throws Exception {
		File pipe = app.getFileStreamPath(filename);
		// Relies on a mkfifo command on the host; a nonzero exit fails at once.
		if (new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor() != 0) {
			throw new IllegalStateException("mkfifo failed");
		}
		return pipe;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	Intent last(String action) {
		// Searches from the end, so the latest broadcast with the action wins; null if there is
		// none.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(action)) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	/**
	 * Destroys the services it created, as Android does, so that none hears a later test.
	 */
	void close() {
		for (ServiceController<?> controller : running) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}
}
