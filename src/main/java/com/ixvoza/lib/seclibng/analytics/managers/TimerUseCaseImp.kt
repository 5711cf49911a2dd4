/*
 * Tracks custom timers by id and turns each stopped one into a timer event sent through the base
 * use case. startTimer stores the element and start timestamp, replacing any timer with the same
 * id. stopTimer sends the purpose and duration and then forgets the timer; unknown ids do nothing.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.ixvoza.lib.seclibng.analytics.interfaces.BaseUseCase
import com.ixvoza.lib.seclibng.analytics.interfaces.TimerUseCase
import com.ixvoza.lib.seclibng.analytics.models.ChannelEvent
import com.ixvoza.lib.seclibng.analytics.models.Event
import com.ixvoza.lib.seclibng.analytics.models.Timer
import kotlinx.coroutines.flow.MutableSharedFlow

class TimerUseCaseImp(
    eventChannel: MutableSharedFlow<ChannelEvent>
) :
    BaseUseCase(eventChannel), TimerUseCase {

    val customTimers: MutableMap<Int, Timer> = linkedMapOf()


    override fun stopTimer(
        timerId: Int,
        timeStamp: Long
    ) {
        // Ids never started or already stopped fall through silently.
        customTimers[timerId]?.let { timer ->
            sendEvent(
                ChannelEvent.BaseEvent(
                    Event.timerEvent(
                        timer.purpose,
                        timer.duration(timeStamp)
                    )
                )
            )
            // Removed after sending, so a second stop with the same id emits nothing.
            customTimers.remove(timerId)
        }
    }

    override fun startTimer(
        eventElement: String,
        timerId: Int,
        timeStamp: Long
    ) {
        customTimers[timerId] = Timer(
            eventElement,
            timeStamp,
        )
    }

}
