package com.ixvoza.lib.seclibng.core.interfaces

import com.ixvoza.lib.seclibng.core.model.ApiRetry
import kotlinx.coroutines.flow.StateFlow

/**
 * Core local storage functions
 */
interface CoreStorageManager {

    /**
     * Exposes session Id flow
     */
    fun getSessionIdFlow(): StateFlow<String>

    /**
     * Provide last update time for settings
     * @return last update time in milliseconds
     */
    suspend fun getLastSettingCheckTime(): Long

    /**
     * Update last update time for settings
     * @param timeInMillis to save
     */
    suspend fun setLastSettingCheckTime(timeInMillis: Long): Boolean

    /**
     * Provide API retry rules
     * @return ApiRetry rules
     */
    suspend fun getApiRetry(): ApiRetry

    /**
     * Saves the settings.
     *
     * @param settings The map of settings to save.
     * @return True if the settings were saved successfully, false otherwise.
     */
    suspend fun saveSettings(settings: Map<String, Any>): Boolean

    /**
     * Sets the user id
     * @param userId The string of the users id
     * @return the resulting id string
     */
    fun setUserId(userId: String?): String?

    /**
     * Retrieves stored session Id
     */
    fun getSessionId(): String

    /**
     * Provides Settings API URL
     */
    fun getSettingsUrl(): String?

    /**
     * Saves URL(s)
     * @param urls Map of Key as identifier and Value as URL.
     */
    fun saveUrls(urls: Map<String, String>)
}
