/*
 * Retrofit service that POSTs a CrashModel body to a full URL given on each call and returns the
 * raw response without a parsed body.
 */
package com.ixvoza.lib.seclibng.crashreporter.network

import com.ixvoza.lib.seclibng.crashreporter.models.CrashModel
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface CrashReporterApiServices {

    @POST
    suspend fun submitCrash(
        @Url url: String,
        @Body crashModel: CrashModel
    ) : Response<Void>
}
