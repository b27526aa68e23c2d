/*
 * Reads the tags of an audio asset with MediaMetadataRetriever and hands them to the callback
 * given at construction, or hands it null when reading fails.
 */
package com.drarivex.saahosongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {
    private final TrackTagsCallback callback;

    AssetTrackInfoTask(TrackTagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            AssetFileDescriptor descriptor = descriptors[0];
            // The offset and length select the asset's own bytes within the file the descriptor
            // refers to, which can hold other data as well.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackTags.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs on success and on failure alike, so the retriever is released and the
            // descriptor closed either way; only the first descriptor is ever used or closed.
            try {
                retriever.release();
                descriptors[0].close();
            } catch (IOException e) {
                // the tags are read; a failed close loses nothing
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        callback.onTagsRead(tags);
    }
}
