/*
 * Logs a caller-defined event, where page, sub-page, hang duration and custom fields may be null.
 * Its implementation is given the shared flow in start.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

import com.ixvoza.lib.seclibng.analytics.enums.EventType

interface CustomEventUseCase {
    fun logCustomEvent(
        eventType: EventType,
        eventElement: String,
        eventDescription: String,
        pageName: String?,
        subPageName: String?,
        hangDuration: Long?,
        customFields: Map<String, String>?
    )
}
