package com.ixvoza.lib.seclibng.analytics.components

import com.ixvoza.lib.seclibng.analytics.interfaces.AppendSessionHandler
import com.ixvoza.lib.seclibng.analytics.interfaces.CustomEventUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.GroupEventUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.LogComponentsUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.NetworkEventUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.NetworkMonitoredStatus
import com.ixvoza.lib.seclibng.analytics.interfaces.TimerUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.TraceId
import com.ixvoza.lib.seclibng.analytics.interfaces.UIHangsUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.UiHangsMonitoredStatus
import com.ixvoza.lib.seclibng.common.components.Component

/**
 * Interface for the analytics component.
 */
interface AnalyticsComponent : Component,
    TimerUseCase,
    CustomEventUseCase,
    NetworkEventUseCase,
    LogComponentsUseCase,
    AppendSessionHandler,
    NetworkMonitoredStatus,
    UiHangsMonitoredStatus,
    TraceId,
    UIHangsUseCase,
    GroupEventUseCase {

    /**
     * A Boolean that indicates if the analytics is being collected.
     */
    val analyticsStatus: Boolean

    /**
     * Enable analytics events collection.
     */
    fun enableAnalytics()

    /**
     * Disable analytics events collection.
     */
    fun disableAnalytics()
}
