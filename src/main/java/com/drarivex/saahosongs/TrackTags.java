package com.drarivex.saahosongs;

import android.media.MediaMetadataRetriever;

/**
 * The tags an audio file carries.
 */
final class TrackTags {
    String artist;
    String album;
    String year;

    /** The tags of the file the retriever has opened, blank where a tag is missing. */
    static TrackTags read(MediaMetadataRetriever retriever) {
        TrackTags tags = new TrackTags();
        tags.artist = orBlank(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        tags.album = orBlank(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        tags.year = orBlank(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return tags;
    }

    private static String orBlank(String value) {
        return value != null ? value : "";
    }
}
