/*
 * Runs Api calls as coroutine jobs, holding them back while the device is offline and running them
 * once it comes back online. performNetworkCall wraps each call in a flow with retry and
 * active-tracking hooks, then starts the job at once if online or queues it in pendingApis. The
 * network-state listener set up in init calls checkPendingApis, which works through that queue one
 * job at a time. Both activeApiJobs and pendingApis are keyed by the Api class, so calls of the
 * same class share this state.
 */
package com.ixvoza.lib.seclibng.common.managers

import com.ixvoza.lib.seclibng.common.interfaces.NetworkManager
import com.ixvoza.lib.seclibng.common.network.Api
import com.ixvoza.lib.seclibng.core.model.ApiRetry
import com.ixvoza.lib.seclibng.core.utils.Defaults
import com.ixvoza.lib.seclibng.common.observe
import com.ixvoza.lib.seclibng.common.observeLazy
import com.ixvoza.lib.seclibng.utilities.interfaces.InternetCheckerManager
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import retrofit2.Retrofit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.runBlocking

class NetworkManagerImp(
    private val logger: Logger,
    private val internetCheckerManager: InternetCheckerManager,
    private val retrofit: Retrofit,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
) :
    NetworkManager {
    /**
     * Read again at each retry, so setApiRetry also changes retries already in progress.
     */
    var retryMechanism: ApiRetry = Defaults.DEFAULT_API_RETRY
    /**
     * Holds queued offline jobs in insertion order, one per Api class; queuing a class again
     * replaces its job but keeps its first position.
     */
    val pendingApis = linkedMapOf<Class<out Api<*>>, Job>()

    private val activeApiJobs = mutableSetOf<Class<out Api<*>>>()

    init {
        // Each time the state reports online, queued jobs are drained.
        internetCheckerManager.listenForNetworkState().observe(coroutineDispatcher) { isOnline ->
            logVerbose("device is now ${if (isOnline) "online" else "offline"}")
            if (isOnline) checkPendingApis()
        }
    }

    override fun <T> performNetworkCall(
        api: Api<T>,
        error: (Throwable) -> Unit,
        success: suspend (T) -> Unit
    ) {
        // Tracking is by class, not instance, so two different calls of the same Api class count
        // as one.
        val apiClass = api.javaClass
        //Ignore same invocation of active api
        if (isActiveAPI(apiClass)) return

        // Because retryWhen sits after onStart and onCompletion, each retry re-runs both, so the
        // class leaves the active set during the retry delay.
        val job = coroutineLazy(
            flow { emit(api()) }.onStart {
                //Add api to active apis list
                addToActiveAPIs(apiClass)
            }.onCompletion {
                //Remove api from active apis list once finished
                removeFromActiveAPIs(apiClass)
            }
                .retryWhen { exceptionCaught, attempt ->
                    if (api.retryEnabled) {
                        // Interval is taken as seconds; the wait happens before shouldApplyRetry,
                        // so it runs even when no retry follows.
                        delay((retryMechanism.interval * 1000L))
                        shouldApplyRetry(attempt)
                    } else false
                },
            error,
            success
        )

        when {
            isDeviceOnline() -> job.start()
            else -> {
                // The caller hears of the failure now, even though the job is kept to run later.
                error(Throwable("Device is offline"))
                pendingApis[apiClass] = job
            }
        }
    }

    /**
     * Attempt counts from 0; with limited and count 3, attempts 0 and 1 pass and attempt 2 fails,
     * giving three calls in total. Without limited, retries go on while enabled.
     */
    fun shouldApplyRetry(numOfAttempts: Long): Boolean {
        logVerbose("$numOfAttempts attempt $numOfAttempts performed")
        return (retryMechanism.enabled &&
                retryMechanism.interval >= 0 &&
                retryMechanism.count >= 0 &&
                (!retryMechanism.limited || numOfAttempts+1 < retryMechanism.count))
    }

    private fun addToActiveAPIs(api: Class<out Api<*>>) = activeApiJobs.add(api)

    private fun <T> coroutineLazy(
        flow: Flow<T>,
        error: (Throwable) -> Unit = {},
        success: suspend (T) -> Unit = {}
    ) = flow.observeLazy(coroutineDispatcher, error, success)

    private fun isActiveAPI(api: Class<out Api<*>>) = activeApiJobs.contains(api)

    private fun isDeviceOnline(): Boolean {
        // Reads the current state value without waiting for a change.
        return internetCheckerManager.listenForNetworkState().value
    }

    private fun logVerbose(message: String) {
        logger.logVerbose(TAG, message)
    }

    private fun removeFromActiveAPIs(api: Class<out Api<*>>) = activeApiJobs.remove(api)

    fun checkPendingApis() {
        // Blocks the calling thread only while the first job is hooked and started, not until it
        // finishes.
        runBlocking {
            with(pendingApis.entries) {
                elementAtOrNull(0)?.let {
                    val job = it.value
                    // Registered before start so completion is never missed; if clearPendingAPIs
                    // already removed the entry, remove is false and the chain stops.
                    job.invokeOnCompletion { _ ->
                        if (remove(it)) checkPendingApis()
                    }
                    job.start()
                }
            }
        }
    }

    override fun clearPendingAPIs() {
        pendingApis.clear()
    }

    override fun <T> createApiService(serviceClass: Class<T>): T = retrofit.create(serviceClass)

    override fun setApiRetry(apiRetry: ApiRetry) {
        retryMechanism = apiRetry
    }

    companion object {
        private const val TAG = "NetworkManager"
    }
}
