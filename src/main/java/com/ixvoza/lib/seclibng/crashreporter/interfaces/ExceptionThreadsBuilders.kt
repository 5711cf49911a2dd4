/*
 * Builds the CrashThread list for a throwable on a given thread, for a crash or a logged
 * exception.
 */
package com.ixvoza.lib.seclibng.crashreporter.interfaces

import com.ixvoza.lib.seclibng.crashreporter.models.CrashThread

internal interface ExceptionThreadsBuilders {
    fun createThreads(exceptionThread: Thread, throwable: Throwable, isCrash: Boolean): List<CrashThread>
}
