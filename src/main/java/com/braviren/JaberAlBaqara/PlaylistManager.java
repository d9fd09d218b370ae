/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * handling one intent at a time. Load reads a file through Playlist.FileTask and stores the result
 * in the static sharedPlaylist; expand rebuilds that playlist with tracks from four string-array
 * resources and may then save it; save writes sharedPlaylist to a file. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, which readStatus and
 * the is* helpers query, and reports its outcome through local broadcasts. Cancel intents are
 * acted on in onStartCommand on the main thread, which sets flags the worker checks after each
 * step.
 */
package com.braviren.JaberAlBaqara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager
	extends IntentService
{
	/**
	 * Action and broadcast names share the prefix from getKeyPrefix; the extras below use their
	 * own literal prefix.
	 */
	private static final String ACTION_CANCEL =
		getKeyPrefix() + "action.CANCEL";

	private static final String ACTION_LOAD =
		getKeyPrefix() + "action.LOAD";

	private static final String ACTION_EXPAND =
		getKeyPrefix() + "action.EXPAND";

	private static final String ACTION_SAVE =
		getKeyPrefix() + "action.SAVE";

	private static final String BROADCAST_ERROR =
		getKeyPrefix() + "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_LOADED =
		getKeyPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED =
		getKeyPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.example.recitations.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILENAME =
		"com.example.recitations.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID =
		"com.example.recitations.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.example.recitations.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID =
		"com.example.recitations.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.example.recitations.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS =
		"com.example.recitations.PlaylistManager.extra.STATUS";

	private static final String EXTRA_TITLES_RES_ID =
		"com.example.recitations.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.example.recitations.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; it is never reset for this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Also volatile: assigned on the worker thread but cancelled from onStartCommand and
	 * onDestroy.
	 */
	private volatile Playlist.Builder expander;

	private volatile Playlist.FileTask loader;

	/**
	 * In-memory copy of the last status, read when broadcasts attach EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;

	public PlaylistManager()
	{
		super(PlaylistManager.class.getSimpleName());
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept the saved file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(PlaylistManager.ACTION_LOAD, null,
		                           context, PlaylistManager.class);
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so it outlives this service instance; expand and save both work from it, and other
	 * classes reach it via getPlaylist and setPlaylist.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Returns the loaded playlist, or null when the file is missing, unreadable, cancelled, failed
	 * or older than maxAgeMillis.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Stored in the field before loading so a cancel arriving on the main thread can mark it.
		this.loader = new Playlist.FileTask();
		if (this.loader != null)
		{
			try
			{
				// Taken before the read, so the age is measured from the start of the load.
				long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled or failed read returns null without setting a status here, so the
				// status stays LOADING and the caller decides what to report.
				if (!this.loader.isCancelled() &&
					!(this.loader.state == Playlist.FileTask.State.FAILED))
				{
					// Age of the saved file; with maxAgeMillis = 86400000 a file saved 90000000 ms ago
					// is STALE. A negative age, meaning a timestamp in the future, is also treated as
					// stale.
					long age = currentTimeMillis - this.loader.timestamp;
					// A maximum age of zero or less accepts a saved playlist of any age.
					if (maxAgeMillis <= 0 ||
						(age >= 0 && age <= maxAgeMillis))
					{
						playlist = new Playlist(this.loader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is handed the playlist before it is returned to
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException unused)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}

	/**
	 * Reads what writeStatus stored under the same preferences name, so any context in the app can
	 * ask for the current state. A missing key gives UNKNOWN, and a stored string must be a
	 * PlaylistStatus name for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
			contextWrapper.getSharedPreferences("com.example.recitations.Audioplayer_1607189856_56bc2c17aa.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences == null ||
			!sharedPreferences.contains("STATUS"))
		{
			return playlistStatus;
		}
		return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	/**
	 * Being a method, it yields the prefix while the static constants above are initialized,
	 * without depending on field order.
	 */
	public static String getKeyPrefix()
	{
		return "com.example.recitations.Audioplayer_1607189856_56bc2c17aa.PlaylistManager.";
	}

	static void setPlaylist(Playlist playlist)
	{
		PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null ||
			filename == null ||
			"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader while status is SAVING means onDestroy leaves this save running.
		this.loader = new Playlist.FileTask(playlist);
		if (this.loader != null)
		{
			try
			{
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field serves the broadcasts and the preferences serve readStatus, so both must be
	 * updated together.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		this.status = playlistStatus;
		writeStatus("STATUS", playlistStatus);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED)
			.addCategory("android.intent.category.DEFAULT").putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences sharedPreferences =
			getSharedPreferences("com.example.recitations.Audioplayer_1607189856_56bc2c17aa.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			Editor edit = sharedPreferences.edit();
			if (edit != null)
			{
				edit.putString(key, playlistStatus.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the step continues.
				edit.commit();
			}
		}
	}

	/**
	 * The current status travels with every error, letting receivers tell which step failed;
	 * filename and id are added only when present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent =
			new Intent().setAction(BROADCAST_ERROR)
				.addCategory("android.intent.category.DEFAULT")
				.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getPlaylist()
	{
		return PlaylistManager.sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, so isLoading and isSaving both report true
		// during expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here, before any intent is handled, since every broadcast goes through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// When the service stops, a pending or running load is marked cancelled unless a save is
		// under way, and a pending or running expansion is cancelled.
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null &&
			((this.loader.state == Playlist.FileTask.State.PENDING) || (this.loader.state == Playlist.FileTask.State.RUNNING)))
		{
			this.loader.state = Playlist.FileTask.State.CANCELLED;
		}
		if (this.expander != null &&
			((this.expander.state == Playlist.Builder.State.PENDING) || (this.expander.state == Playlist.Builder.State.RUNNING)))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a saved file may be at most one day old.
				long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null ||
					"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loaded = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after the read and before any result is published, so a
				// cancel during loading reports CANCELLED_LOADING.
				if (this.cancelled ||
					(this.loader != null &&
					 this.loader.isCancelled()) ||
					(this.expander != null &&
					 this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The not-loaded broadcast carries whatever status loadPlaylist left: NOT_FOUND,
				// STALE, ERROR_LOADING, or LOADING after a failed or cancelled read.
				if (loaded == null)
				{
					Intent notLoaded =
						new Intent().setAction(BROADCAST_PLAYLIST_NOT_LOADED)
							.addCategory("android.intent.category.DEFAULT")
							.putExtra(EXTRA_STATUS, this.status.name())
							.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(notLoaded);
					return;
				}
				if (loaded != null)
				{
					Intent loadedIntent =
						new Intent().setAction(BROADCAST_PLAYLIST_LOADED)
							.addCategory("android.intent.category.DEFAULT");
					// Set before broadcasting so receivers calling getPlaylist see the new
					// playlist.
					PlaylistManager.sharedPlaylist = loaded;
					loadedIntent.putExtra(EXTRA_FILENAME, filename)
						.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
					this.broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else if (PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from an earlier load; without one it ends in
				// ERROR_EXPANDING with neither filename nor id.
				Playlist playlist = PlaylistManager.sharedPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					// Each resource id must name a string array; a missing extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check and then fails in savePlaylist with
					// ERROR_SAVING.
					if (!"".equals(saveFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterExpanding = true;
					}
					Playlist expanded = null;
					Resources resources;
					// The final else-if is guarded by !cancelled, so this case does not also
					// report ERROR_EXPANDING.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null &&
							 (resources = getResources()) != null)
					{
						// The rebuilt playlist keeps the id, name and metadata of the loaded one,
						// with tracks taken from the resource arrays.
						this.expander = new Playlist.Builder(playlist.id, playlist.name);
						if (this.expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.Builder builder = this.expander;
							builder.author = playlist.author;
							builder.artwork = playlist.artwork;
							builder.genre = playlist.genre;
							builder.language = playlist.language;
							expanded =
								builder.withTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
					// A cancel during building wins over a built result, which is then discarded.
					if (this.expander != null &&
						this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null)
						{
							Intent expandedIntent =
								new Intent().setAction(BROADCAST_PLAYLIST_EXPANDED)
									.addCategory("android.intent.category.DEFAULT");
							PlaylistManager.sharedPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, saveFilename);
						}
					}
					else if (!this.cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (PlaylistManager.ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(PlaylistManager.sharedPlaylist, intent.getStringExtra(
						EXTRA_FILENAME));
			}
			else
			{
				// Cancel intents also reach here after onStartCommand has handled them; no further
				// work happens for them.
				PlaylistManager.ACTION_CANCEL.equals(action);
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while an earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null &&
			PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.loader != null)
			{
				this.loader.state = Playlist.FileTask.State.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued like any other.
		return super.onStartCommand(intent, flags, startId);
	}
}
