package com.ixvoza.lib.seclibng.core.interfaces

import com.ixvoza.lib.seclibng.core.model.ApiRetry

/**
 * Results arrive through callbacks rather than return values. Success callbacks are suspend
 * functions and error callbacks are not. Both default to doing nothing.
 */
interface CoreNetworkManager {

    /**
     * Calls the settings API.
     *
     * @param url URL of the settings API.
     * @param onFailure A callback function to handle errors.
     * @param onSuccess A callback function to handle successful responses.
     */
    fun getSettings(
        url: String,
        onFailure: (Throwable) -> Unit = {},
        onSuccess: suspend (Map<String, Any>) -> Unit = {}
    )

    /**
     * Calls the home-doc API to get configuration URL(s).
     *
     * @param onFailure A callback function to handle errors.
     * @param onSuccess A callback function to handle a successful response.
     */
    fun getHomeDoc(
        onFailure: (Throwable) -> Unit = {},
        onSuccess: suspend (List<Pair<String, String>>) -> Unit = {}
    )

    /**
     * Cancels all pending API requests.
     */
    fun cancelPendingApis()

    /**
     * Sets the API retry configuration.
     *
     * @param apiRetry API retry configuration.
     */
    fun setApiRetry(apiRetry: ApiRetry)
}
