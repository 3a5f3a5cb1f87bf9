/*
 * Declares the callback through which a stream status lookup, such as RemoteTrackInfoTask, reports
 * its errors and its result; the class only holds the interface and cannot be instantiated.
 */
package com.jalrora.nurseryrhymes;

/**
 * Holds the listener of the live stream's status lookup.
 */
final class PlaylistEvents {

    private PlaylistEvents() {
    }

    interface PlaylistListener {

        /**
         * Called on the main thread, also after onError; result is then null.
         */
        void onPlaylistResult(StreamInfo result);

        /**
         * streamUrl is the stream URL that was asked about. errCode -1: the status page could not be
         * read, -3: there is no status page; both are lasting. -2: the server could not be reached.
         */
        void onError(String streamUrl, int errCode);
    }
}
