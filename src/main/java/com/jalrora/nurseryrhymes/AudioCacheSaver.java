/*
 * Runs as a foreground IntentService: onStartCommand shows the shared notification before the
 * request is queued, and onHandleIntent looks up the map AudioCacheService has registered under
 * FILENAME, writes it through save and broadcasts the outcome with the name. Without a registered
 * map nothing is written and the answer is ERROR. save and foregroundNotification are static, so
 * AudioCacheUpdater reuses them for its own writes and its own foreground notification.
 */
package com.jalrora.nurseryrhymes;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder, in the
 * foreground and on a background thread, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Kept apart from AudioCacheUpdater's 7302.
     */
    private static final int NOTIFICATION_ID = 7301;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to go to the foreground at once.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FILENAME") : null;
        boolean saved = false;
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                save(this, filename, map);
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
        }
        Intent in = new Intent(saved ? "com.jalrora.nurseryrhymes.AudioCacheSaver.broadcast.SAVED"
                : "com.jalrora.nurseryrhymes.AudioCacheSaver.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.jalrora.nurseryrhymes.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }

    /**
     * Writes the map to a temporary file and renames it onto the named file, so a reader never
     * sees half a file.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The temporary file sits next to the target in the same folder, so renameTo stays on one
        // file system and puts the new content in place in one step.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
        // When the rename fails, the old file is left as it was and the temporary copy is removed
        // before the error is thrown.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * The notification the cache file services show while they work, on the cache's channel, which
     * AudioCacheService creates before it starts them.
     */
    static Notification foregroundNotification(Context context) {
        // setOnlyAlertOnce stops repeated starts from alerting again while the notification is
        // already showing.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
