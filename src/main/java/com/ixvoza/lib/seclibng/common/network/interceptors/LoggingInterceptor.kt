/*
 * Logs each request's method, URL, headers and body at verbose level under the tag "RQST", then
 * sends the request on unchanged; the response is not logged. Headers are flattened into a JSON
 * object in which repeated names share one value.
 */
package com.ixvoza.lib.seclibng.common.network.interceptors

import com.squareup.moshi.adapter
import com.ixvoza.lib.seclibng.common.moshi
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer

/**
 * A class that intercepts all the requests
 * @param logger the logger that will be used to print out the information about all the requests
 */
class LoggingInterceptor(val logger: Logger) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        logger.logVerbose("RQST", "Request Method: ${request.method()}")
        logger.logVerbose("RQST", "Request Url: ${request.url()}")
        logger.logVerbose(
            "RQST",
            "Request Headers: ${moshi(null).adapter<Map<String, String>>()
                .toJson(request.headers().toMultimap().mapValues { it.value.joinToString() })}"
        )
        request.body()?.let {
            logger.logVerbose("RQST", "Request Body: ${it.format()}")
        }
        return chain.proceed(chain.request())
    }
}

/**
 * Writes the body into a fresh in-memory buffer and decodes it as UTF-8. A null receiver yields an
 * empty string, and any exception becomes a fixed placeholder text.
 */
internal fun RequestBody?.format(): String {
    return try {
        val buffer = Buffer()
        this?.writeTo(buffer)
        buffer.readUtf8()
    } catch (e: Exception) {
        "DID NOT WORK"
    }
}
