/*
 * Starts and stops timers matched by timerId, using caller-supplied timestamps.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

interface TimerUseCase {
    fun startTimer(eventElement: String, timerId: Int, timeStamp: Long)
    fun stopTimer(timerId: Int, timeStamp: Long)
}
