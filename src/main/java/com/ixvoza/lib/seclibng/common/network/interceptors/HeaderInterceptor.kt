/*
 * Adds a trace-source header, formed as "android:" followed by the given id, and a JSON
 * Content-Type header to each request before passing it on.
 */
package com.ixvoza.lib.seclibng.common.network.interceptors

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(private val vfTraceId: String) : Interceptor {

    /**
     * Adds the trace source and content type headers to every request
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        // addHeader appends rather than replaces, so a request that already has either name ends
        // up carrying two values.
        builder.addHeader(X_VF_TRACE_SOURCE, "android:$vfTraceId")
        builder.addHeader(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE)
        return chain.proceed(builder.build())
    }

    companion object {
        private const val CONTENT_TYPE_VALUE = "application/json"
        private const val CONTENT_TYPE_KEY = "Content-Type"
        private const val X_VF_TRACE_SOURCE = "x-vf-trace-source"
    }
}
