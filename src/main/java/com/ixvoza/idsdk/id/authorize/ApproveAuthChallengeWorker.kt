/*
 * Completes a biometric login by sending the stored auth challenge to the server and turning the
 * encrypted token reply into a Result for the registered callback. The init block builds the API
 * service, preferences, key store and printer, and picks the callback once. start() reads the sdk
 * id, sends a login-started tracking event and enqueues the request. A 200 reply goes to
 * processResponse, which decrypts with the biometric symmetric key, stores the tokens and reports
 * success. Each terminal path sends a tracking event (except an empty error body), calls
 * releaseAuthLock, which frees both the shared IDSdk semaphore and Lock, and passes a Result to
 * the callback when one exists.
 */
package com.ixvoza.idsdk.id.authorize

import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.google.gson.Gson
import com.ixvoza.idsdk.IDSdk
import com.ixvoza.idsdk.id.accesstoken.AccessToken
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Loa
import com.ixvoza.idsdk.id.constants.Prefs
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
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants
import com.ixvoza.idsdk.utils.Printer

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

import java.util.HashMap
import java.util.Locale

import javax.crypto.SecretKey

import org.json.JSONObject

/**
 * The result callback is fixed at construction, so a callback registered in Const afterwards is
 * not seen by this instance.
 */
class ApproveAuthChallengeWorker(private val context: Context) {
    private val apiService: IApiService
    private val printer: Printer
    private val appPref: AppSharedPreference
    private val gson: Gson
    /**
     * May stay null; every path still releases the lock but then drops its Result.
     */
    private var iSdkResult: ISdkResult? = null
    private var sdkId: String? = null
    private val serverKeys: ServerKeys

    /**
     * Runs asynchronously: the method returns right after enqueueing, and the outcome arrives only
     * through the callback below.
     */
    private fun approveAuthChallenge() {
        val challenge = appPref.getBiometricAuthChallenge()
        val requestBody = DataRequestBody()
        requestBody.data = Utility.generateApproveAuthBody(context, challenge, "tokens")
        printer.d("approveAuthChallenge body: " + gson.toJson(requestBody))
        val authHeader = Utility.generateAuthDetailsHeader(context)
        apiService.approveAuthChallenge(sdkId, authHeader, requestBody).enqueue(object : Callback<JwtResponse?> {
            override fun onResponse(call: Call<JwtResponse?>, response: Response<JwtResponse?>) {
                printer.d("************** AuthChallenge API Call ***************** ")
                printer.d("AuthChallenge request:" + response.raw().request().url())
                printer.d("AuthChallenge Response:--> $response")
                val result = Result()
                // Four outcomes: a body with a non-200 code fails at once, a body with 200 goes on
                // to processResponse, a missing body is read through the error body, and a
                // transport failure goes to onFailure.
                if (response.body() != null) {
                    if (response.code() != 200) {
                        result.code = response.code()
                        result.message = response.body()!!.reason
                        result.reason = response.body()!!.message

                        releaseAuthLock()
                        sendBiometricTealiumEvent(TealiumConst.BIOMETRIC_LOGIN_FAILED + response.body()!!.message, TealiumConst.LOGGED_OUT)
                        if (iSdkResult != null) {
                            iSdkResult!!.onResult(result)
                        }
                    } else {
                        val data = response.body()!!.data // encrypted data
                        val jsonAsStr = gson.toJson(data)
                        printer.d("AuthChallenge Response Body: $jsonAsStr")
                        // The lock stays held here; processResponse releases it once the token is
                        // stored or the step fails.
                        processResponse(response.body()!!.data)
                    }
                } else {
                    printer.e("AuthChallenge API Call With Empty Body from server")

                    releaseAuthLock()
                    // The error body is expected to be JSON with a "reason" string; a missing
                    // errorBody, invalid JSON or a missing key throws and lands in the catch
                    // below.
                    try {
                        val respStr = response.errorBody()!!.string()

                        // An empty error body reports the HTTP status text and sends no failure
                        // tracking event.
                        if (!TextUtils.isEmpty(respStr)) {
                            printer.e("Error : $respStr")
                            val jsonObject = JSONObject(respStr)
                            val reason = jsonObject.getString("reason")

                            result.code = response.code()
                            result.message = reason
                            sendBiometricTealiumEvent(
                                    TealiumConst.BIOMETRIC_LOGIN_FAILED + reason,
                                    TealiumConst.LOGGED_OUT
                            )
                            if (iSdkResult != null) {
                                iSdkResult!!.onResult(result)
                            }
                        } else {
                            result.code = response.code()
                            result.message = response.message()
                            if (iSdkResult != null) {
                                iSdkResult!!.onResult(result)
                            }
                        }
                    } catch (e: Exception) {
                        printer.e("AuthChallenge Exception: $e")

                        // releaseAuthLock has already run before the try; its permit check keeps
                        // this second call from adding another semaphore permit.
                        releaseAuthLock()
                        result.code = response.code()
                        result.message = "AuthChallenge Exception"
                        sendBiometricTealiumEvent(
                                TealiumConst.BIOMETRIC_LOGIN_FAILED + "AuthChallenge Exception",
                                TealiumConst.LOGGED_OUT
                        )
                        if (iSdkResult != null) {
                            iSdkResult!!.onResult(result)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<JwtResponse?>, t: Throwable) {
                printer.e("AuthChallenge onFailure: $t")

                releaseAuthLock()
                val result = Result()

                // A transport failure has no HTTP status, so the generic failure code is used.
                result.code = ErrorCode.FAILURE_CODE
                result.message = t.message
                sendBiometricTealiumEvent(TealiumConst.BIOMETRIC_LOGIN_FAILED + t.message, TealiumConst.LOGGED_OUT)
                if (iSdkResult != null) {
                    iSdkResult!!.onResult(result)
                }
            }
        })
    }

    // Decrypts the token payload, stores the tokens and reports the final result
    private fun processResponse(encryptedData: String?) {
        // Any throw inside, including a !! on a missing key, payload, token or sub, a null parse,
        // or a token shorter than six characters, ends in the catch with a failure result.
        try {
            val symKey: SecretKey = serverKeys.loadBiometricSymmetricKey()!!
            val decryptedJsonData = JwtHelper.aesDecryptAuthUrl(symKey, encryptedData!!)
            printer.d("AuthChallenge Decrypted json data length: " + decryptedJsonData?.length)
            // Gson returns null for null or empty input, which leads to the IllegalStateException
            // in the else branch.
            val tokenResponse = gson.fromJson(decryptedJsonData, AccessTokenResponse::class.java)
            if (tokenResponse != null) {
                val token = tokenResponse.oAuthToken
                printer.i("accessToken: " + token!!.accessToken?.takeLast(6))
                // Tokens are saved before the sub and tail steps below, so a throw after this
                // point reports failure while the new tokens stay stored.
                AccessTokenResponse.CREATOR.saveAccessToken(tokenResponse, printer, appPref, "ApproveAuth")
                // When forced authentication is set, the sub is stored under a separate key
                // instead of the regular access-token sub.
                if (appPref.isForceAuthenticate) {
                    appPref.set(Prefs.NEW_SUB, token.sub!!)
                } else {
                    appPref.set(Prefs.ACCESS_TOKEN_SUB, token.sub!!)
                }
                val accessToken = AccessToken(
                        token.accessToken,
                        token.tokenType,
                        token.sub,
                        token.acr,
                        Const.BIOMETRICS_LOGIN
                )
                val now = System.currentTimeMillis()
                val createdAt = Utility.getHumanReadableDate(now)
                val refreshToken = token.refreshToken!!
                // Keeps the last six characters only, e.g. "abcdef123456" gives "123456";
                // substring throws for strings under six characters, unlike takeLast above.
                val tailRefresh = refreshToken.substring(refreshToken.length - 6)
                val accessTokenString = token.accessToken!!
                val tailAccess = accessTokenString.substring(accessTokenString.length - 6)
                // The same arguments go to both logs: element, description, page, subpage, then
                // four key/value pairs (sdk id, two token tails, creation time). That is an even
                // count, so no pair is dropped.
                Smapi.logEvent(
                        SmapiConstants.ID_AUTH, SmapiConstants.ACCESS_TOKEN_GENERATED,
                        SmapiConstants.ACCESS_TOKEN_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, appPref.sdkId, "accessToken",
                        tailAccess, "refreshToken", tailRefresh, SmapiConstants.REFRESH_TOKEN_CREATED_AT, createdAt
                )
                IDSDKEvents.sendEvent(
                        context, SmapiConstants.ID_AUTH, SmapiConstants.ACCESS_TOKEN_GENERATED,
                        SmapiConstants.ACCESS_TOKEN_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, appPref.sdkId, "accessToken",
                        tailAccess, "refreshToken", tailRefresh, SmapiConstants.REFRESH_TOKEN_CREATED_AT, createdAt
                )
                sendBiometricTealiumEvent(TealiumConst.BIOMETRIC_LOGIN_SUCCESS, TealiumConst.LOGGED_IN)
                // The lock is released before onResult here and on every other path, so the caller
                // already sees it free when the result arrives.
                releaseAuthLock()
                val result = Result()
                result.code = 200
                result.message = "Authenticate success via biometric"
                result.accessToken = accessToken
                if (iSdkResult != null) {
                    printer.i("sending success result")
                    iSdkResult!!.onResult(result) // final success result
                }
            } else throw IllegalStateException("AuthChallenge response without a token")
        } catch (exception: Exception) {
            printer.w("Exception: " + Log.getStackTraceString(exception))
            releaseAuthLock()
            val result = Result()
            result.code = ErrorCode.FAILURE_CODE
            result.message = exception.message
            Smapi.logEvent(
                    SmapiConstants.ID_AUTH, SmapiConstants.ACCESS_TOKEN_FAILED_EXCEPTION + " : " + exception.message,
                    SmapiConstants.ACCESS_TOKEN_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, appPref.sdkId
            )
            // Six arguments: four positional ones plus the single sdk id pair, so the payload also
            // gets the version and time entries.
            IDSDKEvents.sendEvent(
                    context, SmapiConstants.ID_AUTH, SmapiConstants.ACCESS_TOKEN_FAILED_EXCEPTION + " : " + exception.message,
                    SmapiConstants.ACCESS_TOKEN_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, appPref.sdkId
            )
            printer.i("sending above if-loop failure result")
            if (iSdkResult != null) {
                printer.i("sending failure result")
                iSdkResult!!.onResult(result)
            }
        }
    }

    /**
     * Returns a permit only when none is available, so this method never raises the semaphore
     * above one permit, even when called twice on one path.
     */
    private fun releaseAuthLock() {
        printer.d("release auth lock: ApproveAuthChallengeWorker")
        printer.d("Before release in releaseAuthLock: " + IDSdk.idAuthSemaphore.availablePermits())
        if (IDSdk.idAuthSemaphore.availablePermits() < 1) {
            IDSdk.idAuthSemaphore.release()
        }
        printer.d("After release in ApproveAuthChallengeWorker: " + IDSdk.idAuthSemaphore.availablePermits())
        // Then releases the separate lock held through Lock for this context.
        Lock.releaseAuthLock(context)
    }

    /**
     * Sends a biometric login event to Tealium.
     * journey_name = login
     * journey_type = login
     */
    private fun sendBiometricTealiumEvent(loginStatus: String, visitorLoginStatus: String) {
        val eventData: MutableMap<String, String> = HashMap()
        eventData[TealiumConst.TEALIUM_EVENT_TYPE] = "event"
        eventData[TealiumConst.EVENT_CATEGORY] = "biometric_popup"
        eventData[TealiumConst.EVENT_LABEL] = "biometric"
        eventData[TealiumConst.JOURNEY_NAME] = "login"
        eventData[TealiumConst.JOURNEY_TYPE] = "login"
        eventData[TealiumConst.PAGE_CHANNEL] = "app"
        eventData["event_action"] = "automatic"
        eventData[TealiumConst.VISITOR_LOGIN_STATUS] = visitorLoginStatus
        eventData[TealiumConst.LOGIN_STATUS] = loginStatus
        // Only login-complete and login-started get an event name; failure events, sent with
        // LOGGED_OUT, carry none.
        if (visitorLoginStatus.equals(TealiumConst.LOGGED_IN, ignoreCase = true)) {
            eventData[TealiumConst.EVENT_NAME] = "visitor_login_complete"
        }
        if (visitorLoginStatus.equals(TealiumConst.LOGIN_STARTED, ignoreCase = true)) {
            eventData[TealiumConst.EVENT_NAME] = "visitor_login_started"
        }
        eventData[TealiumConst.VISITOR_LOGIN_TYPE] = Loa.GOLD_IDAPP.toLowerCase(Locale.getDefault())
        val event = JSONObject(eventData)
        TealiumTracker.trackEventStream(event, printer, appPref)
    }

    /**
     * Call once per instance to begin; sdkId is read here rather than in init, so a value stored
     * after construction is used.
     */
    fun start() {
        sdkId = appPref.sdkId
        // Biometric tealium event: login started
        sendBiometricTealiumEvent(TealiumConst.BIOMETRIC_LOGIN_STARTED, TealiumConst.LOGIN_STARTED)
        approveAuthChallenge()
    }

    init {
        // A null client throws here, and the worker cannot be constructed.
        val mRetrofit: Retrofit? = RetrofitAppClient.getClient(context)
        apiService = mRetrofit!!.create(IApiService::class.java)
        appPref = AppSharedPreference.getInstance(context)
        gson = Gson()
        serverKeys = ServerKeys(context)
        printer = Printer.getInstance(context)
        iSdkResult = Const.iSdkResult
        // A non-null map replaces the default callback even when it has no AUTH_KEY entry, which
        // leaves iSdkResult null.
        if (Const.callBackMap != null) {
            iSdkResult = Const.callBackMap!![Const.AUTH_KEY]
        }
    }
}
