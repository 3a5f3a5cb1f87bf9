/*
 * Runs on the IntentService worker thread, one request at a time: onHandleIntent checks the
 * FILENAME extra, reads that file through load into an AudioCacheMap, registers the map with
 * AudioCacheService and answers with a local broadcast. load is static, so AudioCacheUpdater reads
 * cache files the same way without starting this service.
 */
package com.jalrora.nurseryrhymes;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the named file from the app's files folder in the background, registers the map
 * with AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR. Each
 * answer carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {


    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing or empty name falls through to ERROR, and that broadcast then
        // carries a null FILENAME.
        String filename = intent != null ? intent.getStringExtra("com.jalrora.nurseryrhymes.extra.FILENAME") : null;
        // The flag is only echoed back in the answer; this service does nothing else with it.
        boolean mergeAndDelete = intent != null && intent.getBooleanExtra("com.jalrora.nurseryrhymes.extra.MERGE_AND_DELETE", false);
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // Registered before LOADED goes out, because the service fetches it by name.
                AudioCacheService.registerCacheMap(filename, load(this, filename));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The action is a fixed prefix plus the result word, so receivers can filter on one action
        // per outcome.
        Intent in = new Intent("com.jalrora.nurseryrhymes.AudioCacheLoader.broadcast." + result);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.jalrora.nurseryrhymes.extra.FILENAME", filename);
        in.putExtra("com.jalrora.nurseryrhymes.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);
    }

    /**
     * Reads the named file into a new map.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The finally closes the stream even when read fails on a wrong header or a short file.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }
}
