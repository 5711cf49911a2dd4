/*
 * Fetches authorization details for the stored SDK id and client id, decrypts them, then either
 * approves the challenge directly or opens the biometric screen. start() enqueues the Retrofit
 * call. Its callback turns transport errors, non-200 statuses and error bodies into a Result for
 * the listener captured from Const.iSdkResult, and passes the data string of a 200 body to
 * processResponse. processResponse decrypts that string with the biometric symmetric key and
 * parses AuthorizationDetails. It stores the challenge and then branches on biometricAlreadyShown
 * and the onboarding flag. Failures there also end as a FAILURE_CODE result.
 */
package com.ixvoza.idsdk.id.authorize

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.network.IApiService
import com.ixvoza.idsdk.id.network.RetrofitAppClient
import com.ixvoza.idsdk.id.network.resbody.AuthorizationDetails
import com.ixvoza.idsdk.id.network.resbody.JwtHelper
import com.ixvoza.idsdk.id.network.resbody.JwtResponse
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.storage.ServerKeys
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.ui.biometric.BiometricAuthScreenActivity
import com.ixvoza.idsdk.utils.AuthConfig
import com.ixvoza.idsdk.utils.Printer
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * biometricAlreadyShown has effect only together with the stored onboarding flag, checked in
 * processResponse.
 */
class GetAuthorizationDetailsWorker(
    private val context: Context,
    private val biometricAlreadyShown: Boolean
) {
    private val apiService: IApiService
    private val appPref: AppSharedPreference?
    private val gson: Gson
    private var authConfig: AuthConfig
    private val printer: Printer?
    private val iSdkResult: ISdkResult?
    private val serverKeys: ServerKeys

    /**
     * Every dependency is built here. Because the client and preferences are forced non-null, a
     * missing one throws at construction, not at start().
     */
    init {
        authConfig = AuthConfig()
        apiService = RetrofitAppClient.getClient(context)!!.create(
            IApiService::class.java
        )
        appPref = AppSharedPreference.getInstance(context)
        gson = Gson()
        serverKeys = ServerKeys(context)
        printer = Printer.getInstance(context)
        // Read once, so a listener set on Const after construction never reaches this instance; a
        // null listener silently drops every result.
        iSdkResult = Const.iSdkResult
        authConfig = gson.fromJson(appPref!!.authConfig, AuthConfig::class.java)
    }

     private fun callGetAuthDetailsApi(){
        val header = Utility.generateAuthDetailsHeader(context)
        val sdkId: String = appPref!!.sdkId
        val clientId: String? = appPref.authClientId
        printer!!.d("biometricAlreadyShown: $biometricAlreadyShown")
        printer.d("header: $header")
        printer.d("appPref.getSDKId(): $sdkId")
        printer.d("clientId: $clientId")
        // The call is asynchronous, so start() returns before either callback runs.
        apiService.getAuthorizationDetails(sdkId,header,clientId,"","").enqueue(object: Callback<JwtResponse>{
            // Reached for transport problems such as no network, where no HTTP status exists, so
            // the generic failure code stands in.
            override fun onFailure(call: Call<JwtResponse>, t: Throwable) {
                printer.e("GetAuthDetails onFailure: $t")
                val result = Result()
                result.code = ErrorCode.FAILURE_CODE
                result.message = t.message
                if (iSdkResult != null) {
                    iSdkResult.onResult(result)
                }
            }

            override fun onResponse(call: Call<JwtResponse>, response: Response<JwtResponse>) {
                printer.d("************** GetAuthDetails API Call ***************** ")
                printer.d("GetAuthDetails request:" + response.raw().request().url().toString())
                printer.d("GetAuthDetails Response:--> $response")
                val result = Result()
                if (response.body() != null) {
                    // A body is only parsed for 2xx statuses, so this catches other 2xx codes. For
                    // example, a 201 with a body is reported as 201 instead of being processed.
                    if (response.code() != 200) {
                        result.code = response.code()
                        result.message = response.body()!!.reason
                        result.reason = response.body()!!.message
                        iSdkResult?.onResult(result)
                    } else {
                        val strResponse = gson.toJson(response.body()!!.data)
                        printer.d("GetAuthDetails Response Body: $strResponse")
                        processResponse(response.body()!!.data)

                    }
                } else {
                    printer.w("GetAuthDetails  API Call With Empty response Body from server")
                    try {
                        // A successful response with no body, such as a 204, has no error body
                        // either. The forced unwrap then throws and is reported as "GetAuthDetails
                        // Exception" with code 204.
                        val strErrorRes = response.errorBody()!!.string()
                        // An empty error body reports the HTTP code and status text.
                        if (!TextUtils.isEmpty(strErrorRes)) {
                            val jsonObject = JSONObject(strErrorRes)
                            printer.w("Error : $strErrorRes")
                            // An error JSON without a "reason" key makes getString throw, which
                            // also lands in the catch below.
                            val errMsg = jsonObject.getString("reason")
                            result.code = response.code()
                            result.message = errMsg
                            iSdkResult?.onResult(result)
                        } else {
                            result.code = response.code()
                            result.message = response.message()
                            iSdkResult?.onResult(result)
                        }
                    } catch (e: Exception) {
                        printer.e("GetAuthDetails Exception: $e")
                        result.code = response.code()
                        result.message = "GetAuthDetails Exception"
                        iSdkResult?.onResult(result)
                    }
                }
            }

        })
    }

    private fun processResponse(encryptedData: String) {
        try {
            // The key is loaded on each call. An error loading it is caught below like a
            // decryption error.
            val biometricKey = serverKeys.loadBiometricSymmetricKey()
            val decryptedJson = JwtHelper.aesDecryptAuthDetails(biometricKey, encryptedData)
            printer!!.d("AuthDetails Decrypted json data: $decryptedJson")
            val details = gson.fromJson(decryptedJson, AuthorizationDetails::class.java)
            // If the decrypted JSON is empty, Gson returns null and the failure goes to the catch.
            if (details != null) {
                appPref!!.setBiometricAuthChallenge(details.biometricAuthChallenge)
                // Both conditions are needed. A caller that already showed biometrics but is not
                // onboarded still gets the biometric screen.
                if (biometricAlreadyShown && appPref.isBiometricOnBoarded) {
                    printer.d("Calling approveAuth")
                    ApproveAuthChallengeWorker(context).start()
                } else {
                    printer.d("Show Biometric..Normal flow")
                    val i = Intent(context, BiometricAuthScreenActivity::class.java)
                    // Required because the context may not be an Activity, and starting an
                    // activity from such a context without a new task throws.
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    i.putExtra(Const.AUTH_TYPE, Const.AUTH_WITH_DEEPLINK)
                    i.putExtra("authorizationDetails", details)
                    context.startActivity(i)
                }
            } else throw IllegalStateException("AuthDetails response without details")
        } catch (e: Exception) {
            Log.getStackTraceString(e)
            printer!!.w("GetAuthDetails onFailure: $e")
            val result = Result()
            result.code = ErrorCode.FAILURE_CODE
            result.message = e.message
            iSdkResult?.onResult(result)
        }
    }

    /**
     * The only public entry point. Each call sends a new request and may deliver another result.
     */
    fun start(){
        callGetAuthDetailsApi()
    }
}
