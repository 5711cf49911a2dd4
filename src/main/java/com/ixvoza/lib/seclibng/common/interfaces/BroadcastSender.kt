/*
 * Sends broadcasts, either as a built Intent or as a package name and type.
 */
package com.ixvoza.lib.seclibng.common.interfaces

import android.content.Intent

interface BroadcastSender {
    fun sendBroadcast(intent: Intent)

    fun sendBroadcast(packageName: String, type: String)
}
