/*
 * Holds a playlist's tracks, metadata, cursor and modes, and works out which row plays next. next
 * and previous walk a play-order array: rows in order when SEQUENTIAL, or a shuffled array built
 * lazily and rebuilt when the row count changes. PlaylistBuilder assembles lists from string-array
 * resources, and PlaylistLoader stores them as JSON in private files; both expose volatile flags
 * so another thread can watch or cancel them. playbackState is written by the audio service, so
 * screen and service share one object.
 */
package com.jalrora.nurseryrhymes;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a cursor (the current index), a shuffle mode and a repeat mode.
 * Rows always keep their order; shuffling only changes the separate play order that next() and
 * previous() follow.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistType { AUTOMATIC }

	/** Why the cursor moves: MANUAL for the user's next button, COMPLETED at the end of a track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * Created on the first shuffle by ensureInitialized and shared by all lists.
	 */
	private static Random random;

	/** The screen's class name; lists with equal ids are copies of one list. */
	public String id;
	public String title;
	/** Saved-list key such as "Audio374825/playlist_843011_679314_374825". */
	public String key;
	/** Asset folder that asset uris are relative to: the simple class name from the id. */
	public String folder;
	public PlaylistType type;
	public String description;
	public String author;
	public String category;
	public String version;
	public String coverArt;
	public long createdTime;
	public String publisher;
	public String copyright;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Copied from the service, so rows can show playing or paused. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * Read by the service and by background tasks, hence volatile; -1 means no track is current.
	 */
	private volatile int currentIndex = -1;
	/** Row indexes in shuffled play order; made on demand in SHUFFLE mode. */
	private int[] order;

	/**
	 * Keeps the list as given rather than a copy; the builder and the loader pass fresh lists.
	 */
	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	// =========================== statics ===========================

	/** Makes the shared random source used by shuffle. Cheap, and safe to call again. */
	static synchronized void ensureInitialized() {
		// Synchronized, so concurrent first calls still create only one Random.
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True when a track is a REMOTE file: such a list is expanded and saved by the screen's
	 * playlist manager. Lists of assets and live streams are built straight from the arrays.
	 */
	static boolean hasExpandableTracks(Context context, int trackTypesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesRes);
		String[] files = res.getStringArray(filesRes);
		// Only rows present in both arrays are checked; an unknown type name makes valueOf throw
		// IllegalArgumentException.
		for (int i = 0; i < types.length && i < files.length; ++i) {
			if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.REMOTE) {
				return true;
			}
		}
		return false;
	}

	/** "com.jalrora.nurseryrhymes.Audio374825" gives "Audio374825"; null gives null. */
	static String folderOf(String id) {
		// An id without a dot is returned whole, since lastIndexOf gives -1.
		return id == null ? null : id.substring(id.lastIndexOf('.') + 1);
	}

	/**
	 * An asset uri's path in the APK: folder "audio" and uri "a.wav" give "audio/a.wav"; a null or
	 * empty folder gives the uri alone.
	 */
	static String assetPath(String folder, String uri) {
		return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
	}

	// =========================== rows and cursor ===========================

	public int size() {
		return items.size();
	}

	/** The item of row index, or null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Moves the cursor without a range check. */
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// -1 never matches, even while no track is current.
		return index >= 0 && index == currentIndex;
	}

	/** Row of this very item object, or -1. */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	/** First row whose uri equals uri, or -1. */
	public int indexOfUri(String uri) {
		// A null uri matches nothing.
		for (int i = 0; uri != null && i < items.size(); ++i) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The cache key of a row, which is its uri; null for an index out of range. */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	// =========================== identity ===========================

	/** Compares ids; false for null or when this list has no id. */
	public boolean hasSameId(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isSameInstance(Playlist other) {
		return this == other;
	}

	/** True when both lists follow one play-order array, as the same instance does. */
	public boolean sharesOrderWith(Playlist other) {
		// Two separate lists that have no order array yet do not count as sharing one.
		return other == this || (other != null && order != null && other.order == order);
	}

	// =========================== play order ===========================

	/** Makes a new random play order. The current track comes first, so the others follow it. */
	public void shuffle() {
		ensureInitialized();
		int n = items.size();
		int[] shuffled = new int[n];
		// Fisher-Yates: each slot from the end swaps with a random slot at or before it, so every
		// order is equally likely.
		for (int i = 0; i < n; ++i) {
			shuffled[i] = i;
		}
		for (int i = n - 1; i > 0; --i) {
			swap(shuffled, i, random.nextInt(i + 1));
		}
		// Rows 0-3 shuffled to [3,0,2,1] with current row 2 give [2,0,3,1]. With no current track
		// positionOf gives -1 and the shuffle is kept as it is.
		int pos = positionOf(shuffled, currentIndex);
		if (pos > 0) {
			swap(shuffled, 0, pos);
		}
		order = shuffled;
	}

	/**
	 * Moves the cursor to the next track of the play order and returns its row. ONE_TRACK holds
	 * the current track unless the reason is MANUAL; ALL_TRACKS and ONE_TRACK wrap at the end; OFF
	 * returns -1 at the end and leaves the cursor in place. An empty list also gives -1.
	 */
	public int next(AdvanceReason reason) {
		int n = items.size();
		if (n == 0) {
			return -1;
		}
		// ONE_TRACK holds only for COMPLETED and only while a track is current.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int[] play = playOrder();
		// With no current track positionOf gives -1, so the first row of the play order is chosen.
		int pos = positionOf(play, currentIndex) + 1;
		// Four rows in order with row 3 current give pos 4: OFF returns -1, and the other modes
		// wrap to the first row of the play order.
		if (pos >= n) {
			if (repeatMode == RepeatMode.OFF) {
				return -1;
			}
			pos = 0;
		}
		currentIndex = play[pos];
		return currentIndex;
	}

	/**
	 * Moves the cursor to the previous track of the play order and returns its row. At the start
	 * it wraps to the last track unless repeat is OFF; then, or with no current track, it returns
	 * -1 and leaves the cursor in place.
	 */
	public int previous() {
		int n = items.size();
		// Without a current track there is no place to step back from.
		if (n == 0 || !isValidIndex(currentIndex)) {
			return -1;
		}
		int[] play = playOrder();
		int pos = positionOf(play, currentIndex) - 1;
		// At slot 0 of [2,0,3,1], OFF returns -1 and the other modes move to row 1.
		if (pos < 0) {
			if (repeatMode == RepeatMode.OFF) {
				return -1;
			}
			pos = n - 1;
		}
		currentIndex = play[pos];
		return currentIndex;
	}

	/** Row indexes in the order they play: shuffled in SHUFFLE mode, else the rows' order. */
	private int[] playOrder() {
		int n = items.size();
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// Rebuilt when missing or when rows were added or removed; the rebuild puts the
			// current row first again.
			if (order == null || order.length != n) {
				shuffle();
			}
			return order;
		}
		// A fresh array on every call; nothing is cached in SEQUENTIAL mode.
		int[] rows = new int[n];
		for (int i = 0; i < n; ++i) {
			rows[i] = i;
		}
		return rows;
	}

	private static int positionOf(int[] play, int row) {
		for (int i = 0; i < play.length; ++i) {
			if (play[i] == row) {
				return i;
			}
		}
		return -1;
	}

	private static void swap(int[] a, int i, int j) {
		int t = a[i];
		a[i] = a[j];
		a[j] = t;
	}

	// =========================== builder ===========================

	/**
	 * Builds a playlist from parallel string arrays (files, titles, descriptions, track types). The
	 * folder of the result comes from the id. cancel() may be called from another thread.
	 */
	public static class PlaylistBuilder {
		public String key;
		public String id;
		public String title;
		public PlaylistType type;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String author;
		public String category;
		public String version;
		public String coverArt;
		public long createdTime;
		public String publisher;
		public String copyright;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean cancelled;
		private volatile boolean adding;
		private volatile boolean building;

		/** The title is the app's label. */
		public PlaylistBuilder(Context context) {
			// The id stays null here, so build gives a null folder unless id is set first.
			title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
			createdTime = System.currentTimeMillis();
		}

		/**
		 * This constructor leaves createdTime at 0.
		 */
		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds the tracks of four index-aligned string-array resources; returns this builder. */
		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int trackTypesRes) {
			// All four ids must name string arrays; entries beyond the files array are ignored.
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
		}

		/**
		 * One track per file. A missing title or description is null, a missing type is ASSET.
		 * Stops early when cancelled.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			adding = true;
			try {
				// A cancel stops before the next track; tracks already added stay, and build still
				// uses them.
				for (int i = 0; i < files.length && !cancelled; ++i) {
					String type = at(trackTypes, i);
					// An unknown type name makes valueOf throw and ends the loop.
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
							type != null ? AudioItem.TrackType.valueOf(type) : AudioItem.TrackType.ASSET));
				}
			} finally {
				adding = false;
			}
			return this;
		}

		public Playlist build() {
			building = true;
			try {
				// The rows are copied, so later addTracks calls do not change a list already
				// built.
				Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
				playlist.id = id;
				playlist.title = title;
				playlist.key = key;
				// The folder always comes from the id; a folder set elsewhere is not used.
				playlist.folder = folderOf(id);
				playlist.type = type;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.description = description;
				playlist.author = author;
				playlist.category = category;
				playlist.version = version;
				playlist.coverArt = coverArt;
				playlist.createdTime = createdTime;
				playlist.publisher = publisher;
				playlist.copyright = copyright;
				return playlist;
			} finally {
				building = false;
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isAdding() {
			return adding;
		}

		public boolean isBuilding() {
			return building;
		}

		private static String at(String[] array, int i) {
			// A null or shorter array gives null for that column.
			return array != null && i < array.length ? array[i] : null;
		}
	}

	// =========================== loader ===========================

	/**
	 * Reads and writes a playlist as a JSON file in the app's private files dir. The file holds
	 * the save time, which open() makes available as timestamp before load(). Another thread may
	 * set state to CANCELLED; a cancelled read gives no playlist. A write is never cut off.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Needs state to be a volatile field named exactly "state"; renaming it makes creating the
		 * updater fail when the class loads.
		 */
		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

		/** Only the loader's own compareAndSet moves it on, so a CANCELLED set from outside stays. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** Save time of the file, epoch ms: set by open() and by save(). */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		/** For open() and load(). */
		public PlaylistLoader() {
			this(null);
		}

		/** For save(). */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its save time. Throws FileNotFoundException when the file is absent.
		 * A file that is not a saved playlist fails without an exception (see hasFailed).
		 */
		public void open(Context context, String filename) throws IOException {
			// Runs once per loader: a second open, or one after a cancel, returns without reading.
			if (!STATE.compareAndSet(this, LoaderState.IDLE, LoaderState.READING)) {
				return;
			}
			try {
				InputStream in = context.openFileInput(filename);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) != -1) {
						// A cancel leaves json null and state CANCELLED, so load then returns
						// null.
						if (isCancelled()) {
							return;
						}
						bytes.write(buffer, 0, n);
					}
					json = new JSONObject(bytes.toString("UTF-8"));
					// A file without a timestamp key fails here like any JSON that is not a saved
					// playlist.
					timestamp = json.getLong("timestamp");
				} finally {
					in.close();
				}
			} catch (JSONException e) {
				json = null;
				// The state moves only if it is still READING, so a cancel set meanwhile stays.
				STATE.compareAndSet(this, LoaderState.READING, LoaderState.FAILED);
			} catch (IOException e) {
				STATE.compareAndSet(this, LoaderState.READING, LoaderState.FAILED);
				// File errors, a missing file included, are rethrown after marking FAILED.
				throw e;
			}
		}

		/** The playlist read by open(), or null when cancelled or the open failed. */
		public Playlist load(Context context) throws IOException {
			// With no json, a cancelled or failed open gives null, and load before open throws.
			if (json == null) {
				if (isCancelled() || hasFailed()) {
					return null;
				}
				throw new IOException("open() has not read a playlist");
			}
			try {
				Playlist loaded = fromJson(json);
				// The list is returned only if the loader is still READING, so a cancel during
				// parsing gives null even when fromJson finished.
				return STATE.compareAndSet(this, LoaderState.READING, LoaderState.DONE) ? loaded : null;
			} catch (JSONException | IllegalArgumentException e) {
				STATE.compareAndSet(this, LoaderState.READING, LoaderState.FAILED);
				throw new IOException(e);
			}
		}

		/** Writes the playlist with the current time as its save time. */
		public void save(Context context, String filename) throws IOException {
			// A loader that is not IDLE, even CANCELLED, still writes, but its state is then left
			// as it was.
			STATE.compareAndSet(this, LoaderState.IDLE, LoaderState.WRITING);
			try {
				if (playlist == null) {
					throw new IOException("no playlist to save");
				}
				// The same time goes into the file and into timestamp, so open() later reads back
				// this value.
				timestamp = System.currentTimeMillis();
				byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				// DONE only if the state is still WRITING.
				STATE.compareAndSet(this, LoaderState.WRITING, LoaderState.DONE);
			} catch (JSONException e) {
				STATE.compareAndSet(this, LoaderState.WRITING, LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				STATE.compareAndSet(this, LoaderState.WRITING, LoaderState.FAILED);
				throw e;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isReading() {
			return state == LoaderState.READING;
		}

		public boolean isWriting() {
			return state == LoaderState.WRITING;
		}

		private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
			JSONObject o = new JSONObject();
			o.put("timestamp", timestamp);
			// A null value leaves the key out, and fromJson's optString with a null default reads
			// it back as null.
			o.put("id", p.id);
			o.put("title", p.title);
			o.put("key", p.key);
			o.put("folder", p.folder);
			o.put("type", p.type != null ? p.type.name() : null);
			o.put("description", p.description);
			o.put("author", p.author);
			o.put("category", p.category);
			o.put("version", p.version);
			o.put("coverArt", p.coverArt);
			o.put("createdTime", p.createdTime);
			o.put("publisher", p.publisher);
			o.put("copyright", p.copyright);
			o.put("shuffleMode", p.shuffleMode.name());
			o.put("repeatMode", p.repeatMode.name());
			// The shuffled order itself is not written, so a loaded SHUFFLE list builds a new
			// order on first use.
			o.put("currentIndex", p.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject t = new JSONObject();
				t.put("uri", item.uri);
				t.put("title", item.title);
				t.put("description", item.description);
				t.put("artist", item.artist);
				t.put("album", item.album);
				t.put("year", item.year);
				t.put("trackType", item.trackType.name());
				tracks.put(t);
			}
			o.put("tracks", tracks);
			return o;
		}

		/** Null when cancelled part way. */
		private Playlist fromJson(JSONObject o) throws JSONException {
			JSONArray tracks = o.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); ++i) {
				// Checked before each track, so a cancel ends parsing early with null.
				if (isCancelled()) {
					return null;
				}
				JSONObject t = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
						t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("trackType")));
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				items.add(item);
			}
			Playlist p = new Playlist(items);
			p.id = o.optString("id", null);
			p.title = o.optString("title", null);
			p.key = o.optString("key", null);
			p.folder = o.optString("folder", null);
			String type = o.optString("type", null);
			p.type = type != null ? PlaylistType.valueOf(type) : null;
			p.description = o.optString("description", null);
			p.author = o.optString("author", null);
			p.category = o.optString("category", null);
			p.version = o.optString("version", null);
			p.coverArt = o.optString("coverArt", null);
			// createdTime falls back to 0 when missing.
			p.createdTime = o.optLong("createdTime");
			p.publisher = o.optString("publisher", null);
			p.copyright = o.optString("copyright", null);
			p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			// Not range-checked; a saved row beyond the list simply gives no current item from
			// getItem.
			p.currentIndex = o.optInt("currentIndex", -1);
			return p;
		}
	}
}
