package com.BrimeVio.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval milliseconds on the main thread while running is set. The owner
 * posts blinkRunnable to start and removes it to stop.
 */
final class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    volatile boolean running;
    final Runnable blinkRunnable;

    Blinker(final Runnable blink) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
