package com.jalrora.nurseryrhymes;

/**
 * Receives the tags a metadata task read.
 */
interface TrackInfoListener {

    /**
     * Called on the main thread; trackInfo is null when nothing could be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
