package com.drarivex.saahosongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service holds the current AudioCacheMap and coordinates the loader, saver, downloader and
 * updater services through local broadcasts. It stays in the foreground while downloads are
 * active.
 */
public class AudioCacheService extends Service
        implements AudioCacheControl {

    /*
    Map of AudioCacheMaps, keyed by filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /** Register an AudioCacheMap for a particular filename. */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // Null or empty filenames are ignored. A null map removes the entry for that filename.
        if ((filename != null) && (filename.length() > 0)) {
            // The registry is created on first registration, so getCacheMap returns null until
            // then.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    // if null is passed, just make sure it's removed.
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /** Get a registered cache map by filename. */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /** Marks a filename as not found. */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // Flags are stored as "notfound_" + filename, so "songs.dat" becomes
            // "notfound_songs.dat". This class only ever sets the flag to true.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename,true);
                    // apply writes asynchronously, but the in-memory preferences are updated at
                    // once, so isNotFound sees the flag immediately.
                    editor.apply();
                }
            }
        }
    }

    /** Check if a filename is marked notfound */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        // filename must not be null, because its length is read without a check.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_"+filename,false);
            }
        }
        return result;
    }

    /** listener that receives forwarded status changes */
    private AudioCacheControl.StatusListener statusListener;

    /**
     * These are null while unregistered. onCreate registers each one only if it is null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** a filename where save op is pending */
    private String savingFile;
    /** a filename where load op is pending */
    private String loadingFile;

    /** The current cache filename. */
    String currentFile = "";

    /** A filename that should be loaded as soon as possible. */
    private String queuedFile = "";

    /** last time of change to any item in the cache map */
    private long lastChangeTime;
    /** last time of a successful cache save */
    private long lastSaveTime;
    /** start time of the pending cache save */
    private long saveStartTime;

    /** notification manager for long process monitoring */
    private NotificationManager notificationManager;
    /** count of active downloads for keeping track of whether notification is showing */
    private int activeDownloads;
    /** set of queued or active downloads */
    private Set<String> pendingDownloads;
    /** notification builder */
    private NotificationCompat.Builder notificationBuilder;

    /** Local broadcast manager */
    LocalBroadcastManager broadcastManager;

    /**
     * Implementation of the DeleteCallback interface.
     */
    private AudioCacheMap.DeleteCallback mapCallback = (filename, path, result) -> {
        if (result) {
            // success
            broadcastDeleted(filename, path);
        } else {
            // error
            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
        }
    };

    /** The current cache map. */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    /**
     * Implementation of the StatusListener interface. This is what receives
     * status change events from the cache map, broadcasts them and sends
     * the information to the listener attached to the service.
     */
    private AudioCacheControl.StatusListener serviceCallback = (filename, status) -> {
        // record the last change time
        lastChangeTime = System.currentTimeMillis();

        // forward event through broadcast
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.drarivex.saahosongs.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name.
        statusIntent.putExtra("com.drarivex.saahosongs.extra.STATUS", status.name());
        statusIntent.putExtra("com.drarivex.saahosongs.extra.FILE", filename);
        broadcastManager.sendBroadcast(statusIntent);

        // forward event to registered listener, if there is one
        if (statusListener != null) {
            statusListener.onStatusChanged(filename,status);
        }
    };

    /*
    Service calls
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return a new instance of ServiceBinder that holds a reference to this Service class.
        // This allows clients to call public methods on the AudioCacheService object.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // allow rebinding.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // create BroadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // get reference to the NotificationManager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. The id "audio_cache" must match
        // the one used by the notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create the notification channel.
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            // set some settings
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            // register the notification channel.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // initialize the cache map
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        // serviceCallback is declared after cacheMap, so it can't be used in the field initializer
        // and is attached here instead. It sends through broadcastManager, which must be set
        // before any status event.
        cacheMap.statusListener = serviceCallback;

        // Set up broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drarivex.saahosongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.drarivex.saahosongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.drarivex.saahosongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.drarivex.saahosongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.drarivex.saahosongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drarivex.saahosongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.drarivex.saahosongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.drarivex.saahosongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,filter);
                // An empty string means no save is pending.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drarivex.saahosongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.drarivex.saahosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.drarivex.saahosongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.drarivex.saahosongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drarivex.saahosongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.drarivex.saahosongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.drarivex.saahosongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry an action. With START_NOT_STICKY the system does not restart the
        // service with a null intent.
        String action = intent.getAction();

        if (action.equals("com.drarivex.saahosongs.AudioCache.action.START")) {
            // nothing to do.
        }
        else if (action.equals("com.drarivex.saahosongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.drarivex.saahosongs.extra.FILENAME");
            // A missing or empty filename falls back to currentFile. If both are empty, startSave
            // ignores the request.
            if ((filename == null) || (filename.length() == 0)) {
                // use current filename
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            // check the ONLY_IF_CHANGED flag.
            boolean onlyIfChanged = intent.getBooleanExtra("com.drarivex.saahosongs.extra.ONLY_IF_CHANGED", false);
            // Now save the cache file. If onlyIfChanged is false, then we always save.
            // If onlyIfChanged is true, we save only if changed.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.drarivex.saahosongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.drarivex.saahosongs.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                // use current filename
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            loadCache(filename);
        }
        else if (action.equals("com.drarivex.saahosongs.AudioCache.action.SET_ITEM")) {
            // no action.
        }
        else if (action.equals("com.drarivex.saahosongs.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.drarivex.saahosongs.extra.FROM_URI");
            boolean overrideAllowDownload = intent.getBooleanExtra("com.drarivex.saahosongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.drarivex.saahosongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.drarivex.saahosongs.extra.AUTOPLAY_INTENT");
            download(key, overrideAllowDownload, autoplay, autoplayIntent);
        } else if (action.equals("com.drarivex.saahosongs.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.drarivex.saahosongs.extra.FROM_URI");
            deleteFile(key);
        }
        // The service is not restarted after being killed, and pending commands are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Unregister broadcast receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the cache map if it was changed
        saveIfChanged();

        // The map can stay in the static registry after startSave, so its callbacks are detached
        // to stop it calling back into a destroyed service.
        if (cacheMap != null) {
            // detach internal listeners
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /*
    Interface implementation
     */
    @Override
    public final boolean hasEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    @Override
    public final void setCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setProgress(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key,percent);
        }
    }

    @Override
    public final boolean download(String key, boolean overrideAllowDownload, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // Download requests are deduplicated by URI. A second request for a queued or active
        // download starts nothing and reports success.
        if (isPending(key)) {
            // an active or queued download;
            return true;
        }

        // Without a key or a map, this returns false.
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (!overrideAllowDownload) {
                // if not overwriting, then if it's marked as downloaded and the
                // file exists, broadcast this fact and return.
                if (cacheMap.isCached(key)) {
                    String toPath = cacheMap.getPath(key);
                    File file = new File(toPath);
                    // If the item is marked cached but its file is missing, this falls through and
                    // downloads it again.
                    if (file.exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);

                        Intent existsIntent = new Intent();
                        existsIntent.setAction("com.drarivex.saahosongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                        existsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        existsIntent.putExtra("com.drarivex.saahosongs.extra.FROM_URI", key);
                        existsIntent.putExtra("com.drarivex.saahosongs.extra.TO_PATH", toPath);

                        broadcastManager.sendBroadcast(existsIntent);
                        result = true;
                        return result;
                    }
                }
            }
            // If the cache is unavailable, this returns false without changing the item's status.
            if (CacheSettings.isAvailable()) {
                // get a blank progress notification. Only a download that is started raises the
                // counter and puts the service in the foreground.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification,notification);

                cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);

                // ensure cache folder exists
                File folder = new File(cacheMap.getCacheFolder());
                // The mkdirs result is ignored, since it returns false when the folder already
                // exists.
                folder.mkdirs();
                // make a filename
                String filename = cacheMap.makeFilename(key);
                // The filename must be stored before getPath is read for TO_PATH below.
                cacheMap.setFilename(key, filename);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.drarivex.saahosongs.extra.FROM_URI", key);
                downloadIntent.putExtra("com.drarivex.saahosongs.extra.TO_PATH", cacheMap.getPath(key));
                downloadIntent.putExtra("com.drarivex.saahosongs.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.drarivex.saahosongs.extra.AUTOPLAY", autoplay);
                // FileDownloader echoes this name back in its broadcasts. FileDownloaderReceiver
                // compares it with currentFile to tell whether the download belongs to the map
                // that is loaded now.
                downloadIntent.putExtra("com.drarivex.saahosongs.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.drarivex.saahosongs.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.drarivex.saahosongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always told not to overwrite. overrideAllowDownload only skips
                // the already-cached check above.
                downloadIntent.putExtra("com.drarivex.saahosongs.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.drarivex.saahosongs.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);

                startService(downloadIntent);

                // add a pending download (will be cleared on download/cancel/error)
                addPending(key);

                result = true;
                return result;
            } else {
                return result;
            }
        } else {
            return result;
        }
    }

    @Override
    public final boolean downloadIfAbsent(String key) {
        return download(key, false, false, null);
    }

    @Override
    public final boolean deleteFile(String key) {
        boolean result = false;
        // The return value is true whenever the key is cached here, even if the path is empty or
        // the asynchronous delete fails later. It is false if the key is null or empty, the cache
        // is unavailable, or the item is not cached.
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (CacheSettings.isAvailable()) {
                if (cacheMap.isCached(key)) {
                    final String toPath = cacheMap.getPath(key);
                    if ((toPath != null) && (toPath.length() > 0)) {
                        File file = new File(toPath);
                        if (file.exists()) {
                            // do actual deletion using AsyncTask
                            new FileDeleteTask(deleted -> {
                                // After a successful delete, the item is kept but marked not
                                // cached with status READY.
                                if (deleted) {
                                    cacheMap.setCached(key,false);
                                    cacheMap.setStatus(key,CacheItem.CacheStatus.READY);
                                    // broadcast the deletion
                                    broadcastDeleted(key, toPath);
                                } else {
                                    // error deleting file
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,toPath));
                                }
                            }).execute(toPath);
                        } else {
                            // file doesn't exist; just mark it not cached
                            cacheMap.setCached(key,false);
                            cacheMap.setStatus(key,CacheItem.CacheStatus.READY);
                        }
                    }

                    result = true;
                } else {
                    // item doesn't exist; no action.
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    final void loadCache(final String filename) {
        // A load is skipped if a load of the same filename is already pending. loadingFile is
        // cleared by the loader receiver.
        if ((filename != null) && (filename.length() > 0) &&
                // don't replace load op of the same filename
                (!filename.equals(loadingFile))) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.drarivex.saahosongs.extra.FILENAME", filename);

            loadingFile = filename;
            startService(loadIntent);

            // Starting the queued file's load consumes the queue entry.
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    final void saveCache(final String filename) {
        startSave(filename, cacheMap);
    }

    final void switchCacheFile(String filename, boolean mergeOld) {
        // get the new cache map
        AudioCacheMap map = getCacheMap(filename);
        // With no registered map, a fresh map is created. It is registered before the load so that
        // later getCacheMap calls for filename find it.
        if (map == null) {
            // special case: if map is null, it means we're starting
            // fresh with a new file.
            this.cacheMap = new AudioCacheMap(mapCallback);
            this.cacheMap.statusListener = serviceCallback;
            registerCacheMap(filename,this.cacheMap);
            loadCache(filename);
        }
        else {
            // we are merging with an existing map. Set handlers
            map.deleteCallback = mapCallback;
            map.statusListener = serviceCallback;

            // if specifying a merge, we merge the old
            // map into this if they are not the same object.
            // finally we replace the old map.
            if (mergeOld && (cacheMap != null) && (map != cacheMap)) {
                // merge old into new, then replace
                map.merge(cacheMap);
            }

            this.cacheMap = map;
        }
        // currentFile is updated in both branches after the map is swapped. Downloader broadcasts
        // are matched against it.
        currentFile = filename;
    }

    final boolean isPending(String key) {
        boolean result = false;
        if ((pendingDownloads != null) && (key != null)) {
            result = pendingDownloads.contains(key);
        }
        return result;
    }

    private void addPending(String key) {
        if (pendingDownloads == null) {
            // The set is reset to null whenever it empties, so it is recreated here as needed.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    private boolean hasChanged() {
        // Both times are wall-clock milliseconds and start at 0, so a fresh service reports no
        // change until the first status event. For example, a change at 1000 and a save confirmed
        // at 1200 give false, and a further change at 1300 gives true. When the SAVED broadcast
        // arrives, lastSaveTime takes the time the save started, so changes made while a save is
        // running still count as unsaved.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFile, cacheMap);
        }
    }

    private void startSave(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null) &&
                // do not replace save with same filename
                (!filename.equals(savingFile))) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The saver gets only the filename, so the map is passed to it through the static
            // registry under that name.
            registerCacheMap(filename,map);
            saverIntent.putExtra("com.drarivex.saahosongs.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            // On Android O and later, this requires AudioCacheSaver to call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * One builder is shared by the initial download notification and the progress updates.
     * download resets its content text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void broadcastDeleted(String key, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.drarivex.saahosongs.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.drarivex.saahosongs.extra.FROM_URI", key);
        deletedIntent.putExtra("com.drarivex.saahosongs.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.drarivex.saahosongs.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.drarivex.saahosongs.extra.ERROR_MESSAGE",errorMessage);
        errorIntent.putExtra("com.drarivex.saahosongs.extra.FILE",filename);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * This error broadcast carries an empty FILE and no message.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.drarivex.saahosongs.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.drarivex.saahosongs.extra.FILE","");

        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastDownloaded(String key, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.drarivex.saahosongs.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.drarivex.saahosongs.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.drarivex.saahosongs.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.drarivex.saahosongs.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.drarivex.saahosongs.extra.FILENAME",filename);

        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.drarivex.saahosongs.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.drarivex.saahosongs.extra.FILENAME",filename);

        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Receives broadcasts from AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drarivex.saahosongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.drarivex.saahosongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String toPath = intent.getStringExtra("com.drarivex.saahosongs.extra.PATH");
                    // check for AUTOPLAY flag, and play intent if there is one.
                    boolean autoplay = intent.getBooleanExtra("com.drarivex.saahosongs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.drarivex.saahosongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored.
                            }
                        }
                    }

                    // A completion that was not pending is still broadcast, but the pending set
                    // and the counter are left alone.
                    if (isPending(key)) {
                        // remove from pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast downloaded
                        broadcastDownloaded(key, toPath);

                        // Check to see if there are any pending downloads and
                        // leave the foreground if none.
                        activeDownloads--;
                        // The counter is clamped at 0. Once no downloads are left, any change is
                        // saved and the service then leaves the foreground, removing the
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save cache map if it has changed
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // This was not a pending operation; just broadcast that
                        // the file is there.
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.drarivex.saahosongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.drarivex.saahosongs.extra.KEY");
                if ((key != null) && (key.length() > 0) &&
                        isPending(key)) {
                    // Was a pending op. remove and decrement.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Check to see if there are any pending downloads and
                    // leave the foreground if none.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // save cache map if it has changed
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.drarivex.saahosongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.drarivex.saahosongs.extra.KEY");
                if ((key != null) && (key.length() > 0) &&
                        isPending(key)) {
                    // Was a pending op. remove and decrement.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Check to see if there are any pending downloads and
                    // leave the foreground if none.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // save cache map if it has changed
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A download matches when the cache filename echoed in the broadcast equals
            // currentFile.
            boolean fileMatches = false;
            String audioCacheFilename = intent.getStringExtra("com.drarivex.saahosongs.extra.AUDIO_CACHE_FILENAME");
            if ((audioCacheFilename != null) && audioCacheFilename.equals(currentFile)) {
                fileMatches = true;
            }

            if ("com.drarivex.saahosongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // download start
                String key = intent.getStringExtra("com.drarivex.saahosongs.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // Is it in our cache map?
                    if (fileMatches || cacheMap.hasEntry(key)) {
                        String toPath = intent.getStringExtra("com.drarivex.saahosongs.extra.TO_PATH");
                        // set cache status for key
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        // Downloads reported here are added to the pending set but do not
                        // increment activeDownloads. Adding the same key twice has no effect
                        // because it is a set.
                        addPending(key);
                        // broadcast to listeners that it is downloading
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.drarivex.saahosongs.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.drarivex.saahosongs.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.drarivex.saahosongs.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.drarivex.saahosongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // download complete
                // set isCached and CacheStatus.DOWNLOADED for the downloaded path
                String key = intent.getStringExtra("com.drarivex.saahosongs.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // was this operation direct or indirect?
                    boolean direct = fileMatches || cacheMap.hasEntry(key);
                    if (direct) {
                        // direct op. Set downloaded.
                        String toPath = intent.getStringExtra("com.drarivex.saahosongs.extra.TO_PATH");
                        // set isCached and status for key
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        // check for AUTOPLAY flag, and play intent if there is one.
                        boolean autoplay = intent.getBooleanExtra("com.drarivex.saahosongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.drarivex.saahosongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored.
                                }
                            }
                        }

                        // decrement only if the file matches or the download was pending.
                        boolean decrement = fileMatches || isPending(key);

                        // remove from pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast downloaded
                        broadcastDownloaded(key, toPath);

                        // Check to see if there are any pending downloads and
                        // leave the foreground if none.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save cache map if it has changed
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // if the download belongs to another cache file, let the
                    // updater service record it in that file.
                    if (!fileMatches) {
                        String toPath = intent.getStringExtra("com.drarivex.saahosongs.extra.TO_PATH");
                        // set up intent and launch service
                        if ((audioCacheFilename != null) && (!audioCacheFilename.isEmpty()) &&
                                (key != null) && (!key.isEmpty()) &&
                                (toPath != null) && (!toPath.isEmpty())) {
                            Intent updaterIntent = new Intent("com.drarivex.saahosongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // copy extras, which automatically include the AUTOPLAY extras.
                            if (intent != null) {
                                // All extras, including the AUTOPLAY ones, are copied before KEY
                                // and PATH are set explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // set required params for updater service
                            updaterIntent.putExtra("com.drarivex.saahosongs.extra.AUDIO_CACHE_FILENAME",audioCacheFilename);
                            updaterIntent.putExtra("com.drarivex.saahosongs.extra.KEY",key);
                            updaterIntent.putExtra("com.drarivex.saahosongs.extra.PATH",toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                        }
                    }
                }
            } else if ("com.drarivex.saahosongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // progress update
                String key = intent.getStringExtra("com.drarivex.saahosongs.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // Is it in our cache map? (if it's indirect, we simply
                    // don't display the progress update in our notification)
                    if (fileMatches || cacheMap.hasEntry(key)) {
                        // Byte counts are narrowed to int for setProgress. Values above
                        // Integer.MAX_VALUE (2147483647, about 2.1 GB) wrap, so 3000000000 becomes
                        // a negative int.
                        long bytesTransferred = intent.getLongExtra("com.drarivex.saahosongs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.drarivex.saahosongs.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.drarivex.saahosongs.extra.TO_PATH");
                        // get just the filename
                        String displayPath = "";
                        if (toPath != null) {
                            displayPath = toPath;
                            // Only the last path segment is displayed, so "/x/y/song.mp3" shows as
                            // "song.mp3". A backslash is used as the separator only when there is
                            // no forward slash.
                            int slashIndex = toPath.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = toPath.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                displayPath = toPath.substring(slashIndex + 1);
                            }
                        }
                        // update file and progress
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification = builder.setContentText(displayPath)
                                .setProgress((int) totalBytes, (int) bytesTransferred, false)
                                .build();
                        // This uses the same id as startForeground, so it replaces the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.drarivex.saahosongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // cancel
                // Sets status to CANCELLED and decrements the download count
                // if the file matches or the download was pending.
                String key = intent.getStringExtra("com.drarivex.saahosongs.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // In cache map?
                    if (fileMatches || cacheMap.hasEntry(key)) {
                        // set status
                        cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        // The count is decremented only for downloads tagged with the current file
                        // or already pending. This keeps activeDownloads from being lowered for
                        // downloads this service never counted.
                        boolean decrement = fileMatches || isPending(key);
                        if (decrement) {
                            // remove from pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Check to see if there are any pending downloads and
                            // leave the foreground if none.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save cache map if it has changed
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.drarivex.saahosongs.FileDownloader.broadcast.ERROR".equals(action)) {
                // error
                // Sets status to ERROR and decrements the download count
                // if the file matches or the download was pending.
                String key = intent.getStringExtra("com.drarivex.saahosongs.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // In cache map?
                    if (fileMatches || cacheMap.hasEntry(key)) {
                        // set status to ERROR
                        cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);

                        // if there is an error message, then broadcast it.
                        // Otherwise simply broadcast there was an error.
                        String errorMessage = intent.getStringExtra("com.drarivex.saahosongs.extra.ERROR_MESSAGE");
                        // A broadcast with a message is sent only when a non-empty message is
                        // present. Otherwise a plain error broadcast is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.drarivex.saahosongs.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.drarivex.saahosongs.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.drarivex.saahosongs.extra.FILE", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // now decrement download count
                        boolean decrement = fileMatches || isPending(key);
                        if (decrement) {
                            // remove from pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Check to see if there are any pending downloads and
                            // leave the foreground if none.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save cache map if it has changed
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drarivex.saahosongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // successful save.
                String filename = intent.getStringExtra("com.drarivex.saahosongs.extra.FILENAME");
                // Only results for the save currently pending are accepted. Results for any other
                // filename are ignored.
                if ((filename != null) && (filename.equals(savingFile))) {
                    lastSaveTime = saveStartTime;
                    // broadcast success
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.drarivex.saahosongs.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.drarivex.saahosongs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saveIntent);
                    savingFile = "";
                    // A queued load waits until the pending save has finished, whether the save
                    // succeeded, was cancelled or failed.
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadCache(queuedFile);
                        // This clears the queue even when loadCache skipped the file because a
                        // load of it was already pending.
                        queuedFile = "";
                    }
                }

            } else if ("com.drarivex.saahosongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // save operation was cancelled.
                String filename = intent.getStringExtra("com.drarivex.saahosongs.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.drarivex.saahosongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // error.
                String filename = intent.getStringExtra("com.drarivex.saahosongs.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastError();
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles receiving cache load broadcasts from AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drarivex.saahosongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // successful load (or merge-and-delete success)
                String filename = intent.getStringExtra("com.drarivex.saahosongs.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // get the MERGE_AND_DELETE flag passed in with the extras
                    boolean mergeAndDelete = intent.getBooleanExtra("com.drarivex.saahosongs.extra.MERGE_AND_DELETE", false);
                    boolean needsBroadcast = false;
                    // In a merge-and-delete, the current map is merged into the map loaded for
                    // filename. That map then becomes the current map under currentFile, and
                    // filename's saved file, flag and registry entry are retired.
                    if (mergeAndDelete) {
                        // A merge-and-delete of the current file itself is ignored.
                        if ((filename.length() > 0) && (!filename.equals(currentFile))) {
                            // merge the current map into the map loaded for this filename.
                            AudioCacheMap newMap = getCacheMap(filename);
                            // If no map was registered under filename, nothing is merged or
                            // deleted and no broadcast is sent.
                            if (newMap != null) {
                                // we are merging with an existing map. Set handlers
                                newMap.deleteCallback = mapCallback;
                                newMap.statusListener = serviceCallback;

                                // merge the old map into this if they are
                                // not the same object, then replace the old map.
                                if ((newMap != cacheMap) && (cacheMap != null)) {
                                    // merge old into new, then replace
                                    newMap.merge(cacheMap);
                                }

                                cacheMap = newMap;

                                // register the merged map under the current filename.
                                registerCacheMap(currentFile,cacheMap);

                                // delete the file and mark as NOTFOUND
                                File savedFile = getFileStreamPath(filename);
                                String savedFilePath = savedFile.getAbsolutePath();
                                if (savedFile.exists()) {
                                    new FileDeleteTask(deleted -> {
                                        // result is ignored.
                                    }).execute(savedFilePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                // get rid of the saved filemap by filename since it's now been merged.
                                if ((filename.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                                needsBroadcast = true;
                            }
                        }

                    } else {
                        // A LOADED result for the current file or the pending load switches to it.
                        // A result for any other file is ignored here.
                        if (filename.equals(currentFile) || filename.equals(loadingFile)) {
                            // switch file. (sets proper handlers)
                            switchCacheFile(filename, true);

                            // this filename is no longer queued.
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            needsBroadcast = true;
                            loadingFile = "";
                        }
                    }
                    if (needsBroadcast) {
                        // Marking a change makes the next saveIfChanged write out the switched or
                        // merged map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            }
            else if ("com.drarivex.saahosongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // load was cancelled.
                String filename = intent.getStringExtra("com.drarivex.saahosongs.extra.FILENAME");
                // A cancellation is only acted on if it is for the load currently pending.
                if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.drarivex.saahosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // file not found. For a merge and delete op, it is marked as NOTFOUND.
                String filename = intent.getStringExtra("com.drarivex.saahosongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.drarivex.saahosongs.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete, a missing file is only flagged. loadingFile is neither
                // checked nor cleared.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.drarivex.saahosongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // error
                String filename = intent.getStringExtra("com.drarivex.saahosongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.drarivex.saahosongs.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete loads fail silently. Other loads report an error only if they
                // are the load currently pending.
                if (!mergeAndDelete) {
                    // don't send any error messages for merge and delete ops.
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
}
