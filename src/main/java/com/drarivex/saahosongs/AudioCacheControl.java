package com.drarivex.saahosongs;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: the entries by url (key), and downloads into it.
 */
public interface AudioCacheControl {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean hasEntry(String key);

    boolean isDownloaded(String key);

    String getCachePath(String key);

    void setCached(String key, boolean cached);

    CacheItem getCacheItem(String key);

    void setStatus(String key, CacheItem.CacheStatus status);

    /** Sets the saved play position of the entry, in percent. */
    void setProgress(String key, int percent);

    boolean download(String key, boolean overrideAllowDownload, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadIfAbsent(String key);

    boolean deleteFile(String key);
}
