/*
 * Drives the audio cache service and the file downloader against an in-process HTTP server. Each
 * test checks broadcasts, cache items, files on disk and which services get started. A download
 * command starts a service that the runner then executes. A later runNext yields the service that
 * saves the cache file. The server and runner are created per test and stopped afterwards.
 */
package com.braviren.JaberAlBaqara;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static final String PREFIX = "com.example.recitation.AudioCache.broadcast.";
	private static final String EXTRA = "com.example.recitation.extra.";
	private static final String DOWNLOADER_ERROR = "com.example.recitation.FileDownloader.broadcast.ERROR";
	/**
	 * Every served path answers with this 20000-byte body, and a finished download must match it
	 * byte for byte.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private final AndroidRunner android = new AndroidRunner(PREFIX + "DOWNLOADING", PREFIX + "DOWNLOADED",
			PREFIX + "ALREADY_IN_CACHE", PREFIX + "ERROR", PREFIX + "DELETED", PREFIX + "SAVED", DOWNLOADER_ERROR);
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, and url reads the actual one back from the
		// server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The /broken path closes the exchange without sending headers, so the client sees a
			// failed connection rather than a status code.
			if (!path.equals("/broken")) {
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
				// Paths starting with /missing get 404 but still carry a body, so the failure must
				// come from the status code. Paths ending .html are typed text/html with a
				// charset; the rest are audio/mpeg.
				exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
				exchange.getResponseBody().write(AUDIO);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		android.close();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void downloadFetchesTheFileAutoplaysThenSavesTheCacheAndLeavesTheForeground() throws Exception {
		service = android.cacheService("downloads.cache");
		PendingIntent play = PendingIntent.getBroadcast(android.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(new Intent("com.example.recitation.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/001.mp3"))
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
		// The service is already in the foreground with the download notification while handling
		// the command, before any download has run.
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		// Runs the started download, which fetches the file and reports back to the cache service.
		android.runNext();

		assertEquals(asList(PREFIX + "DOWNLOADING", PREFIX + "DOWNLOADED"), android.actions());
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url("/001.mp3")).status);
		assertTrue(service.isCached(url("/001.mp3")));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachePath(url("/001.mp3"))).toPath()));
		// The AUTOPLAY_INTENT is sent once the file is in, so its play broadcast is the first the
		// application recorded.
		assertEquals("play", shadowOf(android.app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
		// The next started service carries the cache file name, and running it yields SAVED as the
		// third broadcast.
		assertEquals("downloads.cache", android.runNext().getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PREFIX + "SAVED", android.broadcasts.get(2).getAction());
	}

	@Test
	public void aCachedUriIsNotFetchedAgainAndFailuresAreReported() throws Exception {
		service = android.cacheService("repeat.cache");
		service.download(url("/001.mp3"));
		android.runNext();
		// Clearing started services and broadcasts lets the repeat request be checked on its own.
		shadowOf(android.app).clearStartedServices();
		android.broadcasts.clear();

		// For a cached URI, download returns true, starts no service and only broadcasts
		// ALREADY_IN_CACHE.
		assertTrue(service.download(url("/001.mp3")));
		android.idle();
		assertNull(shadowOf(android.app).getNextStartedService());
		assertEquals(asList(PREFIX + "ALREADY_IN_CACHE"), android.actions());

		// the answer from the cache kept no foreground, so the next finished download ends it
		service.download(url("/missing.mp3"));
		android.runNext();
		Intent error = android.last(PREFIX + "ERROR");
		// The 404 status and its reason become the ERROR broadcast's message, and the item is
		// marked ERROR.
		assertEquals("HTTP 404 Not Found", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(url("/missing.mp3"), error.getStringExtra(EXTRA + "FILE"));
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("/missing.mp3")).status);
		assertTrue(shadowOf(service).isForegroundStopped());

		ConnectivityManager connectivity = (ConnectivityManager) android.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, download returns false and starts nothing.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(android.app).clearStartedServices();
		assertFalse(service.download(url("/002.mp3")));
		assertNull(shadowOf(android.app).getNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
		service = android.cacheService("first.cache");
		service.download(url("/001.mp3"));
		// The download intent is taken before switching files, so it still names a target path
		// from the first cache file.
		Intent download = shadowOf(android.app).getNextStartedService();
		service.setCurrentFile("second.cache", false);
		shadowOf(android.app).clearStartedServices();

		// Finishing under second.cache hands the result to AudioCacheUpdater, which records it in
		// first.cache on disk; the current map never tracks it.
		android.run(download);
		assertEquals(AudioCacheUpdater.class.getName(), android.runNext().getComponent().getClassName());

		assertEquals(asList(PREFIX + "DOWNLOADED"), android.actions());
		AudioCacheMap first = new AudioCacheMap(10, null);
		first.load(android.app, "first.cache", new CancelFlag());
		assertTrue(first.isCached(url("/001.mp3")));
		assertEquals(download.getStringExtra(EXTRA + "TO_PATH"), first.getCachePath(url("/001.mp3")));
		assertFalse(service.isTracked(url("/001.mp3")));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void deleteRemovesTheCachedFile() throws Exception {
		service = android.cacheService("delete.cache");
		AudioCacheApi api = ((LocalBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
		api.download(url("/001.mp3"));
		android.runNext();
		File file = new File(api.getCachePath(url("/001.mp3")));
		assertTrue(file.exists());

		service.onStartCommand(new Intent("com.example.recitation.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", url("/001.mp3")), 0, 2);
		service.onDestroy(); // before the background delete reports
		android.idle();

		// The map is looked up statically by file name after the service is destroyed. The item is
		// back to READY and no longer cached.
		AudioCacheMap map = AudioCacheService.getMap("delete.cache");
		assertFalse(file.exists());
		assertFalse(map.isCached(url("/001.mp3")));
		assertEquals(CacheItem.Status.READY, map.getCacheItem(url("/001.mp3")).status);
		assertEquals(file.getPath(), android.last(PREFIX + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void downloaderRefusesHtmlAndReportsABrokenConnectionLeavingNoFile() throws Exception {
		File to = new File(android.app.getCacheDir(), "page.mp3");
		ArrayList<String> unacceptable = new ArrayList<>(asList("text/html"));
		// One intent is reused; each putExtra of FROM_URI replaces the previous URI while the
		// target path and refused types stay.
		Intent fetch = new Intent(android.app, FileDownloader.class).putExtra(EXTRA + "TO_PATH", to.getPath())
				.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable);

		android.run(fetch.putExtra(EXTRA + "FROM_URI", url("/page.html")));
		// The refused type text/html matches the served header despite its charset parameter, and
		// the message quotes the whole header.
		assertEquals("Unacceptable content type text/html; charset=utf-8", android.last(DOWNLOADER_ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertFalse(to.exists());

		android.run(fetch.putExtra(EXTRA + "FROM_URI", url("/broken")));
		assertEquals(url("/broken"), android.last(DOWNLOADER_ERROR).getStringExtra(EXTRA + "FROM_URI"));
		assertNotNull(android.last(DOWNLOADER_ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertFalse(to.exists());
		// A broken transfer leaves neither the target nor a .part file beside it.
		assertFalse(new File(to.getPath() + ".part").exists());
	}
}
