/*
 * Reads DataStore preference keys once by suspending or continuously as a Flow, with overloads
 * that take a default to return non-null values, while deletes and writes suspend and return a
 * Boolean.
 */
package com.ixvoza.lib.seclibng.common.interfaces

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

interface PreferencesManager {
    fun <T> getDataFlow(key: Preferences.Key<T>): Flow<T?>

    fun <T> getDataFlow(key: Preferences.Key<T>, defaultValue: T): Flow<T>

    suspend fun <T> getData(key: Preferences.Key<T>): T?

    suspend fun <T> getData(key: Preferences.Key<T>, defaultValue: T): T

    suspend fun <T> getDataOrSet(key: Preferences.Key<T>, defaultValue: T): T

    suspend fun deleteKey(key: Preferences.Key<*>): Boolean

    suspend fun <T> setData(key: Preferences.Key<T>, value: T): Boolean
}
