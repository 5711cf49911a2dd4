/*
 * Decides how an SDK caller gets an access token: it reuses a stored token, refreshes it, asks for
 * biometrics first, or starts a fresh authorize-URL login. start() reads the stored tokens,
 * subject, ACR and expiry from AppSharedPreference and picks a route from the biometric settings.
 * checkTokensAndCallAPI then makes the final choice for the access-token routes using a
 * four-minute expiry margin and the shared auth Lock. The biometric prompt path shows a
 * BiometricPrompt on the main thread and, on success, re-runs the same token check. Results go to
 * the shared Const.iSdkResult callback, and on most outcomes each milestone is also logged through
 * both Smapi.logEvent and IDSDKEvents.sendEvent.
 */
package com.ixvoza.idsdk.id.accesstoken

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.text.TextUtils

import androidx.biometric.BiometricPrompt

import com.ixvoza.idsdk.R
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.authorize.GetAuthorizationDetailsWorker
import com.ixvoza.idsdk.id.authorize.GetAuthorizeUrlWorker
import com.ixvoza.idsdk.id.biometric.BiometricUtility
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.logout.RemoveCookiesThread
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.utils.Biometric
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.Lock
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.id.utils.smapi.Smapi
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants
import com.ixvoza.idsdk.utils.AuthConfig
import com.ixvoza.idsdk.utils.Printer

/**
 * Stateful worker built per authentication request; the fields below carry the flags of the latest
 * start() call into the later steps.
 */
class AuthenticateWorker(private val authConfig: AuthConfig, private val context: Context) {
    /**
     * Preference store that holds the tokens, subject, expiry and biometric flags every branch
     * reads.
     */
    private val appPref: AppSharedPreference = AppSharedPreference.getInstance(context)
    /**
     * Remembered from start() and passed on to the login and refresh workers; startWebViewLogin
     * reuses whatever the last start() set, false if start() was never called.
     */
    private var isFromEnableBiometric = false
    private val printer: Printer = Printer.getInstance(context)
    /**
     * Token the caller has reported as rejected; a stored token equal to it is refreshed instead
     * of reused.
     */
    private var invalidAccessToken: String? = null
    /**
     * Read once when the worker is built, so a callback assigned to Const.iSdkResult later is not
     * seen by this instance.
     */
    private val iSdkResult = Const.iSdkResult
    /**
     * When true and biometrics are onboarded, a stored token is only handed out after a biometric
     * prompt succeeds.
     */
    private var showBiometricForAuth = authConfig.showBiometricOnApplaunch
    private var autoOtpFlow = authConfig.autoOtpFlow
    /**
     * Built on each prompt display and read again inside the callback to validate the result or
     * cancel the prompt.
     */
    private var biometric: Biometric? = null

    /**
     * Entry point; synchronized on this instance only, so two workers can still run at once, and
     * the shared auth Lock is what keeps them from starting two logins.
     */
    @Synchronized
    fun start(isFromEnableBiometric: Boolean) {
        val authClientId = authConfig.clientId
        this.isFromEnableBiometric = isFromEnableBiometric
        invalidAccessToken = authConfig.invalidAccessToken
        // Saves the client ID, as an empty string when null, before it is validated.
        appPref[Prefs.AUTH_CLIENT_ID] = authClientId.orEmpty()
        val result = Result()
        Smapi.logEvent(
            SmapiConstants.ID_AUTH,
            SmapiConstants.AUTHENTICATE_STARTED,
            SmapiConstants.AUTHENTICATE_WORKER,
            SmapiConstants.PARAM_NOT_AVAILABLE,
            SmapiConstants.SDK_ID,
            appPref.sdkId
        )
        IDSDKEvents.sendEvent(
            context,
            SmapiConstants.ID_AUTH,
            SmapiConstants.AUTHENTICATE_STARTED,
            SmapiConstants.AUTHENTICATE_WORKER,
            SmapiConstants.PARAM_NOT_AVAILABLE,
            SmapiConstants.SDK_ID,
            appPref.sdkId
        )
        printer.d("showBiometricOnApplaunch: $showBiometricForAuth")
        printer.d("autoOtpFlow: $autoOtpFlow")
        printer.d("isFromEnableBiometric: $isFromEnableBiometric")

        // A null or empty client ID fails at once with FAILURE_CODE; the auth lock is not touched
        // on this path.
        if (authClientId.isNullOrEmpty()) {
            printer.e("authClientId is empty")
            result.code = ErrorCode.FAILURE_CODE
            result.message = "Authentication failed: AuthClientId is empty"

            iSdkResult?.onResult(result)
            Smapi.logEvent(
                SmapiConstants.ID_AUTH,
                SmapiConstants.AUTH_CLIENT_ID_EMPTY,
                SmapiConstants.AUTHENTICATE_WORKER,
                SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID,
                appPref.sdkId
            )
            IDSDKEvents.sendEvent(
                context,
                SmapiConstants.ID_AUTH,
                SmapiConstants.AUTH_CLIENT_ID_EMPTY,
                SmapiConstants.AUTHENTICATE_WORKER,
                SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID,
                appPref.sdkId
            )
        } else {
            printer.d("No issues with ClientId, proceeding further...")
            try {
                val accessTokenString = appPref.accessToken
                val accessTokenType = appPref.accessTokenType
                var accessTokenSub = appPref.accessTokenSub
                printer.d("accessTokenSub : $accessTokenSub")
                printer.d("newSub: " + appPref.newSub)
                // An empty stored subject falls back to the newer subject value, so later checks
                // for a missing subject use whichever one exists.
                if (accessTokenSub!!.isEmpty()) {
                    accessTokenSub = appPref.newSub
                }
                val acrValues = appPref.accessTokenAcr
                val expireTime = appPref.accessTokenExpiry
                val refreshTokenStr = appPref.refreshToken

                printer.d("accessTokenString : " + if (TextUtils.isEmpty(accessTokenString)) "<empty>" else "<present>")
                printer.d("refreshTokenStr : " + if (TextUtils.isEmpty(refreshTokenStr)) "<empty>" else "<present>")
                // Both tokens empty means nothing can be reused or refreshed here, so only a login
                // or biometric recovery can follow.
                if (TextUtils.isEmpty(accessTokenString) && TextUtils.isEmpty(refreshTokenStr)) {
                    // With biometrics onboarded but no tokens, the authorization-details worker is
                    // started in its non-refresh mode if the device can still do biometrics;
                    // otherwise the biometric data is cleared and a fresh login starts.
                    if (appPref.isBiometricOnBoarded) {
                        if (BiometricUtility.isBiometricSupported(context) && BiometricUtility.isBiometricEnrolled(
                                context
                            )
                        ) {
                            printer.d("accessToken or refreshToken empty, but biometric was onboarded so calling authDetails")
                            val getAuthorizationDetailsWorker = GetAuthorizationDetailsWorker(context, false)
                            getAuthorizationDetailsWorker.start()
                        } else {
                            printer.d("biometrics not enabled or enrolled: 1")
                            Utility.clearBiometricAndTokensData(context)
                            val getAuthorizeUrlWorker = GetAuthorizeUrlWorker(authConfig, context)
                            getAuthorizeUrlWorker.start(false)
                        }
                    } else {
                        // Not onboarded: checkTokensAndCallAPI gets an empty token and, when
                        // online, takes its fresh-login branch.
                        printer.d("accessToken or refreshToken empty , also biometric not onboarded so calling webview")
                        checkTokensAndCallAPI(
                            accessTokenString,
                            expireTime,
                            accessTokenType,
                            accessTokenSub,
                            acrValues,
                            result
                        )
                    }
                } else {
                    printer.d("accessToken or refreshToken is not empty")
                    printer.i("showBiometricForAuth: $showBiometricForAuth")
                    // A stored token exists; with biometrics on launch enabled and onboarded, the
                    // token is only released after the prompt, otherwise the normal token check
                    // runs directly.
                    if (showBiometricForAuth) {
                        if (appPref.isBiometricOnBoarded) {
                            if (BiometricUtility.isBiometricSupported(context) && BiometricUtility.isBiometricEnrolled(
                                    context
                                )
                            ) {
                                // make sure this is in main thread
                                val handler = Handler(Looper.getMainLooper())
                                // BiometricPrompt has to be shown from the main thread and start()
                                // may run on another, so the prompt is posted to the main looper
                                // and this call returns before the user answers.
                                handler.post { showBiometricAuthScreenOnLaunch() }
                            } else {
                                // The device no longer supports or has enrolled biometrics, so the
                                // onboarding is dropped with the tokens and a fresh login runs
                                // without the biometric flag.
                                printer.d("biometrics not enabled or enrolled: 2")
                                Utility.clearBiometricAndTokensData(context)
                                val getAuthorizeUrlWorker = GetAuthorizeUrlWorker(authConfig, context)
                                getAuthorizeUrlWorker.start(false)
                            }
                        } else {
                            printer.d("biometrics not onBoarded, do  normal flow")
                            checkTokensAndCallAPI(
                                accessTokenString,
                                expireTime,
                                accessTokenType,
                                accessTokenSub,
                                acrValues,
                                result
                            )
                        }
                    } else {
                        checkTokensAndCallAPI(
                            accessTokenString,
                            expireTime,
                            accessTokenType,
                            accessTokenSub,
                            acrValues,
                            result
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception in the routing above ends here: the lock is released so a later
                // call is not reported as in progress, and a generic FAILURE_CODE result is sent.
                printer.d("releaseAuthLock AuthenticationWorker 1")
                releaseAuthLock()
                e.printStackTrace()
                val result1 = Result()
                result1.code = ErrorCode.FAILURE_CODE
                result1.message = "Authentication failed"

                iSdkResult?.onResult(result1)
                Smapi.logEvent(
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.AUTHENTICATION_FAILED + " : " + e.message,
                    SmapiConstants.AUTHENTICATE_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.SDK_ID,
                    appPref.sdkId
                )
                IDSDKEvents.sendEvent(
                    context,
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.AUTHENTICATION_FAILED + " : " + e.message,
                    SmapiConstants.AUTHENTICATE_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.SDK_ID,
                    appPref.sdkId
                )
            }
        }
    }

    /**
     * Used after any biometric failure or setup error; it discards tokens and biometric onboarding
     * and starts a fresh login.
     */
    private fun cancelRequest() {
        printer.d("biometrics failed: perform fresh login again")
        logoutAndLoginAgain()
    }

    /**
     * Forced login that skips all token checks; if another authentication holds the lock, the
     * caller gets IDSDK_IN_PROGRESS_CODE instead of a second login.
     */
    @Synchronized
    fun startWebViewLogin() {
        printer.d("starting webview login from forceAuthenticate")
        printer.d("showBiometricOnApplaunch: $showBiometricForAuth")
        Smapi.logEvent(
            SmapiConstants.ID_AUTH,
            SmapiConstants.AUTHENTICATE_CALL_VIA_FORCEAUTH + ":" + "isForceAuth: " + true,
            SmapiConstants.AUTHENTICATE_WORKER,
            SmapiConstants.PARAM_NOT_AVAILABLE,
            SmapiConstants.SDK_ID,
            appPref.sdkId
        )
        IDSDKEvents.sendEvent(
            context,
            SmapiConstants.ID_AUTH,
            SmapiConstants.AUTHENTICATE_CALL_VIA_FORCEAUTH + ":" + "isForceAuth: " + true,
            SmapiConstants.AUTHENTICATE_WORKER,
            SmapiConstants.PARAM_NOT_AVAILABLE,
            SmapiConstants.SDK_ID,
            appPref.sdkId
        )
        val authClientId = authConfig.clientId
        appPref[Prefs.AUTH_CLIENT_ID] = authClientId.orEmpty()
        printer.d("Lock.isAuthLocked(context) 1: " + Lock.isAuthLocked(context))
        printer.d("!Lock.isAuthLocked(context) 1: " + !Lock.isAuthLocked(context))
        // The lock is taken right after the authorize-URL worker is started, and it stays held
        // until some later step releases it.
        if (!Lock.isAuthLocked(context)) {
            printer.d("inside loop startWebViewLogin...")
            val getAuthorizeUrlWorker = GetAuthorizeUrlWorker(authConfig, context)
            getAuthorizeUrlWorker.start(isFromEnableBiometric)
            Lock.acquireAuthLock(context)
        } else {
            printer.d("outside loop startWebViewLogin...")
            printer.w("Authentication in progress...")
            val result = Result()
            result.code = ErrorCode.IDSDK_IN_PROGRESS_CODE
            result.message = ErrorCode.AUTH_INPROGRESS_EXCEPTION

            iSdkResult?.onResult(result)
        }
    }

    /**
     * Decides between reusing, refreshing or logging in afresh for one stored token; expireTime is
     * an epoch time in milliseconds compared against System.currentTimeMillis().
     */
    private fun checkTokensAndCallAPI(
        accessTokenString: String?,
        expireTime: Long,
        accessTokenType: String?,
        accessTokenSub: String?,
        acrValues: String?,
        result: Result
    ) {
        var checkAccessToken = false
        // TextUtils.equals treats two nulls as equal, so this flag is also set when both are null;
        // that only happens with no stored token, which can never be reused anyway.
        if (TextUtils.equals(accessTokenString, invalidAccessToken)) checkAccessToken = true
        // The invalidation event is only logged when the caller really passed an invalid token.
        if (invalidAccessToken != null && checkAccessToken) {
            printer.e("invalidated ...")
            Smapi.logEvent(
                SmapiConstants.ID_AUTH,
                SmapiConstants.ACCESS_TOKEN_INVALIDATED,
                SmapiConstants.AUTHENTICATE_WORKER,
                SmapiConstants.SDK_ID,
                appPref.sdkId
            )
            IDSDKEvents.sendEvent(
                context,
                SmapiConstants.ID_AUTH,
                SmapiConstants.ACCESS_TOKEN_INVALIDATED,
                SmapiConstants.AUTHENTICATE_WORKER,
                SmapiConstants.SDK_ID,
                appPref.sdkId
            )
        }
        // Logs a hard expiry (now at or past expireTime); the reuse decision below uses the
        // stricter four-minute margin instead.
        if (!TextUtils.isEmpty(accessTokenString) && System.currentTimeMillis() >= expireTime) {
            printer.e("access token expired ...")
            printer.e("access token expired ...accessTokenString : <present>")
            printer.e("access token expired ...expireTime : $expireTime")
            printer.e("access token expired ...System.currentTimeMillis() : " + System.currentTimeMillis())
            Smapi.logEvent(
                SmapiConstants.ID_AUTH,
                SmapiConstants.ACCESS_TOKEN_EXPIRED,
                SmapiConstants.AUTHENTICATE_WORKER,
                SmapiConstants.SDK_ID,
                appPref.sdkId
            )
            IDSDKEvents.sendEvent(
                context,
                SmapiConstants.ID_AUTH,
                SmapiConstants.ACCESS_TOKEN_EXPIRED,
                SmapiConstants.AUTHENTICATE_WORKER,
                SmapiConstants.SDK_ID,
                appPref.sdkId
            )
        }

        //If access token is valid and not invalidated, just use it
        if (!TextUtils.isEmpty(accessTokenString) && System.currentTimeMillis() <= expireTime - (60 * 1000 * 4).toLong() && !checkAccessToken) {
            // A token is only handed out with its type and subject; if either is missing, the
            // stored data is discarded and a fresh login starts.
            if (!TextUtils.isEmpty(accessTokenType) && !TextUtils.isEmpty(
                    accessTokenSub
                )
            ) {
                printer.i("Access token still valid, sharing stored one")
                printer.d("releaseAuthLock AuthenticationWorker 2")
                // The token is answered at once from storage, so any lock held by this request is
                // released first.
                releaseAuthLock()
                val token = AccessToken(
                    accessTokenString,
                    accessTokenType,
                    accessTokenSub,
                    acrValues,
                    Const.VALID_TOKEN
                )
                // 200 is the success code the callback receives together with the token.
                result.code = 200
                result.message = "Valid access token"
                result.accessToken = token

                iSdkResult?.onResult(result)
                Smapi.logEvent(
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.ACCESS_TOKEN_VALID,
                    SmapiConstants.AUTHENTICATE_WORKER,
                    SmapiConstants.SDK_ID,
                    appPref.sdkId
                )
                IDSDKEvents.sendEvent(
                    context,
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.ACCESS_TOKEN_VALID,
                    SmapiConstants.AUTHENTICATE_WORKER,
                    SmapiConstants.SDK_ID,
                    appPref.sdkId
                )
            } else {
                // Reports which field is missing; only the type and subject are printed, not the
                // token.
                val msg = " Access Token valid,missing: Type=$accessTokenType :Sub=$accessTokenSub"
                printer.e(msg)
                logoutAndLoginAgain()
            }
        } else {
            // Reached when there is no token, the token is within four minutes of expiry or past
            // it, or it matches the invalidated one.
            printer.i("Preparing data for authenticate")
            // Every route from here needs the network; offline, the request ends with
            // NO_INTERNET_CONNECTION and the lock released.
            val connectionStatus = Utility.checkInternetConnection(context)
            if (connectionStatus) {
                if (TextUtils.isEmpty(accessTokenString)) {
                    Smapi.logEvent(
                        SmapiConstants.ID_AUTH,
                        SmapiConstants.ACCESS_TOKEN_NOT_FOUND_DO_LOGIN,
                        SmapiConstants.AUTHENTICATE_WORKER,
                        SmapiConstants.SDK_ID,
                        appPref.sdkId
                    )
                    IDSDKEvents.sendEvent(
                        context,
                        SmapiConstants.ID_AUTH,
                        SmapiConstants.ACCESS_TOKEN_NOT_FOUND_DO_LOGIN,
                        SmapiConstants.AUTHENTICATE_WORKER,
                        SmapiConstants.SDK_ID,
                        appPref.sdkId
                    )

                    //Access token is empty, this is first time , so login afresh
                    printer.d("Lock.isAuthLocked(context) 2: " + Lock.isAuthLocked(context))
                    printer.d("!Lock.isAuthLocked(context) 2: " + !Lock.isAuthLocked(context))
                    // Only one login may run at a time; a held lock returns IDSDK_IN_PROGRESS_CODE
                    // rather than opening a second login.
                    if (!Lock.isAuthLocked(context)) {
                        printer.d("inside loop checkTokensAndCallAPI")
                        val authorizeUrlWorker = GetAuthorizeUrlWorker(authConfig, context)
                        authorizeUrlWorker.start(isFromEnableBiometric)
                        Lock.acquireAuthLock(context)
                    } else {
                        printer.d("outside loop checkTokensAndCallAPI")
                        printer.w("Authentication in progress...")
                        val result1 = Result()
                        result1.code = ErrorCode.IDSDK_IN_PROGRESS_CODE
                        result1.message =
                            ErrorCode.AUTH_INPROGRESS_EXCEPTION

                        iSdkResult?.onResult(result1)
                    }
                } else {
                    //Access token exists, so lets do refresh token flow (an invalidated one is refreshed too)
                    val isExpired = checkAccessTokenIsExpired() || checkAccessToken
                    // checkAccessTokenIsExpired reads the expiry from storage again instead of
                    // using expireTime, so the reuse branch below is reached only when that stored
                    // value is still outside the four-minute margin.
                    if (isExpired) {
                        printer.d("Call refresh token api call.")
                        try {
                            printer.d("Lock.isAuthLocked(context) 4: " + Lock.isAuthLocked(context))
                            printer.d("!Lock.isAuthLocked(context) 4: " + !Lock.isAuthLocked(context))
                            // Here the lock is taken before any branch runs, so the biometric,
                            // fresh-login and refresh routes below all run under it.
                            if (!Lock.isAuthLocked(context)) {
                                printer.d("inside loop Call refresh token api")
                                Lock.acquireAuthLock(context)
                                // With biometrics on launch enabled and onboarded, the tokens are
                                // cleared but the subject is kept, and the authorization-details
                                // worker is started in its refresh mode instead of using the
                                // refresh token.
                                if (showBiometricForAuth) {
                                    if (appPref.isBiometricOnBoarded) {
                                        if (BiometricUtility.isBiometricSupported(context) && BiometricUtility.isBiometricEnrolled(
                                                context
                                            )
                                        ) {
                                            //do biometric auth
                                            printer.d("biometrics enabled and enrolled")
                                            clearLogoutData(context)
                                            GetAuthorizationDetailsWorker(
                                                context,
                                                true
                                            ).start()
                                        } else {
                                            // Biometrics cannot be used any more, so the
                                            // onboarding data and tokens are dropped and a fresh
                                            // login starts without the biometric flag.
                                            printer.d("biometrics not enabled or enrolled: 3")
                                            Utility.clearBiometricAndTokensData(context = context)
                                            GetAuthorizeUrlWorker(authConfig, context).start(false)
                                        }
                                    } else {
                                        // Plain refresh-token flow; RefreshTokenWorker receives
                                        // the config and the biometric-enable flag from start().
                                        RefreshTokenWorker(context).start(
                                            authConfig,
                                            isFromEnableBiometric
                                        )
                                    }
                                } else {
                                    RefreshTokenWorker(context).start(
                                        authConfig,
                                        isFromEnableBiometric
                                    )
                                }
                            } else {
                                printer.d("outside loop refresh token api")
                                printer.w("Authentication in progress...")
                                val result2 = Result()
                                result2.code = ErrorCode.IDSDK_IN_PROGRESS_CODE
                                result2.message =
                                    ErrorCode.AUTH_INPROGRESS_EXCEPTION
                                iSdkResult?.onResult(result2)
                            }
                        } catch (e: Exception) {
                            // The lock is released before the exception is wrapped and thrown
                            // again; when this runs inside start(), that call's own catch reports
                            // the failure.
                            printer.d("releaseAuthLock AuthenticationWorker 3")
                            releaseAuthLock()
                            printer.w("RefreshToken exception: $e")
                            throw RuntimeException(e)
                        }
                    } else {
                        //Access token is not expired yet, reuse
                        printer.d("releaseAuthLock AuthenticationWorker 4")
                        // The stored token is still usable, so it is handed out without a network
                        // call, and the lock is released because no worker will release it.
                        releaseAuthLock()
                        printer.i("Access token still valid, sharing stored one")
                        val token = AccessToken(
                            accessTokenString,
                            accessTokenType,
                            accessTokenSub,
                            acrValues,
                            Const.VALID_TOKEN
                        )
                        val result3 = Result()
                        result3.code = 200
                        result3.message = "Valid access token"
                        result3.accessToken = token
                        iSdkResult?.onResult(result3)
                    }
                }
            } else {
                // No network: the request ends here with a failure result and the lock released.
                printer.d("releaseAuthLock AuthenticationWorker 5")
                releaseAuthLock()
                val result4 = Result()
                result4.code = ErrorCode.FAILURE_CODE
                result4.message = Const.NO_INTERNET_CONNECTION

                iSdkResult?.onResult(result4)
                Smapi.logEvent(
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.NO_INTERNET_CONNECTION_AUTH,
                    SmapiConstants.AUTHENTICATE_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE
                )
                IDSDKEvents.sendEvent(
                    context,
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.NO_INTERNET_CONNECTION_AUTH,
                    SmapiConstants.AUTHENTICATE_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE
                )
            }
        }
    }

    /**
     * Removes the token, type, refresh token, expiry and refresh timestamp but keeps a subject, so
     * the biometric flow still knows the account after the tokens are gone.
     */
    private fun clearLogoutData(context: Context) {
        printer.d("clearLogoutData called ...")
        appPref.remove(
            Prefs.ACCESS_TOKEN, Prefs.ACCESS_TOKEN_TYPE,
            Prefs.REFRESH_TOKEN, Prefs.ACCESS_TOKEN_EXPIRE_TIME_MS, Prefs.REFRESH_TOKEN_GENERATED_AT
        )

        // The newer subject wins when it is set; otherwise the old stored subject is written back
        // under the same key.
        if (TextUtils.isEmpty(appPref.newSub)) {
            appPref[Prefs.ACCESS_TOKEN_SUB] = appPref.accessTokenSub!!
        } else {
            appPref[Prefs.ACCESS_TOKEN_SUB] = appPref.newSub!!
        }
        // Cookies are cleared on a separate thread, so this method returns before they are gone.
        val removeCookiesThread = RemoveCookiesThread(context)
        removeCookiesThread.start()
    }

    /**
     * Full reset used when biometrics fail or token details are missing: the biometric key and
     * tokens are cleared, biometrics are marked disabled and not onboarded, and the shared Const
     * biometric flags are reset before a fresh login.
     */
    private fun logoutAndLoginAgain() {
        printer.d("logoutAndLoginAgain: remove tokens and biometric data...")
        appPref.clearBiometricKeyAndTokens()
        appPref[Prefs.BIOMETRIC_DISABLED] = true
        appPref[Prefs.BIOMETRIC_ONBOARDED] = false
        appPref.setUseBiometrics(false)
        Const.fromBiometricsEnable = false
        Const.onBoardBiometrics = false
        printer.d("Ask customer to log in again")
        printer.d("Lock.isAuthLocked(context) 5: " + Lock.isAuthLocked(context))
        printer.d("!Lock.isAuthLocked(context) 5: " + !Lock.isAuthLocked(context))
        // Same single-login guard as the other login starts; if the lock is held, the tokens are
        // still cleared but the caller gets IDSDK_IN_PROGRESS_CODE.
        if (!Lock.isAuthLocked(context)) {
            printer.d("inside loop logoutAndLoginAgain")
            val authorizeUrlWorker = GetAuthorizeUrlWorker(authConfig, context)
            authorizeUrlWorker.start(false)
            Lock.acquireAuthLock(context)
        } else {
            printer.d("outside loop logoutAndLoginAgain")
            printer.w("Authentication in progress...")
            val result = Result()
            result.code = ErrorCode.IDSDK_IN_PROGRESS_CODE
            result.message = ErrorCode.AUTH_INPROGRESS_EXCEPTION

            iSdkResult?.onResult(result)
        }
    }

    /**
     * Treats a token as expired four minutes (240000 ms) before its stored expiry; with expiry
     * 1000000, now 700000 is not expired, while now 760000 or later is.
     */
    fun checkAccessTokenIsExpired(): Boolean {
        val expiry = appPref.accessTokenExpiry
        if (System.currentTimeMillis() >= expiry - (60 * 1000 * 4).toLong()) {
            printer.d("AccessToken expired")
            return true
        } else {
            printer.d("AccessToken not expired")
            return false
        }
    }

    /**
     * Releases the shared auth lock that login and refresh paths take, so the next authentication
     * request can proceed.
     */
    private fun releaseAuthLock() {
        printer.d("release auth lock: AuthenticateWorker")
        Lock.releaseAuthLock(context)
    }

    /**
     * Shows the biometric prompt that gates the stored token; it runs on the main thread through
     * the handler post in start(), and it can show itself again from its error callback.
     */
    private fun showBiometricAuthScreenOnLaunch() {
        printer.d("showing biometric screen on launch")
        try {
            val resources = context.resources
            // Prompt texts come from string resources when available, else from Const defaults.
            if (resources != null) {

                biometric = Biometric(
                    context,
                    resources.getString(R.string.biometric_popup_app_title),
                    resources.getString(R.string.biometric_popup_auth_title),
                    resources
                        .getString(R.string.biometric_popup_cancel_button)
                )
            } else {
                printer.e("Resources are null. setting default biometric text")
                biometric = Biometric(
                    context,
                    Const.MVA_APP_TITLE,
                    Const.MVA_BIOMETRIC_SUBTITLE,
                    Const.MVA_BIOMETRIC_NEGATIVE_BUTTON
                )
            }

            // Every error below clears the showing flag except the last, which sets it and shows
            // the prompt again.
            biometric!!.authenticate(
                context,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        printer.d("BiometricPrompt onAuthenticationError launch$errorCode : errString : $errString")
                        when (errorCode) {
                            // Lockout, system cancel or the cancel button all end the biometric
                            // session and fall back to a fresh login.
                            BiometricPrompt.ERROR_LOCKOUT,
                            BiometricPrompt.ERROR_CANCELED,
                            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                                Const.wasShowingBiometricPrompt = false

                                // user cancelled scanning, or has clicked cancel button, or after multiple failures
                                // lets take him/her to app login screen
                                cancelRequest()
                            }

                            BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> {
                                Const.wasShowingBiometricPrompt = false

                                // lets take him/her to app login screen
                                cancelRequest()
                            }

                            BiometricPrompt.ERROR_NO_BIOMETRICS,
                            BiometricPrompt.ERROR_USER_CANCELED,
                            BiometricPrompt.ERROR_HW_UNAVAILABLE,
                            BiometricPrompt.ERROR_NO_SPACE,
                            BiometricPrompt.ERROR_HW_NOT_PRESENT,
                            BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL,
                            BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED -> {
                                Const.wasShowingBiometricPrompt = false

                                // user cancelled or no biometrics enrolled, or the prompt cannot
                                // work now (no or unavailable hardware, no space, no device
                                // credential, security update required)
                                // lets take him/her to app login screen
                                cancelRequest()
                            }

                            else -> {
                                // any other error: the prompt was dismissed, show it again
                                printer.d("BiometricPrompt disappeared due to app in background or device lock : launch")
                                // Marks that a prompt was up when it went away, before it is shown
                                // again.
                                Const.wasShowingBiometricPrompt = true

                                showBiometricAuthScreenOnLaunch()
                            }
                        }
                    }

                    // One unrecognized attempt; the prompt stays up for another try, so nothing
                    // else changes here.
                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        Const.wasShowingBiometricPrompt = false
                        printer.d("BiometricPrompt onAuthenticationFailed : Biometric not recognized")
                    }

                    // A success still has to pass isValidResult; only then are the stored token
                    // fields read again and sent through checkTokensAndCallAPI with a new Result.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        printer.d("BiometricPrompt onAuthenticationSucceeded launch")
                        Const.wasShowingBiometricPrompt = false

                        // if biometric is validated
                        // taking the tokens from appPref and checking them
                        if (biometric!!.isValidResult(result)) {
                            printer.d("BiometricPrompt onAuthenticationSucceeded launch, ready to give token")
                            checkTokensAndCallAPI(
                                appPref.accessToken,
                                appPref.accessTokenExpiry,
                                appPref.accessTokenType,
                                appPref.accessTokenSub,
                                appPref.acrValues,
                                Result()
                            )
                        } else {
                            // An invalid result is handled like a failed biometric: the data is
                            // reset, a fresh login starts and the prompt is dismissed.
                            printer.d("BiometricPrompt onAuthenticationSucceeded result not valid launch")
                            cancelRequest()
                            biometric!!.cancel()
                        }
                    }
                })
        } catch (e: Exception) {
            // An invalidated key (e.g. after new biometrics were enrolled) forces a logout and a fresh login
            if (e.cause is KeyPermanentlyInvalidatedException) {
                printer.e("KeyPermanentlyInvalidatedException: ", e)
                Const.isforceLogout = true
                cancelRequest()
            } else {
                // Any other setup error also ends in a fresh login, but without setting the
                // forced-logout flag.
                printer.e("Error setting up Biometric prompt", e)
                cancelRequest()
            }
        }
    }

}
