/*
 * Runs a screen that lists audio tracks, drives playback through a bound AudioService and manages
 * per-track downloads through a bound AudioCacheService. The playlist is either built straight
 * from resource arrays or requested from the Audio374825_PlaylistManager service. That service
 * hands the list over through its static setLoadedPlaylist/getLoadedPlaylist pair and reports back
 * with local broadcasts that PlaylistManagerReceiver handles. Playback changes come back as
 * broadcasts to AudioServiceReceiver, and while a track plays a runnable advances the seek bar
 * once a second. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so every callback that touches audioService or audioCacheService
 * must accept them being null. Shuffle and repeat modes are stored in shared preferences and
 * copied onto both the activity's playlist and the service's playlist.
 */
package com.jalrora.nurseryrhymes;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the control buttons, row clicks from PlaylistAdapter and context-menu creation
 * for rows, all through the methods below.
 */
public class Audio374825 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Codes 1 to 3 serve as runtime-permission request codes and as the pending action kept in
     * pendingRequestCode, so requestStorageAndSave and onRequestPermissionsResult map them to the
     * same RingtoneManager types; code 50 marks the return from the system write-settings screen
     * in onActivityResult.
     */
    private static final int REQ_CODE_RINGTONE = 1;
    private static final int REQ_CODE_NOTIFICATION = 2;
    private static final int REQ_CODE_ALARM = 3;
    private static final int REQ_CODE_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs, created in onCreateDialog and refilled in onPrepareDialog each
     * time showDialog is called.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * Maximum age in milliseconds passed to the playlist manager's load request: 86,400,000 ms is
     * 24 hours. onCreate passes 0 instead when a track-info dialog or lookup was active before the
     * activity was recreated.
     */
    private static final long EXPIRY_TIME = 86400000L;
    /**
     * Bundle key under which onSaveInstanceState stores pendingItem, so an interrupted info lookup
     * restarts after recreation.
     */
    private static final String KEY_PENDING_ITEM = "GettingTrackInfo";

    /**
     * Static, so every instance of this activity shares it; isParentReachable queries it.
     */
    private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it, and it survives recreation in the bundle.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist has
     * expandable tracks.
     */
    private boolean needRefresh;
    /**
     * Set when Playlist.hasExpandableTracks reports tracks that the manager must expand; it
     * switches on saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts as soon as both the playlist and the bound service are
     * available; it is cleared once it has been acted on.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Refresh item kept from the last menu inflation, so the progress view can be swapped in and
     * out; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    // Playlist
    private Playlist playlist;
    // UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Flipped by the blinker on each tick to make the elapsed time flash while paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Posts dialog work from the info-lookup callbacks to the thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Reused by showToast so a new message replaces the shown text instead of queueing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Mirrors the text last given to the title view, even when the view was missing; it is saved
     * across recreation and compared with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Every per-row feature flag below starts from this shared default.
     */
    private static boolean defaultEnabled = true;
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareMenuVisible = defaultEnabled;
    private int toolbarColor;
    /**
     * Resource id of the app's default text, looked up in onCreate while it is still -1 and used
     * as the share fallback.
     */
    int appTitleId = -1;
    /**
     * Tint for the play, pause, navigation and time views; the starting value stays only until
     * applyThemeColors replaces it from the theme or the toolbar swatch.
     */
    private int normalColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators, derived in applyThemeColors as the theme's
     * accent with normalColor as fallback.
     */
    private int activeColor = -536870913;
    /**
     * Screen rotation captured in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;
    // Receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The running cache reconciliation, kept so a new sync or onStop can cancel it.
     */
    private PlaylistCacheTask cacheTask;
    // Track info
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the info dialog. fillTrackInfo sets them,
     * onPrepareDialog shows them, and they are saved in the bundle so the dialog can be rebuilt
     * after recreation without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to start; onPrepareDialog reads it when the
     * progress dialog opens, and showTrackInfo or a cancel clears it.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so a cancel from the progress dialog, cancelGetTrackInfo or
     * onDestroy can stop it.
     */
    TrackInfoTask currentTask;
    /**
     * URI compared by differsFromLastBad; a live item whose URI equals it skips the remote lookup
     * and shows empty stream info. It is volatile so a write from another thread is seen here, and
     * it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    // Audio service
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound is set when the connection arrives, and serviceBinding as soon as bindService
     * is called, so onStart does not bind twice while a connection is pending; onStop unbinds if
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService binding started in onStart or playTrackAt, then reconciles the
     * service's playlist with the one on screen.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes out of the binder's reference, so every later use below checks
            // audioService for null first.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshing before the playlist reconciliation shows the service's current track at
            // once; the indicators are refreshed at the end.
            refreshPlayerUi();
            // A paused track of this playlist makes the elapsed time blink, just as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist from the start, with the
                // resume position reset and auto-resume off, so nothing plays until asked.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // With the same id, the service's instance replaces the local one and the
                    // adapter is pointed at it, so rows show the service's current index and
                    // state; a playlist with another id is left as it is.
                    if (playlist.hasSameId(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // An AutoPlayTrack index from the launch intent wins over autoPlayPending; each is
                // cleared after use so the track starts once, not on every reconnection.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    // Cache manager
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceHolder serviceHolder;
    /**
     * Receives the AudioCacheService binding from onStart. The service loads its current cache
     * file, merges this activity's own cache file into it, then the sync reconciles the list's
     * cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio374825_cache.dat");
            // startCacheSync needs both audioCacheService and playlist, so whichever of the cache
            // connection and the playlist load comes second starts the sync.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceHolder = null;
        }
    };
    /**
     * Each tick of the timer flips the elapsed-time view between visible and invisible; resetBlink
     * stops it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Keeps the seek bar and elapsed time moving while a track plays. It posts itself again 1000
     * ms later only while the service reports playing, so a pause or stop ends the loop on the
     * next tick. A position of -1 means the service has none, and the text shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int secs = audioService.getCurrentPosition();
            if (secs != -1) {
                seekBar.setProgress(secs);
                setCurrentTimeText(TimeFormat.format(secs));
            } else {
                seekBar.setProgress(secs);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);    // Every second
            }
        }
    };
    /**
     * The permission flow spans dialogs, the settings screen and permission callbacks, so the
     * requested action and the track index wait here; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; cleared once it
     * has been started or skipped.
     */
    private int autoPlayTrack = -1;
    /**
     * Looked up in onCreate and used later without null checks, so the layout must contain
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Builds the share text from a track's title, then a parenthesised list of the non-empty
     * artist, album and year, then the URI when hasWebUri is true. For example, title "Baa",
     * artist "Ann", album "Hits" and no year give "Baa (Ann, Hits)", which is then wrapped in the
     * listening_to string. With no title the URI alone is used, and with neither the empty string
     * comes back unwrapped.
     */
    private String getListeningText(AudioItem item) {
        String listening = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            boolean artist = false;
            boolean album = false;
            boolean year = false;
            listening = item.title;
            String artistString = item.artist;
            if (artistString != null && artistString.length() > 0) {
                artist = true;
            }
            String albumString = item.album;
            if (albumString != null && albumString.length() > 0) {
                album = true;
            }
            String yearString = item.year;
            if (yearString != null && yearString.length() > 0) {
                year = true;
            }
            // The parentheses appear only when at least one of artist, album and year is
            // non-empty, and the first present field opens them without a leading comma.
            if (artist || album || year) {
                listening += " (";
                if (artist) {
                    listening += artistString;
                    if (album) {
                        listening += ", " + albumString;
                    }
                    if (year) {
                        listening += ", " + yearString;
                    }
                } else if (album) {
                    listening += albumString;
                    if (year) {
                        listening += ", " + yearString;
                    }
                } else if (year) {
                    listening += yearString;
                }
                listening += ")";
            }
            if (item.hasWebUri()) {
                if (listening.length() > 0) {
                    listening += " ";
                }
                listening += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            listening = item.uri;
        }
        // With neither title nor URI the text is empty, so callers fall back to the app's name.
        return listening.length() > 0 ? getString(R.string.listening_to, listening) : listening;
    }

    /**
     * Lowercases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getEventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Final step before setting a track as a system sound: it needs WRITE_EXTERNAL_STORAGE. The
     * code and index are stored first because a permission request ends in
     * onRequestPermissionsResult, which reads pendingTrackIndex. If the permission is already
     * granted, setTrackAsSound runs at once and the pending values are cleared.
     */
    private void requestStorageAndSave(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, a confirm dialog shows it first; OK makes
            // the request with the stored code, while Cancel, Back or a tap outside clears the
            // pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio374825.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Without an explanation the request goes straight out; the result arrives in
            // onRequestPermissionsResult under the same code.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps the request code to the RingtoneManager type; an unknown code does nothing and only
        // clears the pending values.
        switch (requestCode) {
            case REQ_CODE_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQ_CODE_NOTIFICATION:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_CODE_ALARM:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second one makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.jalrora.nurseryrhymes.Audio374825.PlaylistManager.action.LOAD", null, this,
                Audio374825_PlaylistManager.class);
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.FILENAME", "Audio374825_playlist.json");
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns a track and optional stream statistics into the dialog fields. With real stream info
     * the title becomes the track title, two line breaks and the current song, so "Radio" playing
     * "Tune" gives "Radio", a blank line, "Tune"; the statistics text lists online status, current
     * and unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year
     * are always blanked here, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastInfo;
        // StreamInfo.empty() is compared by reference, so only that exact object counts as no
        // stream info; a null streamInfo takes the same branch.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners),
                            Integer.valueOf(streamInfo.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes or fails. The task and pending item are cleared at once, so
     * onSaveInstanceState no longer saves them and a restart does not repeat the lookup. The
     * dialog work is posted to the handler so it runs on the activity's thread: the progress
     * dialog is discarded, the fields are filled, the scroll position is reset, the media buttons
     * are hidden and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    hideMediaButtons();
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Stops the running track-info lookup, if any, and forgets it and the pending item.
     */
    void cancelGetTrackInfo() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
    }

    /**
     * Shows the screen's track art at the top of the info dialog. The art is a placeholder, which
     * the layout also shows, so a dialog made later has it too.
     */
    void loadTrackArt() {
        // trackInfoView exists only after onCreateDialog has built the info dialog; before that
        // there is nothing to update.
        if (trackInfoView != null) {
            ImageView art = (ImageView) trackInfoView.findViewById(R.id.track_art);
            if (art != null) {
                art.setImageResource(R.drawable.track_art);
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in activeColor and SHUFFLE tints it normalColor, so the
     * two states differ only by color; any other mode takes the accent tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlist copies, refreshes the indicator, saves the choice
     * under PLAYLIST_MODE and optionally shows a toast. The local list is reshuffled when shuffle
     * is turned on. The service's copy is reshuffled only when sharesOrderWith reports that it
     * does not already share the local order, or when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this call.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon; the last two end with the normalColor tint applied after the switch. Any
     * other mode gets the plain icon in activeColor and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeHelper.getThemeColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, refreshes the indicator and
     * saves it under REPEAT_MODE. It works without a bound service or a playlist, because the
     * saved preference is what getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, so callers tell them apart by which == BUTTON_POSITIVE; the
     * cancel listener covers Back and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playback is running and the service holds this playlist; while
     * another playlist plays, this screen shows Play. The buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-null URL different from lastBadHtml; a null URL counts as not different.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used on API 23 and later when the app may not yet write system settings. On OK it opens the
     * system screen for this package, and onActivityResult with code 50 resumes at
     * requestStorageAndSave with the stored code and index; declining or cancelling clears them.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.jalrora.nurseryrhymes"));
                            startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                        } else {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Keeps the playing position when the service already plays an older copy of the playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a bound service and a new list; a service with no playlist
        // simply takes the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist delivery = audioService.getPlaylist();
            if (delivery != null) {
                Playlist.ensureInitialized();
                // When the service holds a different instance, a different id means it plays
                // another playlist, and the method returns before setPlaylist so that playback is
                // left alone.
                if (!delivery.isSameInstance(playlist)) {
                    if (!delivery.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only while it still points at the item
                    // being played. Otherwise the playing item is searched in the new list, first
                    // as an item and then by URI, so a reloaded list whose order changed still
                    // marks the right row; -1 means not found.
                    int index = delivery.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(delivery.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            index = newPlaylist.indexOf(currentTrackItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list is ignored, and the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over, so the
                // rows show playing or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and reused, so
     * a second message replaces the first.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means no swatch was given, and normalColor comes from the primary color of the
     * theme in the toolbar_theme attribute; if that attribute has no theme, normalColor keeps its
     * value. activeColor is that theme's accent color with normalColor as fallback. Play, pause,
     * prev, next, the title and both times take normalColor; shuffle and repeat take activeColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeHelper.getThemeResource(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalColor = ThemeHelper.getPrimaryColor(ThemeHelper.getThemeContext(this, themeId));
            }
        } else {
            normalColor = color;
        }
        activeColor = normalColor;
        int themeId = ThemeHelper.getThemeResource(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeColor = ThemeHelper.getAccentColor(ThemeHelper.getThemeContext(this, themeId), normalColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(normalColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(normalColor);
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound after the permissions are granted. The
     * checks run in order: external storage mounted, a playlist, a valid index, a track that is
     * not live, and phone capability for ringtones. Each failure shows its own long toast. The
     * work itself goes to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs telephony; notification and alarm sounds are allowed
                    // on devices without a phone.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalrora.nurseryrhymes.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jalrora.nurseryrhymes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jalrora.nurseryrhymes.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this one.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback at a list index. The current index is set first, so rows mark the track even
     * when playback cannot start. Playback needs a row at that index and a bound service: the
     * service takes this playlist with a fresh start, and a play intent carries the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalrora.nurseryrhymes.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi treat the title as unset and
            // write the service's now-playing text.
            trackTitleView = null;
            // Without a connection, the same intent also binds the service; onServiceConnected
            // refreshes the screen once the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types the callers use map to names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the text is saved with the instance
     * state and restored into the view later.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. The
     * manager gets an empty skeleton list through its static setter, with the key, automatic type,
     * current modes and the class name as id, plus the array resource ids. PLAYLIST_EXPANDED or an
     * ERROR broadcast stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalrora.nurseryrhymes.Audio374825.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio374825_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio374825/playlist_843011_679314_374825";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio374825_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio374825_track_files);
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio374825_track_titles);
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio374825_track_descriptions);
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio374825_track_types);
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.FILENAME", "Audio374825_playlist.json");
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Reconciles the cache records of the list in the background once the cache service is
     * connected. A sync still running is cancelled first.
     */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            // Only one sync runs at a time; a new call cancels the old task before the new one
            // starts.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Shows the current playlist and handles pending auto-play. The adapter is created on first
     * call and re-pointed afterwards, and the list scrolls to the position savePlaylistState
     * stored under listIndex. Auto-play starts only when the service is stopped, or paused on a
     * different playlist; if it already plays anything the request is dropped.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity three times, as click listener, context-menu creator and
        // context, with the row layout for this screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio374825));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                // && binds tighter than ||, so this means stopped, or paused on another playlist;
                // a paused track of this same playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes are kept in a preferences file named for the audio activity in
     * general, while getPreferences holds this activity's own scroll position and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.jalrora.nurseryrhymes.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when nothing was saved; a stored name that matches no
     * constant makes valueOf throw. Only without preferences does it fall back to the playlist's
     * mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row for refreshPlaylistView to scroll back to; -1, when no row
     * is fully visible, becomes 0. When a playlist exists, its playback state name and current
     * index are saved too.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares only playlist ids, so this is true whenever the service holds this playlist, even
     * while paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so it is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as having no phone; a missing telephony
     * service counts as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            // Replaces the refresh item's icon with the indeterminate progress layout until
            // stopRefreshAnimation clears it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            // Started once the menu item exists
            pending = true;
        }
        // progressPending set to true means the animation still has to start in
        // onCreateOptionsMenu. It is saved under "StartProgressWhenActionReady".
        progressPending = pending;
    }

    /**
     * Also clears progressPending, so a later onCreateOptionsMenu does not start the animation
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Brings the controls into line with the service. When the service holds this playlist, the
     * seek bar is enabled; once a track is prepared it gets the duration, position, times and,
     * while playing, a progress tick 1000 ms later. In any other case everything resets to zero,
     * the title shows no_track, blinking stops and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no text was set, the view is not cached
                    // or it still says no_track; otherwise an error message or other text already
                    // shown stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    // -1 from the service means no position; the bar and text fall back to zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; the progress runnable's own setProgress calls pass
                        // fromUser false and do not loop back into the service. While the service
                        // holds another playlist, the drag moves the text but not playback.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager takes the list through its static setter before the service starts, then writes
     * it to the JSON file named in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalrora.nurseryrhymes.Audio374825.PlaylistManager.action.SAVE", null, this,
                Audio374825_PlaylistManager.class);
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.FILENAME", "Audio374825_playlist.json");
        Audio374825_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void resetBlink() {
        // The blinker is stopped only when the time view has been looked up, because stopping it
        // without making the view visible could leave the time hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index from the adapter means no row, and it is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio374825_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static helper shared by all instances, with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty.
    }

    /**
     * Dispatches clicks from the control buttons. Play gives the service this activity's playlist
     * and starts it at the playlist's current index, or 0 without a playlist; pause and stop send
     * the matching service actions. Prev and next go to the service only when it holds this
     * playlist; otherwise just the local current index moves and the rows redraw, so the next Play
     * starts there.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Every branch is skipped when the service is not bound yet, so taps before
        // onServiceConnected do nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        Audio374825.this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.jalrora.nurseryrhymes.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("com.jalrora.nurseryrhymes.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        Audio374825.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        Audio374825.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        Audio374825.this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio374825.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                        Audio374825.this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio374825.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, and the toast confirms the new one.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Back from the system write-settings screen. The grant is checked directly instead of from
     * resultCode. If granted and an action is pending, the flow continues with the storage
     * permission; otherwise the pending values are dropped. Other request codes go straight to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSave(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Context items carry the action in the group id and the track index in the item id, as
     * onCreateContextMenu adds them; an item id of -1 and unknown groups go to the superclass.
     * Groups 1 to 3 check write-settings first and then storage before setting a sound; the others
     * act on the track directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(REQ_CODE_RINGTONE, index);
                    } else {
                        requestSettingsPermission(REQ_CODE_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(REQ_CODE_NOTIFICATION, index);
                    } else {
                        requestSettingsPermission(REQ_CODE_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(REQ_CODE_ALARM, index);
                    } else {
                        requestSettingsPermission(REQ_CODE_ALARM, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Playlist playlist = this.playlist;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String listening = getListeningText(audioItem);
                            // An item with no title and no URI gives empty text, so the app's
                            // default text stands in for it.
                            if (listening.length() == 0) {
                                String trackText = TextHelper.getDefaultText(this, appTitleId);
                                listening = getString(R.string.listening_to, trackText);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listening);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // pendingItem has to be set before showDialog, because onPrepareDialog reads it when
            // the progress dialog opens and starts the lookup from it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean live = audioItem.trackType.isLive();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            // Downloads a track and plays it when the download finishes. The play intent names the
            // track index, player type, playlist id, manager action prefix and title, and carries
            // a PendingIntent that reloads the saved playlist through the manager. Each
            // PendingIntent gets a fresh request code from IdGenerator, because PendingIntents
            // that differ only in extras would otherwise be treated as the same one and
            // overwritten.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        boolean live = audioItem.trackType.isLive();
                        if (!live) {
                            int requestCode = IdGenerator.next();
                            Playlist theList = playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.jalrora.nurseryrhymes.audio.action.PLAY", null,
                                    Audio374825.this, AudioService.class);
                            autoPlayIntent.putExtra("com.jalrora.nurseryrhymes.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.jalrora.nurseryrhymes.extra.PLAYER_TYPE", 0);
                            // Pass playlist id
                            if (theList != null) {
                                autoPlayIntent.putExtra("com.jalrora.nurseryrhymes.extra.PLAYLIST_ID", theList.id);
                            }
                            autoPlayIntent.putExtra("com.jalrora.nurseryrhymes.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio374825_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.jalrora.nurseryrhymes.extra.TITLE", title);
                            }
                            Intent intent = Audio374825_PlaylistManager.createLoadIntent(Audio374825.this,
                                    "Audio374825_playlist.json");
                            PendingIntent pi = PendingIntent.getService(Audio374825.this, IdGenerator.next(), intent, 0);
                            autoPlayIntent.putExtra("com.jalrora.nurseryrhymes.extra.PLAYLIST_LOAD_INTENT", pi);
                            PendingIntent autoPlayPending = PendingIntent.getService(this, requestCode,
                                    autoPlayIntent, 0);
                            if (autoPlayPending != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent starts the service with the same
                                // URI, autoplay flag and PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true,
                                            autoPlayPending);
                                } else {
                                    Intent cacheIntent = new Intent("com.jalrora.nurseryrhymes.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.jalrora.nurseryrhymes.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY_INTENT",
                                            autoPlayPending);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a download without autoplay, either directly or by starting the cache
            // service; live streams and tracks that cannot be cached are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        boolean live = audioItem.trackType.isLive();
                        if (!live) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.jalrora.nurseryrhymes.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.jalrora.nurseryrhymes.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the request is ignored.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track, so a menu on another row cannot stop what is playing.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            Audio374825.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Audio374825.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Restarts a track from zero. For the current track of the playing list, the service
            // seeks to 0 and the cache's stored progress is reset as well. For any other track,
            // only the stored progress is reset, which needs the cache service; the rows redraw
            // whenever something changed.
            case 18:
                boolean changePosition = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentDatasetCurrentDelivery = playlist.hasSameId(audioService.getPlaylist());
                    if (isCurrentDatasetCurrentDelivery && playlist.isCurrentIndex(index)) {
                        changePosition = true;
                    }
                    if (changePosition) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        changePosition = true;
                    }
                    if (changePosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, either directly or by starting the cache service with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.jalrora.nurseryrhymes.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.jalrora.nurseryrhymes.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed, even when a guard inside skipped the
        // action.
        return true;
    }

    /**
     * Builds the screen, restores state and picks the playlist source. The order matters: the
     * controls are inflated and wired before the saved title text is written into them, and the
     * saved state is read before the max age of the playlist load is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio374825_activity_title);
        // This local copy becomes true also when a lookup item was saved, so the playlist load
        // below treats an interrupted lookup like an open info dialog.
        boolean showingTrackInfo = false;
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
            // looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once; the field starts at -1.
        if (appTitleId == -1) {
            appTitleId = TextHelper.getDefaultTextId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            if (showingTrackInfo) {
                hideMediaButtons();
            }
            // These keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable(KEY_PENDING_ITEM);
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is written back only when there was one; otherwise the title waits
            // for refreshPlayerUi.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher passed no track to start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON and the
        // result arrives by broadcast; a plain playlist is built from the resource arrays right
        // here and shown. When the manager is busy, its broadcast will deliver the list. The
        // expandable flag is recomputed only on a fresh start, and the spinner shows while
        // expanding.
        if (!Audio374825_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio374825_track_types,
                    R.array.Audio374825_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 0 is used when an info dialog or lookup survived recreation, and
                // EXPIRY_TIME otherwise.
                long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo) ?
                        EXPIRY_TIME : 0;
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio374825/playlist_843011_679314_374825";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio374825_track_files, R.array.Audio374825_track_titles,
                        R.array.Audio374825_track_descriptions, R.array.Audio374825_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio374825_track_types,
                        R.array.Audio374825_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio374825_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the controls take the toolbar theme's colors until onToolbarSwatchReady
        // supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position. Dismissing it by OK or cancel clears the
     * flag and brings the media buttons back. Cancelling the progress dialog stops the running
     * lookup and discards the dialog, so the next showDialog builds a fresh one; with no task
     * running the cancel has no effect.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                        showMediaButtons();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                        showMediaButtons();
                    }
                }).create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is kept only when shareMenuVisible is set. The refresh item is kept only
     * while needRefresh is set, and an animation requested before the menu existed starts now that
     * the item does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds a row's menu; invalid indices and missing playlists give no menu. Group ids 6, 1, 2,
     * 3 and 4 match the cases in onContextItemSelected, and the item id carries the row index. The
     * ringtone entry also needs phone capability.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so its callback does not reach a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * override becomes 1 for items handled here; other items go to the superclass. Refresh saves
     * the scroll state before rebuilding the playlist. Share prefers the service's now-playing
     * text while a track is prepared, then the playlist's current item, then the app's default
     * text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int override = 0;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                override = 1;
                break;
            case R.id.share:
                String share = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            share = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A track with a web URI has the link appended after a space, or used alone
                    // when there is no title text.
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        share = getListeningText(currentItem);
                    }
                }
                if (share.length() == 0) {
                    String trackText = TextHelper.getDefaultText(this, appTitleId);
                    share = getString(R.string.listening_to, trackText);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, share);
                startActivity(intent);
                override = 1;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                override = 1;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    override = 1;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    override = 1;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    override = 1;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Audio374825.this, audioService.getClass());
                    startService(serviceIntent);
                }
                override = 1;
                break;
            default:
                break;
        }
        if (override == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the screen leaves the foreground,
        // where refreshPlaylistView reads them back.
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. The info dialog shows its title, or
     * track_has_no_title when there is none; each other section shows with its heading and divider
     * when it has text and is hidden otherwise. The progress dialog starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Without showingTrackInfo or the inflated view there is nothing to fill.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_INFO:
                // The lookup depends on the kind of track. Live tracks query the remote stream
                // unless their URI equals lastBadHtml. Asset tracks read metadata from the app's
                // assets, and anything else from the file path. Each task reports to a listener
                // that ends in showTrackInfo. With no pending item, an error runnable is posted
                // instead.
                final AudioItem infoItem = pendingItem;
                if (infoItem != null) {
                    boolean live = infoItem.trackType.isLive();
                    if (live) {
                        if (differsFromLastBad(infoItem.uri)) {
                            this.pendingItem = infoItem;
                            Audio374825_PlaylistListener callback = new Audio374825_PlaylistListener(this, infoItem);
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            currentTask = remoteTask;
                            String url = infoItem.uri;
                            remoteTask.execute(new String[]{url});
                        } else {
                            showTrackInfo(infoItem, StreamInfo.empty());
                        }
                    } else {
                        this.pendingItem = infoItem;
                        Audio374825_TrackInfoListener callback = new Audio374825_TrackInfoListener(this, infoItem);
                        boolean isAsset = infoItem.isAsset();
                        if (isAsset) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            currentTask = assetTask;
                            try {
                                final String fileName = infoItem.uri;
                                // After a restart the playlist may still be loading, with no folder.
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // A non-empty folder is joined with the file name, so folder
                                // "songs" and file "a.mp3" open "songs/a.mp3"; without a folder
                                // "a.mp3" is opened as it is.
                                String path = audioFolder != null && !"".equals(audioFolder)
                                        ? audioFolder + "/" + fileName : fileName;
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio374825_ShowInfoRunnable(this, infoItem));
                                }
                            }
                        } else {
                            String pathname = infoItem.uri;
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            currentTask = fileTask;
                            fileTask.execute(new String[]{pathname});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio374825_ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu items for the saved shuffle and repeat modes each time the menu opens;
     * repeat starts from the off item, so a mode outside the three cases leaves off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result matters. On a grant, the stored track index is set as the sound
     * type for the request code. The pending values are cleared on every path, including denial
     * and unrelated codes that the superclass handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_CODE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_CODE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_CODE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped screen, an expandable playlist is refreshed according to the
     * manager's saved status: EXPANDED rebuilds from resources, SAVED reloads the file if it is no
     * older than EXPIRY_TIME, and any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio374825_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(EXPIRY_TIME);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The info dialog's scroll position is taken from
     * the live view while the dialog is open; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable(KEY_PENDING_ITEM, pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already done or pending, and
     * binds the cache service; cacheBound holds bindService's result, so a failed bind is not
     * unbound later. Then it registers the receivers for playback, ringtone and playlist-manager
     * broadcasts and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Bind to Service
            serviceBinding = true;
            Intent intent = new Intent("com.jalrora.nurseryrhymes.audio.action.START", null,
                    Audio374825.this, AudioService.class);
            intent.putExtra("com.jalrora.nurseryrhymes.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, and onStop unbinds it.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrora.nurseryrhymes.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrora.nurseryrhymes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrora.nurseryrhymes.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrora.nurseryrhymes.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrora.nurseryrhymes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrora.nurseryrhymes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalrora.nurseryrhymes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jalrora.nurseryrhymes.Audio374825.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalrora.nurseryrhymes.Audio374825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrora.nurseryrhymes.Audio374825.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrora.nurseryrhymes.Audio374825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrora.nurseryrhymes.Audio374825.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding; the cache sync is cancelled; both services are unbound; the receivers are
     * unregistered. The cached views are cleared so refreshPlayerUi and setTrackTitleText look
     * them up again, and the spinner stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio374825_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still under way is released too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch, and the controls keep their background; the accent color is applied
     * either way, with -1 falling back to the theme inside applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts only while the service holds this playlist; broadcasts about another playlist are
     * dropped. The STATE extra must name a PlaybackState constant, because valueOf throws
     * otherwise. Each state updates the title, buttons, seek bar and blink, and every state change
     * redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }
            if ("com.jalrora.nurseryrhymes.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.STATE");
                intent.getIntExtra("com.jalrora.nurseryrhymes.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // While preparing, the controls show Pause and a zeroed position, so the tap
                    // reads as accepted before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A stop blanks the title unless it already shows no_track, which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jalrora.nurseryrhymes.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.jalrora.nurseryrhymes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.jalrora.nurseryrhymes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty one arriving after a stop is
                // blanked, unless the title already shows no_track, so stale text does not return.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    boolean stopped = audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped;
                    if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.jalrora.nurseryrhymes.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.jalrora.nurseryrhymes.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrora.nurseryrhymes.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.jalrora.nurseryrhymes.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED take the manager's list, give
     * it the saved modes, sync it with the service, show it, start the cache sync and refresh the
     * indicators. LOADED also saves the list and refreshes the controls. NOT_LOADED falls back to
     * expanding from resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrora.nurseryrhymes.Audio374825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so the old list's id is compared; a
                // service with no playlist counts as playing this one too.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode sortMode = getShuffleMode();
                Playlist loadedList = Audio374825_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = sortMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.jalrora.nurseryrhymes.Audio374825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.jalrora.nurseryrhymes.Audio374825.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode sortMode = getShuffleMode();
                Playlist loadedList = Audio374825_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = sortMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.jalrora.nurseryrhymes.Audio374825.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.jalrora.nurseryrhymes.Audio374825.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread, reading the activity's fields that startCacheSync set before
     * execute. It compares each track's cache record with the files present, queues auto-downloads
     * and marks the playing track. Because fileExists needs caching enabled, turning the cache off
     * clears every offline flag and resets every DOWNLOADED record to NONE.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio374825 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = PreferenceFlags.isCacheEnabled();
                boolean autoDownloadEnabled = PreferenceFlags.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentDatasetPlayingDataset =
                            activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    AudioItem playingAudioItem = isCurrentDatasetPlayingDataset ?
                            activity.audioService.getCurrentItem() : AudioItem.none();
                    int size = activity.playlist.size();
                    // The loop checks for cancellation on each track, so a new sync or onStop
                    // stops it between items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem dataItem = activity.playlist.getItem(i);
                        if (dataItem == null) {
                            continue;
                        }
                        boolean itemIsPlaying = dataItem.isSameAs(playingAudioItem);
                        String itemId = dataItem.uri;
                        if (activity.audioCacheService.isDownloaded(itemId)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);
                            // An offline item whose file is gone loses its offline flag; a
                            // DOWNLOADED item gets the flag when its file exists and falls back to
                            // NONE when it does not.
                            if (cacheItem.offline) {
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    // Cache file doesn't exist
                                    activity.audioCacheService.setItemFlag(itemId, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(itemId, true);
                                } else {
                                    // Cache file doesn't exist
                                    activity.audioCacheService.setItemStatus(itemId, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // With auto-download on, a queued track starts downloading if it can
                            // be cached and is not live. A track still marked PLAYING or STREAMING
                            // that is not the service's current item is set to STOPPED.
                            if (autoDownloadEnabled && status == CacheItem.Status.QUEUED) {
                                boolean canDownload = dataItem.isCacheable() && !dataItem.trackType.isLive();
                                if (canDownload) {
                                    activity.audioCacheService.download(dataItem.uri);
                                }
                            } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                if (!isCurrentDatasetPlayingDataset || !itemIsPlaying) {
                                    activity.audioCacheService.setItemStatus(itemId, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The playing track is marked even without a cache record: STREAMING for a
                        // live stream, PLAYING otherwise, PAUSED when paused, and left alone when
                        // stopped.
                        if (isCurrentDatasetPlayingDataset && itemIsPlaying) {
                            AudioCacheService cs;
                            CacheItem.Status status;
                            if (activity.audioService.isPlaying()) {
                                boolean live = activity.audioService.isLiveStream();
                                CacheItem.Status itemStatus =
                                        live ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                cs = activity.audioCacheService;
                                status = itemStatus;
                            } else if (activity.audioService.isPaused()) {
                                CacheItem.Status itemStatus = CacheItem.Status.PAUSED;
                                cs = activity.audioCacheService;
                                status = itemStatus;
                            } else {
                                continue;
                            }
                            cs.setItemStatus(itemId, status);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and no track is
                    // marked as playing.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem dataItem = activity.playlist.getItem(i);
                        if (dataItem == null) {
                            continue;
                        }
                        String itemId = dataItem.uri;
                        if (activity.audioCacheService.isDownloaded(itemId)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);
                            if (cacheItem.offline) {
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    // Cache file doesn't exist
                                    activity.audioCacheService.setItemFlag(itemId, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = cacheEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(itemId, true);
                                } else {
                                    // Cache file doesn't exist
                                    activity.audioCacheService.setItemStatus(itemId, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            // The result tells onPostExecute whether any record changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the activity's thread after the work finishes and redraws the rows only when
         * something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
