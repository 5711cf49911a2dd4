package com.ixvoza.lib.seclibng.analytics.managers

import com.ixvoza.lib.seclibng.analytics.interfaces.AnalyticsNetworkManager
import com.ixvoza.lib.seclibng.analytics.interfaces.AnalyticsStorageManager
import com.ixvoza.lib.seclibng.analytics.interfaces.EventHeadersHandler
import com.ixvoza.lib.seclibng.analytics.interfaces.FlushEventHandler
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import java.util.concurrent.atomic.AtomicBoolean

internal class FlushEventHandlerImp(
    private val logger: Logger,
    private val eventHeadersHandler: EventHeadersHandler,
    private val analyticsNetworkManager: AnalyticsNetworkManager,
    private val storageManager: AnalyticsStorageManager
) : FlushEventHandler {

    /**
     * Guards against overlapping flushes. It is cleared on every exit: empty store, missing URL,
     * error or success callback, and any exception.
     */
    private val isFlushingInProgress = AtomicBoolean(false)

    override suspend fun flushEvents(
        flushCount: Int,
        cancelFlush: () -> Unit,
        scheduleFlush: (expFlush: Boolean) -> Unit
    ) {
        try {

            if (!isFlushingInProgress.compareAndSet(false, true)) {
                return // Avoid reading DB while a flush is in progress
            }

            val events = storageManager.getEvents(flushCount)
            if (events.isNullOrEmpty()) {
                isFlushingInProgress.set(false)
                return // Avoid a flush call due to an empty DB
            } else {
                // Any pending scheduled flush is cancelled only when there are events to send, so
                // an empty store leaves it in place.
                cancelFlush()
            }

            val url = storageManager.getSubmitEventUrl() ?: run {
                isFlushingInProgress.set(false)
                return
            }

            val headers = eventHeadersHandler.createEventHeaders()

            // The flag stays set until a callback runs. Events are deleted only on success; on
            // error they stay stored and a retry is scheduled with true. A success schedules a timed
            // flush too, for the events stored while this one ran.
            analyticsNetworkManager.logEvent(url,
                headers,
                events, onErrorResponse = { error ->
                    isFlushingInProgress.set(false)
                    logException(error.toString())
                    scheduleFlush(true) // Exp flush
                }, onSuccessResponse = {
                    logVerbose("Flush success, ${events.size} events flushed")
                    storageManager.increaseSentEventCount(events.size)
                    storageManager.deleteEvents(events)
                    isFlushingInProgress.set(false)
                    scheduleFlush(false)
                })
        } catch (e: Exception) {
            // Clearing here keeps a thrown step from blocking later flushes. No retry is scheduled
            // on this path.
            isFlushingInProgress.set(false)
            logException(e.toString())
        }
    }

    companion object {
        private val TAG = javaClass.name
    }

    private fun logVerbose(message: String){
        logger.logVerbose(TAG, message)
    }

    private fun logException(message: String){
        logger.logException(TAG, message)
    }
}
