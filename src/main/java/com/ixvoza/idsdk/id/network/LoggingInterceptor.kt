package com.ixvoza.idsdk.id.network

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 *  This class is used to log url and http response.
 */
internal class LoggingInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Timing spans the chain.proceed call; dividing nanoseconds by 1e6 gives milliseconds, so
        // 2,500,000 ns prints 2.5ms.
        val t1 = System.nanoTime()
        Log.d("IDSdk: ",
            String.format(
                "Sending request %s on %s%n%s",
                request.url(), chain.connection(), request.headers()
            )
        )

        val response: Response = chain.proceed(request)
        val t2 = System.nanoTime()
        Log.d("IDSdk :",
            String.format(
                "Received response for %s in %.1fms%n%s",
                response.request().url(), (t2 - t1) / 1e6, response.headers()
            )
        )
        return response
    }
}
