/*
 * Shared static helpers for the AsyncTask subclasses that read audio tags. A subclass sets the
 * retriever's data source, calls readTrackInfo to get a TrackInfo or null, and then calls release
 * to free the retriever.
 */
package com.jalrora.nurseryrhymes;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups. The screens keep the running one so they can cancel it;
 * results are delivered in onPostExecute, so a cancelled task delivers none.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist, album and year from a retriever whose data source is set. Gives null when none
     * of the three is there.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The result is null only when all three tags are missing. With one tag, for example only
        // a year, the other two fields stay null.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The catch exists because release is declared to throw IOException here. The failure
            // is only printed, so cleanup never throws to the caller.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
