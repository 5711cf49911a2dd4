/*
 * Sends broadcasts through LocalBroadcastManager, which delivers them only to receivers registered
 * with it inside this app's process.
 */
package com.ixvoza.lib.seclibng.common.managers

import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixvoza.lib.seclibng.common.interfaces.BroadcastSender

class BroadcastSenderImp(val application: Application) : BroadcastSender {

    override fun sendBroadcast(intent: Intent) {
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
    }

    override fun sendBroadcast(packageName: String, type: String) {
        // The type string becomes the Intent action and the package name goes in the
        // "package-name" extra, so receivers filter on the type and read the name from that key.
        val broadcastIntent = Intent(type).apply {
            this.putExtras(
                Bundle().apply { putString("package-name", packageName) }
            )
        }
        sendBroadcast(broadcastIntent)
    }
}
