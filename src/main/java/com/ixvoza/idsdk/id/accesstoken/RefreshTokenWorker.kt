/*
 * Exchanges the stored refresh token for a new access token and reports the outcome through the
 * SDK result callback. start first takes a one-permit semaphore without waiting, reads the SDK id
 * and refresh token from preferences, and logs the token's last six characters. fetchRefreshToken
 * then enqueues the request through Retrofit. A 200 response with a body goes to processResponse,
 * which decrypts, saves and reports the token. An empty body, a transport failure or another 2xx
 * code falls to loginAgain, which starts a biometric or web login worker. The auth lock is
 * released on several of these paths, and Smapi, IDSDKEvents, Tealium and EventBus receive events
 * along the way.
 */
package com.ixvoza.idsdk.id.accesstoken

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.authorize.GetAuthorizationDetailsWorker
import com.ixvoza.idsdk.id.authorize.GetAuthorizeUrlWorker
import com.ixvoza.idsdk.id.biometric.BiometricUtility
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Loa
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.eventbus.RefreshTokenEvent
import com.ixvoza.idsdk.id.exceptions.IdSdkInProgressException
import com.ixvoza.idsdk.id.network.IApiService
import com.ixvoza.idsdk.id.network.RetrofitAppClient
import com.ixvoza.idsdk.id.network.reqbody.DataRequestBody
import com.ixvoza.idsdk.id.network.resbody.AccessTokenResponse
import com.ixvoza.idsdk.id.network.resbody.JwtHelper
import com.ixvoza.idsdk.id.network.resbody.JwtResponse
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.storage.ServerKeys
import com.ixvoza.idsdk.id.tealium.TealiumConst
import com.ixvoza.idsdk.id.tealium.TealiumTracker
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.Lock
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.id.utils.smapi.Smapi
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.ACCESS_TOKEN_GENERATED_VIA_REFRESH
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.FETCHING_REFRESH_TOKEN
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.ID_AUTH
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.PARAM_NOT_AVAILABLE
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.REFRESH_TOKEN_CREATED_AT
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.REFRESH_TOKEN_FAILED_EXCEPTION
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.REFRESH_TOKEN_USED
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.REFRESH_TOKEN_WORKER
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SDK_ID
import com.ixvoza.idsdk.utils.AuthConfig
import com.ixvoza.idsdk.utils.Printer
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Semaphore

/**
 * Each instance owns its own semaphore, so the in-progress check only holds between start calls on
 * the same instance.
 */
class RefreshTokenWorker(private val context: Context){

    private val apiService: IApiService

    /**
     * The value is nullable, but each method dereferences it with !! at its first use and relies
     * on the smart cast after that, so a null instance throws there.
     */
    private val appPref: AppSharedPreference? = AppSharedPreference.getInstance(context)
    /**
     * start sets this before fetchRefreshToken runs, and the request and every analytics call read
     * it from here.
     */
    private var sdkId: String? = null
    private val gson = Gson()
    private val refreshTokenFailed = "refreshTokenFailed"

    private val serverKeys: ServerKeys = ServerKeys(context)
    private val printer: Printer = Printer.getInstance(context)
    /**
     * The callback is read from Const once, at construction, so a callback assigned to Const
     * afterwards is not seen by this instance.
     */
    private val iSdkResult: ISdkResult? = Const.iSdkResult
    /**
     * There is one permit and start uses tryAcquire, so a second caller gets an exception at once
     * instead of blocking.
     */
    private val idsdkSemaphore = Semaphore(1)

    init {
        // A null client from RetrofitAppClient makes construction throw NullPointerException
        // through the !!.
        apiService = RetrofitAppClient.getClient(context)!!.create(
            IApiService::class.java
        )
    }

    @Synchronized
    private fun fetchRefreshToken(authConfig: AuthConfig, isFromEnableBiometric: Boolean) {

        // The LOGIN_STARTED status here makes the Tealium event name visitor_login_started.
        sendRefreshTokenTealiumEvent(TealiumConst.REFRESH_TOKEN_LOGIN_STARTED, TealiumConst.LOGIN_STARTED)
        Smapi.logEvent(ID_AUTH, FETCHING_REFRESH_TOKEN, REFRESH_TOKEN_WORKER, PARAM_NOT_AVAILABLE, SDK_ID, sdkId)
        IDSDKEvents.sendEvent(context, ID_AUTH, FETCHING_REFRESH_TOKEN, REFRESH_TOKEN_WORKER, PARAM_NOT_AVAILABLE, SDK_ID, sdkId)

        val bodyRequest = DataRequestBody()
        bodyRequest.data = Utility.generateRefreshRequestBody(context, appPref!!.refreshToken)
        printer.d("RefreshToken body:" + gson.toJson(bodyRequest))
        val header = Utility.generateAuthHeader(context)
        printer.d("RefreshToken header generated")
        printer.d("RefreshToken appPref.getSDKId():$sdkId")

        val call = apiService.getRefreshToken(bodyRequest, sdkId, header)

        call.enqueue(object : Callback<JwtResponse> {
            // No HTTP response arrived at all, so the lock is released and the user is sent to a
            // fresh login.
            override fun onFailure(call: Call<JwtResponse>, t: Throwable) {
                printer.d("releaseAuthLock RefreshTokenWorker 5")
                releaseAuthLock()
                printer.e("RefreshToken onFailure: $t")
                loginAgain(authConfig, isFromEnableBiometric)
            }

            override fun onResponse(call: Call<JwtResponse>, response: Response<JwtResponse>) {
                printer.d("************** RefreshToken API Call ***************** ")
                printer.d("RefreshToken request:" + response.raw().request().url())
                printer.d("RefreshToken Request Body: " + Utility.bodyToString(response.raw().request().body()))
                printer.d("RefreshToken Response:--> $response")
                printer.d("RefreshToken response.code(): " + response.code())

                // Retrofit fills body() only for 2xx codes. Error statuses such as 401 therefore
                // arrive with a null body and take the else branch, while the non-200 branch here
                // sees codes like 201.
                if (response.body() != null) {
                    if (response.code() != 200) {
                        printer.d("RefreshToken API failed : " + response.body()!!.reason)
                        loginAgain(authConfig, isFromEnableBiometric)
                    } else {
                        val jwt = gson.toJson(response.body()!!.data)
                        printer.d("RefreshToken Response Body: $jwt")
                        // The data field holds the encrypted token payload, and decryption happens
                        // in processResponse.
                        processResponse(response.body()!!.data)
                    }
                } else {
                    printer.d("releaseAuthLock RefreshTokenWorker 3")
                    releaseAuthLock()
                    printer.w("RefreshToken Token code  API Call With Empty response body from server")
                    loginAgain(authConfig, isFromEnableBiometric)
                }
            }
        })
    }

    /**
     * The biometric authorization worker runs only when the device supports biometrics, has one
     * enrolled, and the user finished biometric onboarding. If any check is false, the web login
     * runs instead. For example, supported and enrolled but not onboarded starts
     * GetAuthorizeUrlWorker. isFromEnableBiometric is passed only to the web path.
     */
    private fun loginAgain(config: AuthConfig, isFromEnableBiometric: Boolean) {
        printer.d("RefreshToken isBiometricOnBoarded() : " + appPref!!.isBiometricOnBoarded)
        printer.d("RefreshToken isBiometricEnrolled() : " + BiometricUtility.isBiometricEnrolled(context))
        if (BiometricUtility.isBiometricSupported(context) && BiometricUtility.isBiometricEnrolled(context)
            && appPref.isBiometricOnBoarded
        ) {
            printer.d("Refresh token expired & biometrics onBoarded: fetch access token via biometrics")
            GetAuthorizationDetailsWorker(context, false).start()
        } else {
            printer.d("Refresh token expired & biometrics disabled: do webview login")
            GetAuthorizeUrlWorker(config, context).start(isFromEnableBiometric)
        }
    }

    /**
     * The payload is decrypted with the stored symmetric key and parsed as AccessTokenResponse,
     * then persisted and reported. Any exception thrown inside falls into the catch, which
     * releases the lock and reports FAILURE_CODE with the exception's message. Such exceptions
     * include a decryption error, a null field hit by !!, or a token shorter than six characters.
     */
    private fun processResponse(encryptedData: String) {
        try {
            val key = serverKeys.loadSymmetric()
            val decryptedString = JwtHelper.aesDecryptAuthUrl(key, encryptedData)
            printer.d("Access Decrypted json data received")
            // Gson returns null for an empty decrypted string, and that reaches the
            // IllegalStateException below.
            val tokenResponse: AccessTokenResponse? = gson.fromJson(decryptedString, AccessTokenResponse::class.java)
            if (tokenResponse != null) {
                val apiResponse = tokenResponse.getoAuthToken()
                // Saving happens before the suffix and logging steps, so an exception thrown later
                // in this block still leaves the new token stored.
                AccessTokenResponse.saveAccessToken(
                    tokenResponse, printer, appPref!!, "RefreshToken"
                )
                // With force-authenticate set, the subject is stored under NEW_SUB, otherwise
                // under ACCESS_TOKEN_SUB. A missing oAuthToken or sub throws NullPointerException
                // here. After this line apiResponse is smart-cast to non-null.
                if (appPref.isForceAuthenticate) appPref.set(
                    Prefs.NEW_SUB,
                    apiResponse!!.sub!!
                ) else appPref.set(
                    Prefs.ACCESS_TOKEN_SUB,
                    apiResponse!!.sub!!
                )

                val accessToken = AccessToken(
                    apiResponse.accessToken, apiResponse.tokenType, apiResponse.sub,
                    apiResponse.acr, Const.REFRESH_LOGIN
                )

                val refreshTokenCreationTime = Utility.getHumanReadableDate(System.currentTimeMillis())
                // Only the last six characters of each token go to the logs. For example, a
                // 40-character token yields substring(34). A token shorter than six gives a
                // negative start, and substring throws StringIndexOutOfBoundsException.
                val refreshTokenSuffix = apiResponse.refreshToken!!.substring(apiResponse.refreshToken!!.length - 6)
                val accessTokenSuffix = apiResponse.accessToken!!.substring(apiResponse.accessToken!!.length - 6)
                Smapi.logEvent(
                        ID_AUTH,
                        ACCESS_TOKEN_GENERATED_VIA_REFRESH,
                        REFRESH_TOKEN_WORKER,
                        PARAM_NOT_AVAILABLE,
                        SDK_ID,
                        sdkId,
                        "accessToken",
                        accessTokenSuffix,
                        "refreshToken",
                        refreshTokenSuffix,
                        REFRESH_TOKEN_CREATED_AT,
                        refreshTokenCreationTime
                )
                IDSDKEvents.sendEvent(
                        context, ID_AUTH, ACCESS_TOKEN_GENERATED_VIA_REFRESH, REFRESH_TOKEN_WORKER, PARAM_NOT_AVAILABLE,
                        SDK_ID, sdkId, "accessToken", accessTokenSuffix, "refreshToken", refreshTokenSuffix,
                        REFRESH_TOKEN_CREATED_AT, refreshTokenCreationTime
                )

                printer.d("releaseAuthLock RefreshTokenWorker 6")
                // The lock is released before onResult is called, so the success callback runs
                // with the lock already given back.
                releaseAuthLock()

                // Passing LOGGED_IN makes the Tealium event name visitor_login_complete.
                sendRefreshTokenTealiumEvent(TealiumConst.REFRESH_TOKEN_LOGIN_SUCCESS, TealiumConst.LOGGED_IN)
                val result = Result()
                result.code = 200
                result.message = "AccessToken generated via Refresh: " + apiResponse.accessToken
                result.accessToken = accessToken
                iSdkResult?.onResult(result)
                // "Success" is posted as a bare String after the callback, so EventBus subscribers
                // see it after onResult has returned.
                sendAccessTokenApiEvent("Success")
            } else throw IllegalStateException("RefreshToken response without a token")
        } catch (e: Exception) {
            printer.d("releaseAuthLock RefreshTokenWorker 7")

            releaseAuthLock()

            // The failure string is posted before onResult, the reverse of the order used on
            // success.
            sendAccessTokenApiEvent(refreshTokenFailed)
            e.printStackTrace()
            val result = Result()
            result.code = ErrorCode.FAILURE_CODE
            result.message = e.message
            // The exception message is appended to the event name itself, so each distinct message
            // produces a distinct event name.
            Smapi.logEvent(ID_AUTH, REFRESH_TOKEN_FAILED_EXCEPTION + " : " + e.message, REFRESH_TOKEN_WORKER, PARAM_NOT_AVAILABLE, SDK_ID, sdkId)
            IDSDKEvents.sendEvent(context, ID_AUTH, REFRESH_TOKEN_FAILED_EXCEPTION + " : " + e.message, REFRESH_TOKEN_WORKER, PARAM_NOT_AVAILABLE, SDK_ID, sdkId)
            iSdkResult?.onResult(result)
        }
    }

    /**
     * A plain String is posted, so any subscriber registered for String events receives both
     * "Success" and "refreshTokenFailed".
     */
    private fun sendAccessTokenApiEvent(message: String) {
        EventBus.getDefault().post(message)
    }

    private fun sendRefreshTokenEvent(message: String) {
        EventBus.getDefault().post(RefreshTokenEvent(message))
    }

    private fun releaseAuthLock() {
        printer.d("release auth lock: RefreshTokenWorker")
        Lock.releaseAuthLock(context)
    }

    /**
     * This builds a flat event map with fixed category, label and journey values. EVENT_NAME is
     * set only when visitorLoginStatus matches LOGGED_IN or LOGIN_STARTED, ignoring case, and
     * otherwise the key is absent. The map is wrapped in a JSONObject for the tracker.
     */
    private fun sendRefreshTokenTealiumEvent(status: String, visitorLoginStatus: String) {
        val eventDetails: MutableMap<String, String> =
                HashMap()
        eventDetails[TealiumConst.TEALIUM_EVENT_TYPE] = "event"
        eventDetails[TealiumConst.EVENT_CATEGORY] = "refreshToken"
        eventDetails[TealiumConst.EVENT_LABEL] = "refreshToken"
        eventDetails[TealiumConst.JOURNEY_NAME] = "login"
        eventDetails[TealiumConst.JOURNEY_TYPE] = "login"
        eventDetails[TealiumConst.PAGE_CHANNEL] = "app"
        eventDetails["event_action"] = "automatic"
        eventDetails[TealiumConst.VISITOR_LOGIN_STATUS] = visitorLoginStatus
        eventDetails[TealiumConst.LOGIN_STATUS] = status

        if (visitorLoginStatus.equals(TealiumConst.LOGGED_IN, ignoreCase = true)) {
            eventDetails[TealiumConst.EVENT_NAME] = "visitor_login_complete"
        }
        if (visitorLoginStatus.equals(TealiumConst.LOGIN_STARTED, ignoreCase = true)) {
            eventDetails[TealiumConst.EVENT_NAME] = "visitor_login_started"
        }
        // The login type is always the lowercased GOLD_IDAPP level, whatever path led here.
        eventDetails[TealiumConst.VISITOR_LOGIN_TYPE] =
                Loa.GOLD_IDAPP.lowercase(Locale.getDefault())

        val event = JSONObject(eventDetails)
        TealiumTracker.trackEventStream(event, printer, appPref!!)
    }

    /**
     * This is the public entry point. Every Exception thrown inside is caught and reported through
     * the callback rather than rethrown, and the semaphore is released in finally on every exit.
     */
    @Synchronized
    @Throws(Exception::class)
    fun start(authConfig: AuthConfig, isFromEnableBiometric: Boolean) {

        try {
            printer.d("Trying to acquire semaphore refreshToken")
            // tryAcquire returns false immediately when the permit is taken. The thrown
            // IdSdkInProgressException is caught by this method's own catch block.
            if (!idsdkSemaphore.tryAcquire()) {
                printer.d("Semaphore: Operation already in progress refreshToken")
                throw IdSdkInProgressException()
            }
            printer.d("After semaphore if : ")
            // sdkId must be stored in the field before fetchRefreshToken, which reads it for the
            // request and the logs.
            sdkId = appPref!!.sdkId
            var refreshToken = appPref.refreshToken
            printer.d("Stored refreshToken Prefs.REFRESH_TOKEN present: ${!TextUtils.isEmpty(refreshToken)}")
            if (TextUtils.isEmpty(refreshToken)) {
                refreshToken = appPref.refreshToken
                printer.d("Stored refreshToken Prefs.ACCESS_TOKEN_REFRESH_TOKEN present: ${!TextUtils.isEmpty(refreshToken)}")
            }
            // Logging is skipped for an empty token, but fetchRefreshToken is still called below
            // with whatever the preference holds.
            if (!TextUtils.isEmpty(refreshToken)) {
            // A token shorter than six characters makes substring throw here. The catch below
            // handles it, and no request is sent.
            val refreshTokenSuffix = refreshToken!!.substring(refreshToken.length - 6)
                Smapi.logEvent(
                        ID_AUTH,
                        "$REFRESH_TOKEN_USED: $refreshTokenSuffix",
                        REFRESH_TOKEN_WORKER,
                        PARAM_NOT_AVAILABLE,
                        SDK_ID,
                        sdkId,
                        "refreshToken",
                        refreshTokenSuffix
                )
                IDSDKEvents.sendEvent(
                        context,
                        ID_AUTH,
                        "$REFRESH_TOKEN_USED: $refreshTokenSuffix",
                        REFRESH_TOKEN_WORKER,
                        PARAM_NOT_AVAILABLE,
                        SDK_ID,
                        sdkId,
                        "refreshToken",
                        refreshTokenSuffix
                )
            }
            // fetchRefreshToken only enqueues the call, so the finally block runs as soon as the
            // request is queued, before any response arrives.
            fetchRefreshToken(authConfig, isFromEnableBiometric)

        } catch (e: Exception) {
            printer.w("Release semaphore in refreshToken error handler: $e")
            printer.d("releaseAuthLock RefreshTokenWorker 1")
            releaseAuthLock()
            // Every exception caught here, not only the in-progress one, is reported with code
            // 5007 and the in-progress message. The permit is given back in finally alone.

            val result = Result()
            result.code = ErrorCode.IDSDK_IN_PROGRESS_CODE
            result.message = ErrorCode.AUTH_INPROGRESS_EXCEPTION

            if(iSdkResult != null)iSdkResult.onResult(result)

        } finally {
            printer.w("Release semaphore in refreshToken finally")
            idsdkSemaphore.release()
        }
    }
}
