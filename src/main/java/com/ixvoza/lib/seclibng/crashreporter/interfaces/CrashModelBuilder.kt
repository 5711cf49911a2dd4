/*
 * Contract for turning a thread and throwable into a CrashModel, with an isCrash flag.
 */
package com.ixvoza.lib.seclibng.crashreporter.interfaces

import com.ixvoza.lib.seclibng.crashreporter.models.CrashModel

internal interface CrashModelBuilder {
    suspend fun createCrash(thread: Thread, throwable: Throwable, isCrash: Boolean) : CrashModel
}
