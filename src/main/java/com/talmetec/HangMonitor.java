/*
 * Adds up the hang durations reported by its own UiHangDetector and exposes the total only while
 * started. reset clears the total but leaves the detector running.
 */
package com.talmetec;

import android.util.Log;

public class HangMonitor {
    Long hangDurationMs = 0L;
    Boolean enabled = false;
    UiHangDetector detector;

    public HangMonitor() {
        HangListener listener = new HangListener() {
            @Override
            public void onHangDetected(Long hangDuration) {
                Log.d("Hang duration", String.valueOf(hangDuration));
                hangDurationMs += hangDuration;
            }
        };
        detector = new UiHangDetector(listener);
    }

    /**
     * Returns null both when stopped and when nothing has accumulated, so callers cannot tell a
     * zero total from a disabled monitor.
     */
    public Long getHangDuration() {
        if(enabled && hangDurationMs != 0) {
            return hangDurationMs;
        }
        return null;
    }

    public void start() {
        enabled = true;
        detector.start();
    }

    public void stop() {
        enabled = false;
        detector.stop();
    }

    public void reset() {
        hangDurationMs = 0L;
    }
}
