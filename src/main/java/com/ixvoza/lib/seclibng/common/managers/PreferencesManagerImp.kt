/*
 * Wraps a Preferences DataStore with typed reads and writes. Every read goes through the private
 * getData flow, which is mapped to one key's value; the suspend getters take that flow's first
 * value. Every write goes through setData with an edit block, which reports success as a Boolean.
 */
package com.ixvoza.lib.seclibng.common.managers

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import com.ixvoza.lib.seclibng.common.interfaces.PreferencesManager
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class PreferencesManagerImp(
    private val dataStore: DataStore<Preferences>
): PreferencesManager {

    /**
     * Because of distinctUntilChanged, changes to other keys don't re-emit, and a missing key
     * emits null.
     */
    override fun <T> getDataFlow(
        key: Preferences.Key<T>
    ): Flow<T?> = getData().map { it[key] }.distinctUntilChanged()

    override fun <T> getDataFlow(
        key: Preferences.Key<T>,
        defaultValue: T
    ): Flow<T> = getData().map { it[key] ?: defaultValue }.distinctUntilChanged()

    override suspend fun <T> getData(
        key: Preferences.Key<T>
    ): T? = getDataFlow(key).first()

    override suspend fun <T> getData(
        key: Preferences.Key<T>,
        defaultValue: T
    ): T = getDataFlow(key).first() ?: defaultValue

    /**
     * A stored value is returned unchanged; only when the key is absent or the read hit an
     * IOException is defaultValue written and returned, whatever the write's result.
     */
    override suspend fun <T> getDataOrSet(
        key: Preferences.Key<T>,
        defaultValue: T
    ): T {
        getData(key)
            ?.let { return it }

        this.setData(key, defaultValue)

        return defaultValue
    }

    /**
     * Returns true when the edit completes, even if the key was absent.
     */
    override suspend fun deleteKey(key: Preferences.Key<*>): Boolean = this.setData {
        it.remove(key)
    }

    override suspend fun <T> setData(
        key: Preferences.Key<T>,
        value: T
    ): Boolean = setData {
        it[key] = value
    }

    // Read failures surface as empty preferences; any other error is rethrown.
    private fun getData(): Flow<Preferences> = dataStore.data.catch {
        if (it is IOException) {
            emit(emptyPreferences())
        } else {
            throw it
        }
    }

    suspend fun setData(
        action: suspend (MutablePreferences) -> Unit
    ): Boolean = try {
        // Any Exception thrown by edit yields false rather than propagating.
        dataStore.edit(action)
        true
    } catch (e: Exception) {
        false
    }
}
