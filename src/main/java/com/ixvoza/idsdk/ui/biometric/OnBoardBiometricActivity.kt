/*
 * Runs the one-time onboarding step that asks the user to confirm a biometric before biometrics
 * are enabled for the SDK. onCreate loads preferences, the logger and the shared result callback,
 * creates a keystore key, rebuilds an AccessToken from stored values, and then calls
 * checkAndAddBiometrics. That method either reports a failure right away or shows a prompt whose
 * outcome arrives in SetupBiometricCallback. Every outcome except a single rejected attempt ends
 * in finish(): failures send a Result through ISdkResult, while a valid authentication sets
 * Const.onBoardBiometrics and starts BiometricSymmetricKeyWorker without calling the callback.
 * onPause and onResume add and remove a view that covers the screen while the activity is in the
 * background.
 */
package com.ixvoza.idsdk.ui.biometric

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt

import com.ixvoza.idsdk.R
import com.ixvoza.idsdk.id.accesstoken.AccessToken
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.biometric.BiometricSymmetricKeyWorker
import com.ixvoza.idsdk.id.biometric.BiometricUtility
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Keys
import com.ixvoza.idsdk.id.exceptions.AesException
import com.ixvoza.idsdk.id.exceptions.RsaException
import com.ixvoza.idsdk.id.storage.AndroidKeyStore
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.utils.Biometric
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.smapi.Smapi
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants
import com.ixvoza.idsdk.utils.Printer

class OnBoardBiometricActivity : AppCompatActivity() {


    /**
     * Copied from appPref in onCreate and sent as the SDK_ID event parameter before the prompt;
     * the callback reads appPref.sdkId directly instead.
     */
    private var sdkId: String? = null

    private lateinit var appPref: AppSharedPreference
    /**
     * Built in onCreate before checkAndAddBiometrics runs. fail and failCancelInit attach it to
     * their Result, so the caller still gets a token when enrolment does not happen;
     * failForSilverLoa does not attach it.
     */
    private var accessToken: AccessToken? = null
    private lateinit var printer: Printer
    /**
     * Checks run in a fixed order: support, then the stored challenge, then enrolment, and only
     * then the prompt. Each exit before the prompt reports one failure and returns, so at most one
     * Result comes from this method.
     */
    private fun checkAndAddBiometrics(sdkResult: ISdkResult?) {
        printer.d("checkAndAddBiometrics")
        // skip the prompt if the device doesn't support biometrics or no biometric key challenge is stored
        if (!BiometricUtility.isBiometricSupported(this)) {
            printer.d("OnBoard BIOMETRICS_NOT_SUPPORTED_MSG")
            Smapi.logEvent(
                SmapiConstants.ID_AUTH, (SmapiConstants.ONBOARD_BIOMETRICS_ERROR
                        + " : " + ErrorCode.BIOMETRICS_NOT_SUPPORTED_MSG),
                SmapiConstants.ONBOARD_BIOMETRICS,
                SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID, sdkId
            )
            IDSDKEvents.sendEvent(
                this,
                SmapiConstants.ID_AUTH, (SmapiConstants.ONBOARD_BIOMETRICS_ERROR
                        + " : " + ErrorCode.BIOMETRICS_NOT_SUPPORTED_MSG),
                SmapiConstants.ONBOARD_BIOMETRICS,
                SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID, sdkId
            )
            // The ". Returning access token" suffix matches fail, which puts accessToken on the
            // Result.
            fail(sdkResult, ErrorCode.BIOMETRICS_NOT_SUPPORTED_MSG + ". Returning access token")
            return
        }
        // A challenge that was never stored, or a store that could not be opened (null), skips the
        // prompt. This check runs after the support check but before the enrolment check, so an
        // unsupported device never reaches it.
        if (appPref.biometricKeyChallenge.isNullOrEmpty()) {
            // Unlike the other early exits, this one logs no Smapi or IDSDKEvents event and
            // returns FAILURE_CODE_SILVER_LOA with no access token.
            failForSilverLoa(sdkResult, ErrorCode.SILVER_LOA_BIOMETRIC_ERROR)
            return
        }
        printer.d("OnBoard isBiometricSupported : true")
        if (!BiometricUtility.isBiometricEnrolled(this)) {
            printer.d("OnBoard BIOMETRICS_NOT_ENROLLED_MSG")
            Smapi.logEvent(
                SmapiConstants.ID_AUTH,
                SmapiConstants.ONBOARD_BIOMETRICS_ERROR + " : " + ErrorCode.BIOMETRICS_NOT_ENROLLED_MSG, SmapiConstants.ONBOARD_BIOMETRICS, SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID,
                sdkId
            )
            IDSDKEvents.sendEvent(
                this,
                SmapiConstants.ID_AUTH,
                SmapiConstants.ONBOARD_BIOMETRICS_ERROR + " : " + ErrorCode.BIOMETRICS_NOT_ENROLLED_MSG, SmapiConstants.ONBOARD_BIOMETRICS, SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID,
                sdkId
            )
            fail(sdkResult, ErrorCode.BIOMETRICS_NOT_ENROLLED_MSG + ". Returning access token")
            return
        }
        printer.d("OnBoard isBiometricEnrolled : true")
        // The try covers both building the Biometric and init. Any Exception from them is reported
        // as BIOMETRICS_INIT_ENCRYPTION_ERROR, and the activity then finishes.
        try {
            Smapi.logEvent(
                SmapiConstants.ID_AUTH, SmapiConstants.ENABLE_BIOMETRIC_START, SmapiConstants.ONBOARD_BIOMETRICS, SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID, sdkId
            )
            IDSDKEvents.sendEvent(
                this,
                SmapiConstants.ID_AUTH, SmapiConstants.ENABLE_BIOMETRIC_START, SmapiConstants.ONBOARD_BIOMETRICS, SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID, sdkId
            )
            // resources is a platform type and may be null, so the English defaults in Const stand in
            // for the string resources.
            val resources = resources
            val biometric: Biometric = resources?.let {
                Biometric(
                    this,
                    it.getString(R.string.biometric_popup_app_title),
                    it.getString(R.string.biometric_popup_setup_title),
                    it.getString(R.string.biometric_popup_cancel_button)
                )
            } ?: run {
                printer.e("Resources are null. setting default biometric text")
                Biometric(
                    this, Const.MVA_APP_TITLE,
                    Const.MVA_BIOMETRIC_SETUP_SUBTITLE,
                    Const.MVA_BIOMETRIC_NEGATIVE_BUTTON
                )
            }
            // The same Biometric instance goes to the callback so that it can validate the
            // authentication result and cancel the prompt later.
            biometric.init(this, SetupBiometricCallback(biometric, sdkResult))
        } catch (e: Exception) {
            // This path reaches the caller through fail, so the Result carries FAILURE_CODE and
            // the access token.
            printer.d("OnBoard BIOMETRICS_INIT_ENCRYPTION_ERROR")
            Smapi.logEvent(
                SmapiConstants.ID_AUTH, (SmapiConstants.ONBOARD_BIOMETRICS_ERROR
                        + " : " + ErrorCode.BIOMETRICS_INIT_ENCRYPTION_ERROR), SmapiConstants.ONBOARD_BIOMETRICS, SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID, sdkId
            )
            IDSDKEvents.sendEvent(
                this,
                SmapiConstants.ID_AUTH, (SmapiConstants.ONBOARD_BIOMETRICS_ERROR
                        + " : " + ErrorCode.BIOMETRICS_INIT_ENCRYPTION_ERROR), SmapiConstants.ONBOARD_BIOMETRICS, SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID, sdkId
            )
            fail(
                sdkResult,
                ErrorCode.BIOMETRICS_INIT_ENCRYPTION_ERROR + ". Returning access token"
            )
        }
    }

    /**
     * Declared inner so that it can use the activity's appPref, printer, accessToken and fail
     * helpers. Its events pass baseContext to IDSDKEvents and read the SDK id from appPref on each
     * call.
     */
    inner class SetupBiometricCallback(private val biometric: Biometric,
                                       private val sdkResult: ISdkResult?
    ) : BiometricPrompt.AuthenticationCallback() {
        /**
         * BiometricPrompt treats an error as final, and a user cancel arrives here too, so every
         * such case is reported as BIOMETRICS_CANCELLED_OR_FAILED with the token attached.
         */
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            printer.d("OnBoard onAuthenticationError : $errString")
            Smapi.logEvent(
                SmapiConstants.ID_AUTH, SmapiConstants.BIOMETRIC_ERROR + " : " + errString,
                SmapiConstants.ONBOARD_BIOMETRICS,
                SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID, appPref.sdkId
            )
            IDSDKEvents.sendEvent(
                baseContext, SmapiConstants.ID_AUTH,
                SmapiConstants.BIOMETRIC_ERROR + " : " + errString,
                SmapiConstants.ONBOARD_BIOMETRICS,
                SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID, appPref.sdkId
            )
            failCancelInit(sdkResult)
        }

        /**
         * A rejected attempt only logs and does not finish. The prompt stays up, and the flow
         * continues until a success or an error callback arrives.
         */
        override fun onAuthenticationFailed() {
            printer.d("OnBoard onAuthenticationFailed")
            Smapi.logEvent(
                SmapiConstants.ID_AUTH,
                SmapiConstants.BIOMETRIC_ERROR + " : " + "Biometric OnBoard onAuthenticationFailed", SmapiConstants.ONBOARD_BIOMETRICS,
                SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID, appPref.sdkId
            )
            IDSDKEvents.sendEvent(
                baseContext, SmapiConstants.ID_AUTH,
                SmapiConstants.BIOMETRIC_ERROR + " : " + "Biometric OnBoard onAuthenticationFailed",
                SmapiConstants.ONBOARD_BIOMETRICS,
                SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID, appPref.sdkId
            )
            super.onAuthenticationFailed()
        }

        /**
         * Only this path enables biometrics. It finishes without calling sdkResult when the result
         * is valid, and it reports failure through fail when the result is not valid.
         */
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            printer.d("biometric success")
            Smapi.logEvent(
                SmapiConstants.ID_AUTH, SmapiConstants.BIOMETRIC_SUCCESS, SmapiConstants.ONBOARD_BIOMETRICS, SmapiConstants.PARAM_NOT_AVAILABLE,
                SmapiConstants.SDK_ID, appPref.sdkId
            )
            IDSDKEvents.sendEvent(
                baseContext, SmapiConstants.ID_AUTH, SmapiConstants.BIOMETRIC_SUCCESS,
                SmapiConstants.ONBOARD_BIOMETRICS, SmapiConstants.PARAM_NOT_AVAILABLE, SmapiConstants.SDK_ID,
                appPref.sdkId
            )
            // Just add Biometrics if the fingerprint respects the conditions
            
            
            if (biometric.isValidResult(result)) {
                Const.onBoardBiometrics = true
                // checkAndAddBiometrics already confirmed the challenge was non-empty before the
                // prompt was shown; the value is read again here for the worker.
                val challenge = appPref.biometricKeyChallenge
                // The activity is passed in as the worker's context.
                BiometricSymmetricKeyWorker(this@OnBoardBiometricActivity, challenge).start()
                finish()
            } else {
                printer.d("OnBoard onAuthenticationSucceeded else : BIOMETRICS_INVALID_AUTH_MSG")

                fail(
                    sdkResult,
                    ErrorCode.BIOMETRICS_INVALID_AUTH_MSG + ". Returning access token"
                )
                // This runs after fail has already called finish(). finish() only schedules the
                // activity to close, so the cancel call still runs.
                biometric.cancel()
            }
        }
    }

    /**
     * @param sdkResult SdkResponse object
     * @param reason    Failure reason
     */
    private fun fail(sdkResult: ISdkResult?, reason: String) {
        // The callback gets the Result before finish() runs. If sdkResult is null, the activity
        // only closes and no one is told why.
        printer.d("OnBoard fail...")
        val result = Result()
        result.code = ErrorCode.FAILURE_CODE
        result.message = reason
        result.accessToken=accessToken
        sdkResult?.onResult(result)
        finish()
    }

    /**
     * @param sdkResult SdkResponse object
     * @param reason    Failure reason
     */
    private fun failForSilverLoa(sdkResult: ISdkResult?, reason: String) {
        // Same shape as fail, but it uses the silver-LOA code and leaves accessToken unset on the
        // Result.
        printer.d("OnBoard fail...")
        val result = Result()
        result.code = ErrorCode.FAILURE_CODE_SILVER_LOA
        result.message = reason
        sdkResult?.onResult(result)
        finish()
    }

    /**
     * @param sdkResult SdkResponse object
     */
    private fun failCancelInit(sdkResult: ISdkResult?) {
        // Uses a fixed code and message, so the error code and text from the prompt reach the
        // caller only through the logged events.
        printer.d("OnBoard failCancelInit...")
        val result = Result()
        result.code = ErrorCode.BIOMETRICS_CANCELLED_OR_FAILED
        result.message = ErrorCode.INIT_CANCELLED_MSG
        result.accessToken=accessToken
        sdkResult?.onResult(result)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboard_biometrics)
        // Portrait is locked on every API level except Build.VERSION_CODES.O.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        appPref = AppSharedPreference.getInstance(this)
        sdkId = appPref.sdkId
        printer = Printer.getInstance(this)

        // The callback comes from a static field on Const, not from the intent, and may be null.
        val sdkResult = Const.iSdkResult
        printer.d("OnBoardBiometricActivity setting Const.isFromBiometricsEnable = false ")
        // The flag is cleared on every creation of this activity, before key generation or any
        // check can fail.
        Const.fromBiometricsEnable = false

        try {
            printer.d("generating biometric_auth_symmetric")
            // On API 23 and above, an AES key is made under BIOMETRIC_AUTH_SYMMETRIC; on older
            // versions, an RSA key is made under CLIENT_SETUP. RsaException and AesException are
            // only logged, so the biometric checks still run after a key failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AndroidKeyStore.generateAes(Keys.BIOMETRIC_AUTH_SYMMETRIC, false)
            } else {
                AndroidKeyStore.generateRsa(this, Keys.CLIENT_SETUP)
            }
        } catch (e: RsaException) {
            printer.e("Error while generating keystore keys: $e")
        } catch (e: AesException) {
            printer.e("Error while generating keystore keys: $e")
        }

        //get access token
        val token = appPref.accessToken
        val tokenType = appPref.accessTokenType
        val sub = appPref.accessTokenSub
        val acr = appPref.accessTokenAcr
        // Built from the stored token, type, sub and acr, so each failure Result can hand the
        // existing session back to the caller.
        accessToken= AccessToken(token, tokenType, sub, acr, "")

        printer.d("accessToken obj created")

        checkAndAddBiometrics(sdkResult)
    }

    /**
     * Overlays layout_hide, sized to the content view's current width and height. The
     * hide_contents lookup stops repeated pauses from stacking overlays, and any exception leaves
     * the screen uncovered.
     */
    override fun onPause() {
        printer.i("onPause")
        super.onPause()
        try {
            val contentView =
                this.findViewById<View>(android.R.id.content) as FrameLayout?
            if (contentView != null) {
                if (contentView.findViewById<View>(R.id.hide_contents) == null) { //add a view hiding the contents
                    val newView = layoutInflater.inflate(R.layout.layout_hide, null)
                    contentView.addView(newView, contentView.width, contentView.height)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Removes the overlay that onPause added by its hide_contents id. Exceptions are ignored here,
     * as in onPause.
     */
    override fun onResume() {
        super.onResume()
        printer.i("onResume")
        try {
            val contentView =
                this.findViewById<View>(android.R.id.content) as FrameLayout?
            contentView?.removeView(findViewById<View>(R.id.hide_contents))
        } catch (ignored: Exception) {
        }
    }
}
