/*
 * Wraps the androidx BiometricManager to answer two yes/no questions: whether strong biometrics
 * are enrolled, and whether the device can do biometric authentication at all.
 */
package com.ixvoza.idsdk.id.biometric

import android.content.Context
import android.util.Log
import androidx.biometric.BiometricManager

object BiometricUtility {


    /**
     * Only BIOMETRIC_ERROR_NONE_ENROLLED returns false. Every other status returns true, including
     * no hardware or unavailable hardware, so pair this with isBiometricSupported to rule those
     * out. A null context throws.
     */
    @JvmStatic
    fun isBiometricEnrolled(context: Context?): Boolean {
        val biometricManager = BiometricManager.from((context)!!)
        Log.d("idsdk", "isBiometricEnrolled() : ${biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)}")
        return when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                // No biometrics enrolled on this device
                return false
            }

            else -> {
                true
            }

        }
    }

    /**
     * Uses the no-argument canAuthenticate(). Missing, unavailable or unsupported hardware,
     * unknown status and a required security update all return false. Any other status returns
     * true, so hardware with nothing enrolled counts as supported.
     */
    @JvmStatic
    fun isBiometricSupported(context: Context?): Boolean {
        val biometricManager = BiometricManager.from((context)!!)
        Log.d("idsdk", "idsdk canAuthenticate(): ${biometricManager.canAuthenticate()}")


        return when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                // This Device Does Not Have Biometrics
                return false
            }

            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                // Biometric hardware is currently unavailable
                return false
            }

            BiometricManager.BIOMETRIC_STATUS_UNKNOWN, BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {
                return false
            }

            else -> {
                true
            }

        }

    }

}
