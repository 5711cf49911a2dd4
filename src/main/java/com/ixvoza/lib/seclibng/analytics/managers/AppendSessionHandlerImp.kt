/*
 * Adds session, install and subject ids as query parameters to a URL. The values are read again on
 * every call, with the suspend storage reads run under runBlocking so the calling thread waits for
 * them. If the rebuilt URL cannot be parsed or encoded, the original URL comes back unchanged.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import android.net.Uri
import com.ixvoza.lib.seclibng.analytics.interfaces.AppendSessionHandler
import com.ixvoza.lib.seclibng.common.interfaces.StorageManager
import com.ixvoza.lib.seclibng.utilities.interfaces.DeviceDetailsHandler
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.runBlocking

class AppendSessionHandlerImp(
    private val storageManager: StorageManager,
    private val deviceDetailsHandler: DeviceDetailsHandler
) : AppendSessionHandler {

    /**
     * Because this is a getter, every access reads storage again, and appendSession reads it only
     * once per call.
     */
    private val newQueryParametersMap: Map<String, String>
        get() = mapOf(
            "smapi_session_id" to runBlocking { storageManager.getSessionId() },
            "smapi_install_id" to runBlocking { storageManager.getInstallId() },
            "smapi_subject_id" to deviceDetailsHandler.getSubjectId(),
        )

    override fun appendSession(url: URL): URL {
        // The map is built outside the try, so an exception from the storage reads is not caught
        // here and reaches the caller.
        val map = newQueryParametersMap
        return try {
            val uriBuilder = Uri.parse(url.toString()).buildUpon()
            for ((key, value) in map) {
                // appendQueryParameter encodes the key and value and keeps any existing
                // parameters, so "p?a=1" becomes "p?a=1&smapi_session_id=…", and a key that is
                // already present appears twice.
                uriBuilder.appendQueryParameter(key, value)
            }

            // Build the final URI and convert to URL
            URL(uriBuilder.build().toString())
        } catch (e: MalformedURLException) {
            System.err.println(e) // Handle exception (log it)
            url // Return original URL if error occurs
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            System.err.println(e) // Handle exception (log it)
            url
        }
    }
}
