package com.jalrora.nurseryrhymes;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the service's current file, and saves that file. The registered map for the file is updated when
 * there is one, so it cannot later overwrite the change; otherwise the file is read. Answers SAVED
 * with the autoplay extras, or ERROR.
 */
public class AudioCacheUpdater extends Service {

    private static final int NOTIFICATION_ID = 7302;
    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.setDirectory(this);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Started with startForegroundService, so it has to go to the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (intent != null && "com.jalrora.nurseryrhymes.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
                    update(intent);
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void update(Intent request) {
        String filename = request.getStringExtra("com.jalrora.nurseryrhymes.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.jalrora.nurseryrhymes.extra.KEY");
        String path = request.getStringExtra("com.jalrora.nurseryrhymes.extra.PATH");
        boolean saved = false;
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = getFileStreamPath(filename).exists() ? AudioCacheLoader.load(this, filename) : new AudioCacheMap(null);
                }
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
