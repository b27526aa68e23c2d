/*
 * Tests the playlist manager service and the Playlist model. The service tests launch the activity
 * or send intents straight to the service, record each local broadcast as name and status, and
 * compare that sequence and the saved status: no file means expand then save, a saved file is
 * loaded, refresh expands again, a stale or broken file is expanded instead, and a cancel ends
 * later work. The remaining tests call Playlist.Store, Playlist.Expander and Playlist.advance
 * directly.
 */
package com.drarivex.saahosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names are PREFIX + "action." + name and broadcast names PREFIX + "broadcast." + name;
     * the status extra uses a key without the Audio550878 part.
     */
    private static final String PREFIX = "com.drarivex.saahosongs.Audio550878.PlaylistManager.";
    private final AppHost host = new AppHost();
    /** The manager's broadcasts, as "ACTION STATUS". */
    private final List<String> heard = new ArrayList<>();

    /**
     * Registers one local receiver for the five broadcasts and records each as its name after the
     * prefix plus its status; a broadcast with no status extra is recorded as, for example,
     * "PLAYLIST_EXPANDED null".
     */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + " "
                        + intent.getStringExtra("com.drarivex.saahosongs.PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    private PlaylistStatus status() {
        return Audio550878_PlaylistManager.readStatus(host.app);
    }

    /**
     * Waits for both the row count and a SAVED status, so the playlist file has been written
     * before the test goes on.
     */
    private Audio550878 launchAndWaitForList(int tracks) throws Exception {
        Audio550878 activity = (Audio550878) host.launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks && status() == PlaylistStatus.SAVED);
        return activity;
    }

    @Test
    public void firstStartExpandsAndSavesLaterStartLoadsRefreshExpandsAgain() throws Exception {
        listen();
        Audio550878 first = launchAndWaitForList(4);
        // With no file, loading reports NOT_FOUND, after which the playlist is expanded and then
        // saved, in that order.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", heard.toString());
        assertTrue(host.app.getFileStreamPath("Audio550878_playlist.json").exists());

        heard.clear();
        Audio550878 later = launchAndWaitForList(4);
        // Only a load is required here, since the check is contains rather than the whole
        // sequence.
        assertTrue(heard.toString(), heard.contains("PLAYLIST_LOADED null"));
        assertEquals("Morning,Evening,Night,Dawn", AppStartTest.rows(later.findViewById(R.id.recycler)));

        heard.clear();
        // Selecting refresh sets an action view on the item while expanding and clears it once
        // PLAYLIST_EXPANDED is heard; the first activity must not be finishing.
        MenuItem refresh = shadowOf(later).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(later.onOptionsItemSelected(refresh));
        assertNotNull("the spinner turns", refresh.getActionView());
        host.waitFor("the expansion", () -> heard.contains("PLAYLIST_EXPANDED null"));
        assertNull("the spinner stops", refresh.getActionView());
        assertFalse(first.isFinishing());
    }

    @Test
    public void staleOrDamagedFileIsExpandedInstead() throws Exception {
        listen();
        // A file saved two days ago counts as stale, so the manager reports STALE first and then
        // builds the four-row list anew.
        String old = "{\"savedAtMillis\":" + (System.currentTimeMillis() - 2 * 86400000L) + ",\"key\":\"k\",\"items\":[]}";
        try (OutputStream out = host.app.openFileOutput("Audio550878_playlist.json", 0)) {
            out.write(old.getBytes(StandardCharsets.UTF_8));
        }
        launchAndWaitForList(4);
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(0));

        heard.clear();
        try (OutputStream out = host.app.openFileOutput("Audio550878_playlist.json", 0)) {
            // A file cut off after its first key cannot be parsed and is reported as
            // ERROR_LOADING.
            out.write("{\"savedAtMillis\":".getBytes(StandardCharsets.UTF_8));
        }
        launchAndWaitForList(4);
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", heard.get(0));
    }

    @Test
    public void cancelEndsLoadAndExpansionAsCancelled() {
        listen();
        // CANCEL is sent before the load, yet the load still ends as CANCELLED_LOADING, and a
        // later expansion of a set loaded playlist ends as CANCELLED_EXPANDING.
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio550878_PlaylistManager.class));
        host.app.startService(Audio550878_PlaylistManager.createLoadIntent(host.app, "Audio550878_playlist.json"));
        host.waitFor("the cancelled load", () -> heard.contains("ERROR CANCELLED_LOADING"));

        Audio550878_PlaylistManager.setLoadedPlaylist(new Playlist.Builder(host.app).build());
        host.app.startService(new Intent(PREFIX + "action.EXPAND", null, host.app, Audio550878_PlaylistManager.class));
        host.waitFor("the cancelled expansion", () -> heard.contains("ERROR CANCELLED_EXPANDING"));
    }

    @Test
    public void storeWritesAndReadsBackThePlaylist() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.key = "key";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.setTracks(new String[] { "a.wav", "http://host/b.mp3" }, new String[] { "A", "B" }, new String[] { "first", "" }, new String[] { "asset", "remote" });
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(1);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("p.json", 0))) {
            // The store is written to a private file and read back; items, key, repeat mode and
            // current index must survive, and savedAtMillis must be within a minute of now.
            new Playlist.Store(playlist).write(out);
        }
        Playlist.Store store = new Playlist.Store();
        store.read(host.app, "p.json");
        Playlist read = new Playlist(store, host.app);

        assertEquals(playlist.items, read.items);
        assertEquals("key", read.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        assertTrue(System.currentTimeMillis() - store.savedAtMillis < 60000);
        // A missing file must throw FileNotFoundException rather than yield an empty store.
        try {
            new Playlist.Store().read(host.app, "none.json");
            throw new AssertionError("read a missing file");
        } catch (FileNotFoundException expected) {
            // no saved playlist
        }
    }

    @Test
    public void expansionReplacesAListingByItsTracks() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The listing has one relative entry with an EXTINF title and one absolute URL.
            String listing = "#EXTM3U\n#EXTINF:5,One\none.mp3\nhttp://elsewhere/two.mp3\n";
            server.serve("/music/list.m3u", 200, "audio/x-mpegurl", listing.getBytes(StandardCharsets.UTF_8), 0);
            // isExpandable is called once before expanding, its result unused, and must return
            // true afterwards.
            Playlist.isExpandable(host.app);
            // The asset stays, the served listing becomes its two tracks, and the local more.m3u
            // becomes two more, giving five items.
            Playlist playlist = new Playlist.Expander("id", "name").expand(
                    new String[] { "a.wav", server.url("/music/list.m3u"), "more.m3u" }, new String[] { "A", "L", "M" },
                    new String[] { "", "listed", "local" }, new String[] { "asset", "playlist", "playlist" }).build();

            assertEquals(5, playlist.size());
            // one.mp3 is resolved against the listing's URL, so it becomes /music/one.mp3 on the
            // same server.
            assertEquals(server.url("/music/one.mp3"), playlist.getUrl(1));
            assertEquals("One", playlist.getItem(1).title);
            assertEquals(AudioItem.Type.REMOTE, playlist.getItem(2).type);
            assertEquals("http://elsewhere/two.mp3", playlist.getUrl(2));
            // Entry 3 is the first track from more.m3u, night.wav, kept as an asset.
            assertEquals("night.wav", playlist.getUrl(3));
            assertTrue(playlist.getItem(3).isAsset());
            assertTrue(Playlist.isExpandable(host.app));
        }
    }

    @Test
    public void advanceFollowsRepeatAndShuffle() {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        // Three asset tracks with empty title and other arrays; repeat is off to begin with, as
        // the first assertion shows.
        builder.setTracks(new String[] { "a", "b", "c" }, new String[0], new String[0], new String[] { "asset", "asset", "asset" });
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(2);
        // From the last index, an automatic advance with repeat off returns false, while a manual
        // next wraps to 0 and previous from 0 wraps back to 2.
        assertFalse("OFF stops after the last", playlist.advance(Playlist.Advance.AUTOMATIC));
        assertTrue("the user's next wraps", playlist.advance(Playlist.Advance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        // Repeat all wraps an automatic advance from 2 to 0; repeat one keeps an automatic advance
        // on 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        // With shuffle on, advancing follows shuffleOrder: starting at its first entry, two manual
        // steps land on its second and third.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.setCurrentIndex(playlist.shuffleOrder.get(0));
        playlist.advance(Playlist.Advance.MANUAL);
        assertEquals(playlist.shuffleOrder.get(1).intValue(), playlist.getCurrentIndex());
        playlist.advance(Playlist.Advance.MANUAL);
        assertEquals(playlist.shuffleOrder.get(2).intValue(), playlist.getCurrentIndex());
    }
}
