/*
 * Storage contract for crash reporting: the submit URL, the stored CrashModel, the user, install
 * and session ids, and the module whitelist. CrashModelBuilderImp reads the three ids for each
 * report it builds.
 */
package com.ixvoza.lib.seclibng.crashreporter.interfaces

import com.ixvoza.lib.seclibng.crashreporter.models.CrashModel

internal interface CrashStorageManager {
    suspend fun getSubmitCrashUrl(): String?
    suspend fun deleteAllCrashes()
    suspend fun insertCrash(crashModel: CrashModel)
    suspend fun getUserId(): String
    suspend fun getInstallId(): String
    suspend fun getSessionId(): String
    suspend fun getCrashes(): CrashModel?
    suspend fun getWhitelistedModules(): Set<String>?
    suspend fun setWhitelistedModules(modules: Set<String>?): Boolean
}
