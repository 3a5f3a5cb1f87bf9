/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the track,
 * its asset folder and the sound type from extras named with PREFIX. saveTrack then opens the
 * source through openTrack, writes the copy and its MediaStore row, and returns the row's URI,
 * which becomes the system default for that type. Any IOException or RuntimeException along the
 * way leads to the failure toast and the ERROR broadcast instead. copy streams the bytes and
 * closes both ends, and showToast posts the toast to the main thread.
 */
package com.jalrora.nurseryrhymes;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track is copied to
 * the matching public folder of external storage, entered in MediaStore and set as the default.
 * The user gets a toast, and RINGTONE_SET or ERROR is sent as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Used for the extra names and for the broadcast actions, so senders and receivers must build
     * the same strings.
     */
    private static final String PREFIX = "com.jalrora.nurseryrhymes.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService may be given a null intent when it is restarted; in that case there is
        // nothing to do.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any value other than notification or alarm is named
        // and filed as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        try {
            if (item == null || item.uri == null) {
                throw new IOException("No track");
            }
            // The file name is the last path segment of uri, so songs/twinkle.mp3 gives
            // twinkle.mp3; it names the copy and stands in for a missing title.
            String name = new File(item.uri).getName();
            // The default is set only after saveTrack has returned a row URI, so a failure before
            // that point leaves the current default unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, saveTrack(item, folder, type, name));
            showToast(getString(R.string.sound_set, item.title != null ? item.title : name, typeName));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a missing storage or settings permission.
            showToast(getString(R.string.unable_to_set_sound, typeName));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "ERROR"));
        }
    }

    /**
     * Copies the track under its file name into the public folder of its type and enters it in
     * MediaStore. From API 29 MediaStore places the file itself: the row names the folder, and the
     * track is written through the row. Before that the file is written first and the row names its
     * path. An older row for the same file is replaced, so setting a track twice leaves one entry.
     */
    private Uri saveTrack(AudioItem item, String folder, int type, String name) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // These flags mark the row as a sound of the chosen type and not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Opened first, so a track that cannot be read leaves no row behind.
        InputStream in = openTrack(item, folder);
        ContentResolver resolver = getContentResolver();
        // The copy is always on external storage, so its row belongs in the external volume.
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        File file = null;
        String where;
        String[] args;
        // On API 29 and up the old row is matched by folder and display name, because MediaStore
        // sets the file path itself.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            where = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            args = new String[] {directory + "/", name};
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs is tried only when the folder is missing, and a folder that still cannot be
            // made fails the whole call.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            file = new File(dir, name);
            // The copy is finished before the row is inserted, so that SIZE can be taken from the
            // written file.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            where = MediaStore.MediaColumns.DATA + "=?";
            args = new String[] {file.getAbsolutePath()};
        }
        try {
            resolver.delete(table, where, args);
        } catch (SecurityException e) {
            // No such row, or one this app may not remove (API 29 and up); the new row is added anyway.
        }
        Uri uri = resolver.insert(table, values);
        // insert returns null when the provider adds no row; this is turned into an IOException so
        // that onHandleIntent reports a failure.
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        if (file == null) {
            // This runs only on API 29 and up, where no file has been written yet. The track goes
            // through the row's output stream, and the null check in copy covers a stream that
            // cannot be opened.
            copy(in, resolver.openOutputStream(uri));
        }
        return uri;
    }

    /**
     * Asset tracks are read from their path under folder, as the screens do. A track with a web uri
     * is read from its URL, other tracks from the file at uri.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(Playlist.assetPath(folder, item.uri));
        }
        if (item.hasWebUri()) {
            // A web track is downloaded in full here, on the worker thread, because openStream
            // blocks.
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    /** Copies in to out and closes both. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // The check sits inside try so that the finally block still closes in when there is no
            // output.
            if (out == null) {
                throw new IOException("No output");
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    // onHandleIntent runs on a worker thread, and toasts need the main thread.
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                // The application context is used because the service may have stopped by the time
                // the posted toast runs.
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
