package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(); the screens use it
 * to blink the current time while playback is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Rescheduled after the task runs, so each interval is 500 ms plus the task's own run
            // time.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts blinking, or restarts it when already running. */
    public void start() {
        // Removing first keeps a single tick queued; otherwise each start would add another loop.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
