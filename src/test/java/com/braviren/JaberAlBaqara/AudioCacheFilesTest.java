/*
 * Checks, under Robolectric, how AudioCacheService and its loader and saver jobs write, read,
 * merge and cancel cache files. AndroidRunner runs the started services in line and records the
 * AudioCache broadcasts. Each test drives the service through onStartCommand or direct calls, runs
 * the queued job, then inspects the broadcasts, the files in the app's folder and what the service
 * reports for the two URIs.
 */
package com.braviren.JaberAlBaqara;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
	private static final String PREFIX = "com.example.recitation.AudioCache.broadcast.";
	private static final String FILENAME = "com.example.recitation.extra.FILENAME";
	private static final String URI = "http://recitations.test/reciter/001.mp3";
	private static final String NEW_URI = "http://recitations.test/reciter/002.mp3";

	/**
	 * Records the service's SAVED, LOADED, ERROR and CANCELLED broadcasts and the loader's ERROR.
	 * close in tearDown unregisters the receiver and destroys the services, so none carries into
	 * the next test.
	 */
	private final AndroidRunner android = new AndroidRunner(PREFIX + "SAVED", PREFIX + "LOADED", PREFIX + "ERROR", PREFIX + "CANCELLED",
			"com.example.recitation.AudioCacheLoader.broadcast.ERROR");
	private AudioCacheService service;

	@After
	public void tearDown() {
		android.close();
	}

	private Intent action(String name, String filename) {
		return new Intent("com.example.recitation.AudioCache.action." + name).putExtra(FILENAME, filename);
	}

	/**
	 * Writes a map with a limit of ten whose only entry marks URI as downloaded to 001.mp3, as a
	 * finished download would leave it.
	 */
	private void saveMapWithUri(String filename) throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setFileName(URI, "001.mp3");
		map.setMerged(URI, true);
		map.save(android.app, filename, new CancelFlag());
	}

	@Test
	public void saveCacheWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
		service = android.cacheService("current.cache");
		service.setStatus(URI, CacheItem.Status.QUEUED);

		// With a null file name the save targets the current file, as the FILENAME extra of the
		// started job shows.
		service.onStartCommand(action("SAVE_CACHE", null).putExtra("com.example.recitation.extra.ONLY_IF_CHANGED", true), 0, 1);
		assertEquals("current.cache", android.runNext().getStringExtra(FILENAME));
		assertEquals(asList(PREFIX + "SAVED"), android.actions());
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.load(android.app, "current.cache", new CancelFlag());
		assertEquals(CacheItem.Status.QUEUED, saved.getCacheItem(URI).status);

		// Right after a save, with nothing changed, ONLY_IF_CHANGED is expected to start no job at
		// all.
		service.onStartCommand(action("SAVE_CACHE", "").putExtra("com.example.recitation.extra.ONLY_IF_CHANGED", true), 0, 2);
		assertNull(shadowOf(android.app).getNextStartedService());

		service.onStartCommand(action("SAVE_CACHE", "copy.cache"), 0, 3);
		android.runNext();
		assertEquals("copy.cache", android.last(PREFIX + "SAVED").getStringExtra(FILENAME));
		assertTrue(android.app.getFileStreamPath("copy.cache").exists());
	}

	@Test
	public void loadCacheMergesTheCurrentFileAndAMissingFileIsAnError() throws Exception {
		service = android.create(AudioCacheService.class);
		service.setCurrentFile("loaded.cache", false);
		// setCurrentFile with false still starts a load; with no file yet, the test expects ERROR.
		android.runNext(); // its load: there is no such file yet
		assertEquals(asList(PREFIX + "ERROR"), android.actions());

		service.setStatus(NEW_URI, CacheItem.Status.QUEUED);
		saveMapWithUri("loaded.cache");
		// NEW_URI exists only in memory and URI only on disk, so finding both afterwards shows
		// that the load merges rather than replaces.
		service.onStartCommand(action("LOAD_CACHE", null), 0, 1);
		android.runNext();

		assertEquals("loaded.cache", android.last(PREFIX + "LOADED").getStringExtra(FILENAME));
		assertTrue(service.isCached(URI));
		assertEquals(new File(service.getCacheDirectory(), "001.mp3").getPath(), service.getCachePath(URI));
		assertTrue(service.isTracked(NEW_URI));
	}

	@Test
	public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentOneAndDeletesIt() throws Exception {
		service = android.cacheService("merged.cache");
		service.setStatus(NEW_URI, CacheItem.Status.QUEUED);
		saveMapWithUri("old.cache");

		// The loader runs directly rather than through the service. The old file's entries must
		// join the current map, the file must be deleted, no map may stay registered under its
		// name, and the not-found flag must be stored.
		android.run(new Intent(android.app, AudioCacheLoader.class).putExtra(FILENAME, "old.cache")
				.putExtra("com.example.recitation.extra.MERGE_AND_DELETE", true));
		android.idle();

		assertEquals("old.cache", android.last(PREFIX + "LOADED").getStringExtra(FILENAME));
		assertTrue(service.isCached(URI));
		assertTrue(service.isTracked(NEW_URI));
		assertFalse(android.app.getFileStreamPath("old.cache").exists());
		assertNull(AudioCacheService.getMap("old.cache"));
		assertTrue(android.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.cache", false));
	}

	@Test
	public void cancelledLoadIsReportedAndNotRegistered() throws Exception {
		service = android.create(AudioCacheService.class);
		saveMapWithUri("saved.cache");
		byte[] bytes = Files.readAllBytes(android.app.getFileStreamPath("saved.cache").toPath());
		// a pipe: the loader waits on it until the test has sent the cancel action
		File pipe = android.pipe("slow.cache");
		service.onStartCommand(action("LOAD_CACHE", "slow.cache"), 0, 1);
		Intent load = shadowOf(android.app).getNextStartedService();
		ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class, load).create();
		// The job runs on its own thread because it blocks on the pipe: opening it for reading
		// waits for the writer opened below, and reading then waits for bytes.
		Thread loading = new Thread(() -> loader.get().onHandleIntent(load));
		loading.start();

		Intent cancel = new Intent("com.example.recitation.AudioCacheLoader.action.CANCEL", null, android.app, AudioCacheLoader.class);
		try (OutputStream out = new FileOutputStream(pipe)) {
			loader.get().onStartCommand(cancel, 0, 2);
			// the loader's worker would handle the cancel now, had it been queued
			shadowOf((Looper) ReflectionHelpers.getField(loader.get(), "mServiceLooper")).idle();
			loader.destroy(); // as Android does on the loader's stopSelf
			// Bytes are written only after the cancel and the destroy, so the loader can finish
			// only by finding the signal already set.
			out.write(bytes);
		}
		loading.join();
		android.idle();

		// Only CANCELLED and no LOADED: the cancelled load must neither register its map nor merge
		// URI into the service.
		assertEquals(asList(PREFIX + "CANCELLED"), android.actions());
		assertNull(AudioCacheService.getMap("slow.cache"));
		assertFalse(service.isTracked(URI));
	}
}
