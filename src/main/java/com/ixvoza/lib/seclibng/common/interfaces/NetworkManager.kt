/*
 * Runs an Api call with an error callback and a suspending success callback, builds service
 * classes, drops pending calls and sets retry settings.
 */
package com.ixvoza.lib.seclibng.common.interfaces

import com.ixvoza.lib.seclibng.common.network.Api
import com.ixvoza.lib.seclibng.core.model.ApiRetry

interface NetworkManager {
    fun <T> performNetworkCall(api: Api<T>, error: (Throwable) -> Unit, success: suspend (T) -> Unit)

    fun clearPendingAPIs()

    fun <T> createApiService(serviceClass: Class<T>): T

    fun setApiRetry(apiRetry: ApiRetry)
}
