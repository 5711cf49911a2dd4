/*
 * Binds the BaseInterceptor helpers to the older com.squareup.okhttp client and reports under its
 * own tag.
 */
package com.ixvoza.lib.seclibng.analytics.aspects.network.intercetpors

import com.squareup.okhttp.Interceptor.Chain
import com.squareup.okhttp.Response

internal class OkHTTPInterceptor : BaseInterceptor() {
    override val tag = "OkHTTPInterceptor"
    fun intercept(chain: Chain): Response {
        chain.request()
        throw NullPointerException()
    }
}
