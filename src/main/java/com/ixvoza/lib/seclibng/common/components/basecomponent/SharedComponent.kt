/*
 * Holds the objects that every trace source in the process shares. On construction, it attaches
 * the activity and app-state lifecycle loggers, which publish into one lifecycle flow.
 */
package com.ixvoza.lib.seclibng.common.components.basecomponent

import android.app.Application
import com.ixvoza.lib.seclibng.common.interfaces.BroadcastSender
import com.ixvoza.lib.seclibng.common.loggers.ActivityLifeCycleLogger
import com.ixvoza.lib.seclibng.common.loggers.AppStateLifeCycleLogger
import com.ixvoza.lib.seclibng.common.loggers.LifeCycleEvent
import com.ixvoza.lib.seclibng.common.managers.BroadcastSenderImp
import com.ixvoza.lib.seclibng.common.managers.SharedStorageManagerImp
import com.ixvoza.lib.seclibng.utilities.components.UtilitiesComponent
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The parts every trace source shares in the process: made once, kept in [instance].
 */
internal class SharedComponent(application: Application, logger: Logger) {
    val broadcastSender: BroadcastSender = BroadcastSenderImp(application)
    val utilitiesComponent = UtilitiesComponent(application, logger)
    /**
     * Fixed version string handed to analytics as coreSdkVersion, which reaches the event headers
     * handler.
     */
    val coreSdkVersion: String = "7.0.1"
    /**
     * Keeps the latest 16 events for subscribers that arrive later, such as an analytics component
     * started afterwards. When a slow subscriber lets all 16 + 64 slots fill, the oldest event is
     * dropped, so emitters never wait.
     */
    val lifeCycleFlow = MutableSharedFlow<LifeCycleEvent>(
        replay = 16, extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Runs once per construction, so each SharedComponent built attaches its own pair of loggers
     * to the application.
     */
    init {
        ActivityLifeCycleLogger.createActivityLifeCycleLogger(
            application, lifeCycleFlow, utilitiesComponent.activityDetailsManager
        )
        AppStateLifeCycleLogger.createAppStateLifeCycleLogger(
            application, lifeCycleFlow, logger, SharedStorageManagerImp,
            utilitiesComponent.activityDetailsManager
        )
    }

    companion object {
        @Volatile
        var instance: SharedComponent? = null
    }
}
