/*
 * CrashDatabaseManager that passes each call straight to CrashDao, adding no caching, mapping or
 * error handling.
 */
package com.ixvoza.lib.seclibng.crashreporter.managers

import com.ixvoza.lib.seclibng.crashreporter.db.CrashDao
import com.ixvoza.lib.seclibng.crashreporter.interfaces.CrashDatabaseManager
import com.ixvoza.lib.seclibng.crashreporter.models.CrashString

internal class CrashDatabaseManagerImp(private val crashDao: CrashDao) : CrashDatabaseManager {

    override suspend fun insertCrash(crashString: CrashString) {
        // insert is inherited from BaseDao, which decides how a duplicate row is treated.
        crashDao.insert(crashString)
    }

    override suspend fun getCrash(): String? {
        return crashDao.getCrash()
    }

    override suspend fun deleteAllCrashes() {
        crashDao.deleteAll()
    }
}
