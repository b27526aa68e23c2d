package com.drarivex.saahosongs;

import android.content.Context;

/**
 * The user's audio settings, kept in the app's shared preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlaybackMode getPlaybackMode(Context context) {
        String mode = context.getSharedPreferences("com.drarivex.saahosongs.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(mode);
    }
}
