package com.drarivex.saahosongs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's Shoutcast status page, 7.html at the stream's
 * host and port: "current listeners,status,peak,max,unique listeners,bitrate,song title" in the
 * page's body.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    /** The page is not a status page. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached or read. */
    static final int UNREACHABLE = -2;
    /** The server has no status page: it answered with an HTTP error. */
    static final int NO_STATUS_PAGE = -3;

    interface Callback {
        void onTrackInfo(TrackMetadata metadata);

        /** url is the stream's, whose status page could not be had; code says why. */
        void onFailure(String url, int code);
    }

    private final TrackInfoTask.Listener listener;
    private final Callback callback;
    private final Runnable onError;
    private String url;
    private int failure;

    /**
     * listener takes the status read; callback hears of a failure, and shows the track without a
     * status when its server has no status page; onError runs for any other failure.
     */
    RemoteTrackInfoTask(TrackInfoTask.Listener listener, Callback callback, Runnable onError) {
        this.listener = listener;
        this.callback = callback;
        this.onError = onError;
    }

    static String statusPageUrl(String streamUrl) {
        Uri uri = Uri.parse(streamUrl);
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html";
    }

    /** The status in a 7.html page, or null when the page does not hold one. */
    static TrackMetadata parse(String html) {
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusPageUrl(url)).openConnection();
            // Shoutcast servers send the status page to browsers and the stream to players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failure = NO_STATUS_PAGE;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536; ) {
                    page.write(buffer, 0, n);
                }
                TrackMetadata metadata = parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
                failure = metadata == null ? NOT_A_STATUS_PAGE : 0;
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            failure = UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onTrackInfoLoaded(metadata);
            return;
        }
        callback.onFailure(url, failure);
        if (failure == NOT_A_STATUS_PAGE || failure == NO_STATUS_PAGE) {
            callback.onTrackInfo(TrackMetadata.empty());
        } else {
            new Handler(Looper.getMainLooper()).post(onError);
        }
    }
}
