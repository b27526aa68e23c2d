/*
 * Runs each download request on IntentService's single worker thread in arrival order, streaming
 * the response into a .part file beside TO_PATH and renaming it into place once the last byte is
 * written. Every broadcast is built by echo, so receivers get the request's extras back with the
 * outcome, and ERROR_MESSAGE on failures. A CANCEL marks its FROM_URI in the shared cancelled set
 * at once. The worker checks that set before connecting and between reads, and the CANCEL intent
 * itself, reaching the worker later, clears any mark no download used.
 */
package com.drarivex.saahosongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and reports by local broadcasts
 * that echo the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The
 * file is written beside TO_PATH and moved there only when it is whole. CANCEL stops the download
 * of FROM_URI, whether it runs or waits.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.drarivex.saahosongs.FileDownloader.broadcast.";
    private static final String EXTRA = "com.drarivex.saahosongs.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250L;

    /** The uris whose download was cancelled before it ended. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so the mark is
        // visible to a download already running; the set is concurrent because the worker thread
        // reads and removes from it.
        if (intent != null && "com.drarivex.saahosongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads; any action ends here.
        if (intent == null || intent.getAction() != null) {
            // A CANCEL comes here after every download queued before it has ended.
            if (intent != null) {
                cancelled.remove(intent.getStringExtra(EXTRA + "FROM_URI"));
            }
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        try {
            // A mark set while this request waited in the queue cancels it before any network
            // work, and removing it keeps it from cancelling a later request for the same uri.
            if (cancelled.remove(uri)) {
                send(intent, "CANCELLED", null);
                return;
            }
            // An existing target counts as done unless OVERWRITE is true, so a repeated request
            // does not fetch again.
            if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                send(intent, "DOWNLOADED", null);
                return;
            }
            send(intent, "DOWNLOADING", null);
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // The read timeout also bounds how long a cancel waits, since the mark is only checked
            // between reads.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    send(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // The content type is lowercased with Locale.US and matched by prefix, so refused
                // entries must be lowercase: "Text/HTML; charset=UTF-8" becomes "text/html;
                // charset=utf-8", which a "text/html" entry refuses.
                if (type != null && refused != null) {
                    for (String mime : refused) {
                        if (type.toLowerCase(Locale.US).startsWith(mime)) {
                            send(intent, "ERROR", "Unacceptable content type " + type + ": " + uri);
                            return;
                        }
                    }
                }
                // getContentLengthLong gives -1 when the server sends no length, and that -1 goes
                // out as TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long done = 0;
                long lastProgress = 0;
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // The part file is closed before it is deleted; returning here still runs
                        // the finally that disconnects.
                        if (cancelled.remove(uri)) {
                            out.close();
                            part.delete();
                            send(intent, "CANCELLED", null);
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first chunk always reports; later ones
                        // report at most every 250 ms, e.g. chunks at t, t+100 and t+260 broadcast
                        // at t and t+260.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgress = now;
                            Intent progress = echo(intent, "PROGRESS");
                            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A failed rename goes to the catch below, which drops the part file and reports
            // ERROR.
            if (!part.renameTo(target)) {
                throw new IOException("cannot move the download to " + target);
            }
            send(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            part.delete();
            send(intent, "ERROR", e.getMessage());
        }
    }

    private Intent echo(Intent request, String what) {
        Intent broadcast = new Intent(BROADCAST + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request.getExtras());
        return broadcast;
    }

    private void send(Intent request, String what, String errorMessage) {
        Intent broadcast = echo(request, what);
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
