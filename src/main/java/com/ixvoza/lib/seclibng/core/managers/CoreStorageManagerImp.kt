/*
 * Maps core-module storage calls onto the common StorageManager, mostly by direct delegation. The
 * retry configuration and each settings entry are stored as JSON strings under string preference
 * keys, encoded or decoded with Moshi. The last settings check time is written and read under one
 * shared key.
 */
package com.ixvoza.lib.seclibng.core.managers

import androidx.datastore.preferences.core.stringPreferencesKey
import com.squareup.moshi.adapter
import com.ixvoza.lib.seclibng.common.interfaces.StorageManager
import com.ixvoza.lib.seclibng.common.managers.PreferencesConstants
import com.ixvoza.lib.seclibng.common.moshi
import com.ixvoza.lib.seclibng.core.interfaces.CoreStorageManager
import com.ixvoza.lib.seclibng.core.model.ApiRetry
import com.ixvoza.lib.seclibng.core.utils.Defaults
import kotlinx.coroutines.flow.StateFlow

/**
 * Storage operations manager implementation for core module
 *
 * @property storageManager StorageManager instance from common module
 */
internal class CoreStorageManagerImp(private val storageManager: StorageManager) : CoreStorageManager {
    override fun getSessionIdFlow(): StateFlow<String> {
        return storageManager.getSessionIdFlow()
    }

    /**
     * Get stored API retry configuration
     *
     * @return ApiRetry configuration, returns default if not found
     */
    @OptIn(ExperimentalStdlibApi::class)
    override suspend fun getApiRetry(): ApiRetry {
        // A missing preference, JSON that throws while parsing, or a null parse result all fall
        // through the elvis to Defaults.DEFAULT_API_RETRY, so callers never get null.
        return storageManager.getPreference(stringPreferencesKey("network_retry"))
            ?.let {
                try {
                    moshi(null).adapter<ApiRetry>().fromJson(it)
                } catch (e: Exception) {
                    null
                }
            } ?: Defaults.DEFAULT_API_RETRY
    }

    /**
     * Save settings data
     *
     * @param settings Settings map to save
     * @return true if every entry was saved successfully
     */
    @OptIn(ExperimentalStdlibApi::class)
    override suspend fun saveSettings(settings: Map<String, Any>): Boolean {
        // An empty map stores nothing and returns true.
        var isSuccess = true
        for ((key, value) in settings) {
            // Each value is JSON-encoded on its own, so a setting of 5 is stored as "5" and a
            // string setting keeps its quotes.
            val isSuccessForKey = storageManager.setPreference(
                stringPreferencesKey(key),
                moshi(null).adapter<Any?>().toJson(value)
            )

            // A failed key does not stop the loop, so later entries are still written and only the
            // overall result turns false.
            if (!isSuccessForKey)
                isSuccess = false
        }

        return isSuccess
    }
    override suspend fun getLastSettingCheckTime(): Long {
        // Passes 0L as the fallback for when no check time has been stored yet.
        return storageManager.getPreference(PreferencesConstants.KEY_START_DATE_FOR_SETTINGS, 0L)
    }

    override fun getSessionId(): String {
        return storageManager.getCurrentSessionId()
    }

    override fun getSettingsUrl(): String? {
        return storageManager.getUrl("http://a42.ixvoza.com/rels/sec/settings")
    }

    override fun saveUrls(urls: Map<String, String>) {
        storageManager.saveUrls(urls)
    }

    /**
     * Writes the same key that getLastSettingCheckTime reads.
     */
    override suspend fun setLastSettingCheckTime(timeInMillis: Long): Boolean {
        return storageManager.setPreference(PreferencesConstants.KEY_START_DATE_FOR_SETTINGS, timeInMillis)
    }

    override fun setUserId(userId: String?): String? {
        return storageManager.setUserId(userId)
    }

}
