/*
 * Wires the analytics pipeline for one trace source and forwards the public analytics API to the
 * objects it builds. start creates a database named after the trace source, then a storage manager
 * over it, then the save and flush handlers, and finally the manager, which receives one merged
 * flow fed by two event sources. Custom events, timers and the static aspect hook emit into a
 * replaying shared flow, while network, component and lifecycle events go into an unlimited
 * channel. Every public member except onSmapiStatusChanged reads a lateinit property set in start,
 * so calling it before start throws UninitializedPropertyAccessException.
 */
package com.ixvoza.lib.seclibng.analytics.components

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixvoza.lib.seclibng.analytics.db.AnalyticsDatabase
import com.ixvoza.lib.seclibng.analytics.enums.EventType
import com.ixvoza.lib.seclibng.analytics.interfaces.AnalyticsManager
import com.ixvoza.lib.seclibng.analytics.interfaces.AppendSessionHandler
import com.ixvoza.lib.seclibng.analytics.interfaces.CustomEventUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.LogComponentsUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.NetworkEventUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.TimerUseCase
import com.ixvoza.lib.seclibng.analytics.loggers.AnalyticsLifeCycleLogger
import com.ixvoza.lib.seclibng.analytics.managers.AlarmManagerImpl
import com.ixvoza.lib.seclibng.analytics.managers.AnalyticsDatabaseManagerImp
import com.ixvoza.lib.seclibng.analytics.managers.AnalyticsManagerImp
import com.ixvoza.lib.seclibng.analytics.managers.AnalyticsNetworkManagerImp
import com.ixvoza.lib.seclibng.analytics.managers.AnalyticsStorageManagerImp
import com.ixvoza.lib.seclibng.analytics.managers.AppendSessionHandlerImp
import com.ixvoza.lib.seclibng.analytics.managers.AspectUseCaseImp
import com.ixvoza.lib.seclibng.analytics.managers.BlackListEventsHandlerImp
import com.ixvoza.lib.seclibng.analytics.managers.CustomEventUseCaseImp
import com.ixvoza.lib.seclibng.analytics.managers.EventHeadersHandlerImp
import com.ixvoza.lib.seclibng.analytics.managers.FilteringEventsHandlerImp
import com.ixvoza.lib.seclibng.analytics.managers.FlushEventHandlerImp
import com.ixvoza.lib.seclibng.analytics.managers.LifeCycleEventUseCaseImp
import com.ixvoza.lib.seclibng.analytics.managers.LogComponentsUseCaseImp
import com.ixvoza.lib.seclibng.analytics.managers.NetworkEventUseCaseImp
import com.ixvoza.lib.seclibng.analytics.managers.SaveEventsHandlerImp
import com.ixvoza.lib.seclibng.analytics.managers.TimerUseCaseImp
import com.ixvoza.lib.seclibng.analytics.managers.WhiteListEventsHandlerImp
import com.ixvoza.lib.seclibng.analytics.models.ChannelEvent
import com.ixvoza.lib.seclibng.common.dp.DatabaseCreator
import com.ixvoza.lib.seclibng.common.interfaces.BaseManager
import com.ixvoza.lib.seclibng.common.loggers.LifeCycleEvent
import com.ixvoza.lib.seclibng.utilities.components.UtilitiesComponent
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import java.net.URL
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Built by AnalyticsRegister. Nothing is wired until start(baseManager) runs.
 */
class AnalyticsComponentImp internal constructor(
    private val application: Application,
    private val utilities: UtilitiesComponent,
    private val lifeCycleFlow: Flow<LifeCycleEvent>,
    private val traceSourceId: String,
    private val logger: Logger,
    private val coreSdkVersion: String,
    private val initiallyEnabled: Boolean,
    private val fragmentTracking: Boolean,
    private val uiHangsTracking: Boolean
) : AnalyticsComponent {

    /**
     * Assigned only in start. Enabling, trace id, network monitoring and UI trace calls all go
     * through it, and so does the broadcast receiver.
     */
    private lateinit var analyticsManager: AnalyticsManager
    private lateinit var customEvents: CustomEventUseCase
    private lateinit var timers: TimerUseCase
    private lateinit var networkEvents: NetworkEventUseCase
    private lateinit var components: LogComponentsUseCase
    private lateinit var appendSessionHandler: AppendSessionHandler
    private lateinit var lifeCycleLogger: AnalyticsLifeCycleLogger

    /**
     * Registered at the end of start for the notify-homedoc-received action only, and the when
     * below ignores any other action.
     */
    private val onNotice = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts meant for other trace sources are ignored.
            if (intent?.getStringExtra("package-name") != traceSourceId)
                // A null intent also ends here, because its null package-name never equals the
                // non-null traceSourceId.
                return
            when (intent.action) {
                "notify-homedoc-received" -> analyticsManager.onHomeDocReceived()
            }
        }
    }

    /**
     * Steps run in dependency order: storage before the handlers that use it, both streams before
     * the manager that merges them, and the manager before the disable call and the receiver.
     */
    override fun start(baseManager: BaseManager) {
        // The file is named traceSourceId_analytics-dp, so each trace source has its own store.
        // Passing false keeps Room's main-thread query check in place.
        val recordDao = DatabaseCreator(traceSourceId)
            .createDatabase(application, AnalyticsDatabase::class.java, "analytics-dp", false)
            .eventDao()
        val storageManager = AnalyticsStorageManagerImp(
            baseManager, AnalyticsDatabaseManagerImp(recordDao, utilities.dataEncryptionHandler)
        )
        // One stream for every event source. The flow replays to its single collector, which
        // subscribes later on IO, so nothing emitted before then is lost.
        val eventFlow = MutableSharedFlow<ChannelEvent>(replay = 64, extraBufferCapacity = 256)
        // With unlimited capacity, trySend fails only once the channel is closed, so producers
        // never wait. Each event is received by a single collector of receiveAsFlow.
        val eventChannel = Channel<ChannelEvent>(Channel.UNLIMITED)
        // These are process-wide statics. When several trace sources start, aspect events go to
        // the stream of whichever start ran last.
        AspectUseCaseImp.logger = logger
        // With no subscriber yet, the shared flow keeps only the latest 64 emissions for replay.
        // Once it is being collected, a tryEmit fails when 64 + 256 slots hold events not yet
        // taken.
        AspectUseCaseImp.aspectEventChannel = eventFlow

        // The filter gets blacklist and whitelist handlers that read their lists from the same
        // storage manager the save handler writes to.
        val saveEventsHandler = SaveEventsHandlerImp(
            logger,
            FilteringEventsHandlerImp(
                BlackListEventsHandlerImp(logger, storageManager),
                WhiteListEventsHandlerImp(logger, storageManager)
            ),
            utilities.networkTypeHandler,
            utilities.activityDetailsManager,
            storageManager
        )
        val flushEventHandler = FlushEventHandlerImp(
            logger,
            EventHeadersHandlerImp(
                coreSdkVersion, utilities.deviceDetailsHandler, baseManager, utilities.applicationDetailsHandler
            ),
            AnalyticsNetworkManagerImp(baseManager),
            storageManager
        )
        // merge collects the shared flow and the channel concurrently. Events keep their order
        // within each source, but not relative to events from the other source.
        analyticsManager = AnalyticsManagerImp(
            logger, storageManager, AlarmManagerImpl(logger), flushEventHandler, saveEventsHandler,
            merge(eventFlow, eventChannel.receiveAsFlow())
        )
        // Runs before the use cases below exist. enabled defaults to true in AnalyticsRegister
        // when the config omits it.
        if (!initiallyEnabled) analyticsManager.toggleAnalyticsEnabling(false)

        customEvents = CustomEventUseCaseImp(eventFlow)
        timers = TimerUseCaseImp(eventFlow)
        networkEvents = NetworkEventUseCaseImp(eventChannel, storageManager)
        components = LogComponentsUseCaseImp(eventChannel)
        appendSessionHandler = AppendSessionHandlerImp(baseManager, utilities.deviceDetailsHandler)
        // Both tracking flags default to false. The logger gets the process-wide lifecycle flow
        // and sends app and page events into the channel.
        lifeCycleLogger = AnalyticsLifeCycleLogger(
            logger, fragmentTracking, uiHangsTracking, lifeCycleFlow,
            utilities.activityDetailsManager, LifeCycleEventUseCaseImp(eventChannel)
        )
        // Registered last, so a broadcast never reaches an unbuilt manager.
        LocalBroadcastManager.getInstance(application)
            .registerReceiver(onNotice, IntentFilter("notify-homedoc-received"))
    }

    /**
     * The one member guarded by isInitialized: a status change that arrives before start is
     * dropped, not stored for later.
     */
    override fun onSmapiStatusChanged(isEnabled: Boolean) {
        if (::analyticsManager.isInitialized) analyticsManager.onSmapiStatusChanged(isEnabled)
    }

    override val analyticsStatus: Boolean
        get() = analyticsManager.getAnalyticsStatus()

    override fun enableAnalytics() = analyticsManager.toggleAnalyticsEnabling(true)

    override fun disableAnalytics() = analyticsManager.toggleAnalyticsEnabling(false)

    /**
     * Start and stop are matched by timerId, and timestamps are passed through unchanged.
     */
    override fun startTimer(eventElement: String, timerId: Int, timeStamp: Long) =
        timers.startTimer(eventElement, timerId, timeStamp)

    override fun stopTimer(timerId: Int, timeStamp: Long) = timers.stopTimer(timerId, timeStamp)

    override fun logCustomEvent(
        eventType: EventType,
        eventElement: String,
        eventDescription: String,
        pageName: String?,
        subPageName: String?,
        hangDuration: Long?,
        customFields: Map<String, String>?
    ) = customEvents.logCustomEvent(
        eventType, eventElement, eventDescription, pageName, subPageName, hangDuration, customFields
    )

    override fun logNetworkEvent(
        id: Int,
        httpStatusCode: Int,
        mediaType: String?,
        connection: String?,
        networkType: String?
    ) = networkEvents.logNetworkEvent(id, httpStatusCode, mediaType, connection, networkType)

    override fun startNetworkEvent(id: Int, url: String, httpType: String, requestHeaders: Map<String, String>) =
        networkEvents.startNetworkEvent(id, url, httpType, requestHeaders)

    /**
     * The parameter shadows the components property, so this. selects the use case.
     */
    override fun logComponents(components: Map<String, String>) = this.components.logComponents(components)

    @Throws(InterruptedException::class)
    override fun appendSession(url: URL) = appendSessionHandler.appendSession(url)

    override fun getNetworkMonitoredStatus() = analyticsManager.getNetworkMonitoredStatus()

    override fun setNetworkMonitoredStatus(networkMonitoredStatus: Boolean) =
        analyticsManager.setNetworkMonitoredStatus(networkMonitoredStatus)

    /**
     * UI-hang status lives on the lifecycle logger, not on the manager.
     */
    override fun getUIHangsMonitoredStatus() = lifeCycleLogger.getUIHangsMonitoredStatus()

    override fun setUIHangsMonitoredStatus(uiHangsMonitoredStatus: Boolean) =
        lifeCycleLogger.setUIHangsMonitoredStatus(uiHangsMonitoredStatus)

    override fun getTraceIdKey() = analyticsManager.getTraceIdKey()

    @Throws(InterruptedException::class)
    override fun setTraceIdKey(traceIdKey: String) = analyticsManager.setTraceIdKey(traceIdKey)

    override fun startUIHangs() = lifeCycleLogger.startUIHangs()

    override fun stopUIHangs() = lifeCycleLogger.stopUIHangs()

    override fun startUITrace(groupName: String) = analyticsManager.startUITrace(groupName)

    override fun endUITrace() = analyticsManager.endUITrace()
}
