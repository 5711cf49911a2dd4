/*
 * Records HTTP traffic made through URL and URLConnection as NetworkEventDescription records,
 * using AspectJ advice methods that read each call's joinPoint.target. A request is tracked under
 * a key made from System.identityHashCode of its URL object, and its record is held in
 * NetworkHelper.sharedInstance between calls. The calls run in a set order. afterOpenConnection
 * stores the URL and a start time, beforeConnect and setRequestProperty add the method and request
 * headers, and afterResponseAccess or afterGetInputStream add the response data and timing, send
 * the record and call removeURL. logAfterThrowingAllMethods builds a separate record for failures
 * that produced no response code, and every path that reads a content type first skips image
 * downloads.
 */
package com.ixvoza.lib.seclibng.analytics.aspects.network

import android.os.SystemClock
import com.ixvoza.lib.seclibng.analytics.aspects.BaseAspect
import com.ixvoza.lib.seclibng.analytics.models.NetworkEventDescription
import com.ixvoza.lib.seclibng.common.moshi
import com.ixvoza.lib.seclibng.utilities.helpers.DateHelper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection
import org.aspectj.lang.JoinPoint
import org.aspectj.lang.annotation.Aspect
import org.json.JSONException

/**
 * Each advice method returns without effect when joinPoint.target is not the URL or URLConnection
 * type it expects, except logAfterThrowingAllMethods, which casts the target directly.
 */
@Aspect
class HttpUrlAspect : BaseAspect() {

    /**
     * Has no body; the work for openConnection is done in afterOpenConnection.
     */
    fun onOpenConnection(joinPoint: JoinPoint?) {}

    /**
     * Opens the record that later advice fills in. It must run before the response advice, because
     * the timing fallback there subtracts the start time stored here.
     */
    fun afterOpenConnection(joinPoint: JoinPoint) {
        logVerbose(LOG_TAG, "onOpenConnection")
        val url = joinPoint.target
        if (url is URL) {
            logVerbose(LOG_TAG, "[Method Name:onOpenConnection] " + joinPoint.signature + "][Url afterOpenConnection:" + url + "]")
            // The key comes from the URL instance, not from its text. Two URL objects with the
            // same address get separate records, and later advice finds this record only through
            // the same instance.
            val networkId = System.identityHashCode(url).toLong()
            NetworkHelper.sharedInstance?.setUrl(networkId, url)
            // elapsedRealtime is a monotonic clock, so the later subtraction is unaffected by
            // wall-clock changes; the response advice reads the same clock.
            NetworkHelper.sharedInstance?.setRequestStartTime(networkId, SystemClock.elapsedRealtime())
            val networkEvent = NetworkHelper.sharedInstance?.getNetworkEvent(networkId)
            networkEvent?.let {
                try {
                    networkEvent.protocol = url.protocol
                    networkEvent.url = url.toString()
                    // The updated record is stored back under the same key.
                    NetworkHelper.sharedInstance?.setNetworkEvent(networkId, networkEvent)
                } catch (e: JSONException) {
                    logException(LOG_TAG, "Exception in onOpenConnection:$e")
                }
            }
        }
    }

    fun onConnect(joinPoint: JoinPoint?) {}

    /**
     * Runs before connect, so only request-side data is available; the response fields are filled
     * later by afterResponseAccess or afterGetInputStream.
     */
    fun beforeConnect(joinPoint: JoinPoint) {
        logVerbose(LOG_TAG, "onConnect")
        val urlConnection = joinPoint.target
        if (urlConnection is URLConnection) {
            // Image downloads are skipped before any record is touched, so nothing is captured for
            // them here. Before connect only the request is known, so its own Content-Type is read.
            if (isDownloadingAnImage(urlConnection.getRequestProperty("Content-Type"), urlConnection.url.toString())) {
                return
            }
            // Fills in the request side before the URL is logged.
            updateNetworkEvent(urlConnection)
            if (urlConnection.url != null) {
                val url = urlConnection.url
                logVerbose(LOG_TAG, "[Method Name:onConnect] " + joinPoint.signature + "][Url onConnect :" + url + "]")
            }
        }
    }

    /**
     * Reads the key from urlConnection.url, so it reaches the record created in
     * afterOpenConnection only when the connection returns the same URL instance that
     * openConnection was called on.
     */
    private fun updateNetworkEvent(urlConnection: URLConnection) {
        val url = urlConnection.url
        val networkId = System.identityHashCode(url).toLong()
        NetworkHelper.sharedInstance?.setUrl(networkId, url)

        val networkEvent = NetworkHelper.sharedInstance?.getNetworkEvent(networkId)
        networkEvent?.let {
            try {
                networkEvent.protocol = url.protocol
                networkEvent.url = url.toString()
                // For a connection that is not an HttpURLConnection this stores "NA".
                networkEvent.httpType = getRequestMethod(urlConnection)
                networkEvent.also {
                    // Copies each request header with only its first value.
                    it.requestHeaders.putAll(urlConnection.requestProperties.mapValues { header -> header.value[0] })
                }
                NetworkHelper.sharedInstance?.setNetworkEvent(networkId, networkEvent)
            } catch (e: JSONException) {
                logException(LOG_TAG, "Exception in onConnect:$e")
            }
        }
    }

    /**
     * Has no body, like the other on* methods.
     */
    fun onGetOutputStream(joinPoint: JoinPoint?) {}

    /**
     * Only logs; the record is not read or changed when an output stream is requested.
     */
    fun afterGetOutputStream(joinPoint: JoinPoint?) {
        logVerbose(LOG_TAG, "onGetOutputStream")
    }

    fun onResponseAccess(joinPoint: JoinPoint?) {
    }

    /**
     * Completes and sends the record once response data is accessed. Unlike beforeConnect, the
     * image check here uses the response's content type.
     */
    fun afterResponseAccess(joinPoint: JoinPoint) {
        logVerbose(LOG_TAG, "onResponseAccess")
        val urlConnection = joinPoint.target
        if (urlConnection is URLConnection) {
            if (isDownloadingAnImage(urlConnection.contentType, urlConnection.url.toString())) {
                return
            }
            if (urlConnection.url != null) {
                val url = urlConnection.url
                logVerbose(LOG_TAG, "[Method Name:onResponseAccess] " + joinPoint.signature + "][Url onResponseAccess:" + url + "]")
                val networkId = System.identityHashCode(url).toLong()
                val networkEvent = NetworkHelper.sharedInstance?.getNetworkEvent(networkId)
                networkEvent?.let {
                    // keys stays null if reading headerFields throws, and then headerList stays
                    // empty, so the timing below falls back to the stored start time.
                    var keys: Set<String?>? = null
                    try {
                        if (urlConnection.headerFields != null) {
                            keys = urlConnection.headerFields.keys
                            logVerbose("event", "event$keys")
                        }
                    } catch (e: Exception) {
                        logException(LOG_TAG, "Exception in onResponseAccess while fetching the getHeaderFields: $e")
                    }
                    val headerList = LinkedHashMap<String, String>()
                    if (keys != null && keys.isNotEmpty()) {
                        for (k in keys) {
                            // Skips the null key, which HttpURLConnection uses for the status
                            // line, and any empty name.
                            if (k != null && k.isNotEmpty()) {
                                // getHeaderField(name) returns the last value when a name repeats,
                                // unlike headers(), which keeps the first.
                                headerList[k] = urlConnection.getHeaderField(k)
                            }
                        }
                    }
                    logVerbose("keys", "keys$keys")
                    networkEvent.url = url.toString()
                    networkEvent.protocol = url.protocol
                    networkEvent.responseContentType = urlConnection.contentType

                    // The response code is read once here and again below; with codes below 100 or
                    // from 400 up, the message goes to error instead of responseMessage.
                    if (isErrorResponseCode(urlConnection)) {
                        networkEvent.error = getResponseMessage(urlConnection)
                    } else {
                        networkEvent.responseMessage = getResponseMessage(urlConnection)
                    }

                    // Non-HTTP connections report 200 here.
                    networkEvent.responseCode = getResponseCode(urlConnection)
                    // Calculate the time difference using 'X-Android-Sent-Millis' and 'X-Android-Received-Millis' headers, if present.
                    // ExceptionHandling
                    try {
                        // Both headers are needed. For example, sent 1000 and received 1250 give
                        // tookMs 250.
                        if (headerList.containsKey(SENT_MILLIS) && headerList.containsKey(RECEIVED_MILLIS)) {
                            // A value that is not a number throws NumberFormatException, which the
                            // catch below logs, leaving tookMs as it was.
                            val sentTime = headerList[SENT_MILLIS]?.toLong() ?: 0
                            val responseTime = headerList[RECEIVED_MILLIS]?.toLong() ?: 0

                            logVerbose(LOG_TAG, "X-Android-Sent-Millis:$sentTime")
                            logVerbose(LOG_TAG, "X-Android-Received-Millis:$responseTime")

                            val diffInMillis = responseTime - sentTime
                            logVerbose(LOG_TAG, "diffInMillis:$diffInMillis")
                            networkEvent.tookMs = diffInMillis
                        } else {
                            // Calculate the request time using 'SystemClock.elapsedRealtime()' and 'NetworkHelper.getRequestStartTime(networkId)'.
                            val requestStartTime = NetworkHelper.sharedInstance?.getRequestStartTime(networkId)
                            // Null when no start time was stored for this key, for example when
                            // afterOpenConnection saw a different URL instance; tookMs is then
                            // left unset.
                            if (requestStartTime != null) {
                                // Capture the current time using SystemClock.elapsedRealtime().
                                val responseTime = SystemClock.elapsedRealtime()
                                // For example, a start of 5000 and a now of 5320 give 320 ms.
                                val diffInMills = responseTime - requestStartTime
                                logVerbose(LOG_TAG, "ResponseTime:$responseTime")
                                logVerbose(LOG_TAG, "RequestTime$requestStartTime")
                                logVerbose(LOG_TAG, "diffInMills:$diffInMills")
                                networkEvent.tookMs = diffInMills
                            }
                        }
                    } catch (e: Exception) {
                        logException(LOG_TAG, "Error in diffInMillis calculation:$e")
                    }
                    @Suppress("DEPRECATION")
                    sendNetworkEvent(networkEvent)
                    // removeURL is called only after the record has been sent, so the data is
                    // reported before the key is cleared.
                    NetworkHelper.sharedInstance?.removeURL(networkId)
                }
            }
        }
    }

    fun onGetInputStream(joinPoint: JoinPoint?) {}

    /**
     * Follows the same steps as afterResponseAccess, finishing and sending the record when the
     * input stream is requested. It also serializes the record to JSON for the verbose log.
     */
    fun afterGetInputStream(joinPoint: JoinPoint) {
        logVerbose(LOG_TAG, "onGetInputStream")
        val urlConnection = joinPoint.target
        if (urlConnection is URLConnection) {
            if (isDownloadingAnImage(urlConnection.contentType, urlConnection.url.toString())) {
                return
            }

            if (urlConnection.url != null) {
                val url = urlConnection.url
                logVerbose(LOG_TAG, "[Method Name:onGetInputStream] " + joinPoint.signature + "][Url onGetInputStream:" + url + "]")
                val networkId = System.identityHashCode(url).toLong()
                val networkEvent = NetworkHelper.sharedInstance?.getNetworkEvent(networkId)
                networkEvent?.let {
                    var keys: Set<String?>? = null
                    try {
                        if (urlConnection.headerFields != null) {
                            keys = urlConnection.headerFields.keys
                        }
                    } catch (e: Exception) {
                        logException(LOG_TAG, "Exception in onResponseAccess while fetching the getHeaderFields: $e")
                    }

                    val headerList = LinkedHashMap<String, String>()
                    if (keys != null && keys.isNotEmpty()) {
                        for (k in keys) {
                            if (k != null && k.isNotEmpty()) {
                                val headerField = urlConnection.getHeaderField(k)
                                headerList[k] = headerField
                            }
                        }
                    }

                    networkEvent.url = url.toString()
                    networkEvent.protocol = url.protocol
                    networkEvent.responseContentType = urlConnection.contentType
                    // The response code is set before the message here, the reverse of
                    // afterResponseAccess; the same values result.
                    networkEvent.responseCode = getResponseCode(urlConnection)

                    if (isErrorResponseCode(urlConnection)) {
                        networkEvent.error = getResponseMessage(urlConnection)
                    } else {
                        networkEvent.responseMessage = getResponseMessage(urlConnection)
                    }

                    // Calculate the time difference using 'X-Android-Sent-Millis' and 'X-Android-Received-Millis' headers, if present.
                    // ExceptionHandling
                    try {
                        if (headerList.containsKey(SENT_MILLIS) && headerList.containsKey(RECEIVED_MILLIS)) {
                            val sentTime = headerList[SENT_MILLIS]?.toLong() ?: 0
                            val responseTime = headerList[RECEIVED_MILLIS]?.toLong() ?: 0

                            logVerbose(LOG_TAG, "X-Android-Sent-Millis:$sentTime")
                            logVerbose(LOG_TAG, "X-Android-Received-Millis:$responseTime")

                            val diffInMillis = responseTime - sentTime
                            logVerbose(LOG_TAG, "diffInMillis:$diffInMillis")
                            networkEvent.tookMs = diffInMillis
                        } else {
                            // Calculate the request time using 'SystemClock.elapsedRealtime()' and 'NetworkHelper.getRequestStartTime(networkId)'.
                            val requestStartTime = NetworkHelper.sharedInstance?.getRequestStartTime(networkId)
                            if (requestStartTime != null) {
                                // Capture the current time using SystemClock.elapsedRealtime().
                                val responseTime = SystemClock.elapsedRealtime()
                                val diffInMills = responseTime - requestStartTime
                                logVerbose(LOG_TAG, "ResponseTime:$responseTime")
                                logVerbose(LOG_TAG, "RequestTime$requestStartTime")
                                logVerbose(LOG_TAG, "diffInMills:$diffInMills")
                                networkEvent.tookMs = diffInMills
                            }
                        }
                    } catch (e: Exception) {
                        logException(LOG_TAG, "Error in diffInMillis calculation:$e")
                    }

                    @Suppress("DEPRECATION")
                    sendNetworkEvent(networkEvent)
                    // The JSON is only logged; sendNetworkEvent above has already been given the
                    // record object.
                    val moshi = moshi(null)
                    val jsonAdapter = moshi.adapter(NetworkEventDescription::class.java)
                    val json = jsonAdapter.toJson(networkEvent)
                    logVerbose("NetworkEvent", json)
                    NetworkHelper.sharedInstance?.removeURL(networkId)
                }
            }
        }
    }

    /**
     * Has no body; request headers are captured in setRequestProperty.
     */
    fun onSetRequestProperty(joinPoint: JoinPoint) {
    }

    /**
     * Expects args[0] as the header name and args[1] as its value. Both are cast to String; a null
     * value, which the API allows, is kept as "NA". The record is changed in place and not written
     * back with setNetworkEvent.
     */
    fun setRequestProperty(joinPoint: JoinPoint) {
        val urlConnection = joinPoint.target
        if (urlConnection is URLConnection) {
            // Same key scheme as the other advice, so a header is recorded only when a record
            // already exists for this URL instance.
            val networkId = System.identityHashCode(urlConnection.url).toLong()
            val networkEvent = NetworkHelper.sharedInstance?.getNetworkEvent(networkId)
            val header = joinPoint.args[0] as String
            val value = joinPoint.args[1] as String? ?: "NA"
            // put replaces an earlier value for the same name, so a header set twice keeps its
            // last value.
            networkEvent?.requestHeaders?.put(header, value)
        }
    }

    /**
     * Reports a failed call as a new record built from the connection alone, not from
     * NetworkHelper. No start time is consulted, so tookMs is not set.
     */
    fun logAfterThrowingAllMethods(joinPoint: JoinPoint, throwable: Exception) {
        logException(LOG_TAG, "onException")
        val urlConnection = joinPoint.target
        // The cast assumes the advised call was made on a URLConnection.
        if (isDownloadingAnImage((urlConnection as URLConnection).contentType, urlConnection.url.toString())) {
            return
        }

        // The record is stamped with DateHelper's current date string and the connection's URL
        // text.
        val networkEvent = NetworkEventDescription(DateHelper.getDateString(), url = urlConnection.url.toString())

        networkEvent.requestHeaders.putAll(urlConnection.headers())
        networkEvent.protocol = urlConnection.url.protocol
        logVerbose(LOG_TAG, "[Method Name:onException] " + joinPoint.signature + "][Url Error:" + urlConnection.url + "]")


        networkEvent.responseContentType = urlConnection.contentType
        networkEvent.httpType = getRequestMethod(urlConnection)

        // Any exception while reading the code counts as 0, as does a connection that is not HTTP.
        val code = try {
            when (urlConnection) {
                is HttpsURLConnection -> {
                    urlConnection.responseCode
                }
                is HttpURLConnection -> {
                    urlConnection.responseCode
                }
                else -> {
                    0
                }
            }
        } catch (ex: Exception) {
            0
        }
        // A positive code means a response arrived, so nothing is sent here. For example, a 500
        // returns early, while an IOException before any response gives 0, and HttpURLConnection's
        // -1 for an invalid response also gets through. The record is then sent with the
        // throwable's message as its error.
        if (code > 0) {
            return
        }
        val error = throwable.message
        networkEvent.error = error

        @Suppress("DEPRECATION")
        sendNetworkEvent(networkEvent)
    }

    /**
     * For example, 404 and -1 count as errors, while 200 and 302 do not. Non-HTTP connections get
     * 200 from getResponseCode and so never count as errors.
     */
    private fun isErrorResponseCode(urlConnection: URLConnection): Boolean {
        val code = getResponseCode(urlConnection)
        return code < 100 || code >= 400
    }
    /**
     * Both null and non-HTTP connections report 200, which keeps them out of the error branch.
     */
    private fun getResponseCode(urlConnection: URLConnection?): Int {
        return when (urlConnection) {
            null -> {
                200
            }
            is HttpsURLConnection -> {
                // HttpsURLConnection extends HttpURLConnection, so this branch reads the same
                // getter the next one would.
                urlConnection.responseCode
            }
            is HttpURLConnection -> {
                urlConnection.responseCode
            }
            else -> {
                200
            }
        }
    }

    /**
     * Returns null for non-HTTP connections, so either error or responseMessage is set to null.
     */
    private fun getResponseMessage(urlConnection: URLConnection): String? {
        return when (urlConnection) {
            is HttpsURLConnection -> {
                urlConnection.responseMessage
            }
            is HttpURLConnection -> {
                urlConnection.responseMessage
            }
            else -> {
                null
            }
        }
    }
    /**
     * Non-HTTP connections get "NA", the same placeholder setRequestProperty uses for a null
     * header value.
     */
    private fun getRequestMethod(urlConnection: URLConnection): String {
        return when (urlConnection) {
            is HttpsURLConnection -> {
                urlConnection.requestMethod
            }
            is HttpURLConnection -> {
                urlConnection.requestMethod
            }
            else -> {
                "NA"
            }
        }
    }
    /**
     * Holds the log tag shared by the advice methods, and the two response header names that carry
     * the sent and received times in milliseconds for the timing step.
     */
    companion object {
        private const val LOG_TAG = "NetworkAspect"
        private const val RECEIVED_MILLIS = "X-Android-Received-Millis"
        private const val SENT_MILLIS = "X-Android-Sent-Millis"
    }


    /**
     * Returns the named header fields of this connection, each with its first value.
     */
    fun URLConnection.headers(): Map<String, String> {
        // Filtering out the null key drops the status-line entry that HttpURLConnection puts in
        // headerFields; the remaining entries each keep value[0].
        return headerFields.filterKeys { it != null }.mapValues { it.value[0] }
    }
}
