/*
 * Gzip-compresses the bodies of POST requests whose media type's main type contains "application"
 * or "text", and marks them with a "Content-Encoding: gzip" header. Other requests, requests
 * without a body, and requests that already carry a Content-Encoding header go on unchanged. The
 * replacement body keeps the original media type. It compresses lazily: data streams through a
 * GzipSink only when OkHttp writes the request.
 */
package com.ixvoza.lib.seclibng.common.network.interceptors

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.buffer
import java.io.IOException
import java.util.Locale

/**
 * Gzip-compresses POST request bodies if content type is text or application
 */
class GzipRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        if (chain.request().method() == "POST" &&
            isContentTypeIsText(chain.request().body())
        ) {
            val originalRequest = chain.request()
            // An existing Content-Encoding header means the body is already encoded, so it is
            // passed through instead of being compressed a second time.
            return if (originalRequest.body() == null || originalRequest.header(
                    "Content-Encoding"
                ) != null
            ) {
                chain.proceed(originalRequest)
            } else {
                val compressedRequest = originalRequest.newBuilder()
                    .header("Content-Encoding", "gzip")
                    .method(originalRequest.method(), gzip(originalRequest.body()))
                    .build()
                chain.proceed(compressedRequest)
            }
        } else
            return chain.proceed(chain.request())
    }

    private fun isContentTypeIsText(requestBody: RequestBody?): Boolean {
        // Only the main type is checked. For example, "application/json" gives "application" and
        // matches, while "image/png" does not; a null body or content type yields false.
        return requestBody?.contentType()?.type()?.lowercase(Locale.ROOT)
            ?.let { it.contains("application") || it.contains("text") } == true
    }

    private fun gzip(body: RequestBody?): RequestBody? {
        return object : RequestBody() {
            override fun contentType(): MediaType? {
                return body?.contentType()
            }

            override fun contentLength(): Long {
                // -1 tells OkHttp the length is unknown, because the compressed size exists only
                // after writing.
                return -1
            }

            @Throws(IOException::class)
            override fun writeTo(sink: BufferedSink) {
                val gzipSink = GzipSink(sink).buffer()
                body?.writeTo(gzipSink)
                // Closing finishes the deflate stream and writes the gzip trailer; without it the
                // sent body would be incomplete.
                gzipSink.close()
            }
        }
    }
}
