/*
 * Tests SecLib's session and user ids. A session id listener receives the current id and every
 * later id written to shared storage. setUserId returns the hashed id, or null for blank or
 * overlong input.
 */
package com.ixvoza.lib.seclibng

import com.ixvoza.lib.seclibng.SecLibTestSupport.idle
import com.ixvoza.lib.seclibng.SecLibTestSupport.setUp
import com.ixvoza.lib.seclibng.common.managers.SharedStorageManagerImp
import com.ixvoza.lib.seclibng.utilities.hashString
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @Test
    fun sessionIdAndItsChangesReachTheListener() {
        val secLib = setUp("sessions", SecLibConfiguration.Builder().setIsProductionEnvironment(false).build())
        val received = mutableListOf<String>()

        secLib.setSessionIdChangeListener { received += it }
        // Idling the main looper delivers the current session id to the listener, exactly once.
        idle()
        val first = secLib.getSessionId()
        assertNotNull(first)
        assertEquals(listOf(first), received)

        // what the app-state logger does for a new session
        runBlocking { SharedStorageManagerImp.setSessionId("next-session") }
        // The change reaches the listener only after the looper is idled again, and getSessionId
        // then returns the new id.
        idle()
        assertEquals(listOf(first, "next-session"), received)
        assertEquals("next-session", secLib.getSessionId())
    }

    @Test
    fun userIdIsKeptHashedAndBlankOrTooLongIsDropped() {
        val secLib = setUp("user-id", SecLibConfiguration.Builder().setIsProductionEnvironment(false).build())

        // The returned value is the hash of the user id, not the raw id.
        assertEquals("user-42".hashString(), secLib.setUserId("user-42"))
        assertNull(secLib.setUserId("   "))
        // A 256-character id is dropped, just as a blank one is.
        assertNull(secLib.setUserId("u".repeat(256)))
    }
}
