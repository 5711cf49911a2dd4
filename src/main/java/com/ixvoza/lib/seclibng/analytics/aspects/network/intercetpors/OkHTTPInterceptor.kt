package com.ixvoza.lib.seclibng.analytics.aspects.network.intercetpors

import en.Chain
import en.Response

internal class OkHTTPInterceptor : BaseInterceptor() {
    override val tag = "OkHTTPInterceptor"
    fun intercept(chain: Chain): Response {
        chain.request()
        throw NullPointerException()
    }
}
