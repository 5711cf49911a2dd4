/*
 * Callback through which UiHangDetector reports each detected frame gap in milliseconds.
 */
package com.talmetec;

public interface HangListener {
    void onHangDetected(Long duration);
}
