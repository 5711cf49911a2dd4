/*
 * Requests an encrypted authorize URL from the server using the settings in AuthConfig, decrypts
 * it, adjusts its query string, and opens IdGatewayActivity to load it. The public start call
 * records the client and SDK ids, logs the start event, and calls fetchAuthorizeUrl. That method
 * serializes the cookie maps and hands them to callApi, whose asynchronous Retrofit callback
 * either reports a failure or passes the encrypted payload to processAuthorizeUrlResponse. Each
 * failure path that reports anything builds a Result with FAILURE_CODE, passes it to iSdkResult
 * when one is set, and logs through both Smapi and IDSDKEvents. start must run first, because it
 * fills sdkId and clientId, which callApi sends.
 */
package com.ixvoza.idsdk.id.authorize

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import com.google.gson.Gson
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.logout.RemoveCookiesThread
import com.ixvoza.idsdk.id.network.IApiService
import com.ixvoza.idsdk.id.network.RetrofitAppClient
import com.ixvoza.idsdk.id.network.resbody.GetAuthUrlResponse
import com.ixvoza.idsdk.id.network.resbody.JwtHelper
import com.ixvoza.idsdk.id.network.resbody.JwtResponse
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.storage.ServerKeys
import com.ixvoza.idsdk.id.tealium.TealiumConst
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.id.utils.smapi.Smapi
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.AUTHENTICATE_WORKER
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.AUTHORIZE_URL_GENERATED
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.GET_AUTHORIZE_URL_WORKER
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.ID_AUTH
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.NO_INTERNET_CONNECTION_AUTH
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.PARAM_NOT_AVAILABLE
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.REGISTRATION_FLOW_STARTED
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SDKID_AUTH_TRX_ID
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants.SDK_ID
import com.ixvoza.idsdk.ui.IdGatewayActivity
import com.ixvoza.idsdk.utils.AuthConfig
import com.ixvoza.idsdk.utils.Printer

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.text.SimpleDateFormat
import java.util.Calendar

/*
 * This class is responsible for getting Auth-URL from server.
 * */

internal class GetAuthorizeUrlWorker(
    private val authConfig: AuthConfig,
    private val context: Context
) {

    /**
     * Copied once from Const.iSdkResult at construction, so a later change to Const.iSdkResult is
     * not seen by this instance. Every use checks it for null first.
     */
    private var iSdkResult: ISdkResult? = null
    private val gson: Gson = Gson()
    /**
     * Filled by start from appPref. It stays null until then and would be sent as null.
     */
    private var sdkId: String? = null
    private var clientId: String? = null // client id  from the calling app
    /**
     * The `!!` throws a NullPointerException during construction if RetrofitAppClient returns no
     * client.
     */
    private val apiService: IApiService = RetrofitAppClient.getClient(context)!!
        .create(IApiService::class.java)
    /**
     * Set by start and only forwarded to IdGatewayActivity in the launch bundle.
     */
    private var isFromEnableBiometric: Boolean = false
    private val serverKeys: ServerKeys = ServerKeys(context)
    /**
     * Nullable, yet start and every callback dereference it with `!!`, so a null instance fails at
     * the first event log.
     */
    private val appPref: AppSharedPreference? = AppSharedPreference.getInstance(context)
    private val printer = Printer.getInstance(context)

    init {
        iSdkResult = Const.iSdkResult
    }

    /**
     * Runs synchronously inside start. A null uiLocale or pageLook throws at the callApi call
     * below, before any request is made.
     */
    private fun fetchAuthorizeUrl() {
        val uiLocale = authConfig.uiLocale
        val pageLook = authConfig.pageLook

        val cookieCategories = authConfig.cookieCategoriesMap
        val cookieExtraDetails = authConfig.cookieExtraDetailsMap

        // Gson writes a null map as the text "null", and this category string is sent without the
        // check applied to the extra details.
        val cookieCategoriesStr = gson.toJson(cookieCategories)
        var cookieExtraDetailsStr: String? = gson.toJson(cookieExtraDetails)
        val acr: String? = authConfig.acr

        printer.d("cookieCategories:$cookieCategoriesStr")
        printer.d("cookieExtraDetails:$cookieExtraDetailsStr")

        // Any extra-details JSON that is empty or contains the substring "null" is sent as null
        // instead. For example, a null map serializes to "null" and is dropped, and so is a map
        // whose text happens to contain "null".
        cookieExtraDetailsStr =
            if (TextUtils.isEmpty(cookieExtraDetailsStr) || cookieExtraDetailsStr!!.contains("null")) {
                null
            } else {
                cookieExtraDetailsStr
            }


        callApi(uiLocale!!, pageLook!!, cookieCategoriesStr, cookieExtraDetailsStr, acr)

    }

    /**
     * Enqueues the request and returns at once. The outcome arrives later in one of the two
     * callback methods below.
     */
    private fun callApi(
        uiLocale: String,
        pageLook: String,
        cookieCategoriesStr: String,
        cookieExtraDetailsStr: String?,
        acr: String?
    ) {
        apiService.getAuthorizeUrl(
            sdkId,
            Utility.generateAuthHeader(context),
            clientId,
            uiLocale,
            pageLook,
            cookieCategoriesStr,
            cookieExtraDetailsStr,
            acr
        ).enqueue(object :
            Callback<JwtResponse?> {
            // Called when the request could not complete, for example on a network error or a
            // body-conversion failure. The throwable's message becomes the Result message.
            override fun onFailure(call: Call<JwtResponse?>, t: Throwable) {
                printer.e("GetAuthUrl onFailure: $t")

                val result = Result()
                result.code = ErrorCode.FAILURE_CODE
                result.message = t.message

                if (iSdkResult != null) {
                    iSdkResult!!.onResult(result)
                }
                Smapi.logEvent(
                    ID_AUTH, SmapiConstants.AUTHORIZE_URL_GENERATION_FAILED + " : " + t.message,
                    AUTHENTICATE_WORKER, PARAM_NOT_AVAILABLE, SDK_ID, appPref!!.sdkId
                )
                IDSDKEvents.sendEvent(
                    context, ID_AUTH, SmapiConstants.AUTHORIZE_URL_GENERATION_FAILED + " : " + t.message,
                    AUTHENTICATE_WORKER, PARAM_NOT_AVAILABLE, SDK_ID, appPref.sdkId
                )
            }

            override fun onResponse(
                call: Call<JwtResponse?>,
                response: Response<JwtResponse?>
            ) {
                printer.d("************** GetAuthUrl API Call ***************** ")
                printer.d("GetAuthUrl request:" + response.raw().request().url())
                printer.d("GetAuthUrl Response:--> $response")
                printer.d("GetAuthUrl response.code(): " + response.code())
                val result = Result()

                // Only status 200 counts as success. Every other code, including other 2xx codes,
                // goes to the error branch.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        val resBody = gson.toJson(response.body())
                        printer.d("GetAuthUrl Response Body: $resBody")
                        printer.d("GetAuthUrl Response Data: " + response.body()!!.data)
                        // Pairs with the "authorize-url called" timestamp in start, so the two log
                        // lines give the round-trip time.
                        val currentTime = SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS")
                        val currentMsTime = currentTime.format(Calendar.getInstance().time)
                        printer.d("PERFORMANCE authorize-url received: $currentMsTime")

                        val jwtResponse: JwtResponse = response.body()!!
                        // The data field holds the encrypted payload, which
                        // processAuthorizeUrlResponse decrypts.
                        processAuthorizeUrlResponse(jwtResponse.data)
                    }
                } else {
                    // error case
                    try {
                        // The whole error path sits inside a try. If logging or the callback
                        // throws, the catch reports a second Result with a different message and
                        // an EXCEPTION event instead.
                        Utility.printResult(context, response.errorBody())
                        result.code = ErrorCode.FAILURE_CODE
                        result.message = Const.ERROR_MSG
                        if (iSdkResult != null) {
                            iSdkResult!!.onResult(result)
                        }
                        Smapi.logEvent(ID_AUTH, SmapiConstants.AUTHORIZE_URL_GENERATION_FAILED + " : " + Const.ERROR_MSG,
                            AUTHENTICATE_WORKER, PARAM_NOT_AVAILABLE, SDK_ID, appPref!!.sdkId)
                        IDSDKEvents.sendEvent(context, ID_AUTH, SmapiConstants.AUTHORIZE_URL_GENERATION_FAILED + " : " + Const.ERROR_MSG,
                            AUTHENTICATE_WORKER, PARAM_NOT_AVAILABLE, SDK_ID, appPref.sdkId)
                    } catch (e: Exception) {
                        printer.e("Exception : " + Log.getStackTraceString(e))
                        if (iSdkResult != null) {
                            result.code = ErrorCode.FAILURE_CODE
                            result.message = "GetAuthUrl : Error from server"
                            iSdkResult!!.onResult(result)
                        }
                        Smapi.logEvent(ID_AUTH, SmapiConstants.AUTHORIZE_URL_GENERATION_EXCEPTION + " : " + e.message,
                            AUTHENTICATE_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, appPref!!.sdkId)
                        IDSDKEvents.sendEvent(context, ID_AUTH, SmapiConstants.AUTHORIZE_URL_GENERATION_EXCEPTION + " : " + e.message,
                            AUTHENTICATE_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, appPref.sdkId)
                    }
                }
            }
        })
    }


    /**
     * Decrypts the payload with the symmetric key from ServerKeys and parses it into
     * GetAuthUrlResponse. Any exception from decryption, parsing or launching lands in the catch
     * at the end. If Gson returns null, the method returns without reporting a result or starting
     * the activity.
     */
    private fun processAuthorizeUrlResponse(encryptedData: String?) {
        try {
            val mSecretKey = serverKeys.loadSymmetric()
            val decryptedJson: String =
                JwtHelper.aesDecryptAuthUrl(mSecretKey, encryptedData)
            printer.d("Decrypted json data: $decryptedJson")
            val getAuthUrlResponse: GetAuthUrlResponse? =
                gson.fromJson(decryptedJson, GetAuthUrlResponse::class.java)
            if (getAuthUrlResponse != null) {

                printer.d("sdkTrxId: " + getAuthUrlResponse.sdkIdAuthTransactionId)
                printer.d("authUrl: " + getAuthUrlResponse.url)

                Smapi.logEvent(
                    ID_AUTH, AUTHORIZE_URL_GENERATED, PARAM_NOT_AVAILABLE, SDK_ID, appPref!!.sdkId,
                    SDKID_AUTH_TRX_ID, getAuthUrlResponse.sdkIdAuthTransactionId
                )

                IDSDKEvents.sendEvent(
                    context, ID_AUTH, AUTHORIZE_URL_GENERATED, PARAM_NOT_AVAILABLE, SDK_ID, appPref.sdkId,
                    SDKID_AUTH_TRX_ID, getAuthUrlResponse.sdkIdAuthTransactionId
                )

                // The transaction id is stored before the activity starts. It is also passed
                // directly in the bundle.
                appPref.setSdkIdAuthTransactionId(getAuthUrlResponse.sdkIdAuthTransactionId)
                val uri = getAuthUrlResponse.url
                var finalUri = uri

                // Only an existing login_hint is replaced, with the value "USERNAME:" plus the
                // user name. For example, "?a=1&login_hint=x" with userName "bob" becomes
                // "?a=1&login_hint=USERNAME:bob". A URL without login_hint is left unchanged.
                if (!TextUtils.isEmpty(authConfig.userName)) {
                    val username: String? = authConfig.userName
                    val parsedUri = Uri.parse(uri)
                    val newUri =
                        replaceUriParameter(
                            parsedUri,
                            "login_hint",
                            "USERNAME:" + username
                        )

                    finalUri = newUri.toString()
                }

                // Written to a static field shared across the SDK. A null or empty map leaves any
                // earlier value in place.
                val tealiumMap = authConfig.tealiumDataMap
                if (tealiumMap != null && tealiumMap.isNotEmpty()) {
                    TealiumConst.tealiumJsonObj = gson.toJson(tealiumMap)
                    printer.i(TealiumConst.tealiumJsonObj)
                }

                // Appended by plain string concatenation with "&" and no encoding, so this relies
                // on the URL already carrying a query string.
                if (!TextUtils.isEmpty(authConfig.flowType)) {
                    finalUri = "$finalUri&flow=${authConfig.flowType}"
                }
                if(authConfig.appendMvaY) {
                    finalUri = "$finalUri&mva=y"
                }

                // Connectivity is checked only after the URL arrives, and the no-connection case
                // reports its own message.
                if (Utility.checkInternetConnection(context)) {
                    printer.d("clearing cookies before opening webview")
                    // Cookie clearing runs on its own thread and is not waited for, so it can
                    // overlap with the activity starting.
                    RemoveCookiesThread(context).start()
                    val intent = Intent(context, IdGatewayActivity::class.java)
                    // NEW_TASK is needed because the stored context may not be an Activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // The bundle keys are string literals, so the receiving activity must read the
                    // same names.
                    val bundle = Bundle()
                    bundle.putString("sdk-auth-trx-id", getAuthUrlResponse.sdkIdAuthTransactionId)
                    bundle.putString("url", finalUri)
                    bundle.putBoolean("isFromEnableBiometric", isFromEnableBiometric)
                    bundle.putBoolean("autoOtpFlow",authConfig.autoOtpFlow)
                    bundle.putLong("otpFlowTimeInMillis",authConfig.otpFlowDelayTimeInMillis)
                    intent.putExtras(bundle)
                    context.startActivity(intent)
                } else {
                    // No WebView is opened. The caller gets NO_INTERNET_CONNECTION, and the events
                    // carry no sdkId.
                    val result = Result()
                    result.code = ErrorCode.FAILURE_CODE
                    result.message = Const.NO_INTERNET_CONNECTION
                    if (iSdkResult != null) {
                        iSdkResult!!.onResult(result)
                    }

                    Smapi.logEvent(
                        ID_AUTH,
                        NO_INTERNET_CONNECTION_AUTH,
                        GET_AUTHORIZE_URL_WORKER,
                        PARAM_NOT_AVAILABLE
                    )
                    IDSDKEvents.sendEvent(
                        context,
                        ID_AUTH,
                        NO_INTERNET_CONNECTION_AUTH,
                        GET_AUTHORIZE_URL_WORKER,
                        PARAM_NOT_AVAILABLE
                    )
                }
            }

        } catch (e: Exception) {
            // Reached on any failure in decryption, parsing or launching. The exception message is
            // passed through as the Result message.
            e.printStackTrace()

            val result = Result()
            result.code = ErrorCode.FAILURE_CODE
            result.message = e.message
            if (iSdkResult != null) {
                iSdkResult!!.onResult(result)
            }
            Smapi.logEvent(ID_AUTH, SmapiConstants.AUTHORIZE_URL_GENERATION_EXCEPTION + " : " + e.message,
                AUTHENTICATE_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, appPref!!.sdkId)
            IDSDKEvents.sendEvent(context, ID_AUTH, SmapiConstants.AUTHORIZE_URL_GENERATION_EXCEPTION + " : " + e.message,
                AUTHENTICATE_WORKER, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID, appPref.sdkId)
        }
    }

    companion object {

        /**
         * Rebuilds the query in its original name order, substituting newValue for the matching
         * key. queryParameterNames is a set and getQueryParameter returns the first value, so a
         * repeated parameter collapses to a single entry.
         */
        private fun replaceUriParameter(uri: Uri, key: String, newValue: String): Uri {
            val params = uri.queryParameterNames
            val newUri = uri.buildUpon().clearQuery()
            for (param in params) {
                newUri.appendQueryParameter(
                    param,
                    if (param == key) newValue else uri.getQueryParameter(param)
                )
            }
            return newUri.build()
        }
    }

    /**
     * Entry point. It must set clientId, sdkId and the biometric flag before fetchAuthorizeUrl
     * reads them, because the request is built from these fields.
     */
    fun start(isFromEnableBiometric: Boolean) {
        clientId = authConfig.clientId
        sdkId = appPref!!.sdkId
        this.isFromEnableBiometric = isFromEnableBiometric
        Smapi.logEvent(
            ID_AUTH,
            REGISTRATION_FLOW_STARTED,
            GET_AUTHORIZE_URL_WORKER,
            PARAM_NOT_AVAILABLE,
            SDK_ID,
            appPref.sdkId
        )
        IDSDKEvents.sendEvent(
            context,
            ID_AUTH,
            REGISTRATION_FLOW_STARTED,
            GET_AUTHORIZE_URL_WORKER,
            PARAM_NOT_AVAILABLE,
            SDK_ID,
            appPref.sdkId
        )
        // Start timestamp for the performance log, matched by the "received" line in onResponse.
        val currentTime = SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS")
        val currentMsTime = currentTime.format(Calendar.getInstance().time)
        printer.d("PERFORMANCE authorize-url called: $currentMsTime")
        fetchAuthorizeUrl()
    }
}
