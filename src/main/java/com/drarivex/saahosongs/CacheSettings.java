package com.drarivex.saahosongs;

import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache keeps its downloads, and when it can.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    /** The cache lives on external storage, so it can be written only while that is mounted. */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads that were still queued when the app last stopped are started again. */
    static boolean isAutoDownload() {
        return true;
    }

    static String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.drarivex.saahosongs/files/audio_cache").getPath();
    }
}
