/*
 * Turns app-state changes and page timings into Event objects and passes each one, wrapped as
 * ChannelEvent.BaseEvent, to sendEvent inherited from BaseUseCase, which is built on the channel
 * given to the constructor. The private builders only shape the data. The two overrides are the
 * public entry points, and both take the same route into the channel.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.ixvoza.lib.seclibng.analytics.enums.AppEventDescription
import com.ixvoza.lib.seclibng.analytics.enums.PageEventElement
import com.ixvoza.lib.seclibng.analytics.interfaces.BaseUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.LifeCycleEventUseCase
import com.ixvoza.lib.seclibng.analytics.models.ChannelEvent
import com.ixvoza.lib.seclibng.analytics.models.Event
import com.ixvoza.lib.seclibng.utilities.models.AppState
import kotlinx.coroutines.channels.Channel

class LifeCycleEventUseCaseImp(
    eventChannel: Channel<ChannelEvent>
) : BaseUseCase(eventChannel), LifeCycleEventUseCase {

    private fun appEvent(
        activityName: String,
        fragmentName: String,
        type: AppEventDescription
    ) = Event.applicationEvent(
        activityName,
        fragmentName,
        type,
        when (type) {
            // Only BACKGROUND maps to AppState.BACKGROUND; every other description, including any
            // enum value added later, is recorded as FOREGROUND.
            AppEventDescription.BACKGROUND -> AppState.BACKGROUND
            else -> AppState.FOREGROUND
        }
    )

    /**
     * The time string gets "sec" appended with no space, so "2.5" becomes "2.5sec". Callers should
     * pass the bare number. hangDuration is forwarded as given, null included.
     */
    private fun pageEvent(
        activity: String,
        fragment: String,
        element: PageEventElement,
        time: String,
        hangDuration: Long?
    ) = Event.pageEvent(
        activity,
        fragment,
        time + "sec",
        element,
        hangDuration
    )

    override fun sendAppEvent(
        activityName: String,
        fragmentName: String,
        type: AppEventDescription
    ) {
        sendEvent(
            ChannelEvent.BaseEvent(
                appEvent(activityName, fragmentName, type)
            )
        )
    }

    override fun sendPageEvent(
        activityName: String,
        fragmentName: String,
        element: PageEventElement,
        time: String,
        hangDuration: Long?
    ) {
        sendEvent(
            ChannelEvent.BaseEvent(
                pageEvent(
                    activityName,
                    fragmentName,
                    element,
                    time,
                    hangDuration
                )
            )
        )
    }
}
