/*
 * Holds a playlist's metadata and an unmodifiable track list. A Builder gathers tracks from
 * parallel arrays, and build copies them into a new Playlist. A FileTask writes a Playlist to an
 * app-private JSON file with the save time, or reads one back into a Builder that the
 * Playlist(FileTask, Context) constructor turns into a Playlist. Both helpers keep a volatile
 * state that package code can set to CANCELLED from another thread, and their closing steps leave
 * that state in place.
 */
package com.braviren.JaberAlBaqara;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. Built by a Builder, or read from a file by a FileTask.
 */
public class Playlist
{
	public static final class Track
	{
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String file, String title, String description, String trackType)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public final String id;
	public final String name;
	public final String author;
	public final String artwork;
	public final String genre;
	public final String language;
	public final List<Track> tracks;

	private Playlist(Builder builder)
	{
		this.id = builder.id;
		this.name = builder.name;
		this.author = builder.author;
		this.artwork = builder.artwork;
		this.genre = builder.genre;
		this.language = builder.language;
		// Copied, so tracks added to the builder afterwards do not reach this playlist.
		this.tracks = Collections.unmodifiableList(new ArrayList<Track>(builder.tracks));
	}

	/**
	 * The playlist that the task loaded; the context does not change it.
	 */
	Playlist(FileTask task, Context context)
	{
		// Valid only after a successful load: until then loaded is null and this throws
		// NullPointerException.
		this(task.loaded);
	}

	public static class Builder
	{
		enum State
		{
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		/**
		 * Stays PENDING until withTracks sets RUNNING; build then sets FINISHED.
		 */
		volatile State state = State.PENDING;

		final String id;
		final String name;
		String author;
		String artwork;
		String genre;
		String language;
		private final List<Track> tracks = new ArrayList<Track>();

		public Builder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds a track for each index that all four arrays hold.
		 */
		public Builder withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			this.state = State.RUNNING;
			// Uses the shortest array: with 3 files, 2 titles and 3 of each of the rest, 2 tracks
			// are added. Repeated calls append.
			int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, trackTypes.length));
			for (int i = 0; i < count; i++)
			{
				this.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		public Playlist build()
		{
			// A cancelled builder stays CANCELLED, yet it still builds a playlist.
			if (this.state != State.CANCELLED)
			{
				this.state = State.FINISHED;
			}
			return new Playlist(this);
		}

		public void cancel()
		{
			this.state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return this.state == State.CANCELLED;
		}
	}

	/**
	 * Reads or writes a playlist, with the time it was saved, as JSON in the app's file of the given
	 * name.
	 */
	public static class FileTask
	{
		enum State
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		volatile State state = State.PENDING;

		/**
		 * When the loaded playlist was saved, in milliseconds.
		 */
		long timestamp;

		private final Playlist playlist;
		private Builder loaded;

		public FileTask()
		{
			this(null);
		}

		public FileTask(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return this.state == State.CANCELLED;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		void load(Context context, String filename) throws IOException
		{
			this.state = State.RUNNING;
			boolean done = false;
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = context.openFileInput(filename);
				try
				{
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; )
					{
						bytes.write(buffer, 0, n);
					}
				}
				finally
				{
					in.close();
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// timestamp and tracks are required: if either is absent, the JSONException
				// becomes an IOException and the task ends FAILED. The other fields fall back to
				// null.
				this.timestamp = json.getLong("timestamp");
				Builder builder = new Builder(json.optString("id", null), json.optString("name", null));
				builder.author = json.optString("author", null);
				builder.artwork = json.optString("artwork", null);
				builder.genre = json.optString("genre", null);
				builder.language = json.optString("language", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					builder.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
							track.optString("description", null), track.optString("trackType", null)));
				}
				this.loaded = builder;
				// Set only after everything has parsed, so any exception, whether an IOException
				// or a runtime one, leaves done false and the state FAILED.
				done = true;
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				finish(done);
			}
		}

		void save(Context context, String filename) throws IOException
		{
			this.state = State.RUNNING;
			boolean done = false;
			try
			{
				JSONArray tracks = new JSONArray();
				// Needs the playlist given to the constructor; the task built with no argument is
				// for load only.
				for (Track track : this.playlist.tracks)
				{
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));
				}
				// Android's JSONObject.put drops a key whose value is null, and load's optString
				// then yields null again, so null fields survive a round trip.
				JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
						.put("id", this.playlist.id).put("name", this.playlist.name)
						.put("author", this.playlist.author).put("artwork", this.playlist.artwork)
						.put("genre", this.playlist.genre).put("language", this.playlist.language)
						.put("tracks", tracks);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				done = true;
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				finish(done);
			}
		}

		/**
		 * Ends a run that was not cancelled meanwhile.
		 */
		private void finish(boolean done)
		{
			// Changes only a RUNNING state, so a CANCELLED state set meanwhile by another thread
			// stays.
			if (this.state == State.RUNNING)
			{
				this.state = done ? State.FINISHED : State.FAILED;
			}
		}
	}
}
