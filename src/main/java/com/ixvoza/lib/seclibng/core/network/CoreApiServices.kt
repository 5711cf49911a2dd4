/*
 * Declares suspending Retrofit GET calls, one on the base URL and one on a caller-given URL.
 */
package com.ixvoza.lib.seclibng.core.network

import retrofit2.http.GET
import retrofit2.http.Url

internal interface CoreApiServices {

    @GET(".")
    suspend fun getHomeDoc(): List<Pair<String, String>>

    @GET
    suspend fun getSettings(@Url settingUrl: String): Map<String, Any>
}
