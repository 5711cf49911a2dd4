/*
 * Turns a stream of app, activity and fragment lifecycle events into analytics events through the
 * inherited sendAppEvent and sendPageEvent. For pages it reports load time (create to resume) and
 * stay time (start or resume to pause). Collection of the flow starts at construction on the given
 * dispatcher, IO by default, and every handler shares the timestamp fields and the maps keyed by
 * fragment class. Hang durations from UiHangHelper build up per fragment and per activity, and the
 * pause handlers drain them into the stay-time event. Hang monitoring starts only when
 * startUIHangs is called while the monitored status is true.
 */
package com.ixvoza.lib.seclibng.analytics.loggers

import android.app.Activity
import android.os.SystemClock
import androidx.fragment.app.Fragment
import com.ixvoza.lib.seclibng.analytics.enums.AppEventDescription
import com.ixvoza.lib.seclibng.analytics.enums.PageEventElement
import com.ixvoza.lib.seclibng.analytics.interfaces.LifeCycleEventUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.UIHangsUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.UiHangsMonitoredStatus
import com.ixvoza.lib.seclibng.common.loggers.LifeCycleEvent
import com.ixvoza.lib.seclibng.common.observe
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import com.ixvoza.lib.seclibng.utilities.interfaces.lifecycle.LifeCycleGetter
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow

class AnalyticsLifeCycleLogger(
    private val logger: Logger,
    private val isFragmentTrackingEnabled: Boolean,
    private val isUiHangsTrackingEnabled: Boolean,
    private val lifeCycleEvent: Flow<LifeCycleEvent>,
    lifeCycleGetter: LifeCycleGetter,
    lifeCycleEventUseCase: LifeCycleEventUseCase,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseLifeCycleLogger(lifeCycleGetter, lifeCycleEventUseCase),
    UiHangsMonitoredStatus, UIHangsUseCase {

    companion object {
        private const val TAG = "LifeCycleLogger"
    }

    //region ActLifecycle vars
    private var onCreateTime = 0L
    /**
     * Zero means no stay timer is running, and onActivityPaused reports only while this is
     * nonzero.
     */
    private var userStayTime = 0L
    //endregion

    //region For Fragment lifecycle
    private val fragmentsOnCreateTime = mutableMapOf<Class<out Fragment>, Long>()
    /**
     * Keys are fragment classes, so two live instances of one class share an entry and the later
     * resume overwrites the earlier timestamp.
     */
    private val fragmentsUserStayTime = mutableMapOf<Class<out Fragment>, Long>()
    //endregion

    //region Ui Hangs vars
    internal val fragmentsHangsDuration = mutableMapOf<Class<out Fragment>, Long>()
    /**
     * Hang durations since the last activity pause, summed and emptied by getHangDuration.
     */
    internal val uiHangs = mutableListOf<Long>()
    private var uiHangsMonitoredStatus: Boolean = false
    /**
     * Each hang is added to every fragment now in fragmentsHangsDuration, meaning resumed and not
     * yet paused. mapValues builds a new map, which then replaces the contents. For example, A=0
     * and B=120 with a 300 ms hang become A=300 and B=420. The hang is also appended to uiHangs
     * for the activity.
     */
    private val uiHangHelper: UiHangHelper = UiHangHelper(logger = logger) { duration ->
        fragmentsHangsDuration.mapValues { fragmentEntry ->
            fragmentEntry.value + duration
        }.run {
            fragmentsHangsDuration.clear()
            fragmentsHangsDuration.putAll(this)
        }
        uiHangs.add(duration)
    }
    //endregion

    init {
        // The status is seeded from the constructor flag, and the setter can change it later.
        setUIHangsMonitoredStatus(isUiHangsTrackingEnabled)
        observeLifeCycleEvents()
    }


    private fun getFragmentHangDuration(fragment: Class<out Fragment>): Long? {
        // Reading consumes the entry. A missing or zero total gives null, so a fragment with no
        // hangs sends null rather than 0.
        val duration = fragmentsHangsDuration[fragment]
        fragmentsHangsDuration.remove(fragment)
        return duration.takeIf { it != null && it > 0 }
    }

    private fun getHangDuration(): Long? {
        // Sums and then clears the list. For example, [200, 150] gives 350 and leaves it empty,
        // while an empty list sums to 0 and gives null.
        return uiHangs.sum().also { uiHangs.clear() }.takeIf { it > 0 }
    }

    private fun onActivityCreated(activity: Activity) {
        onCreateTime = SystemClock.elapsedRealtime()
        // Clearing the stay timer means a pause that arrives before the next start sends no
        // stay-time event.
        userStayTime = 0
    }

    private fun onActivityPaused(activity: Activity) {
        if (userStayTime != 0L) {
            // elapsedRealtime counts monotonic milliseconds. The difference is turned into seconds
            // with three decimals, and Locale.US keeps the separator a dot. For example, 12345 ms
            // becomes "12.345".
            val originalDiff = SystemClock.elapsedRealtime() - userStayTime
            // The reset stops a second pause without a new start from reporting again.
            userStayTime = 0
            val diffAfterDecimal = originalDiff / 1000.0
            logger.logVerbose(TAG, "diffInDecimal:$diffAfterDecimal")
            val diffAfterDecimalFormat = String.format(Locale.US, "%.3f", diffAfterDecimal)
            logger.logVerbose(TAG, "time diff after decimal format:$diffAfterDecimalFormat")
            sendPageEvent(
                activity,
                null,
                PageEventElement.PAGE_STAY_TIME,
                diffAfterDecimalFormat,
                getHangDuration()
            )
        }
    }

    private fun onActivityResumed(activity: Activity) {
        // onCreateTime is nonzero only between a create and the first resume, stop or destroy. So
        // load time is sent once per creation. For example, created at 5000 and resumed at 5750
        // gives "0.750".
        if (onCreateTime != 0L) {
            val onResumeTime = SystemClock.elapsedRealtime()
            val timeDiff = onResumeTime - onCreateTime
            logger.logVerbose(TAG, "onResumeTime for Activity LifeCycle: $onResumeTime")
            logger.logVerbose(TAG, "timeDiff for Activity LifeCycle: $timeDiff")
            // Clearing the value keeps later resumes of the same activity from reporting load time
            // again.
            onCreateTime = 0L
            val diffAfterDecimal = timeDiff / 1000.0
            logger.logVerbose(TAG, "diffInDecimal:$diffAfterDecimal")
            val diffAfterDecimalFormat = String.format(Locale.US, "%.3f", diffAfterDecimal)
            logger.logVerbose(TAG, "time diff after decimal format:$diffAfterDecimalFormat")
            sendPageEvent(
                activity,
                null,
                PageEventElement.PAGE_LOAD_TIME,
                diffAfterDecimalFormat,
                null
            )
        }
    }

    //region App lifecycle
    private fun onAppLaunched() {
        sendAppEvent(AppEventDescription.LAUNCH)
        logger.logVerbose(TAG, "onCreateTime for Activity LifeCycle: $onCreateTime")
    }

    private fun onAppSentToBackground() {
        sendAppEvent(AppEventDescription.BACKGROUND)
        logger.logVerbose(TAG, "App enters in background")
    }

    private fun onAppSentToForeground() {
        sendAppEvent(AppEventDescription.FOREGROUND)
        logger.logVerbose(TAG, "App enter in foreground")
    }
    //endregion

    private fun onFragmentPaused(activity: Activity, fragment: Fragment) {
        // Stay time is sent only if a resume was recorded for this fragment class.
        if (fragmentsUserStayTime.contains(fragment.javaClass)) {
            val onPausedTime = SystemClock.elapsedRealtime()
            // The entry's presence was checked by contains just above.
            val timeDiff = (onPausedTime - fragmentsUserStayTime[fragment.javaClass]!!)
            val diffAfterDecimal = timeDiff / 1000.0
            logger.logVerbose(TAG, "diffInDecimal:$diffAfterDecimal")
            val diffAfterDecimalFormat = String.format(Locale.US, "%.3f", diffAfterDecimal)
            logger.logVerbose(TAG, "time diff after decimal format:$diffAfterDecimalFormat")
            sendPageEvent(
                activity,
                fragment,
                PageEventElement.PAGE_STAY_TIME,
                diffAfterDecimalFormat,
                getFragmentHangDuration(fragment.javaClass)
            )
        }
        // Both entries are removed whether or not an event was sent, so hangs stop accruing to
        // this fragment until it resumes again.
        fragmentsUserStayTime.remove(fragment.javaClass)
        fragmentsHangsDuration.remove(fragment.javaClass)
    }

    private fun onFragmentResumed(activity: Activity, fragment: Fragment) {
        // Resuming starts the stay timer and sets the hang total to zero. That makes the fragment
        // eligible for hang durations from the helper callback and limits the total to this
        // resumed span.
        fragmentsUserStayTime[fragment.javaClass] = SystemClock.elapsedRealtime()
        fragmentsHangsDuration[fragment.javaClass] = 0L
        // Load time needs a create timestamp that stop or destroy has not removed.
        if (fragmentsOnCreateTime.containsKey(fragment.javaClass)) {
            val onResumeTime = SystemClock.elapsedRealtime()
            val timeDiff = onResumeTime - fragmentsOnCreateTime[fragment.javaClass]!!
            logger.logVerbose(
                TAG,
                "onResumeTime for Fragment LifeCycle: $onResumeTime"
            )
            logger.logVerbose(TAG, "Time Difference for Fragment LifeCycle: $timeDiff")
            // Removal makes load time report only once per creation.
            fragmentsOnCreateTime.remove(fragment.javaClass)
            val diffAfterDecimal = timeDiff / 1000.0
            logger.logVerbose(TAG, "diffInDecimal:$diffAfterDecimal")
            val diffAfterDecimalFormat = String.format(Locale.US, "%.3f", diffAfterDecimal)
            logger.logVerbose(TAG, "time diff after decimal format:$diffAfterDecimalFormat")
            sendPageEvent(
                activity,
                fragment,
                PageEventElement.PAGE_LOAD_TIME,
                diffAfterDecimalFormat,
                null
            )
        }
    }

    override fun startUIHangs() {
        // The helper starts only when the status is true, while stopUIHangs stops it
        // unconditionally.
        if (uiHangsMonitoredStatus) {
            uiHangHelper.start()
        }
    }

    private fun observeLifeCycleEvents() {
        lifeCycleEvent.observe(coroutineDispatcher) { event ->
            when (event) {
                LifeCycleEvent.AppLaunched -> onAppLaunched()
                LifeCycleEvent.AppSentToBackground -> onAppSentToBackground()
                LifeCycleEvent.AppSentToForeground -> onAppSentToForeground()
                is LifeCycleEvent.ActivityCreated -> onActivityCreated(event.activity)
                is LifeCycleEvent.ActivityStarted -> onActivityStarted(event.activity)
                is LifeCycleEvent.ActivityResumed -> onActivityResumed(event.activity)
                is LifeCycleEvent.ActivityPaused -> onActivityPaused(event.activity)
                is LifeCycleEvent.ActivityStopped -> onActivityStopped(event.activity)
                is LifeCycleEvent.ActivityDestroyed -> onActivityDestroyed(event.activity)
                is LifeCycleEvent.FragmentLifeCycle -> {
                    // With tracking off, fragment events are dropped entirely, so the fragment
                    // maps stay empty and hangs reach only uiHangs.
                    if (isFragmentTrackingEnabled) {
                        when (event) {
                            is LifeCycleEvent.FragmentLifeCycle.FragmentCreated -> onFragmentCreated(
                                event.activity,
                                event.fragment
                            )

                            is LifeCycleEvent.FragmentLifeCycle.FragmentDestroyed -> onFragmentDestroyed(
                                event.activity,
                                event.fragment
                            )

                            is LifeCycleEvent.FragmentLifeCycle.FragmentPaused -> onFragmentPaused(
                                event.activity,
                                event.fragment
                            )

                            is LifeCycleEvent.FragmentLifeCycle.FragmentResumed -> onFragmentResumed(
                                event.activity,
                                event.fragment
                            )

                            is LifeCycleEvent.FragmentLifeCycle.FragmentStopped -> onFragmentStopped(
                                event.activity,
                                event.fragment
                            )
                        }
                    }
                }
            }
        }
    }

    private fun onActivityDestroyed(activity: Activity) {
        // Clearing here prevents a load time from being measured across a destroy.
        onCreateTime = 0L
    }

    private fun onActivityStarted(activity: Activity) {
        // Stay time is measured from start, not resume, so it includes the time between start and
        // resume.
        userStayTime = SystemClock.elapsedRealtime()
    }

    private fun onActivityStopped(activity: Activity) {
        // After a stop, a restart followed by resume reports no load time, because only a new
        // create sets onCreateTime again.
        onCreateTime = 0L
    }

    private fun onFragmentCreated(activity: Activity, fragment: Fragment) {
        // The load-time clock runs from fragment creation until the first resume.
        fragmentsOnCreateTime[fragment.javaClass] = SystemClock.elapsedRealtime()
    }

    private fun onFragmentDestroyed(activity: Activity, fragment: Fragment) {
        // Dropping the timestamp means a destroyed fragment that never resumed reports no load
        // time.
        fragmentsOnCreateTime.remove(fragment.javaClass)
    }

    private fun onFragmentStopped(activity: Activity, fragment: Fragment) {
        // A stopped fragment reports no load time on its next resume unless it is created again.
        fragmentsOnCreateTime.remove(fragment.javaClass)
    }

    override fun getUIHangsMonitoredStatus(): Boolean {
        return uiHangsMonitoredStatus
    }

    override fun setUIHangsMonitoredStatus(uiHangsMonitoredStatus: Boolean) {
        // Changing the status does not stop a helper that is already running. It only affects the
        // next startUIHangs call.
        this.uiHangsMonitoredStatus = uiHangsMonitoredStatus
    }

    override fun stopUIHangs() {
        // Stopping does not clear uiHangs or the fragment totals, so they are still drained by the
        // next pause.
        uiHangHelper.stop()
    }
}
