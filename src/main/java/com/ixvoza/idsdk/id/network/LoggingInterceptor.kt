package com.ixvoza.idsdk.id.network

import android.util.Log
import hv.e0_2
import hv.w_2
import java.io.IOException

/**
 *  This class is used to log url and http response.
 */
internal class LoggingInterceptor : w_2 {
    @Throws(IOException::class)
    override fun intercept(chain: w_2.a_2): e0_2 {
        val request = chain.c()
        // Timing spans the chain.b call; dividing nanoseconds by 1e6 gives milliseconds, so
        // 2,500,000 ns prints 2.5ms.
        val t1 = System.nanoTime()
        Log.d("IDSdk: ",
            String.format(
                "Sending request %s on %s%n%s",
                request.l(), chain.a(), request.e()
            )
        )

        val response: e0_2 = chain.b(request)
        val t2 = System.nanoTime()
        Log.d("IDSdk :",
            String.format(
                "Received response for %s in %.1fms%n%s",
                response.J().l(), (t2 - t1) / 1e6, response.y()
            )
        )
        return response
    }
}
