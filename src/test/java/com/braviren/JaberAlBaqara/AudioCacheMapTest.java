/*
 * Checks the audio cache bookkeeping two ways: through a bound AudioCacheService, and through
 * AudioCacheMap on its own for eviction, merging, and a save and load round trip in app storage.
 * Listeners append one space-joined string per call to the shared heard list, so order and content
 * are checked with one list comparison. The runner built with the status-change action is closed
 * after every test.
 */
package com.braviren.JaberAlBaqara;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private static final String URI = "http://recitations.test/reciter/001.mp3";
	private static final String STATUS_CHANGE = "com.example.recitation.AudioCache.broadcast.STATUS_CHANGE";

	private final AndroidRunner android = new AndroidRunner(STATUS_CHANGE);
	private final List<String> heard = new ArrayList<>();

	@After
	public void tearDown() {
		android.close();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientHearsStatusChangesAndReadsTheMap() {
		AudioCacheService service = android.create(AudioCacheService.class);
		// onBind returns a general binder, so the cast to LocalBinder of AudioCacheApi is
		// unchecked.
		AudioCacheApi api = ((LocalBinder<AudioCacheApi>) service.onBind(new Intent(android.app, AudioCacheService.class))).getService();
		api.setStatusListener((uri, status) -> heard.add(uri + " " + status));

		api.setStatus(URI, CacheItem.Status.QUEUED);
		// Idling runs pending main-thread work before the listener record and the broadcast are
		// read.
		android.idle();
		assertEquals(asList(URI + " QUEUED"), heard);
		Intent change = android.last(STATUS_CHANGE);
		assertEquals("QUEUED", change.getStringExtra("com.example.recitation.extra.STATUS"));
		assertEquals(URI, change.getStringExtra("com.example.recitation.extra.FILE"));

		// No file is written to the cache directory, so isCached turns true from the map's file
		// name and merged flag alone, while the QUEUED status stays unchanged.
		service.currentMap.setFileName(URI, "001.mp3");
		api.setMerged(URI, true);
		assertTrue(api.isTracked(URI));
		assertTrue(api.isCached(URI));
		assertEquals(new File(api.getCacheDirectory(), "001.mp3").getPath(), api.getCachePath(URI));
		assertEquals(CacheItem.Status.QUEUED, api.getCacheItem(URI).status);

		// Switching cache files replaces the current map, so the URI is no longer tracked and its
		// cache path comes back empty. A service is also started carrying the new file name.
		service.setCurrentFile("other.cache", false);
		assertFalse(api.isTracked(URI));
		assertEquals("", api.getCachePath(URI));
		assertEquals("other.cache", shadowOf(android.app).getNextStartedService().getStringExtra("com.example.recitation.extra.FILENAME"));
	}

	@Test
	public void evictionDeletesTheEldestFileAndTellsWhetherItWent() throws Exception {
		// With room for one entry, adding b evicts a and adding c evicts b. The listener gets the
		// key, the path and whether the delete worked.
		AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> heard.add(key + " " + path + " " + success));
		File cacheDirectory = new File(map.getCacheDirectory());
		File file = new File(cacheDirectory, "a.mp3");
		File stuck = new File(cacheDirectory, "b.mp3");
		// b.mp3 is made a directory holding a child, so deleting it fails and its eviction reports
		// false. a.mp3 is an empty ordinary file and is deleted.
		assertTrue(new File(stuck, "inside").mkdirs());
		assertTrue(file.createNewFile());

		map.setFileName("a", "a.mp3");
		map.setFileName("b", "b.mp3");
		map.setFileName("c", "c.mp3");

		assertFalse(file.exists());
		assertEquals(asList("a " + file.getPath() + " true", "b " + stuck.getPath() + " false"), heard);
		assertFalse(map.isTracked("a"));
		assertTrue(map.isTracked("c"));
	}

	@Test
	public void mergeKeepsBothMapsEntries() {
		AudioCacheMap loaded = new AudioCacheMap(10, null);
		loaded.setItem("old", CacheItem.Status.DOWNLOADED);
		loaded.setItem("both", CacheItem.Status.DOWNLOADED);
		AudioCacheMap current = new AudioCacheMap(10, null);
		current.setItem("new", CacheItem.Status.QUEUED);
		current.setItem("both", CacheItem.Status.ERROR);

		// For a key in both maps, the entry from the map passed in wins, so both ends as ERROR
		// rather than DOWNLOADED.
		loaded.merge(current);

		assertEquals(CacheItem.Status.DOWNLOADED, loaded.getCacheItem("old").status);
		assertEquals(CacheItem.Status.QUEUED, loaded.getCacheItem("new").status);
		assertEquals(CacheItem.Status.ERROR, loaded.getCacheItem("both").status);
	}

	@Test
	public void savedMapLoadsBackAndAMissingFileIsNotFound() throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		// Progress 40, a file name and the merged flag make this URI cached after loading. The
		// second URI has only an ERROR status and must load back uncached.
		map.setItem(URI, 40, CacheItem.Status.DOWNLOADED);
		map.setFileName(URI, "001.mp3");
		map.setMerged(URI, true);
		map.setItem("http://recitations.test/002.mp3", CacheItem.Status.ERROR);
		map.save(android.app, "saved.cache", new CancelFlag());

		AudioCacheMap loaded = new AudioCacheMap(10, null);
		loaded.load(android.app, "saved.cache", new CancelFlag());
		CacheItem item = loaded.getCacheItem(URI);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertEquals(40, item.progress);
		assertEquals("001.mp3", item.fileName);
		assertTrue(loaded.isCached(URI));
		assertEquals(CacheItem.Status.ERROR, loaded.getCacheItem("http://recitations.test/002.mp3").status);
		assertFalse(loaded.isCached("http://recitations.test/002.mp3"));

		// A name that was never saved must throw FileNotFoundException; reaching fail means it did
		// not.
		try {
			loaded.load(android.app, "missing.cache", new CancelFlag());
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}
