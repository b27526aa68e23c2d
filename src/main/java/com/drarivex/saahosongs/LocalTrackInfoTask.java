package com.drarivex.saahosongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file on the device.
 */
final class LocalTrackInfoTask extends TrackInfoTask<String, TrackTags> {
    private final TrackTagsCallback callback;

    LocalTrackInfoTask(TrackTagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // the tags are read; a failed release loses nothing
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        callback.onTagsRead(tags);
    }
}
