/*
 * Handles each request on the IntentService's worker thread: onHandleIntent reads the item, folder
 * and type extras, setSound copies the audio and registers it, openAudio picks the stream to copy
 * from, and the outcome goes back as a local broadcast. That broadcast is RINGTONE_SET with the
 * new content uri or ERROR with the exception's message, and either one carries the requested
 * type.
 */
package com.drarivex.saahosongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the device's ringtone, notification sound or alarm: copies its audio (an asset
 * under AUDIO_FOLDER, a file, or a cached download) into the public Ringtones, Notifications or
 * Alarms folder, adds the copy to the MediaStore as that kind of sound and makes it the default
 * for RINGTONE_TYPE (RingtoneManager's TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.drarivex.saahosongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type becomes TYPE_RINGTONE; a type other than 2 or 4 is stored in the
        // Ringtones folder but still handed to setActualDefaultRingtoneUri as given.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // A receiver's IntentFilter must list CATEGORY_DEFAULT to match, because an intent's
        // categories must all appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The name is the url's last path segment: ".../tones/dawn.mp3" gives "dawn.mp3" and the
        // extension ".mp3"; a name without a dot gives an empty extension.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "";
        String title = item.title != null && item.title.length() > 0 ? item.title : name;
        // Characters other than letters, digits, space, dot, underscore and hyphen become
        // underscores, so the title "Rain/Night!" with ".mp3" gives "Rain_Night_.mp3"; a file
        // already of that name is overwritten.
        File copy = new File(dir, title.replaceAll("[^A-Za-z0-9 ._-]", "_") + extension);
        // Both streams are closed even when a read fails, and the copy is complete before the
        // MediaStore row points at it.
        try (InputStream in = openAudio(item, folder); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, copy.getPath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Only ".wav", in any case, is recorded as audio/x-wav; every other extension, empty
        // included, is recorded as audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, extension.equalsIgnoreCase(".wav") ? "audio/x-wav" : "audio/mpeg");
        // For types 1, 2 and 4 exactly one of the three flags is true; any other type sets none of
        // them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), values);
        // A null from insert means the provider took no row, so it becomes an IOException and the
        // client hears ERROR.
        if (uri == null) {
            throw new IOException("the media store did not take " + copy);
        }
        // The default is changed only after the row exists, so it never points at a uri that
        // failed to insert.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a folder, the asset path is folder plus "/" plus url, e.g. folder "tones" and
            // url "a.mp3" open "tones/a.mp3"; a null or empty folder opens the url alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        if (item.isRemote()) {
            String cached = AudioService.getCachedPath(item.url);
            // A remote track is copied only from its cached download; nothing is fetched here.
            if (cached == null) {
                throw new IOException("not downloaded: " + item.url);
            }
            return new FileInputStream(cached);
        }
        // Anything neither asset nor remote is taken to be a local file path.
        return new FileInputStream(item.url);
    }
}
