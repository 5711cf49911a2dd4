/*
 * Acts as the public entry point of an Android identity SDK: it initializes the SDK,
 * authenticates, logs out or resets, requests token shared codes, handles authorization challenges
 * and turns biometric login on or off. Each call checks its preconditions in a fixed order, mostly
 * connectivity and the isLoginComplete flag from AppSharedPreference. It then either reports a
 * Result to the caller's ISdkResult at once or hands the work to a worker or an activity.
 * Callbacks for that later work are kept in the global Const.iSdkResult and Const.callBackMap,
 * which most calls replace, so a newer call usually drops an older call's callback. initializeSdk
 * and authenticate refuse overlapping calls through semaphores, and the constructor must receive a
 * non-null context, because the logger and preferences are set up only then.
 */
package com.ixvoza.idsdk

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.util.Log

import com.google.gson.Gson
import com.ixvoza.idsdk.id.accesstoken.AuthenticateWorker
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.authorize.ApproveAuthChallengeWorker
import com.ixvoza.idsdk.id.authorize.GetAuthorizationDetailsWorker
import com.ixvoza.idsdk.id.biometric.BiometricUtility
import com.ixvoza.idsdk.id.biometric.DeleteBiometricKeyWorker
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.exceptions.IdSdkInProgressException
import com.ixvoza.idsdk.id.logout.RemoveCookiesThread
import com.ixvoza.idsdk.id.logout.ResetSDKWorker
import com.ixvoza.idsdk.id.network.resbody.AuthorizationDetails
import com.ixvoza.idsdk.id.storage.AndroidKeyStore
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.tokenexc.TokenSharedCodeWorker
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.InitSemaphore
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.SDKEnvironment
import com.ixvoza.idsdk.id.utils.SdkNetworkInfo
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.id.utils.smapi.Smapi
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants
import com.ixvoza.idsdk.ui.SplashScreenActivity
import com.ixvoza.idsdk.ui.biometric.BiometricAuthScreenActivity
import com.ixvoza.idsdk.ui.biometric.OnBoardBiometricActivity
import com.ixvoza.idsdk.utils.AuthConfig
import com.ixvoza.idsdk.utils.EnvironmentType
import com.ixvoza.idsdk.utils.InitConfig
import com.ixvoza.idsdk.utils.Printer

import java.security.KeyStoreException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore

/**
 * Built with the host context, an environment and a result callback. The constructor callback
 * hears only about a null context; every later call takes its own ISdkResult. authenticate,
 * initializeSdk, enableBiometrics and disableBiometrics overwrite the stored context with their
 * own argument.
 */
class IDSdk(
    private var mContext: Context?,
    private var environmentType: EnvironmentType,
    enableLogs: Boolean,
    private val sdkResult: ISdkResult
)  {
    /**
     * Both stay null when the constructor gets a null context. The methods below dereference them
     * with !!, so they need a non-null construction context.
     */
    private var printer: Printer? = null
    private var appPref: AppSharedPreference? = null
    /**
     * One-permit semaphore obtained from InitSemaphore and acquired by initializeSdk. While its
     * permit is held, further init calls report IDSDK_IN_PROGRESS_CODE.
     */
    private val idsdkSemaphore = InitSemaphore.getInstance(1)


    /**
     * With a context, this wires up the logger and preferences, stores the log flag and the
     * environment, and sets up Smapi. Without one, it only logs and reports
     * FAILURE_CODE_CONTEXT_NULL to the constructor callback.
     */
    init {
        mContext?.let {
            printer = Printer.getInstance(it)
            appPref = AppSharedPreference.getInstance(mContext!!)
            appPref!!.setLogsEnabled(enableLogs)
            // setEnvironmentType writes through appPref, so it must come after the preference
            // lookup above.
            setEnvironmentType(environmentType)
            // Smapi receives the application context, which lives as long as the process, rather
            // than the caller's context.
            Smapi.setupSmapi(mContext!!.applicationContext)
            printer!!.d("IDSdk context : " + mContext)
            printer!!.d("IDSdk environmentType : $environmentType")
            printer!!.d("IDSdk enableLogs : $enableLogs")
        } ?: run {
            var errorMessage = ErrorCode.CONTEXT_NULL_ERROR_MSG
            Log.e("IDSDK", errorMessage)
            val result = Result()
            result.code = ErrorCode.FAILURE_CODE_CONTEXT_NULL
            result.message = errorMessage
            sdkResult.onResult(result)
        }

        // Runs on both paths, so the callback map exists even after a null-context construction.
        // Later calls mostly replace it again before registering their own callback.
        Const.callBackMap = ConcurrentHashMap()
    }


    /**
     * Starts authentication once the SDK is initialised; a forced call clears the current session and opens the web login.
     */
    @Synchronized
    @Throws(Exception::class)
    fun authenticate(authConfig: AuthConfig, context: Context, iSdkResult: ISdkResult?) {
        printer!!.d("authenticate called...")
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS")
        val currentDateandTime = sdf.format(Calendar.getInstance().time)
        printer!!.d("PERFORMANCE authenticate called: $currentDateandTime")
        printer!!.d("isForceAuthenticate: " + authConfig.isForceAuthenticate)
        // The caller's context replaces the stored one and the environment is re-applied, so the
        // checks and workers below use the latest context.
        mContext = context
        setEnvironmentType(environmentType)
        printer!!.d("authenticate called sdkVersion: 1.0.50", " env: ${appPref!!.environmentUrl}")


        val gson = Gson()
        printer!!.d("authConfig: " + gson.toJson(authConfig))
        // The config is saved before the semaphore check, so a call that is then refused as in
        // progress has still replaced the stored JSON.
        appPref!!.setAuthConfig(gson.toJson(authConfig))
        try {
            printer!!.d("Trying to acquire semaphore authenticate")
            // idAuthSemaphore lives in the companion object, so all IDSdk instances share it,
            // whereas @Synchronized locks only this instance. tryAcquire does not wait, so an
            // overlapping call fails at once with IDSDK_IN_PROGRESS_CODE.
            if (!idAuthSemaphore.tryAcquire()) {
                printer!!.w("Semaphore: Authentication in progress")
                throw IdSdkInProgressException()
            } else {
                printer!!.d("After semaphore if : ")
                // Const.iSdkResult is a single global slot, so the latest caller's callback wins.
                // The fresh map under AUTH_KEY drops any callback left by an earlier call. A null
                // iSdkResult makes the put throw, and the catch below then only logs it.
                Const.iSdkResult = iSdkResult
                Const.callBackMap = ConcurrentHashMap()
                if (Const.callBackMap != null) {
                    Const.callBackMap?.put(Const.AUTH_KEY, iSdkResult!!)
                } else {
                    printer!!.d("callBackMap is null")
                }
                // Only null is refused; an empty map passes this check. The return still runs the
                // finally block, so the permit is released.
                if (authConfig.cookieCategoriesMap == null) {
                    val errorMessage = "Illegal argument. CookieCategories cannot be empty"
                    printer!!.d("authenticate: $errorMessage")
                    val result = Result()
                    result.code = ErrorCode.FAILURE_CODE
                    result.message = errorMessage
                    iSdkResult?.onResult(result)
                    return
                }
                // isLoginComplete is the flag these calls treat as "initialized". When it is
                // false, nothing is started and only SDK_NOT_INIT_MSG is reported.
                if (appPref!!.isLoginComplete()) {
                    if (Utility.checkInternetConnection(mContext!!)) {
                        // Network speed is logged only on API 23 (M) and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            printer!!.i(
                                "PERFORMANCE Network speed authenticate clicked: " +
                                        SdkNetworkInfo.getNetworkSpeed(mContext!!) + " kbps"
                            )
                        }

                        // Cleared on every connected, initialized authenticate call, so a true
                        // value set elsewhere does not carry into this flow.
                        Const.isFromBiometricRefreshChannel = false


                        printer!!.d("authConfig.showBiometricOnApplaunch: ${authConfig.showBiometricOnApplaunch}")

                        printer!!.d("authConfig.isForceAuthenticate: ${authConfig.isForceAuthenticate}")
                        appPref!!.set(
                            Prefs.SHOW_BIO_ON_APP_LAUNCH,
                            authConfig.showBiometricOnApplaunch
                        )
                        // Forced path: clearLogoutData first removes the stored tokens and keeps
                        // the subject, IS_FORCE_AUTHENTICATE is set, and only then does the web
                        // login start. The normal path clears the flag and calls start(false).
                        if (authConfig.isForceAuthenticate) {
                            printer!!.i("called with forceAuthenticate, calling webview")
                            clearLogoutData(mContext!!)
                            appPref!!.set(Prefs.IS_FORCE_AUTHENTICATE, true)
                            AuthenticateWorker(authConfig, mContext!!)
                                .startWebViewLogin()
                        } else {
                            appPref!!.set(Prefs.IS_FORCE_AUTHENTICATE, false)
                            AuthenticateWorker(authConfig, mContext!!)
                                .start(false)
                        }
                    } else {
                        // Offline: the callback gets NO_INTERNET_CONNECTION, and the same event is
                        // sent to both Smapi and IDSDKEvents under AUTHENTICATE_CALL.
                        val result = Result()
                        result.code = ErrorCode.FAILURE_CODE
                        result.message = Const.NO_INTERNET_CONNECTION
                        printer!!.d("authenticate: ${Const.NO_INTERNET_CONNECTION}")
                        iSdkResult!!.onResult(result)
                        Smapi.logEvent(
                            SmapiConstants.ID_AUTH,
                            SmapiConstants.NO_INTERNET_CONNECTION_AUTH,
                            SmapiConstants.AUTHENTICATE_CALL,
                            SmapiConstants.PARAM_NOT_AVAILABLE
                        )
                        IDSDKEvents.sendEvent(
                            mContext!!,
                            SmapiConstants.ID_AUTH,
                            SmapiConstants.NO_INTERNET_CONNECTION_AUTH,
                            SmapiConstants.AUTHENTICATE_CALL,
                            SmapiConstants.PARAM_NOT_AVAILABLE
                        )
                    }
                } else {
                    printer!!.d("authenticate called: but, SDK is not initialized yet. Please do init first.")
                    val result = Result()
                    result.code = ErrorCode.FAILURE_CODE
                    result.message = SDK_NOT_INIT_MSG
                    iSdkResult?.onResult(result)
                }
            }
        } catch (e: Exception) {
            idAuthSemaphore.release()
            // In-progress calls get IDSDK_IN_PROGRESS_CODE with AUTH_INPROGRESS_EXCEPTION. Any
            // other exception, such as the one from a null iSdkResult at the put above, is only
            // logged and reaches no callback.
            if (e is IdSdkInProgressException) {
                printer!!.w("IdSdkInProgressException callback in authenticate: $e")
                val result = Result()
                result.code = ErrorCode.IDSDK_IN_PROGRESS_CODE
                result.message = ErrorCode.AUTH_INPROGRESS_EXCEPTION
                iSdkResult?.onResult(result)
            } else
                printer!!.w("Exception: $e")
        } finally {
            printer!!.w("release semaphore in authenticate finally")
            printer!!.d("Before release semaphore in finally: ${idAuthSemaphore.availablePermits()}")
            // Releases only when no permit is free, so a permit already returned by the catch
            // block is not returned again and the count stays at one. The success path also
            // returns the permit here, so it covers only the time spent inside this method.
            if (idAuthSemaphore.availablePermits() < 1) idAuthSemaphore.release()
            printer!!.d("After release semaphore in finally: ${idAuthSemaphore.availablePermits()}")
        }
    }

    /**
     * When online and initialized, logs out with full data clearing through ResetSDKWorker. The
     * outcome arrives through sdkResult, and the returned string is always empty.
     */
    fun resetSdk(context: Context, sdkResult: ISdkResult): String {
        printer!!.d("resetSdk called...")
        Const.iSdkResult = sdkResult
        val result = Result()
        // Unlike most calls, this adds LOGOUT_KEY to the existing map instead of replacing it, so
        // a pending AUTH_KEY callback stays registered. If the map is null, nothing is put.
        Const.callBackMap?.put(Const.LOGOUT_KEY, sdkResult)
        // Connectivity is checked first, then the initialized flag. The check and the analytics
        // use the stored mContext, while the worker receives the context argument.
        if(Utility.checkInternetConnection(mContext!!)){
            if (appPref!!.isLoginComplete()) {
                // The worker's result is forwarded to sdkResult unchanged.
                ResetSDKWorker(
                    context
                ).performLogoutWithClearData { result ->
                    sdkResult.onResult(result)
                }
            } else {
                printer!!.d("resetSdk called: but, SDK is not initialized yet. Please do init first.")
                result.code = ErrorCode.FAILURE_CODE
                result.message = SDK_NOT_INIT_MSG
                sdkResult.onResult(result)
            }
        } else {
            printer!!.d("resetSdk: " + Const.NO_INTERNET_CONNECTION)
            result.code = ErrorCode.FAILURE_CODE
            result.message = Const.NO_INTERNET_CONNECTION
            sdkResult.onResult(result)
            // The offline case is logged under ID_INIT, with ID_RESET_SDK as the call name.
            Smapi.logEvent(
                SmapiConstants.ID_INIT,
                SmapiConstants.NO_INTERNET_CONNECTION,
                SmapiConstants.ID_RESET_SDK,
                SmapiConstants.PARAM_NOT_AVAILABLE
            )
            IDSDKEvents.sendEvent(
                mContext!!,
                SmapiConstants.ID_INIT,
                SmapiConstants.NO_INTERNET_CONNECTION,
                SmapiConstants.ID_RESET_SDK,
                SmapiConstants.PARAM_NOT_AVAILABLE
            )
        }
        return ""
    }


    /**
     * Runs first-time setup. It validates the market, reports success at once when already
     * initialized, and otherwise opens SplashScreenActivity from initConfig.context when online.
     * The permit is released on each early exit and on a caught exception, but it stays held once
     * the splash screen is started.
     */
    @Synchronized
    @Throws(Exception::class)
    fun initializeSdk(initConfig: InitConfig, context: Context, iSdkResult: ISdkResult?) {
        printer!!.d("initializeSdk called...... sdkVersion: 1.0.50")
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS")
        val currentDateandTime = sdf.format(Calendar.getInstance().time)
        printer!!.d("PERFORMANCE initializeSdk called : $currentDateandTime")
        mContext = context
        try {
            printer!!.d("Trying to acquire semaphore init")
            printer!!.d("alex before tryAcquire: ${idsdkSemaphore.availablePermits()}")
            // tryAcquire does not block. An overlapping call throws IdSdkInProgressException,
            // which the catch turns into INIT_INPROGRESS_EXCEPTION without releasing, because this
            // call holds no permit.
            if (!idsdkSemaphore.tryAcquire()) {
                printer!!.d("Semaphore: Operation already in progress init")
                throw IdSdkInProgressException()
            } else {
                printer!!.d("After semaphore if : ")
                printer!!.d("alex after tryAcquire: ${idsdkSemaphore.availablePermits()}")
                Const.isInitWithSharedCode = false
                Const.iSdkResult = iSdkResult
                // Same registration as in authenticate, but under INIT_KEY. A null iSdkResult
                // makes the put throw; the catch then releases the permit and logs.
                Const.callBackMap = ConcurrentHashMap()
                if (Const.callBackMap != null) {
                    Const.callBackMap?.put(Const.INIT_KEY, iSdkResult!!)
                } else {
                    printer!!.d("callBackMap is null")
                }
                printer!!.d("initializeSdk environmentType: $environmentType")

                setEnvironmentType(environmentType)

                Const.IS_BACK_PRESS = false
                val market = initConfig.market
                // TextUtils.isEmpty treats null and "" alike. The permit is released before the
                // failure is reported.
                if (TextUtils.isEmpty(market)) {
                    printer!!.d("initializeSdk market passed is empty")
                    printer!!.w("Market cannot be empty/null")
                    idsdkSemaphore.release()
                    val result = Result()
                    result.code = ErrorCode.FAILURE_CODE
                    result.message = MARKET_CANNOT_BE_EMPTY
                    iSdkResult?.onResult(result)
                } else {
                    printer!!.d("Market passed: $market")
                    // Stored upper-cased with Locale.ROOT, so "gb" and "Gb" are both saved as
                    // "GB".
                    appPref?.setMarket(market?.uppercase(Locale.ROOT))
                    printer!!.d("Market after uppercase: ${appPref?.market}")

                    // A null initConfig.context (no current activity) fails like a null context
                    // below, once init is not already complete.
                    val mActivity = initConfig.context
                    // An already-initialized SDK counts as success: code 200 with
                    // SDK_ALREADY_INITIALIZED, and the permit is released after the callback has
                    // run.
                    if (appPref!!.isLoginComplete()) {
                        printer!!.d(Const.SDK_ALREADY_INITIALIZED)
                        val result = Result()
                        result.code = 200
                        result.message = Const.SDK_ALREADY_INITIALIZED
                        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS")
                        val currentDateandTime = sdf.format(Calendar.getInstance().time)
                        printer!!.d("PERFORMANCE initializeSdk already initialized : $currentDateandTime")
                        iSdkResult?.onResult(result)
                        idsdkSemaphore.release()
                    } else {
                        if (mContext != null && mActivity != null) {
                            if (Utility.checkInternetConnection(mContext!!)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    printer!!.i(
                                        "PERFORMANCE Network speed initializeSdk clicked: " +
                                                SdkNetworkInfo.getNetworkSpeed(mContext!!) + " kbps"
                                    )
                                }
                                // Init continues in SplashScreenActivity. No callback is made from
                                // here, and the permit is not released on this path.
                                mActivity.startActivity(
                                    Intent(
                                        mActivity,
                                        SplashScreenActivity::class.java
                                    )
                                )
                            } else {
                                printer!!.d("initializeSdk: ${Const.NO_INTERNET_CONNECTION}")
                                idsdkSemaphore.release()
                                val result = Result()
                                result.code = ErrorCode.FAILURE_CODE
                                result.message = Const.NO_INTERNET_CONNECTION
                                iSdkResult!!.onResult(result)
                                Smapi.logEvent(
                                    SmapiConstants.ID_INIT,
                                    SmapiConstants.NO_INTERNET_CONNECTION,
                                    SmapiConstants.SETUP_WORKER_CALL,
                                    SmapiConstants.PARAM_NOT_AVAILABLE
                                )
                                IDSDKEvents.sendEvent(
                                    mContext!!,
                                    SmapiConstants.ID_INIT,
                                    SmapiConstants.NO_INTERNET_CONNECTION,
                                    SmapiConstants.SETUP_WORKER_CALL,
                                    SmapiConstants.PARAM_NOT_AVAILABLE
                                )
                            }
                        } else {
                            printer!!.d("initializeSdk: Context is null")
                            idsdkSemaphore.release()
                            val result = Result()
                            result.code = ErrorCode.FAILURE_CODE
                            result.message = "initializeSdk: Context is null"
                            iSdkResult!!.onResult(result)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A permit is released only for failures that happen after it was acquired; an
            // in-progress exception means another call still holds it.
            if (e !is IdSdkInProgressException) idsdkSemaphore.release()
            printer!!.d("after release2: ${idsdkSemaphore.availablePermits()}")
            if (e is IdSdkInProgressException) {
                printer!!.w("IdSdkInProgressException callback in init: $e")
                val result = Result()
                result.code = ErrorCode.IDSDK_IN_PROGRESS_CODE
                result.message = ErrorCode.INIT_INPROGRESS_EXCEPTION
                iSdkResult?.onResult(result)
            } else
                printer!!.w("Exception: $e")
        }
    }

    /**
     * Keeps the field and the stored preference in step. The enum name is saved lower-cased with
     * the default locale (a constant named ABC becomes "abc"), and then SDKEnvironment prints the
     * settings for the current mContext.
     */
    private fun setEnvironmentType(environmentType: EnvironmentType) {
        this.environmentType = environmentType
        appPref!!.setEnvironment(
            environmentType.name.lowercase(Locale.getDefault()),
        )
        SDKEnvironment(environmentType, mContext).printEnv()
    }

    /**
     * True only when the device supports biometrics, has one enrolled, and the stored onboarded
     * flag is set. && short-circuits, so the preference is read only after both device checks
     * pass.
     */
    fun biometricStatus(): Boolean {
        if (BiometricUtility.isBiometricSupported(mContext) && BiometricUtility.isBiometricEnrolled(
                mContext
            ) && appPref!!.isBiometricOnBoarded
        ) {
            printer!!.d("biometricStatus called....biometricStatus()) : true")
            return true
        }
        printer!!.d("biometricStatus called....biometricStatus()) : false")
        return false
    }

    private fun getEnvironmentType(): EnvironmentType {
        return environmentType
    }

    /**
     * Returns the same isLoginComplete flag that the other calls use as their initialized check.
     */
    fun initStatus(): Boolean {
        printer!!.d("initStatus called...preferences.isLoginComplete() : " + appPref!!.isLoginComplete())
        return appPref!!.isLoginComplete()
    }

    /**
     * Only Smapi's status flag changes here; the IDSDKEvents.sendEvent calls in this class do not
     * check it.
     */
    fun enableEventTracking() {
        printer!!.d("enableEventTracking called ...")
        Smapi.setSmapiStatus(true)
    }

    fun disableEventTracking() {
        printer!!.d("disableEventTracking called ...")
        Smapi.setSmapiStatus(false)
    }

    /**
     * Before init, the not-initialized message itself is returned in place of an id, so callers
     * must tell the two apart by content.
     */
    fun getSdkId(): String {
        printer!!.d("getSdkId called...")
        if (appPref!!.isLoginComplete()) {
            return appPref!!.sdkId
        } else
            return SDK_NOT_INIT_MSG
    }

    /**
     * Returns the literal version string that also appears in the log lines of the other calls.
     */
    fun getSdkVersion(): String {
        printer!!.d("getSdkVersion called...")
        return "1.0.50"
    }

    /**
     * Hands a token exchange for targetClientId to TokenSharedCodeWorker. The checks run in this
     * order: empty target, connectivity, initialized. Each failure goes to iSdkResult with
     * FAILURE_CODE.
     */
    fun getTokenSharedCode(
        context: Context?,
        targetClientId: String,
        exchangeType: String,
        iSdkResult: ISdkResult?
    ) {
        printer!!.d("getTokenSharedCode called... sdkVersion: 1.0.50")
        printer!!.d("targetClientId: $targetClientId")
        printer!!.d("exchangeType: $exchangeType")
        Const.iSdkResult = iSdkResult
        val result = Result()
        // The map is replaced and the callback put under AUTH_KEY, the same key authenticate uses.
        // A null iSdkResult makes this put throw, and nothing here catches it.
        Const.callBackMap = ConcurrentHashMap()
        if (Const.callBackMap != null) {
            Const.callBackMap?.put(Const.AUTH_KEY, iSdkResult!!)
        } else {
            printer!!.d("callBackMap is null")
        }
        if (TextUtils.isEmpty(targetClientId)) {
            printer!!.d("targetClientId passed is empty")
            result.code = ErrorCode.FAILURE_CODE
            result.message = "targetClientId can't be empty"
            iSdkResult?.onResult(result)
        } else {
            // context is dereferenced with !! only after the target check, so a null context is
            // tolerated only when targetClientId is empty.
            if (Utility.checkInternetConnection(context!!)) {
                if (appPref!!.isLoginComplete()) {
                    // exchangeType is passed through unchecked, and no result is reported from
                    // here on this path.
                    TokenSharedCodeWorker(context).start(targetClientId, exchangeType)
                } else {
                    printer!!.d("getTokenSharedCode called: but, SDK is not initialized yet. Please do init first.")
                    result.code = ErrorCode.FAILURE_CODE
                    result.message = SDK_NOT_INIT_MSG
                    iSdkResult?.onResult(result)
                }
            } else {
                printer!!.d("getTokenSharedCode: ${Const.NO_INTERNET_CONNECTION}")
                result.code = ErrorCode.FAILURE_CODE
                result.message = Const.NO_INTERNET_CONNECTION
                iSdkResult?.onResult(result)
            }
        }
    }

    /**
     * Fetches authorization details through GetAuthorizationDetailsWorker. It requires
     * connectivity, the initialized flag and a stored access token, checked in that order.
     */
    fun getAuthorizationDetails(
        context: Context?,
        state: String?,
        nonce: String?,
        redirectUri: String?,
        sdkResult: ISdkResult
    ) {
        printer!!.d("getAuthorizationDetails called ...")
        Const.iSdkResult = sdkResult
        val result = Result()
        Const.callBackMap = ConcurrentHashMap()
        if (Const.callBackMap != null) {
            Const.callBackMap?.put(Const.AUTH_KEY, sdkResult)
        } else {
            printer!!.d("callBackMap is null")
        }
        // context must be non-null, because it is dereferenced with !! before any other check.
        if (Utility.checkInternetConnection(context!!)) {
            if (appPref!!.isLoginComplete()) {
                // An empty stored access token is reported as AUTHENTICATION_NOT_DONE instead of
                // starting the worker.
                if (!TextUtils.isEmpty(appPref!!.accessToken)) {
                    GetAuthorizationDetailsWorker(
                        context,
                        false
                    ).start()
                } else {
                    printer!!.d("getAuthorizationDetails: $AUTHENTICATION_NOT_DONE")
                    result.code = ErrorCode.FAILURE_CODE
                    result.message = AUTHENTICATION_NOT_DONE
                    sdkResult.onResult(result)
                }
            } else {
                printer!!.d("getAuthorizationDetails called: but, SDK is not initialized yet. Please do init first.")
                result.code = ErrorCode.FAILURE_CODE
                result.message = SDK_NOT_INIT_MSG
                sdkResult.onResult(result)
            }
        } else {
            printer!!.d("getAuthorizationDetails: ${Const.NO_INTERNET_CONNECTION}")
            result.code = ErrorCode.FAILURE_CODE
            result.message = Const.NO_INTERNET_CONNECTION
            sdkResult.onResult(result)
        }
    }

    /**
     * Approves a pending authorization challenge after the same three checks as
     * getAuthorizationDetails. With biometrics turned on it goes through
     * BiometricAuthScreenActivity; otherwise it goes straight to ApproveAuthChallengeWorker, with
     * no result reported from here.
     */
    fun approveAuthorizationChallenge(context: Context, sdkResult: ISdkResult) {
        printer!!.d("approveAuthorizationChallenge called ...")
        Const.iSdkResult = sdkResult
        val result = Result()
        Const.callBackMap = ConcurrentHashMap()
        if (Const.callBackMap != null) {
            Const.callBackMap?.put(Const.AUTH_KEY, sdkResult)
        } else {
            printer!!.d("callBackMap is null")
        }
        if (Utility.checkInternetConnection(context)) {
            if (appPref!!.isLoginComplete()) {
                if (!TextUtils.isEmpty(appPref!!.accessToken)) {
                    if (appPref!!.useBiometrics()) {
                        printer!!.d("Show Biometric")
                        val intent = Intent(
                            context,
                            BiometricAuthScreenActivity::class.java
                        )
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an
                        // Activity, such as an application context.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // The screen is told this is the deep-link flow and is given an empty
                        // AuthorizationDetails, because this method fetches no details.
                        intent.putExtra(Const.AUTH_TYPE, Const.AUTH_WITH_DEEPLINK)
                        intent.putExtra("authorizationDetails", AuthorizationDetails())
                        context.startActivity(intent)
                    } else {
                        ApproveAuthChallengeWorker(context).start()
                    }
                } else {
                    printer!!.d("approveAuthorizationChallenge: $AUTHENTICATION_NOT_DONE")
                    result.code = ErrorCode.FAILURE_CODE
                    result.message = AUTHENTICATION_NOT_DONE
                    sdkResult.onResult(result)
                }
            } else {
                printer!!.d("approveAuthorizationChallenge called: but, SDK is not initialized yet. Please do init first.")
                result.code = ErrorCode.FAILURE_CODE
                result.message = SDK_NOT_INIT_MSG
                sdkResult.onResult(result)
            }
        } else {
            printer!!.d("approveAuthorizationChallenge: ${Const.NO_INTERNET_CONNECTION}")
            result.code = ErrorCode.FAILURE_CODE
            result.message = Const.NO_INTERNET_CONNECTION
            sdkResult.onResult(result)
        }
    }

    /**
     * Turns on biometric login for an initialized SDK on a device that supports biometrics and has
     * one enrolled. An unsupported or unenrolled device fails, and useBiometrics is then stored as
     * false. There is no connectivity check here.
     */
    fun enableBiometrics(authConfig: AuthConfig, context: Context, iSdkResult: ISdkResult?) {
        printer!!.d("enableBiometrics called... sdkVersion: 1.0.50")
        val gson = Gson()
        printer!!.d("enableBiometrics authConfig:: " + gson.toJson(authConfig))

        mContext = context
        Const.iSdkResult = iSdkResult
        Const.callBackMap = ConcurrentHashMap()
        if (Const.callBackMap != null) {
            Const.callBackMap?.put(Const.AUTH_KEY, iSdkResult!!)
        } else {
            printer!!.d("callBackMap is null")
        }
        if (appPref!!.isLoginComplete()) {
            if (BiometricUtility.isBiometricSupported(mContext)) {
                printer!!.d("isBiometricSupported : true")
                if (BiometricUtility.isBiometricEnrolled(mContext)) {
                    printer!!.d("isBiometricEnrolled : true")
                    // oldSub is only logged; the branch depends on newSub alone.
                    val oldSub = appPref!!.accessTokenSub
                    val newSub = appPref!!.newSub
                    printer!!.i("oldSub: $oldSub")
                    printer!!.i("newSub: $newSub")
                    // An empty newSub leads to the onboarding check. A non-empty one has the
                    // biometric key deleted through the sub-mismatch path, on API 23 (M) and
                    // above; below that, nothing is done.
                    if (TextUtils.isEmpty(newSub)) {
                        checkAndCallBiometricOnboard(authConfig, iSdkResult)
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            disableBiometricsDueSubMismatch(iSdkResult)
                        }
                    }
                } else {
                    printer!!.d("isBiometricEnrolled : false")
                    fail(iSdkResult, ErrorCode.BIOMETRICS_NOT_ENROLLED_MSG)
                    appPref!!.setUseBiometrics(false)
                }
            } else {
                printer!!.d("isBiometricSupported : false")
                fail(iSdkResult, ErrorCode.BIOMETRICS_NOT_SUPPORTED_MSG)
                appPref!!.setUseBiometrics(false)
            }
        } else {
            printer!!.d("enableBiometrics called: but, SDK is not initialized yet. Please do init first.")
            fail(iSdkResult, SDK_NOT_INIT_MSG)
        }
    }

    /**
     * Re-registers the callback under AUTH_KEY in the existing map, without replacing it, and
     * starts DeleteBiometricKeyWorker's sub-mismatch delete. mContext must already be set, which
     * enableBiometrics does before calling here.
     */
    private fun disableBiometricsDueSubMismatch(iSdkResult: ISdkResult?) {
        printer!!.d("disableBiometricsDueSubMismatch called ...")
        Const.iSdkResult = iSdkResult
        if (Const.callBackMap != null) {
            Const.callBackMap?.put(Const.AUTH_KEY, iSdkResult!!)
        } else {
            printer!!.d("callBackMap is null")
        }
        printer!!.d("disableBiometricsDueSubMismatch")
        DeleteBiometricKeyWorker(mContext!!).startSubMismatchDelete()
    }

    /**
     * Already onboarded reports 200 with BIOMETRICS_ALREADY_ENABLED. Otherwise, with no access
     * token stored, AuthenticateWorker runs first; with a token stored, OnBoardBiometricActivity
     * opens in a new task.
     */
    private fun checkAndCallBiometricOnboard(authConfig: AuthConfig, result: ISdkResult?) {
        printer!!.d("checkAndCallBiometricOnboard called ...")
        if (appPref!!.isBiometricOnBoarded) {
            printer!!.d(Const.BIOMETRICS_ALREADY_ENABLED)
            success(result, Const.BIOMETRICS_ALREADY_ENABLED)
        } else {
            printer!!.d("authConfig acr: " + authConfig.acr)
            // biometricKeyChallenge must be non-null, because it is dereferenced with !!. An empty
            // value gives the FAILURE_CODE_SILVER_LOA result below.
            if (appPref!!.biometricKeyChallenge!!.isNotEmpty()) {
                if (TextUtils.isEmpty(appPref!!.accessToken)) {
                    // Unlike authenticate, start is called with true and without the semaphore or
                    // the internet check.
                    AuthenticateWorker(authConfig, mContext!!)
                        .start(true)
                } else {
                    val intent =
                        Intent(mContext, OnBoardBiometricActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    mContext!!.startActivity(intent)
                }
            } else {
                val result1 = Result()
                result1.code = ErrorCode.FAILURE_CODE_SILVER_LOA
                result1.message = ErrorCode.SILVER_LOA_BIOMETRIC_ERROR
                result?.onResult(result1)
            }
        }
    }

    /**
     * Reports code 200 with msg. Like fail, it does nothing when the callback is null.
     */
    private fun success(result: ISdkResult?, msg: String) {
        val result1 = Result()
        result1.code = 200
        result1.message = msg
        result?.onResult(result1)
    }

    /**
     * Uses the same initialized and device checks as enableBiometrics. An already-disabled state
     * reports success, and a missing encrypted biometric string fails. Otherwise
     * DeleteBiometricKeyWorker removes the key, with no result reported from here.
     */
    fun disableBiometrics(context: Context, iSdkResult: ISdkResult?) {
        printer!!.d("disableBiometrics called sdkVersion: 1.0.50")

        Const.iSdkResult = iSdkResult
        mContext = context
        Const.callBackMap = ConcurrentHashMap()
        if (Const.callBackMap != null) {
            Const.callBackMap?.put(Const.AUTH_KEY, iSdkResult!!)
        } else {
            printer!!.d("callBackMap is null")
        }
        if (appPref!!.isLoginComplete()) {
            if (BiometricUtility.isBiometricSupported(mContext)) {
                printer!!
                    .d("isBiometricSupported : true")
                if (BiometricUtility.isBiometricEnrolled(mContext)) {
                    printer!!.d("isBiometricEnrolled : true")
                    if (appPref!!.isBiometricDisabled) {
                        printer!!.d(Const.BIOMETRICS_ALREADY_DISABLED)
                        success(iSdkResult, Const.BIOMETRICS_ALREADY_DISABLED)
                    } else {
                        // The encrypted biometric string must be present for the key deletion to
                        // be started; without it, MISSING_BIOMETRIC_ENC_KEY is reported.
                        if (TextUtils.isEmpty(appPref!!.encryptedBiometricString)) {
                            fail(iSdkResult, ErrorCode.MISSING_BIOMETRIC_ENC_KEY)
                        } else {
                            DeleteBiometricKeyWorker(mContext!!).start()
                        }
                    }
                } else {
                    printer!!.d("isBiometricEnrolled : false")
                    fail(iSdkResult, ErrorCode.BIOMETRICS_NOT_ENROLLED_MSG)
                    appPref!!.setUseBiometrics(false)
                }
            } else {
                printer!!.d("isBiometricSupported : false")
                fail(iSdkResult, ErrorCode.BIOMETRICS_NOT_SUPPORTED_MSG)
                appPref!!.setUseBiometrics(false)
            }
        } else {
            printer!!.d(
                "disableBiometrics called: but, SDK is not initialized yet. Please do init first."
            )
            fail(iSdkResult, SDK_NOT_INIT_MSG)
        }
    }


    /**
     * Shared failure reporter: sends FAILURE_CODE plus msg, and does nothing when the callback is
     * null.
     */
    private fun fail(result: ISdkResult?, msg: String) {
        val result1 = Result()
        result1.code = ErrorCode.FAILURE_CODE
        result1.message = msg
        result?.onResult(result1)
    }

    private fun failCancelInit(result: ISdkResult?, msg: String) {
        val result1 = Result()
        result1.code = ErrorCode.INIT_CANCEL_ERROR_CODE
        result1.message = ErrorCode.INIT_CANCELLED_MSG
        result?.onResult(result1)
    }

    /**
     * Local logout. After the internet and initialized checks, clearLogoutData removes the tokens,
     * and success with code 200 is reported as soon as it returns.
     */
    fun logoutSdk(context: Context, sdkResult: ISdkResult) {
        printer!!.d("logoutSdk called ...... sdkVersion: 1.0.50")
        Const.iSdkResult = sdkResult
        val result = Result()
        Const.callBackMap = ConcurrentHashMap()
        if (Const.callBackMap != null) {
            Const.callBackMap?.put(Const.AUTH_KEY, sdkResult)
        } else {
            printer!!.d("callBackMap is null")
        }
        if (Utility.checkInternetConnection(context)) {
            if (appPref!!.isLoginComplete()) {
                printer!!.i("clear Logout data")
                clearLogoutData(context)
                result.code = 200
                result.message = "Logout success"
                sdkResult.onResult(result)
            } else {
                printer!!.d("logoutSdk called: but, SDK is not initialized yet. Please do init first.")
                result.code = ErrorCode.FAILURE_CODE
                result.message = SDK_NOT_INIT_MSG
                sdkResult.onResult(result)
            }
        } else {
            printer!!.d("logoutSdk: ${Const.NO_INTERNET_CONNECTION}")
            result.code = ErrorCode.FAILURE_CODE
            result.message = Const.NO_INTERNET_CONNECTION
            sdkResult.onResult(result)
        }
    }

    /**
     * Records the logout with the SDK id on both analytics channels, then removes the five token
     * entries while keeping the subject. Called by logoutSdk and by forced authenticate.
     */
    private fun clearLogoutData(context: Context) {
        printer!!.d("clearLogoutData called ...")
        Smapi.logEvent(
            SmapiConstants.ID_LOGOUT,
            SmapiConstants.ID_LOGOUT_SUCCESS,
            "Logout",
            SmapiConstants.PARAM_NOT_AVAILABLE,
            SmapiConstants.SDK_ID,
            appPref!!.getSDKId()
        )
        IDSDKEvents.sendEvent(
            context,
            SmapiConstants.ID_LOGOUT,
            SmapiConstants.ID_LOGOUT_SUCCESS,
            "Logout",
            SmapiConstants.PARAM_NOT_AVAILABLE,
            SmapiConstants.SDK_ID,
            appPref!!.getSDKId()
        )
        appPref!!.remove(
            Prefs.ACCESS_TOKEN,
            Prefs.ACCESS_TOKEN_TYPE,
            Prefs.REFRESH_TOKEN,
            Prefs.ACCESS_TOKEN_EXPIRE_TIME_MS,
            Prefs.REFRESH_TOKEN_GENERATED_AT
        )
        // ACCESS_TOKEN_SUB becomes newSub when one is stored, otherwise the current
        // accessTokenSub, which must then be non-null. For example, an empty newSub with
        // accessTokenSub "s1" keeps "s1", and newSub "s2" replaces it with "s2".
        if (TextUtils.isEmpty(appPref!!.newSub)) {
            appPref!!.set(Prefs.ACCESS_TOKEN_SUB, appPref!!.accessTokenSub!!)
        } else {
            appPref!!.set(Prefs.ACCESS_TOKEN_SUB, appPref!!.newSub!!)
        }

        // Cookie removal is started last, after the preferences have been updated.
        RemoveCookiesThread(context).start()
    }

    /**
     * Wipes all preferences, passing from along, then deletes all keystore keys. A
     * KeyStoreException is logged and swallowed, so the preferences stay cleared even when key
     * deletion fails; other exceptions propagate.
     */
    fun clearData(from: String) {
        printer!!.d("clearData called...")
        printer!!.d("Clear preferences data: $from")
        appPref!!.clearAllPreferences(from)
        try {
            AndroidKeyStore.deleteAllKeystoreKeys()
        } catch (e: KeyStoreException) {
            printer!!.e("Exception KeyStoreException ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * Message constants placed in Result.message by the calls above.
     */
    companion object {
        private const val AUTHENTICATION_NOT_DONE =
            "Authentication not done. Please do authenticate first."
        private const val SDK_NOT_INIT_MSG =
            "SDK is not initialized yet. Please do init first."
        private const val MARKET_CANNOT_BE_EMPTY = "Market cannot be empty/null"

        /**
         * Public and mutable, shared by every instance; authenticate acquires it and releases it
         * before returning.
         */
        var idAuthSemaphore: Semaphore = Semaphore(1)
    }

}
