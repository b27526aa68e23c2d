/*
 * Drives the download cache end to end against a LocalServer. start writes a playlist of remote
 * tracks, records every cache and downloader broadcast in heard, launches the app and waits until
 * AudioCacheService has loaded its cache file. The tests then choose context menu items on rows
 * and wait for the broadcasts that follow. The last test checks AudioCacheMap merging and its file
 * round trip on their own.
 */
package com.drarivex.saahosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String CACHE = "com.drarivex.saahosongs.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.drarivex.saahosongs.FileDownloader.broadcast.";
    /**
     * JUnit makes a new instance for each test, so every test gets a new AppHost and with it a
     * reset broadcast manager, playlist and cache maps.
     */
    private final AppHost host = new AppHost();
    private final List<String> heard = new ArrayList<>();
    /**
     * The served song is 48 KiB, the length the cached file must have.
     */
    private final byte[] song = new byte[48 * 1024];
    private Audio550878 activity;
    private RecyclerView list;
    private AudioCacheService cache;

    /** The app on a playlist of remote tracks at the server's paths, storage mounted. */
    private void start(LocalServer server, String... paths) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StringBuilder tracks = new StringBuilder("[");
        for (String path : paths) {
            // The first track gets no comma because the builder holds only "[" then; each track is
            // a REMOTE item titled with its path.
            tracks.append(tracks.length() > 1 ? "," : "").append("{\"type\":\"REMOTE\",\"url\":\"").append(server.url(path)).append("\",\"title\":\"").append(path).append("\"}");
        }
        host.writePlaylist(tracks.append("]").toString());
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "SAVED", CACHE + "ERROR", DOWNLOADER + "CANCELLED", DOWNLOADER + "ERROR", DOWNLOADER + "PROGRESS" }) {
            filter.addAction(action);
        }
        // The broadcasts carry CATEGORY_DEFAULT, so the filter must list it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("com.drarivex.saahosongs.extra.ERROR_MESSAGE");
                // Keeps the action's last word plus any message: ".broadcast.ERROR" with message
                // "HTTP 404" is recorded as "ERROR HTTP 404".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (message != null ? " " + message : ""));
            }
        }, filter);
        activity = (Audio550878) host.launch().get();
        list = activity.findViewById(R.id.recycler);
        host.waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == paths.length);
        cache = host.service(AudioCacheService.class);
        // The cache service loads its file asynchronously; waiting for "audio_cache.dat" keeps
        // later checks from reading an unloaded map.
        host.waitFor("the cache file", () -> "audio_cache.dat".equals(cache.currentFile));
    }

    private void choose(int row, int group) {
        activity.onContextItemSelected(AppHost.rowMenuItem(list, row, group));
    }

    @Test
    public void downloadIsCachedSavedAndReadBackThenRemoved() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/song.mp3", 200, "audio/mpeg", song, 5);
            start(server, "/song.mp3");
            String url = server.url("/song.mp3");
            // Before anything is downloaded, the row's menu has no item in group 19, the group
            // whose choice removes the file later in this test.
            assertNull("no remove before a download", AppHost.rowMenuItem(list, 0, 19));
            choose(0, 12);
            host.waitFor("progress", () -> heard.contains("PROGRESS"));
            // While the download runs, the service is in the foreground and the progress
            // notification is posted.
            assertNotNull(shadowOf(cache).getLastForegroundNotification());
            assertNotNull("the progress shows", shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
            host.waitFor("the download", () -> heard.contains("DOWNLOADED") && heard.contains("SAVED"));
            File file = new File(cache.getCachePath(url));
            assertEquals(song.length, file.length());
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url).status);
            assertTrue(cache.isDownloaded(url));
            assertTrue("the notification goes", shadowOf(cache).isForegroundStopped());
            // A cached url counts as present, so the call returns true without a new download and
            // the service stays out of the foreground.
            assertTrue(cache.downloadIfAbsent(url));
            assertTrue("no download for a cached file: no notification", shadowOf(cache).isForegroundStopped());

            // Unregistering the map first means that a non-null map can only come from the loader
            // reading the saved file back.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
            host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra("com.drarivex.saahosongs.extra.FILENAME", "audio_cache.dat"));
            host.waitFor("the cache file read back", () -> AudioCacheService.getCacheMap("audio_cache.dat") != null);
            assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(url));

            // Progress set to 40, then group 18 is expected to bring it back to 0.
            cache.setProgress(url, 40);
            choose(0, 18);
            assertEquals(0, cache.getCacheItem(url).progress);
            choose(0, 19);
            host.waitFor("the removal", () -> heard.contains("DELETED"));
            assertFalse(file.exists());
            assertFalse(cache.isDownloaded(url));
        }
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/a.mp3", 200, "audio/mpeg", song, 0).serve("/b.mp3", 200, "audio/mpeg", song, 0);
            start(server, "/a.mp3", "/b.mp3");
            // Group 11 on the second row downloads that track and plays it, so the player's index
            // is 1 and it is not streaming.
            choose(1, 11);
            AudioService player = host.service(AudioService.class);
            host.waitFor("playback", () -> player.isPlaying());
            assertEquals(1, player.getPlaylist().getCurrentIndex());
            assertFalse("played from the cache, not streamed", player.isStreaming());
            assertNotNull("pause is offered for the row playing", AppHost.rowMenuItem(list, 1, 16));
        }
    }

    @Test
    public void cancelStopsTheDownloadAndKeepsNoFile() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/slow.mp3", 200, "audio/mpeg", song, 100);
            start(server, "/slow.mp3");
            String url = server.url("/slow.mp3");
            choose(0, 12);
            // Cancelling only after DOWNLOADING is seen makes the cancel hit a transfer under way
            // rather than a queued one.
            host.waitFor("the download under way", () -> cache.getCacheItem(url).status == CacheItem.CacheStatus.DOWNLOADING);
            choose(0, 13);
            host.waitFor("the cancel", () -> heard.contains("CANCELLED"));
            assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(url).status);
            assertFalse(cache.isDownloaded(url));
            assertFalse(new File(cache.getCachePath(url)).exists());
            // Neither the finished file nor its ".part" partial file is left behind.
            assertFalse(new File(cache.getCachePath(url) + ".part").exists());
        }
    }

    @Test
    public void refusedAnswersEndInErrorAndNoStorageStartsNothing() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/page.mp3", 200, "text/html", "<html></html>".getBytes(), 0);
            start(server, "/page.mp3", "/missing.mp3");
            choose(0, 12);
            // the downloader's error, then the cache's, both with the downloader's message
            host.waitFor("the refusal", () -> heard.stream().filter(h -> h.startsWith("ERROR Unacceptable content type text/html")).count() == 2);
            choose(1, 12);
            host.waitFor("the 404", () -> heard.stream().anyMatch(h -> h.startsWith("ERROR HTTP 404")));
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(server.url("/missing.mp3")).status);
            assertEquals(1, server.requests.get());

            // With storage removed, download returns false, starts no service and never enters the
            // foreground.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            shadowOf(host.app).clearStartedServices();
            assertFalse(cache.download(server.url("/page.mp3"), true, false, null));
            assertTrue(shadowOf(host.app).getAllStartedServices().isEmpty());
            assertTrue("no download: no notification", shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void aDownloadIsStartedOnceWhilePending() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/slow.mp3", 200, "audio/mpeg", song, 20);
            start(server, "/slow.mp3");
            String url = server.url("/slow.mp3");
            // The started services are cleared so that the count below covers only these two
            // calls.
            shadowOf(host.app).clearStartedServices();
            assertTrue(cache.downloadIfAbsent(url));
            assertTrue(cache.isPending(url));
            // A second request while the first is pending still returns true but starts no second
            // service.
            assertTrue(cache.downloadIfAbsent(url));
            assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
            host.waitFor("the download", () -> heard.contains("DOWNLOADED"));
            assertFalse(cache.isPending(url));
            assertTrue("no download left: out of the foreground", shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        try (LocalServer server = new LocalServer()) {
            start(server, "/x.mp3");
            // Imitates the downloader finishing a file that belongs to another cache file name,
            // other_cache.dat.
            Intent done = new Intent(DOWNLOADER + "DOWNLOADED");
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra("com.drarivex.saahosongs.extra.FROM_URI", "http://other/y.mp3");
            done.putExtra("com.drarivex.saahosongs.extra.TO_PATH", "/cache/y.mp3");
            done.putExtra("com.drarivex.saahosongs.extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
            LocalBroadcastManager.getInstance(host.app).sendBroadcast(done);
            // The entry must be written to other_cache.dat and stay out of the map currently
            // loaded.
            host.waitFor("the other file", () -> host.app.getFileStreamPath("other_cache.dat").exists() && !cache.hasEntry("http://other/y.mp3"));
            try (DataInputStream in = new DataInputStream(new FileInputStream(host.app.getFileStreamPath("other_cache.dat")))) {
                AudioCacheMap other = AudioCacheMap.read(in);
                assertTrue(other.isCached("http://other/y.mp3"));
                assertEquals("/cache/y.mp3", other.getPath("http://other/y.mp3"));
            }
            // LOAD_CACHE makes other_cache.dat the current file, after which its entry counts as
            // downloaded.
            host.app.startService(new Intent("com.drarivex.saahosongs.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                    .putExtra("com.drarivex.saahosongs.extra.FILENAME", "other_cache.dat"));
            host.waitFor("the other file loaded", () -> "other_cache.dat".equals(cache.currentFile) && cache.isDownloaded("http://other/y.mp3"));
        }
    }

    @Test
    public void mapMergesAndRoundTrips() throws Exception {
        // Merge cases: a is cached only in theirs and a status alone in ours loses to it, b exists
        // only in theirs and is added, and c is cached in both so our path c1 is kept.
        AudioCacheMap ours = new AudioCacheMap(null);
        AudioCacheMap theirs = new AudioCacheMap(null);
        ours.setStatus("a", CacheItem.CacheStatus.QUEUED);
        theirs.setCached("a", true);
        theirs.setFilename("a", "a.mp3");
        theirs.setStatus("b", CacheItem.CacheStatus.ERROR);
        ours.setCached("c", true);
        ours.setFilename("c", "c1.mp3");
        theirs.setCached("c", true);
        theirs.setFilename("c", "c2.mp3");
        ours.merge(theirs);
        assertTrue("a download wins over none", ours.isCached("a"));
        assertEquals(CacheItem.CacheStatus.ERROR, ours.getStatus("b"));
        assertTrue(ours.getPath("c").endsWith("c1.mp3"));

        // Writing to a temporary file and reading it back must keep paths, cached flags and
        // statuses.
        File file = File.createTempFile("cache", ".dat");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            ours.write(out);
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            AudioCacheMap read = AudioCacheMap.read(in);
            assertEquals(ours.getPath("a"), read.getPath("a"));
            assertTrue(read.isCached("c"));
            assertEquals(CacheItem.CacheStatus.ERROR, read.getStatus("b"));
        }
    }
}
