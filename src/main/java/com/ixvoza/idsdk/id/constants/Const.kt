/*
 * Holds SDK-wide string keys, user-facing messages and mutable global flags in one singleton
 * object. Its var fields are shared process-wide state with no locking of their own; only
 * callBackMap uses a concurrent collection.
 */
package com.ixvoza.idsdk.id.constants

import com.ixvoza.idsdk.id.utils.ISdkResult
import java.util.concurrent.ConcurrentHashMap

object Const {
    /**
     * The const vals are compile-time constants inlined where they are used; the plain vals are
     * static fields read at runtime.
     */
    const val AUTH_TYPE = "auth_type"
    val APP_NAME = "IdSdk"
    val DEVICE_TYPE = "Android"
    val SDK_ID = "sdkId"
    val NONCE_PARAM = "nonce"
    val STATE_PARAM = "state"
    val REDIRECT_URI_PARAM = "redirect_uri"
    val PACKAGE_NAME = "com.ixvoza.idsdk"
    const val AUTH_WITH_DEEPLINK = "authWithDeepLink"
    const val INIT_KEY = "init"
    const val AUTH_KEY = "auth"
    const val LOGOUT_KEY = "logout"
    val CERTIFICATE_FAILURE_MSG = "Certificate pinning failure!"
    val AUTHORIZED_HCM_ENTITY = "HCM_APP_ID_PLACEHOLDER"
    val HCM = "HCM"
    val FCM = "FCM"
    val DEVICE_ROOTED = "Device is rooted. Can't proceed further for app"
    val TRANSIFEX_FILE_NAME = "transifex.json"
    val TRANSIFEX_FOLDER_NAME = "transifex"

    val BACK = "User pressed back button. Login cancelled."

    val ROOTED = "rooted"

    val NON_ROOTED = "nonRooted"

    /**
     * Both maps start null and must be assigned before any lookup.
     */
    var transifexMap: Map<String, Any>? = null

    var transifexMapAsset: Map<String, Any>? = null

    val MVA_APP_TITLE = "App"
    val MVA_BIOMETRIC_SUBTITLE = "Authentication with biometric data"
    val MVA_BIOMETRIC_SETUP_SUBTITLE = "To activate authentication with biometric data, please validate your fingerprint"
    val MVA_BIOMETRIC_NEGATIVE_BUTTON = "Cancel"
    val RANDOM_RANGE = 999999

    const val NO_INTERNET_CONNECTION = "No internet connection"
    const val SDK_ALREADY_INITIALIZED = "SDK already initialized"
    const val BIOMETRICS_ALREADY_ENABLED = "Biometrics already enabled"
    const val BIOMETRICS_ALREADY_DISABLED = "Biometrics already disabled"

    var ERROR_MSG = ""

    val EXPLICIT_LOGIN = "explicit login"
    val BIOMETRICS_LOGIN = "biometrics"
    val REFRESH_LOGIN = "refresh token"
    val VALID_TOKEN = "existing_access_token"

    var isFromBiometricRefreshChannel = false

    var isforceLogout = false

    @JvmField
    var iSdkResult: ISdkResult? = null

    /**
     * Null until assigned; ConcurrentHashMap rejects null keys and values and allows concurrent
     * access without outside locking.
     */
    var callBackMap: ConcurrentHashMap<String, ISdkResult>? = null

    var fromBiometricsEnable = false

    @JvmField
    var IS_BACK_PRESS = false

    var wasShowingBiometricPrompt = false

    var isFromChangeEnvOrLoa = false

    var onBoardBiometrics = false

    @JvmField
    var isInitWithSharedCode = false
}
