/*
 * Exposes the analytics features as extension functions on a nullable SecLib. Each function
 * forwards to the analytics component when one is available. Otherwise it does nothing or returns
 * a fixed fallback: false, an empty string, null or the unchanged URL. Both custom-event overloads
 * funnel into logEvent with the UI_CUSTOM type. Timers are started and stopped by the same
 * timerId, and their timestamps default to the current time in milliseconds.
 */
package com.ixvoza.lib.seclibng.analytics

import com.ixvoza.lib.seclibng.SecLib
import com.ixvoza.lib.seclibng.analytics.aspects.network.intercetpors.OkHTTP3Interceptor
import com.ixvoza.lib.seclibng.analytics.components.AnalyticsComponent
import com.ixvoza.lib.seclibng.analytics.enums.EventType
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
import com.ixvoza.lib.seclibng.SMAPIStatus
import java.net.URL

// The analytics component is only available while SMAPI is enabled; a null instance (Java callers) has none.
private fun SecLib?.component() = if(this != null && SMAPIStatus) getComponent(AnalyticsComponent::class.java) else null

/**
 * Always tags the event as UI_CUSTOM and passes no hang duration. It goes through logEvent, so the
 * event is dropped when no component is available.
 */
fun SecLib?.logCustomEvent(
    eventElement: String,
    eventDescription: String,
    pageName: String? = null,
    subPageName: String? = null,
    customFields: Map<String, String>?
) = logEvent(
        eventType = EventType.UI_CUSTOM,
        eventElement = eventElement,
        eventDescription = eventDescription,
        pageName = pageName,
        subPageName = subPageName,
        customFields = customFields
)

/**
 * The flag is not stored here, so a call made while the component is absent has no later effect.
 */
fun SecLib?.setAnalyticsStatus(enabled: Boolean) {
    if (enabled)
        component()?.enableAnalytics()
    else
        component()?.disableAnalytics()
}

/**
 * Called with only an element and a description, just this overload applies, because the longer
 * one has no default for customFields.
 */
fun SecLib?.logCustomEvent(eventElement: String,
                          eventDescription: String,
                          customFields: Map<String, String>? = null
) = logCustomEvent(eventElement, eventDescription,null,null,customFields)

/**
 * Returns the given URL unchanged when the component is absent or its appendSession yields null.
 */
@Throws(InterruptedException::class)
fun SecLib?.appendSession(url: URL) = component()?.appendSession(url)?: url

fun SecLib?.endUITrace() {
    component()?.endUITrace()
}

fun SecLib?.getAnalyticsStatus() = component()?.analyticsStatus ?: false

/**
 * A new interceptor is built on every call without consulting the component, so one is returned
 * even when SMAPI is off or the receiver is null.
 */
fun SecLib?.getNetworkInterceptor(): okhttp3.Interceptor = OkHTTP3Interceptor()

fun SecLib?.getNetworkMonitoredStatus() = component()?.getNetworkMonitoredStatus() ?: false

/**
 * Returns an empty string when the component is absent.
 */
fun SecLib?.getTraceIdKey()= component()?.getTraceIdKey()?:""

fun SecLib?.getUiHangsMonitoredStatus() = component()?.getUIHangsMonitoredStatus() ?: false

/**
 * Yields false when the component is absent or its call returns null.
 */
fun SecLib?.logComponents(components: Map<String, String>)= component()?.logComponents(components) ?: false

fun SecLib?.logEvent(
    eventType: EventType,
    eventElement: String,
    eventDescription: String,
    pageName: String? = null,
    subPageName: String? = null,
    hangDuration: Long? = null,
    customFields: Map<String, String>?
) {
    // Only direct callers of logEvent can supply hangDuration, because the custom-event overloads
    // always leave it null.
    component()?.logCustomEvent(eventType,
        eventElement,
        eventDescription,
        pageName,
        subPageName,
        hangDuration,
        customFields
    )
}

fun SecLib?.logNetworkEvent(
    id: Int,
    code: Int,
    url: String?,
    httpType: String?,
    body: String?
) {
    // url, httpType and body are passed on as given, including nulls.
    component()?.logNetworkEvent(id, code, url, httpType, body)
}

fun SecLib?.setNetworkMonitoredStatus(monitored: Boolean) = component()?.setNetworkMonitoredStatus(monitored)

@Throws(InterruptedException::class)
fun SecLib?.setTraceIdKey(traceIdKey: String) {
    component()?.setTraceIdKey(traceIdKey)
}

fun SecLib?.setUiHangsMonitoredStatus(status: Boolean) = component()?.setUIHangsMonitoredStatus(status)

fun SecLib?.startNetworkEvent(
    id: Int,
    url: String,
    httpType: String,
    requestHeaders: Map<String, String>
) {
    component()?.startNetworkEvent(id, url, httpType, requestHeaders)
}

@JvmOverloads
fun SecLib?.startTimer(
    eventElement: String,
    timerId: Int,
    timestamp: Long = System.currentTimeMillis()
) {
    component()?.startTimer(eventElement, timerId, timestamp)
}

/**
 * Returns the component's result, or null when it is absent.
 */
fun SecLib?.startUIHangs() = component()?.startUIHangs()

fun SecLib?.startUITrace(groupName: String) {
    component()?.startUITrace(groupName)
}

@JvmOverloads
fun SecLib?.stopTimer(timerId: Int, timestamp: Long = System.currentTimeMillis()) {
    component()?.stopTimer(timerId, timestamp)
}

/**
 * Declared as Any because it returns whatever the component gives, or false when the component is
 * absent.
 */
fun SecLib?.stopUIHangs(): Any  = component()?.stopUIHangs()?: false
