/*
 * Runs the core startup sequence: it fetches the home doc, stores it, refreshes settings when due,
 * and then broadcasts that the home doc arrived. Construction starts the home doc request, and
 * onHomeDocRetrieved runs saveHomeDoc, checkSettings and notifyOtherModules in that order. A
 * settings download stores the map with a timestamp and passes the stored retry policy to the
 * network manager. Turning SMAPI off cancels pending network calls, and custom names are forwarded
 * to customNamesManager.
 */
package com.ixvoza.lib.seclibng.core.managers

import android.app.Activity
import androidx.fragment.app.Fragment
import com.squareup.moshi.adapter
import com.ixvoza.lib.seclibng.common.interfaces.BroadcastSender
import com.ixvoza.lib.seclibng.common.moshi
import com.ixvoza.lib.seclibng.core.interfaces.CoreManager
import com.ixvoza.lib.seclibng.core.interfaces.CoreNetworkManager
import com.ixvoza.lib.seclibng.core.interfaces.CoreStorageManager
import com.ixvoza.lib.seclibng.core.model.ApiRetry
import com.ixvoza.lib.seclibng.utilities.helpers.DateHelper
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import com.ixvoza.lib.seclibng.utilities.interfaces.lifecycle.CustomNamesManager
import com.ixvoza.lib.seclibng.utilities.launchCoroutine
import java.util.Calendar
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class CoreManagerImp(
    private val logger: Logger,
    private val broadcastSender: BroadcastSender,
    private val packageName: String,
    private val customNamesManager: CustomNamesManager,
    private val coreStorageManager: CoreStorageManager,
    private val coreNetworkManager: CoreNetworkManager,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
) : CoreManager, CustomNamesManager {
    companion object {
        private const val TAG = "CoreManagerImp"
    }

    /**
     * The request starts during construction, so coreNetworkManager must be ready before this
     * class is built.
     */
    init {
        getHomeDocApi()
    }

    internal suspend fun checkSettings() {
        try {
            val lastSettingsTimeStamp = coreStorageManager.getLastSettingCheckTime()
            // Refresh when never fetched or last fetched more than 6 days ago
            if (DateHelper.getDaysNumber(lastSettingsTimeStamp) > 6L || lastSettingsTimeStamp == 0L) {
                getSettingsApi()
            } else {
                logVerbose("Settings retrieved less than 7 days ago")
            }
        } catch (e: Exception) {
            logException(e.toString())
        }
    }


    internal fun getSettingsApi() {
        val url = coreStorageManager.getSettingsUrl()
        // With no stored URL, nothing is requested and nothing schedules a retry.
        if (url == null) {
            logException("Settings URL is null")
            return
        }
        coreNetworkManager.getSettings(
            url = url,
            onFailure = { exception ->
                logException("Exception occurred on SettingsDownload ${exception.message}")
            },
            onSuccess = ::onSettingsRetrieved
        )
    }


    internal suspend fun onHomeDocRetrieved(responseList: List<Pair<String, String>>) {
        logVerbose("Load Home doc successfully")
        // toMap keeps the last value for duplicate keys.
        saveHomeDoc(responseList.toMap())
        checkSettings()
        // Sent after checkSettings returns, but the settings download may still be in flight,
        // because getSettingsApi only starts it.
        notifyOtherModules()
    }


    internal fun onSettingsRetrieved(settingsMap: Map<String, Any>) {
        logVerbose("Load setting successfully")
        // Writes the whole settings map as JSON to the verbose log.
        logVerbose(moshi(null).adapter<Map<String, Any>>().toJson(settingsMap))
        // Storage work runs on coroutineDispatcher (IO by default), so this callback returns
        // before anything is saved. The retry policy is read only after the settings are saved, so
        // the network manager gets the new one.
        launchCoroutine(coroutineDispatcher) {
            coreStorageManager.setLastSettingCheckTime(Calendar.getInstance().timeInMillis)
            coreStorageManager.saveSettings(settingsMap)
            val retry: ApiRetry = coreStorageManager.getApiRetry()
            coreNetworkManager.setApiRetry(retry)
        }
    }

    private fun logException(message: String) {
        logger.logException(TAG, message)
    }

    private fun logVerbose(message: String) {
        logger.logVerbose(TAG, message)
    }

    private fun notifyOtherModules() {
        broadcastSender.sendBroadcast(packageName, "notify-homedoc-received")
    }

    internal fun getHomeDocApi() {
        coreNetworkManager.getHomeDoc(
            onFailure = { exception ->
                logException("Error loading Home doc " + exception.message)
            },
            onSuccess = ::onHomeDocRetrieved
        )
    }

    private fun saveHomeDoc(map: Map<String, String>) {
        coreStorageManager.saveUrls(map)
    }

    override fun onSmapiStatusChanged(isEnabled: Boolean) {
        // Enabling again restarts nothing; the home doc and settings are requested only from
        // construction or direct calls.
        if (!isEnabled) {
            coreNetworkManager.cancelPendingApis()
        }
    }

    override fun setActivityName(activity: Class<out Activity>, name: String) {
        customNamesManager.setActivityName(activity, name)

    }

    override fun setFragmentName(fragment: Class<out Fragment>, name: String) {
        customNamesManager.setFragmentName(fragment, name)

    }
}
