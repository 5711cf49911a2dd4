/*
 * Shared helpers for SHA-256 hex hashing, user id checks, the current locale and fire-and-forget
 * coroutines.
 */
package com.ixvoza.lib.seclibng.utilities

import android.content.Context
import androidx.core.os.ConfigurationCompat
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

const val NA = "NA"
const val ERROR_JSON_SCHEMA_NOT_VALID = "SMAPI JSON Schema Not valid"

private fun bytesToHex(hash: ByteArray): String {
    val hexString = StringBuilder(2 * hash.size)
    for (i in hash.indices) {
        // Masking with 0xff maps the signed byte to 0..255, so -1 gives "ff". Single-digit results
        // get a leading zero, so 10 gives "0a".
        val hex = Integer.toHexString(0xff and hash[i].toInt())
        if (hex.length == 1) {
            hexString.append('0')
        }
        hexString.append(hex)
    }
    return hexString.toString()
}

fun String.hashString(): String {
    return try {
        // SHA-256 yields 32 bytes, which gives 64 lowercase hex characters, or NA if the algorithm
        // is unavailable.
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(this.toByteArray(StandardCharsets.UTF_8))
        bytesToHex(hash)
    } catch (exception: NoSuchAlgorithmException) {
        exception.printStackTrace()
        NA
    }
}

fun validateUserId(userId: String?): Boolean {
    // Rejects ids longer than 255 characters and ids made only of spaces or control characters, so
    // "  " is false while " a" is true.
    return if ((userId == null) || (userId.length > 255) || (userId.isEmpty()) || (userId.trim { it <= ' ' }.isEmpty())) {
        false
    } else {
        true
    }
}

fun Context.currentLocale(): Locale {
    return ConfigurationCompat.getLocales(resources.configuration).get(0) ?: Locale.getDefault()
}

/**
 * Launches the suspend block in a new coroutine on the given dispatcher,
 * without blocking the caller thread.
 * */

fun launchCoroutine(dispatcher: CoroutineDispatcher, block: suspend () -> Unit) {
    // A new scope is made on each call and not kept, so the caller gets no Job to cancel or join.
    CoroutineScope(dispatcher).launch { block() }
}

/**
 * Without its own JVM name this would clash with the function above, since both compile to the
 * same static signature.
 */
@JvmName("launchCoroutineOn")
fun CoroutineDispatcher.launchCoroutine(block: suspend () -> Unit) = launchCoroutine(this, block)
