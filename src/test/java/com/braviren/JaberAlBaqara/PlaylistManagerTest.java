/*
 * Sends the playlist manager its load, save, expand and cancel actions as intents. Each test
 * checks the broadcasts, the shared playlist and the stored status. setPlaylist seeds the static
 * playlist and getPlaylist reads it back, and after a load or expand AudioService.playlist must be
 * the same object. readStatus takes the application context, so the status outlives any one
 * manager instance. One test reads the status from another thread while a load blocks on a pipe.
 */
package com.braviren.JaberAlBaqara;

import static android.R.array.emailAddressTypes;
import static android.R.array.imProtocols;
import static android.R.array.phoneTypes;
import static android.R.array.postalAddressTypes;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = PlaylistManager.getKeyPrefix();
	/**
	 * Extras use their own prefix, separate from getKeyPrefix, so it is spelled out in full.
	 */
	private static final String EXTRA = "com.example.recitations.PlaylistManager.extra.";
	private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PREFIX + "broadcast.ERROR";

	private final AndroidRunner android = new AndroidRunner(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);

	@After
	public void tearDown() {
		android.close();
	}

	/**
	 * Builds an explicit intent for the manager, with the action under the key prefix and the file
	 * name to read or write.
	 */
	private Intent intent(String action, String filename) {
		return new Intent(PREFIX + "action." + action, null, android.app, PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent expand(String filename) {
		// Expanding reads four string array resources by id: files, titles, descriptions and track
		// types, in that order.
		return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", phoneTypes)
				.putExtra(EXTRA + "TITLES_RES_ID", emailAddressTypes)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", postalAddressTypes)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", imProtocols);
	}

	/**
	 * Sets metadata only, with no tracks; loading, saving and expanding must carry all six fields
	 * through.
	 */
	private static Playlist.Builder juz() {
		Playlist.Builder builder = new Playlist.Builder("juz-1", "Juz 1");
		builder.author = "reciter";
		builder.artwork = "juz1.png";
		builder.genre = "recitation";
		builder.language = "ar";
		return builder;
	}

	private PlaylistStatus status() {
		return PlaylistManager.readStatus(android.app);
	}

	@Test
	public void expandBuildsTracksFromTheArraysKeepsTheMetadataAndSaves() throws Exception {
		PlaylistManager.setPlaylist(juz().build());
		// SAVE_AFTER_EXPANDING makes one intent yield EXPANDED and then SAVED.
		android.run(expand("expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		assertEquals(asList(EXPANDED, SAVED), android.actions());
		assertEquals("juz-1", android.broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = PlaylistManager.getPlaylist();
		assertSame(expanded, AudioService.playlist);
		assertEquals(asList("juz-1", "Juz 1", "reciter", "juz1.png", "recitation", "ar"),
				asList(expanded.id, expanded.name, expanded.author, expanded.artwork, expanded.genre, expanded.language));
		Resources resources = android.app.getResources();
		// Track 2 takes item 2 from each array: file, title, description and track type.
		Playlist.Track track = expanded.tracks.get(2);
		assertEquals(4, expanded.tracks.size()); // the shortest array's length
		assertEquals(asList(resources.getStringArray(phoneTypes)[2], resources.getStringArray(emailAddressTypes)[2],
				resources.getStringArray(postalAddressTypes)[2], resources.getStringArray(imProtocols)[2]),
				asList(track.file, track.title, track.description, track.trackType));
		assertTrue(android.app.getFileStreamPath("expanded.json").exists());
		assertEquals(PlaylistStatus.SAVED, status());

		PlaylistManager.setPlaylist(null);
		// With no playlist set and an empty file name, expanding fails. The third broadcast is
		// ERROR and the status is ERROR_EXPANDING.
		android.run(expand(""));
		assertEquals(ERROR, android.broadcasts.get(2).getAction());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void savedPlaylistLoadsInANewManager() throws Exception {
		// withTracks takes the four arrays in parallel, giving one track.
		PlaylistManager.setPlaylist(juz().withTracks(new String[] {"001.mp3"},
				new String[] {"Al-Fatiha"}, new String[] {"The Opening"}, new String[] {"audio"}).build());
		android.run(intent("SAVE", "saved.json"));
		assertEquals(asList(SAVED), android.actions());
		PlaylistManager.setPlaylist(null);

		// Loading restores every field and leaves the status FRESH, not SAVED.
		android.run(PlaylistManager.createLoadIntent(android.app, "saved.json"));

		assertEquals("juz-1", android.last(LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = PlaylistManager.getPlaylist();
		assertSame(loaded, AudioService.playlist);
		assertEquals(asList("juz-1", "Juz 1", "reciter", "juz1.png", "recitation", "ar"),
				asList(loaded.id, loaded.name, loaded.author, loaded.artwork, loaded.genre, loaded.language));
		Playlist.Track track = loaded.tracks.get(0);
		assertEquals(asList("001.mp3", "Al-Fatiha", "The Opening", "audio"), asList(track.file, track.title, track.description, track.trackType));
		assertEquals(PlaylistStatus.FRESH, status());

		// An empty file name makes SAVE fail with an ERROR broadcast and ERROR_SAVING.
		android.run(intent("SAVE", ""));
		assertEquals(ERROR, android.last(ERROR).getAction());
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}

	@Test
	public void loadRefusesStaleMissingAndUnnamedFiles() throws Exception {
		PlaylistManager.setPlaylist(juz().build());
		android.run(intent("SAVE", "old.json"));
		// Sleeping 20 ms makes the file at least 20 ms old, past the 10 ms MAX_AGE_MILLISECS
		// below, so the load reports STALE.
		Thread.sleep(20);

		android.run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", android.last(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
		android.run(intent("LOAD", "missing.json"));
		assertEquals("NOT_FOUND", android.last(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
		// An empty name is an error rather than NOT_FOUND, and it arrives on the ERROR broadcast.
		android.run(intent("LOAD", ""));
		assertEquals("ERROR_LOADING", android.last(ERROR).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelledManagerReportsItsWorkCancelled() throws Exception {
		PlaylistManager.setPlaylist(juz().build());
		PlaylistManager manager =
				Robolectric.buildService(PlaylistManager.class).create().get();
		// CANCEL goes through onStartCommand, and the later work calls onHandleIntent directly on
		// the same instance, so it runs after the cancel.
		manager.onStartCommand(intent("CANCEL", null), 0, 1);

		manager.onHandleIntent(intent("LOAD", "missing.json"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		manager.onHandleIntent(expand(""));
		android.idle();
		// Broadcast 1 comes after the cancelled load's broadcast, and the cancelled expand still
		// names the playlist it was given.
		assertEquals(ERROR, android.broadcasts.get(1).getAction());
		assertEquals("CANCELLED_EXPANDING", android.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals("juz-1", android.broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void anotherComponentSeesTheLoadUnderWay() throws Exception {
		PlaylistManager.setPlaylist(juz().build());
		android.run(intent("SAVE", "saved.json"));
		byte[] saved = Files.readAllBytes(android.app.getFileStreamPath("saved.json").toPath());
		// a pipe: the load waits on it while the test polls
		android.pipe("slow.json");
		PlaylistManager manager =
				Robolectric.buildService(PlaylistManager.class).create().get();
		// Runs the load on its own thread, because it blocks reading the pipe until data arrives.
		Thread loading = new Thread(() -> manager.onHandleIntent(intent("LOAD", "slow.json")));
		loading.start();

		// Opening a named pipe for writing returns only once a reader has it open, so the checks
		// run while the load is waiting for data.
		try (OutputStream out = new FileOutputStream(android.app.getFileStreamPath("slow.json"))) {
			assertTrue(PlaylistManager.isLoading(android.app));
			assertFalse(PlaylistManager.isSaving(android.app));
			assertFalse(PlaylistManager.isExpanding(android.app));
			out.write(saved);
		}
		// Closing the stream ends the data, so the load parses the saved bytes and finishes before
		// the status is read.
		loading.join();
		assertEquals(PlaylistStatus.FRESH, status());
	}
}
