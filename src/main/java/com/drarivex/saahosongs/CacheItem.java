package com.drarivex.saahosongs;

/**
 * One entry of the audio cache: where the download of a url lies and how it stands.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /** The file at filePath holds the whole download. */
    volatile boolean cached;
    volatile CacheStatus status = CacheStatus.NONE;
    volatile String filePath = "";
    /** The saved play position, in percent. */
    volatile int progress;

    static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.status = status;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
