package com.drarivex.saahosongs;

/**
 * How audio from the network is played: streamed while it plays.
 */
enum PlaybackMode {
    STREAM
}
