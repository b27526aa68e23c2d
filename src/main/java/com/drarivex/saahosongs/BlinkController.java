package com.drarivex.saahosongs;

import android.os.Handler;

/**
 * Runs a tick repeatedly, every interval milliseconds, from the time task is posted until it is
 * removed from the handler. running tells whether it is posted.
 */
final class BlinkController {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    BlinkController(final Runnable tick) {
        this.task = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, interval);
            }
        };
    }
}
