/*
 * Carries authentication settings as mutable Serializable fields defaulting to false, zero or
 * null, so callers set only what they need.
 */
package com.ixvoza.idsdk.utils

import java.io.Serializable

class AuthConfig : Serializable {
    @JvmField var isForceAuthenticate: Boolean = false
    @JvmField var userName: String? = null
    @JvmField var acr: String? = null
    @JvmField var clientId: String? = null
    @JvmField var uiLocale: String? = null
    @JvmField var pageLook: String? = null
    var showBiometricOnApplaunch: Boolean = false
    @JvmField var invalidAccessToken: String? = null
    var appendMvaY: Boolean = false
    /**
     * Null until assigned, like the maps below; authenticate answers a null map with its failure
     * code.
     */
    var cookieCategoriesMap: Map<String, Boolean>? = null
    var cookieExtraDetailsMap: Map<String, Boolean>? = null
    var tealiumDataMap: Map<String, String>? = null
    var otpFlowDelayTimeInMillis: Long = 0
    var autoOtpFlow: Boolean = false
    @JvmField var flowType: String?=null
}
