/*
 * Detects main-thread stalls by measuring the gap between successive Choreographer frame
 * callbacks. start posts a repeating Runnable on the main looper every checkIntervalMs, and each
 * run asks for one frame callback. doFrame compares its frame time with the one saved in
 * lastFrameTime. A gap at or above uiHangThresholdMs is logged and passed to onHangDetected. stop
 * clears that saved time and all pending handler work.
 */
package com.ixvoza.lib.seclibng.analytics.loggers

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger

internal class UiHangHelper(
    private val uiHangThresholdMs: Long = 250L,
    private val checkIntervalMs: Long = 100L,
    private val logger: Logger,
    private val onHangDetected: (hangDurationMs: Long) -> Unit = {}
) {

    companion object {
        private const val TAG = "UiHangHelper"
    }

    private var lastFrameTime = 0L
    private val handler = Handler(Looper.getMainLooper())

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // The first frame after start or stop has no baseline, so it is only recorded.
            if (lastFrameTime != 0L) {
                // This converts nanoseconds to milliseconds by integer division. For example,
                // callbacks 300,000,000 ns apart give 300, which meets the default 250 threshold.
                // Normal 100 ms polling stays below it.
                val durationMs = (frameTimeNanos - lastFrameTime) / 1_000_000
                if (durationMs >= uiHangThresholdMs) {
                    logger.logVerbose(TAG, "UI hang detected: $durationMs ms")
                    onHangDetected(durationMs)
                }
            }
            lastFrameTime = frameTimeNanos
        }
    }

    fun start() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                Choreographer.getInstance().postFrameCallback(frameCallback)
                // Reposting itself keeps the polling going until stop removes it.
                handler.postDelayed(this, checkIntervalMs)
            }
        }, checkIntervalMs)
    }

    fun stop() {
        lastFrameTime = 0L
        // A null token removes every callback and message on this handler, including the repeating
        // Runnable.
        handler.removeCallbacksAndMessages(null)
        // Choreographer is per looper thread: remove the callback on the main one, where it was posted.
        handler.post { Choreographer.getInstance().removeFrameCallback(frameCallback) }
    }
}
