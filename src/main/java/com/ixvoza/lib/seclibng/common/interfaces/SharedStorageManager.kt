/*
 * Sets and reads the session id by suspending, immediately, or as an observable StateFlow.
 */
package com.ixvoza.lib.seclibng.common.interfaces

import kotlinx.coroutines.flow.StateFlow

interface SharedStorageManager {
    suspend fun setSessionId(id: String): Boolean

    fun getCurrentSessionId(): String

    suspend fun getSessionId(): String

    fun getSessionIdFlow(): StateFlow<String>
}
