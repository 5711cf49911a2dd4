/*
 * Sends app lifecycle and page timing events for an activity and a fragment.
 * AnalyticsLifeCycleLogger uses it, and it writes to the channel.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

import com.ixvoza.lib.seclibng.analytics.enums.AppEventDescription
import com.ixvoza.lib.seclibng.analytics.enums.PageEventElement

interface LifeCycleEventUseCase {
    fun sendAppEvent(activityName: String, fragmentName: String, type: AppEventDescription)
    fun sendPageEvent(activityName: String, fragmentName: String, element: PageEventElement, time: String, hangDuration: Long?)
}
