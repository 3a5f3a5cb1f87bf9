/*
 * Reads track tags for one path on a background thread with MediaMetadataRetriever and passes the
 * result, or null on failure, to the listener on the main thread.
 */
package com.jalrora.nurseryrhymes;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file given by its path, or of a remote file given by its http(s) URL.
 */
final class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        // Only the first argument is used.
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                // URLs go through the header-map overload, here with no headers; anything else is
                // treated as a local path.
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released on every path, success or failure.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
