/*
 * Collects incoming analytics events, stores them through a save handler, and flushes them in
 * batches, either on a timer or when the stored count reaches a threshold. Saving only happens
 * while both the smapi status and the analytics switch are true, and switching either one off
 * cancels the flush alarm and deletes all stored events. Calling onHomeDocReceived starts the
 * cycle: it watches the stored event count, prunes old events, resets the weekly quota and
 * schedules the first flush. A flush sends at most the smallest of the stored count, the chunk
 * size and the quota left for the week.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import androidx.annotation.VisibleForTesting
import com.ixvoza.lib.seclibng.analytics.interfaces.AlarmManager
import com.ixvoza.lib.seclibng.analytics.interfaces.AnalyticsManager
import com.ixvoza.lib.seclibng.analytics.interfaces.AnalyticsStorageManager
import com.ixvoza.lib.seclibng.analytics.interfaces.FlushEventHandler
import com.ixvoza.lib.seclibng.analytics.interfaces.SaveEventsHandler
import com.ixvoza.lib.seclibng.analytics.models.ChannelEvent
import com.ixvoza.lib.seclibng.common.observe
import com.ixvoza.lib.seclibng.utilities.launchCoroutine
import com.ixvoza.lib.seclibng.utilities.helpers.DateHelper
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import java.util.Calendar
import kotlin.math.min
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

/**
 * Manages analytics operations including storing, and flushing analytics events.
 * Implements the AnalyticsManager interface to provide analytics functionality.
 *
 * @property logger Logger instance used for logging.
 * @property storageManager Manages the storing and retrieval of analytics data.
 * @property alarmManager Manages scheduling for periodic flush operations.
 * @property flushEventHandler Handles the process of flushing events.
 * @property createEventFlow Emits analytics events to be saved or flushed.
 * @property coroutineDispatcher Dispatches coroutines for various operations.
 */
class AnalyticsManagerImp(
    private val logger: Logger,
    internal val storageManager: AnalyticsStorageManager,
    private val alarmManager: AlarmManager,
    private val flushEventHandler: FlushEventHandler,
    private val saveEventsHandler: SaveEventsHandler,
    private val createEventFlow: Flow<ChannelEvent>,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
) : AnalyticsManager {

    /**
     * Latest stored count taken from the storage flow; checkIfShouldFlush reads it and sees 0
     * until listenForEventsCount has emitted a value.
     */
    @VisibleForTesting
    var eventsCount = 0

    @VisibleForTesting
    var smapiStatus: Boolean = true
    private var isAnalyticsEnabled = true

    init {
        // Collection starts as soon as the object is built, so events that arrive before
        // onHomeDocReceived are still saved while both flags are true.
        collectEventsFlows()
    }

    override fun onHomeDocReceived() {
        listenForEventsCount()
        // All three calls launch their own coroutines, so their storage work does not run in a
        // fixed order.
        checkEventsAge()
        scheduleFlush(true)
    }

    override fun onSmapiStatusChanged(smapiStatus: Boolean) {
        this.smapiStatus = smapiStatus
        if (!smapiStatus) clearData()
    }

    override fun toggleAnalyticsEnabling(isAnalyticsEnabled: Boolean) {
        this.isAnalyticsEnabled = isAnalyticsEnabled
        if (!isAnalyticsEnabled) clearData()
    }

    override fun startUITrace(groupName: String) {
        storageManager.setGroupName(groupName)
    }

    override fun endUITrace() {
        storageManager.setGroupName(null)
    }

    override fun getAnalyticsStatus() = isAnalyticsEnabled

    override fun getNetworkMonitoredStatus(): Boolean {
        return saveEventsHandler.networkMonitoredStatus
    }

    override fun getTraceIdKey(): String?{
        return storageManager.getTraceId()
    }

    override fun setNetworkMonitoredStatus(networkMonitoredStatus: Boolean) {
        saveEventsHandler.networkMonitoredStatus = networkMonitoredStatus
    }

    @Throws(InterruptedException::class)
    override fun setTraceIdKey(traceIdKey: String) {
        storageManager.setTraceId(traceIdKey)
    }

    /**
     * The alarm is cancelled before the delete so that a pending alarm does not start a flush
     * while the data is being removed.
     */
    private fun clearData() {
        launchCoroutine(coroutineDispatcher) {
            cancelFlushAlarm()
            storageManager.deleteAllEvents()
        }
    }

    internal fun cancelFlushAlarm() = alarmManager.cancelAlarm(FLUSH_ALARM)

    internal fun logVerbose(message: String) =
        logger.logVerbose(TAG, message)

    @VisibleForTesting
    fun checkEventsAge() {
        launchCoroutine(coroutineDispatcher) {
            val maxEventAge = storageManager.getMaximumEventAgeInDays()
            val date = Calendar.getInstance()
            // With a maximum age of 30 days, the cutoff is the current time minus 30 days, and
            // every event stored before that cutoff is deleted.
            date.add(Calendar.DAY_OF_MONTH, -maxEventAge)
            storageManager.deleteEventsBefore(date.timeInMillis)

            val maxEventWeek = storageManager.getMaxEventsSentDate()
            // A stored date of 0 means no week has begun yet, and more than 6 days means the week
            // is over. Either case starts a new week: with 40 events sent, the count is increased
            // by -40, which brings it back to 0.
            if (DateHelper.getDaysNumber(maxEventWeek) > 6 || maxEventWeek == 0L) {
                storageManager.setMaxEventsSentDate(Calendar.getInstance().timeInMillis)
                storageManager.increaseSentEventCount(-storageManager.getSentEventCount())
            }

        }
    }

    @VisibleForTesting
    fun collectEventsFlows() {
        createEventFlow.observe(coroutineDispatcher) { event ->
            if (smapiStatus && isAnalyticsEnabled) {
                saveEventsHandler.saveEvent(event)
            }
        }
    }

    @VisibleForTesting
    fun listenForEventsCount() {
        launchCoroutine(coroutineDispatcher) {
            // Each new count is checked in this order: over the database limit drops the oldest
            // event, at or above the flush count flushes now, and any other non-zero count only
            // schedules a timed flush.
            storageManager.getEventsCount().onEach { count ->
                val flushCount = storageManager.getFlushEventCount()
                eventsCount = count

                logVerbose("Event Count = $count")
                logVerbose("Flush Count = $flushCount")

                val maxEventsCount = storageManager.getMaxEventsInDB()
                if (count > maxEventsCount) storageManager.deleteOldestEvent()
                else if (count >= flushCount) checkIfShouldFlush()
                else if (count > 0) scheduleFlush()
            }.catch { exception -> throw IllegalStateException(exception.toString()) }.collect()
        }
    }

    fun scheduleFlush(replaceCurrent: Boolean = false) {
        launchCoroutine(coroutineDispatcher) {
            val flushInterval = storageManager.getFlushIntervalSeconds()
            // The alarm runs checkIfShouldFlush when it fires. The first flush after
            // onHomeDocReceived replaces any existing alarm, while count-driven calls pass false.
            alarmManager.startAlarm(FLUSH_ALARM, flushInterval.toLong(), replaceCurrent) { checkIfShouldFlush() }
        }
    }

    fun checkIfShouldFlush() {
        if (eventsCount == 0) {
            logVerbose("No events to flush")
            return
        }
        launchCoroutine(coroutineDispatcher) {
            val maxEventsPerWeek = storageManager.getMaxEventsPerWeek()
            val sentEventCount = storageManager.getSentEventCount()
            val chunkSize = storageManager.getFlushEventChunk()

            logVerbose("Flush Count per Week = $sentEventCount")

            // Once the weekly quota is used up, nothing is sent until checkEventsAge resets the
            // count.
            if (sentEventCount >= maxEventsPerWeek) {
                logVerbose("Maximum number of events per week reached")
                return@launchCoroutine
            }

            // With 50 stored, a chunk size of 20, a weekly maximum of 100 and 90 already sent,
            // this gives min(50, min(20, 10)) = 10 events.
            val minEventsToFlush = min(
                eventsCount, min(chunkSize, maxEventsPerWeek - sentEventCount)
            )

            if (minEventsToFlush <= 0) return@launchCoroutine
            // The handler gets a reference to cancelFlushAlarm and a callback that schedules a new
            // flush, replacing the current alarm.
            flushEventHandler.flushEvents(minEventsToFlush, this@AnalyticsManagerImp::cancelFlushAlarm) { scheduleFlush(true) }
        }
    }

    companion object {
        private const val TAG = "AnalyticsManagerImp"
        private const val FLUSH_ALARM = "Flush"
    }
}
