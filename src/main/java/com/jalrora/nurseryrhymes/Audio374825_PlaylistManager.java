/*
 * Runs playlist work on the service's worker thread: loading a saved playlist file, expanding the
 * loaded playlist with track lists from string-array resources, and saving it. Each request is an
 * intent whose action picks a branch in onHandleIntent, and each outcome is reported by a local
 * broadcast carrying a filename, a playlist id or a status name. The current status is held in a
 * field and also written to shared preferences, so the static checks can read it without a service
 * instance. The loaded or expanded playlist sits in a static field, so expand and save requests
 * depend on an earlier load or a call to setLoadedPlaylist. A cancel request is acted on in
 * onStartCommand while the worker may still be busy.
 */
package com.jalrora.nurseryrhymes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, requests are handled one at a time on a single worker thread, in the order
 * they were queued.
 */
public class Audio374825_PlaylistManager extends IntentService {

	/**
	 * Shared prefix of the broadcast and command action names.
	 */
	public static final String ACTION_PREFIX = "com.jalrora.nurseryrhymes.Audio374825.PlaylistManager.";

	/**
	 * Private preferences file holding the last status under the STATUS_PREF key, stored as the
	 * enum name.
	 */
	private static final String STATUS_PREFS = "com.jalrora.nurseryrhymes.Audio374825.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	// broadcasts
	//
	private static final String PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";

	/**
	 * Sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only receivers in this app's
	 * process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = PREFIX_BROADCAST + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = PREFIX_BROADCAST + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = PREFIX_BROADCAST + "ERROR";

	// actions
	//
	private static final String PREFIX_ACTION = ACTION_PREFIX + "action.";

	/**
	 * Commands queued to onHandleIntent; CANCEL also takes effect earlier, in onStartCommand.
	 */
	public static final String ACTION_LOAD = PREFIX_ACTION + "LOAD";
	public static final String ACTION_EXPAND = PREFIX_ACTION + "EXPAND";
	public static final String ACTION_SAVE = PREFIX_ACTION + "SAVE";
	public static final String ACTION_CANCEL = PREFIX_ACTION + "CANCEL";

	// extras
	//
	private static final String PREFIX_EXTRA = "com.jalrora.nurseryrhymes.PlaylistManager.extra.";
	/**
	 * Extra keys use their own prefix, separate from ACTION_PREFIX.
	 */
	public static final String EXTRA_PLAYLIST_ID = PREFIX_EXTRA + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = PREFIX_EXTRA + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = PREFIX_EXTRA + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = PREFIX_EXTRA + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PREFIX_EXTRA + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not an empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = PREFIX_EXTRA + "STATUS";

	// status
	//
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile;
	 * nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load, save or expand so that cancel and onDestroy can reach the job in
	 * progress from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Set in onCreate; every result and error broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives a service instance; replaced after each successful load or expand and
	 * read by expand and save.
	 */
	private static Playlist loadedPlaylist;

	// =========================== overrides ===========================

	// Constructor: IntentService
	public Audio374825_PlaylistManager() {
		super("Audio374825_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs after stopSelf, for example after a cancel, and marks an unfinished loader or builder
	 * as cancelled.
	 */
	@Override
	public void onDestroy() {
		// tell any incomplete loader to stop
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// ditto builder
		if (builder != null && 
				(builder.isAdding() || builder.isBuilding())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent2) {
		// IntentService can pass a null intent here, so there is nothing to do.
		if (intent2 == null) {
			return;
		}

		String action = intent2.getAction();
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			String playlistFilename = intent2.getStringExtra(EXTRA_FILENAME);
			// The default is one day; zero turns the age check off.
			long maxAge = intent2.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
			// A null or empty filename is an error at once; the error broadcast then has no
			// filename extra if it was null.
			if (playlistFilename == null || "".equals(playlistFilename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
			} else {
				// Returns null unless the file was read; the status set inside tells whether it
				// was stale, missing or unreadable.
				Playlist playlist = loadPlaylist(playlistFilename, maxAge);
				// Incompletely loaded and is marked as cancelled?
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(builder != null && builder.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else if (playlist == null) {
					// send not loaded broadcast
					Intent resultBroadcast = new Intent();
					resultBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					resultBroadcast.putExtra(EXTRA_STATUS, status.name());
					resultBroadcast.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(resultBroadcast);
				} else {
					// send broadcast with loaded playlist
					if (playlist != null) {
						Intent resultBroadcast = new Intent();
						resultBroadcast.setAction(ACTION_PLAYLIST_LOADED);
						resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so a receiver calling getLoadedPlaylist sees
						// the new playlist.
						loadedPlaylist = playlist;
						resultBroadcast.putExtra(EXTRA_FILENAME, playlistFilename);
						resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultBroadcast);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// Read once, so the rest of the branch works on one playlist even if the static field
			// changes.
			Playlist srcPlaylist = loadedPlaylist;
			if (srcPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				String sourcePlaylistId = srcPlaylist.id;
				// A missing extra yields resource ID 0.
				int filesResID = intent2.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent2.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResID = intent2.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent2.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent2.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				if (!"".equals(filename)) {
					saveAfterExpanding = intent2.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist playlist = null;
				// A cancel that arrived before expansion started ends the request here without
				// building.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				} else if (srcPlaylist != null) {
					// expand using the track lists from resources
					Resources res = getResources();
					if (res != null) {
						// copy stuff from summary playlist
						builder = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
						if (builder != null) {
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);
							builder.description = srcPlaylist.description;
							builder.author = srcPlaylist.author;
							builder.category = srcPlaylist.category;
							builder.version = srcPlaylist.version;
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Incompletely loaded and is marked as cancelled?
				if (builder != null && builder.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else {
					// The status is EXPANDED before AudioService and the receivers are told.
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent resultBroadcast = new Intent();
						resultBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultBroadcast);
					}
					// save the expanded playlist if requested
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist the static field holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			updateStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent2.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// to cancel we interpret this in onStartCommand(), by calling stopSelf()
		}
	}

	// IntentService requires super.onStartCommand() to be called when overriding it
	@Override
	public int onStartCommand(Intent intent2, int flags, int startId) {
		if (intent2 != null) {
			if (ACTION_CANCEL.equals(intent2.getAction())) {
				// The worker checks this flag between the steps of a load or expand.
				cancelled = true;
				// tell loader to stop
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// tell builder to stop
				if (builder != null) {
					builder.cancel();
				}
				// Stops the service once the queue is done; onDestroy then marks any unfinished
				// loader or builder.
				stopSelf();
			}
		}
		// The cancel intent is queued as well, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent2, flags, startId);
	}

	// =========================== utility ===========================

	static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context_wrapper.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF)) {
				retval = PlaylistStatus.valueOf(prefs.getString(
						STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist used by expand and save without a load request.
	 */
	static void setLoadedPlaylist(Playlist playlist_loaded) {
		loadedPlaylist = playlist_loaded;
	}

	// =========================== Private ===========================

	static Intent createLoadIntent(Context context, String filename) {
		// We don't look if it expired, otherwise we could be downloading for a while
		// before the file is loaded.
		Intent intent = new Intent(
						Audio374825_PlaylistManager.ACTION_LOAD,
						null,	// no URI, anonymous command
						context, Audio374825_PlaylistManager.class);
		// The max age of 0 turns off the age check in loadPlaylist.
		intent.putExtra(
				Audio374825_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(
				Audio374825_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS,
				0L);
		return intent;
	}

	/**
	 * The current time is taken before open, so the age is measured from when the load began.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long ts_now = System.currentTimeMillis();
				loader.open(this, filename);
				// if the loader was cancelled then don't carry on
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with the default one-day max age of 86,400,000 ms, a file
					// stamped 90,000,000 ms ago has that age, exceeds the limit and is marked
					// STALE, so null is returned.
					long file_age = ts_now - loader.timestamp;
					// If maxAge is zero then the file's age is not checked.
					// A negative age, such as a timestamp in the future, indicates
					// something is wrong, such as an incorrect clock setting,
					// so such files are marked as stale.
					if (maxAge > 0 && (file_age < 0 || file_age > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						// The body is read only after open succeeded and the age test passed.
						playlist = loader.load(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					// a file that is not a saved playlist
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException FNF) {
				// A missing file is reported as NOT_FOUND, separate from a read error.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException IO) {
				IO.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename and an IOException all reach the error tail; only
	 * a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Kept in the field so a cancel can reach it; onDestroy leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {		
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent resultBroadcast = new Intent();
					resultBroadcast.setAction(ACTION_PLAYLIST_SAVED);
					resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					resultBroadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultBroadcast);
					return;			// !!! EARLY EXIT !!!
				} catch (IOException IO) {
					IO.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the static checks see the new status as soon as this
	 * returns.
	 */
	private void updateStatus(PlaylistStatus new_status) {
		// update our instance
		status = new_status;
		// persist in SharedPreferences so the static status checks can read it
		SharedPreferences prefs =
				getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, new_status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the status first; filename and id extras
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultBroadcast = new Intent();
		resultBroadcast.setAction(ACTION_ERROR);
		resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		resultBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			resultBroadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(resultBroadcast);
	}

	// =========================== Static utilities ===========================

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read the persisted status, so they report the last value written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context_wrapper) {
		return (readStatus(context_wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context_wrapper) {
		PlaylistStatus status2 = readStatus(context_wrapper);
		return (status2 == PlaylistStatus.LOADING ||
				status2 == PlaylistStatus.EXPANDING);
	}

	/**
	 * True during an expand as well, since an expand can end with a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context_wrapper) {
		PlaylistStatus status2 = readStatus(context_wrapper);
		return (status2 == PlaylistStatus.SAVING ||
				status2 == PlaylistStatus.EXPANDING);
	}

}
