/*
 * Builds the Retrofit instance for the library's HTTP calls from an OkHttp client with header,
 * logging, response and gzip interceptors. It also adds a Moshi converter that includes
 * HomeDocAdapter, so home-document links deserialize to name/href pairs. Each call builds a new
 * client and a new Retrofit.
 */
package com.ixvoza.lib.seclibng.common.network

import com.ixvoza.lib.seclibng.common.moshi
import com.ixvoza.lib.seclibng.common.network.interceptors.GzipRequestInterceptor
import com.ixvoza.lib.seclibng.common.network.interceptors.HeaderInterceptor
import com.ixvoza.lib.seclibng.common.network.interceptors.LoggingInterceptor
import com.ixvoza.lib.seclibng.common.network.interceptors.ResponseInterceptor
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Retrofit builder object that creates the retrofit api used for all the http calls of the library.
 * Implements some default interceptors to handle request/response manipulation and logging.
 */
internal object RetrofitBuilder {

    /**
     * Application interceptors see the request in the order they are added, so HeaderInterceptor
     * runs before LoggingInterceptor and GzipRequestInterceptor runs last. Responses pass back
     * through them in reverse order.
     */
    private fun createOkHttpClient(vfTraceId: String, logger: Logger) =
        OkHttpClient()
            .newBuilder()
            .addInterceptor(HeaderInterceptor(vfTraceId))
            .addInterceptor(LoggingInterceptor(logger))
            .addInterceptor(ResponseInterceptor())
            .addInterceptor(GzipRequestInterceptor())
            .build()

    private fun createRetrofit(environmentUrl: String, vfTraceId: String, logger: Logger): Retrofit =
        Retrofit.Builder()
            .baseUrl(environmentUrl)
            .client(createOkHttpClient(vfTraceId, logger))
            .addConverterFactory(MoshiConverterFactory.create(moshi(HomeDocAdapter())))
            .build()

    fun buildRetrofit(environmentUrl: String, vfTraceId: String, logger: Logger) =
        createRetrofit(environmentUrl, vfTraceId, logger)
}
