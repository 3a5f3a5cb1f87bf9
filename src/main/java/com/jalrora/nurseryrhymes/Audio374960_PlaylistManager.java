/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in shared preferences, so static helpers such as isBusyLoading can check
 * progress from any context. A load opens the file, compares its timestamp with a maximum age and
 * reads the playlist only when it is young enough. An expand rebuilds the loaded playlist with
 * tracks from string-array resources and can then save it. The loaded playlist sits in a static
 * field shared with the rest of the process, and a cancel request flags the running loader and
 * expander from the main thread.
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

public class Audio374960_PlaylistManager extends IntentService {

  /**
   * Intent actions that onHandleIntent dispatches on; CANCEL is also acted on in onStartCommand
   * before it is queued.
   */
  public static final String ACTION_LOAD = "com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.action.CANCEL";

  /**
   * Extra keys. The four RES_ID extras carry string-array resource ids for an expand, and
   * MAX_AGE_MILLISECS carries a long.
   */
  public static final String EXTRA_STATUS = "com.jalrora.nurseryrhymes.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILENAME = "com.jalrora.nurseryrhymes.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.jalrora.nurseryrhymes.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalrora.nurseryrhymes.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalrora.nurseryrhymes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.jalrora.nurseryrhymes.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_FILES_RES_ID = "com.jalrora.nurseryrhymes.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalrora.nurseryrhymes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalrora.nurseryrhymes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Every action and broadcast name in this class begins with this prefix. The extra keys use a
   * different prefix.
   */
  public static final String ACTION_PREFIX = "com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.broadcast.ERROR";

  /**
   * The preferences file and key under which setStatus stores the status enum's name() and
   * readStatus reads it back.
   */
  public static final String PREFS_NAME = "com.jalrora.nurseryrhymes.Audio374960.PlaylistManager";
  public static final String PREF_STATUS = "STATUS";

  /**
   * Volatile because onDestroy reads it on the main thread while the worker thread updates it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives this service instance and loaded() returns it to other
   * callers in the process.
   */
  private static Playlist loadedPlaylist;
  /**
   * The current loader and expander are kept in fields so that onStartCommand and onDestroy,
   * running on the main thread, can cancel work in progress on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by a CANCEL intent in onStartCommand. It is checked after a load and before an
   * expand.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * A constructor is required, and must call the super <code>IntentService(String)</code>
   * constructor with a name for the worker thread.
   */
  public Audio374960_PlaylistManager() {
    super("Audio374960_PlaylistManager");
  }

  /**
   * Sets the max age to 0, which loadPlaylist treats as any age. An intent without that extra gets
   * the one-day default in onHandleIntent instead.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio374960_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /**
   * Returns the playlist only when the file opened, was young enough and was read. Otherwise it
   * returns null, and every null path except a cancelled open leaves a status (ERROR_LOADING,
   * STALE or NOT_FOUND) that the caller puts into its broadcast.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long startTime = System.currentTimeMillis();
        loader.open(this, filename);
        
        // A cancelled open sets no status here, and the caller reports it as CANCELLED_LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        
        final long lastModifiedTime = loader.timestamp;
        // For example, a file last modified two hours before startTime gives an age of 7,200,000
        // ms, which passes a one-day limit of 86,400,000 ms. A timestamp later than startTime
        // gives a negative age and is treated as STALE unless the limit is non-positive.
        final long age = startTime - lastModifiedTime;
        // a non-positive maximum age accepts a playlist of any age
        if (maxAgeMilliseconds <= 0L || age >= 0L && age <= maxAgeMilliseconds) {
          playlist = loader.load(this);
          setStatus(PlaylistStatus.FRESH);
          // The status is FRESH before AudioService is told about the new playlist.
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
          playlist = null;
        }
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
        playlist = null;
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        playlist = null;
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. A stored name is turned back into the enum
   * with valueOf, so it must match an existing constant.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(PREF_STATUS)) {
        final String name = settings.getString(PREF_STATUS, status.name());
        status = PlaylistStatus.valueOf(name);
      }
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setLoadedPlaylist(final Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * Requires a non-null playlist and a non-empty filename. Success sets SAVED and broadcasts the
   * filename; a bad argument or an IOException falls through to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (!(playlist == null || filename == null || "".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // A new loader wrapping the playlist replaces the field, so a cancel or onDestroy during the
      // write reaches this save.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
        } catch (final IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so a readStatus from another component right after this call
   * already sees the new value.
   */
  private void setStatus(final PlaylistStatus statusUpdate) {
    status = statusUpdate;
    final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor prefsEdit = settings.edit();
      if (prefsEdit != null) {
        prefsEdit.putString(PREF_STATUS, statusUpdate.name());
        prefsEdit.commit();
      }
    }
    
  }

  /**
   * Puts the current status field into the broadcast, which is why every caller sets the status
   * first. Null ids are left out of the intent.
   */
  private void broadcastError(final String forFilename, final String forPlaylistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (forFilename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, forFilename);
    }
    if (forPlaylistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, forPlaylistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist loaded() {
    return loadedPlaylist;
  }

  /**
   * These checks read the stored status rather than the field, so they work without a service
   * instance.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as busy both here and in isBusySaving, because an expand may finish with a
   * save.
   */
  static boolean isBusyLoading(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isBusySaving(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, since every handler path sends through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is not marked cancelled while the status is SAVING, so a save in progress is left
    // to finish. Reads, and writes under any other status, are cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isAdding() || expander.isBuilding())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86,400,000 ms is 24 hours. It applies only when the intent has no max-age extra.
        final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        Playlist playlist = null;
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        } else {
          playlist = loadPlaylist(filename, maxAgeMilliseconds);
        }

        // Any of three cancellation signals turns the outcome into CANCELLED_LOADING: the service
        // flag, a cancelled loader, or a cancelled expander left from an earlier expand.
        if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
          if (playlist != null) {
            if (playlist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast goes out, so receivers that call loaded() get this
              // playlist.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
          } else {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Here the status is normally STALE, NOT_FOUND or ERROR_LOADING, as set inside
            // loadPlaylist.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // An expand needs a playlist already held by loaded(); without one it fails at once with
        // ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist previousPlaylist = loaded();
        if (previousPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String previousPlaylistId = previousPlaylist.id;
        
        Playlist playlist = null;
        // A missing resource-id extra defaults to 0.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off whatever the extra says. A null filename goes on to
        // savePlaylist, which then reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, previousPlaylist.id);
          return;
        } else if (previousPlaylist != null) {
          final Resources resources = getResources();
          if (resources != null) {
            // The builder copies the previous playlist's id, title, description, cover art, author
            // and created time, so only the track list differs in the result.
            expander = new Playlist.PlaylistBuilder(previousPlaylist.id, previousPlaylist.title);
            if (expander != null) {
              final String[] fileNames = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
              expander.description = previousPlaylist.description;
              expander.coverArt = previousPlaylist.coverArt;
              expander.author = previousPlaylist.author;
              expander.createdTime = previousPlaylist.createdTime;
              playlist = expander.addTracks(fileNames, titles, descriptions, trackTypeNames).build();
            }
          }
        }

        // The cancelled check comes first, so a cancelled build reports CANCELLED_EXPANDING even
        // if it returned a playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, previousPlaylistId);
          return;
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is notified before the broadcast, and the optional save runs last, after
          // receivers have heard of the expansion.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
          return;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, previousPlaylistId);
          return;
        }
      } else if (ACTION_SAVE.equals(action)) {
        // SAVING is stored here before the argument checks, which savePlaylist repeats when its
        // arguments are valid.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = loaded();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
        return;
      } else if (ACTION_CANCEL.equals(action)) {
        return;
      }
    }
    return;
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which cancels again any loader or expander still running.
        stopSelf();
      }
    }

    // The super call queues every intent, CANCEL included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
