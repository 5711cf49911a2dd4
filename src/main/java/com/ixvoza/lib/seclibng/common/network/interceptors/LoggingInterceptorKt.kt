package com.ixvoza.lib.seclibng.common.network.interceptors

import okhttp3.RequestBody
import okio.Buffer

/**
 * A null receiver yields an empty string, and any write failure yields the fixed placeholder.
 */
internal fun RequestBody?.format(): String {
    return try {
        val buffer = Buffer()
        this?.writeTo(buffer)
        buffer.readUtf8()
    } catch (e: Exception) {
        "DID NOT WORK"
    }
}
