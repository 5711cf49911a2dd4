/*
 * Converts Event objects to and from JSON objects with hyphenated keys, handing each value to a
 * Moshi adapter obtained once in the constructor. Reading matches each key against a fixed option
 * table, stores the decoded value in a local and clears that property's bit in a mask. When every
 * key was seen, the Event is built directly. Otherwise a cached reflective constructor receives
 * the mask, so Event's own defaults fill the missing properties. Writing emits all seventeen keys
 * in the same order as the option table, and the cached constructor is the only mutable state
 * shared between calls.
 */
package com.ixvoza.lib.seclibng.analytics.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import com.ixvoza.lib.seclibng.analytics.enums.EventType
import com.ixvoza.lib.seclibng.common.CustomFields
import com.ixvoza.lib.seclibng.utilities.models.AppState
import com.ixvoza.lib.seclibng.utilities.models.NetworkType
import com.ixvoza.lib.seclibng.utilities.models.Orientation
import java.lang.reflect.Constructor

/**
 * JsonAdapter for serializing/deserializing [Event] objects.
 */
class EventJsonAdapter(moshi: Moshi) : JsonAdapter<Event>() {

    /**
     * selectName returns the position of a key in this list, so the order here must match the
     * branch numbers in fromJson; moving a name would route its value into another property.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "event-type", "device-orientation", "x-vf-trace-transaction-id", "x-vf-trace-timestamp",
        "x-vf-trace-session-id", "x-vf-app-state", "event-description", "event-element", "page-name",
        "subpage-name", "x-vf-trace-tid", "x-vf-user-id", "x-vf-net-band", "x-vf-net-type", "hang-duration",
        "customFields", "event-group"
    )

    private val nullableEventTypeAdapter: JsonAdapter<EventType?> =
        moshi.adapter(EventType::class.java, emptySet(), "eventType")

    private val orientationAdapter: JsonAdapter<Orientation> =
        moshi.adapter(Orientation::class.java, emptySet(), "deviceOrientation")

    /**
     * One adapter serves every non-null String property, and fromJson turns any null it returns
     * into an error.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "transactionId")

    private val appStateAdapter: JsonAdapter<AppState> =
        moshi.adapter(AppState::class.java, emptySet(), "appState")

    private val networkTypeAdapter: JsonAdapter<NetworkType> =
        moshi.adapter(NetworkType::class.java, emptySet(), "networkType")

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "hangDuration")

    /**
     * The CustomFields qualifier is part of the lookup, so Moshi must find an adapter for
     * Map<String, String> registered with that annotation rather than the plain map adapter.
     */
    private val nullableMapOfStringStringAtCustomFieldsAdapter: JsonAdapter<Map<String, String>?> =
        moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
            setOf(CustomFields()),
            "customFields"
        )

    /**
     * Same element type as stringAdapter, but used for eventGroup, where a null result is kept
     * instead of rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "eventGroup")

    @Volatile
    private var constructorRef: Constructor<Event>? = null

    /**
     * Capacity 27 is the exact length of GeneratedJsonAdapter(Event): 21 + 5 + 1 characters.
     */
    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Event").append(')')
    }

    override fun fromJson(reader: JsonReader): Event {
        var eventType: EventType? = null
        var deviceOrientation: Orientation? = null
        var transactionId: String? = null
        var timeStamp: String? = null
        var sessionId: String? = null
        var appState: AppState? = null
        var eventDescription: String? = null
        var eventElement: String? = null
        var pageName: String? = null
        var subpageName: String? = null
        var traceId: String? = null
        var userId: String? = null
        var netBand: String? = null
        var networkType: NetworkType? = null
        var hangDuration: Long? = null
        var customFields: Map<String, String>? = null
        var eventGroup: String? = null
        // Each set bit marks a constructor parameter that is left at its default value
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, and its mask bit is simply cleared
            // again.
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null is accepted here and still clears the bit, so Event receives
                    // null rather than its default.
                    eventType = nullableEventTypeAdapter.fromJson(reader)
                    // Clearing bit 2 (0x4) marks eventType as supplied. Bit k stands for Event
                    // constructor parameter k, so options 0–14 use bits 2–16, and options 15–16
                    // use bits 18–19 because bit 17 belongs to the Boolean parameter.
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                1 -> {
                    // An explicit null is rejected with an error naming both the property and the
                    // JSON key; the same holds in every branch except event-type, hang-duration,
                    // customFields and event-group.
                    deviceOrientation = orientationAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("deviceOrientation", "device-orientation", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                2 -> {
                    transactionId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("transactionId", "x-vf-trace-transaction-id", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                3 -> {
                    timeStamp = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("timeStamp", "x-vf-trace-timestamp", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                4 -> {
                    sessionId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("sessionId", "x-vf-trace-session-id", reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                5 -> {
                    appState = appStateAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("appState", "x-vf-app-state", reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                6 -> {
                    eventDescription = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("eventDescription", "event-description", reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                7 -> {
                    eventElement = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("eventElement", "event-element", reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                8 -> {
                    pageName = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("pageName", "page-name", reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                9 -> {
                    subpageName = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("subpageName", "subpage-name", reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                10 -> {
                    traceId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("traceId", "x-vf-trace-tid", reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                11 -> {
                    userId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("userId", "x-vf-user-id", reader)
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
                12 -> {
                    netBand = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("netBand", "x-vf-net-band", reader)
                    mask0 = mask0 and 0xffffbfff.toInt()
                }
                13 -> {
                    networkType = networkTypeAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("networkType", "x-vf-net-type", reader)
                    mask0 = mask0 and 0xffff7fff.toInt()
                }
                14 -> {
                    hangDuration = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffeffff.toInt()
                }
                15 -> {
                    customFields = nullableMapOfStringStringAtCustomFieldsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffbffff.toInt()
                }
                16 -> {
                    eventGroup = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfff7ffff.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are dropped together with their whole value, nested objects
                    // included.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfff20003 leaves only bits 0, 1, 17 and 20–31 set, which no JSON key clears, so it
        // equals the mask after all seventeen keys were read; omitting customFields, for example,
        // leaves 0xfff60003 and takes the else branch.
        if (mask0 == 0xfff20003.toInt()) {
            // Every non-null local was assigned on this path, so the casts succeed, and the named
            // call lets Kotlin supply Event's defaults for the three unlisted parameters.
            return Event(
                eventType = eventType,
                deviceOrientation = deviceOrientation as Orientation,
                transactionId = transactionId as String,
                timeStamp = timeStamp as String,
                sessionId = sessionId as String,
                appState = appState as AppState,
                eventDescription = eventDescription as String,
                eventElement = eventElement as String,
                pageName = pageName as String,
                subpageName = subpageName as String,
                traceId = traceId as String,
                userId = userId as String,
                netBand = netBand as String,
                networkType = networkType as NetworkType,
                hangDuration = hangDuration,
                customFields = customFields,
                eventGroup = eventGroup
            )
        } else {
            // The parameter list mirrors Event's primary constructor, followed by the Int mask and
            // the marker type of Kotlin's synthetic default-argument constructor; any change to
            // Event's parameters must be made here and in the arguments below.
            val localConstructor: Constructor<Event> = this.constructorRef
                ?: Event::class.java.getDeclaredConstructor(
                    Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType,
                    EventType::class.java,
                    Orientation::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    AppState::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    NetworkType::class.java,
                    Long::class.javaObjectType,
                    Boolean::class.javaPrimitiveType,
                    Map::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            // 0L, 0L and false are placeholders: their bits stay set, so the constructor replaces
            // them with defaults, as it does for any property whose key was absent; the trailing
            // null fills the marker parameter.
            return localConstructor.newInstance(
                0L,
                0L,
                eventType,
                deviceOrientation,
                transactionId,
                timeStamp,
                sessionId,
                appState,
                eventDescription,
                eventElement,
                pageName,
                subpageName,
                traceId,
                userId,
                netBand,
                networkType,
                hangDuration,
                false,
                customFields,
                eventGroup,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Event?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // All seventeen keys are written on every call, in option-table order, so fromJson can
        // read the output back. Nulls in the four nullable properties are passed to their
        // adapters, and the writer's serializeNulls setting decides whether those keys appear.
        writer.beginObject()
        writer.name("event-type")
        nullableEventTypeAdapter.toJson(writer, value_.eventType)
        writer.name("device-orientation")
        orientationAdapter.toJson(writer, value_.deviceOrientation)
        writer.name("x-vf-trace-transaction-id")
        stringAdapter.toJson(writer, value_.transactionId)
        writer.name("x-vf-trace-timestamp")
        stringAdapter.toJson(writer, value_.timeStamp)
        writer.name("x-vf-trace-session-id")
        stringAdapter.toJson(writer, value_.sessionId)
        writer.name("x-vf-app-state")
        appStateAdapter.toJson(writer, value_.appState)
        writer.name("event-description")
        stringAdapter.toJson(writer, value_.eventDescription)
        writer.name("event-element")
        stringAdapter.toJson(writer, value_.eventElement)
        writer.name("page-name")
        stringAdapter.toJson(writer, value_.pageName)
        writer.name("subpage-name")
        stringAdapter.toJson(writer, value_.subpageName)
        writer.name("x-vf-trace-tid")
        stringAdapter.toJson(writer, value_.traceId)
        writer.name("x-vf-user-id")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("x-vf-net-band")
        stringAdapter.toJson(writer, value_.netBand)
        writer.name("x-vf-net-type")
        networkTypeAdapter.toJson(writer, value_.networkType)
        writer.name("hang-duration")
        // The boxed Long adapter lets a null duration reach the writer as null rather than as 0.
        nullableLongAdapter.toJson(writer, value_.hangDuration)
        writer.name("customFields")
        nullableMapOfStringStringAtCustomFieldsAdapter.toJson(writer, value_.customFields)
        writer.name("event-group")
        nullableStringAdapter.toJson(writer, value_.eventGroup)
        writer.endObject()
    }
}
