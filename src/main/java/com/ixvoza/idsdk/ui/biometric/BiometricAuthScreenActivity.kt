/*
 * Shows a biometric prompt as soon as the activity is created and turns its outcome into a result
 * for the ISdkResult callback found in Const.callBackMap under AUTH_KEY. A success that passes
 * Biometric.isValidResult leads, when online, to ApproveAuthChallengeWorker. Cancellation,
 * lockout, an invalid result and setup failures report BIOMETRICS_CANCELLED_OR_FAILED, and several
 * of them log a LOGGED_OUT Tealium event. The static flag Const.wasShowingBiometricPrompt links
 * the error callback to onResume, so a prompt cut short while the activity was not resumed is
 * shown again. onPause lays an overlay over the window and onResume removes it.
 */
package com.ixvoza.idsdk.ui.biometric

import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.Lifecycle

import com.ixvoza.idsdk.R
import com.ixvoza.idsdk.id.authorize.ApproveAuthChallengeWorker
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.constants.Loa
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.tealium.TealiumConst
import com.ixvoza.idsdk.id.tealium.TealiumTracker
import com.ixvoza.idsdk.id.utils.Biometric
import com.ixvoza.idsdk.id.utils.ISdkResult
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.id.utils.smapi.Smapi
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants
import com.ixvoza.idsdk.utils.Printer

import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

/**
 * The outcomes that end the request report through iSdkResult or start the worker, and then call
 * finish().
 */
class BiometricAuthScreenActivity: AppCompatActivity() {
    private lateinit var printer: Printer
    /**
     * Stays null when Const.callBackMap is null or has no AUTH_KEY entry; in that case the
     * no-connection path in approveRequest reports nothing, because it uses a safe call.
     */
    private var iSdkResult: ISdkResult? = null
    /**
     * Rebuilt on each showBiometricAuthScreen call, and the callbacks read this field, so cancel
     * and isValidResult act on the prompt created most recently.
     */
    private lateinit var biometric : Biometric

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_biometric_auth_screen)
        // Portrait is locked on every API level except 26 (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        printer = Printer.getInstance(this)
        // Const.callBackMap is static state filled outside this class; the callback is read once,
        // at creation, and kept for the life of this instance.
        if (Const.callBackMap != null) {
            iSdkResult  = Const.callBackMap!![Const.AUTH_KEY]
        }
        // onCreate opens the prompt directly; later it is reopened only from onResume, and only
        // when the flag was left set.
        showBiometricAuthScreen()
    }

    override fun onPause() {
        printer.i("onPause")
        super.onPause()
        // While paused, for example in the recents screen, the window is covered with layout_hide
        // sized to the root. The hide_contents lookup keeps repeated pauses from stacking
        // overlays, and any exception is swallowed so pausing cannot fail here.
        try {
            val root = findViewById<FrameLayout>(android.R.id.content)
            if (root!= null && root.findViewById<View>(R.id.hide_contents) == null) {
                val hiddenLayout = layoutInflater.inflate(R.layout.layout_hide, null)
                root.addView(hiddenLayout, root.width, root.height)
            }
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        printer.i("onResume")
        // Set only by the catch-all error branch for an error that came while the activity was not
        // resumed. Every cancel, lockout and success path clears it, so a prompt that already
        // ended is not reopened.
        if (Const.wasShowingBiometricPrompt) {
            showBiometricAuthScreen()
        }
        try {
            // Takes away the overlay that onPause added, once the activity is in front again.
            val root = findViewById<FrameLayout>(android.R.id.content)
            root?.let {
                it.removeView(findViewById(R.id.hide_contents))
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The activity finishes right after starting the worker without waiting for it, and this
     * method sends nothing to iSdkResult itself.
     */
    private fun approveAuthChallengeRequest() {
        val worker = ApproveAuthChallengeWorker(this)
        worker.start()
        finish()
    }

    private fun approveRequest() {
        // Without a connection the event is logged, FAILURE_CODE with NO_INTERNET_CONNECTION is
        // reported and the activity closes.
        if (!Utility.checkInternetConnection(this)) {
            printer.d("No internet connection")
            Smapi.logEvent(SmapiConstants.ID_AUTH, SmapiConstants.NO_INTERNET_CONNECTION_AUTH, "BiometricAuthScreen")
            val result = Result()
            result.code = ErrorCode.FAILURE_CODE
            result.message = Const.NO_INTERNET_CONNECTION
            iSdkResult?.onResult(result)
            finish()
        } else {
            approveAuthChallengeRequest()
        }
    }

    /**
     * Used for user cancel, the negative button, missing biometrics, an invalid success result and
     * prompt setup errors. The Tealium status is INIT_CANCELLED_MSG prefixed with
     * "BiometricsPrompt failed: ".
     */
    private fun cancelRequest() {
        val errorMsg = ErrorCode.INIT_CANCELLED_MSG
        sendBiometricTealiumEvent("BiometricsPrompt failed: " + errorMsg, TealiumConst.LOGGED_OUT)

        val result = Result()
        result.code = ErrorCode.BIOMETRICS_CANCELLED_OR_FAILED
        result.message = errorMsg
        iSdkResult!!.onResult(result)
        finish()
    }

    /**
     * Sends the same code and message as cancelRequest, but it first calls biometric.cancel() to
     * dismiss the prompt, and it builds the Tealium status from BIOMETRIC_LOGIN_FAILED.
     */
    private fun cancelBiometrics(errorCode: Int) {
        printer.d("cancel auth request: cancelBiometrics")
        val errorMsg = "BiometricsPrompt failed"
        sendBiometricTealiumEvent(TealiumConst.BIOMETRIC_LOGIN_FAILED + errorMsg, TealiumConst.LOGGED_OUT)
        biometric.cancel()
        val result = Result()
        result.code = ErrorCode.BIOMETRICS_CANCELLED_OR_FAILED
        result.message = ErrorCode.INIT_CANCELLED_MSG
        iSdkResult!!.onResult(result)
        finish()
    }

    /**
     * Sends a Tealium event describing the outcome of the biometric prompt
     * @param loginStatus
     * @param visitorLoginStatus
     */
    private fun sendBiometricTealiumEvent(loginStatus: String, visitorLoginStatus: String){
        val appSharedPreference = AppSharedPreference.getInstance(this)

        val attributeMap = HashMap<String, String>()
        attributeMap[TealiumConst.TEALIUM_EVENT_TYPE] = "event"
        attributeMap[TealiumConst.EVENT_CATEGORY] =  "biometric_popup"
        attributeMap[TealiumConst.EVENT_LABEL] =  "biometric"
        attributeMap[TealiumConst.JOURNEY_NAME] =  "login"
        attributeMap[TealiumConst.JOURNEY_TYPE] =  "login"
        attributeMap[TealiumConst.PAGE_CHANNEL] =  "app"
        attributeMap["event_action"] = "automatic"
        attributeMap[TealiumConst.VISITOR_LOGIN_STATUS] =  visitorLoginStatus
        attributeMap[TealiumConst.LOGIN_STATUS] =  loginStatus
        // Only LOGGED_IN adds the event name and the login type; both callers in this class pass
        // LOGGED_OUT, so these two keys are not set from here.
        if(visitorLoginStatus == TealiumConst.LOGGED_IN){
            attributeMap[TealiumConst.EVENT_NAME] = "visitor_login_complete"
            attributeMap[TealiumConst.VISITOR_LOGIN_TYPE] =  Loa.GOLD_IDAPP.lowercase(Locale.getDefault())
        }

        val event = JSONObject(attributeMap)
        TealiumTracker.trackEventStream(event, printer, appSharedPreference!!)
    }

    private fun showBiometricAuthScreen() {
        printer.d("showing biometric screen")
        try {
            // The null check picks localized strings or the Const fallback texts for the title,
            // subtitle and cancel button.
            val resources: Resources? = this.resources
            if (resources != null) {
                biometric = Biometric(this,
                    resources.getString(R.string.biometric_popup_app_title),
                    resources.getString(R.string.biometric_popup_auth_title),
                    resources.getString(R.string.biometric_popup_cancel_button)
                )
            } else {
                printer.e("Resources are null. setting default biometric text")
                biometric = Biometric(this,
                    Const.MVA_APP_TITLE,
                    Const.MVA_BIOMETRIC_SUBTITLE,
                    Const.MVA_BIOMETRIC_NEGATIVE_BUTTON
                )
            }

            // Each branch that reports or finishes posts its work through runOnUiThread, so those
            // steps run on the main thread whatever thread delivers the callback.
            biometric.authenticate(this, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    printer.d("BiometricPrompt onAuthenticationError $errorCode : errString : $errString")
                    when (errorCode) {
                        // Cancel, negative button and missing biometrics end the request, lockouts cancel the prompt,
                        // any other error cancels it too unless it came while the app was away.
                        BiometricPrompt.ERROR_CANCELED,
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_NO_BIOMETRICS,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                            Const.wasShowingBiometricPrompt = false
                            runOnUiThread { cancelRequest() }
                        }
                        // ERROR_LOCKOUT comes after too many failed attempts and is temporary,
                        // while ERROR_LOCKOUT_PERMANENT needs a device credential to clear; this
                        // code treats both the same way.
                        BiometricPrompt.ERROR_LOCKOUT -> {
                            Const.wasShowingBiometricPrompt = false
                            runOnUiThread { cancelBiometrics(errorCode) }
                        }
                        BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> {
                            Const.wasShowingBiometricPrompt = false
                            runOnUiThread { cancelBiometrics(errorCode) }
                        }
                        else -> {
                            // Any other error that comes while the activity is not resumed, such
                            // as the app going to the background or the device locking, sets the
                            // flag so onResume shows the prompt again. In the foreground the error
                            // (hardware unavailable, timeout) ends the request like a lockout.
                            printer.d("BiometricPrompt disappeared due to app in background or device lock")
                            // Example: the screen locks during the prompt, the error arrives while
                            // the state is STARTED or CREATED, the flag becomes true and nothing
                            // is reported, and after unlock onResume opens the prompt again. In
                            // RESUMED the flag is false and cancelBiometrics runs.
                            Const.wasShowingBiometricPrompt = !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                            if (!Const.wasShowingBiometricPrompt) runOnUiThread { cancelBiometrics(errorCode) }
                        }
                    }
                }

                // A biometric that is not recognized leaves the system prompt open for another
                // try, so nothing is reported and the activity stays open.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Const.wasShowingBiometricPrompt = false
                    printer.d("BiometricPrompt onAuthenticationFailed : Biometric not recognized")
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    printer.d("BiometricPrompt onAuthenticationSucceeded")
                    Const.wasShowingBiometricPrompt = false
                    // The platform success alone is not enough; a result that fails isValidResult
                    // is reported the same way as a user cancel.
                    if (biometric.isValidResult(result)) {
                        runOnUiThread { approveRequest() }
                    } else {
                        printer.d("BiometricPrompt onAuthenticationSucceeded result not valid")
                        runOnUiThread { cancelRequest() }
                        // cancelRequest only finishes the activity, so the prompt is dismissed
                        // here as well.
                        biometric.cancel()
                    }
                }
            })
        } catch (e: Exception) {
            // Key setup errors arrive wrapped, so the check looks at the cause and not at the
            // exception itself.
            if(e.cause is KeyPermanentlyInvalidatedException){
                // Biometric keys were invalidated: force logout and cancel the request
                printer.e("KeyPermanentlyInvalidatedException: ", e)
                // The static flag is set before cancelRequest is posted, so it is already set when
                // the callback receives the cancellation.
                Const.isforceLogout = true
                runOnUiThread { cancelRequest() }
            } else {
                printer.e("Error setting up Biometric prompt", e)
                runOnUiThread { cancelRequest() }
            }
        }
    }
}
