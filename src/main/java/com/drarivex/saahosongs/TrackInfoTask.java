package com.drarivex.saahosongs;

import android.os.AsyncTask;

/**
 * Reads what is known of a track off the main thread: P is what it reads from, R what it finds.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    interface Listener {
        void onTrackInfoLoaded(TrackMetadata trackMetadata);
    }
}
