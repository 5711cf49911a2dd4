/*
 * Combines in-memory state (hashed user id, link map) with DataStore-backed preferences reached
 * through PreferencesManager, and forwards session id calls to the shared session holder. The
 * install id and session counter are kept under fixed keys. The counter uses -1 as a marker
 * meaning counting is switched off, which incrementSessionCount checks before writing.
 */
package com.ixvoza.lib.seclibng.common.managers

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ixvoza.lib.seclibng.common.interfaces.PreferencesManager
import com.ixvoza.lib.seclibng.common.interfaces.SharedStorageManager
import com.ixvoza.lib.seclibng.common.interfaces.StorageManager
import com.ixvoza.lib.seclibng.utilities.hashString
import com.ixvoza.lib.seclibng.utilities.validateUserId
import java.util.UUID
import kotlinx.coroutines.flow.Flow

internal class StorageManagerImp(
    private val sharedStorageManager: SharedStorageManager,
    private val preferencesManager: PreferencesManager
) : StorageManager {

    /**
     * Starts as "NA"; after any setUserId call it is either a hash or null, and getUserId maps
     * null back to "NA".
     */
    private var userId: String? = "NA"
    override fun setUserId(userId: String?): String? {
        // Cleared first so that a null or invalid id drops any earlier hash instead of keeping it.
        this.userId = null
        userId?.let {
            if (validateUserId(userId.trim())) {
                this.userId = userId.hashString()
            }
        }
        return this.userId
    }

    override fun getUserId() = userId ?: "NA"

    override suspend fun getSessionId() = sharedStorageManager.getSessionId()
    override fun getSessionIdFlow() = sharedStorageManager.getSessionIdFlow()
    override fun getCurrentSessionId() = sharedStorageManager.getCurrentSessionId()

    private val installIdKey = "KEY_INSTALL_ID"
    /**
     * A fresh random UUID is built on every call and passed as the default; what gets stored or
     * returned depends on getDataOrSet.
     */
    override suspend fun getInstallId() = preferencesManager.getDataOrSet(
        key = stringPreferencesKey(installIdKey),
        defaultValue = UUID.randomUUID().toString()
    )

    private val linksUrls = mutableMapOf<String, String>()
    /**
     * Replaces the whole map, so keys missing from links are no longer found, and getUrl returns
     * null for them.
     */
    override fun saveUrls(links: Map<String, String>) {
        linksUrls.apply {
            clear()
            putAll(links)
        }
    }

    override fun getUrl(key: String) = linksUrls[key]

    override suspend fun <T> getPreference(key: Preferences.Key<T>) = preferencesManager.getData(key)
    override fun <T> getPreferenceFlow(key: Preferences.Key<T>) = preferencesManager.getDataFlow(key)
    override suspend fun <T> setPreference(key: Preferences.Key<T>, value: T) = preferencesManager.setData(key, value)
    override suspend fun <T> getPreference(key: Preferences.Key<T>, defaultValue: T) =
        preferencesManager.getData(key, defaultValue)
    override fun <T> getPreferenceFlow(key: Preferences.Key<T>, defaultValue: T) =
        preferencesManager.getDataFlow(key, defaultValue)
    override suspend fun <T> deletePreference(key: Preferences.Key<T>): Boolean = preferencesManager.deleteKey(key)

    private val sessionCountKey = "KEY_SESSION_COUNT"
    override suspend fun getSessionCount() = getPreference(intPreferencesKey(sessionCountKey), 0)
    override fun getSessionCountFlow(): Flow<Int> = getPreferenceFlow(intPreferencesKey(sessionCountKey), 0)

    override suspend fun disableSessionsCount() {
        setPreference(intPreferencesKey(sessionCountKey), -1)
    }

    /**
     * Example: a stored 3 becomes 4 and the setPreference result is returned; a stored -1 returns
     * false without writing; a missing key reads as 0 and becomes 1.
     */
    override suspend fun incrementSessionCount(): Boolean {
        return getSessionCount().let {
            if (it == -1) {
                false
            } else {
                setPreference(intPreferencesKey(sessionCountKey), it + 1)
            }
        }
    }
}
