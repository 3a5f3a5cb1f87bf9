/*
 * Each SET_DOWNLOADED request goes to update, which takes the registered map for the file, or else
 * reads the file with AudioCacheLoader.load, or else starts an empty map. It then records the
 * path, the offline flag and DOWNLOADED, and writes the file with AudioCacheSaver.save. A local
 * broadcast answers with KEY, adding PATH and the autoplay extras on success.
 */
package com.jalrora.nurseryrhymes;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the service's current file, and saves that file. The registered map for the file is updated when
 * there is one, so it cannot later overwrite the change; otherwise the file is read. Answers SAVED
 * with the autoplay extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 7302;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it has to go to the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without a broadcast.
        if (intent != null && "com.jalrora.nurseryrhymes.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            update(intent);
        }
    }

    private void update(Intent request) {
        String filename = request.getStringExtra("com.jalrora.nurseryrhymes.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.jalrora.nurseryrhymes.extra.KEY");
        String path = request.getStringExtra("com.jalrora.nurseryrhymes.extra.PATH");
        boolean saved = false;
        // A missing name or key skips all work and answers ERROR; a null path still passes here,
        // and setFilePath then ignores it.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    // A map read here or created empty has no listener, so the setters below
                    // notify nobody; a registered map's listener hears each change.
                    map = getFileStreamPath(filename).exists() ? AudioCacheLoader.load(this, filename) : new AudioCacheMap(null);
                }
                // Each setter creates the record when needed; in this order a listener hears
                // DOWNLOADED only after the path and the flag are in place.
                map.setFilePath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.save(this, filename, map);
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
        }
        Intent in = new Intent(saved ? "com.jalrora.nurseryrhymes.AudioCacheUpdater.broadcast.SAVED"
                : "com.jalrora.nurseryrhymes.AudioCacheUpdater.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.jalrora.nurseryrhymes.extra.KEY", key);
        // Only a successful answer carries the autoplay extras.
        if (saved) {
            in.putExtra("com.jalrora.nurseryrhymes.extra.PATH", path);
            in.putExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY", request.getBooleanExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY", false));
            PendingIntent autoPlayIntent = request.getParcelableExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
                in.putExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }
}
