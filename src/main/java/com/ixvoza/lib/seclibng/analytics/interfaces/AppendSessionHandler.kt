/*
 * Returns a URL built from the given one, and may throw InterruptedException.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

import java.net.URL

interface AppendSessionHandler {
    @Throws(InterruptedException::class)
    fun appendSession(url: URL): URL
}
