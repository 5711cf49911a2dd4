/*
 * Requests a token-exchange shared code for a target client using the stored access token, and
 * refreshes that token first when it is missing its safety margin. start records the target client
 * id and exchange type, logs the start, builds the Retrofit service, then checkAccessTokenExpiry
 * chooses between calling the shared-code API directly and going through fetchRefreshToken, whose
 * success path processResponse saves the new tokens before calling the shared-code API. Both
 * successful responses carry an encrypted data string, which is decrypted with the symmetric key
 * from ServerKeys and parsed with Gson. Results go to iSdkResult as Result objects; start must run
 * first because it sets apiService and the fields read by the later calls.
 */
package com.ixvoza.idsdk.id.tokenexc

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode.FAILURE_CODE
import com.ixvoza.idsdk.id.constants.ErrorCode.NOT_AUTHENTICATED_MSG
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.network.IApiService
import com.ixvoza.idsdk.id.network.RetrofitAppClient
import com.ixvoza.idsdk.id.network.reqbody.DataRequestBody
import com.ixvoza.idsdk.id.network.resbody.AccessTokenResponse
import com.ixvoza.idsdk.id.network.resbody.JwtHelper
import com.ixvoza.idsdk.id.network.resbody.JwtResponse
import com.ixvoza.idsdk.id.network.resbody.TokenSharedCode
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.storage.ServerKeys
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.id.utils.smapi.Smapi
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.ACCESS_TOKEN_GENERATED_VIA_REFRESH
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.EXCHANGE_TYPE
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.FETCHING_REFRESH_TOKEN
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.ID_AUTH
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.PARAM_NOT_AVAILABLE
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.REFRESH_TOKEN_CREATED_AT
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.REFRESH_TOKEN_EMPTY_RESPONSE
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.REFRESH_TOKEN_FAILED
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.REFRESH_TOKEN_FAILED_EXCEPTION
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.REFRESH_TOKEN_WORKER
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SDK_ID
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SHAREDCODE_ACCESS_TOKEN_EXPIRED
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SHAREDCODE_FAILED
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SHAREDCODE_START
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SHAREDCODE_SUCCESS
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SHARED_CODE
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SHARED_CODE_WORKER
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.TARGET_CLIENT_ID
import com.ixvoza.idsdk.utils.Printer
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import org.json.JSONObject

/**
 * The context is reused for preferences, keys, the Retrofit client, the request-body helpers and
 * event sending; start overwrites targetClientId and exchangeType, so a second start on the same
 * instance changes what a pending refresh path later sends.
 */
class TokenSharedCodeWorker(private val context: Context) {
    /**
     * Nullable as typed but dereferenced with !! on first use in start, so a null instance fails
     * there with a NullPointerException.
     */
    private val appPref: AppSharedPreference?
    private val gson: Gson
    /**
     * Supplies the symmetric key that decrypts both the refresh response and the shared-code
     * response.
     */
    private val serverKeys: ServerKeys
    /**
     * Nullable as typed; every use goes through !! first, so a null printer throws before any
     * request is made.
     */
    private val printer: Printer?
    private val iSdkResult: ISdkResult?
    private var apiService: IApiService? = null
    /**
     * Held so the shared-code request body can be built after an asynchronous refresh round trip,
     * not only directly from start.
     */
    private var targetClientId: String? = null
    /**
     * Read together with targetClientId when callTokenSharedCodeApi builds the request body; it
     * may be null if start received null.
     */
    private var exchangeType: String? = null

    init {
        appPref = AppSharedPreference.getInstance(context)
        gson = Gson()
        serverKeys = ServerKeys(context)
        printer = Printer.getInstance(context)
        iSdkResult = Const.iSdkResult
    }

    /**
     * Entry point: stores the parameters unchanged, nulls included, logs the start, creates the
     * API service, then hands off to the expiry check, which ends in an enqueued request or an
     * immediate failure result.
     */
    fun start(targetClientId: String?, exchangeType: String?) {
        this.targetClientId = targetClientId
        this.exchangeType = exchangeType

        // After the composition point come the SDK id and then key/value pairs for the target
        // client id and exchange type; the same argument list goes to IDSDKEvents below.
        Smapi.logEvent(
                SmapiConstants.ID_AUTH,
                SHAREDCODE_START,
                SHARED_CODE_WORKER,
                PARAM_NOT_AVAILABLE,
                SDK_ID,
                appPref!!.getSDKId(),
                TARGET_CLIENT_ID, targetClientId,
                EXCHANGE_TYPE, exchangeType
        )
        IDSDKEvents.sendEvent(context,
                ID_AUTH,   // Module Name
                SHAREDCODE_START,  // Event
                SHARED_CODE_WORKER,  // Action
                PARAM_NOT_AVAILABLE,  // Label
                SDK_ID,  // Composition point
                appPref.getSDKId(), TARGET_CLIENT_ID, targetClientId, EXCHANGE_TYPE, exchangeType)

        // A null client from getClient makes the !! throw here, before any request is built.
        val client = RetrofitAppClient.getClient(context)
        apiService = client!!.create(IApiService::class.java)

        // Returns once the first request is enqueued; the outcome arrives later through the
        // Retrofit callbacks.
        checkAccessTokenExpiry()
    }

    /**
     * Chooses the route from the stored access token and its stored expiry time, both read from
     * preferences at call time.
     */
    private fun checkAccessTokenExpiry() {

        val accessToken = appPref!!.accessToken
        val expiryTime = appPref.accessTokenExpiry
        // With no stored access token there is nothing to exchange or refresh, so no network call
        // is made and NOT_AUTHENTICATED_MSG is reported with FAILURE_CODE.
        if (TextUtils.isEmpty(accessToken)) {

            val result = Result()
            result.code = FAILURE_CODE
            result.message = NOT_AUTHENTICATED_MSG

            if (iSdkResult != null) {
                iSdkResult.onResult(result)
            }
        } else {

            printer!!.i("TokenSharedCodeWorker system.currentTime: " + System.currentTimeMillis())
            printer.i("TokenSharedCodeWorker expiryTime: $expiryTime")
            // The expiry is treated as four minutes (240000 ms) earlier. With an expiry of
            // 1,000,000 the cutoff is 760,000: a current time of 700,000 goes straight to the
            // shared-code API, while 800,000 triggers a refresh first.
            val aboutToExpireTime = expiryTime - 240000
            printer.i("TokenSharedCodeWorker aboutToExpireTime: $aboutToExpireTime")

            // A current time exactly at the cutoff still counts as valid.
            if (System.currentTimeMillis() <= aboutToExpireTime) {

                callTokenSharedCodeApi()
            } else {

                Smapi.logEvent(
                        SmapiConstants.ID_AUTH,
                        SHAREDCODE_ACCESS_TOKEN_EXPIRED,
                        SHARED_CODE_WORKER,
                        PARAM_NOT_AVAILABLE,
                        SDK_ID,
                        appPref.getSDKId()
                )
                IDSDKEvents.sendEvent(context,
                        ID_AUTH,   // Module Name
                        SHAREDCODE_ACCESS_TOKEN_EXPIRED,  // Event
                        SHARED_CODE_WORKER,  // Action
                        PARAM_NOT_AVAILABLE,  // Label
                        SDK_ID,  // Composition point
                        appPref.getSDKId())
                printer.e("TokenSharedCodeWorker access token expired...call refresh api..")
                // The shared-code call then happens only from processResponse, after the refreshed
                // tokens are stored.
                fetchRefreshToken()
            }
        }
    }

    /**
     * Posts the stored refresh token to the refresh endpoint; a 200 response is passed to
     * processResponse and every other outcome is reported as a failure.
     */
    private fun fetchRefreshToken() {

        Smapi.logEvent(SmapiConstants.ID_AUTH,  // Module Name
                FETCHING_REFRESH_TOKEN,  // Event
                REFRESH_TOKEN_WORKER,  // Action
                PARAM_NOT_AVAILABLE,  // Label
                SDK_ID,  // Composition point
                appPref!!.getSDKId())
        IDSDKEvents.sendEvent(context,
                ID_AUTH,   // Module Name
                FETCHING_REFRESH_TOKEN,  // Event
                REFRESH_TOKEN_WORKER,  // Action
                PARAM_NOT_AVAILABLE,  // Label
                SDK_ID,  // Composition point
                appPref.getSDKId())
        // The refresh token goes in through Utility.generateRefreshRequestBody, and the result is
        // placed in the data field of the request wrapper.
        val body = DataRequestBody()
        body.data = Utility.generateRefreshRequestBody(context, appPref.refreshToken)
        printer!!.d("TokenSharedCodeWorker RefreshToken body prepared")

        val header = Utility.generateAuthHeader(context)
        printer.d("TokenSharedCodeWorker RefreshToken appPref.getSDKId():" + appPref.getSDKId())
        // Argument order here is body, SDK id, header, unlike getTokenSharedCode, which takes SDK
        // id, header, body.
        val call = apiService!!.getRefreshToken(body, appPref.getSDKId(), header)
        // enqueue sends the request asynchronously, so none of the code below runs before
        // fetchRefreshToken returns.
        call.enqueue(object : Callback<JwtResponse> {
            // Transport failures such as no connection or timeouts land here; the result message
            // is the throwable's message, which can be null.
            override fun onFailure(call: Call<JwtResponse>, t: Throwable) {

                printer.e("RefreshToken onFailure: $t")
                val result = Result()
                result.code = FAILURE_CODE
                result.message = t.message

                // The exception message is appended to the event name, so each distinct message
                // logs under its own event string.
                Smapi.logEvent(
                        SmapiConstants.ID_AUTH,
                        REFRESH_TOKEN_FAILED_EXCEPTION + " : " + t.message,
                        REFRESH_TOKEN_WORKER,
                        PARAM_NOT_AVAILABLE,
                        SDK_ID,
                        appPref.getSDKId()
                )
                IDSDKEvents.sendEvent(context,
                        ID_AUTH,   // Module Name
                        REFRESH_TOKEN_FAILED_EXCEPTION + " : " + t.message,  // Event
                        REFRESH_TOKEN_WORKER,  // Action
                        PARAM_NOT_AVAILABLE,  // Label
                        SDK_ID,  // Composition point
                        appPref.getSDKId())
                if (iSdkResult != null) {
                    iSdkResult.onResult(result)
                }
            }

            override fun onResponse(call: Call<JwtResponse>, response: Response<JwtResponse>) {
                printer.d("************** RefreshToken API Call via TokenSharedCodeWorker ***************** ")
                printer.d("RefreshToken request:" + response.raw().request().url())
                printer.d("RefreshToken Response:--> $response")
                printer.d("RefreshToken response.code(): " + response.code())
                val result = Result()

                // Retrofit leaves body() null for non-2xx responses and puts the payload in
                // errorBody(). A missing error body, invalid JSON or a missing "reason" key throws
                // and lands in the catch, which reports FAILURE_CODE with a fixed message.
                if (response.body() == null) {
                    printer.w("RefreshToken Token code  API Call With Empty Body")
                    try {
                        // A null error body makes this !! throw, which is caught below and
                        // reported as the fixed server error.
                        val errorBody = response.errorBody()!!
                        val json = errorBody.string()
                        // An empty error body logs no event and reports FAILURE_CODE.
                        if (!TextUtils.isEmpty(json)) {
                            val jsonObject = JSONObject(json)
                            printer.w("Error : $json")
                            val error = jsonObject.getString("reason")
                            // The result code carries the HTTP status, for example 401, rather
                            // than FAILURE_CODE, and this path logs no event.
                            result.code = response.code()
                            result.message = error

                            if (iSdkResult != null) {
                                iSdkResult.onResult(result)
                            }
                        } else if (iSdkResult != null) {
                            result.code = FAILURE_CODE
                            result.message = "RefreshToken : Error from server"
                            iSdkResult.onResult(result)
                        }
                    } catch (e: Exception) {

                        printer.e("RefreshToken Exception: $e")

                        Smapi.logEvent(
                                SmapiConstants.ID_AUTH,
                                REFRESH_TOKEN_EMPTY_RESPONSE,
                                REFRESH_TOKEN_WORKER,
                                PARAM_NOT_AVAILABLE,
                                SDK_ID,
                                appPref.getSDKId()
                        )
                        IDSDKEvents.sendEvent(context,
                                ID_AUTH,   // Module Name
                                REFRESH_TOKEN_EMPTY_RESPONSE,  // Event
                                REFRESH_TOKEN_WORKER,  // Action
                                PARAM_NOT_AVAILABLE,  // Label
                                SDK_ID,  // Composition point
                                appPref.getSDKId())
                        if (iSdkResult != null) {
                            result.code = FAILURE_CODE
                            result.message = "RefreshToken : Error from server"
                            iSdkResult.onResult(result)
                        }
                    }

                } else if (response.code() != 200) {

                    // Retrofit sets body() only for 2xx responses, so this branch covers 2xx codes
                    // other than 200: the body's reason becomes the result message and its message
                    // becomes the result reason. The result is reported before the failure events
                    // are logged.
                    result.code = response.code()
                    result.message = response.body()!!.reason
                    result.reason = response.body()!!.message

                    if (iSdkResult != null) {
                        iSdkResult.onResult(result)
                    }

                    Smapi.logEvent(
                            SmapiConstants.ID_AUTH,
                            REFRESH_TOKEN_FAILED + " : " + response.body()!!.reason,
                            REFRESH_TOKEN_WORKER, PARAM_NOT_AVAILABLE, SDK_ID, appPref.getSDKId()
                    )
                    IDSDKEvents.sendEvent(context,
                            ID_AUTH,   // Module Name
                            REFRESH_TOKEN_FAILED + " : " + response.body()!!.reason,  // Event
                            REFRESH_TOKEN_WORKER,  // Action
                            PARAM_NOT_AVAILABLE,  // Label
                            SDK_ID,  // Composition point
                            appPref.getSDKId())
                } else {
                    // The data string is serialized only for the debug log; processResponse does
                    // the actual decryption.
                    val responseJson = gson.toJson(response.body()!!.data)
                    printer.d("RefreshToken Response Body: $responseJson")
                    processResponse(response.body()!!.data)
                }
            }
        })
    }

    /**
     * Decrypts the refresh response, stores the new tokens and the subject, logs token suffixes
     * and continues to the shared-code request; any exception is reported as FAILURE_CODE.
     */
    private fun processResponse(encData: String?) {

        try {

            // A failure to load the key, decrypt or parse the JSON throws into the catch at the
            // end of this method.
            val key = serverKeys.loadSymmetric()
            val json = JwtHelper.aesDecryptAuthUrl(key, encData)
            // The decrypted payload carries the access and refresh tokens, so only its arrival is logged
            printer!!.d("TokenSharedCode Access Decrypted json data received")
            val accessTokenResponse = gson.fromJson(json, AccessTokenResponse::class.java)
            // Gson returns null for empty input; in that case the method ends without saving
            // tokens, calling the shared-code API or reporting a result.
            if (accessTokenResponse != null) {

                // A null oAuthToken makes the !! on the next line throw into the catch.
                val accessToken = accessTokenResponse.getoAuthToken()
                printer.i("TokenSharedCode accessToken: " + accessToken!!.accessToken?.takeLast(6))

                // Tokens are saved before the shared-code call because callTokenSharedCodeApi
                // reads the access token from appPref, not from this response.
                AccessTokenResponse.saveAccessToken(accessTokenResponse, printer, appPref!!, "TokenSharedCode")

                // The subject goes to NEW_SUB during forced authentication and otherwise to
                // ACCESS_TOKEN_SUB; a null sub throws into the catch.
                when {
                    appPref.isForceAuthenticate -> appPref.set(Prefs.NEW_SUB, accessToken.sub!!)
                    else -> appPref.set(Prefs.ACCESS_TOKEN_SUB, accessToken.sub!!)
                }
                val refreshTokenAt = Utility.getHumanReadableDate(System.currentTimeMillis())

                // substring(length - 6) keeps the last six characters, for example indices 34 to
                // 39 of a 40-character token. A token shorter than six characters or a null
                // refresh token throws here, and the catch then reports FAILURE_CODE even though
                // the tokens were already saved.
                Smapi.logEvent(
                        SmapiConstants.ID_AUTH,
                        ACCESS_TOKEN_GENERATED_VIA_REFRESH,
                        REFRESH_TOKEN_WORKER,
                        PARAM_NOT_AVAILABLE,
                        SDK_ID,
                        appPref.getSDKId(),
                        "accessToken", accessToken.accessToken!!.substring(accessToken.accessToken!!.length - 6),
                        "refreshToken", accessToken.refreshToken!!.substring(accessToken.refreshToken!!.length - 6),
                        REFRESH_TOKEN_CREATED_AT, refreshTokenAt)

                IDSDKEvents.sendEvent(context,
                        ID_AUTH,   // Module Name
                        ACCESS_TOKEN_GENERATED_VIA_REFRESH,  // Event
                        REFRESH_TOKEN_WORKER,  // Action
                        PARAM_NOT_AVAILABLE,  // Label
                        SDK_ID,  // Composition point
                        appPref.getSDKId(), "accessToken", accessToken.accessToken!!.substring(accessToken.accessToken!!.length - 6), "refreshToken", accessToken.refreshToken!!.substring(accessToken.refreshToken!!.length - 6), REFRESH_TOKEN_CREATED_AT, refreshTokenAt)

                // Resumes the original request with the refreshed access token; targetClientId and
                // exchangeType still hold the values stored by start.
                callTokenSharedCodeApi()

            }
        } catch (e: Exception) {
            // Catches every failure from decryption through logging, so a failure after
            // saveAccessToken still reports FAILURE_CODE.
            e.printStackTrace()

            val result = Result()
            result.code = FAILURE_CODE
            result.message = e.message

            Smapi.logEvent(SmapiConstants.ID_AUTH,  // Module Name
                    REFRESH_TOKEN_FAILED_EXCEPTION + " : " + e.message,  // Event
                    REFRESH_TOKEN_WORKER,  // Action
                    PARAM_NOT_AVAILABLE,  // Label
                    SDK_ID,  // Composition point
                    appPref!!.getSDKId())
            IDSDKEvents.sendEvent(context,
                    ID_AUTH,   // Module Name
                    REFRESH_TOKEN_FAILED_EXCEPTION + " : " + e.message,  // Event
                    REFRESH_TOKEN_WORKER,  // Action
                    PARAM_NOT_AVAILABLE,  // Label
                    SDK_ID,  // Composition point
                    appPref.getSDKId())
            if (iSdkResult != null) {
                iSdkResult.onResult(result)
            }
        }

    }


    /**
     * Sends the stored access token with the exchange parameters to the shared-code endpoint; a
     * 200 response is handed to processTokenSharedCodeResponse for decryption.
     */
    private fun callTokenSharedCodeApi() {
        val body = DataRequestBody()
        printer!!.d("TokenSharedCode body market passed: " + appPref?.market)
        // The access token is read from appPref at this moment, so after a refresh it is the newly
        // saved one; the market comes from preferences as well.
        body.data = Utility.generateTokenSharedCodeBody(context, appPref!!.accessToken, exchangeType, appPref.market, targetClientId)
        printer.d("TokenSharedCode body prepared")
        printer.d("TokenSharedCode targetClientId: $targetClientId")
        printer.d("TokenSharedCode exchangeType: $exchangeType")

        val header = Utility.generateAuthHeader(context)
        printer.d("TokenSharedCode appPref.getSDKId():" + appPref.getSDKId())
        // This endpoint takes the SDK id and header before the body, the reverse of the refresh
        // call's order.
        val call = apiService!!.getTokenSharedCode(appPref.getSDKId(), header, body)
        call.enqueue(object : Callback<JwtResponse> {
            // Events are logged before the failure result is reported; the event string includes
            // the throwable's toString.
            override fun onFailure(call: Call<JwtResponse>, t: Throwable) {

                printer.e("TokenSharedCode onFailure: ", t)
                Smapi.logEvent(
                        SmapiConstants.ID_AUTH,
                        SHAREDCODE_FAILED + " with exception : " + t,
                        SHARED_CODE_WORKER,
                        PARAM_NOT_AVAILABLE,
                        SDK_ID,
                        appPref.getSDKId()
                )
                IDSDKEvents.sendEvent(context,
                        ID_AUTH,   // Module Name
                        SHAREDCODE_FAILED + " with exception : " + t,  // Event
                        SHARED_CODE_WORKER,  // Action
                        PARAM_NOT_AVAILABLE,  // Label
                        SDK_ID,  // Composition point
                        appPref.getSDKId())
                val result = Result()
                result.code = FAILURE_CODE
                result.message = t.message
                if (iSdkResult != null) {
                    iSdkResult.onResult(result)
                }
            }

            // It follows the same branch structure as the refresh callback, but it also logs a
            // SHAREDCODE_FAILED event when the error body is parsed.
            override fun onResponse(call: Call<JwtResponse>, response: Response<JwtResponse>) {

                printer.d("************** TokenSharedCode API Call ***************** ")
                printer.d("TokenSharedCode request:" + response.raw().request().url())
                printer.d("TokenSharedCode Response:--> $response")
                printer.d("TokenSharedCode response.code(): " + response.code())
                val result = Result()

                // A failure to parse the error body reports FAILURE_CODE with a fixed message,
                // provided iSdkResult is set.
                if (response.body() == null) {
                    printer.w("SharedCode  API Call With Empty response Body from server")
                    try {
                        val errorBody = response.errorBody()!!
                        val json = errorBody.string()
                        // An empty error body logs no event and reports FAILURE_CODE.
                        if (!TextUtils.isEmpty(json)) {
                            val jsonObject = JSONObject(json)
                            printer.w("Error : $json")
                            val error = jsonObject.getString("reason")
                            // The HTTP status becomes the result code and the server's reason
                            // becomes both the message and part of the event name.
                            result.code = response.code()
                            result.message = error
                            Smapi.logEvent(
                                    SmapiConstants.ID_AUTH,
                                    SHAREDCODE_FAILED + " : " + error,
                                    SHARED_CODE_WORKER,
                                    PARAM_NOT_AVAILABLE,
                                    SDK_ID,
                                    appPref.getSDKId()
                            )
                            IDSDKEvents.sendEvent(context,
                                    ID_AUTH,   // Module Name
                                    SHAREDCODE_FAILED + " : " + error,  // Event
                                    SHARED_CODE_WORKER,  // Action
                                    PARAM_NOT_AVAILABLE,  // Label
                                    SDK_ID,  // Composition point
                                    appPref.getSDKId())
                            if (iSdkResult != null) {
                                iSdkResult.onResult(result)
                            }
                        } else if (iSdkResult != null) {
                            result.code = FAILURE_CODE
                            result.message = "TokenSharedCode : Error from server"
                            iSdkResult.onResult(result)
                        }
                    } catch (e: Exception) {
                        // The full stack trace is printed, and the exception's toString is
                        // appended to the event name.
                        printer.e("Exception : " + Log.getStackTraceString(e))

                        Smapi.logEvent(
                                SmapiConstants.ID_AUTH,
                                SHAREDCODE_FAILED + " with exception : " + e,
                                SHARED_CODE_WORKER,
                                PARAM_NOT_AVAILABLE,
                                SDK_ID,
                                appPref.getSDKId()
                        )
                        IDSDKEvents.sendEvent(context,
                                ID_AUTH,   // Module Name
                                SHAREDCODE_FAILED + " with exception : " + e,  // Event
                                SHARED_CODE_WORKER,  // Action
                                PARAM_NOT_AVAILABLE,  // Label
                                SDK_ID,  // Composition point
                                appPref.getSDKId())
                        if (iSdkResult != null) {
                            result.code = FAILURE_CODE
                            result.message = "TokenSharedCode : Error from server"
                            iSdkResult.onResult(result)
                        }
                    }

                } else if (response.code() != 200) {

                    // As in the refresh path, this runs only for 2xx codes other than 200; the
                    // body's reason and message are mapped crosswise into the result.
                    result.code = response.code()
                    result.message = response.body()!!.reason
                    result.reason = response.body()!!.message
                    if (iSdkResult != null) {
                        iSdkResult.onResult(result)
                    }

                    Smapi.logEvent(
                            SmapiConstants.ID_AUTH,
                            SHAREDCODE_FAILED + " : " + response.body()!!.reason,
                            SHARED_CODE_WORKER,
                            PARAM_NOT_AVAILABLE,
                            SDK_ID,
                            appPref.getSDKId()
                    )
                    IDSDKEvents.sendEvent(context,
                            ID_AUTH,   // Module Name
                            SHAREDCODE_FAILED + " : " + response.body()!!.reason,  // Event
                            SHARED_CODE_WORKER,  // Action
                            PARAM_NOT_AVAILABLE,  // Label
                            SDK_ID,  // Composition point
                            appPref.getSDKId())
                } else {
                    // The whole body is serialized for the debug log, not just its data field.
                    val responseJson = gson.toJson(response.body())
                    printer.d("TokenSharedCode Response Body: $responseJson")
                    printer.d("TokenSharedCode Response Data: " + response.body().toString())
                    // Only the encrypted data string is passed on; a null value is left to the
                    // decrypt step, whose exception is caught there.
                    processTokenSharedCodeResponse(response.body()!!.data)

                }
            }
        })
    }

    /**
     * Decrypts the shared-code payload, logs the last six characters of the code and reports a
     * result with code 200 and the parsed TokenSharedCode attached.
     */
    private fun processTokenSharedCodeResponse(encData: String?) {

        try {

            val key = serverKeys.loadSymmetric()
            val json = JwtHelper.aesDecryptAuthUrl(key, encData)
            // The decrypted payload carries the shared code, so only its arrival is logged
            printer!!.d("TokenSharedCode Decrypted json data received")
            // A null parse result or a null sharedCode field makes the event arguments below
            // throw, which is caught and reported as FAILURE_CODE.
            val tokenSharedCode = gson.fromJson(json, TokenSharedCode::class.java)

            // takeLast(6) keeps at most six characters, so a shorter code is logged whole; a null
            // inner code logs null.
            Smapi.logEvent(
                    SmapiConstants.ID_AUTH,
                    SHAREDCODE_SUCCESS,
                    SHARED_CODE_WORKER,
                    PARAM_NOT_AVAILABLE,
                    SDK_ID,
                    appPref!!.getSDKId(),
                    SHARED_CODE, tokenSharedCode.sharedCode!!.sharedCode?.takeLast(6)
            )
            IDSDKEvents.sendEvent(context,
                    ID_AUTH,   // Module Name
                    SHAREDCODE_SUCCESS,  // Event
                    SHARED_CODE_WORKER,  // Action
                    PARAM_NOT_AVAILABLE,  // Label
                    SDK_ID,  // Composition point
                    appPref.getSDKId(), SHARED_CODE, tokenSharedCode.sharedCode!!.sharedCode?.takeLast(6))

            // 200 is set as a literal here, not copied from the HTTP response.
            val result = Result()
            result.code = 200
            result.message = "TokenSharedCode successful"
            result.tokenSharedCode = tokenSharedCode
            // With no listener the !! throws into the catch, whose own null check then skips
            // reporting, so nothing is delivered.
            iSdkResult!!.onResult(result)
        } catch (e: Exception) {

            Log.getStackTraceString(e)
            printer!!.e("TokenSharedCode onFailure: $e")
            // The failure result carries the exception's message, which can be null, under
            // FAILURE_CODE.
            val result = Result()
            result.code = FAILURE_CODE
            result.message = e.message
            if (iSdkResult != null) {
                iSdkResult.onResult(result)
            }
        }

    }


}
