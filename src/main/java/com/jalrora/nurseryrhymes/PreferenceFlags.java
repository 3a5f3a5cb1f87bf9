/*
 * Keeps the two cache switches as static fields that the getters read; the fields are
 * package-private and not final, so code in this package may change them.
 */
package com.jalrora.nurseryrhymes;

/**
 * Switches for the audio cache. Both are on; there is no settings screen for them.
 */
public final class PreferenceFlags {

    static boolean cacheEnabled = true;
    static boolean autoDownloadEnabled = true;

    private PreferenceFlags() {
    }

    /**
     * Whether items may be downloaded and kept offline.
     */
    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * Whether queued items are downloaded again when a screen syncs its cache records.
     */
    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
