/*
 * Marks one url as downloaded at a given path in a named cache file and saves that file. It works
 * on the map AudioCacheService has registered under the name when there is one, else on the file
 * read from disk, else on a new empty map when the file does not exist. It stays in the foreground
 * while it works and ends each request with a SAVED or ERROR broadcast.
 */
package com.drarivex.saahosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the one AudioCacheService has open:
 * SET_DOWNLOADED marks KEY as downloaded at PATH in AUDIO_CACHE_FILENAME.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.drarivex.saahosongs.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is shown on each start, before the intent is queued; onHandleIntent
        // removes it after the request.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent for it.
        if (!"com.drarivex.saahosongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            // Preferring the registered map makes the change reach the map in memory, and its
            // status listener, as well as the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheSaver.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setCached(key, true);
            // setCached has just created the entry if it was absent, so getItem returns the stored
            // item and the path lands there, not on a shared empty item.
            map.getItem(key).filePath = path;
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            // A read error other than a missing file, or a failed save, reports ERROR.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.drarivex.saahosongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras, among them the file name, key and path, are copied so
        // receivers know which entry was updated.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
