/*
 * Resets the SDK for logout by sending the reset request with the stored sdkId, an auth header and
 * the app client id, then clearing local state whatever the server answers. The request is
 * enqueued, so the result arrives later on the Retrofit callback thread, which is the main
 * executor when the client comes from RetrofitAppClient.getClient. Both callbacks follow the same
 * order: clear data, release the auth semaphore and lock, log the outcome, then report a Result to
 * the caller's ISdkResult. Clearing wipes preferences, the biometric flags and key, starts a
 * RemoveCookiesThread, and marks basic init as done again.
 */
package com.ixvoza.idsdk.id.logout

import android.content.Context
import android.util.Log
import com.ixvoza.idsdk.IDSdk
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Keys
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.network.IApiService
import com.ixvoza.idsdk.id.network.RetrofitAppClient
import com.ixvoza.idsdk.id.storage.AndroidKeyStore
import com.ixvoza.idsdk.id.storage.AppSharedPreference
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
import okhttp3.ResponseBody
import java.io.IOException
import java.security.KeyStoreException

/*
    All methods that perform logout functionality
 */
internal class ResetSDKWorker(context: Context) {
    private val context: Context = context
    /**
     * Created once per worker. If getClient later rebuilds its Retrofit after an environment
     * change, this worker keeps its existing service and base URL.
     */
    private val apiService: IApiService = RetrofitAppClient.getClient(context)!!
        .create(IApiService::class.java)
    private val appPref: AppSharedPreference? = AppSharedPreference.getInstance(context)
    private val printer: Printer? = Printer.getInstance(context)


    /**
     * Reset SDK Api call with the SDK id in params, used as core logout method.
     */
    private fun callLogoutApi(logoutResult: ISdkResult) {
        // The !! here throws before any request is sent if preferences are unavailable; the later
        // appPref uses rely on the smart cast it gives.
        Smapi.logEvent(
            SmapiConstants.ID_RESET_SDK,
            SmapiConstants.RESET_SDK_REQUEST,
            SmapiConstants.RESET_SDK_WORKER,
            SmapiConstants.PARAM_NOT_AVAILABLE,
            SmapiConstants.SDK_ID, appPref!!.sdkId
        )

        val call: Call<ResponseBody> = apiService.logoutDeviceAndUser(
            appPref.sdkId,
            Utility.generateAuthHeader(context),
            appPref.appClientId
        )
        // enqueue returns at once, so callLogoutApi and performLogoutWithClearData finish before
        // either callback runs.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                printer!!.d("ResetSDK failure call:--->$call")
                // Local data is cleared even when the server call fails, and before the lock is
                // released and the caller is told.
                processLogoutResponse()
                releaseAuthLock()
                // The caller gets FAILURE_CODE with "Reset SDK failed", because the later message
                // assignment replaces the first.
                val result = Result()
                result.message = "ResetSDK: API call failed"
                result.code = ErrorCode.FAILURE_CODE
                result.message = "Reset SDK failed"
                Smapi.logEvent(
                    SmapiConstants.ID_RESET_SDK,
                    SmapiConstants.RESET_SDK_FAILED + " : " + t.message,
                    SmapiConstants.RESET_SDK_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE
                )
                IDSDKEvents.sendEvent(
                    context,
                    SmapiConstants.ID_RESET_SDK,
                    SmapiConstants.RESET_SDK_FAILED + " : " + t.message,
                    SmapiConstants.RESET_SDK_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE
                )

                logoutResult.onResult(result)
            }

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                printer!!.d("************** ResetSDKWorker API Call ***************** ")
                printer.d("ResetSDK Request url: " + response.raw().request().url())
                printer.d("ResetSDK Response: $response")
                printer.d("ResetSDK response.code(): " + response.code())
                // A status outside 2xx is a failure, handled as one.
                if (!response.isSuccessful) return onFailure(call, IOException("HTTP " + response.code()))
                processLogoutResponse()
                releaseAuthLock()
                val result = Result()
                // Any 2xx status is reported as 200, so a 204 from the server still reaches the
                // caller as 200.
                result.code = 200
                result.message = "Reset SDK success"
                Smapi.logEvent(
                    SmapiConstants.ID_RESET_SDK,
                    SmapiConstants.RESET_SDK__SUCCESS,
                    SmapiConstants.RESET_SDK_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE
                )
                IDSDKEvents.sendEvent(
                    context,
                    SmapiConstants.ID_RESET_SDK,
                    SmapiConstants.RESET_SDK__SUCCESS,
                    SmapiConstants.RESET_SDK_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE
                )

                logoutResult.onResult(result)
            }
        })
    }

    /*  Initialize Basic params from logout.

     */
    private fun initAppKeys() {
        printer!!.d("Calling SDK Init Keys from Logout.")
        try {
            // Runs after clearAllPrefsData has wiped preferences, so the basic-init flag is set
            // again; a failure is only logged.
            appPref!!.setBasicInit(Prefs.BASIC_INIT_DONE)
        } catch (ex: Exception) {
            printer.e("Cannot init app keys from logout.$ex")
        }
    }

    /**
     * Process Reset SDK Response and perform all actions that responsible to clear data
     */
    private fun processLogoutResponse() {
        // Any exception in this block skips every later step. For example, if clearAllPrefsData
        // throws, then the biometric flags, key deletion, logout flag, cookie thread and init are
        // all skipped, and the error is only logged; the callers still release the lock and
        // report.
        try {
            appPref!!.environment
            printer!!.d("ResetSDK Clearing all data from preferences")
            Smapi.logEvent(
                SmapiConstants.ID_RESET_SDK,
                SmapiConstants.RESET_SDK_CLEAR_KEYS,
                SmapiConstants.RESET_SDK_WORKER,
                SmapiConstants.PARAM_NOT_AVAILABLE
            )
            IDSDKEvents.sendEvent(
                context,
                SmapiConstants.ID_RESET_SDK,
                SmapiConstants.RESET_SDK_CLEAR_KEYS,
                SmapiConstants.RESET_SDK_WORKER,
                SmapiConstants.PARAM_NOT_AVAILABLE
            )

            appPref.clearAllPrefsData()
            Const.fromBiometricsEnable = false
            Const.onBoardBiometrics = false
            // A KeyStoreException is caught here, so a failed key deletion does not stop the steps
            // that follow.
            try {
                AndroidKeyStore.deleteKey(Keys.BIOMETRIC_AUTH_SYMMETRIC)
            } catch (e: KeyStoreException) {
                printer.e("Exception KeyStoreException " + Log.getStackTraceString(e))
            }
            appPref.setLogoutSuccess(true)
            //clear all cookies
            val removeCookies: Thread = RemoveCookiesThread(context)
            // The cookie thread runs with its own Looper and is not awaited, so the caller may be
            // told before cookies are gone. When it is built, it takes the logout callback from
            // Const.callBackMap.
            removeCookies.start()
            //calling sdk initKeys method
            initAppKeys()

        } catch (e: Exception) {
            Smapi.logEvent(
                SmapiConstants.ID_RESET_SDK,
                SmapiConstants.RESET_SDK_EXCEPTION + " : " + e.message,
                SmapiConstants.RESET_SDK_WORKER,
                SmapiConstants.PARAM_NOT_AVAILABLE
            )
            IDSDKEvents.sendEvent(
                context,
                SmapiConstants.ID_RESET_SDK,
                SmapiConstants.RESET_SDK_EXCEPTION + " : " + e.message,
                SmapiConstants.RESET_SDK_WORKER,
                SmapiConstants.PARAM_NOT_AVAILABLE
            )
            printer!!.e("Exception: LogoutWithClearData : " + Log.getStackTraceString(e))
        }
    }

    private fun releaseAuthLock() {
        printer!!.d("release auth lock: ResetSDKWorker")
        printer.d("Before release in ResetSDKWorker: " + IDSdk.idAuthSemaphore.availablePermits())
        // Releases only when no permit is free, so this call raises the count from 0 to 1 and does
        // nothing when a permit is already free.
        if (IDSdk.idAuthSemaphore.availablePermits() < 1) {
            IDSdk.idAuthSemaphore.release()
        }
        printer.d("After release in ResetSDKWorker: " + IDSdk.idAuthSemaphore.availablePermits())
        Lock.releaseAuthLock(context)
    }

    /**
     * Calls the Reset SDK Api; the auth lock is released once the call has ended and the data is
     * cleared.
     */
    fun performLogoutWithClearData(logoutResult: ISdkResult) {
        // The outcome arrives later through logoutResult, once the request ends and the data is
        // cleared.
        callLogoutApi(logoutResult)
    }
}
