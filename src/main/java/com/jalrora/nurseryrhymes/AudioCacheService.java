/*
 * Runs an Android service that keeps a map of audio downloads, keyed by source URI, for one named
 * cache file at a time. Slow work goes to other started services: FileDownloader fetches files,
 * AudioCacheLoader and AudioCacheSaver read and write cache files, AudioCacheUpdater records a
 * download into a cache file that is no longer current, and FileDeleter removes files. Their
 * outcomes come back as local broadcasts to four inner receivers, which update cacheMap and
 * announce the results again as AudioCache broadcasts. Maps are registered by file name in a
 * static registry before the saver starts, because the saver receives only that name.
 * lastChangeTime and lastSaveTime mark the map dirty, and flushCache writes it when the last
 * counted download ends and on destroy, while activeDownloads and pendingDownloads decide when the
 * service leaves the foreground.
 */
package com.jalrora.nurseryrhymes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service is both started and bound: AudioCache actions arrive through onStartCommand, and
 * onBind hands each binding client a new ServiceBinder around this instance. Receivers registered
 * with LocalBroadcastManager are called on the main thread.
 */
public class AudioCacheService extends Service implements ServiceHolder {

    /**
     * Set in onCreate, it carries both the helpers' results and every AudioCache broadcast sent
     * here, so none of these broadcasts leave the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When not null, it is told of each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private ServiceHolder.StatusListener listener;
    /**
     * Wall-clock milliseconds. saveStartTime is taken as each saver starts and becomes
     * lastSaveTime only on a matching SAVED; lastChangeTime is what isChangedSinceSave compares
     * against it.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * The name whose save is running, or empty. startSaver refuses a second save of the same name,
     * and saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * The name whose plain load is running, or empty. loadFile will not start the same name twice
     * while it is set.
     */
    private String loadingFilename;
    /**
     * The name of the cache file that cacheMap belongs to. It stays empty until a file is
     * selected, and each download is tagged with it so its result can be matched back.
     */
    private String currentFilename = "";
    /**
     * When not empty, it is loaded once the saver reports any outcome. loadFile clears it when it
     * starts that name itself.
     */
    private String queuedFilename = "";
    /**
     * Counts downloads started here that have not yet ended. It is clamped at zero, and reaching
     * zero flushes the cache and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs of downloads in flight. The set is null rather than empty: it is created on the first
     * add and dropped when its last key is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so registered maps outlive any one service instance. It is created lazily as a
     * ConcurrentHashMap, which rejects null keys and values, hence the null checks before each
     * put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Turns a deletion result from AudioCacheMap into a DELETED broadcast, or into an ERROR
     * broadcast whose message names the path that could not be removed.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                AudioCacheService.this.sendDeleted(key, path);
            } else {
                AudioCacheService.this.sendErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Instance field initializers run in textual order, so deleteCallback must stay declared above
     * this line; otherwise the map would be built with a null callback.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Every status change counts as a change for isChangedSinceSave. It goes out as a
     * STATUS_CHANGE broadcast carrying the enum name and the key, and is then passed to listener.
     */
    private ServiceHolder.StatusListener statusListener = new ServiceHolder.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent in = new Intent();
            in.setAction("com.jalrora.nurseryrhymes.AudioCache.broadcast.STATUS_CHANGE");
            in.addCategory(Intent.CATEGORY_DEFAULT);
            in.putExtra("com.jalrora.nurseryrhymes.extra.STATUS", status.name());
            in.putExtra("com.jalrora.nurseryrhymes.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(in);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Sets up the notification channel, the map and the four receivers. Each receiver is
     * registered only while its field is null, so the fields also mark registration, and onDestroy
     * clears them again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache's files go to files/audio; its helper services are started only from here.
        AudioCacheMap.setDirectory(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on, and this id must match the one given to the
        // builder in getNotificationBuilder. Low importance with no badge, lights, vibration or
        // lock-screen display keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map, or AudioCacheMap.EMPTY, is replaced so that the status listener below is
        // never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Assigned here rather than passed at construction, because statusListener is declared
        // after cacheMap and is still null when cacheMap is built.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrora.nurseryrhymes.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.jalrora.nurseryrhymes.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.jalrora.nurseryrhymes.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.jalrora.nurseryrhymes.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.jalrora.nurseryrhymes.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrora.nurseryrhymes.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jalrora.nurseryrhymes.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jalrora.nurseryrhymes.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrora.nurseryrhymes.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jalrora.nurseryrhymes.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.jalrora.nurseryrhymes.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jalrora.nurseryrhymes.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrora.nurseryrhymes.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.jalrora.nurseryrhymes.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.jalrora.nurseryrhymes.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered first, so no late result can change state during teardown.
     * Unsaved changes are then flushed. The map's callbacks are cleared last, because a map held
     * by the static registry can outlive this service and must not call back into it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        flushCache();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when FILENAME is missing or empty,
     * and do nothing when both are empty. ONLY_IF_CHANGED skips the save while isChangedSinceSave
     * is false. DELETE reads its key from FROM_URI. START_NOT_STICKY means the system does not
     * restart the service after killing it, so work in flight is not resumed. An intent without an
     * action throws at the first equals.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.jalrora.nurseryrhymes.AudioCache.action.START")) {

        } else if (action.equals("com.jalrora.nurseryrhymes.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.jalrora.nurseryrhymes.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.jalrora.nurseryrhymes.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.jalrora.nurseryrhymes.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.jalrora.nurseryrhymes.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FROM_URI");
            boolean forceDownload = intent.getBooleanExtra("com.jalrora.nurseryrhymes.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY_INTENT");
            download(fromUri, forceDownload, autoPlay, autoPlayIntent);
        } else if (action.equals("com.jalrora.nurseryrhymes.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FROM_URI");
            delete(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, and a later map under the
     * same name replaces the earlier one.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, when nothing has been registered yet, or when no map is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Saves the map in use under currentFilename only when it has changed since the last confirmed
     * save. startSaver then still skips an empty name, or a save of that name that is already
     * running.
     */
    private void flushCache() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Records in the service's private preferences that a cache file needs no further merging, and
     * loadAndMerge checks the same notfound_ key. apply writes the preferences in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, because the intent carries
     * only the name. A second save of a name already being saved is dropped. Since lastSaveTime
     * then moves only to the first save's start time, changes made later stay dirty for the next
     * flush. ContextCompat.startForegroundService uses startForegroundService on API 26 and later
     * and startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent cacheSaverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cache);
            cacheSaverIntent.putExtra("com.jalrora.nurseryrhymes.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, cacheSaverIntent);
        }
    }

    /**
     * With no registered map, an empty map (or, when save is set, the map in use) becomes current,
     * is registered at once, and the file is loaded in the background. With a registered map, that
     * map takes over this service's callbacks. When save is set, the map in use is merged into it
     * first.
     */
    private void selectFile(String filename, boolean save) {
        // A map already registered under the name takes priority over the one in use.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // Kept when save is set, so records made before the first file is chosen (downloads
            // asked for by intent) are merged into the file once it is loaded.
            map = save && cacheMap != null ? cacheMap : new AudioCacheMap(deleteCallback);
            // Registered before loadFile, so the getCacheMap inside the selectFile that LOADED
            // triggers finds this same map and merges nothing into it.
            cacheMap = map;
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // Callbacks are set again because a registered map may still hold those of an earlier
            // service instance, or none at all after onDestroy cleared them.
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when it is already the
            // one in use.
            if (save && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Both times are wall-clock milliseconds. lastChangeTime moves on every status change and
     * after loads and merges. lastSaveTime moves only when the saver confirms SAVED for
     * savingFilename, to the time that save was started.
     */
    private boolean isChangedSinceSave() {
        // Example: a save starts at 100 and a status change lands at 150. When SAVED arrives,
        // lastSaveTime becomes 100, and 150 > 100 keeps the map dirty. Both values start at 0, so
        // nothing counts as changed before the first change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A single builder is made on first use and reused, so download and the PROGRESS handler share
     * one title, icon and channel. setOnlyAlertOnce keeps repeated progress updates from alerting
     * again, and setOngoing keeps the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves whatever map is in use at the moment of the call under the given name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader unless that name is already loading. loadingFilename stays set until
     * LOADED for the current file, or CANCELLED, FILE_NOT_FOUND or ERROR for that name, clears it.
     * Unlike the saver, the loader is started with plain startService.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent cacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
            cacheLoaderIntent.putExtra("com.jalrora.nurseryrhymes.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(cacheLoaderIntent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * These setters, like the readers further down, do nothing once onDestroy has cleared
     * cacheMap.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, value);
        }
    }

    /**
     * Null-safe on both sides, so it also works before any download has been added.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * ArraySet holds no duplicates, so adding a key that is already pending changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * filename must not be null. An empty name is ignored, and passing the current name does
     * nothing. With a current file, its map is registered and saved under the old name before
     * switching. With none, selectFile is asked to merge, so the map in use is kept for the new
     * name.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // With no current file yet, the map in use is adopted under the new name by
                // selectFile with save set, instead of being saved under an empty name.
                boolean currentFileMissing = currentFilename == null || currentFilename.length() == 0;
                if (!currentFileMissing) {
                    // Registered here as well, because startSaver registers nothing when a save of
                    // this name is already running.
                    registerCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    selectFile(filename, true);
                    return;
                }
            }
            // Also reached when cacheMap is null after onDestroy, so selectFile builds a map, or
            // adopts a registered one, for the name.
            selectFile(filename, false);
        }
    }

    /**
     * Plain request: cached files are reused, and nothing plays when the download ends.
     */
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. Returns false when there is no map, the URI is null or empty, or
     * caching is disabled with no usable cached file. A cache entry whose file is missing falls
     * through to a new download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        // Built first with empty content text, so a file name left by an earlier PROGRESS update
        // does not show when startForeground uses it.
        Notification n = getNotificationBuilder().setContentText("").build();
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (overwrite || !cacheMap.isInCache(fromUri)) {
                ;
            } else {
                // The file is already cached: it is marked READY and reported as ALREADY_IN_CACHE
                // instead of being downloaded again.
                String filePath = cacheMap.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent in = new Intent();
                    in.setAction("com.jalrora.nurseryrhymes.AudioCache.broadcast.ALREADY_IN_CACHE");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra("com.jalrora.nurseryrhymes.extra.FROM_URI", fromUri);
                    in.putExtra("com.jalrora.nurseryrhymes.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(in);
                    return true;
                }
            }
            // The item is marked QUEUED, and its target path is generated and stored in the map
            // before the downloader starts. TO_PATH is then read back from the map.
            if (PreferenceFlags.isCacheEnabled()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File dirs = new File(cacheMap.getDirectory());
                dirs.mkdirs();
                String toPath = cacheMap.generateFilePath(fromUri);
                cacheMap.setFilePath(fromUri, toPath);
                Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
                fileDownloaderIntent.putExtra("com.jalrora.nurseryrhymes.extra.FROM_URI", fromUri);
                fileDownloaderIntent.putExtra("com.jalrora.nurseryrhymes.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                fileDownloaderIntent.putExtra("com.jalrora.nurseryrhymes.extra.ACCEPT_HEADER", "audio/*");
                fileDownloaderIntent.putExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY", autoPlay);
                // Tags the download with the file that is current now. FileDownloaderReceiver
                // compares this tag with currentFilename to decide which map records the result.
                fileDownloaderIntent.putExtra("com.jalrora.nurseryrhymes.extra.AUDIO_CACHE_FILENAME", currentFilename);
                fileDownloaderIntent.putExtra("com.jalrora.nurseryrhymes.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    fileDownloaderIntent.putExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                fileDownloaderIntent.putExtra("com.jalrora.nurseryrhymes.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                fileDownloaderIntent.putStringArrayListExtra("com.jalrora.nurseryrhymes.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a started download raises activeDownloads and puts the service in the
                // foreground with the shared download notification; its end counts it down.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, n);
                startService(fileDownloaderIntent);
                // Marked pending last, so a repeat request for the same URI returns true early
                // while this download runs.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only queued or downloading items are cancelled. The downloader's CANCELLED broadcast then
     * updates the status and the counters; this method changes neither.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent in = new Intent("com.jalrora.nurseryrhymes.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                in.putExtra("com.jalrora.nurseryrhymes.extra.FROM_URI", fromUri);
                in.putExtra("com.jalrora.nurseryrhymes.extra.TIMESTAMP", System.currentTimeMillis());
                in.putExtra("com.jalrora.nurseryrhymes.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(in);
            }
        }
    }

    /**
     * Returns true as soon as the key is found in the cache, before the file is gone; the outcome
     * arrives later as a DELETED or ERROR broadcast. A recorded file that no longer exists only
     * resets the entry to READY with its flag cleared, with no broadcast. Returns false when
     * caching is disabled, the map is gone, or the key is empty or unknown.
     */
    public final boolean delete(String key) {
        boolean deleted = false;
        if (cacheMap != null && key != null && key.length() > 0 && PreferenceFlags.isCacheEnabled()) {
            if (cacheMap.isInCache(key)) {
                deleted = true;
                final String path = cacheMap.getFilePath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    cacheMap.setFlag(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    AudioCacheService.this.sendDeleted(key, path);
                                } else {
                                    AudioCacheService.this.sendErrorMessage(key,
                                            AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setFlag(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
            }
        }
        return deleted;
    }

    /**
     * Once onDestroy has cleared cacheMap, these readers fall back to CacheItem.empty(), false or
     * an empty path.
     */
    public final CacheItem getCacheItem(String item) {
        if (cacheMap != null) {
            return cacheMap.getItem(item);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String item) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(item);
        }
        return false;
    }

    public final boolean isInCache(String item) {
        if (cacheMap != null) {
            return cacheMap.isInCache(item);
        }
        return false;
    }

    public final String getFilePath(String item) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(item);
        }
        return "";
    }

    /**
     * Pulls the entries of another cache file into the map in use. A name marked by markNotFound
     * is never loaded again, and the current file is skipped because it is already in memory.
     * MERGE_AND_DELETE tells AudioCacheLoaderReceiver to merge the result and delete that file
     * instead of switching to it. Unlike loadFile, this sets no loadingFilename, and a null name
     * throws.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent cacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
                cacheLoaderIntent.putExtra("com.jalrora.nurseryrhymes.extra.FILENAME", filename);
                cacheLoaderIntent.putExtra("com.jalrora.nurseryrhymes.extra.MERGE_AND_DELETE", true);
                startService(cacheLoaderIntent);
            }
        }
    }

    /**
     * The send helpers below announce results to the app through the local broadcast manager, each
     * with CATEGORY_DEFAULT and with the key or file name as an extra.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent in = new Intent();
        in.setAction("com.jalrora.nurseryrhymes.AudioCache.broadcast.DOWNLOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.jalrora.nurseryrhymes.extra.FROM_URI", fromUri);
        in.putExtra("com.jalrora.nurseryrhymes.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(in);
    }

    final void sendDeleted(String fromUri, String toPath) {
        Intent in = new Intent();
        in.setAction("com.jalrora.nurseryrhymes.AudioCache.broadcast.DELETED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.jalrora.nurseryrhymes.extra.FROM_URI", fromUri);
        in.putExtra("com.jalrora.nurseryrhymes.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(in);
    }

    final void sendLoaded(String filename) {
        Intent in = new Intent();
        in.setAction("com.jalrora.nurseryrhymes.AudioCache.broadcast.LOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.jalrora.nurseryrhymes.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(in);
    }

    final void sendCancelled(String filename) {
        Intent in = new Intent();
        in.setAction("com.jalrora.nurseryrhymes.AudioCache.broadcast.CANCELLED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.jalrora.nurseryrhymes.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(in);
    }

    /**
     * Carries an empty FILE, so listeners cannot tie this error to an item. sendErrorMessage names
     * both the key and a message.
     */
    final void sendError() {
        Intent in = new Intent();
        in.setAction("com.jalrora.nurseryrhymes.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.jalrora.nurseryrhymes.extra.FILE", "");
        broadcastManager.sendBroadcast(in);
    }

    final void sendErrorMessage(String key, String errorMessage) {
        Intent in = new Intent();
        in.setAction("com.jalrora.nurseryrhymes.AudioCache.broadcast.ERROR");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.jalrora.nurseryrhymes.extra.ERROR_MESSAGE", errorMessage);
        in.putExtra("com.jalrora.nurseryrhymes.extra.FILE", key);
        broadcastManager.sendBroadcast(in);
    }

    /**
     * Handles every FileDownloader outcome. The map in use records a result when the download's
     * tag matches currentFilename, or when the map already lists the key as downloaded. Counters
     * move only for downloads that the tag or pendingDownloads shows were counted here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean managesCache = false;
            String audioCacheFilename = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.AUDIO_CACHE_FILENAME");
            // A download tagged while no file was current carries an empty name, and that still
            // matches as long as currentFilename stays empty.
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename)) {
                managesCache = true;
            }
            if ("com.jalrora.nurseryrhymes.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Only this map's status is changed; the download is also re-added to
                    // pendingDownloads, so a repeat request for the key returns early.
                    if (managesCache || cacheMap.isDownloaded(key)) {
                        String path = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        Intent in = new Intent();
                        in.setAction("com.jalrora.nurseryrhymes.AudioCache.broadcast.DOWNLOADING");
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        in.putExtra("com.jalrora.nurseryrhymes.extra.FROM_URI", key);
                        in.putExtra("com.jalrora.nurseryrhymes.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(in);
                    }
                }
            }
            if ("com.jalrora.nurseryrhymes.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (managesCache || cacheMap.isDownloaded(key)) {
                        String path = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.TO_PATH");
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // Fires the caller's PendingIntent once the file is written. A
                        // PendingIntent that was cancelled meanwhile is ignored.
                        if (intent.getBooleanExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        AudioCacheService.this.sendDownloaded(key, path);
                    }
                    // Only a download started for the current file, or one still in
                    // pendingDownloads, releases a slot in activeDownloads, also when the current
                    // file has changed since. Broadcasts for downloads this service never counted
                    // leave the counter alone.
                    boolean complete = managesCache || isPending(key);
                    // complete must be read before the key leaves pendingDownloads, or isPending
                    // would be false by now.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (complete) {
                        activeDownloads--;
                        // Clamped at zero. When the last counted download ends, unsaved changes
                        // are flushed and the foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                    if (!managesCache) {
                        // the download belongs to another cache file, so let the updater record it there
                        String path = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.TO_PATH");
                        // All four values must be present; otherwise the other cache file gets no
                        // record of this download.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent audioCacheUpdaterIntent = new Intent("com.jalrora.nurseryrhymes.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the downloader's extras passes AUTOPLAY and
                                // AUTOPLAY_INTENT on to the updater, together with the explicit
                                // file name, key and path.
                                audioCacheUpdaterIntent.putExtras(intent.getExtras());
                            }
                            audioCacheUpdaterIntent.putExtra("com.jalrora.nurseryrhymes.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            audioCacheUpdaterIntent.putExtra("com.jalrora.nurseryrhymes.extra.KEY", key);
                            audioCacheUpdaterIntent.putExtra("com.jalrora.nurseryrhymes.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, audioCacheUpdaterIntent);
                        }
                    }
                }
            } else if ("com.jalrora.nurseryrhymes.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates only the notification; status and counters stay as they are. The byte
                // counts are cast to int for setProgress, so with 250000 of 1000000 bytes the bar
                // shows a quarter.
                String key = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (managesCache || cacheMap.isDownloaded(key)) {
                        long progressBytes = intent.getLongExtra("com.jalrora.nurseryrhymes.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.jalrora.nurseryrhymes.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            // Keeps the last path segment for the notification text: "/x/y/z.mp3"
                            // has its last '/' at index 4, which leaves "z.mp3". A path with only
                            // backslashes is cut at the last one, and a path with no separator is
                            // shown whole.
                            int idx = filename.lastIndexOf('/');
                            if (idx < 0) {
                                idx = filename.lastIndexOf('\\');
                            }
                            if (idx >= 0) {
                                filename = filename.substring(idx + 1);
                            }
                        }
                        Notification n = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground in download, so the foreground
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.jalrora.nurseryrhymes.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (managesCache || cacheMap.isDownloaded(key)) {
                        // Only a map that records the key gets the CANCELLED status; the counters
                        // below are handled apart from it.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    }
                    // A counted download ends here even when the current file has changed since.
                    boolean complete = managesCache || isPending(key);
                    if (complete) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.jalrora.nurseryrhymes.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (managesCache || cacheMap.isDownloaded(key)) {
                        // The downloader's own message is forwarded when present. Otherwise a
                        // generic ERROR with an empty FILE goes out.
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent in = new Intent();
                            in.setAction("com.jalrora.nurseryrhymes.AudioCache.broadcast.ERROR");
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            in.putExtra("com.jalrora.nurseryrhymes.extra.ERROR_MESSAGE", errorMessage);
                            in.putExtra("com.jalrora.nurseryrhymes.extra.FILE", key);
                            broadcastManager.sendBroadcast(in);
                        } else {
                            AudioCacheService.this.sendError();
                        }
                    }
                    // A counted download ends here even when the current file has changed since.
                    boolean complete = managesCache || isPending(key);
                    // The key leaves pendingDownloads only for a counted download, so an uncounted
                    // one stays pending.
                    if (complete) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Matches saver outcomes to savingFilename and ignores results for any other name. Each
     * matched outcome clears savingFilename so the name can be saved again, then loads
     * queuedFilename if one is waiting. Only SAVED moves lastSaveTime, so after CANCELLED or ERROR
     * the map stays dirty and the next flushCache tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrora.nurseryrhymes.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The time the save started: changes made while it ran are saved by the next one.
                    lastSaveTime = saveStartTime;
                    // The app hears of the save only after lastSaveTime has moved, so a listener
                    // that asks isChangedSinceSave at once sees the new state.
                    Intent in = new Intent();
                    in.setAction("com.jalrora.nurseryrhymes.AudioCache.broadcast.SAVED");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra("com.jalrora.nurseryrhymes.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(in);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.jalrora.nurseryrhymes.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.sendCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.jalrora.nurseryrhymes.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Two kinds of load arrive here: plain loads of the current file from loadFile, and merge
     * loads from loadAndMerge, told apart by MERGE_AND_DELETE. Merge results never touch
     * loadingFilename, because loadAndMerge never sets it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrora.nurseryrhymes.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.jalrora.nurseryrhymes.extra.MERGE_AND_DELETE", false)) {
                        // A merge load is dropped without any broadcast when its name has become
                        // current since, or when no map is registered under it.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteCallback = deleteCallback;
                                    map.statusListener = statusListener;
                                    // The map in use is merged into the loaded map, which then
                                    // replaces it and is registered under the current name.
                                    // Example: with "a" current and "b" merged, b's map takes in
                                    // a's entries, becomes cacheMap under "a", and "b" is removed
                                    // from the registry below.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerCacheMap(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. That file is deleted in the background and the result
                                // of the deletion is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // Marked so loadAndMerge never merges this name again, even while
                                // its deletion is still running.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                // Counts as a change, so the next flush saves the merged map under
                                // the current name.
                                lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.sendLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load counts only for the current file; selectFile with save set
                        // merges the map in use into the loaded map when they differ.
                        // loadingFilename is cleared only after selectFile, so if no map is
                        // registered for the name, the loadFile inside selectFile sees the name
                        // still loading and starts nothing.
                        if (filename.equals(currentFilename)) {
                            selectFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.sendLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.jalrora.nurseryrhymes.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FILENAME");
                // Only the running load's name is acted on; a cancelled merge load does not match
                // it and is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.sendCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.jalrora.nurseryrhymes.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FILENAME");
                // A merge file that does not exist is marked, so loadAndMerge stops asking for it;
                // a missing plain file is reported as an error.
                if (intent.getBooleanExtra("com.jalrora.nurseryrhymes.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.sendError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.jalrora.nurseryrhymes.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FILENAME");
                // Merge errors are ignored and the name is not marked, so a later loadAndMerge may
                // try that file again.
                if (!intent.getBooleanExtra("com.jalrora.nurseryrhymes.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.sendError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file that is not
     * current. SAVED always fires autoplay when asked and announces DOWNLOADED. CANCELLED and
     * ERROR send no broadcast at all. Each outcome counts against activeDownloads only while its
     * key is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrora.nurseryrhymes.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.PATH");
                    if (intent.getBooleanExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.jalrora.nurseryrhymes.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Read before the key is removed below, so that a key still pending here is
                    // counted.
                    boolean complete = isPending(key);
                    if (complete) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.sendDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.sendDownloaded(key, path);
                    }
                }
            } else if ("com.jalrora.nurseryrhymes.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A key that is no longer pending leaves the counter and the foreground state
                    // alone.
                    boolean complete = isPending(key);
                    if (complete) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.jalrora.nurseryrhymes.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.jalrora.nurseryrhymes.extra.KEY");
                if (key != null && key.length() > 0) {
                    // As with CANCELLED, the item's status in the map in use is not changed here.
                    boolean complete = isPending(key);
                    if (complete) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

}
