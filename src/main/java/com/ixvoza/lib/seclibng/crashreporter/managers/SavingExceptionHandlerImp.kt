/*
 * Saves an uncaught exception as a crash report, but only if it passes the stored module
 * whitelist. logException builds a CrashModel through CrashModelBuilder, checks it with
 * isWhitelisted, then inserts it through CrashStorageManager. A crash that is filtered out is
 * dropped without a log line.
 */
package com.ixvoza.lib.seclibng.crashreporter.managers

import com.ixvoza.lib.seclibng.crashreporter.interfaces.CrashModelBuilder
import com.ixvoza.lib.seclibng.crashreporter.interfaces.CrashStorageManager
import com.ixvoza.lib.seclibng.crashreporter.interfaces.SavingExceptionHandler
import com.ixvoza.lib.seclibng.crashreporter.models.CrashModel
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger

internal class SavingExceptionHandlerImp(
    private val logger: Logger,
    private val crashStorageManager: CrashStorageManager,
    private val crashModelBuilder: CrashModelBuilder
) : SavingExceptionHandler {

    // No stored whitelist accepts every crash; an empty one accepts none.
    private suspend fun isWhitelisted(crash: CrashModel): Boolean {
        crashStorageManager
            .getWhitelistedModules()
            ?.let { whitelist ->
                if (whitelist.isEmpty()) {
                    return false
                }
                // A crash passes when a thread marked crashed has a frame whose library contains
                // any whitelist entry as a substring. For example, entry "net.demo" matches
                // library "net.demo.ui.Screen". A null thread list fails.
                crash
                    .threads
                    ?.let { threads ->
                        for (thread in threads) {
                            // In threads built by ExceptionThreadsBuildersImp, only the first
                            // entry can have crashed set, so only the exception thread's frames
                            // are searched.
                            if (thread.crashed &&
                                thread
                                    .stack
                                    ?.any { threadStack ->
                                        whitelist.any { allowedModule ->
                                            threadStack.library?.contains(allowedModule) ?: false
                                        }
                                    } == true
                            ) {
                                return true
                            }
                        }
                    } ?: return false
                return false
            } ?: return true
    }

    override suspend fun logException(thread: Thread, throwable: Throwable) {
        logVerbose("ReportCrash Started")
        // isCrash is true so the builder can set the crashed flags that isWhitelisted looks for.
        val crash = crashModelBuilder.createCrash(thread, throwable, true)

        if (!isWhitelisted(crash)) {
            return
        }

        logVerbose("Crash is being saved ...")

        crashStorageManager.insertCrash(crash)
    }

    private fun logVerbose(message: String) {
        logger.logVerbose(TAG, message)
    }

    companion object {
        const val TAG = "CrashReportManager"
    }
}
