package com.ralrolor.common.backend.bitmap;

import android.os.SystemClock;
import android.view.View;

/**
 * Posts a redraw of the view every 1.5 seconds until stopped or the view leaves touch mode.
 */
public class InvalidateThread implements Runnable {
    /**
     * Written by stop and read by the loop; volatile, so a stop from another thread is seen at the
     * loop's next pass.
     */
    private volatile boolean isRunning = true;
    private final View view;

    public InvalidateThread(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        while (isRunning) {
            SystemClock.sleep(1500);
            if (view.isInTouchMode()) {
                view.post(invalidateRunnable);
            } else {
                // Leaving touch mode ends the loop after this pass, with no invalidate posted.
                stop();
            }
        }
    }

    public void stop() {
        isRunning = false;
    }

    private final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            view.invalidate();
        }
    };

}
