/*
 * Loads a saved cache file on the service's worker thread and reports the outcome by a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the file
 * name back together with the caller's MERGE_AND_DELETE flag, so that receivers can decide what to
 * do with the registered map.
 */
package com.drarivex.saahosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into an AudioCacheMap and registers it with AudioCacheService under the
 * file's name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.drarivex.saahosongs.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            // The map is registered only when the load succeeds; the narrower
            // FileNotFoundException must be caught first, which tells a missing file apart from
            // other read errors such as an unknown version.
            AudioCacheService.registerCacheMap(filename, AudioCacheSaver.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.drarivex.saahosongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // A request without the flag passes it on as false.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
