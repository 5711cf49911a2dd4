/*
 * Builds a custom analytics event from caller-supplied fields and passes it to sendEvent,
 * inherited from BaseUseCase along with the event channel given to the constructor.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.ixvoza.lib.seclibng.analytics.enums.EventType
import com.ixvoza.lib.seclibng.analytics.interfaces.BaseUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.CustomEventUseCase
import com.ixvoza.lib.seclibng.analytics.models.ChannelEvent
import com.ixvoza.lib.seclibng.analytics.models.Event
import kotlinx.coroutines.flow.MutableSharedFlow

class CustomEventUseCaseImp(
    eventChannel: MutableSharedFlow<ChannelEvent>
) : BaseUseCase(eventChannel), CustomEventUseCase {

    override fun logCustomEvent(
        eventType: EventType,
        eventElement: String,
        eventDescription: String,
        pageName: String?,
        subPageName: String?,
        hangDuration: Long?,
        customFields: Map<String, String>?,
    ) {
        // This flag is taken before the missing names become "NA" below, so it still records
        // whether the caller gave either page name.
        val containsPageDetails = pageName != null || subPageName != null
        // Example: pageName "Home" and subPageName null give activityName "Home", fragmentName
        // "NA" and a true flag; both null give "NA", "NA" and false.
        sendEvent(
            ChannelEvent.BaseEvent(
                Event.customEvent(
                    eventType = eventType,
                    eventElement = eventElement,
                    eventDescription = eventDescription,
                    activityName = pageName ?: "NA",
                    fragmentName = subPageName ?: "NA",
                    hangDuration = hangDuration,
                    customFields = customFields
                ),
                containsPageDetails
            )
        )
    }
}
