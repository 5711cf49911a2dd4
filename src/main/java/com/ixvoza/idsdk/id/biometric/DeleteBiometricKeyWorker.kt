/*
 * Turns off biometric sign-in for the SDK by removing the biometric key on the server first and
 * clearing local biometric state only after a 2xx reply. There are two entry points: start() shows
 * a biometric prompt and calls the delete API only after a valid authentication, while
 * startSubMismatchDelete() calls the API at once with the marker "isFromSubMismatch". That marker
 * passes unchanged through callDeleteBiometricApi into processResponse, where it chooses between
 * reopening biometric onboarding and reporting success. Results reach the caller through the
 * ISdkResult captured from Const at construction, and each step logs the same sdkId to both Smapi
 * and IDSDKEvents.
 */
package com.ixvoza.idsdk.id.biometric

import android.content.Context
import android.content.Intent
import android.security.keystore.KeyPermanentlyInvalidatedException

import androidx.biometric.BiometricPrompt

import com.ixvoza.idsdk.R
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Prefs
import com.ixvoza.idsdk.id.network.IApiService
import com.ixvoza.idsdk.id.network.RetrofitAppClient
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.utils.Biometric
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.id.utils.smapi.Smapi
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants
import com.ixvoza.idsdk.ui.biometric.OnBoardBiometricActivity
import com.ixvoza.idsdk.utils.Printer

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * All properties except biometric are assigned once in the init block at the end of the class, so
 * they are set before either entry point can run. The biometric field is replaced each time the
 * prompt is shown, including on every retry.
 */
internal class DeleteBiometricKeyWorker(private val context: Context) {
    private val apiService: IApiService
    /**
     * Nullable, but each method dereferences it once with !! and Kotlin then smart-casts the later
     * uses in that scope, including those inside the anonymous callbacks; a null printer would
     * throw at that first use.
     */
    private val printer: Printer?
    private val iSdkResult: ISdkResult?
    private var biometric: Biometric? = null
    /**
     * Read once from AppSharedPreference.getInstance; init dereferences it with !! to read sdkId,
     * so construction throws if it is null.
     */
    private val appPref: AppSharedPreference?
    private val sdkId: String
    /**
     * Sends the delete request for sdkId asynchronously with an auth header built just before the
     * call. enqueue returns at once, and Retrofit later calls exactly one of onResponse or
     * onFailure. isFromSubMismatch is passed unchanged to processResponse: "isFromSubMismatch"
     * comes from startSubMismatchDelete, and "" comes from the prompt path.
     */
    private fun callDeleteBiometricApi(isFromSubMismatch: String) {
        printer!!.d("DeleteBiometricKey callDeleteBiometricApi : isFromSubMismatch:--> $isFromSubMismatch")
        val authHeader = Utility.generateAuthHeader(context)
        val call = apiService.deleteBiometricKey(sdkId, authHeader)
        call.enqueue(object : Callback<Void?> {
            override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                printer.d("************** DeleteBiometricKey API Call ***************** ")
                printer.d("DeleteBiometricKey request:" + response.raw().request().url())
                printer.d("DeleteBiometricKey Response:--> $response")
                // An HTTP error status means the server kept the key, so local state stays as well.
                if (!response.isSuccessful) return fail(iSdkResult, "DeleteBiometricKey failed: " + response.code())
                // These success events are sent only after the status check above and before any
                // local state is touched.
                Smapi.logEvent(
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.DELETE_BIOMETRIC_SUCCESS,
                    SmapiConstants.DELETE_BIOMETRIC_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.SDK_ID,
                    sdkId
                )
                IDSDKEvents.sendEvent(
                    context,
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.DELETE_BIOMETRIC_SUCCESS,
                    SmapiConstants.DELETE_BIOMETRIC_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.SDK_ID,
                    sdkId
                )
                // Only a 2xx reply gets here, so local biometric state is cleared.
                processResponse(isFromSubMismatch)
            }

            // Reached when no HTTP reply arrives, for example on a network or conversion error.
            // The message comes from Throwable.message, which can be null, and no local state is
            // changed here.
            override fun onFailure(call: Call<Void?>, t: Throwable) {
                printer!!.e("DeleteBiometricKey onFailure: $t")
                val result = Result()
                result.code = ErrorCode.FAILURE_CODE
                result.message = t.message
                Smapi.logEvent(
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.DELETE_BIOMETRIC_FAILED + " : " + t,
                    SmapiConstants.DELETE_BIOMETRIC_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.SDK_ID,
                    sdkId
                )
                IDSDKEvents.sendEvent(
                    context,
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.DELETE_BIOMETRIC_FAILED + " : " + t,
                    SmapiConstants.DELETE_BIOMETRIC_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.SDK_ID,
                    sdkId
                )
                // Builds the same kind of Result as fail(), but with the throwable's message; if
                // no listener was in Const, the failure is only logged.
                if (iSdkResult != null) iSdkResult.onResult(result)
            }
        })
    }

    /**
     * Wraps a message in a Result with ErrorCode.FAILURE_CODE and hands it to the listener; with a
     * null listener it does nothing. It is the counterpart of success(), which uses code 200.
     */
    private fun fail(result: ISdkResult?, message: String?) {
        val result1 = Result()
        result1.code = ErrorCode.FAILURE_CODE
        result1.message = message
        result?.onResult(result1)
    }

    /**
     * Runs only after a 2xx delete reply. Every call first marks biometrics as disabled, unused
     * and not onboarded, and resets two Const flags. The sub-mismatch branch then clears only the
     * biometric keys and opens onboarding without calling the listener, while the other branch
     * clears keys and tokens and reports success. Any exception is printed and swallowed, so in
     * that case the listener gets no result.
     */
    private fun processResponse(isFromSubMismatch: String) {
        try {
            printer!!.d("clear biometrics keys")
            appPref!!.set(Prefs.BIOMETRIC_DISABLED, true)
            appPref.setUseBiometrics(false)
            appPref.set(Prefs.BIOMETRIC_ONBOARDED, false)
            Const.fromBiometricsEnable = false
            Const.onBoardBiometrics = false
            // Exact string equality with the marker: any other value, including the "" sent by the
            // prompt path, takes the else branch.
            if (isFromSubMismatch == "isFromSubMismatch") {
                appPref.clearBiometricKeys()
                val newIntent = Intent(
                    context,
                    OnBoardBiometricActivity::class.java
                )
                // Needed because the context need not be an Activity, and Android refuses to start
                // an activity from a non-Activity context without this flag.
                newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // On this branch the listener is never called; the flow continues in
                // OnBoardBiometricActivity.
                context.startActivity(newIntent)
            } else {
                appPref.clearBiometricKeyAndTokens()
                success(iSdkResult, "Biometric disabled")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a Biometric helper with the prompt texts and starts authentication. The callback then
     * does one of three things: it ends the flow with fail(), re-shows the prompt by calling this
     * method again, or calls the delete API. Exceptions thrown while building or starting the
     * prompt are caught at the bottom and reported as INIT_CANCELLED_MSG.
     */
    private fun showBiometricAuthScreen() {
        printer!!.d("showing biometric screen")
        try {
            val resources = context.resources
            // When resources are unavailable, the constant texts from Const are used instead of
            // the localized strings.
            if (resources != null) {
                biometric =
                    Biometric(
                        context,
                        resources.getString(R.string.biometric_popup_app_title),
                        resources.getString(R.string.biometric_popup_auth_title),
                        resources.getString(R.string.biometric_popup_cancel_button)
                    )
            } else {
                printer.e("Resources are null. setting default biometric text")
                biometric = Biometric(context, Const.MVA_APP_TITLE, Const.MVA_BIOMETRIC_SUBTITLE, Const.MVA_BIOMETRIC_NEGATIVE_BUTTON)
            }
            // The helper is stored in the field so that the success callback can validate the
            // result with the same instance that started the prompt.
            biometric!!.authenticate(context, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    printer.d("BiometricPrompt onAuthenticationError $errorCode : errString : $errString")
                    Smapi.logEvent(
                        SmapiConstants.ID_AUTH,
                        SmapiConstants.BIOMETRIC_ERROR + " : " + errString,
                        SmapiConstants.DELETE_BIOMETRIC_WORKER,
                        SmapiConstants.PARAM_NOT_AVAILABLE,
                        SmapiConstants.SDK_ID,
                        sdkId
                    )
                    IDSDKEvents.sendEvent(
                        context,
                        SmapiConstants.ID_AUTH,
                        SmapiConstants.BIOMETRIC_ERROR + " : " + errString,
                        SmapiConstants.DELETE_BIOMETRIC_WORKER,
                        SmapiConstants.PARAM_NOT_AVAILABLE,
                        SmapiConstants.SDK_ID,
                        sdkId
                    )
                    // Lockouts, cancellations and errors a new prompt would meet again at once end
                    // the flow; any other error re-shows the prompt
                    if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                        // Both lockout codes end the flow with the same message that a cancel
                        // produces.
                        Const.wasShowingBiometricPrompt = false
                        fail(iSdkResult, ErrorCode.INIT_CANCELLED_MSG)
                    } else if (errorCode == BiometricPrompt.ERROR_CANCELED || errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                        errorCode == BiometricPrompt.ERROR_HW_UNAVAILABLE || errorCode == BiometricPrompt.ERROR_NO_SPACE ||
                        errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT || errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL ||
                        errorCode == BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED
                    ) {
                        // Every code in this list gives the listener the same INIT_CANCELLED_MSG.
                        // Only the logged errString tells a user cancel apart from missing
                        // hardware or enrolment.
                        fail(iSdkResult, ErrorCode.INIT_CANCELLED_MSG)
                        Const.wasShowingBiometricPrompt = false
                    } else {
                        printer.d("BiometricPrompt disappeared due to app in background or device lock")
                        Const.wasShowingBiometricPrompt = true
                        // Each retry builds a new Biometric and prompt. It repeats for as long as
                        // errors outside the codes above keep arriving. The flag set above marks
                        // that a prompt is being re-shown.
                        showBiometricAuthScreen()
                    }
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    printer.d("BiometricPrompt onAuthenticationSucceeded")
                    // Clears the flag that the retry branch sets before it re-shows the prompt.
                    Const.wasShowingBiometricPrompt = false
                    Smapi.logEvent(
                        SmapiConstants.ID_AUTH,
                        SmapiConstants.BIOMETRIC_SUCCESS,
                        SmapiConstants.DELETE_BIOMETRIC_WORKER,
                        SmapiConstants.PARAM_NOT_AVAILABLE,
                        SmapiConstants.SDK_ID,
                        sdkId
                    )
                    IDSDKEvents.sendEvent(
                        context,
                        SmapiConstants.ID_AUTH,
                        SmapiConstants.BIOMETRIC_SUCCESS,
                        SmapiConstants.DELETE_BIOMETRIC_WORKER,
                        SmapiConstants.PARAM_NOT_AVAILABLE,
                        SmapiConstants.SDK_ID,
                        sdkId
                    )
                    // Only a result that the helper accepts leads to the delete API. The empty
                    // marker makes processResponse report success later instead of opening
                    // onboarding.
                    val validResult = biometric!!.isValidResult(result)
                    if (validResult) {
                        callDeleteBiometricApi("")
                    } else {
                        printer.d("BiometricPrompt onAuthenticationSucceeded result not valid")
                        // This branch calls neither fail() nor success() itself.
                        biometric!!.cancel()
                    }
                }

                // A single unrecognised attempt leaves the prompt open for another try, so nothing
                // is reported here.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Const.wasShowingBiometricPrompt = false
                    Smapi.logEvent(
                        SmapiConstants.ID_AUTH,
                        SmapiConstants.BIOMETRIC_ERROR + " : Biometric not recognized",
                        SmapiConstants.DELETE_BIOMETRIC_WORKER,
                        SmapiConstants.PARAM_NOT_AVAILABLE,
                        SmapiConstants.SDK_ID,
                        sdkId
                    )
                    IDSDKEvents.sendEvent(
                        context,
                        SmapiConstants.ID_AUTH,
                        SmapiConstants.BIOMETRIC_ERROR + " : Biometric not recognized",
                        SmapiConstants.DELETE_BIOMETRIC_WORKER,
                        SmapiConstants.PARAM_NOT_AVAILABLE,
                        SmapiConstants.SDK_ID,
                        sdkId
                    )
                    printer.e("BiometricPrompt onAuthenticationFailed : Biometric not recognized")
                }
            })
        } catch (e: Exception) {
            // Key invalidation is detected through the cause of the caught exception, not the
            // exception itself. Both branches report INIT_CANCELLED_MSG and differ only in what
            // they log.
            if (e.cause is KeyPermanentlyInvalidatedException) {
                Smapi.logEvent(
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.BIOMETRIC_EXCEPTION + " : KeyPermanentlyInvalidatedException: " + e,
                    SmapiConstants.DELETE_BIOMETRIC_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.SDK_ID,
                    sdkId
                )
                IDSDKEvents.sendEvent(
                    context,
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.BIOMETRIC_EXCEPTION + " : KeyPermanentlyInvalidatedException: " + e,
                    SmapiConstants.DELETE_BIOMETRIC_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.SDK_ID,
                    sdkId
                )
                printer.e("KeyPermanentlyInvalidatedException: ", e)
                fail(iSdkResult, ErrorCode.INIT_CANCELLED_MSG)
            } else {
                Smapi.logEvent(
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.BIOMETRIC_EXCEPTION + " : Error setting up Biometric prompt: " + e,
                    SmapiConstants.DELETE_BIOMETRIC_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.SDK_ID,
                    sdkId
                )
                IDSDKEvents.sendEvent(
                    context,
                    SmapiConstants.ID_AUTH,
                    SmapiConstants.BIOMETRIC_EXCEPTION + " : Error setting up Biometric prompt: " + e,
                    SmapiConstants.DELETE_BIOMETRIC_WORKER,
                    SmapiConstants.PARAM_NOT_AVAILABLE,
                    SmapiConstants.SDK_ID,
                    sdkId
                )
                printer.e("Error setting up Biometric prompt", e)
                fail(iSdkResult, ErrorCode.INIT_CANCELLED_MSG)
            }
        }
    }

    /**
     * Reports code 200 with the given message. It is reached only on the non-sub-mismatch path
     * after a 2xx delete reply.
     */
    private fun success(result: ISdkResult?, message: String?) {
        val result1 = Result()
        result1.code = 200
        result1.message = message
        result?.onResult(result1)
    }

    /**
     * Deletes the server key without a biometric prompt. On a 2xx reply it clears the biometric
     * keys and opens biometric onboarding instead of calling the listener. On failure the listener
     * gets FAILURE_CODE just as on the prompt path.
     */
    fun startSubMismatchDelete() {
        Smapi.logEvent(
            SmapiConstants.ID_AUTH,
            SmapiConstants.DELETE_BIOMETRIC_SUBMISMATCH,
            SmapiConstants.DELETE_BIOMETRIC_WORKER,
            SmapiConstants.PARAM_NOT_AVAILABLE,
            SmapiConstants.SDK_ID,
            sdkId
        )
        IDSDKEvents.sendEvent(
            context, SmapiConstants.ID_AUTH,
            SmapiConstants.DELETE_BIOMETRIC_SUBMISMATCH,
            SmapiConstants.DELETE_BIOMETRIC_WORKER,
            SmapiConstants.PARAM_NOT_AVAILABLE,
            SmapiConstants.SDK_ID,
            sdkId
        )
        // This string must match exactly the value that processResponse compares against, or the
        // flow falls into the success-reporting branch.
        callDeleteBiometricApi("isFromSubMismatch")
    }

    /**
     * Normal entry point: the server delete happens only after the user passes the prompt and the
     * result is valid.
     */
    fun start() {
        showBiometricAuthScreen()
    }

    /**
     * Runs at construction, before either entry point. The results of RetrofitAppClient.getClient
     * and AppSharedPreference.getInstance are dereferenced with !!, so a null from either throws
     * here. The listener is read from Const once, so a later change to Const.iSdkResult does not
     * reach this instance.
     */
    init {
        apiService = RetrofitAppClient.getClient(context)!!.create(IApiService::class.java)
        printer = Printer.getInstance(context)
        iSdkResult = Const.iSdkResult
        appPref = AppSharedPreference.getInstance(context)
        sdkId = appPref!!.sdkId
        // These start events are sent for every instance at construction, whichever entry point is
        // used afterwards.
        Smapi.logEvent(
            SmapiConstants.ID_AUTH,
            SmapiConstants.DELETE_BIOMETRIC_START,
            SmapiConstants.DELETE_BIOMETRIC_WORKER,
            SmapiConstants.PARAM_NOT_AVAILABLE,
            SmapiConstants.SDK_ID,
            sdkId
        )
        IDSDKEvents.sendEvent(
            context, SmapiConstants.ID_AUTH,
            SmapiConstants.DELETE_BIOMETRIC_START,
            SmapiConstants.DELETE_BIOMETRIC_WORKER,
            SmapiConstants.PARAM_NOT_AVAILABLE,
            SmapiConstants.SDK_ID,
            sdkId
        )
    }
}
