/*
 * Tests for a row's info option (menu group 6): a progress dialog shows first, then a dialog with
 * one section per field. Asset tags come from Robolectric's metadata retriever, keyed by the
 * asset's offset in the package. Stream info comes from a status page served by LocalServer at
 * /7.html beside the stream URL. Static checks cover parse and statusPageUrl.
 */
package com.drarivex.saahosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The fields are read in order as current listeners 12, status 1, peak 30, max 100, unique 9
     * and bitrate 128, and the remainder "Band, The - Song" is the stream title, whose own comma
     * is kept.
     */
    private static final String STATUS_PAGE = "<html><body>12,1,30,100,9,128,Band, The - Song</body></html>";
    private final AppHost host = new AppHost();
    private Audio550878 activity;
    private RecyclerView list;

    /**
     * Unlike the ringtone tests, storage state is not set here.
     */
    private void start(int tracks) throws Exception {
        activity = (Audio550878) host.launch().get();
        list = activity.findViewById(R.id.recycler);
        host.waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks);
    }

    private void askForInfo(int row) {
        activity.onContextItemSelected(AppHost.rowMenuItem(list, row, 6));
    }

    /** The text of a section of the info dialog, or null when the section is hidden. */
    private String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(id);
        // Hidden sections return null, so tests can assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? AppStartTest.text(view.getRootView(), id) : null;
    }

    /**
     * Requiring title_text rules out the progress dialog, which is the latest dialog until loading
     * ends.
     */
    private void waitForInfoDialog() {
        host.waitFor("the info dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    @Test
    public void assetTagsShowUnderTheirHeadingsAndAMissingAssetShowsTitleOnly() throws Exception {
        // The media framework reads an asset's tags from the app's package, at the asset's offset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "package@" + offset);
        // The key matches the transform above, e.g. an asset starting at offset N is read as
        // "package@N".
        String morning = "package@" + host.app.getAssets().openFd("audio/morning.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        start(4);
        askForInfo(0);
        // Before loading ends, the latest dialog is the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitForInfoDialog();
        assertEquals("Morning", shown(R.id.title_text));
        assertEquals("The Band", shown(R.id.artist_text));
        assertEquals("1999", shown(R.id.year_text));
        assertNull(shown(R.id.album_text));
        // The status section is hidden for an asset.
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A short morning tune", shown(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        // A second start in the same test relaunches with a one-row playlist whose asset file is
        // absent.
        host.writePlaylist("[{\"type\":\"ASSET\",\"url\":\"missing.wav\",\"title\":\"Missing\",\"description\":\"not there\"}]");
        start(1);
        askForInfo(0);
        waitForInfoDialog();
        assertEquals("Missing", shown(R.id.title_text));
        // A missing file still shows title and description, but no tag sections.
        assertNull(shown(R.id.artist_text));
        assertEquals("not there", shown(R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/7.html", 200, "text/html", STATUS_PAGE.getBytes(StandardCharsets.ISO_8859_1), 0);
            host.writePlaylist("[{\"type\":\"STREAM\",\"url\":\"" + server.url("/stream") + "\",\"title\":\"Radio\",\"description\":\"live\"}]");
            start(1);
            askForInfo(0);
            waitForInfoDialog();
            String separator = System.getProperty("line.separator");
            // The playlist title and the stream title are joined by a blank line.
            assertEquals("Radio" + separator + separator + "Band, The - Song", shown(R.id.title_text));
            // Status 1 shows as online, and current listeners 12 with 9 unique come from the page.
            assertTrue(shown(R.id.shoutcast_text), shown(R.id.shoutcast_text).startsWith("Status: online" + separator + "Current listeners: 12 (9 unique)"));
            assertEquals("live", shown(R.id.description_text));
        }
    }

    @Test
    public void aBadStatusPageIsRememberedAndAnUnreachableServerToasts() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/7.html", 200, "text/html", "<html><body>no status here</body></html>".getBytes(StandardCharsets.ISO_8859_1), 0);
            host.writePlaylist("[{\"type\":\"STREAM\",\"url\":\"" + server.url("/stream") + "\",\"title\":\"Radio\",\"description\":\"live\"},"
                    + "{\"type\":\"STREAM\",\"url\":\"http://127.0.0.1:9/stream\",\"title\":\"Down\"}]");
            start(2);
            askForInfo(0);
            waitForInfoDialog();
            assertEquals("Radio", shown(R.id.title_text));
            // A page that fails to parse still shows the title, and the stream URL is kept in
            // lastBadUrl.
            assertEquals(server.url("/stream"), activity.lastBadUrl);
            ShadowDialog.getLatestDialog().dismiss();

            askForInfo(0);
            host.pump();
            assertEquals("shown at once", "Radio", shown(R.id.title_text));
            // The remembered bad URL keeps the request count at one.
            assertEquals("without asking the server again", 1, server.requests.get());

            // Row 1 points at a port with no server, so the task fails and toasts instead of
            // showing a dialog.
            askForInfo(1);
            host.waitFor("the toast", () -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void cancellingTheProgressCancelsTheTask() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/7.html", 200, "text/html", new byte[8192], 1000);
            host.writePlaylist("[{\"type\":\"STREAM\",\"url\":\"" + server.url("/stream") + "\",\"title\":\"Radio\"}]");
            start(1);
            askForInfo(0);
            // The task is captured first because cancelling clears the activity's reference to it.
            TrackInfoTask task = activity.trackInfoLoader;
            assertNotNull(task);
            ShadowDialog.getLatestDialog().cancel();
            host.pump();
            assertTrue(task.isCancelled());
            assertNull(activity.trackInfoLoader);
        }
    }

    @Test
    public void statusPageParsing() {
        TrackMetadata metadata = RemoteTrackInfoTask.parse(STATUS_PAGE);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band, The - Song", metadata.getStreamTitle());
        // Three fields are too few to parse, so the result is null.
        assertNull(RemoteTrackInfoTask.parse("<html><body>1,1,2</body></html>"));
        // Seven fields that are not numbers also give null.
        assertNull(RemoteTrackInfoTask.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
        // The path after the host and port, including the trailing ";", is replaced by "/7.html".
        assertEquals("http://host:8000/7.html", RemoteTrackInfoTask.statusPageUrl("http://host:8000/stream;"));
    }
}
