package com.ixvoza.lib.seclibng.core.managers

import com.ixvoza.lib.seclibng.common.interfaces.NetworkManager
import com.ixvoza.lib.seclibng.common.network.HomeDocApi
import com.ixvoza.lib.seclibng.common.network.SettingsMapApi
import com.ixvoza.lib.seclibng.core.interfaces.CoreNetworkManager
import com.ixvoza.lib.seclibng.core.model.ApiRetry
import com.ixvoza.lib.seclibng.core.network.CoreApiServices

/**
 * Network operations manager implementation for core module
 * @property networkManager NetworkManager instance from common module
 * @property coreApiServices CoreApiServices instance used for the core API calls
 */
internal class CoreNetworkManagerImp(private val networkManager: NetworkManager) :
    CoreNetworkManager {

    /**
     * Created once per manager instance, so every call below reuses the same service.
     */
    private val coreApiServices = networkManager.createApiService(CoreApiServices::class.java)

    override fun getHomeDoc(
        onFailure: (Throwable) -> Unit,
        onSuccess: suspend (List<Pair<String, String>>) -> Unit,
    ) {
        // A function reference is enough here because getHomeDoc takes no arguments.
        val api = HomeDocApi(coreApiServices::getHomeDoc)
        networkManager.performNetworkCall(api, onFailure, onSuccess)
    }

    override fun getSettings(
        url: String,
        onFailure: (Throwable) -> Unit,
        onSuccess: suspend (data: Map<String, Any>) -> Unit
    ) {
        // The lambda holds off the request until performNetworkCall invokes it, and keeps
        // url for that call.
        val api = SettingsMapApi { coreApiServices.getSettings(url) }
        networkManager.performNetworkCall(api, onFailure, onSuccess)
    }

    override fun cancelPendingApis() {
        networkManager.clearPendingAPIs()
    }

    override fun setApiRetry(apiRetry: ApiRetry) {
        networkManager.setApiRetry(apiRetry)
    }
}
