/*
 * Tests NetworkManagerImp's retry and offline handling with a connection state the test controls.
 * The InternetCheckerManager given here returns the `online` flow and reads its value, so setting
 * online.value changes both the live state and the one-off check. CompletableFuture with a
 * 30-second bound turns the asynchronous callbacks into values the test can wait on.
 */
package com.ixvoza.lib.seclibng

import com.ixvoza.lib.seclibng.common.managers.NetworkManagerImp
import com.ixvoza.lib.seclibng.common.network.Api
import com.ixvoza.lib.seclibng.core.model.ApiRetry
import com.ixvoza.lib.seclibng.utilities.interfaces.InternetCheckerManager
import com.ixvoza.lib.seclibng.utilities.managers.LoggerImp
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    private val online = MutableStateFlow(true)
    private val networkManager = NetworkManagerImp(
        LoggerImp(false),
        object : InternetCheckerManager {
            override fun listenForNetworkState() = online
            override fun isDeviceOnline() = online.value
        },
        Retrofit.Builder().baseUrl("https://seclib-pre.example/").build()
    )

    @Test
    fun aFailedCallIsRetriedUpToTheLimitedCount() {
        // Retries are on and limited to 3 attempts, with no wait between them.
        networkManager.setApiRetry(ApiRetry(enabled = true, limited = true, count = 3, interval = 0))
        val calls = AtomicInteger()
        val failure = CompletableFuture<Throwable>()

        networkManager.performNetworkCall(object : Api<String>() {
            // Each attempt counts itself and throws with its number. The message "call 3" shows
            // that the error delivered is the last attempt's, and a count of 3 shows that no
            // fourth attempt was made.
            override suspend fun invoke(): String = throw IOException("call ${calls.incrementAndGet()}")
        }, { failure.complete(it) }, {})

        assertEquals("call 3", failure.get(30, TimeUnit.SECONDS).message)
        assertEquals(3, calls.get())
    }

    @Test
    fun offlineCallFailsAtOnceAndRunsWhenBackOnline() {
        online.value = false
        val errors = mutableListOf<String?>()
        val result = CompletableFuture<String>()

        networkManager.performNetworkCall(object : Api<String>() {
            override suspend fun invoke() = "answer"
        }, { errors += it.message }, { result.complete(it) })
        // Offline, the error callback runs at once with "Device is offline", and the call's result
        // is not delivered yet.
        assertEquals(listOf("Device is offline"), errors)
        assertEquals(false, result.isDone)

        online.value = true
        // Going back online lets the held call run and deliver its "answer".
        assertEquals("answer", result.get(30, TimeUnit.SECONDS))
    }
}
