/*
 * Nests StatusListener, so implementers and callers alike refer to the cache status callback as
 * ServiceHolder.StatusListener.
 */
package com.jalrora.nurseryrhymes;

/**
 * Marks a service that clients bind to and hold. It declares no methods of its own and carries
 * the listener type for the cache's status changes.
 */
public interface ServiceHolder {

    /**
     * Told when the cache status of the item with the given key changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
