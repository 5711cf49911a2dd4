/*
 * Sends a CrashModel to a caller-given URL via NetworkManager, keeping only the response code for
 * success.
 */
package com.ixvoza.lib.seclibng.crashreporter.managers

import com.ixvoza.lib.seclibng.common.interfaces.NetworkManager
import com.ixvoza.lib.seclibng.crashreporter.interfaces.CrashNetworkManager
import com.ixvoza.lib.seclibng.crashreporter.models.CrashModel
import com.ixvoza.lib.seclibng.crashreporter.network.CrashReporterApiServices

internal class CrashNetworkManagerImp(private val networkManager: NetworkManager) : CrashNetworkManager {

    /**
     * The API service is created once per instance and reused for every submission.
     */
    val crashReporterApiServices = networkManager.createApiService(CrashReporterApiServices::class.java)

    override fun submitCrash(url: String, crashModel: CrashModel, onError: (Throwable) -> Unit, success: suspend (Int) -> Unit) {
        // The call sits in a lambda so it runs only when performNetworkCall invokes it.
        val crashApis = CrashSubmitApi { crashReporterApiServices.submitCrash(url, crashModel).code() }

        networkManager.performNetworkCall(crashApis, onError, success)
    }
}
