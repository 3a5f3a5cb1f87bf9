/*
 * Deletes the given paths on an AsyncTask background thread and hands one combined result to the
 * callback on the main thread.
 */
package com.jalrora.nurseryrhymes;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * True only when every given file was deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after one fails; with no
            // paths the result is true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback is allowed; the files are still deleted.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
