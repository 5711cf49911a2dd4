package com.ixvoza.lib.seclibng.crashreporter

import com.ixvoza.lib.seclibng.crashreporter.interfaces.UncaughtExceptionListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

internal object CrashHandler : Thread.UncaughtExceptionHandler {

    /**
     * Must stay above init: initializers run in order, so this captures the previous handler
     * before this object replaces it.
     */
    private val mDefaultHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    private val listeners = mutableSetOf<UncaughtExceptionListener>()

    /**
     * Starts every listener concurrently and waits for each of them in turn.
     */
    private suspend fun notifyListeners(
        coroutineScope: CoroutineScope,
        thread: Thread,
        throwable: Throwable
    ) {
        listeners.map { coroutineScope.async { it.onExceptionCaught(thread, throwable) } }
            .forEach { it.await() }
    }

    val uncaughtExceptionListeners: MutableSet<UncaughtExceptionListener>
        get() = listeners

    fun addListener(listener: UncaughtExceptionListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: UncaughtExceptionListener) {
        listeners.remove(listener)
    }

    /**
     * In case when crash occurs whole process will be crashed - that mean
     * that we should make sure we are done with all listeners at the end.
     */
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // Blocks the crashing thread until every listener finishes, because the process may end
        // once the default handler runs.
        runBlocking {
            try {
                notifyListeners(this, thread, throwable)
            } catch (ignored: Exception) {
            } finally {
                // Runs even if a listener throws, so the previous handler still gets the crash.
                mDefaultHandler?.uncaughtException(thread, throwable)
            }
        }
    }
}
