/*
 * Storage contract that BaseManager joins with network access: user, session and install ids, a
 * saved map of URLs looked up by key, typed DataStore preferences read once or as a Flow, and a
 * session counter. The session id comes as a suspending read, a current value and a StateFlow, and
 * the counter comes as a suspending read and a Flow. Preference reads have overloads with and
 * without a default, and writes, deletes and the counter increment report success as a Boolean.
 */
package com.ixvoza.lib.seclibng.common.interfaces

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface StorageManager {
    fun setUserId(userId: String?): String?

    fun getUserId(): String

    suspend fun getSessionId(): String

    fun getSessionIdFlow(): StateFlow<String>

    fun getCurrentSessionId(): String

    suspend fun getInstallId(): String

    fun saveUrls(links: Map<String, String>)

    fun getUrl(key: String): String?

    suspend fun <T> getPreference(key: Preferences.Key<T>): T?

    fun <T> getPreferenceFlow(key: Preferences.Key<T>): Flow<T?>

    suspend fun <T> setPreference(key: Preferences.Key<T>, value: T): Boolean

    suspend fun <T> getPreference(key: Preferences.Key<T>, defaultValue: T): T

    fun <T> getPreferenceFlow(key: Preferences.Key<T>, defaultValue: T): Flow<T>

    suspend fun <T> deletePreference(key: Preferences.Key<T>): Boolean

    suspend fun getSessionCount(): Int

    fun getSessionCountFlow(): Flow<Int>

    suspend fun disableSessionsCount()

    suspend fun incrementSessionCount(): Boolean
}
