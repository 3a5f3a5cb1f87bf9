/*
 * Holds the download records, one CacheItem per item URI in insertion order, and turns relative
 * stored file names into paths under a shared download folder. The setters create a record on
 * first use and call the status listener only when something changed. merge folds in another map's
 * records and deletes files that a newer record replaced. write and read store the whole map in a
 * binary file that starts with a format number. Changes are made under the map's lock, while
 * listener calls and file deletion happen after it is released.
 */
package com.jalrora.nurseryrhymes;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records, keyed by item URI. Every method is synchronized, because the map is changed
 * from the main thread and from background tasks. Listeners are told after the lock is released.
 */
public class AudioCacheMap {

    /**
     * Told when merge has deleted (or failed to delete) the file of a record it replaced.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * An inert map, never changed.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FORMAT = 0x41434D01;
    /**
     * The download folder. AudioCacheService points it at files/audio when it is created; until
     * then it lies under java.io.tmpdir, which is the app's cache folder on a device.
     */
    private static volatile String directory = new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();

    /**
     * notifyChanged reads this once into a local, so a listener cleared by another thread between
     * the check and the call is not invoked through null.
     */
    volatile ServiceHolder.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    /**
     * Insertion order is kept, so write stores records in the order they were first added and read
     * restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Relative file names already stored resolve against the new folder after this call, because
     * resolve reads the field each time.
     */
    static void setDirectory(Context context) {
        directory = new File(context.getFilesDir(), "audio").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path under the download folder, the same for the same URI, keeping the URI's file name.
     */
    public String generateFilePath(String key) {
        String name = key;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        // Without a '/' before end, lastIndexOf gives -1 and the name starts at 0; a key starting
        // with '?' gives an empty name and a path of just the hash and '_'.
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Takes a key or a stored file name and returns the absolute path, or "" when there is none.
     */
    public String getFilePath(String keyOrFileName) {
        String path;
        synchronized (this) {
            CacheItem item = items.get(keyOrFileName);
            // An unknown argument is taken to be a file name itself; resolve runs outside the lock
            // because it reads only the argument and the folder.
            path = item != null ? item.fileName : keyOrFileName;
        }
        return resolve(path);
    }

    /**
     * Whether a record exists for the key.
     */
    public synchronized boolean isDownloaded(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Whether the record has an offline copy.
     */
    public synchronized boolean isInCache(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.offline;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * A copy of the record, or an empty one for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Changes to the returned object never reach the map.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item;
        synchronized (this) {
            // known is taken before record creates a missing entry, so a new record always
            // notifies, even when the value equals the new record's default.
            boolean known = items.containsKey(key);
            item = record(key);
            // A null or empty key yields no record, so the call does nothing.
            if (item == null || known && item.status == status) {
                return;
            }
            item.status = status;
        }
        // The listener runs after the lock is released, so it never runs while this map's monitor
        // is held.
        notifyChanged(key, status);
    }

    public void setFlag(String key, boolean value) {
        CacheItem.Status status;
        synchronized (this) {
            boolean known = items.containsKey(key);
            CacheItem item = record(key);
            if (item == null || known && item.offline == value) {
                return;
            }
            item.offline = value;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    public void setFilePath(String key, String path) {
        CacheItem.Status status;
        synchronized (this) {
            boolean known = items.containsKey(key);
            CacheItem item = record(key);
            // Equality is checked on the stored text, not on the resolved path.
            if (item == null || path == null || known && path.equals(item.fileName)) {
                return;
            }
            item.fileName = path;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    /**
     * Stores the playback position of the item.
     */
    public void setProgress(String key, int progress) {
        CacheItem.Status status;
        synchronized (this) {
            boolean known = items.containsKey(key);
            CacheItem item = record(key);
            if (item == null || known && item.position == progress) {
                return;
            }
            item.position = progress;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    /**
     * Takes in the records of other, which win over this map's. A status of NONE or a missing file
     * in other keeps this map's value. When other's record names another file, this map's file is
     * deleted and the result goes to deleteCallback.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> incoming;
        // The records are copied under other's lock and applied under this one, so the two locks
        // are never held at once and two maps merging into each other cannot deadlock.
        synchronized (other) {
            incoming = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                incoming.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        List<String> changed = new ArrayList<>();
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem old = items.get(entry.getKey());
                if (old != null) {
                    // Example: old {DOWNLOADED, "a.mp3"} and incoming {NONE, "b.mp3"} give
                    // {DOWNLOADED, "b.mp3"} with incoming's offline flag, and the resolved path of
                    // a.mp3 is queued for deletion.
                    if (item.status == CacheItem.Status.NONE) {
                        item.status = old.status;
                    }
                    // The old file and its offline flag are kept together, so the flag keeps
                    // describing that file.
                    if (item.fileName.length() == 0) {
                        item.fileName = old.fileName;
                        item.offline = old.offline;
                    } else if (old.fileName.length() > 0 && !resolve(old.fileName).equals(resolve(item.fileName))) {
                        dropped.add(new String[]{entry.getKey(), resolve(old.fileName)});
                    }
                }
                items.put(entry.getKey(), item);
                changed.add(entry.getKey());
            }
        }
        // Only files that still exist are passed on; the result goes to whatever deleteCallback is
        // set when it arrives.
        for (final String[] drop : dropped) {
            if (new File(drop[1]).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        DeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onDeleteResult(drop[0], drop[1], result);
                        }
                    }
                }).execute(drop[1]);
            }
        }
        for (String key : changed) {
            // getStatus reads the status at notification time, which another thread may already
            // have changed since the merge.
            notifyChanged(key, getStatus(key));
        }
    }

    /**
     * Writes every record: key, status name, file name, offline flag and position.
     */
    public synchronized void write(DataOutputStream out) throws IOException {
        // writeUTF fails with an IOException for a string over 65535 encoded bytes, so one such
        // key or file name fails the whole write.
        out.writeInt(FORMAT);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.offline);
            out.writeInt(item.position);
        }
    }

    /**
     * Reads what write wrote into a new map without callbacks.
     */
    public static AudioCacheMap read(DataInputStream in) throws IOException {
        // read mirrors write field for field; a layout change has to be made in both, or files
        // written by one are misread by the other.
        if (in.readInt() != FORMAT) {
            throw new IOException("Not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                // An unknown status name becomes NONE instead of failing the whole file.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.NONE;
            }
            item.fileName = in.readUTF();
            item.offline = in.readBoolean();
            item.position = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * The record for the key, created when missing; null for a null or empty key.
     */
    private CacheItem record(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * An absolute path for a stored file name, "" for none.
     */
    private static String resolve(String path) {
        if (path == null || path.length() == 0) {
            return "";
        }
        // Absolute names are kept as they are; relative ones are joined to the folder current at
        // this call.
        return new File(path).isAbsolute() ? path : new File(directory, path).getAbsolutePath();
    }

    private void notifyChanged(String key, CacheItem.Status status) {
        ServiceHolder.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        // A null file name becomes "", which merge relies on when it calls length on its copies.
        copy.fileName = item.fileName != null ? item.fileName : "";
        copy.offline = item.offline;
        copy.position = item.position;
        return copy;
    }
}
