package com.drarivex.saahosongs;

interface TrackTagsCallback {
    /** tags is null when the file could not be read. */
    void onTagsRead(TrackTags tags);
}
