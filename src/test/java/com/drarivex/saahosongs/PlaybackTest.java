/*
 * Drives the app under Robolectric through AppHost: each test launches the Audio550878 activity
 * and waits until its list is filled. It then clicks rows, buttons, menu items and the seek bar,
 * and polls AudioService for its state and current index before checking the text and visibility
 * of views. The main looper is advanced by hand to reach a blink or a track's end, and toasts
 * confirm mode changes.
 */
package com.drarivex.saahosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final AppHost host = new AppHost();
    private ActivityController<Audio550878> controller;
    private Audio550878 activity;
    private AudioService service;

    /**
     * Launches the activity, waits until the list adapter holds four rows, and only then looks up
     * the running AudioService, so later steps can use the activity, controller and service
     * fields.
     */
    @SuppressWarnings("unchecked")
    private void start() throws Exception {
        controller = (ActivityController<Audio550878>) host.launch();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        AppStartTest.rows(list);
        service = host.service(AudioService.class);
    }

    private String text(int id) {
        return AppStartTest.text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Looks the list up again because the activity field is replaced after a recreation; row is a
     * child position, so it reaches only rows attached as children of the RecyclerView.
     */
    private void tapRow(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        AppStartTest.rows(list);
        list.getChildAt(row).performClick();
    }

    /**
     * Both the state and the current index must match; the wait's label is built as, say, "Playing
     * track 1".
     */
    private void waitForTrack(int index, AudioService.State state) {
        host.waitFor(state + " track " + index, () -> service.getState() == state && service.getPlaylist().getCurrentIndex() == index);
    }

    @Test
    public void tapPlaysPauseBlinksNextPreviousSeekRecreateAndStop() throws Exception {
        start();
        tapRow(1);
        waitForTrack(1, AudioService.State.Playing);
        assertEquals("Evening", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(1, ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.getCurrentIndex());

        activity.findViewById(R.id.pause).performClick();
        waitForTrack(1, AudioService.State.Paused);
        // While paused, idling the main looper for 500 ms lets the current-time view blink out;
        // resuming must show it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("the time blinks", View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        activity.findViewById(R.id.play).performClick();
        waitForTrack(1, AudioService.State.Playing);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        activity.findViewById(R.id.next).performClick();
        waitForTrack(2, AudioService.State.Playing);
        assertEquals("Night", text(R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        waitForTrack(1, AudioService.State.Playing);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 2000 ms would; after pump
        // the service position is 2000 and the label formats it as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.pump();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        // recreate() replaces the activity, so the field is reassigned; the new activity must get
        // the title Evening back from the service, which is still playing.
        activity = controller.recreate().get();
        host.waitFor("the title after recreation", () -> "Evening".equals(text(R.id.track_title)));

        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
        host.waitFor("the stop", () -> service.getState() == AudioService.State.Stopped);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void endOfTrackMovesByRepeatMode() throws Exception {
        start();
        tapRow(3);
        waitForTrack(3, AudioService.State.Playing);
        // Idling the looper for one track length lets the last row, index 3, end; with repeat off
        // nothing follows, so the service stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS));
        host.waitFor("OFF stops after the last", () -> service.getState() == AudioService.State.Stopped);

        // The first tap turns repeat from off to one track, so after another track length row 3 is
        // playing again.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        tapRow(3);
        waitForTrack(3, AudioService.State.Playing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS));
        waitForTrack(3, AudioService.State.Playing);

        // A second tap repeats all songs, so the end of row 3 wraps to row 0.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS));
        waitForTrack(0, AudioService.State.Playing);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossStarts() throws Exception {
        start();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Tearing the activity down and calling start() again launches anew; the repeat icon and
        // the checked menu items must show the modes chosen before.
        controller.pause().stop().destroy();

        start();
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        // Cycling on from the restored one-track mode goes to all songs, then to off.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unplayableTrackShowsItsError() throws Exception {
        // ShadowMediaPlayer is told to throw this IOException when given this URL as its data
        // source, and the saved playlist holds just this one REMOTE track.
        String url = "http://127.0.0.1:9/gone.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("connection refused"));
        host.writePlaylist("[{\"type\":\"REMOTE\",\"url\":\"" + url + "\",\"title\":\"Gone\"}]");
        controller = (ActivityController<Audio550878>) (ActivityController<?>) host.launch();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.waitFor("the saved list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        service = host.service(AudioService.class);
        tapRow(0);
        host.waitFor("the error", () -> text(R.id.track_title).startsWith("Unable to play Gone"));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksLoadsItFirst() throws Exception {
        start();
        // With the service's playlist cleared, the play intent carries its own pending intent that
        // loads the saved playlist file, which the service must run before it can play.
        service.setPlaylist(null);
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra("com.drarivex.saahosongs.extra.TRACK_INDEX", 0);
        play.putExtra("com.drarivex.saahosongs.extra.PLAYLIST_ID", "Audio550878/playlist_993194_683406_550878");
        play.putExtra("com.drarivex.saahosongs.extra.TITLE", "Dawn");
        play.putExtra("com.drarivex.saahosongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio550878_PlaylistManager.createLoadIntent(host.app, "Audio550878_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.waitFor("the loaded playlist", () -> service.getPlaylist() != null);
        // Although TRACK_INDEX is 0, the test expects index 3, the row whose title matches the
        // TITLE extra Dawn.
        waitForTrack(3, AudioService.State.Playing);
        assertEquals("Dawn", service.getTrackTitle());
    }

    @Test
    public void timeIsMinutesAndSeconds() {
        // Milliseconds become minutes and seconds: 59999 truncates to 0:59, 61000 is 1:01, a
        // negative value shows 0:00, and an hour shows as 60:00 rather than rolling into hours.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("60:00", TimeFormatter.format(3600000));
    }
}
