/*
 * Fetches an access token from the server and ends the request in one of three ways: it delivers
 * the token to the SDK result callback, starts biometric onboarding, or first asks for a biometric
 * check. Control runs from start to fetchAccessToken, which queues a Retrofit call. A usable
 * response goes on to processResponse, which decrypts, parses and stores the token before choosing
 * the ending. The flag set in start and the token decoded in processResponse are kept on the
 * instance so the later branches can read them. The auth semaphore and Lock are released on the
 * failure paths and in processResponse before it picks an ending.
 */
package com.ixvoza.idsdk.id.accesstoken

import android.content.Context
import android.content.Intent
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.text.TextUtils
import android.util.Log
import androidx.biometric.BiometricPrompt
import com.google.gson.Gson
import com.ixvoza.idsdk.IDSdk
import com.ixvoza.idsdk.R
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.eventbus.AccessTokenEvent
import com.ixvoza.idsdk.id.network.IApiService
import com.ixvoza.idsdk.id.network.RetrofitAppClient
import com.ixvoza.idsdk.id.network.reqbody.DataRequestBody
import com.ixvoza.idsdk.id.network.resbody.AccessTokenResponse
import com.ixvoza.idsdk.id.network.resbody.JwtHelper
import com.ixvoza.idsdk.id.network.resbody.JwtResponse
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.storage.ServerKeys
import com.ixvoza.idsdk.id.utils.Biometric
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.Lock
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.id.utils.smapi.Smapi
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants
import com.ixvoza.idsdk.ui.biometric.OnBoardBiometricActivity
import com.ixvoza.idsdk.utils.Printer
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each instance carries one request's state: the flag passed to start and the token decoded by
 * processResponse, which sendAccessToken reads again after a successful biometric check.
 */
class AccessTokenWorker(private val context: Context, uriCode: String?) {
    private val apiService: IApiService
    private val appPref: AppSharedPreference?
    private val gson: Gson
    private val uriCode: String?
    private val iSdkResult: ISdkResult?
    private val serverKeys: ServerKeys
    private val printer: Printer?
    private var biometric: Biometric? = null
    /**
     * The same text is posted raw by sendAccessTokenApiEvent and wrapped by sendAccessTokenEvent,
     * so changing it changes what both kinds of EventBus post carry.
     */
    private val accessTokenFailed = "accessTokenFailed"
    /**
     * Stays null until processResponse decodes a response; sendAccessToken and the token-building
     * code dereference it with !!, so they may only run after a successful decode.
     */
    private var oAuthToken: AccessTokenResponse.OAuthToken? = null

    /**
     * Overwritten on every call to start and checked first in processResponse's when, so it takes
     * priority over the force-auth biometric prompt.
     */
    private var isFromEnableBiometric: Boolean = false

    init {
        // The !! makes construction throw if RetrofitAppClient returns no client, before any
        // request is made.
        apiService = RetrofitAppClient.getClient(context)!!.create(IApiService::class.java)
        appPref = AppSharedPreference.getInstance(context)
        gson = Gson()
        this.uriCode = uriCode
        serverKeys = ServerKeys(context)
        printer = Printer.getInstance(context)
        // The callback reference is read once here, so a later assignment to Const.iSdkResult does
        // not reach this worker.
        iSdkResult = Const.iSdkResult

    }

    /**
     * Runs when the biometric prompt fails or cannot be set up: it cancels the prompt, wipes
     * biometric and token data through Utility, reports FAILURE_CODE and posts the failed event.
     * It leaves the auth lock alone because processResponse has already released it before any
     * prompt is shown.
     */
    private fun cancelRequest() {
        printer!!.d("biometrics failed")
        biometric!!.cancel()
        Utility.clearBiometricAndTokensData(context)
        // send result
        val result = Result()
        result.code = ErrorCode.FAILURE_CODE
        result.message = "Request cancelled, perform authenticate again."

        iSdkResult!!.onResult(result)

        sendAccessTokenApiEvent(accessTokenFailed)

    }

    @Synchronized
    private fun fetchAccessToken() {

        val dataRequestBody = DataRequestBody()
        // The request payload is built from the uriCode given to the constructor.
        dataRequestBody.data = Utility.generateBody(context, uriCode)
        printer!!.d("AccessToken body:" + gson.toJson(dataRequestBody))
        val authHeader = Utility.generateAuthHeader(context)
        printer.d("AccessToken header generated")

        printer.d("AccessToken appPref.getSDKId():" + appPref!!.sdkId)

        // The call has three outcomes: a transport failure goes to onFailure, a response with a
        // parsed body is checked for code 200, and a response without a body is read through its
        // error body.
        apiService.getAccessToken(dataRequestBody, appPref.sdkId, authHeader).enqueue(object : Callback<JwtResponse> {
            override fun onFailure(call: Call<JwtResponse>, t: Throwable) {
                printer.d("releaseAuthLock 5")
                // The lock is released first so another authentication can start even if reporting
                // below throws.
                releaseAuthLock()
                printer.e("AccessToken onFailure: $t")
                printer.e("AccessToken onFailure msg: " + t.message)
                // Only the raw string event is posted here; the AccessTokenEvent wrapper is not
                // sent for transport failures.
                sendAccessTokenApiEvent(accessTokenFailed)

                val result = Result()
                result.code = ErrorCode.FAILURE_CODE
                // The result carries FAILURE_CODE and the throwable's message, which may be null.
                result.message = t.message

                Smapi.logEvent(
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.ACCESS_TOKEN_FAILED_EXCEPTION + " : " + t,
                    SmapiConstants.ACCESS_TOKEN_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.SDK_ID,
                    appPref.sdkId
                )

                IDSDKEvents.sendEvent(
                    context,
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.ACCESS_TOKEN_FAILED_EXCEPTION + " : " + t,
                    SmapiConstants.ACCESS_TOKEN_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.SDK_ID,
                    appPref.sdkId
                )

                if (null != iSdkResult) iSdkResult.onResult(result)

            }

            override fun onResponse(call: Call<JwtResponse>, response: Response<JwtResponse>) {

                printer.d("************** AccessToken API Call ***************** ")
                printer.d("AccessToken request:" + response.raw().request().url())
                printer.d("AccessToken Request Body: " + Utility.bodyToString(response.raw().request().body()))
                printer.d("AccessToken Response:--> $response")
                printer.d("AccessToken response.code(): " + response.code())

                val result = Result()

                // Retrofit fills body() only for 2xx responses, so a present body with a code
                // other than 200, such as 201, reaches the else branch and is reported with that
                // code.
                if (response.body() != null) {
                    if (response.code() == 200) {
                        printer.d("AccessToken Response Body: " + gson.toJson(response.body()!!.data))
                        processResponse(response.body()!!.data)
                    } else {
                        printer.d("releaseAuthLock 2")
                        releaseAuthLock()

                        result.code = response.code()
                        // The body's reason goes into result.message and its message into
                        // result.reason.
                        result.message = response.body()!!.reason
                        result.reason = response.body()!!.message

                        if (null != iSdkResult) iSdkResult.onResult(result)

                        Smapi.logEvent(
                            SmapiConstants.ID_AUTH,
                            SmapiConstants.FETCHING_ACCESS_TOKEN_FAILED + " : " + response.body()!!.reason,
                            SmapiConstants.ACCESS_TOKEN_WORKER,
                            SmapiConstants.PARAM_NOT_AVAILABLE,
                            SmapiConstants.SDK_ID,
                            appPref.sdkId
                        )

                        IDSDKEvents.sendEvent(
                            context,
                            SmapiConstants.ID_AUTH,
                            SmapiConstants.FETCHING_ACCESS_TOKEN_FAILED + " : " + response.body()!!.reason,
                            SmapiConstants.ACCESS_TOKEN_WORKER,
                            SmapiConstants.PARAM_NOT_AVAILABLE,
                            SmapiConstants.SDK_ID,
                            appPref.sdkId
                        )

                        // Both the wrapped AccessTokenEvent and the raw string are posted on this
                        // path.
                        sendAccessTokenEvent(accessTokenFailed)
                        sendAccessTokenApiEvent(accessTokenFailed)
                    }

                } else {

                    // No body means a non-2xx response; its error text is parsed as JSON for a
                    // "reason" field.
                    printer.d("releaseAuthLock 3")
                    releaseAuthLock()
                    printer.w("AccessToken code API Call failed from server")
                    sendAccessTokenApiEvent(accessTokenFailed)

                    try {
                        // A null error body makes !! throw, and the catch below handles it.
                        val resMessage = response.errorBody()!!
                        val message = resMessage.string()

                        if (!TextUtils.isEmpty(message)) {
                            printer.w("response.errorBody(): $message")
                            val errorObject = JSONObject(message)
                            // getString throws JSONException when "reason" is missing or the text
                            // is not JSON, which also moves control to the catch.
                            val errMessage = errorObject.getString("reason")
                            printer.w("Error message : $errMessage")

                            result.code = response.code()
                            result.message = errMessage

                            if (null != iSdkResult) iSdkResult.onResult(result)
                        } else {
                            // Empty error text falls back to the HTTP status message, for example
                            // "Not Found" with code 404.
                            result.code = response.code()
                            result.message = response.message()
                            if (null != iSdkResult) iSdkResult.onResult(result)
                        }
                    } catch (e: Exception) {
                        printer.d("releaseAuthLock 4")
                        // releaseAuthLock already ran at the top of this branch; its permit check
                        // stops a second call from raising the semaphore above one permit.
                        releaseAuthLock()
                        printer.e("AccessToken Exception: $e")

                        Smapi.logEvent(
                            SmapiConstants.ID_AUTH,
                            SmapiConstants.ACCESS_TOKEN_EMPTY_RESPONSE,
                            SmapiConstants.ACCESS_TOKEN_WORKER,
                            SmapiConstants.PARAM_NOT_AVAILABLE,
                            SmapiConstants.SDK_ID,
                            appPref.sdkId
                        )

                        IDSDKEvents.sendEvent(
                            context,
                            SmapiConstants.ID_AUTH,
                            SmapiConstants.ACCESS_TOKEN_EMPTY_RESPONSE,
                            SmapiConstants.ACCESS_TOKEN_WORKER,
                            SmapiConstants.PARAM_NOT_AVAILABLE,
                            SmapiConstants.SDK_ID,
                            appPref.sdkId
                        )
                        sendAccessTokenEvent(accessTokenFailed)

                        // The result holds only the fields that were assigned before the exception
                        // was thrown.
                        if (null != iSdkResult) iSdkResult.onResult(result)
                    }

                }
            }
        })
    }

    /**
     * This ending posts "Success" but sends nothing to the result callback. FLAG_ACTIVITY_NEW_TASK
     * is needed because the context may not be an Activity.
     */
    private fun onBoardBiometrics() {
        sendAccessTokenApiEvent("Success")
        val intent = Intent(context, OnBoardBiometricActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * Any exception in the chain here goes to the catch at the end. That covers decryption, JSON
     * mapping, a missing sub, a short token string and the explicit IllegalStateException. The
     * catch releases the lock and reports FAILURE_CODE with the exception message.
     */
    private fun processResponse(responseData: String?) {
        try {
            printer!!.d("Access processResponse...")

            // The symmetric key from ServerKeys decrypts the encrypted data field of the response
            // before it can be parsed.
            val secretKey = serverKeys.loadSymmetric()
            // Decrypt json data from api
            val jsonData = JwtHelper.aesDecryptAuthUrl(secretKey, responseData)
            printer.d("Access Decrypted json data received")

            // Now convert json to pojo object
            val accessTokenResponse = gson.fromJson(jsonData, AccessTokenResponse::class.java)
            // Gson returns null for null or empty input, which becomes the IllegalStateException
            // below and ends in the catch.
            if (accessTokenResponse != null) {
                oAuthToken = accessTokenResponse.getoAuthToken()

                //save access tokens details
                AccessTokenResponse.CREATOR.saveAccessToken(accessTokenResponse, printer, appPref!!, "AccessToken")
                printer.d("appPref.isForceAuthenticate: " + appPref.isForceAuthenticate)
                printer.d("appPref.isShowBioOnAppLaunch: " + appPref.isShowBioOnAppLaunch)
                // Under force authentication the new subject is stored as NEW_SUB, and
                // ACCESS_TOKEN_SUB is left untouched here; otherwise the subject goes straight
                // into ACCESS_TOKEN_SUB. A null sub throws at the !!.
                if (appPref.isForceAuthenticate) {
                    //if force auth is true keep sub as new sub
                    appPref.set(Prefs.NEW_SUB, oAuthToken!!.sub!!)
                } else {
                    appPref.set(Prefs.ACCESS_TOKEN_SUB, oAuthToken!!.sub!!)
                }

                // This token is tagged Const.EXPLICIT_LOGIN; sendAccessToken builds the same
                // fields tagged Const.BIOMETRICS_LOGIN.
                val accessToken = AccessToken(
                    oAuthToken!!.accessToken,
                    oAuthToken!!.tokenType,
                    oAuthToken!!.sub,
                    oAuthToken!!.acr,
                    Const.EXPLICIT_LOGIN
                )

                // The creation time comes from the device clock at the moment the response is
                // processed, not from the server.
                val refreshTokenCreatedAt = Utility.getHumanReadableDate(System.currentTimeMillis())
                /***************************Analytical purpose*****************************/
                val refreshLastDigitString =
                    oAuthToken!!.refreshToken!!.substring(oAuthToken!!.refreshToken!!.length - 6)
                // Only the last six characters of each token are logged. For a 40-character token,
                // substring(34) keeps indexes 34 to 39. A token shorter than six characters makes
                // substring throw, which ends in the catch.
                val accessLastDigitString =
                    oAuthToken!!.accessToken!!.substring(oAuthToken!!.accessToken!!.length - 6)
                /**********************************************************************/

                Smapi.logEvent(
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.ACCESS_TOKEN_GENERATED,
                    SmapiConstants.ACCESS_TOKEN_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.SDK_ID,
                    appPref.sdkId,
                    "accessToken",
                    accessLastDigitString,
                    "refreshToken",
                    refreshLastDigitString,
                    SmapiConstants.REFRESH_TOKEN_CREATED_AT,
                    refreshTokenCreatedAt
                )

                IDSDKEvents.sendEvent(
                    context,
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.ACCESS_TOKEN_GENERATED,
                    SmapiConstants.ACCESS_TOKEN_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.SDK_ID,
                    appPref.sdkId,
                    "accessToken",
                    accessLastDigitString,
                    "refreshToken",
                    refreshLastDigitString,
                    SmapiConstants.REFRESH_TOKEN_CREATED_AT,
                    refreshTokenCreatedAt
                )


                // The lock is released before choosing an ending, so the onboarding activity and
                // the biometric prompt run without holding it.
                printer.d("releaseAuthLock 6")
                releaseAuthLock()

                printer.i("isFromEnableBiometric $isFromEnableBiometric")
                printer.i("appPref.isForceAuthenticate " + appPref.isForceAuthenticate)
                printer.i("appPref.isShowBioOnAppLaunch " + appPref.isShowBioOnAppLaunch)
                printer.i("appPref.isBiometricOnBoarded " + appPref.isBiometricOnBoarded)
                // The order of the branches decides the ending. For example, force auth true,
                // show-on-launch true and onboarded false skips the prompt and returns the token
                // directly.
                when {
                    isFromEnableBiometric -> {
                        printer.i("calling onBoardBiometrics")
                        onBoardBiometrics()
                    }
                    appPref.isForceAuthenticate && appPref.isShowBioOnAppLaunch && appPref.isBiometricOnBoarded -> {
                        printer.i("forceAuth and showBioOnAppLaunch are true.")
                        printer.i("authenticating using biometric")
                        showBiometricPopUpAuthScreen()
                    }
                    else -> {
                        // send result
                        val result = Result()
                        // Success is reported as HTTP-style code 200, together with the
                        // AccessToken built above.
                        result.code = 200
                        result.message = "AccessToken generated: " + appPref.accessToken
                        result.accessToken = accessToken

                        if (null != iSdkResult) {
                            printer.i("sending success result")
                            iSdkResult.onResult(result)
                        }

                        sendAccessTokenApiEvent("Success")
                    }
                }
            } else throw IllegalStateException("AccessToken response without a token")

        } catch (e: Exception) {
            printer!!.d("releaseAuthLock 7")
            // The lock is released here as well because an exception may occur before the release
            // in the success path has run.
            releaseAuthLock()
            printer.e("Access accessTokenResponse is null :" + e.message)
            sendAccessTokenApiEvent(accessTokenFailed)
            printer.w("Exception: " + Log.getStackTraceString(e))

            val result = Result()
            result.code = ErrorCode.FAILURE_CODE
            result.message = e.message


            Smapi.logEvent(
                SmapiConstants.ID_AUTH,
                SmapiConstants.ACCESS_TOKEN_FAILED_EXCEPTION + " : " + e.message,
                SmapiConstants.ACCESS_TOKEN_WORKER,
                SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID,
                appPref!!.sdkId
            )

            IDSDKEvents.sendEvent(
                context,
                SmapiConstants.ID_AUTH,
                SmapiConstants.ACCESS_TOKEN_FAILED_EXCEPTION + " : " + e.message,
                SmapiConstants.ACCESS_TOKEN_WORKER,
                SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID,
                appPref.sdkId
            )

            printer.i("Exception: sending above if-loop failure result")
            if (null != iSdkResult) {
                printer.i("Exception: sending failure result")
                iSdkResult.onResult(result)
            }
        }

    }

    /**
     * The semaphore gets a permit only when it has none, so repeated calls leave it at one. For
     * example, 0 permits becomes 1, and a second call sees 1 and skips the release.
     * Lock.releaseAuthLock is called every time.
     */
    private fun releaseAuthLock() {
        printer!!.d("release auth lock: AccessTokenWorker")
        printer.d("Before release in releaseAuthLock: " + IDSdk.idAuthSemaphore.availablePermits())
        if (IDSdk.idAuthSemaphore.availablePermits() < 1) {
            IDSdk.idAuthSemaphore.release()
        }
        printer.d("After release in releaseAuthLock: " + IDSdk.idAuthSemaphore.availablePermits())
        Lock.releaseAuthLock(context)
    }

    /**
     * Runs only after a successful biometric check. It relies on oAuthToken having been set by
     * processResponse in the same instance.
     */
    private fun sendAccessToken() {
        val accessToken = AccessToken(
            oAuthToken!!.accessToken,
            oAuthToken!!.tokenType,
            oAuthToken!!.sub,
            oAuthToken!!.acr,
            Const.BIOMETRICS_LOGIN
        )
        // send result
        val result = Result()
        result.code = 200
        result.message = "AccessToken generated: " + appPref!!.accessToken
        result.accessToken = accessToken

        if (null != iSdkResult) {
            printer!!.i("sending success result")
            iSdkResult.onResult(result)
        }

        sendAccessTokenApiEvent("Success")
    }

    /**
     * Builds a new Biometric each time it is called, replacing the previous one held in the field.
     * It uses resource strings when resources exist and Const defaults otherwise.
     */
    private fun showBiometricPopUpAuthScreen() {
        printer!!.d("showing biometric screen on launch")
        try {
            val resources = context.resources
            if (resources != null) {
                biometric = Biometric(
                    context,
                    resources.getString(R.string.biometric_popup_app_title),
                    resources.getString(R.string.biometric_popup_auth_title),
                    resources.getString(R.string.biometric_popup_cancel_button)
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
            // Errors either end the request through cancelRequest or show the prompt again. A
            // failed match only logs, because BiometricPrompt stays open after a failed attempt.
            biometric!!.authenticate(context, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    printer.d("BiometricPrompt onAuthenticationError launch$errorCode : errString : $errString")
                    when (errorCode) {
                        // Each listed code ends the request and wipes biometric and token data.
                        // The third group holds the errors a new prompt would meet again at once.
                        BiometricPrompt.ERROR_LOCKOUT_PERMANENT,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                        BiometricPrompt.ERROR_CANCELED -> {
                            Const.wasShowingBiometricPrompt = false
                            cancelRequest()
                        }
                        BiometricPrompt.ERROR_LOCKOUT -> {
                            // Lockout is handled the same way as the group above: the prompt flag
                            // is cleared and the request is cancelled.
                            Const.wasShowingBiometricPrompt = false
                            cancelRequest()
                        }
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_NO_BIOMETRICS,
                        BiometricPrompt.ERROR_HW_UNAVAILABLE,
                        BiometricPrompt.ERROR_NO_SPACE,
                        BiometricPrompt.ERROR_HW_NOT_PRESENT,
                        BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL,
                        BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED -> {
                            Const.wasShowingBiometricPrompt = false
                            cancelRequest()
                        }
                        else -> {
                            // Any unlisted code, for example ERROR_TIMEOUT, calls this method
                            // again. That builds a fresh prompt and sets wasShowingBiometricPrompt
                            // to true, and this can repeat for as long as such errors keep
                            // arriving.
                            printer.d("BiometricPrompt disappeared due to app in background or device lock : launch")
                            Const.wasShowingBiometricPrompt = true
                            showBiometricPopUpAuthScreen()
                        }
                    }
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Const.wasShowingBiometricPrompt = false
                    printer.d("BiometricPrompt onAuthenticationFailed : Biometric not recognized")
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    printer.d("BiometricPrompt onAuthenticationSucceeded launch: send access token")
                    // The success path reuses the stored token instead of making another server
                    // call.
                    sendAccessToken()
                }
            })
        } catch (e: Exception) {
            // A KeyPermanentlyInvalidatedException cause means the keystore key behind the prompt
            // can no longer be used, so a forced logout is flagged before the request is
            // cancelled.
            if (e.cause is KeyPermanentlyInvalidatedException) {
                printer.e("KeyPermanentlyInvalidatedException: ", e)
                Const.isforceLogout = true
                cancelRequest()
            } else {
                printer.e("Error setting up Biometric prompt", e)
                cancelRequest()
            }
        }
    }

    /**
     * Entry point: it stores the onboarding flag that processResponse reads later, logs the fetch,
     * then starts the request. All results arrive asynchronously through iSdkResult and EventBus.
     */
    @Synchronized
    fun start(isFromEnableBiometric: Boolean) {
        this.isFromEnableBiometric = isFromEnableBiometric
        Smapi.logEvent(
            SmapiConstants.ID_AUTH,
            SmapiConstants.FETCHING_ACCESS_TOKEN,
            SmapiConstants.ACCESS_TOKEN_WORKER,
            SmapiConstants.PARAM_NOT_AVAILABLE,
            SmapiConstants.SDK_ID,
            appPref!!.sdkId
        )

        IDSDKEvents.sendEvent(
            context,
            SmapiConstants.ID_AUTH,
            SmapiConstants.FETCHING_ACCESS_TOKEN,
            SmapiConstants.ACCESS_TOKEN_WORKER,
            SmapiConstants.PARAM_NOT_AVAILABLE,
            SmapiConstants.SDK_ID,
            appPref.sdkId
        )

        fetchAccessToken()
    }

    private fun sendAccessTokenApiEvent(event: String) {
        // Posts a bare String on the default EventBus, so subscribers receive it by String type.
        EventBus.getDefault().post(event)
    }

    private fun sendAccessTokenEvent(event: String) {
        // Wraps the text in AccessTokenEvent, so subscribers to that type receive it separately
        // from the bare String posts.
        val accessTokenEvent = AccessTokenEvent(event)
        EventBus.getDefault().post(accessTokenEvent)
    }

}
