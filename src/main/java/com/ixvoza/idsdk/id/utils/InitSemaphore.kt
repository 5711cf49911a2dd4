/*
 * Wraps a java.util.concurrent.Semaphore in one shared instance and records which thread last went
 * through an acquire call. Callers get the instance from getInstance and pair acquire or
 * tryAcquire with release. Between those calls they can read currentThread or the permit count.
 */
package com.ixvoza.idsdk.id.utils

import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

internal class InitSemaphore private constructor(permits: Int) {
    private var semaphore: Semaphore? = null
    @get:Synchronized
    var currentThread: Thread? = null
        private set

    @Throws(InterruptedException::class)
    fun acquire() {
        // Blocks until a permit is free, so currentThread is set only once the permit is held.
        semaphore!!.acquire()
        currentThread = Thread.currentThread()
    }

    fun release() {
        semaphore!!.release()
        currentThread = null
    }

    fun tryAcquire(): Boolean {
        val status = semaphore!!.tryAcquire()
        currentThread = Thread.currentThread()
        return status
    }

    @Throws(InterruptedException::class)
    fun tryAcquire(timeout: Long, unit: TimeUnit?): Boolean {
        val status = semaphore!!.tryAcquire(timeout, unit)
        currentThread = Thread.currentThread()
        return status
    }

    @Synchronized
    fun availablePermits(): Int {
        return semaphore!!.availablePermits()
    }

    @Synchronized
    fun drainPermits(): Int {
        return semaphore!!.drainPermits()
    }

    companion object {
        private var instance: InitSemaphore? = null

        @Synchronized
        fun getInstance(permit: Int): InitSemaphore {
            if (instance == null) {
                instance = InitSemaphore(permit)
            }
            return instance!!
        }
    }

    init {
        semaphore = Semaphore(permits)
    }
}
