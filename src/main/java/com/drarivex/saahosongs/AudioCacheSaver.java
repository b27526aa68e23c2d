package com.drarivex.saahosongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that file. It is started as a
 * foreground service, so it shows a notification while it writes.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.drarivex.saahosongs.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Shows the cache's work notification, as a service started in the foreground must. */
    static void startForeground(android.app.Service service) {
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    /** Reads the app's cache file filename; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        }
    }

    /** Writes map to the app's file filename. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.drarivex.saahosongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
