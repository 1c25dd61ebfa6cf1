/*
 * A single Runnable reposts itself on the main looper's Handler each time it has run the task, so
 * ticks go on until stop() removes it. start() clears any pending tick first, so repeated calls
 * never stack ticks, and the first run comes one interval after start(), not at once.
 */
package com.mivorio.dev598876.app709455;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop().
 */
final class Blinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    Blinker(Runnable task) {
        this.task = task;
    }

    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
