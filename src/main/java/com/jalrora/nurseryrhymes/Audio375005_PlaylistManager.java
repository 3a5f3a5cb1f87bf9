/*
 * Runs playlist load, expand and save requests, sent as intents, one at a time on a background
 * worker. It keeps the resulting playlist in a static shared slot and reports each outcome through
 * local broadcasts. A load reads a file through a PlaylistLoader and checks its age. An expand
 * builds a new playlist from the shared one plus four string-array resources, and can then save
 * it. A save writes the shared playlist to a named file. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, and a cancel intent sets flags on the main thread
 * that the worker checks.
 */
package com.jalrora.nurseryrhymes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, expand and/or save the current playlist in a background thread, and allow cancellation.
 */
public class Audio375005_PlaylistManager extends IntentService {

	/**
	 * Prefix for the action and broadcast names; it also names the preferences file that holds the
	 * status.
	 */
	private static final String PACKAGE_NAME = "com.jalrora.nurseryrhymes.Audio375005.PlaylistManager";	

	public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";	
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";

	// Extras use a prefix without the audio id
	private static final String EXTRA_NAME = "com.jalrora.nurseryrhymes.PlaylistManager.extra";

	public static final String EXTRA_STATUS = EXTRA_NAME + ".STATUS";
	public static final String EXTRA_FILENAME = EXTRA_NAME + ".FILENAME";
	/**
	 * Each of these holds the resource id of a string array read during an expand; a missing extra
	 * reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_NAME + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_NAME + ".TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAME + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAME + ".DESCRIPTIONS_RES_ID";

	private static final String BROADCAST_NAME = PACKAGE_NAME + ".broadcast";	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_NAME
			+ ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NAME
			+ ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NAME
			+ ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_NAME
			+ ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_NAME
			+ ".ERROR";

	/**
	 * The status is stored under this single key so readStatus can see it from any context in the
	 * app process.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME;
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel intent and never reset on this instance, so later requests handled by the
	 * same instance also see it.
	 */
	private volatile boolean cancelled;

	/**
	 * The loader or builder currently in use, kept so that a cancel or destroy on the main thread
	 * can stop it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives the service instance; load and expand replace it, and expand and save
	 * read it.
	 */
	private static Playlist sharedPlaylist = null;


	/**
	 * A value of 0 or less disables the age check; onHandleIntent supplies a default when the
	 * extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_NAME + ".PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME + ".SAVE_AFTER_EXPANDING";

	public Audio375005_PlaylistManager() {
		super("Audio375005_PlaylistManager");
	}


	/**
	 * Create an intent for making a load request.
	 */
	static Intent createLoadIntent(Context context,
			String filename
			)	{
		// The explicit component makes the intent start this service, and a max age of 0 accepts
		// the file whatever its timestamp.
		Intent loadIntent = new Intent(ACTION_LOAD,
				null, // data
				context,
				Audio375005_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Try to load the current playlist from a file
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before open so that a cancel arriving during open can mark it
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long startMillis = System.currentTimeMillis();
				loader.open(this, filename);

				// If the loader is cancelled or fails after open, null is returned: a cancel is
				// reported by handleLoad, a failure as ERROR_LOADING.
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Age runs from the file's timestamp to the start of this call. For example,
					// with a max of 86,400,000 ms, a file stamped 90,000,000 ms earlier is STALE,
					// and so is a future timestamp (negative age).
					long age = startMillis - loader.timestamp;
					if(maxAgeMillis > 0 
							&& (age < 0 
							|| age > maxAgeMillis
							)
							) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// fresh or old with force
						playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);	
						AudioService.onPlaylistLoaded(playlist);		
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}

	/**
	 * Read the saved playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when nothing has been stored yet; Enum.valueOf throws if the stored name
		// matches no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences stateSettings = null;
		stateSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(stateSettings != null) {
			if(stateSettings.contains(PREFS_STATUS_KEY)) {
				String statusName = stateSettings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			} 
		}
		return status;
	}
	/**
	 * The service still thinks it is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored status, so it reflects the last recorded step even after the service
		// instance is gone.
		return readStatus(context) == PlaylistStatus.EXPANDING
				;
	}

	public static String getActionPrefix() {
		return PACKAGE_NAME + ".";
	}	
	/**
	 * Lets callers install the playlist that a later expand or save will work on.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// Checked before SAVING is recorded, so bad input goes straight to ERROR_SAVING and an
		// error broadcast.
		if(playlist == null
				|| filename == null 
				|| "".equals(filename)
				) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the given playlist; onDestroy does not cancel it while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}


	}


	/**
	 * commit writes synchronously on the calling thread, so preference readers see the new status
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences stateSettings = null;
		stateSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(stateSettings != null) {
			SharedPreferences.Editor editor = stateSettings.edit();
			if(editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from the current status name, so callers set the status before
		// broadcasting.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Get the expanded shared playlist.
	 */
	static Playlist getSharedPlaylist() {
		return Audio375005_PlaylistManager.sharedPlaylist;
	}

	/**
	 * Reads the stored status rather than the field, so it works from any component without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING
				;

	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING
				;

	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	/**
	 * Stop any unfinished loading (but not saving) and expanding.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any other read or write is stopped by setting the
		// loader state to CANCELLED.
		if(status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null
				&& (expander.isAdding() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is busy. The intent
		// still goes to the base class afterwards, and onHandleIntent returns at once for
		// ACTION_CANCEL.
		if(intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}



	/**
	 * Handles load, expand and save requests on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so even a rejected request
				// passes through that state.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if(filename == null 
						|| "".equals(filename)
						) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}					
				handleLoad(filename, maxAgeMillis);
				return;
			}
			if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING); 
				Playlist playlist = getSharedPlaylist();
				String playlistId = null;	
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;	
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename disables saving; a null filename still reads the extra,
				// and savePlaylist then rejects it with ERROR_SAVING.
				if("".equals(filename)) {
					saveAfterExpanding = false;
				} else {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);	
				}
				Playlist expandedPlaylist = handleExpand(playlist,
						filesResId, titlesResId, descriptionsResId, trackTypesResId);
				// A builder cancelled in the middle of a build is reported here as
				// CANCELLED_EXPANDING, with the playlist id.
				if(this.expander != null
						&& expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(expandedPlaylist == null){
					// handleExpand has already reported a cancel
					if(!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}					
				// AudioService is told first, then the expanded playlist replaces the shared one
				// before the broadcast, so receivers calling getSharedPlaylist see it.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if(expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio375005_PlaylistManager.sharedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}			
				
				// is there work to do?
				if(saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);			
				}				
				return;

			} 
			if(ACTION_SAVE.equals(action)) {
				// Saves whatever the shared playlist currently is; a null one leads to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getSharedPlaylist();
				String filename = intent.getStringExtra(Audio375005_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
			if(ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}


	/**
	 * Try to load the current playlist from a file
	 * and broadcast the result.
	 */
	private void handleLoad(String filename, long maxAgeMillis) {
		// A cancel flag on the service, loader or builder overrides the load result, and is
		// reported as CANCELLED_LOADING.
		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		if(!cancelled
				&& (loader == null
				|| !loader.isCancelled()
				)
				&& (expander == null
				|| !expander.isCancelled()
				)
				) {
			if(playlist != null) {
				if(playlist != null) {
					// prepare notification that the data has loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the shared one before the broadcast, so an
					// expand handled next can build on it.
					Audio375005_PlaylistManager.sharedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}					
			} else {
				// prepare notification that the data has not loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why no playlist was produced: NOT_FOUND, STALE,
				// or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Fill out the playlist from the given string array resources
	 */
	private Playlist handleExpand(Playlist playlist,
			int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		// Returns null for a null input or after a cancel; the builder is kept in the field so a
		// cancel can stop it during addTracks or build.
		Playlist newPlaylist = null;
		if(playlist == null) {
			return null;
		}
		if(cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return null;
		} else {
			if(playlist != null) {
				Resources res = getResources();
				if(res != null) {
					expander = new Playlist.PlaylistBuilder(
							playlist.id, 
							playlist.title
							);
					if(expander != null) {
						String files[] = res.getStringArray(filesResId);	
						String titles[] = res.getStringArray(titlesResId);
						String descriptions[] = res.getStringArray(descriptionsResId);
						String trackTypes[] = res.getStringArray(trackTypesResId);						
						expander.author = playlist.author;
						expander.publisher = playlist.publisher;
						expander.description = playlist.description;
						expander.copyright = playlist.copyright;
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

		}
		return newPlaylist;
	}
}
