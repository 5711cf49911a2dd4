/*
 * Stores crash reports and crash-related settings, backed by a crash database and a general
 * preference store. Crashes are turned into JSON with the shared Moshi instance and inserted as a
 * CrashString. They are parsed back with the same CrashModel adapter when read. The whitelisted
 * module set is kept in preferences under one string-set key. The ids and the submit URL come
 * straight from the storage manager.
 */
package com.ixvoza.lib.seclibng.crashreporter.managers

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.squareup.moshi.adapter
import com.ixvoza.lib.seclibng.common.interfaces.StorageManager
import com.ixvoza.lib.seclibng.common.moshi
import com.ixvoza.lib.seclibng.crashreporter.interfaces.CrashDatabaseManager
import com.ixvoza.lib.seclibng.crashreporter.interfaces.CrashStorageManager
import com.ixvoza.lib.seclibng.crashreporter.models.CrashModel
import com.ixvoza.lib.seclibng.crashreporter.models.CrashString

internal class CrashStorageManagerImp(
    private val storageManager: StorageManager,
    private val crashDatabaseManager: CrashDatabaseManager
) : CrashStorageManager {

    /**
     * The setter and the getter share this key, so renaming its string would leave any set already
     * stored unreadable.
     */
    private val whitelistedModulesKey: Preferences.Key<Set<String>> =
        stringSetPreferencesKey("WHITELISTED_MODULES")

    override suspend fun getCrashes(): CrashModel? {
        return crashDatabaseManager.getCrash()?.let {
            // If a stored string fails to parse, the result is null, the same as an empty
            // database, so callers cannot tell the two cases apart.
            try {
                moshi().adapter<CrashModel>().fromJson(it)
            } catch (exception: Exception) {
                null
            }
        }
    }

    override suspend fun insertCrash(crashModel: CrashModel) {
        val crashString = moshi().adapter<CrashModel>().toJson(crashModel)
        crashDatabaseManager.insertCrash(CrashString(crash = crashString))
    }

    override suspend fun setWhitelistedModules(modules: Set<String>?): Boolean {
        // Null deletes the key rather than storing an empty set. SavingExceptionHandlerImp treats
        // a missing whitelist as accept-all and an empty one as reject-all, so the difference
        // matters.
        modules?.let {
            return storageManager.setPreference(
                key = whitelistedModulesKey,
                value = it
            )
        } ?: kotlin.run {
            return storageManager.deletePreference(whitelistedModulesKey)
        }
    }

    override suspend fun deleteAllCrashes() = crashDatabaseManager.deleteAllCrashes()

    override suspend fun getInstallId() = storageManager.getInstallId()

    override suspend fun getSessionId() = storageManager.getSessionId()

    override suspend fun getSubmitCrashUrl() =
        storageManager.getUrl("http://a42.ixvoza.com/rels/sec/submit-crash")

    override suspend fun getUserId() = storageManager.getUserId()

    override suspend fun getWhitelistedModules(): Set<String>? {
        return storageManager.getPreference(whitelistedModulesKey)
    }
}
