/*
 * Detects main-thread stalls by measuring the gap between successive Choreographer frame times.
 * While started, a main-looper task posts a one-shot frame callback every 100 ms. Any gap of 250
 * ms or more between recorded frame times is reported to the listener in milliseconds. stop
 * cancels the task and the pending callback and clears the last frame time, so the next start does
 * not measure against an old frame.
 */
package com.talmetec;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;

public class UiHangDetector {
    private Long thresholdMs = 250L;
    private Long pollIntervalMs = 100L;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Long lastFrameTimeNanos = 0L;
    private HangListener listener;

    // Detect UI hang based on time difference between two frames
    private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (lastFrameTimeNanos != 0L) {
                // Nanoseconds are divided by 1,000,000 and truncated, so a gap of 300,500,000 ns
                // gives 300 ms, which passes the 250 ms threshold.
                Long difference = (frameTimeNanos - lastFrameTimeNanos) / 1_000_000L;
                if (difference >= thresholdMs) {
                    Log.d("TAG", "UI hang detected: $frameDuration ms");
                    listener.onHangDetected(difference);
                }
            }
            lastFrameTimeNanos = frameTimeNanos;
        }
    };


    public UiHangDetector(HangListener listener) {
        this.listener = listener;
    }

    public void start() {
        // Re-registers the frame callback on the main thread every poll interval
        handler.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    Choreographer.getInstance().postFrameCallback(frameCallback);
                    handler.postDelayed(this, pollIntervalMs);
                }
            }, 
            pollIntervalMs
        );
    }

    public void stop() {
        lastFrameTimeNanos = 0L;
        handler.removeCallbacksAndMessages(null);
        Choreographer.getInstance().removeFrameCallback(frameCallback);
    }
}
