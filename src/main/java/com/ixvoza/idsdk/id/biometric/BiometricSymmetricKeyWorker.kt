/*
 * Requests a biometric symmetric key from the server, decrypts the returned payload with the
 * stored symmetric key, saves each key it contains and reports the outcome through the shared
 * result callback. Construction gathers the API client, preferences, key storage, printer and the
 * callback held in Const. start() logs a request event and enqueues the call. The Retrofit
 * callback sends a 200 response with a body to processResponse, which parses a key list and calls
 * processGoldPwdOtpKey for each entry. Other outcomes become a Result carrying the HTTP code or
 * FAILURE_CODE, and Const.isFromBiometricRefreshChannel decides whether success yields an access
 * token or a "Biometrics enabled" result.
 */
package com.ixvoza.idsdk.id.biometric

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.ixvoza.idsdk.id.accesstoken.AccessToken
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.network.IApiService
import com.ixvoza.idsdk.id.network.RetrofitAppClient
import com.ixvoza.idsdk.id.network.reqbody.DataRequestBody
import com.ixvoza.idsdk.id.network.resbody.BiometricSymmetricKeyResponse
import com.ixvoza.idsdk.id.network.resbody.JwtHelper
import com.ixvoza.idsdk.id.network.resbody.JwtResponse
import com.ixvoza.idsdk.id.network.resbody.LoaKeys
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.storage.ServerKeys
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.id.utils.smapi.Smapi
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants
import com.ixvoza.idsdk.utils.Printer
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each instance serves one request. The callback is read from Const once, at construction, so a
 * later change to Const.iSdkResult does not reach a worker that already exists.
 */
class BiometricSymmetricKeyWorker(private val context: Context, challenge: String?) {
    private val apiService: IApiService
    private val appPref: AppSharedPreference?
    private val gson: Gson
    private val serverKeys: ServerKeys
    private val printer: Printer?
    private var sdkId: String? = null
    /**
     * May be null. Every report is guarded, so with no callback the outcomes are only logged.
     */
    private val iSdkResult: ISdkResult?

    private fun callBiometricSymmetricKeyApi() {
        val biometricKey = appPref!!.biometricKeyChallenge
        val requestBody = DataRequestBody()
        requestBody.data = Utility.generateBiometricSymKeyBody(context, biometricKey)
        printer!!.d("BiometricSymKey body:" + gson.toJson(requestBody))
        val authHeader = Utility.generateAuthHeader(context)
        printer.d("BiometricSymKey header generated")
        val responseCall = apiService.getBiometricSymmetricKey(requestBody, sdkId, authHeader)
        responseCall.enqueue(object : Callback<JwtResponse?> {
            override fun onResponse(
                    call: Call<JwtResponse?>,
                    response: Response<JwtResponse?>,
            ) {
                printer.d("************** BiometricSymmetricKey API Call ***************** ")
                printer.d(
                        "BiometricSymKey request:" + response.raw().request().url())
                printer.d(
                        "BiometricSymKey Request Body: " + Utility.bodyToString(
                                response.raw().request().body()))
                printer.d("BiometricSymKey Response:--> $response")
                printer.d("BiometricSymKey response.code(): " + response.code())
                val result = Result()
                // A response counts as a success only when it has both a parsed body and code 200.
                // A non-200 response that still has a body reports its HTTP code and the body's
                // text fields, and logs a failure event that carries the body's reason.
                if (response.body() != null) {
                    if (response.code() == 200) {
                        val resp: String = gson.toJson(response.body()!!.data)
                        printer.d("BiometricSymKey Response Body: $resp")
                        // If decryption or parsing fails, processResponse reports FAILURE_CODE.
                        processResponse(response.body()!!.data!!)
                    } else {
                        result.code = response.code()
                        result.message = response.body()!!.reason
                        result.reason = response.body()!!.message

                        Smapi.logEvent(SmapiConstants.ID_AUTH,
                                SmapiConstants.BIOMETRICS_SYMM_KEY_FAILED + " : " + response.body()!!.reason,
                                SmapiConstants.BIOMETRIC_SYMM_KEY_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, sdkId)

                        IDSDKEvents.sendEvent(context,
                                SmapiConstants.ID_AUTH,
                                SmapiConstants.BIOMETRICS_SYMM_KEY_FAILED + " : " + response.body()!!.reason,
                                SmapiConstants.BIOMETRIC_SYMM_KEY_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, sdkId)
                        if (iSdkResult != null) {
                            iSdkResult.onResult(result)
                        }
                    }
                } else {
                    printer.w("BiometricSymKey  API Call With Empty Body")
                    // A null error body throws here and lands in the catch. So does an error JSON
                    // without "reason". An empty error body reports the HTTP code and status text.
                    try {
                        val message = response.errorBody()!!.string()
                        if (!TextUtils.isEmpty(message)) {
                            val jsonObject = JSONObject(message)
                            val reason = jsonObject.getString("reason")
                            result.code = response.code()
                            result.message = reason

                            Smapi.logEvent(SmapiConstants.ID_AUTH,
                                    SmapiConstants.BIOMETRICS_SYMM_KEY_FAILED + " : " + reason,
                                    SmapiConstants.BIOMETRIC_SYMM_KEY_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, sdkId)
                            IDSDKEvents.sendEvent(context,
                                    SmapiConstants.ID_AUTH,
                                    SmapiConstants.BIOMETRICS_SYMM_KEY_FAILED + " : " + reason,
                                    SmapiConstants.BIOMETRIC_SYMM_KEY_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, sdkId)
                            if (iSdkResult != null) {
                                iSdkResult.onResult(result)
                            }
                        } else {
                            result.code = response.code()
                            result.message = response.message()
                            if (iSdkResult != null) {
                                iSdkResult.onResult(result)
                            }
                        }
                    } catch (e: Exception) {
                        printer.e("BiometricSymKey Exception: $e")
                        result.code = response.code()
                        result.message = "BiometricSymKey Exception"
                        if (iSdkResult != null) {
                            iSdkResult.onResult(result)
                        }
                    }
                }
            }

            // Reached when no HTTP response was obtained, for example on a network error. The
            // caller gets FAILURE_CODE and the throwable's message, and no failure event is
            // logged.
            override fun onFailure(call: Call<JwtResponse?>, t: Throwable) {
                printer.e("BiometricSymKey onFailure: $t")
                val result = Result()
                result.code = ErrorCode.FAILURE_CODE
                result.message = t.message
                if (iSdkResult != null) {
                    iSdkResult.onResult(result)
                }
            }
        })
    }

    @Throws(JSONException::class)
    private fun checkPublicKey(loaKeys: LoaKeys) {
        if (!TextUtils.equals("RSA", loaKeys.kty)) {
            printer!!.w("Unsupported key type (" + loaKeys.kty + ")")
            throw JSONException("Unsupported key type (" + loaKeys.kty + ")")
        }
        if (!TextUtils.equals("enc", loaKeys.use)) {
            printer!!.w("Unsupported key use (" + loaKeys.use + ")")
            throw JSONException("Unsupported key use (" + loaKeys.use + ")")
        }
        if (TextUtils.isEmpty(loaKeys.n)) {
            printer!!.w("Missing modulus")
            throw JSONException("Missing modulus")
        }
        if (TextUtils.isEmpty(loaKeys.e)) {
            printer!!.w("Missing exponent")
            throw JSONException("Missing exponent")
        }
    }


    /**
     * Saves the entry's jwk.k as the biometric symmetric key and turns on biometrics in
     * preferences. A null entry or a missing jwk throws before anything is saved and reports
     * FAILURE_CODE. processResponse calls this once per list entry, so the callback fires once for
     * each entry.
     */
    private fun processGoldPwdOtpKey(oidcLoa: String?, jsonKeyObj: LoaKeys?) {
        val result = Result()
        try {
            printer!!.d("kid: " + jsonKeyObj!!.jwk!!.kid)

            val key = jsonKeyObj.jwk!!.k

            serverKeys.saveBiometricSymmetricKey(key)
            appPref!!.setUseBiometrics(true)
            // In the refresh flow the caller receives an access token built from the stored token
            // fields. Otherwise it receives code 200 with "Biometrics enabled".
            if (Const.isFromBiometricRefreshChannel) {
                sendAccessToken()
            } else {
                Const.isFromBiometricRefreshChannel = false
                result.code = 200
                result.message = "Biometrics enabled"
                if (iSdkResult != null)
                    iSdkResult.onResult(result)
            }
            // These flags are written only after the result has been reported, so a callback that
            // reads them synchronously still sees the earlier values.
            Const.onBoardBiometrics = false
            appPref.set(Prefs.BIOMETRIC_ONBOARDED, true)
            appPref.set(Prefs.BIOMETRIC_DISABLED, false)


            Smapi.logEvent(SmapiConstants.ID_AUTH,
                    SmapiConstants.BIOMETRICS_ENABLED,
                    SmapiConstants.BIOMETRIC_SYMM_KEY_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, appPref.getSDKId())

            IDSDKEvents.sendEvent(context,
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.BIOMETRICS_ENABLED,
                    SmapiConstants.BIOMETRIC_SYMM_KEY_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, appPref.getSDKId())


        } catch (e: Exception) {
            Log.getStackTraceString(e)
            printer!!.e("Missing Loa Gold key: $e")
            result.code = ErrorCode.FAILURE_CODE
            result.message = "Loa : Error while processGoldKey"
            if (iSdkResult != null) {
                iSdkResult.onResult(result)
            }
        }
    }

    /**
     * Decrypts the payload with the key returned by serverKeys.loadSymmetric() and parses it as a
     * BiometricSymmetricKeyResponse. Any failure in decryption, in parsing or from a null key list
     * reports FAILURE_CODE with the exception message. The success event is logged before parsing,
     * so it appears even when parsing then fails.
     */
    private fun processResponse(data: String) {
        try {

            val key = serverKeys.loadSymmetric()
            val decryptedResponse: String? = JwtHelper.aesDecryptAuthUrl(key, data)
            printer!!.d("Access Decrypted json data received")

            Smapi.logEvent(SmapiConstants.ID_AUTH,
                    SmapiConstants.BIOMETRICS_SYMM_KEY_SUCCESS,
                    SmapiConstants.BIOMETRIC_SYMM_KEY_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, sdkId)

            IDSDKEvents.sendEvent(context,
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.BIOMETRICS_SYMM_KEY_SUCCESS,
                    SmapiConstants.BIOMETRIC_SYMM_KEY_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, sdkId)
            val symResp: BiometricSymmetricKeyResponse = gson.fromJson(
                    decryptedResponse,
                    BiometricSymmetricKeyResponse::class.java
            )
            // processGoldPwdOtpKey catches its own errors, so a bad entry does not stop the loop.
            // An empty list sends no callback at all, yet the expiry values below are still
            // stored.
            for (jsonKeyObj in symResp.loaKeysList!!) {
                val oidcLoa = jsonKeyObj!!.loaName
                processGoldPwdOtpKey(oidcLoa, jsonKeyObj)
            }

            // The expiry and refresh-state values are saved only after every entry has been
            // handled, and only if none of the steps above threw.
            appPref!!.setBiometricSymmetricKeyExpiry(symResp.keyExpDate)
            appPref.setBiometricRefreshState(symResp.refreshState)
            appPref.setBioRefreshStateExpiry(symResp.refreshStateExpDate)
        } catch (e: Exception) {
            e.printStackTrace()
            val result = Result()
            result.code = ErrorCode.FAILURE_CODE
            result.message = "BiometricSymKey failed to decrypt: " + e.message
            if (iSdkResult != null) {
                iSdkResult.onResult(result)
            }
        }
    }

    /**
     * Reports code 200 with an AccessToken built from the token fields held in preferences.
     */
    private fun sendAccessToken() {

        val token = appPref!!.accessToken
        val tokenType = appPref.accessTokenType
        val sub = appPref.accessTokenSub
        val acr = appPref.accessTokenAcr
        val loginType = Const.BIOMETRICS_LOGIN

        // Built from the stored token fields, with the login type always set to BIOMETRICS_LOGIN.
        val accessToken = AccessToken(token, tokenType, sub, acr, loginType)
        val result = Result()
        result.code = 200
        result.message = "AccessToken generated: " + appPref.accessToken
        result.accessToken = accessToken
        // Clearing the flag here means the next worker reports "Biometrics enabled" unless
        // something sets the flag again.
        Const.isFromBiometricRefreshChannel = false
        if (iSdkResult != null)
            iSdkResult.onResult(result)
    }

    /**
     * Entry point. Constructing the worker sends nothing; this reads the SDK id, logs the request
     * event and then issues the call.
     */
    fun start() {
        sdkId = appPref!!.getSDKId()

        Smapi.logEvent(SmapiConstants.ID_AUTH,
                SmapiConstants.BIOMETRICS_SYMM_KEY_REQUEST,
                SmapiConstants.BIOMETRIC_SYMM_KEY_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, sdkId)

        IDSDKEvents.sendEvent(context,
                SmapiConstants.ID_AUTH,
                SmapiConstants.BIOMETRICS_SYMM_KEY_REQUEST,
                SmapiConstants.BIOMETRIC_SYMM_KEY_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, sdkId)

        callBiometricSymmetricKeyApi()
    }

    /**
     * Runs after the property initializers. The !! throws if RetrofitAppClient returns no client,
     * so construction fails before any request is made.
     */
    init {
        apiService = RetrofitAppClient.getClient(context)!!.create(IApiService::class.java)
        appPref = AppSharedPreference.getInstance(context)
        gson = Gson()
        serverKeys = ServerKeys(context)
        printer = Printer.getInstance(context)
        iSdkResult = Const.iSdkResult
    }
}
