/*
 * Keeps one process-wide session id in a MutableStateFlow, seeded with a generated UUID when the
 * object is first accessed; setters replace it and collectors of the flow see each change.
 */
package com.ixvoza.lib.seclibng.common.managers

import com.ixvoza.lib.seclibng.common.interfaces.SharedStorageManager
import com.ixvoza.lib.seclibng.utilities.helpers.UUIDHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Singleton in-memory holder of the current session id.
 */
internal object SharedStorageManagerImp : SharedStorageManager {

    private val sessionIdStateFlow = MutableStateFlow(UUIDHelper.generateUUID())

    /**
     * Always returns true; a StateFlow does not re-emit when the new id equals the current one.
     */
    override suspend fun setSessionId(id: String): Boolean {
        sessionIdStateFlow.value = id
        return true
    }

    override fun getCurrentSessionId() = sessionIdStateFlow.value

    override suspend fun getSessionId() = sessionIdStateFlow.value

    override fun getSessionIdFlow(): StateFlow<String> = sessionIdStateFlow
}
