package com.drarivex.saahosongs;

/**
 * What a stream server's status page tells of a live stream.
 */
final class TrackMetadata {
    /** No metadata: only the track's own title and description are shown. */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    /** 1 while the source is connected and the stream is up, 0 otherwise. */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /** kbit/s */
    int bitrate;
    String streamTitle = "";

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
