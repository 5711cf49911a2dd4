/*
 * Describes one analytics event and the companion factories that build it for each event category,
 * each factory fixing the event type and filling only the fields that category uses. Moshi writes
 * the event with hyphenated JSON keys and skips id, time and hasActivityDetails. Every other field
 * falls back to the NA marker or a preset enum value when not given. mask can be called on a built
 * event to rewrite its description under a PII rule.
 */
package com.ixvoza.lib.seclibng.analytics.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.ixvoza.lib.seclibng.analytics.enums.AppEventDescription
import com.ixvoza.lib.seclibng.analytics.enums.EventType
import com.ixvoza.lib.seclibng.analytics.enums.PageEventElement
import com.ixvoza.lib.seclibng.common.CustomFields
import com.ixvoza.lib.seclibng.common.moshi
import com.ixvoza.lib.seclibng.utilities.helpers.TimeHelper
import com.ixvoza.lib.seclibng.utilities.helpers.UUIDHelper
import com.ixvoza.lib.seclibng.utilities.models.AppState
import com.ixvoza.lib.seclibng.utilities.models.NetworkType
import com.ixvoza.lib.seclibng.utilities.models.Orientation
import kotlinx.serialization.Serializable

/**
 * timeStamp's default is taken from time when the event is built. Assigning time afterwards does
 * not change timeStamp.
 */
@Serializable
@JsonClass(generateAdapter = true)
data class Event(
    @Json(ignore = true)
    var id: Long = 0L,
    @Json(ignore = true)
    var time: Long = TimeHelper.now(),
    @Json(name = "event-type")
    var eventType: EventType? = null,
    @Json(name = "device-orientation")
    var deviceOrientation: Orientation = Orientation.PORTRAIT,
    @Json(name = "x-vf-trace-transaction-id")
    var transactionId: String = UUIDHelper.generateUUID(),
    @Json(name = "x-vf-trace-timestamp")
    var timeStamp: String = time.toString(),
    @Json(name = "x-vf-trace-session-id")
    var sessionId: String = NA,
    @Json(name = "x-vf-app-state")
    var appState: AppState = AppState.FOREGROUND,
    @Json(name = "event-description")
    var eventDescription: String = NA,
    @Json(name = "event-element")
    var eventElement: String = NA,
    @Json(name = "page-name")
    var pageName: String = NA,
    @Json(name = "subpage-name")
    var subpageName: String = NA,
    @Json(name = "x-vf-trace-tid")
    var traceId: String = NA,
    @Json(name = "x-vf-user-id")
    var userId: String = NA,
    @Json(name = "x-vf-net-band")
    var netBand: String = NA,
    @Json(name = "x-vf-net-type")
    var networkType: NetworkType = NetworkType.OFFLINE,
    @Json(name = "hang-duration")
    val hangDuration: Long? = null,
    @Json(ignore = true)
    val hasActivityDetails: Boolean = false,
    @CustomFields
    val customFields: Map<String, String>? = null,
    @Json(name = "event-group")
    var eventGroup: String? = null,
) {

    companion object {
        /**
         * This is the placeholder written into string fields that have no real value, so those
         * keys are always present in the JSON.
         */
        const val NA = "NA"
        const val CUSTOM_PREFIX = "x-vf-custom-"

        /**
         * Sets hasActivityDetails and fixes the element to NA. The description comes from the
         * enum's value.
         */
        fun applicationEvent(
            activityName: String,
            fragmentName: String = NA,
            description: AppEventDescription,
            appState: AppState,
        ) = Event(
            eventType = EventType.APPLICATION,
            appState = appState,
            eventDescription = description.value,
            eventElement = NA,
            pageName = activityName,
            subpageName = fragmentName,
            hasActivityDetails = true
        )

        /**
         * The whole description object is serialized to a JSON string and stored as
         * eventDescription. Its httpType and traceId are also copied into their own fields.
         */
        fun networkEvent(
            description: NetworkEventDescription,
        ) = Event(
            eventType = EventType.NETWORK,
            eventDescription = moshi().adapter(NetworkEventDescription::class.java)
                .toJson(description),
            eventElement = description.httpType,
            traceId = description.traceId,
        )

        /**
         * Caller keys get the custom prefix, and null values become NA. For example, {"plan":
         * null} becomes {"x-vf-custom-plan": "NA"}. Prefixing cannot make two distinct keys
         * collide. A null map stays null.
         */
        fun customEvent(
            eventType: EventType,
            eventElement: String,
            eventDescription: String,
            activityName: String = NA,
            fragmentName: String = NA,
            hangDuration: Long? = null,
            customFields: Map<String, String?>? = null,
        ) = Event(
            eventType = eventType,
            eventDescription = eventDescription,
            eventElement = eventElement,
            pageName = activityName,
            subpageName = fragmentName,
            hangDuration = hangDuration,
            customFields = customFields
                ?.mapKeys { CUSTOM_PREFIX + it.key }
                ?.mapValues { it.value ?: NA },
        )

        /**
         * The description is the Double's text plus " sec", so 1.5 gives "1.5 sec" and 2.0 gives
         * "2.0 sec".
         */
        fun timerEvent(
            eventElement: String,
            duration: Double,
        ) = Event(
            eventType = EventType.APPLICATION,
            eventDescription = "$duration sec",
            eventElement = eventElement
        )

        /**
         * Like applicationEvent it sets hasActivityDetails, but its element comes from the
         * PageEventElement value, and it can carry a hang duration.
         */
        fun pageEvent(
            activityName: String,
            fragmentName: String = NA,
            description: String,
            eventElement: PageEventElement,
            hangDuration: Long? = null,
        ) = Event(
            eventType = EventType.PAGE,
            eventDescription = description,
            eventElement = eventElement.value,
            pageName = activityName,
            subpageName = fragmentName,
            hangDuration = hangDuration,
            hasActivityDetails = true
        )

        /**
         * The components string is stored unchanged as the description, under the fixed element
         * "Component".
         */
        fun componentsEvent(
            components: String
        ) = Event(
            eventType = EventType.UI_CUSTOM,
            eventDescription = components,
            eventElement = "Component"
        )
    }

    // Only eventDescription can change here, and other fields are left as they are.
    fun mask(pii: DynamicPII?) {
        // The `== true` check yields false when pii or its type is null, so the description is
        // rewritten only when the rule's types include this event's type.
        pii.takeIf { it?.type?.contains(eventType) == true }
            ?.let { eventDescription = eventDescription.masked(it) }
    }
}
