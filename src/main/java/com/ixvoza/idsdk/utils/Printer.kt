package com.ixvoza.idsdk.utils

import android.content.Context
import android.util.Log
import com.ixvoza.idsdk.id.storage.AppSharedPreference

/**
 * The SDK's logger: joins its arguments into one line and writes it to logcat while logs are
 * enabled in the preferences (with no context it always writes). It never throws.
 */
class Printer private constructor() {
    private var context: Context? = null

    fun d(vararg msg: Any?) = print(Log.DEBUG, msg)

    fun i(vararg msg: Any?) = print(Log.INFO, msg)

    fun w(vararg msg: Any?) = print(Log.WARN, msg)

    fun e(vararg msg: Any?) = print(Log.ERROR, msg)

    private fun print(priority: Int, msg: Array<out Any?>) {
        try {
            val ctx = context
            if (ctx != null && !AppSharedPreference.getInstance(ctx).isLogsEnabled()) return
            val line = msg.joinToString(" ") { if (it is Throwable) Log.getStackTraceString(it) else it.toString() }
            Log.println(priority, TAG, line)
        } catch (e: Exception) {
        }
    }

    companion object {
        private const val TAG = "IDSdk"
        private val instance = Printer()

        @JvmStatic
        fun getInstance(context: Context?): Printer {
            if (context != null) instance.context = context.applicationContext ?: context
            return instance
        }
    }
}
