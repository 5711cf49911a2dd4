/*
 * Provides Moshi JSON conversion helpers and coroutine wrappers that turn failures into nulls,
 * defaults, booleans or error callbacks. Each JSON helper builds a new Moshi through moshi(), so
 * the caller's adapter and CustomFieldsAdapter apply to every conversion. The observers launch
 * work in a fresh CoroutineScope on the given dispatcher, sending values to success callbacks and
 * exceptions to error callbacks.
 */
package com.ixvoza.lib.seclibng.common

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapter
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

/**
 * Returns null both when parsing throws and when the JSON text is the literal null.
 */
inline fun <reified T> String.fromJsonString(adapter: Any? = null) =
    try {
        moshi(adapter).adapter<T>()
            .fromJson(this)
    } catch (e: Exception) {
        null
    }

inline fun <reified T> String.fromJsonString(default: T, adapter: Any? = null) =
    try {
        moshi(adapter).adapter<T>()
            .fromJson(this) ?: default
    } catch (e: Exception) {
        default
    }

/**
 * The caller's adapter is added before CustomFieldsAdapter, and Moshi consults adapters in the
 * order added, so it wins for types both handle.
 */
public fun moshi(adapter: Any? = null): Moshi {
    val b = Moshi.Builder()
    adapter?.let { b.add(it) }
    b.add(CustomFieldsAdapter)
    return b.build()
}

inline fun <reified T> T.toJsonString(default: String = "", adapter: Any? = null): String =
    try {
        moshi(adapter).adapter<T>()
            .toJson(this) ?: default
    } catch (e: Exception) {
        default
    }

/**
 * Unlike the overload with a default, serialization errors propagate to the caller.
 */
inline fun <reified T> T.toJsonString(adapter: Any? = null): String =
    moshi(adapter).adapter<T>().toJson(this)


suspend fun <T> (suspend () -> T).tryEmit(
    error: (Throwable) -> Unit = {},
    result: (T) -> Unit = { }

) {
    try {
        // The result callback runs inside the try, so an exception it throws is also passed to
        // error.
        result(this())
    } catch (e: Exception) {
        error(e)
    }
}

suspend inline fun suspendQuery(func: suspend () -> Any): Boolean {
    return try {
        func.invoke()
        true
    } catch (e: Exception) {
        false
    }
}

suspend inline fun <T> suspendQueryOrDefault(default: T, func: suspend () -> T): T {
    return try {
        func.invoke()
    } catch (e: Exception) {
        default
    }
}

inline fun <T> Flow<T>.observe(
    dispatcher: CoroutineDispatcher,
    crossinline error: (throwable: Throwable) -> Unit = {},
    crossinline success: suspend (T) -> Unit = {}
) {
    CoroutineScope(dispatcher).launch {
        this@observe.onEach {
            success.invoke(it)
        }.catch {
            error.invoke(it)
        }.collect()
    }
}

fun <T> Flow<T>.observeLazy(
    dispatcher: CoroutineDispatcher,
    error: (throwable: Throwable) -> Unit = {},
    success: suspend (T) -> Unit = {}
): Job { //flow will transit only when job is activated
    return CoroutineScope(dispatcher)
        .launch(start = CoroutineStart.LAZY) {
            this@observeLazy.onEach {
                success.invoke(it)
            }.catch {
                error.invoke(it)
            }.collect()
        }
}

fun <T> (suspend () -> T).observe(
    dispatcher: CoroutineDispatcher,
    error: (Throwable) -> Unit = {},
    result: (T) -> Unit = { }
) {
    CoroutineScope(dispatcher).launch {
        this@observe.tryEmit(
            error = error,
            result = result
        )
    }
}
