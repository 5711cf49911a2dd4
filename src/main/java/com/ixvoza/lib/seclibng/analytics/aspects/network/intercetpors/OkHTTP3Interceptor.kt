/*
 * Records one NetworkEventDescription for each OkHttp3 call whose URL and content type are not
 * static resources, and passes the others straight through. Request headers are captured with
 * credential values masked, then the call proceeds. Timing, protocol, code and message are copied
 * from the response. On failure the exception text and elapsed time are stored and the exception
 * is rethrown, while the finally block logs the event in both outcomes.
 */
package com.ixvoza.lib.seclibng.analytics.aspects.network.intercetpors

import android.os.SystemClock
import com.ixvoza.lib.seclibng.analytics.managers.AspectUseCaseImp
import com.ixvoza.lib.seclibng.analytics.models.NetworkEventDescription
import com.ixvoza.lib.seclibng.utilities.helpers.DateHelper
import okhttp3.Interceptor
import okhttp3.Response

internal class OkHTTP3Interceptor : BaseInterceptor(), Interceptor {
    override val tag = "NetworkInterceptor"

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (isNotDownloadingAnImage(
                contentType = request.header("Content-Type"),
                url = request.url().toString()
            )
        ) {
            // Each header name maps to one value, with credential headers shown as "***". A
            // repeated header keeps only its last value, because Headers.get returns the last one.
            val headers = request.headers().names().associateWith { name ->
                if (isCredentialHeader(name)) "***" else request.headers()[name] ?: "NA"
            }

            val eventDescription = NetworkEventDescription(
                requestDate = DateHelper.getDateString(),
                requestHeaders = headers.toMutableMap(),
                httpType = request.method(),
                url = request.url().toString(),
            )
            val startTime = SystemClock.elapsedRealtime()
            return try {
                chain.proceed(request).apply {
                    // OkHttp's sent and received timestamps are preferred, so sent 1000 and
                    // received 1250 give 250 ms. When either timestamp is 0, the time elapsed
                    // since startTime is used instead.
                    eventDescription.tookMs = if (this.receivedResponseAtMillis() != 0L &&
                        this.sentRequestAtMillis() != 0L
                    ) {
                        this.receivedResponseAtMillis() - this.sentRequestAtMillis()
                    } else {
                        SystemClock.elapsedRealtime() - startTime
                    }
                    this.body()?.contentType()?.let { eventDescription.responseContentType = it.toString() }
                    eventDescription.protocol = this.protocol().toString()
                    eventDescription.responseCode = this.code()
                    eventDescription.responseMessage = this.message()
                }
            } catch (e: Exception) {
                eventDescription.error = e.toString()
                eventDescription.tookMs = SystemClock.elapsedRealtime() - startTime
                AspectUseCaseImp.logException(tag, e.toString())
                // The caller still sees the failure, and the event goes out from finally with its
                // error set.
                throw e
            } finally {
                logNetworkEvent(eventDescription)
            }
        } else {
            return chain.proceed(request)
        }
    }

    private fun isCredentialHeader(name: String): Boolean =
        name.equals("Authorization", ignoreCase = true) ||
                name.equals("Proxy-Authorization", ignoreCase = true) ||
                name.equals("Cookie", ignoreCase = true)
}
