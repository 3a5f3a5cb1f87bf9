/*
 * Loads a track list through Audio375005_PlaylistManager, binds to AudioService while visible and
 * keeps a controls bar in step with the service. At start the screen shows the list already shared
 * in the process. Otherwise it asks the manager to load the saved file, and if that fails, to
 * expand the list from resource arrays; both answers return as local broadcasts. Control buttons
 * either send start intents to the service or move this list's own cursor. The context menu starts
 * a tag or stream lookup whose listener fills the track info fields before the info dialog opens.
 */
package com.jalrora.nurseryrhymes;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The third playlist screen. Its list comes through Audio375005_PlaylistManager, a tapped row is
 * played by AudioService, the controls bar acts on the service and follows its broadcasts, and the
 * context menu shows track info in its two dialogs.
 */
public class Audio375005 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Dialog ids for showDialog and removeDialog; they are package-visible because the
     * Audio375005_ helper runnables and listeners use them too.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * One day in ms, the maximum age of the saved playlist.
     */
    private static final long EXPIRY_TIME = 86400000L;
    /**
     * Passed to the manager both when loading and when expanding, so loading and saving use the
     * same file.
     */
    private static final String PLAYLIST_FILE = "Audio375005_playlist.json";
    /**
     * Bundle key for the item whose lookup was running; the other saved keys are written inline
     * and must match between onSaveInstanceState and onCreate.
     */
    private static final String KEY_PENDING_ITEM = "GettingTrackInfo";

    /**
     * Built during construction on the main thread, so every runnable posted here, including
     * progressUpdater and the lookup results, runs on the main thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    // Track info
    private View trackInfoView;
    /**
     * The texts the info dialog shows. showTrackInfo or the helper listeners write them, and
     * onPrepareDialog reads them; they are package-visible so the helpers can reach them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item picked from the context menu whose lookup has not finished; it is saved with the
     * instance state.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so cancelGetTrackInfo can stop it.
     */
    TrackInfoTask currentTask;
    /**
     * Written by the stream lookup, possibly off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; it is saved so a recreated screen keeps the bar hidden
     * and onPrepareDialog still fills the dialog.
     */
    boolean showingTrackInfo;
    // Audio service
    private AudioService audioService;
    /**
     * Set from bindService until unbindService, whether or not the connection is up yet.
     */
    private boolean serviceBound;
    // The controls' tints: play, pause, prev, next, the texts and a mode that is on take the
    // active one, a mode that is off the inactive one, as on the other screens.
    private int activeTint;
    private int inactiveTint;
    /**
     * Binding can finish after the list has arrived, so onServiceConnected shows the list again,
     * letting it adopt the service's instance, and then redraws the controls.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Assumes the service's binder is a ServiceBinder; any other binder type would throw
            // ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (playlist != null) {
                showPlaylist(playlist);
            }
            refreshPlayerUi();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // With no service, isPlaylistPlaying is false, so every control takes its not-playing
            // path.
            audioService = null;
        }
    };

    /**
     * Shows the given list. When the service already plays a list with the same id, its
     * instance is adopted so both sides share one cursor.
     */
    private void showPlaylist(Playlist newPlaylist) {
        // Suppose no service is bound yet: the new list is used as is, and adoption is retried
        // when onServiceConnected calls this again.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        playlist = servicePlaylist != null && servicePlaylist.hasSameId(newPlaylist)
                ? servicePlaylist : newPlaylist;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is built once, with this screen as both click listener and context menu
        // creator; later lists only swap its data.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio374825));
        } else {
            adapter.setPlaylist(playlist);
        }
        // Shuffle and repeat belong to the list, so a new list can change the indicators.
        updateModeIndicators();
    }

    /**
     * True when the service holds a list matching this one, whether or not it plays.
     */
    private boolean isPlaylistPlaying() {
        // Callers use this as the guard before touching audioService, because it is false whenever
        // the service is null.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Shows the service's state in the controls bar: play or pause, the now-playing title, the
     * times and the seek bar. Nothing of this screen's list playing shows no_track and zeros.
     * While the track plays, the times are read again every second.
     */
    private void refreshPlayerUi() {
        // Removing the queued tick first keeps at most one updater pending, however many
        // broadcasts call this.
        handler.removeCallbacks(progressUpdater);
        boolean ours = isPlaylistPlaying();
        // ours is checked first, so the service is never queried while it is null.
        boolean playing = ours && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        String title = ours ? audioService.getNowPlayingText() : "";
        setControlText(R.id.track_title, title.length() > 0 ? title : getString(R.string.no_track));
        // -1 stands for no position or duration: the seek bar clamps it to 0, while the time texts
        // receive the raw value.
        int position = ours ? audioService.getCurrentPosition() : -1;
        int duration = ours ? audioService.getDuration() : -1;
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Touches on the seek bar are taken only once the service reports the track as prepared.
        seekBar.setEnabled(ours && audioService.isPrepared());
        // For example, a 185000 ms track at 62000 ms gives max 185000 and progress 62000; with
        // nothing playing, both are 0.
        seekBar.setMax(Math.max(duration, 0));
        seekBar.setProgress(Math.max(position, 0));
        setControlText(R.id.time_current, TimeFormat.format(position));
        setControlText(R.id.time_total, TimeFormat.format(duration));
        // The ticks stop by themselves once playback pauses or stops, because no further post is
        // made then.
        if (playing) {
            handler.postDelayed(progressUpdater, 1000);
        }
    }

    /**
     * Calls refreshPlayerUi, which posts this runnable again while playing, giving a loop that
     * runs once a second.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            refreshPlayerUi();
        }
    };

    /**
     * Every id passed here must be a TextView inside the inflated controls bar.
     */
    private void setControlText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    /**
     * Shuffle is tinted active when on; repeat shows the repeat-one icon for ONE_TRACK and is tinted
     * active unless OFF.
     */
    private void updateModeIndicators() {
        // Before a list arrives, the indicators show shuffle off and repeat off.
        Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        ((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter(
                shuffleMode == Playlist.ShuffleMode.SHUFFLE ? activeTint : inactiveTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        repeatIndicator.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK
                ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeatIndicator.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveTint : activeTint,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Play plays the current row, or the first. Pause, prev and next go to the service while it
     * holds this list; otherwise prev and next move the current row. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS. This list is the service's own when it plays, so a mode
     * set on it reaches the service.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Until a list arrives, every control, including the mode toggles, shows the no-playlist
        // toast instead of acting.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.play) {
            // A negative current index is clamped to 0, so Play with no current row starts the
            // first track.
            playTrackAt(Math.max(playlist.getCurrentIndex(), 0));
        } else if (id == R.id.pause && isPlaylistPlaying()) {
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        } else if ((id == R.id.prev || id == R.id.next) && isPlaylistPlaying()) {
            startService(new Intent(id == R.id.prev ? audioService.getPreviousAction()
                    : audioService.getNextAction(), null, this, AudioService.class));
        } else if (id == R.id.prev || id == R.id.next) {
            if (id == R.id.prev) {
                playlist.previous();
            } else {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        } else if (id == R.id.indicator_shuffle) {
            // For example, SEQUENTIAL becomes SHUFFLE and the list is reshuffled, while SHUFFLE
            // becomes SEQUENTIAL without any reordering here.
            boolean shuffle = playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
            playlist.shuffleMode = shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            if (shuffle) {
                playlist.shuffle();
            }
            updateModeIndicators();
            Toast.makeText(this, shuffle ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off,
                    Toast.LENGTH_SHORT).show();
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
            // The cycle follows the enum's declaration order, and the modulo wraps the last
            // constant to the first: with three constants, ordinal 2 gives (2 + 1) % 3 = 0.
            playlist.repeatMode = modes[(playlist.repeatMode.ordinal() + 1) % modes.length];
            updateModeIndicators();
            Toast.makeText(this, playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song
                    : playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.string.repeating_all_songs
                    : R.string.repeat_is_off, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The tints come from the toolbar theme, or the given accent color (-1 for none).
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int accentColor) {
        // The toolbar theme's colours serve as the fallback, so the controls match the toolbar.
        Context toolbarContext = ThemeHelper.getThemeContext(this,
                ThemeHelper.getThemeResource(this, R.attr.toolbar_theme));
        activeTint = accentColor != -1 ? accentColor : ThemeHelper.getPrimaryColor(toolbarContext);
        inactiveTint = ThemeHelper.getAccentColor(toolbarContext, activeTint);
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(activeTint);
        }
        // showPlaylist may already have run in onCreate, while both tints were still 0; this call
        // repaints the indicators with the real tints.
        updateModeIndicators();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is
     * missing or older than EXPIRY_TIME.
     */
    private void loadPlaylist() {
        Intent intent = new Intent(Audio375005_PlaylistManager.ACTION_LOAD, null, this,
                Audio375005_PlaylistManager.class);
        intent.putExtra(Audio375005_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio375005_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, EXPIRY_TIME);
        // The manager answers through the local broadcasts registered in onCreate, which
        // PlaylistManagerReceiver handles.
        startService(intent);
    }

    /**
     * Seeds the manager with an empty list carrying the key and id, then has it filled from
     * the resource arrays and saved. The answer is PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio375005/playlist_843011_679314_375005";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        // The id is the class name, so every instance of this screen builds a list with the same
        // id.
        builder.id = getClass().getName();
        Audio375005_PlaylistManager.setSharedPlaylist(builder.build());
        Intent intent = new Intent(Audio375005_PlaylistManager.ACTION_EXPAND, null, this,
                Audio375005_PlaylistManager.class);
        intent.putExtra(Audio375005_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio375005_track_files);
        intent.putExtra(Audio375005_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio375005_track_titles);
        intent.putExtra(Audio375005_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio375005_track_descriptions);
        intent.putExtra(Audio375005_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio375005_track_types);
        intent.putExtra(Audio375005_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio375005_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Hands the list to the service and asks it to play the row, as Audio374825 does.
     */
    private void playTrackAt(int index) {
        // A missing list, a service not yet bound or an invalid row makes this do nothing, so taps
        // made before binding are dropped.
        if (playlist == null || audioService == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The chosen row becomes the list's current index, and it is also sent in the intent's
        // TRACK_INDEX extra.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        // The chosen track starts from position 0, not a remembered one, and auto-resume is turned
        // off.
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.jalrora.nurseryrhymes.extra.TRACK_INDEX", index);
        startService(intent);
    }

    /**
     * Fills the fields as Audio374825's fillTrackInfo does: a live stream's song title and
     * status lines, or the item's title alone when there is no status.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clearing these first means a later cancelGetTrackInfo cannot cancel the task that has
        // just delivered this result.
        currentTask = null;
        pendingItem = null;
        // Posted because the stream lookup may call back off the main thread, while dialogs and
        // views are changed here.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_INFO);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // empty() is compared by identity, so only that exact object or null takes the
                // title-only path.
                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (streamInfo.getSongTitle().length() > 0) {
                        // For example, item "Radio" with song "Tune" gives "Radio", a blank line,
                        // then "Tune".
                        trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                    }
                    // A status of 0 shows as offline and any other value as online; each following
                    // line fills a format string with the listener counts or the bitrate.
                    trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline
                            + getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                            streamInfo.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                }
                // Streams carry no tags, so artist, album and year are cleared to keep an earlier
                // track's values out.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                loadTrackArt();
                showingTrackInfo = true;
                hideMediaButtons();
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Stops the running lookup, so it delivers nothing, and forgets it and the pending item.
     */
    void cancelGetTrackInfo() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        // Cleared even when no task is running, so the progress dialog's prepare step reports an
        // error rather than starting a lookup again.
        pendingItem = null;
    }

    /**
     * Shows the screen's track art at the top of the info dialog. The art is a placeholder, which
     * the layout also shows, so a dialog made later has it too.
     */
    void loadTrackArt() {
        // Before the info dialog is first created, trackInfoView is null and nothing happens.
        if (trackInfoView != null) {
            ImageView art = (ImageView) trackInfoView.findViewById(R.id.track_art);
            if (art != null) {
                art.setImageResource(R.drawable.track_art);
            }
        }
    }

    /**
     * Shows one heading, line and text of the info dialog, or hides all three when text is empty.
     */
    private void showInfoSection(int headingId, int lineId, int textId, String text) {
        // For example, a file with no album gets GONE, which hides the album heading, line and
        // text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored here; playTrackAt also rejects indices beyond the list.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // No menu appears before the list arrives or for a row that is no longer valid.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        menu.setHeaderTitle(playlist.getItem(index).title);
        // The row index travels as the item id and 6 as the group id, which onContextItemSelected
        // checks.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from other menus, or whose row is no longer valid, go to the framework.
        if (item.getGroupId() != 6 || playlist == null || !playlist.isValidIndex(item.getItemId())) {
            return super.onContextItemSelected(item);
        }
        // The lookup starts in onPrepareDialog, so a recreated dialog restarts it.
        pendingItem = playlist.getItem(item.getItemId());
        showDialog(DIALOG_GETTING_INFO);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already set the layout and the toolbar, so views can be looked up
        // from here on.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio375005_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated bar keeps the id given in R.layout.music_controls; the stub
            // itself is replaced by the bar.
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat}) {
            // Each button is wired once here; onClick branches on the view id.
            findViewById(id).setOnClickListener(this);
        }
        ((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags cause a seek, and only on this screen's list; setProgress in
                // refreshPlayerUi also triggers this callback, but with fromUser false.
                if (fromUser && isPlaylistPlaying()) {
                    audioService.seekTo(progress);
                    // The current time updates at once instead of waiting for the next one-second
                    // tick.
                    setControlText(R.id.time_current, TimeFormat.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (savedInstanceState != null) {
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState.getParcelable(KEY_PENDING_ITEM);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            if (showingTrackInfo) {
                // This runs after the stub was inflated above; earlier, there would be no bar to
                // hide.
                hideMediaButtons();
            }
        }
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(Audio375005_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio375005_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio375005_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        // Both receivers are registered before any list is requested, so the answer to
        // loadPlaylist below cannot be missed.
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
        // All four service actions lead to a refresh in AudioServiceReceiver.
        filter = new IntentFilter("com.jalrora.nurseryrhymes.broadcast.STATE_CHANGED");
        filter.addAction("com.jalrora.nurseryrhymes.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.jalrora.nurseryrhymes.broadcast.POSITION_CHANGED");
        filter.addAction("com.jalrora.nurseryrhymes.broadcast.ERROR");
        audioServiceReceiver = new AudioServiceReceiver();
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        // Shows the not-playing state, since binding only begins in onStart.
        refreshPlayerUi();
        // A list this process already holds is shown at once; otherwise the saved file is read.
        Playlist sharedPlaylist = Audio375005_PlaylistManager.getSharedPlaylist();
        // A shared list that is empty counts as missing, so the file is loaded again.
        if (sharedPlaylist != null && sharedPlaylist.size() > 0) {
            showPlaylist(sharedPlaylist);
        } else {
            loadPlaylist();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept so that onPrepareDialog and loadTrackArt fill the same inflated
                // layout.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Both the OK button and cancelling clear the flag and
                                        // bring the controls bar back.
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
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Stops the lookup and removes the dialog, so the next lookup creates a
                        // fresh one.
                        cancelGetTrackInfo();
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The fields are applied only while showingTrackInfo is set, which every fill path
            // sets just before showDialog.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            // For example, an empty or null title shows the track_has_no_title text.
            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                    trackInfoShoutcast);
            showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackInfoDescription);
        } else if (id == DIALOG_GETTING_INFO) {
            // The item is read once here; the listeners are given it directly, so later changes to
            // pendingItem do not reach them.
            final AudioItem infoItem = pendingItem;
            if (infoItem == null) {
                // With no pending item, for example after cancelGetTrackInfo cleared it, the error
                // runnable is posted to the handler rather than run inside the prepare step.
                handler.post(new Audio375005_ErrorRunnable(this));
            } else if (infoItem.trackType.isLive()) {
                // A stream whose status page was found bad before is not asked again.
                if (infoItem.uri != null && !infoItem.uri.equals(lastBadHtml)) {
                    RemoteTrackInfoTask remoteTask =
                            new RemoteTrackInfoTask(new Audio375005_PlaylistListener(this, infoItem));
                    currentTask = remoteTask;
                    remoteTask.execute(new String[]{infoItem.uri});
                } else {
                    // A null URI also lands here, so such an item gets title-only info without any
                    // lookup.
                    showTrackInfo(infoItem, StreamInfo.empty());
                }
            } else if (infoItem.isAsset()) {
                AssetMetadataTask assetTask =
                        new AssetMetadataTask(new Audio375005_TrackInfoListener(this, infoItem));
                currentTask = assetTask;
                try {
                    // Asset paths are relative to the playlist folder, when there is one; after a
                    // restart the playlist may still be loading.
                    String path = Playlist.assetPath(playlist != null ? playlist.folder : null, infoItem.uri);
                    // openFd throws for an asset it cannot open as a descriptor, such as one
                    // stored compressed, and the catch then shows title-only info.
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                } catch (IOException e) {
                    e.printStackTrace();
                    // The task never started, so it and the item are forgotten before the fallback
                    // runs.
                    currentTask = null;
                    pendingItem = null;
                    handler.post(new Audio375005_ShowInfoRunnable(this, infoItem));
                }
            } else {
                // An item that is neither live nor an asset is read from its uri by
                // FileMetadataTask.
                FileMetadataTask fileTask =
                        new FileMetadataTask(new Audio375005_TrackInfoListener(this, infoItem));
                currentTask = fileTask;
                fileTask.execute(new String[]{infoItem.uri});
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only when set; a missing key restores as null in onCreate.
        if (pendingItem != null) {
            bundle.putParcelable(KEY_PENDING_ITEM, pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound) {
            Intent intent = new Intent("com.jalrora.nurseryrhymes.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.jalrora.nurseryrhymes.extra.PLAYER_TYPE", 0);
            // bindService returns false when binding fails; serviceBound then stays false, so
            // onStop does not unbind.
            serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // A cancelled lookup delivers nothing to the destroyed screen.
        cancelGetTrackInfo();
        // These undo the registrations made in onCreate, so the receivers stay active while the
        // screen is stopped.
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        // Removes any queued tick so it does not run against a destroyed screen.
        handler.removeCallbacks(progressUpdater);
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // Called from AndromoActivity.onCreate before the body of this class's onCreate runs.
        setContentView(R.layout.audio_main);
    }

    /**
     * Follows the service's broadcasts in the controls bar. Each state change redraws the rows, so
     * the current row's marker follows playback; an error on this list shows its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action refreshes the controls bar first; the branches below only add to that.
            refreshPlayerUi();
            String action = intent.getAction();
            // The adapter is null until the first list arrives.
            if ("com.jalrora.nurseryrhymes.broadcast.STATE_CHANGED".equals(action) && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.jalrora.nurseryrhymes.broadcast.ERROR".equals(action) && isPlaylistPlaying()) {
                // The error message replaces the title that refreshPlayerUi just set, until the
                // next refresh.
                setControlText(R.id.track_title, intent.getStringExtra("com.jalrora.nurseryrhymes.extra.ERROR_MESSAGE"));
            }
        }
    }

    /**
     * Shows a loaded or expanded list; a missing or stale file is rebuilt from the arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio375005_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // Expansion answers with EXPANDED, which returns here and is shown by the branch
                // below.
                expandPlaylist();
            } else if (Audio375005_PlaylistManager.getSharedPlaylist() != null) {
                showPlaylist(Audio375005_PlaylistManager.getSharedPlaylist());
            }
        }
    }
}
