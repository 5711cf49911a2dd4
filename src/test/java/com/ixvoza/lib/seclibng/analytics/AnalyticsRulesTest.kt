/*
 * Checks settings rules and helpers apart from plain delivery: whitelist and PII masking, the
 * weekly sent quota, replacing and cancelling a named alarm, stopping the UI hang helper off the
 * main thread, and the SecLib? calls made on null. The first two tests use a full AnalyticsRun;
 * the others use the classes directly.
 */
package com.ixvoza.lib.seclibng.analytics

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.ixvoza.lib.seclibng.SecLib
import com.ixvoza.lib.seclibng.SecLibTestSupport.app
import com.ixvoza.lib.seclibng.analytics.enums.EventType
import com.ixvoza.lib.seclibng.analytics.loggers.UiHangHelper
import com.ixvoza.lib.seclibng.analytics.managers.AlarmManagerImpl
import com.ixvoza.lib.seclibng.utilities.managers.LoggerImp
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsRulesTest {

    @After
    fun resetCollector() = AnalyticsRun.reset()

    @Test
    fun whitelistKeepsOnlyMatchingEventsAndDynamicPiiMasksListedTypes() {
        // Only UI_CUSTOM events pass the whitelist. In them, each match of \d{4} (the JSON decodes
        // \\d to \d) becomes ####, so "paid with 1234 5678" is sent as "paid with #### ####".
        val run = AnalyticsRun(FLUSH_SOON.replaceFirst("{", """{"whitelist": [{"event-type": "UI_CUSTOM"}],
            "dynamicPII": {"type": ["UI_CUSTOM"], "pattern": ["\\d{4}"], "mask": "####"}, """))
        run.seclib.logEvent(EventType.APPLICATION, "not listed", "dropped", null, null, null, null)
        run.seclib.logCustomEvent("card", "paid with 1234 5678")

        assertEquals("paid with #### ####", run.awaitSent("masked event") { it.element() == "card" }.getString("event-description"))
        assertTrue(run.sent().none { it.element() == "not listed" })
    }

    @Test
    fun weeklySentCountStartsAgainAfterAWeek() {
        // beforeStart runs before SecLib starts. It writes to the same config_$trace preferences
        // file a quota of 2 already used, with a start 8 days back. The event can only be sent if
        // the elapsed week resets the count.
        val run = AnalyticsRun(FLUSH_SOON.replaceFirst("{", """{"max_number_of_events": 2, """)) { trace ->
            // last week's quota is used up; the store lets go of the file when its scope ends
            val scope = CoroutineScope(Dispatchers.IO + Job())
            val store = PreferenceDataStoreFactory.create(scope = scope) { app.preferencesDataStoreFile("config_$trace") }
            runBlocking {
                store.edit {
                    it[intPreferencesKey("NO_OF_EVENTS_SENT")] = 2
                    it[longPreferencesKey("MAX_NO_OF_EVENTS_SENT_START_DATE")] =
                        System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)
                }
            }
            scope.cancel()
        }
        run.seclib.logCustomEvent("new week", "sent again")
        run.awaitSent("event of the new week") { it.element() == "new week" }
    }

    @Test
    fun replacedAlarmLeavesTheNewOneCancellable() {
        val alarms = AlarmManagerImpl(LoggerImp(false))
        val fired = AtomicBoolean()
        alarms.startAlarm("Flush", 1, true) {}
        val replaced = alarms.jobsMap.getValue("Flush")
        // A second alarm named Flush takes the first one's entry in jobsMap, so cancelAlarm must
        // reach this newer job. The flag shows its block never ran.
        alarms.startAlarm("Flush", 1, true) { fired.set(true) }
        val current = alarms.jobsMap.getValue("Flush")
        runBlocking { replaced.join() } // the replaced alarm has ended meanwhile
        alarms.cancelAlarm("Flush")
        runBlocking { current.join() } // cancelled at once, or fired a second later
        assertFalse(fired.get())
    }

    @Test
    fun uiHangsStopOffTheMainThread() {
        val helper = UiHangHelper(logger = LoggerImp(false))
        helper.start()
        // get() rethrows, wrapped in ExecutionException, anything stop() throws on the worker
        // thread, so the test fails if stopping needs the main thread.
        Executors.newSingleThreadExecutor().submit { helper.stop() }.get()
    }

    @Test
    fun withoutAnInstanceCallsDoNothing() {
        // These calls go to extensions on SecLib?. With no instance they log nothing, return the
        // URL unchanged, report false, and still give an interceptor that can be installed.
        val none: SecLib? = null
        val url = URL("https://shop.example/page")
        none.logCustomEvent("element", "description")
        assertEquals(url, none.appendSession(url))
        assertFalse(none.logComponents(mapOf("a" to "b")))
        assertNotNull(none.getNetworkInterceptor())
    }
}
