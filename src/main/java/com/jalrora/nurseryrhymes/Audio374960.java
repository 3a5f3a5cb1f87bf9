/*
 * Activity that lists one fixed set of audio tracks, plays them through a bound AudioService and
 * keeps per-track cache records in step through a bound AudioCacheService. onCreate either builds
 * the playlist straight from four resource arrays or asks the Audio374960_PlaylistManager service
 * to load a saved copy. The manager answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist, then hands to the audio service, the list adapter and CacheSyncTask.
 * onStart binds both services and registers the receivers, and onStop undoes all of it. Playback
 * state returns as broadcasts that AudioServiceReceiver shows in the seek bar, the time fields and
 * the title.
 */
package com.jalrora.nurseryrhymes;

import android.Manifest;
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
 * Serves as the click listener for the player controls, and as the item click listener and context
 * menu creator for every PlaylistAdapter row, so each row click and row menu arrives at
 * onItemClick and onCreateContextMenu.
 */
public class Audio374960 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentHelper parentReachability = new AndromoActivity.ParentHelper();
    /**
     * Found in onCreate and used by many methods without a null check, so the layout must supply
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistPosition can read the first fully visible row and refreshPlaylistAdapter
     * can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Compared by differsFromLastBad and saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the track info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, onPrepareDialog posts a scroll to it, and showTrackInfo resets it to 0 so
     * each new item starts at the top.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. While true the media buttons
     * stay hidden, and the flag is saved so a recreated activity hides them again and refills the
     * dialog.
     */
    boolean showingTrackInfo;
    /**
     * This and the next five strings are what onPrepareDialog shows in the track info dialog. Each
     * goes into the saved state, so a recreated dialog shows the same text without another lookup.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    /**
     * Item whose info is being fetched; non-null from the context menu choice until showTrackInfo
     * or a cancel clears it. It is saved as a Parcelable, and onCreate treats a restored value as
     * a pending request.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, kept so cancelGetTrackInfo, the progress dialog's cancel listener and
     * onDestroy can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Created with the activity, so its Looper is the one that ran onCreate, normally the main
     * thread; posted Runnables such as the one in showTrackInfo run there.
     */
    private final Handler handler = new Handler();
    /**
     * True from a bindService call for the playback service until onStop. onStart uses it with
     * serviceBound to avoid a second bind, and onStop uses it to unbind a connection that has not
     * yet connected.
     */
    private boolean serviceBinding = false;
    /**
     * Looked up lazily, so methods called before or after onCreate's lookup share one reference.
     */
    private ImageButton playButton;

    /**
     * Builds the share text for one item. The title is followed by whichever of artist, album and
     * year are present, in brackets and joined by ", ", then by the URI when hasWebUri() is true.
     * For example title "Song", artist empty, album "Album", year "1999" gives "Song (Album,
     * 1999)". With no title only a non-empty URI is used, and a null item gives an empty string.
     */
    private String formatNowPlaying(AudioItem item) {

        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String albumArtist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Brackets appear only when at least one of the three parts is present, so a title
                // alone stays bare.
                if (hasAlbumArtist || hasAlbum || hasYear) {
                    final String spacer = ", ";
                    title += " (";
                    if (hasAlbumArtist) {
                        title += albumArtist;
                        if (hasAlbum) {
                            title += spacer + album;
                        }
                        if (hasYear) {
                            title += spacer + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += spacer + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                nowPlaying = title;
                // A web URI is appended after a single space, so it follows the title or the
                // bracketed details.
                if (item.hasWebUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // With no title, the URI stands alone; with neither, nowPlaying stays empty.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The collected text is the format argument of R.string.listening_to; an item with neither
        // title nor URI still passes "" here.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Initial tints until applyThemeColors replaces them. activeTint colours the play, pause,
     * previous and next buttons, the time and title text and a switched-on indicator; inactiveTint
     * colours indicators that are off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Comparisons
     * against R.string.no_track decide whether a stop clears the title or a refresh replaces it,
     * and it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Set in onCreate before onStart registers the receivers with it, so onCreate has to run
     * first.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the spinner is asked for before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner later and the flag survives recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist has
     * expandable tracks.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds R.id.refresh, and null again when the refresh item is
     * removed; the spinner methods check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records the action and item first, because the rationale dialog and the permission result
     * arrive later and read them from these fields. With WRITE_EXTERNAL_STORAGE already granted,
     * the sound is set at once and the fields are reset to -1. Otherwise the request code is the
     * action itself (1, 2 or 3), so onRequestPermissionsResult knows which sound type to set.
     */
    private void setSoundWithPermission(final int action, final int itemIndex) {

        pendingPermissionRequest = action;
        pendingItemIndex = itemIndex;
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            switch (action) {
                case REQ_CODE_RINGTONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_CODE_NOTIFICATION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_CODE_ALARM:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The action finished here, so the pending fields are cleared; a later callback then
            // finds no work.
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        } else {
            // The rationale is shown when the platform reports that the user has denied the
            // permission before. OK sends the request and Cancel or back clears the pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still holds the action code set at the
                                // start of setSoundWithPermission, so it serves as the request
                                // code.
                                ActivityCompat.requestPermissions(Audio374960.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setSoundWithPermission, which kept the item in
        // pendingItemIndex. Any other code belongs to the superclass.
        switch (requestCode) {
            case REQ_CODE_RINGTONE:
                // An empty grantResults array, which the platform delivers when a request is
                // interrupted, counts as a denial and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handed to the superclass, so a stale item
        // index cannot be reused by a later request.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper shared by all instances, with "material" as the second
        // argument.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Also called from the play, refresh and context menu paths, where the returned title is
        // discarded.
        return getString(R.string.Audio374960_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Asks the playlist manager service to load the saved list from PLAYLIST_FILE_NAME, passing
     * maxAgeMillis as the MAX_AGE_MILLISECS extra. onCreate passes 0 when track info is showing or
     * pending and DAY_MILLISECS otherwise, and onRestart passes DAY_MILLISECS. The answer arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.action.LOAD", null, this, Audio374960_PlaylistManager.class);
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a lookup: the task and item fields are cleared at once, so the lookup counts as
     * done even before the posted work runs. The posted Runnable closes the progress dialog, fills
     * the trackInfo fields and shows the info dialog, whose contents onPrepareDialog takes from
     * those fields.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_INFO);

                    String title = null;
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference; that instance and null both
                    // mean no stream data, and only the item title is shown.
                    if (info != null && info != StreamInfo.empty()) {

                        String newline = System.getProperty("line.separator");

                        // With a song title the title becomes the track title, two line
                        // separators, then the song title. Otherwise it is the bare title.
                        title = info.getSongTitle().length() > 0 ?
                                item.title + newline + newline + info.getSongTitle() :
                                item.title;

                        // Any non-zero status counts as online.
                        String onlineStatus =
                                info.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline);

                        // Five lines joined by the platform line separator: status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        StringBuilder sb = new StringBuilder();
                        sb.append(onlineStatus);
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
                        shoutcast = sb.toString();
                    } else {
                        title = item.title;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides their sections
                    // instead of showing values left from a restored earlier item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Media buttons stay hidden while the dialog is up; the dialog's OK and cancel
                    // listeners bring them back.
                    hideMediaButtons();

                    // showDialog reuses an existing dialog with this id, and onPrepareDialog runs
                    // on each call, so the new field values reach the reused view.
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
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
    }

    /**
     * Shows the screen's track art at the top of the info dialog. The art is a placeholder, which
     * the layout also shows, so a dialog made later has it too.
     */
    void loadTrackArt() {
        if (trackInfoView != null) {
            ImageView art = (ImageView) trackInfoView.findViewById(R.id.track_art);
            if (art != null) {
                art.setImageResource(R.drawable.track_art);
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist. The service list
     * is shuffled separately only when sharesOrderWith says it does not share the local list's
     * order, so a shared order is shuffled once. The mode is stored by enum name in SHARED_PREFS,
     * where loadShuffleMode reads it back, and a toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null && servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Stored as the enum name, which loadShuffleMode parses back with valueOf.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only changes the tint, keeping whatever drawable the button has; SEQUENTIAL and any
     * other value reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its setter and the local list through its field, so
     * both agree before the indicator and preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS back to the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int themeColor = ThemeHelper.getThemeColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(themeColor);
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same listener serves OK and Cancel, so callers tell them apart by the which argument;
     * the cancel listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * playing is ANDed with isPlaylistPlaying, so while the service holds a different list this
     * screen shows play even if that list is playing. Exactly one of the two buttons is visible
     * after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml. onPrepareDialog uses it to skip the remote
     * lookup for a live item whose URI matches.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * -1 means nothing pending. setSoundWithPermission and promptWriteSettings set both fields,
     * and permission results, dialog cancels and completions reset them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;

    /**
     * Opens the system screen for changing system settings for this package. The pending action
     * and item wait in fields until onActivityResult with REQ_CODE_WRITE_SETTINGS.
     */
    private void promptWriteSettings(final int permissionRequest, final int itemIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings screen for this application's
                        // package.
                        intent.setData(Uri.parse("package:" + "com.jalrora.nurseryrhymes"));
                        startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is checked again here instead of reading resultCode.
        if (requestCode == REQ_CODE_WRITE_SETTINGS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                // Both fields must still be set; calling setSoundWithPermission again moves on to
                // the storage permission step.
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        // The superclass receives every result, including REQ_CODE_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the last one rather
     * than queuing another toast.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored, which lets menu paths pass null to skip the toast.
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
     * With accentColor -1 the active tint comes from the toolbar theme's primary color, and if
     * that theme attribute is missing the earlier activeTint stays. inactiveTint starts equal to
     * activeTint and becomes the toolbar theme's accent color, with activeTint as the fallback
     * argument. The controls and time and title text take the active tint; the shuffle and repeat
     * indicators take the inactive one until their update methods tint them by mode.
     */
    private void applyThemeColors(int accentColor) {

        if (accentColor == -1) {
            int toolbarThemeResId = ThemeHelper.getThemeResource(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context toolbarContext = ThemeHelper.getThemeContext(this, toolbarThemeResId);
                activeTint = ThemeHelper.getPrimaryColor(toolbarContext);
            }
        } else {
            activeTint = accentColor;
        }
        inactiveTint = activeTint;

        int toolbarThemeResId = ThemeHelper.getThemeResource(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context toolbarContext = ThemeHelper.getThemeContext(this, toolbarThemeResId);
            inactiveTint = ThemeHelper.getAccentColor(toolbarContext, activeTint);
        }

        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTrackTitle = (TextView) findViewById(R.id.track_title);
        if (tvTrackTitle != null) {
            tvTrackTitle.setTextColor(activeTint);
        }

        TextView tvCurrent = (TextView) findViewById(R.id.time_current);
        if (tvCurrent != null) {
            tvCurrent.setTextColor(activeTint);
        }

        ImageView ivPrev = (ImageView) findViewById(R.id.prev);
        if (ivPrev != null) {
            ivPrev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivNext = (ImageView) findViewById(R.id.next);
        if (ivNext != null) {
            ivNext.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ivShuffle != null) {
            ivShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) {
            ivRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTotal = (TextView) findViewById(R.id.time_total);
        if (tvTotal != null) {
            tvTotal.setTextColor(activeTint);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not live, and for a ringtone that the device has a phone. Each
     * failure shows a long toast and returns. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the ringtone type.
     */
    private void setRingtoneFromItem(final int itemIndex, final int type) {

        final String sdCardState = Environment.getExternalStorageState();
        final boolean mounted = Environment.MEDIA_MOUNTED.equals(sdCardState);
        if (!mounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }

            if (item != null) {
                if (item.trackType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only TYPE_RINGTONE needs telephony; notification and alarm sounds are allowed on
                // devices without a phone.
                if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.jalrora.nurseryrhymes.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.jalrora.nurseryrhymes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.jalrora.nurseryrhymes.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other type
     * throws IllegalArgumentException. setSoundWithPermission and onRequestPermissionsResult only
     * pass these three types.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * The view is looked up once and cached; if the layout lacks R.id.time_total the text is
     * dropped.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the row at position. It moves the playlist's current index, takes the item from the
     * adapter (so no adapter means nothing plays), gives the service the whole playlist with
     * resume position 0 and auto-resume off, and sends the play action with TRACK_INDEX. If the
     * service is not bound yet, it binds and onServiceConnected refreshes the UI; otherwise the UI
     * is refreshed now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalrora.nurseryrhymes.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes refreshPlayerUi take the title branch and show the
            // service's now-playing text for the new track.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText, for R.id.time_current.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int accentColor) {
        // -1 means no window color, so the controls bar keeps its background; otherwise the color
        // is stored in toolbarColor and painted on R.id.music_controls.
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        // A -1 accent makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for five actions and ignores every broadcast while the service holds a
     * different playlist. STATE_CHANGED updates buttons, title, seek bar and blinking;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * the error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.jalrora.nurseryrhymes.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.STATE");
                intent.getIntExtra("com.jalrora.nurseryrhymes.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlaybackState name; valueOf throws on null or
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the pause button and resets progress to 0:00 before the
                    // track has a duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // onStop clears seekBar, so it is looked up again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared unless it is already the no_track text, which is
                        // left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused starts the blink timer that toggles the current time view; Preparing,
                    // Playing and Stopped all stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Every state change refreshes the list so rows can show the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.jalrora.nurseryrhymes.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // refreshPlayerUi sets from getDuration. It is only applied once
                    // refreshPlayerUi has found the seek bar.
                    int position = intent.getIntExtra("com.jalrora.nurseryrhymes.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.jalrora.nurseryrhymes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, new text
                // is replaced by "" unless the title already shows no_track; for example status
                // "Song A", state Stopped, text "Song B" gives a blank title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.jalrora.nurseryrhymes.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jalrora.nurseryrhymes.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * follow the last requested title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the manager service. First it stores a
     * playlist built from the key, saved modes and class-name id as the manager's loaded playlist.
     * SAVE_AFTER_EXPANDING asks the manager to save the result, and the spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio374960_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_KEY;
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        // The class name is the id that hasSameId compares, so the service can tell whether it
        // holds this screen's list.
        builder.id = getClass().getName();
        Audio374960_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374960_track_files);
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374960_track_titles);
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374960_track_descriptions);
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374960_track_types);
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as click listener and context menu
     * creator, and otherwise swaps in the current playlist. It then scrolls to the row saved by
     * savePlaylistPosition. With the service bound, it handles a pending auto-play: autoPlayTrack
     * wins over playFirstOnConnect, and each is used at most once.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio374960));
        } else {
            PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's own file, separate from the SHARED_PREFS file that
        // getPrefs returns for the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Only runs when the service is bound; otherwise onServiceConnected does the auto-play
            // after binding.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                // && binds tighter than ||: play if the service is stopped, or if it is paused on a
                // different list.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the track was not started, so a paused same-list service is
                // left as it is and the request is not retried.
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Two permissions are needed: WRITE_SETTINGS (system screen, from API 23) first, then the
     * runtime storage permission in setSoundWithPermission.
     */
    private void setRingtone(int itemIndex) {

        int permissionRequest = REQ_CODE_RINGTONE;
        if (canWriteSettings()) {
            setSoundWithPermission(permissionRequest, itemIndex);
        } else {
            promptWriteSettings(permissionRequest, itemIndex);
        }
    }

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect it stores the service, sets the current cache file, merges this activity's cache
     * file and then starts the sync. The merge call comes before startCacheSync, so the sync only
     * starts after it returns.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio374960_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and serviceHolder are reset here.
            cacheBound = false;
            serviceHolder = null;
        }
    };
    private ServiceHolder serviceHolder;

    /**
     * SHARED_PREFS holds the shuffle and repeat modes; list index, player state and current track
     * go to the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, and valueOf throws if the file holds an unknown name. The
     * playlist, service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(sp.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as loadRepeatMode with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(sp.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, the playlist's playback state and its current index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is wholly visible, such as an
     * empty list, and that is stored as 0. Called from onPause and before a refresh.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            SharedPreferences prefs;
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex != -1) {
                prefs = getPreferences(MODE_PRIVATE);
            } else {
                listIndex = 0;
                prefs = getPreferences(MODE_PRIVATE);
            }
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds a list with this playlist's id, whatever its play
     * state; it decides whether the controls act on the service or only on the local selection.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && this.playlist != null
                && this.playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Before API 23 this permission is granted at install time, so only newer systems need the
     * settings screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    private boolean serviceBound = false;

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE hides the ringtone
        // option and blocks setting a ringtone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu is not built yet the request is remembered in progressPending, and
     * onCreateOptionsMenu starts the spinner once the refresh item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a menu created later does not restart a spinner that has
     * already been stopped.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the player area from the service. The seek bar is looked up on each call because
     * onStop clears it. When the service is missing or holds another list, everything resets to
     * 0:00 and no_track. Otherwise a prepared track sets the seek bar maximum, position and times,
     * and while it plays progressUpdater is scheduled after 1000 ms. A getCurrentPosition or
     * getDuration of -1 shows 0:00.
     */
    private void refreshPlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                } else {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's now-playing text replaces the title only when no title is on
                    // screen or it reads no_track, so an error or status message stays in place.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; the progress set by progressUpdater and the
                        // receiver arrives with fromUser false and does not call seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean playing = isPlaylistPlaying();
                                if (playing) {
                                    // A drag while another list is playing only moves the time
                                    // label; the service is not asked to seek.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The current instance is published through setLoadedPlaylist before the SAVE request, so the
     * manager saves this exact list to PLAYLIST_FILE_NAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.action.SAVE", null, this, Audio374960_PlaylistManager.class);
        intent.putExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio374960_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Connection for the playback service. On connect it refreshes the UI and starts blinking if
     * this list is paused. It then reconciles lists: an empty or missing service list receives
     * this playlist, and a service list with the same id replaces the local one and the adapter's.
     * Any other list is left alone. Pending auto-play runs last, then both indicators are set from
     * the saved preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The service comes from the binder's serviceRef, so this cast expects a ServiceBinder
            // from AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isPlaylistPlaying()) {
                AudioService.PlaybackState playState = audioService.getState();
                if (playState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    // The activity now uses the service's own list object, so later index and mode
                    // changes on playlist reach the service directly.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible, making a paused
     * position blink; the rate comes from BlinkTimer. It starts on Paused, and stopTitleBlink ends
     * it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = timeBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * The timer is stopped only once the current time view has been looked up; the view is then
     * forced visible so a blink cannot leave it hidden.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean playFirstOnConnect;
    private boolean timeBlinkVisible = false;

    /**
     * Polls the service position every 1000 ms and reschedules itself only while the service
     * reports playing, so a pause or stop ends the loop. refreshPlayerUi restarts it. A position
     * of -1 goes to setProgress, which clamps it to 0, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button starts the playlist's current index, or 0 with no playlist,
                    // from the start, handing over the playlist first.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.jalrora.nurseryrhymes.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.jalrora.nurseryrhymes.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // Analytics hooks; their results are not used
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this list; otherwise they only
                // move the local selection and redraw the rows, without starting playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist's field, so it flips whatever
                // setShuffleMode last stored.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                Playlist.RepeatMode mode = loadRepeatMode();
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
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    setRingtone(itemIndex);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    setSound(itemIndex);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    setAlarm(itemIndex);
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    share(itemIndex);
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        item.trackType.isLive();
                        // trackInfoItem must be set before showDialog, because onPrepareDialog for
                        // DIALOG_GETTING_INFO starts the lookup from that field.
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isCacheable() && !item.trackType.isLive()) {
                        if (downloadAndPlay(item, playlist, itemIndex)) {
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isCacheable() && !item.trackType.isLive()) {
                        download(item);
                    }
                }
                break;
            case 13:
                // cancelDownload calls the cache service directly, so this group also needs the
                // service to be bound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        cancelDownload(item);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Pause, stop and restart act only when the row is the current track of a
                    // service list with the same id; other rows are ignored.
                    boolean same = playlist.hasSameId(servicePlaylist) && playlist.isCurrentIndex(itemIndex);
                    if (same) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean same = playlist.hasSameId(servicePlaylist) && playlist.isCurrentIndex(itemIndex);
                    if (same) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean same = playlist.hasSameId(servicePlaylist) && playlist.isCurrentIndex(itemIndex);
                    if (same) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        remove(item);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Shares the item's text from formatNowPlaying through an ACTION_SEND chooser. An empty result
     * falls back to listening_to with the app's default text, and a missing playlist or item shows
     * a toast instead.
     */
    private void share(int itemIndex) {
        Intent intent = null;
        if (playlist != null) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                String nowPlayingText = formatNowPlaying(item);
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, TextHelper.getDefaultText(this, appTitleId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Same two-step flow as setRingtone, with REQ_CODE_NOTIFICATION for the notification sound.
     */
    private void setSound(int itemIndex) {
        if (canWriteSettings()) {
            setSoundWithPermission(REQ_CODE_NOTIFICATION, itemIndex);
        } else {
            promptWriteSettings(REQ_CODE_NOTIFICATION, itemIndex);
        }
    }

    /**
     * Same two-step flow as setRingtone, with REQ_CODE_ALARM for the alarm sound.
     */
    private void setAlarm(int itemIndex) {
        if (canWriteSettings()) {
            setSoundWithPermission(REQ_CODE_ALARM, itemIndex);
        } else {
            promptWriteSettings(REQ_CODE_ALARM, itemIndex);
        }
    }

    /**
     * The cached copy is deleted by URI through the bound cache service, or else through a DELETE
     * intent to AudioCacheService carrying FROM_URI.
     */
    private void remove(AudioItem item) {
        String targetUri = item.uri;

        if (audioCacheService != null) {
            audioCacheService.delete(targetUri);
        } else {
            Intent intent = new Intent("com.jalrora.nurseryrhymes.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.jalrora.nurseryrhymes.extra.FROM_URI", targetUri);
            startService(intent);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem item = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Row to play once the service is bound, read from the launch intent; -1 means none, and both
     * auto-play paths reset it after use.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio374960_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id declared in its own layout.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();

            if (stubView == null) {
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
        // The list's own size does not depend on its contents, so adapter changes need not
        // re-measure it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = TextHelper.getDefaultTextId(this);
        }

        // Becomes true when a lookup was pending at the time of saving; with showingTrackInfo it
        // makes the list load with a max age of 0.
        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            if (showingTrackInfo) {
                hideMediaButtons();
            }
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                // The restored title is shown at once, before the service connects and refreshes
                // it.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        // If the manager is already loading, as after a recreation mid-load, no new request is
        // sent; the result still comes through PlaylistManagerReceiver once onStart registers it.
        boolean loading = Audio374960_PlaylistManager.isBusyLoading(this);

        if (!loading) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio374960_track_types, R.array.Audio374960_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean trackInfoMode = showingTrackInfo || trackInfoRequested;
                // 0 when track info is showing or pending, otherwise one day.
                long maxAgeMillis = trackInfoMode ? 0 : DAY_MILLISECS;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_KEY;
                // The four arrays give each track's file, title, description and type in parallel.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio374960_track_files,
                        R.array.Audio374960_track_titles,
                        R.array.Audio374960_track_descriptions,
                        R.array.Audio374960_track_types
                );
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.id = getClass().getName();

                this.playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Without saved state the expandable flag is computed here; after recreation the saved
            // values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio374960_track_types, R.array.Audio374960_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress gets the spinner, which waits for the menu if needed.
            if (Audio374960_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with the theme tints; onToolbarSwatchReady may replace them with swatch colors
        // later.
        applyThemeColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                                showMediaButtons();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                                showMediaButtons();
                            }
                        })
                        .create();
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the dialog, so the next request builds a fresh
                            // one and runs onPrepareDialog again.
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout as onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    private int lastRotation = -1;

    /**
     * Saving in onPause keeps the list position even if the process is later killed;
     * retainingConfig is reset on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is recreated for a configuration change, until the next onPause
        // resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * View of the current track info dialog; null until onCreateDialog makes it. onPrepareDialog
     * fills it, loadTrackArt sets its art and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String trackTitle = null;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitle = trackInfoTitle;
                        } else {
                            // An empty or missing title shows the track_has_no_title string.
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(trackTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the newly filled text is
                                // laid out; before that the scroll range can be too short. It only
                                // happens when a description exists.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_INFO:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    final AudioItem requestedItem = item;
                    if (item.trackType.isLive()) {
                        // A live item whose URI equals lastBadHtml skips the remote query and
                        // shows empty stream data at once.
                        if (differsFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            Audio374960_PlaylistListener callback = new Audio374960_PlaylistListener(this, requestedItem);
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Audio374960_TrackInfoListener taskItemCallback = new Audio374960_TrackInfoListener(this, requestedItem);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(taskItemCallback);
                            trackInfoTask = task;
                            try {
                                String fileUri = item.uri;
                                // After a restart the playlist may still be loading, with no folder.
                                String folderPath = playlist != null ? playlist.folder : null;
                                // Asset paths join folder and file with "/", for example folder
                                // "songs" and file "a.mp3" give "songs/a.mp3"; with no folder the
                                // file name is used as is.
                                String path = (folderPath != null && !"".equals(folderPath)) ?
                                        folderPath + "/" + fileUri :
                                        fileUri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio374960_ShowInfoRunnable(this, requestedItem));
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(taskItemCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to look up, for example a progress dialog recreated without one, so
                    // it is dismissed with a toast.
                    if (handler != null) {
                        handler.post(new Audio374960_ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status = null;
        // Only an expandable list reloads when the activity returns: EXPANDED re-expands and SAVED
        // loads with a one-day limit, while other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            status = Audio374960_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_MILLISECS);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read from the live view only while the dialog shows;
            // otherwise the key is absent and onCreate restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Key given to every Playlist.PlaylistBuilder here, for both the built-in list and the
     * placeholder made before expansion.
     */
    private static final String PLAYLIST_KEY = "Audio374960/playlist_843011_679314_374960";

    /**
     * Null until built in onCreate or loaded by the manager; replaced by loaded lists and by the
     * service's list when the ids match on connect.
     */
    private Playlist playlist;
    /**
     * Computed from the track types and files; it chooses loading from file over building in
     * place, and it drives saving on stop, reloading on restart and showing the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * The running sync; startCacheSync cancels the previous one and onStop cancels and forgets it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Brings the list's cache records up to date in the background once the cache service is
     * connected. A sync still running is cancelled first.
     */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Downloads without playing, either through the bound cache service or through a DOWNLOAD
     * intent with AUTOPLAY false.
     */
    private void download(AudioItem item) {
        if (audioCacheService != null) {
            audioCacheService.download(item.uri);
        } else {
            Intent intent = new Intent("com.jalrora.nurseryrhymes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.jalrora.nurseryrhymes.extra.FROM_URI", item.uri);
            intent.putExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY", false);
            startService(intent);
        }
    }

    /**
     * Downloads an item and plays it when the download completes. It builds a PLAY intent for
     * AudioService with the index, playlist id, manager prefix and title, and a PendingIntent to
     * reload the playlist file. The PLAY intent is wrapped in a PendingIntent for the cache
     * service to fire. Returns false, with a toast, only when PendingIntent.getService gives null.
     */
    private boolean downloadAndPlay(AudioItem item, Playlist playlist, int index) {
        PendingIntent pi = null;
        // A fresh request code from IdGenerator keeps this PendingIntent distinct from earlier
        // ones; with the same code and an equal intent the platform would return the existing one.
        int requestCode = IdGenerator.next();
        String uri = item.uri;
        String title = item.title;
        Intent intent = new Intent("com.jalrora.nurseryrhymes.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("com.jalrora.nurseryrhymes.extra.TRACK_INDEX", index);
        intent.putExtra("com.jalrora.nurseryrhymes.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            intent.putExtra("com.jalrora.nurseryrhymes.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.jalrora.nurseryrhymes.extra.PLAYLIST_MANAGER_PREFIX", Audio374960_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.jalrora.nurseryrhymes.extra.TITLE", title);
        }
        Intent loadIntent = Audio374960_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
        // The load intent gets its own IdGenerator code so it does not match the play
        // PendingIntent.
        intent.putExtra("com.jalrora.nurseryrhymes.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        pi = PendingIntent.getService(this, requestCode, intent, 0);
        if (pi != null) {
            if (audioCacheService != null) {
                audioCacheService.download(uri, false, true, pi);
            } else {
                Intent downloadService = new Intent("com.jalrora.nurseryrhymes.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadService.putExtra("com.jalrora.nurseryrhymes.extra.FROM_URI", uri);
                downloadService.putExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY", true);
                downloadService.putExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY_INTENT", pi);
                startService(downloadService);
            }
            return true;
        } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Calls the cache service directly, so callers must check that it is bound, as the group 13
     * menu path does.
     */
    private void cancelDownload(AudioItem item) {
        audioCacheService.cancelDownload(item.uri);
    }

    /**
     * Saved playlist file used for load, save and expand requests and for the load intent built by
     * downloadAndPlay.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio374960_playlist.json";

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;

    /**
     * Action codes for ringtone, notification and alarm sound, also used as the storage permission
     * request codes. REQ_CODE_WRITE_SETTINGS marks the return from the system write-settings
     * screen.
     */
    private static final int REQ_CODE_RINGTONE = 1;
    private static final int REQ_CODE_NOTIFICATION = 2;
    private static final int REQ_CODE_ALARM = 3;
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    /**
     * Preference file for the shuffle and repeat modes, read through getPrefs.
     */
    private static final String SHARED_PREFS = "com.jalrora.nurseryrhymes.AudioActivity";

    /**
     * STREAM until onStart reads the preference through PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Keys for the state written in onSaveInstanceState and read back in onCreate; each name must
     * match on both sides.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The first three live in the activity's own preferences from getPreferences; the mode keys
     * live in SHARED_PREFS.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Launch intent extra with the row to auto-play; absent means -1.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Untyped AsyncTask that checks every playlist row against the cache in the background and
     * returns a Boolean telling whether anything changed. doInBackground reads the activity's
     * fields directly, so the activity field must be set before execute. With the service bound it
     * also marks the playing row; without it only file checks run. onPostExecute refreshes the
     * list when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio374960 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean cacheEnabled = PreferenceFlags.isCacheEnabled();
                boolean autoDownloadEnabled = PreferenceFlags.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean sameList = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When the service holds another list, currentItem is AudioItem.none(); the
                    // row-status checks below still require sameList as well.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on each row so cancel(true) from onStop or a newer sync ends the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // For an online record in DOWNLOADED state, an existing cache file
                            // sets the item flag and a missing file resets the status to NONE.
                            // With caching off, no path counts as valid, so every such record is
                            // reset.
                            if (!cacheItem.offline) {
                                CacheItem.Status status = cacheItem.status;
                                if (status == CacheItem.Status.DOWNLOADED) {
                                    boolean isValidPath = false;
                                    if (cacheEnabled && activity.audioCacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            String cachePath = activity.audioCacheService.getFilePath(fileName);
                                            File cacheFile = new File(cachePath);
                                            isValidPath = cacheFile.exists();
                                        }
                                    }
                                    if (isValidPath) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            } else {
                                boolean isValidPath = false;
                                if (cacheEnabled && activity.audioCacheService != null) {
                                    String fileName = cacheItem.fileName;
                                    if (fileName != null && fileName.length() > 0) {
                                        String cachePath = activity.audioCacheService.getFilePath(fileName);
                                        File cacheFile = new File(cachePath);
                                        isValidPath = cacheFile.exists();
                                    }
                                }
                                if (!isValidPath) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued downloads are restarted only when auto-download is on and the
                            // item can be downloaded.
                            if (autoDownloadEnabled && status == CacheItem.Status.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!sameList || !sameItem)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current row gets STREAMING or PLAYING while playing,
                        // depending on isLiveStream, or PAUSED while paused. This runs for every
                        // row in the list, downloaded or not.
                        if (sameList && sameItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isLiveStream()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {

                    // Without the service only the downloaded-file checks run; no play status is
                    // changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (!cacheItem.offline) {
                                CacheItem.Status status = cacheItem.status;
                                if (status == CacheItem.Status.DOWNLOADED) {
                                    boolean isValidPath = false;
                                    if (cacheEnabled && activity.audioCacheService != null) {
                                        String cacheFile = cacheItem.fileName;
                                        if (cacheFile != null && cacheFile.length() > 0) {
                                            String cachePath = activity.audioCacheService.getFilePath(cacheFile);
                                            File cachedFile = new File(cachePath);
                                            isValidPath = cachedFile.exists();
                                        }
                                    }
                                    if (isValidPath) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            } else {
                                boolean isValidPath = false;
                                if (cacheEnabled && activity.audioCacheService != null) {
                                    String cacheFile = cacheItem.fileName;
                                    if (cacheFile != null && cacheFile.length() > 0) {
                                        String cachePath = activity.audioCacheService.getFilePath(cacheFile);
                                        File file = new File(cachePath);
                                        isValidPath = file.exists();
                                    }
                                }
                                if (!isValidPath) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object element) {
            // The Boolean comes from doInBackground; a cancelled task does not touch the list.
            Boolean changed = (Boolean) element;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Set by playbackConnection and cleared in onDestroy, not in onStop, so it can still point at
     * the service after unbinding.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track when the lists match.
    private void attachToService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // When the service already holds the activity's own list object, its index is left
                // as it is and only the playback state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.hasSameId(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is reused as an index into the loaded list, on the
                    // strength of hasSameId(). It is replaced by a lookup when it is -1 or no longer
                    // points at the item the service is actually on.
                    int oldServiceIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index 2 no longer holds the item it plays and
                    // the loaded list has that item at 4, then indexOf gives 4 and the loaded
                    // list's current index becomes 4. If neither indexOf nor indexOfUri finds it,
                    // the index stays unset.
                    if (oldServiceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldServiceIndex), audioService.getCurrentItem())) {
                        AudioItem oldServiceItem = audioService.getCurrentItem();
                        if (oldServiceItem != null) {
                            oldServiceIndex = loadedPlaylist.indexOf(oldServiceItem);
                            if (oldServiceIndex == -1) {
                                oldServiceIndex = loadedPlaylist.indexOfUri(oldServiceItem.uri);
                            }
                        } else {
                            oldServiceIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(oldServiceIndex)) {
                        loadedPlaylist.setCurrentIndex(oldServiceIndex);
                    }
                }
                // Copying the service state lets the UI and later saves show whether the service
                // is playing, paused or stopped.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no list; a service list with another id returned
            // earlier and is left unchanged.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both install the new list with the saved
     * modes, attach it to the service, refresh the adapter, start a cache sync and update the
     * indicators; LOADED also saves the list and refreshes the player. NOT_LOADED starts an
     * expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playTrack = false;
                if (audioService != null) {
                    // Compared with the list held before the replacement, so the service gets the
                    // new list only when it had none or had the previous one.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)) {
                        playTrack = true;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio374960_PlaylistManager.loaded();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachToService(playlist);
                    refreshPlaylistAdapter();
                    startCacheSync();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (playTrack) {
                        // This reinstalls the list with resume position 0 but does not send a play
                        // action.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlaybackState playState = audioService.getState();
                        if (playState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playTrack = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)) {
                        playTrack = true;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio374960_PlaylistManager.loaded();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachToService(playlist);
                    refreshPlaylistAdapter();
                    startCacheSync();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (playTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Stopped even when no list came back, so the spinner does not run forever.
                stopRefreshSpinner();
            } else if ("com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.jalrora.nurseryrhymes.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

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

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.jalrora.nurseryrhymes.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalrora.nurseryrhymes.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, and onStop unbinds it.
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound; the flag then stays
            // false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrora.nurseryrhymes.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrora.nurseryrhymes.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrora.nurseryrhymes.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrora.nurseryrhymes.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrora.nurseryrhymes.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrora.nurseryrhymes.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalrora.nurseryrhymes.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrora.nurseryrhymes.Audio374960.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio374960_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound or binding avoids IllegalArgumentException for a connection
        // that was never registered.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Stops any lookup so it cannot deliver results after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean result = false;
        String message = null;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message += getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasWebUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        message = formatNowPlaying(item);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TextHelper.getDefaultText(this, appTitleId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(sendIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * 24 hours in milliseconds, the age limit used for loading the saved list.
     */
    private static final long DAY_MILLISECS = 86400000L;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Window color from onToolbarSwatchReady, painted on the controls bar.
     */
    private int toolbarColor;
    /**
     * Switches for the context menu entries and the share action; all start true and
     * onContextItemSelected checks them again.
     */
    private boolean shareMenuEnabled = true;
    /**
     * -1 until onCreate fills it from TextHelper; the share fallbacks use it for the default text.
     */
    int appTitleId = -1;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareActionEnabled = true;
}
