package com.ixvoza.idsdk.id.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.ixvoza.idsdk.id.constants.Const
import java.util.UUID

/**
 * The device facts the SDK sends: an id stable per install, the user agent, OS version and model.
 */
class Device(private val context: Context?) {

    /** ANDROID_ID, or a UUID kept for the process when the device has none. */
    val androidUuid: String
        @SuppressLint("HardwareIds")
        get() {
            val id = context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }
            return if (id.isNullOrEmpty()) FALLBACK_ID else id
        }

    val userAgent: String
        get() = "${Const.APP_NAME}/1.0.50 (Android ${getOSVersion()}; ${getDeviceModel()})"

    companion object {
        private val FALLBACK_ID = UUID.randomUUID().toString()

        @JvmStatic
        fun getOSVersion(): String = Build.VERSION.RELEASE ?: ""

        @JvmStatic
        fun getDeviceModel(): String = Build.MODEL ?: ""
    }
}
