package com.drarivex.saahosongs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, by url. Each change of an entry's status goes to statusListener.
 */
public class AudioCacheMap {
    /** Stands for "no map"; it is never filled. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    private static final int VERSION = 1;

    interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    volatile AudioCacheControl.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /** The path of the entry's download, or "" when it has none. */
    String getPath(String key) {
        return getItem(key).filePath;
    }

    void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        entry(key).status = status;
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    void setProgress(String key, int percent) {
        entry(key).progress = percent;
    }

    String getCacheFolder() {
        return CacheSettings.getCacheFolder();
    }

    /** A file name in the cache folder for url: a hash of it, then its own last path segment. */
    String makeFilename(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        String hash = Integer.toHexString(AudioItem.normalizeUrl(key).toLowerCase(Locale.US).hashCode());
        return hash + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Places the entry's download in the cache folder under filename. */
    void setFilename(String key, String filename) {
        entry(key).filePath = new File(getCacheFolder(), filename).getPath();
    }

    /**
     * Takes the entries of other that this map lacks, or holds without a download. Where both hold a
     * download of one url in different files, this map's stays and the other's file is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);
            if (ours == null || (!ours.cached && theirs.cached)) {
                items.put(key, theirs.copy());
            } else if (ours.cached && theirs.cached && !ours.filePath.equals(theirs.filePath)) {
                final String path = theirs.filePath;
                new FileDeleteTask(deleted -> {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleted(key, path, deleted);
                    }
                }).execute(path);
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != VERSION) {
            throw new IOException("unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.filePath = in.readUTF();
            item.cached = in.readBoolean();
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("damaged cache file", e);
            }
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
