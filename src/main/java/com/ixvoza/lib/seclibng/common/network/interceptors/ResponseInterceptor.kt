package com.ixvoza.lib.seclibng.common.network.interceptors

import okhttp3.Interceptor
import okhttp3.Response

class ResponseInterceptor : Interceptor {
    /**
     * Intercepts network responses.
     *
     * @param chain The interceptor chain.
     * @return The modified response.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // Only the status code changes; the headers and body of the 204 response are kept.
        if (response.code() == 204) {
            // A 204 No Content response is reported as 200
            return response.newBuilder().code(200).build()
        }
        return response
    }
}
