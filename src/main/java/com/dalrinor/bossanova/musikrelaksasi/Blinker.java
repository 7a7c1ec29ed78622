package com.dalrinor.bossanova.musikrelaksasi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread right after {@link #start()} and then every half second until
 * {@link #stop()}; the screens' tick flips the time label's visibility.
 */
public class Blinker {

    /**
     * Each tick is scheduled 500 ms after the previous tick has run, so the label changes about
     * twice a second.
     */
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable loop;

    public Blinker(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // The runnable posts itself again, so ticks keep coming until stop() removes the
                // pending post.
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        // Removing first keeps a second start() from running two loops at once, which would tick
        // twice as often.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    /** Cancels the ticks; the label keeps the visibility the last tick gave it. */
    public void stop() {
        handler.removeCallbacks(loop);
    }
}
