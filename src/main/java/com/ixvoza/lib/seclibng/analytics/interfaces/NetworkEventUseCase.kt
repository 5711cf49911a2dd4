/*
 * Both calls carry an id. startNetworkEvent takes the request's URL, method and headers, and
 * logNetworkEvent takes the status and connection details.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

interface NetworkEventUseCase {
    fun logNetworkEvent(id: Int, httpStatusCode: Int, mediaType: String?, connection: String?, networkType: String?)
    fun startNetworkEvent(id: Int, url: String, httpType: String, requestHeaders: Map<String, String>)
}
