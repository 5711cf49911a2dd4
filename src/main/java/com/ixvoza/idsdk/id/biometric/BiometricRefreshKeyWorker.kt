/*
 * Refreshes the biometric symmetric key. start sends the stored refresh state to the server, and
 * processResponse decrypts the reply with the current biometric key. It then saves the new key
 * expiry, the next refresh state and its expiry, and passes the first LoA key to
 * processGoldPwdOtpKey, which stores that key and turns biometrics on.
 * checkBiometricSymmetricKeyExpiry releases the auth lock and calls start only when Utility
 * reports the key expired. Server and parsing outcomes come back as a Result and are also given to
 * the INIT_KEY callback when it is set.
 */
package com.ixvoza.idsdk.id.biometric

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.network.IApiService
import com.ixvoza.idsdk.id.network.RetrofitAppClient
import com.ixvoza.idsdk.id.network.reqbody.DataRequestBody
import com.ixvoza.idsdk.id.network.resbody.BiometricSymmetricKeyResponse
import com.ixvoza.idsdk.id.network.resbody.JwtHelper
import com.ixvoza.idsdk.id.network.resbody.LoaKeys
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.storage.ServerKeys
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.Lock
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.id.utils.smapi.Smapi
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants
import com.ixvoza.idsdk.utils.Printer
import org.json.JSONObject
import java.io.IOException

// Refreshes the biometric symmetric key using the stored refresh state
class BiometricRefreshKeyWorker(val context: Context) {

    private var apiService: IApiService?
    private val appPref: AppSharedPreference?
    private val gson: Gson
    /**
     * Set at the beginning of start and reused by processResponse for its analytics events.
     */
    private var sdkId: String? = null
    /**
     * Shared Result used only by the failure and empty-list paths of processResponse. The other
     * methods build their own Result.
     */
    private val result: Result
    private val iSdkResult: ISdkResult?
    private val printer: Printer?
    private val serverKeys: ServerKeys


    init {
        appPref = AppSharedPreference.getInstance(context)
        gson = Gson()
        result = Result()
        // Const.callBackMap must be non-null when this is constructed, or the !! throws. A missing
        // INIT_KEY entry just leaves iSdkResult null and suppresses every callback.
        iSdkResult = Const.callBackMap!![Const.INIT_KEY]
        printer = Printer.getInstance(context)
        serverKeys = ServerKeys(context)

        val retrofit = RetrofitAppClient.getClient(context)
        apiService = retrofit!!.create(IApiService::class.java)
    }

    /**
     * A null loaKeys or jwk throws inside the try, so the caller gets FAILURE_CODE and no key is
     * saved.
     */
    private fun processGoldPwdOtpKey(loaName: String, loaKeys: LoaKeys?): Result {
        val result = Result()

        try {
            printer!!.d("kid: " + loaKeys!!.jwk!!.kid)

            // store loa keys
            val key = loaKeys.jwk!!.k
            // Saved through the same ServerKeys object whose loadBiometricSymmetricKey supplies
            // the decryption key in processResponse.
            serverKeys.saveBiometricSymmetricKey(key)

            //store biometric property
            appPref!!.setUseBiometrics(true)

            result.code = 200
            result.message = "Biometrics enabled"

            Smapi.logEvent(SmapiConstants.ID_AUTH, SmapiConstants.BIOMETRICS_ENABLED, SmapiConstants.BIOMETRIC_SYMM_KEY_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, appPref.getSDKId())

            IDSDKEvents.sendEvent(context, SmapiConstants.ID_AUTH, SmapiConstants.BIOMETRICS_ENABLED, SmapiConstants.BIOMETRIC_SYMM_KEY_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, appPref.getSDKId())

            //reset global on-boarded biometrics flag.
            Const.onBoardBiometrics = false
        } catch (e: Exception) {
            Log.getStackTraceString(e)
            printer!!.e("Missing Loa Gold key: $e")
            result.code = ErrorCode.FAILURE_CODE
            result.message = "Loa : Error while processGoldKey"
            if (iSdkResult != null) {
                iSdkResult.onResult(result)
            }
            return result
        }
        // Reached only when the try finished, so the "Biometrics enabled" message set above is
        // replaced here before it is returned and sent.
        result.code = 200
        result.message = "Refresh key success"
        printer!!.d("Refresh key success")
        if (iSdkResult != null) {
            printer.d("Refresh key Completed, sending callback")
            iSdkResult.onResult(result)
        }
        return result

    }

    private fun processResponse(data: String): Result {
        try {
            val refreshKey = serverKeys.loadBiometricSymmetricKey()
            // data is the encrypted payload from the response body. It can only be read with the
            // key currently in storage, and a wrong key or bad payload throws into the catch.
            val jsonData = JwtHelper.aesDecryptAuthUrl(refreshKey, data)
            printer!!.d("Access data decrypted")

            Smapi.logEvent(SmapiConstants.ID_AUTH, SmapiConstants.BIOMETRICS_SYMM_KEY_SUCCESS, SmapiConstants.BIOMETRIC_SYMM_KEY_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.SDK_ID, sdkId)
            IDSDKEvents.sendEvent(context, SmapiConstants.ID_AUTH, SmapiConstants.BIOMETRICS_SYMM_KEY_SUCCESS, SmapiConstants.BIOMETRIC_SYMM_KEY_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, sdkId)

            val biometricSymmetricKeyResponse: BiometricSymmetricKeyResponse = gson.fromJson(jsonData, BiometricSymmetricKeyResponse::class.java)

            //save refresh key expiry
            appPref!!.setBiometricSymmetricKeyExpiry(biometricSymmetricKeyResponse.keyExpDate)

            //save refresh state for next refresh
            appPref.setBiometricRefreshState(biometricSymmetricKeyResponse.refreshState)

            //save refresh state expiry for next refresh
            appPref.setBioRefreshStateExpiry(biometricSymmetricKeyResponse.refreshStateExpDate)

            //process keys
            for (loaKeys in biometricSymmetricKeyResponse.loaKeysList!!) {
                // The return leaves the loop on its first pass, so only the first entry is
                // processed and its Result becomes this method's result. A null list throws into
                // the catch. An empty list skips the loop and saves no key.
                return processGoldPwdOtpKey(loaKeys!!.loaName, loaKeys)
            }
        } catch (e: Exception) {
            // Failures from decryption, JSON parsing or the preference writes end here with
            // FAILURE_CODE and the exception message. Settings saved before the throw are kept.
            e.printStackTrace()
            result.code = ErrorCode.FAILURE_CODE
            result.message = "RefreshKey failed to decrypt: " + e.message
            printer!!.d("RefreshKey failed to decrypt: " + e.message)
            if (iSdkResult != null) {
                printer.d("Refresh key failure:, sending callback")
                iSdkResult.onResult(result)

            }
            return result
        }

        // Reached only when loaKeysList is empty.
        result.code = 200
        result.message = "Refresh key success"
        printer!!.d("Refresh key success")
        if (iSdkResult != null) {
            printer.d("Refresh key Completed, sending callback")
            iSdkResult.onResult(result)
        }
        return result
    }

    private fun releaseAuthLock() {
        printer!!.d("release auth lock: " + "SymmetricKeyExpiryWorker")
        Lock.releaseAuthLock(context)
    }

    @Throws(IOException::class)
    suspend fun checkBiometricSymmetricKeyExpiry(): Result {
        printer!!.i("checkBiometricSymmetricKeyExpiry")
        // The lock is released before the expiry check, so it is released even when no request
        // follows.
        releaseAuthLock()
        // Only an expired key triggers a network refresh. Otherwise the method returns 200 with
        // message NotExpired and sends no callback.
        if (Utility.isBiometricSymmetricExpired(context)) {
            return start()
        }
        val result = Result()
        result.code = 200
        result.message = "NotExpired"
        return result
    }


    @Throws(IOException::class)
    suspend fun start(): Result {
        printer!!.d("BiometricRefreshKeyWorker start")
        sdkId = appPref!!.getSDKId()
        //get current refresh state
        val refreshState = appPref.biometricRefreshState
        //generate request body to get symmetric key for biometrics
        val refreshKeyReqBody = DataRequestBody()
        // The body is built from the stored refresh state, which the previous successful refresh
        // saved in processResponse.
        refreshKeyReqBody.setData(Utility.generateBioRefreshSymmetricKeyBody(context, refreshState))
        printer.d("BiometricRefreshKey body: " + gson.toJson(refreshKeyReqBody))
        val authHeader = Utility.generateAuthHeader(context)
        printer.d("BiometricRefreshKey header generated")
        // execute runs the Retrofit call synchronously on the calling thread. An IOException from
        // it propagates to the caller, as declared, without any callback.
        val response = apiService!!.getBiometricRefreshSymmetricKey(sdkId, authHeader, refreshKeyReqBody).execute()
        printer.d("************** BiometricRefreshKey API Call ***************** ")
        printer.d("BiometricRefreshKey request:" + response.raw().request().url())
        printer.d("BiometricRefreshKey Request Body: " + Utility.bodyToString(response.raw().request().body()))
        printer.d("BiometricRefreshKey Response:--> $response")
        printer.d("BiometricRefreshKey response.code(): " + response.code())
        val result = Result()
        // Retrofit leaves the body null for non-2xx responses; the server error then comes from
        // errorBody. An empty error body reports the HTTP code and status text.
        if (response.body() == null) {
            printer.w("BiometricRefreshKey code API Call failed from server")
            try {
                // A null error body fails the !!, and invalid JSON or a missing reason key makes
                // JSONObject throw. All of these land in the catch below.
                val errorBody = response.errorBody()!!.string()
                if (!TextUtils.isEmpty(errorBody)) {
                    printer.w("response.errorBody(): $errorBody")
                    val message = JSONObject(errorBody).getString("reason")
                    printer.w("Error message : $message")
                    result.code = response.code()
                    result.message = message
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
                printer.d("return 1")
                return result

            } catch (e: Exception) {
                // The callback receives the Result as it stood when the exception hit, which may
                // still hold default values. Control then falls through to return that same Result
                // after the if chain.
                printer.e("BiometricRefreshKey Exception: $e")
                if (iSdkResult != null) {
                    iSdkResult.onResult(result)
                }
            }
        } else if (response.code() == 200) {
            val data = gson.toJson(response.body()!!.data)
            printer.d("BiometricRefreshKey Response Body: $data")
            // Only HTTP 200 with a body goes on to decryption. Any other code with a body takes
            // the else branch.
            return processResponse(response.body()!!.data)
        } else {
            result.code = response.code()
            // The body's reason field fills result.message and its message field fills
            // result.reason.
            result.message = response.body()!!.reason
            result.reason = response.body()!!.message
            if (iSdkResult != null) {
                iSdkResult.onResult(result)
            }
        }
        // Reached from the else branch and after the catch in the null-body branch.
        printer.d("return 2")
        return result
    }
}
