/*
 * Repeats a task on the main thread every half second through a self-reposting Runnable, with the
 * running flag deciding whether it reposts.
 */
package com.jalrora.nurseryrhymes;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped. start while running and stop
 * while stopped do nothing, so the task is never scheduled twice.
 */
public class BlinkTimer {
    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public final void run() {
            // If the task itself calls stop, this tick still reposts once, and the next tick then
            // ends here.
            if (running) {
                task.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes half a second after start, not at once.
            handler.postDelayed(tick, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
