package com.ixvoza.lib.seclibng

import android.app.Activity
import android.content.Context

import androidx.fragment.app.Fragment

import com.ixvoza.lib.seclibng.core.interfaces.CoreComponent
import com.ixvoza.lib.seclibng.utilities.stringMetaData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun SecLib?.setActivityName(activity: Class<out Activity>, name: String) {
    component()?.setActivityName(activity, name)
}

fun SecLib?.setFragmentName(fragment: Class<out Fragment>, name: String) {
    component()?.setFragmentName(fragment, name)
}

/**
 * Each call starts its own collection on the main thread. Calling while SMAPI is disabled
 * registers nothing.
 */
fun SecLib?.setSessionIdChangeListener(listener: (String) -> Unit) {
    component()?.sessionIdFlow?.let { sessionIdFlow ->
        CoroutineScope(Dispatchers.Main).launch {
            sessionIdFlow.collect { listener(it) }
        }
    }
}

/**
 * When SMAPI is disabled, or no instance is given (Java callers pass null then), this returns
 * null, so every extension here does nothing. If enabled but
 * no CoreComponent is configured, getComponent logs an error and returns null.
 */
private fun SecLib?.component() = if (this != null && SMAPIStatus) this.getComponent(CoreComponent::class.java) else null

val SecLib?.SMAPIStatus: Boolean
    get() = this?.smapiStatus ?: false

fun SecLib?.setSMAPIStatus(enable: Boolean) {
    this?.onSmapiStatusChanged(enable)
}

internal fun SecLib?.getSessionId(): String? {
    return component()?.sessionId
}

// Trace source from the CUSTOM_TRACE_SOURCE meta-data, falling back to the package name
internal fun Context.packageName() = stringMetaData("CUSTOM_TRACE_SOURCE", packageName)

internal fun SecLib?.setUserId(userId: String?): String? {
    return component()?.setUserId(userId)
}

internal fun SecLib?.setActivity(activity: Activity?) {
    component()?.setActivity(activity)
}

/**
 * A null activity is ignored. Naming applies to the activity's class, not this instance.
 */
fun SecLib?.setActivityName(activity: Activity?, name: String) {
    activity?.let { setActivityName(it.javaClass, name) }
}

fun SecLib?.setFragmentName(fragment: Fragment?, name: String) {
    fragment?.let { setFragmentName(it.javaClass, name) }
}
