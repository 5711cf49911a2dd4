/*
 * Suspend contract for storing, reading and clearing crash rows; CrashDatabaseManagerImp forwards
 * each call to CrashDao.
 */
package com.ixvoza.lib.seclibng.crashreporter.interfaces

import com.ixvoza.lib.seclibng.crashreporter.models.CrashString

interface CrashDatabaseManager {
    suspend fun insertCrash(crashString: CrashString)
    suspend fun getCrash(): String?
    suspend fun deleteAllCrashes()
}
