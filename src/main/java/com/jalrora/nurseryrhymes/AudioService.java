/*
 * Runs one MediaPlayer over the tracks of a shared Playlist, driven both by start intents and by
 * direct calls from bound screens. Every change goes through setState and setNowPlayingText, which
 * copy the value into the playlist and announce it as a local broadcast, so screens follow
 * playback without polling. A PLAY for a list the service does not hold is parked in the pending
 * fields until a playlist manager reports through the static hooks, which move their work to the
 * main thread through the handler. startTrack, the player listeners, fail and stop make up a
 * track's life, and the old player is always released before a new one is made.
 */
package com.jalrora.nurseryrhymes;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it and call its methods
 * directly, and send PLAY, PAUSE, STOP, PREVIOUS and NEXT as start intents. Changes are reported
 * as local broadcasts. Positions and durations are in seconds, and -1 means unknown.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names travel as strings in the STATE extra, so they must not change.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Only these five actions are acted on; any other action, or none, is ignored.
     */
    private static final String ACTION_PLAY = "com.jalrora.nurseryrhymes.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.jalrora.nurseryrhymes.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.jalrora.nurseryrhymes.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.jalrora.nurseryrhymes.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.jalrora.nurseryrhymes.audio.action.NEXT";
    /**
     * EXTRA and BROADCAST are prefixes; names such as TRACK_INDEX or STATE_CHANGED are appended to
     * them.
     */
    private static final String EXTRA = "com.jalrora.nurseryrhymes.extra.";
    private static final String BROADCAST = "com.jalrora.nurseryrhymes.broadcast.";

    /**
     * The running service, for the static playlist hooks. Null while none runs.
     */
    private static volatile AudioService instance;

    /**
     * The position, in seconds, that the next prepared track starts from. It is used once and then
     * set back to 0.
     */
    int resumePosition;
    /**
     * When on, stopping a track remembers its position in resumePosition, so playing the same
     * track again goes on from there.
     */
    private boolean autoResume = true;
    /**
     * Bound to the main looper, so the playlist hooks run their work on the thread where
     * onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * True only from onPrepared of the current player until its release; it gates position,
     * duration and seeking.
     */
    private boolean prepared;
    // Read from the screens' background tasks too, so kept volatile.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Taken from the last intent that carried an action and echoed in every STATE_CHANGED
     * broadcast; 0 until then.
     */
    private int playerType;
    // A PLAY request waiting for its playlist to be loaded by a playlist manager.
    private String pendingPlaylistId;
    /**
     * -1 here means the current index, as in play.
     */
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static playlist hooks can reach the running service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared before the release, so hooks called from now on find no service and do nothing.
        instance = null;
        releasePlayer();
        if (playlist != null) {
            // The list can outlive the service, so the state it shows is reset.
            playlist.playbackState = PlaybackState.Stopped;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Only intents with an action update playerType, and a missing extra keeps the
            // previous value.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // stop saves the resume position and blanks the text before the service ends itself.
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous gives -1 when nothing is current, or at the start with repeat OFF, and then
            // nothing changes.
            if (playlist != null && playlist.previous() != -1) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL skips the ONE_TRACK hold, so the button always moves on; -1 at the end with
            // repeat OFF leaves the current track running.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != -1) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY that names a playlist the service does not hold fires its load intent and waits. The
     * manager then hands the list over through onPlaylistLoaded, and TRACK_INDEX is played from
     * it. TITLE is shown meanwhile.
     */
    private void onPlayIntent(Intent intent) {
        // -1 when absent, which play turns into the current index.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // An intent without PLAYLIST_ID always plays from the list already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingLoadIntent = loadIntent;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null) {
                    setNowPlayingText(title);
                }
                sendLoadIntent();
            }
            // Without a load intent the request is dropped rather than played from the old list.
            return;
        }
        play(index);
    }

    private void sendLoadIntent() {
        try {
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent ends the wait, so a later onPlaylistLoaded for this id is
            // ignored.
            pendingPlaylistId = null;
            pendingLoadIntent = null;
        }
    }

    /**
     * Called by a playlist manager on its worker thread. A PLAY waiting for a list with this id
     * adopts it and plays. Null and unawaited lists are ignored.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, so the posted task works on the service that was running at call time.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // A null id, or one no PLAY waits for, for example after stop cleared it, is
                    // ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.pendingLoadIntent = null;
                        service.setPlaylist(loaded);
                        // pendingTrackIndex still holds the index given by the waiting PLAY.
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with an expanded list, which keeps its
     * source's id. A PLAY waiting for that id asks for the list again; the manager handles the load
     * after the expand and its save, so the new list is read.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The load intent is checked here because sendLoadIntent sends it without a
                    // null check.
                    if (expanded.id != null && expanded.id.equals(service.pendingPlaylistId)
                            && service.pendingLoadIntent != null) {
                        service.sendLoadIntent();
                    }
                }
            });
        }
    }

    /**
     * -1 plays the current index, or 0 when there is none. A paused track is resumed, and the
     * track already playing is left alone.
     */
    private void play(int index) {
        // Read once, so every check below is made against the same list.
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        // With index -1 and cursor -1, the cursor fails isValidIndex and row 0 plays; an index
        // past the end also falls back to 0.
        if (index < 0) {
            index = list.getCurrentIndex();
        }
        if (!list.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = list.getItem(index);
        // Same item with a live player moves only the cursor. Paused and prepared resumes at once;
        // paused before prepare goes back to Preparing so onPrepared starts it; Playing or
        // Preparing stay as they are.
        if (player != null && item != null && AudioItem.areSame(item, currentItem)) {
            list.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Prepares and plays the item at index, from resumePosition when set. Asset tracks are read
     * from the playlist folder, and other tracks from their uri: a URL or a file path.
     */
    private void startTrack(int index) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player goes first, so any late callback from it fails the mp != player checks.
        releasePlayer();
        // resumePosition survives only when the same track starts again: stop at 83 s, then play
        // that track, and it starts at 83 s; another track starts from 0.
        if (!AudioItem.areSame(item, currentItem)) {
            resumePosition = 0;
        }
        list.setCurrentIndex(index);
        currentItem = item;
        // Sent before the Preparing state, so screens learn of the new track first.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        // The text is set first, because the screens read it on the Preparing broadcast.
        setNowPlayingText(item.title != null ? item.title : "");
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = Playlist.assetPath(list.folder, item.uri);
                // The descriptor is closed once setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Set before prepareAsync, so onPrepared finds Preparing unless a pause arrived in
            // between.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from any player other than the current one.
        if (mp != player) {
            return;
        }
        prepared = true;
        // prepared is already true, so seekTo seeks and broadcasts POSITION_CHANGED instead of
        // storing the value again; live streams are never seeked.
        if (resumePosition > 0 && !isLiveStream()) {
            seekTo(resumePosition);
        }
        // Cleared so the next track does not inherit the position.
        resumePosition = 0;
        // A pause while preparing leaves the track prepared and paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist picks the next track by its repeat and shuffle modes: ONE_TRACK plays the track
     * again, ALL_TRACKS wraps, and with OFF playback stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // next with COMPLETED keeps the ONE_TRACK hold; -1 means the end of a list with repeat
        // OFF.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED) != -1) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        // true marks the error handled, so OnCompletion is not called for it as well.
        return true;
    }

    /**
     * Stopped is sent before ERROR, because the screens blank the title on Stopped and the error
     * text has to stay.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        // An item without a title still gives the message, with an empty title.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track,
                item != null && item.title != null ? item.title : ""));
        broadcast(intent);
    }

    private void pause() {
        // A player always exists while the state is Playing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Stopping abandons a waiting PLAY, so a later load does not start playback.
        pendingPlaylistId = null;
        pendingLoadIntent = null;
        // The position must be read before releasePlayer clears prepared; stopping at 83,400 ms
        // stores 83.
        if (autoResume && prepared && !isLiveStream()) {
            resumePosition = getCurrentPosition();
        }
        releasePlayer();
        // Avoids a second Stopped broadcast when already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // Nothing plays now, so the screens fall back to no_track.
        if (!nowPlayingText.isEmpty()) {
            setNowPlayingText("");
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even with no player, so isPrepared stays false until the next onPrepared.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state so its rows can show playing or paused.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        // The enum name is sent as a string, for example "Paused".
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the given instance, so the service and the screen share one cursor and state. The
     * track being played is not interrupted.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The old list may still be shown, so its state is reset; the new list takes on the
        // service's current state.
        if (newPlaylist != playlist) {
            if (playlist != null) {
                playlist.playbackState = PlaybackState.Stopped;
            }
            playlist = newPlaylist;
            if (newPlaylist != null) {
                newPlaylist.playbackState = state;
            }
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True once the player is prepared, so duration and position are known.
     */
    public boolean isPrepared() {
        return player != null && prepared;
    }

    public int getDuration() {
        if (!isPrepared() || isLiveStream()) {
            return -1;
        }
        int millis = player.getDuration();
        // -1 when the length is unknown, else whole seconds: 125,900 ms gives 125.
        return millis < 0 ? -1 : millis / 1000;
    }

    public int getCurrentPosition() {
        // Whole seconds, rounded down as in getDuration.
        return isPrepared() ? player.getCurrentPosition() / 1000 : -1;
    }

    /**
     * Before the track is prepared, the position is kept for the start instead.
     */
    public void seekTo(int seconds) {
        if (isPrepared()) {
            // Seconds become milliseconds; the broadcast carries the seconds asked for.
            player.seekTo(seconds * 1000);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", seconds);
            broadcast(intent);
        } else {
            // onPrepared applies this value once and then sets it back to 0.
            resumePosition = seconds;
        }
    }

    /**
     * The title of the current track, or "" before any track.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isLiveStream() {
        AudioItem item = currentItem;
        return item != null && item.trackType.isLive();
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Also kept locally, so the mode is remembered while no list is set.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Once a list is set, its own mode wins over the local copy.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL while no list is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
