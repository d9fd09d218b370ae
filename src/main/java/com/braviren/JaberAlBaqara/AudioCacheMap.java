/*
 * Keeps one CacheItem per download URI in a size-bounded, insertion-ordered map, and writes the
 * map to an app-private file or reads it back in a fixed binary layout. Setters create an entry on
 * first use and report status changes to statusListener. When an insertion pushes the size past
 * maxSize, the oldest entry is dropped, its downloaded file is deleted and removeListener is told.
 * Most methods lock on the map object, so a listener runs while that lock is held.
 */
package com.braviren.JaberAlBaqara;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one entry per recitation URI, at most maxSize of them. When a new entry pushes
 * out the eldest, the eldest's cached file is deleted.
 */
public class AudioCacheMap {

	public interface RemoveListener {
		void onRemoved(String currentPath, String lastPath, boolean success);
	}

	/**
	 * With a limit of 0, every inserted entry is evicted at once, so lookups on this map return
	 * the empty defaults.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public AudioCacheApi.StatusListener statusListener;
	public RemoveListener removeListener;

	/**
	 * Insertion-ordered: setting a key again keeps its place, so eviction takes the entry added
	 * first, not the least used one.
	 */
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, RemoveListener removeListener) {
		this.removeListener = removeListener;
		items = new LinkedHashMap<String, CacheItem>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Called after each put. With maxSize 2 and keys a and b present, adding c makes
				// the size 3, so a goes.
				if (size() <= maxSize) {
					return false;
				}
				String path = getPath(eldest.getValue());
				File file = new File(path);
				// An entry with no file name maps to an empty path and is dropped with no delete
				// and no callback; the listener hears only of files that existed, together with
				// whether the delete worked.
				if (path.length() > 0 && file.exists()) {
					boolean deleted = file.delete();
					if (AudioCacheMap.this.removeListener != null) {
						AudioCacheMap.this.removeListener.onRemoved(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void setStatus(String key, CacheItem item, CacheItem.Status status) {
		// Fires only on a real change, so setting a new key to READY, the default, notifies no
		// one.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public synchronized void setItem(String key, CacheItem.Status status) {
		setStatus(key, item(key), status);
	}

	public synchronized void setItem(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setItem(String key, int progress, CacheItem.Status status) {
		CacheItem item = item(key);
		item.progress = progress;
		setStatus(key, item, status);
	}

	public synchronized void setMerged(String key, boolean merged) {
		item(key).merged = merged;
	}

	public synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	/**
	 * The name a download is saved under: the last path segment of its URI.
	 */
	public String generateFileName(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		return name != null ? name : "";
	}

	public synchronized String getCacheFileName(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	public synchronized String getCachePath(String key) {
		CacheItem item = items.get(key);
		return item != null ? getPath(item) : "";
	}

	private String getPath(CacheItem item) {
		return item.fileName.length() > 0 ? new File(getCacheDirectory(), item.fileName).getPath() : "";
	}

	/**
	 * On shared storage, so that it needs no Context.
	 */
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "JaberAlBaqara/audio").getPath();
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		// Cached means the entry's file was recorded as downloaded (merged); an entry that is only
		// tracked, a queued one for instance, is not cached.
		return item != null && item.merged;
	}

	public synchronized CacheItem getCacheItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Folds the other map's entries into this one; where both hold a key, the other's entry stays.
	 */
	public synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			// Keys new to this map are appended and may evict entries, deleting their files. For
			// shared keys, this map takes the other map's item object itself, which both maps then
			// hold.
			items.putAll(other.items);
		}
	}

	public synchronized void save(Context context, String filename, CancelSignal signal) throws IOException {
		// A job cancelled before it starts leaves the file untouched; once writing begins, it runs
		// to the end.
		if (signal.isCancelled()) {
			return;
		}
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			// Layout: the entry count, then for each entry its key, status name, progress, file
			// name and merged flag. load reads in this same order, so the two must change
			// together.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
				out.writeUTF(item.fileName);
				out.writeBoolean(item.merged);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Reads the app's file of that name; stops early when the signal is cancelled.
	 * @throws java.io.FileNotFoundException when there is no such file
	 */
	public void load(Context context, String filename, CancelSignal signal) throws IOException {
		// Not synchronized as a whole: each entry is put under the lock on its own, so other
		// threads can see a partly loaded map, and a cancel keeps the entries read so far.
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			for (int count = in.readInt(); count > 0 && !signal.isCancelled(); count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.progress = in.readInt();
				item.fileName = in.readUTF();
				item.merged = in.readBoolean();
				synchronized (this) {
					items.put(key, item);
				}
			}
		} finally {
			in.close();
		}
	}
}
