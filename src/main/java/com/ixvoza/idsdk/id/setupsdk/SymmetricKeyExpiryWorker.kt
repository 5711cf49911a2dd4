/*
 * Refreshes the server symmetric key when the stored one has expired, then persists the new
 * expiry, refresh state and key data. Callers enter through checkSymmetricKeyExpiry, which
 * releases the auth lock, then either returns "NotExpired" or runs start. start sends a
 * synchronous refresh request and hands a 200 body to processRefreshSymmetricKeyResponse.
 * Otherwise it builds an error Result from the response. Results from start are also pushed to the
 * init callback registered under Const.INIT_KEY, when one exists.
 */
package com.ixvoza.idsdk.id.setupsdk

import android.content.Context
import com.google.gson.Gson
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.network.IApiService
import com.ixvoza.idsdk.id.network.RetrofitAppClient
import com.ixvoza.idsdk.id.network.reqbody.DataRequestBody
import com.ixvoza.idsdk.id.network.resbody.JwtHelper
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.storage.ServerKeys
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.Lock
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.utils.Printer
import org.json.JSONObject

/**
 * Check Symmetric Key Expiry
 */
class SymmetricKeyExpiryWorker(val context: Context) {
    private val appPref: AppSharedPreference?
    private val gson: Gson
    private var apiService: IApiService?
    private var sdkId: String? = null
    private val result: Result
    private val iSdkResult: ISdkResult?
    private val printer: Printer?

    init {
        appPref = AppSharedPreference.getInstance(context)
        gson = Gson()
        result = Result()
        // The `!!` throws if the callback map is null. The entry itself may be absent, which is
        // why every callback call is null-guarded.
        iSdkResult = Const.callBackMap!![Const.INIT_KEY]
        printer = Printer.getInstance(context)
        // Construction fails with an exception if no Retrofit client is available.
        apiService = RetrofitAppClient.getClient(context)!!.create(IApiService::class.java)
    }

    /**
     *  Refresh Symmetric keys
     */
    private fun processRefreshSymmetricKeyResponse(data: String): Result {

        printer!!.d("processRefreshSymmetricKeyResponse")

        // The response is decrypted with the key currently stored. This must happen before
        // saveSymmetric below replaces that key.
        val serverSymmetricKeyInBase64 = ServerKeys(context).loadSymmetric()
        val json = JwtHelper.aesDecryptAuthUrl(serverSymmetricKeyInBase64, data)
        printer.i("RefreshSymmetricKey json decrypted")
        val cleanJson: String = Utility.replaceJSONStrings(json)
        var keyExpDate: Long = 0L
        var refreshState: String? = null
        var refreshStateExpDate: Long = 0L
        // A parse failure or any missing field returns a failure Result before anything is
        // persisted. The three preference writes happen only after all three values parse.
        try {
            val jsonObject = JSONObject(cleanJson)
            keyExpDate = jsonObject.getLong("keyExpDate")
            refreshState = jsonObject.getString("refreshState")
            refreshStateExpDate = jsonObject.getLong("refreshStateExpDate")

        } catch (e: Exception) {
            result.code = ErrorCode.FAILURE_CODE
            result.message = "RefreshSymmetricKey Error: ${e.message}"
            iSdkResult?.onResult(result)
            return result
        }
        appPref!!.setSymmetricKeyExpiry(keyExpDate)
        appPref.setChannelKeyRefreshState(refreshState)
        appPref.setRefreshStateExpiry(refreshStateExpDate)
        // Stores the whole cleaned JSON together with the new expiry and refresh state.
        ServerKeys(context).saveSymmetric(cleanJson, keyExpDate, refreshState)
        result.code = 200
        result.message = "Refresh key success"
        printer.d("Refresh key success")

        if (iSdkResult != null) {
            printer.d("Refresh key completed, sending callback")
            iSdkResult.onResult(result)
        }

        return result
    }

    private fun releaseAuthLock() {
        printer!!.d("release auth lock: SymmetricKeyExpiryWorker")
        Lock.releaseAuthLock(context)
    }

    suspend fun checkSymmetricKeyExpiry(): Result {
        // The auth lock is released before the expiry check, so it is freed on both branches.
        releaseAuthLock()
        val isExpired = Utility.isSymmetricExpired(context)
        return if (isExpired) {
            start()
        } else {
            // The not-expired path does not notify the init callback.
            val result = Result()
            result.code = 200
            result.message = "NotExpired"
            result
        }
    }

    suspend fun start(): Result {
        printer!!.d("SymmetricKeyExpiryWorker start")
        sdkId = appPref!!.getSDKId()
        val refreshState = appPref.refreshState
        //Send initial call
        val body = DataRequestBody()
        // The stored refresh state goes into the request body.
        body.setData(Utility.generateRefreshSymmetricKeyBody(context, refreshState))
        printer.d("RefreshSymmetricKey body: ${gson.toJson(body)}")
        val header = Utility.generateAuthHeader(context)
        printer.d("RefreshSymmetricKey header generated")
        // execute() is synchronous, so the calling thread blocks for the whole request. On Android
        // that thread must not be the main thread.
        val resBody = apiService!!.getRefreshSymmetricKey(sdkId, header, body).execute()

        printer.d("************** RefreshSymmetricKey API Call ***************** ")
        printer.d("RefreshSymmetricKey request:" + resBody.raw().request().url())
        printer.d("RefreshSymmetricKey Request Body: " + Utility.bodyToString(resBody.raw().request().body()))
        printer.d("RefreshSymmetricKey Response:--> $resBody")
        printer.d("RefreshSymmetricKey response.code(): " + resBody.code())
        val result = Result()
        // Retrofit leaves the body null for unsuccessful responses. In that case the error body is
        // parsed for a "reason" field.
        if (resBody.body() == null) {
            printer.w("RefreshSymmetricKey code API Call failed from server")
            try {
                val errorBody = resBody.errorBody()
                    val errBody = errorBody!!.string()
                // An empty error body fails to parse and is reported by the catch below.
                printer.w("response.errorBody(): $errBody")
                // For example, a 401 with {"reason":"expired"} yields Result(code 401, message
                // "expired").
                val jsonObject = JSONObject(errBody)
                val message = jsonObject.getString("reason")
                printer.w("Error message : $message")
                result.code = resBody.code()
                result.message = message
                iSdkResult?.onResult(result)
                printer.d("return 1")
                return result
            } catch (e: Exception) {
                printer.e("RefreshSymmetricKey Exception: $e")
                result.code = resBody.code()
                result.message = "RefreshSymmetricKey Error: ${e.message}"
                iSdkResult?.onResult(result)
            }
        } else {
            // Only 200 is processed. Another success code such as 201 is reported as a Result with
            // that code.
            if (resBody.code() == 200) {
                val data = gson.toJson(resBody.body()!!.getData())
                printer.d("RefreshSymmetricKey Response Body: $data")
                // The `!!` throws if the response carries no data field.
                return processRefreshSymmetricKeyResponse(resBody.body()!!.getData()!!)
            } else {
                result.code = resBody.code()
                result.message = resBody.body()!!.getReason()
                result.reason = resBody.body()!!.getMessage()
                iSdkResult?.onResult(result)
            }
        }
        printer.d("return 2")

        return result
    }
}
