/*
 * Exercises SecLib analytics end to end. Each test builds an AnalyticsRun, which starts an
 * instance with the given settings JSON under a fresh trace, then logs events through the public
 * API. It then polls the collector until a POSTed /events body holds a matching JSON object, and
 * checks that object's fields. Delivery is asynchronous, so assertions follow awaitSent or await,
 * which give up after 30 s by default. The @After hook puts the collector's settings and failure
 * count back before the next test.
 */
package com.ixvoza.lib.seclibng.analytics

import android.net.Uri
import android.widget.NumberPicker
import com.ixvoza.lib.seclibng.SecLibTestSupport
import com.ixvoza.lib.seclibng.analytics.aspects.network.HttpUrlAspect
import com.ixvoza.lib.seclibng.analytics.aspects.ui.UIAspect
import com.ixvoza.lib.seclibng.analytics.enums.EventType
import com.ixvoza.lib.seclibng.setSMAPIStatus
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Collector
import stubs.VFPreStandIn

@RunWith(RobolectricTestRunner::class)
class AnalyticsJobsTest {

    @After
    fun resetCollector() = AnalyticsRun.reset()

    @Test
    fun customAndTypedEventsAreFlushedAndBlacklistedOnesDropped() {
        // replaceFirst splices the blacklist key in right after FLUSH_SOON's opening brace, giving
        // {"blacklist": [...], "flush_interval_seconds": 1, ...}. The pattern secret* is expected
        // to catch the element secret-pin.
        val run = AnalyticsRun(FLUSH_SOON.replaceFirst("{", """{"blacklist": [{"event-element": "secret*"}], """))
        run.seclib.logEvent(EventType.UI_CLICKS, "secret-pin", "typed", null, null, null, null)
        run.seclib.logCustomEvent("Checkout", "Pay button", "CartPage", "Summary", mapOf("plan" to "gold"))
        run.seclib.logEvent(EventType.PAGE, "Stay Time", "3.5 sec", "Home", "NA", 120L, null)
        run.seclib.logEvent(EventType.APPLICATION, "NA", "Application send to Foreground", "Home", null, null, null)

        val custom = run.awaitSent("custom event") { it.element() == "Checkout" }
        assertEquals("UI_CUSTOM", custom.getString("event-type"))
        assertEquals("Pay button", custom.getString("event-description"))
        assertEquals("CartPage", custom.getString("page-name"))
        assertEquals("Summary", custom.getString("subpage-name"))
        assertEquals("gold", custom.getJSONObject("customFields").getString("x-vf-custom-plan"))
        val stay = run.awaitSent("stay time") { it.getString("event-type") == "PAGE" }
        assertEquals("3.5 sec", stay.getString("event-description"))
        assertEquals(120L, stay.getLong("hang-duration"))
        val foreground = run.awaitSent("app event") { it.getString("event-type") == "APPLICATION" }
        assertEquals("Application send to Foreground", foreground.getString("event-description"))
        // stored and sent oldest first: had it been kept, it would have gone before the others
        assertTrue(run.sent().none { it.element() == "secret-pin" })
        // The awaits above guarantee at least one /events request, so this all() cannot pass on an
        // empty list.
        assertTrue(SecLibTestSupport.requests(run.trace).filter { it["path"] == "/events" }.all { it["content-encoding"] == "gzip" })
    }

    @Test
    fun timerGivesApplicationEventWithDuration() {
        val run = AnalyticsRun(FLUSH_SOON)
        // The timer is keyed by the id 7, which stopTimer must repeat. 3,500 − 1,000 = 2,500 ms is
        // expected as the description 2.5 sec.
        run.seclib.startTimer("Checkout", 7, 1_000L)
        run.seclib.stopTimer(7, 3_500L)

        val timer = run.awaitSent("timer") { it.element() == "Checkout" }
        assertEquals("APPLICATION", timer.getString("event-type"))
        assertEquals("2.5 sec", timer.getString("event-description"))
    }

    @Test
    fun networkEventsManualAndIntercepted() {
        val run = AnalyticsRun(FLUSH_SOON)
        // Start and end pair up by the id 11. The transaction-id header comes back as
        // x-vf-trace-tid and the method as the element, and the description is a JSON string with
        // endPoint and responseCode.
        run.seclib.startNetworkEvent(11, "https://api.example/orders", "POST", mapOf("vf-trace-transaction-id" to "tid-11"))
        run.seclib.logNetworkEvent(11, 201, "application/json", "Created", null)
        val manual = run.awaitSent("manual network event") { it.getString("event-type") == "NETWORK" }
        assertEquals("POST", manual.element())
        assertEquals("tid-11", manual.getString("x-vf-trace-tid"))
        val manualDescription = JSONObject(manual.getString("event-description"))
        assertEquals("https://api.example/orders", manualDescription.getString("endPoint"))
        assertEquals(201, manualDescription.getInt("responseCode"))

        val client = OkHttpClient.Builder().addInterceptor(run.seclib.getNetworkInterceptor()).build()
        fun call(path: String) = client.newCall(Request.Builder().url("https://seclib-pre.example$path").build()).execute().close()
        run.seclib.setNetworkMonitoredStatus(true)
        call("/monitored")
        val intercepted = run.awaitSent("intercepted call") { it.getString("event-description").contains("/monitored") }
        assertEquals("GET", intercepted.element())
        assertEquals(404, JSONObject(intercepted.getString("event-description")).getInt("responseCode"))

        run.seclib.setNetworkMonitoredStatus(false)
        call("/unmonitored")
        // Absence cannot be awaited, so a marker logged after the call is awaited instead. Since
        // events go out in stored order, a logged /unmonitored event would have arrived with or
        // before it.
        run.seclib.logCustomEvent("marker", "after the unmonitored call")
        run.awaitSent("marker") { it.element() == "marker" }
        assertTrue(run.sent().none { it.getString("event-description").contains("/unmonitored") })
    }

    @Test
    fun urlConnectionAdviceLeavesTheRequestToTheAppAndRecordsItsHeaders() {
        val run = AnalyticsRun(FLUSH_SOON)
        run.seclib.setNetworkMonitoredStatus(true)
        VFPreStandIn.start()
        val aspect = HttpUrlAspect()
        val url = URL(VFPreStandIn.BASE + "/echo")
        val connection = url.openConnection() as HttpURLConnection
        aspect.afterOpenConnection(joinPoint(url))
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("vf-trace-transaction-id", "tid-url")
        aspect.setRequestProperty(joinPoint(connection, "X-Empty", null)) // the API allows a null value
        aspect.beforeConnect(joinPoint(connection))
        connection.connect() // the app connects, then writes its body
        connection.outputStream.use { it.write("{\"a\":1}".toByteArray()) }
        // Reading back the same body shows the request went out as the app wrote it.
        assertEquals("{\"a\":1}", connection.inputStream.reader().readText())
        aspect.afterGetInputStream(joinPoint(connection))

        val sent = run.awaitSent("url connection event") { it.getString("event-description").contains("/vfpre/echo") }
        assertEquals("POST", sent.element())
        // The header was set on the connection itself, not through the advice, yet it is reported
        // as x-vf-trace-tid.
        assertEquals("tid-url", sent.getString("x-vf-trace-tid"))
    }

    @Test
    fun numberPickerEventGivesTheNewValue() {
        val run = AnalyticsRun(FLUSH_SOON)
        val picker = NumberPicker(SecLibTestSupport.app).apply { id = android.R.id.text1 }
        UIAspect().onValueChange(joinPoint(this, picker, 2, 5)) // the listener gets picker, old value, new value
        // positions count from 1, as for list items: value 5 is position 6
        val picked = run.awaitSent("picker event") { it.element() == "NumberPicker:text1" }
        assertEquals("Selected position 6", picked.getString("event-description"))
    }

    @Test
    fun sessionComponentsUiTraceAndTraceIdKey() {
        val run = AnalyticsRun(FLUSH_SOON)
        // appendSession must keep the existing query (x=1) and add the session parameters.
        // smapi_subject_id is the ANDROID_ID that AnalyticsRun set to device-42.
        val url = Uri.parse(run.seclib.appendSession(URL("https://shop.example/page?x=1")).toString())
        assertEquals("1", url.getQueryParameter("x"))
        assertEquals("device-42", url.getQueryParameter("smapi_subject_id"))
        assertFalse(url.getQueryParameter("smapi_install_id").isNullOrEmpty())

        // true means the components were accepted. The map is expected as JSON text in the
        // description of an event whose element is Component, under the same session id that
        // appendSession put in the URL.
        assertTrue(run.seclib.logComponents(mapOf("Button" to "v2")))
        val components = run.awaitSent("components") { it.element() == "Component" }
        assertEquals("""{"Button":"v2"}""", components.getString("event-description"))
        assertEquals(url.getQueryParameter("smapi_session_id"), components.getString("x-vf-trace-session-id"))

        // Events logged between startUITrace and endUITrace carry the trace name as event-group.
        // Afterwards the key is absent, not empty.
        run.seclib.startUITrace("Checkout flow")
        run.seclib.logCustomEvent("grouped", "inside the trace")
        assertEquals("Checkout flow", run.awaitSent("grouped") { it.element() == "grouped" }.getString("event-group"))
        run.seclib.endUITrace()
        run.seclib.logCustomEvent("ungrouped", "after the trace")
        assertFalse(run.awaitSent("ungrouped") { it.element() == "ungrouped" }.has("event-group"))

        // setTraceIdKey changes which request header supplies the trace id, so the value abc of
        // x-my-trace is reported as x-vf-trace-tid.
        run.seclib.setTraceIdKey("x-my-trace")
        assertEquals("x-my-trace", run.seclib.getTraceIdKey())
        run.seclib.startNetworkEvent(5, "https://api.example/x", "GET", mapOf("x-my-trace" to "abc"))
        run.seclib.logNetworkEvent(5, 200, null, null, null)
        assertEquals("abc", run.awaitSent("traced call") { it.getString("event-type") == "NETWORK" }.getString("x-vf-trace-tid"))
    }

    @Test
    fun flushCountSendsAtOnceInBatches() {
        // the timed flush is 30 s away: only the count can send within the wait
        val run = AnalyticsRun("""{"flush_event_count": 3, "no_events_in_flush": 2}""")
        repeat(3) { run.seclib.logCustomEvent("counted", "event $it") }
        run.await("first batch", timeoutMs = 25_000) { run.posts().isNotEmpty() }
        assertEquals(2, run.posts().first().length())
    }

    @Test
    fun serverErrorKeepsEventsForALaterFlush() {
        val run = AnalyticsRun(FLUSH_SOON)
        // The await below needs two copies of the event: the body of the rejected POST and that of
        // the resend from a later flush.
        Collector.failEvents(1)
        run.seclib.logCustomEvent("retried", "sent after a server error")
        run.await("second attempt") { run.sent().count { it.element() == "retried" } == 2 }
    }

    @Test
    fun disablingAnalyticsOrSmapiDeletesStoredEvents() {
        val run = AnalyticsRun("{}")
        repeat(2) { run.seclib.logCustomEvent("kept", "until disabled") }
        run.await("stored events") { run.storedRows() >= 2 }
        // Turning analytics off, and later SMAPI off, must empty the events table. The deletion is
        // asynchronous, hence the awaits; analytics is switched back on in between so SMAPI is
        // tested on fresh rows.
        run.seclib.setAnalyticsStatus(false)
        run.await("deleted on disable") { run.storedRows() == 0L }

        run.seclib.setAnalyticsStatus(true)
        run.seclib.logCustomEvent("kept", "until SMAPI off")
        run.await("stored event") { run.storedRows() >= 1 }
        run.seclib.setSMAPIStatus(false)
        run.await("deleted on SMAPI off") { run.storedRows() == 0L }
    }
}
