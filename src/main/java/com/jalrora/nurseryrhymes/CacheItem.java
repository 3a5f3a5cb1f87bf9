/*
 * A plain mutable record of one cached audio item: its status, the name of its downloaded file,
 * whether a whole copy is kept, and a stored position.
 */
package com.jalrora.nurseryrhymes;

/**
 * One record of the audio cache, kept by AudioCacheMap under the item's URI.
 */
public class CacheItem {

    /**
     * Download states and the playback states the screens mark on the record.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Starts at NONE, which records from empty() keep.
     */
    public Status status = Status.NONE;
    /**
     * Where the downloaded copy lives (AudioCacheMap.getFilePath resolves it), "" when none.
     */
    public String fileName = "";
    /**
     * Set while a complete downloaded copy is kept.
     */
    public boolean offline;
    /**
     * The stored playback position in milliseconds.
     */
    public int position;

    /**
     * A neutral record for unknown keys.
     */
    public static CacheItem empty() {
        // A new object on each call, so callers may change it freely.
        return new CacheItem();
    }
}
