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
     * Must be assigned before any read, since lateinit throws UninitializedPropertyAccessException
     * otherwise; unlike the nullable maps below, it has no null default.
     */
    lateinit var cookieCategoriesMap: Map<String, Boolean>
    var cookieExtraDetailsMap: Map<String, Boolean>? = null
    var tealiumDataMap: Map<String, String>? = null
    var otpFlowDelayTimeInMillis: Long = 0
    var autoOtpFlow: Boolean = false
    @JvmField var flowType: String?=null
}
