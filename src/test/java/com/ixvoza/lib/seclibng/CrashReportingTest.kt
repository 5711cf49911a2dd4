/*
 * Checks SecLib's crash reporting against the collector. Uncaught crashes are stored in the crash
 * database, posted to /crash after the next home document and then deleted. Handled exceptions are
 * posted at once. The reporting status, the module whitelist and the SMAPI switch decide whether a
 * crash is stored at all. Each test sets up its own trace source, so its instance, its collected
 * requests and its crash database stay apart from those of other tests. crashOnThread returns only
 * after the throwing thread has ended, so storedCrash can be read straight after it.
 */
package com.ixvoza.lib.seclibng

import com.ixvoza.lib.seclibng.SecLibTestSupport.awaitHomeDoc
import com.ixvoza.lib.seclibng.SecLibTestSupport.crashOnThread
import com.ixvoza.lib.seclibng.SecLibTestSupport.posted
import com.ixvoza.lib.seclibng.SecLibTestSupport.setUp
import com.ixvoza.lib.seclibng.SecLibTestSupport.storedCrash
import com.ixvoza.lib.seclibng.SecLibTestSupport.waitUntil
import com.ixvoza.lib.seclibng.crashreporter.components.CrashReportConfiguration
import com.ixvoza.lib.seclibng.crashreporter.logException
import com.ixvoza.lib.seclibng.crashreporter.setCrashReportingStatus
import com.ixvoza.lib.seclibng.crashreporter.setCrashReportingWhiteList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReportingTest {

    /**
     * Builds a non-production configuration whose only entry is the crash reporter, switched on or
     * off by `enabled`.
     */
    private fun crashReporting(enabled: Boolean) = SecLibConfiguration.Builder()
        .setIsProductionEnvironment(false)
        .addConfiguration(CrashReportConfiguration(), enabled)
        .build()

    @Test
    fun uncaughtCrashIsStoredThenPostedAfterTheNextHomeDocAndDeleted() {
        val trace = "crash-upload"
        setUp(trace, crashReporting(true))

        // setup's own home-document broadcast waits on the (paused) main looper until waitUntil
        // idles it, so the crash is stored before the home document that uploads it
        crashOnThread(IllegalStateException("boom"))
        assertNotNull(storedCrash(trace))
        // Right after the crash it is stored but not yet posted.
        assertTrue(posted(trace, "/crash").isEmpty())

        waitUntil("crash POST") { posted(trace, "/crash").isNotEmpty() }
        val body = posted(trace, "/crash").single()
        // The posted body names the exception class, marks the report as a crash and carries the
        // SDK version.
        assertTrue(body, body.contains("\"name\":\"java.lang.IllegalStateException\""))
        assertTrue(body, body.contains("\"is_crash\":true"))
        assertTrue(body, body.contains("\"sdk_version\":\"7.0.1\""))
        // Once the upload is done, the stored copy is removed.
        waitUntil("stored crash deleted") { storedCrash(trace) == null }
    }

    @Test
    fun withReportingDisabledNothingIsStoredUntilItIsEnabled() {
        val trace = "crash-disabled"
        val secLib = setUp(trace, crashReporting(false))

        crashOnThread()
        // With reporting disabled, an uncaught crash leaves nothing in the database.
        assertNull(storedCrash(trace))

        // Enabling reporting at run time takes effect for the very next crash.
        secLib.setCrashReportingStatus(true)
        crashOnThread()
        assertNotNull(storedCrash(trace))
    }

    @Test
    fun whitelistKeepsOnlyCrashesOfMatchingModules() {
        val trace = "crash-whitelist"
        // Built from a JSON-style map whose whitelist names only com.other.module, so the crash
        // thrown here is not kept.
        val secLib = setUp(trace, SecLibConfiguration.createFromJsonDataMap(mapOf(
            "production_environment" to false,
            "crash_reporting" to mapOf("enabled" to true, "whitelisted_module" to arrayListOf("com.other.module"))
        )))

        crashOnThread()
        assertNull(storedCrash(trace))

        secLib.setCrashReportingWhiteList(setOf("com.ixvoza.lib.seclibng"))
        // the whitelist is written asynchronously: crash again until it applies
        waitUntil("whitelisted crash stored") { crashOnThread(); storedCrash(trace) != null }
    }

    @Test
    fun loggedExceptionIsPostedAtOnce() {
        val trace = "log-exception"
        val secLib = setUp(trace, crashReporting(true))
        // The home document and settings are awaited before logging, so the /crash POST checked
        // below comes after setup's own requests.
        awaitHomeDoc(trace)

        secLib.logException(IllegalArgumentException("handled"))

        waitUntil("exception POST") { posted(trace, "/crash").isNotEmpty() }
        val body = posted(trace, "/crash").single()
        // is_crash false marks a handled, logged exception rather than a crash.
        assertTrue(body, body.contains("\"is_crash\":false"))
        assertTrue(body, body.contains("\"name\":\"java.lang.IllegalArgumentException\""))
    }

    @Test
    fun smapiSwitchStopsCaptureWipesStoredCrashesAndResumes() {
        val trace = "smapi-switch"
        val secLib = setUp(trace, crashReporting(true))
        crashOnThread()
        assertNotNull(storedCrash(trace))

        // Switching SMAPI off wipes the stored crashes, clears the session id and stops capture,
        // so the next crash is not stored.
        secLib.setSMAPIStatus(false)
        waitUntil("stored crashes wiped") { storedCrash(trace) == null }
        assertFalse(secLib.SMAPIStatus)
        assertNull(secLib.getSessionId())
        crashOnThread()
        assertNull(storedCrash(trace))

        // Switching SMAPI back on resumes capture for the next crash.
        secLib.setSMAPIStatus(true)
        crashOnThread()
        assertNotNull(storedCrash(trace))
        assertEquals(true, secLib.SMAPIStatus)
    }
}
