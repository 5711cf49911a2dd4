/*
 * Hosts an IdGatewayWebView on a portrait, edge-to-edge screen and loads the URL passed in the
 * launching intent. onCreate sets up the window, then basicInit reads the intent extras, builds
 * and attaches the web view, and either loads the page or, when offline, releases the auth lock
 * and closes. Outcomes go to the shared callback Const.iSdkResult. When the autoOtpFlow extra is
 * true, an SMS receiver bound to the web view is registered before the SMS retriever starts.
 * onNewIntent swaps in a fresh web view, and onPause and onResume add and remove a covering layout
 * over the content.
 */
package com.ixvoza.idsdk.ui

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.ixvoza.idsdk.IDSdk
import com.ixvoza.idsdk.R
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.eventbus.InitCompleteEvent
import com.ixvoza.idsdk.id.receiver.SmsBroadcastReceiver
import com.ixvoza.idsdk.id.utils.Lock
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.id.utils.smapi.Smapi
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants
import com.ixvoza.idsdk.id.webviewelements.IdGatewayWebView
import com.ixvoza.idsdk.utils.Printer
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import org.greenrobot.eventbus.EventBus
import java.text.SimpleDateFormat
import java.util.Calendar

internal class IdGatewayActivity : AppCompatActivity() {
    /**
     * basicInit fills these from the intent extras. With no extras they keep these defaults, and a
     * missing key gives null, false or 0.
     */
    private var sdkAuthTransactionId: String? = null
    private var autoOtpFlow: Boolean = false
    private var otpFlowTimeInMillis: Long = 0
    private var webviewUrl: String? = null
    private var isFromEnableBiometric = false
    /**
     * Set by basicInit, which runs in onCreate before any other method reads it. onNewIntent
     * replaces it with a new instance.
     */
    private lateinit var idGatewayWebView: IdGatewayWebView
    private var printer: Printer? = null

    companion object {
        private val TAG = "VodafoneIDSDK : " + IdGatewayActivity::class.java.simpleName
    }

    private fun basicInit() {
        if (intent.extras != null) {
            val bundle = intent.extras!!
            sdkAuthTransactionId = bundle.getString("sdk-auth-trx-id")
            webviewUrl = bundle.getString("url")
            isFromEnableBiometric = bundle.getBoolean("isFromEnableBiometric")
            autoOtpFlow = bundle.getBoolean("autoOtpFlow")
            otpFlowTimeInMillis = bundle.getLong("otpFlowTimeInMillis")
        }
        printer = Printer.getInstance(this@IdGatewayActivity)

        // Const.callBackMap is force-unwrapped, so this throws if no map exists yet. When the map
        // has entries, the AUTH_KEY callback becomes the shared listener, which is null if that
        // key is absent.
        if (Const.callBackMap!!.isNotEmpty())
            Const.iSdkResult = Const.callBackMap!![Const.AUTH_KEY]

        printer!!.d("webviewUrl : " + webviewUrl)

        // basicInit builds a new web view on each call, so onNewIntent must remove and destroy the
        // previous one before calling it again.
        idGatewayWebView = IdGatewayWebView(
            this, this@IdGatewayActivity, sdkAuthTransactionId, webviewUrl,
            isFromEnableBiometric, autoOtpFlow, otpFlowTimeInMillis
        )
        // frame_layout comes from the layout set in onCreate, so setContentView must run before
        // basicInit.
        findViewById<FrameLayout>(R.id.frame_layout).addView(idGatewayWebView)

        printer!!.d(
            "PERFORMANCE Webview loads url: ${
                SimpleDateFormat(
                    "dd/MM/yyyy HH:mm:ss:SSS",
                ).format(Calendar.getInstance().time)
            }"
        )

        Smapi.logEvent(
            SmapiConstants.ID_AUTH,
            SmapiConstants.IDGATEWAY_WEBVIEW_OPENED,
            SmapiConstants.IDGATEWAY_WEBVIEW,
            SmapiConstants.PARAM_NOT_AVAILABLE,
            "webviewUrl", webviewUrl
        )

        IDSDKEvents.sendEvent(
            this, SmapiConstants.ID_AUTH, SmapiConstants.IDGATEWAY_WEBVIEW_OPENED,
            SmapiConstants.IDGATEWAY_WEBVIEW, SmapiConstants.PARAM_NOT_AVAILABLE,
            "webviewUrl", webviewUrl
        )

        // Online, a missing "url" extra makes webviewUrl!! throw.
        if (Utility.checkInternetConnection(this@IdGatewayActivity)) {
            idGatewayWebView.loadUrl(webviewUrl!!)
        } else {
            // When offline, the auth lock is released so a later auth attempt is not blocked,
            // FAILURE_CODE with NO_INTERNET_CONNECTION is reported and the screen closes.
            printer!!.d("releaseAuthLock IdGatewayActivity 1")
            Lock.releaseAuthLock(this)
            val result = Result()
            result.code = ErrorCode.FAILURE_CODE
            result.message = Const.NO_INTERNET_CONNECTION
            // The failure is delivered only when a callback is registered, but the screen closes
            // either way.
            if (Const.iSdkResult != null)
                Const.iSdkResult!!.onResult(result)
            // The screen closes, so no later back press reports a second result.
            finish()

            // finish only schedules the close, so these offline events are still logged.
            Smapi.logEvent(
                SmapiConstants.ID_AUTH,
                SmapiConstants.NO_INTERNET_CONNECTION_AUTH,
                SmapiConstants.IDGATEWAY_WEBVIEW,
                SmapiConstants.PARAM_NOT_AVAILABLE
            )

            IDSDKEvents.sendEvent(
                this, SmapiConstants.ID_AUTH,
                SmapiConstants.NO_INTERNET_CONNECTION_AUTH,
                SmapiConstants.IDGATEWAY_WEBVIEW,
                SmapiConstants.PARAM_NOT_AVAILABLE,
            )
        }
    }

    /**
     * onCreate calls this after registerSmsReceiver, so the receiver is in place before the
     * retriever can deliver. A failed start is only logged and reaches no callback.
     */
    private fun initSmsListener() {
        printer?.i("initSmsListener")
        val client: SmsRetrieverClient = SmsRetriever.getClient(this /* context */)
// Starts the SMS retriever, which waits for a matching SMS message. The matching
// SMS message is delivered via a broadcast with the SMS_RETRIEVED action.
        val task = client.startSmsRetriever()
// Listen for success/failure of the start task.
        task.addOnSuccessListener {
            printer!!.i("Successfully started sms retriever, waiting for sms")
        }.addOnFailureListener {
            printer!!.w("Failed to start sms retriever: "+it.localizedMessage)
        }
    }

    private fun registerSmsReceiver() {
        printer?.i("registerSmsBroadcastReceiver")
        // The receiver keeps the web view instance that exists now. A web view built later by
        // onNewIntent is not passed to it.
        val receiver: BroadcastReceiver = SmsBroadcastReceiver(idGatewayWebView)
        val intentFilter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
        // Senders must hold this Play services permission, so other apps cannot deliver a forged
        // SMS_RETRIEVED broadcast here.
        val sendPermission = "com.google.android.gms.auth.api.phone.permission.SEND"
        // From Android 13 a receiver for broadcasts from other apps must state an export flag, and
        // the retriever broadcast comes from Play services.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, intentFilter, sendPermission, null, RECEIVER_EXPORTED)
        } else {
            this.registerReceiver(receiver, intentFilter, sendPermission, null)
        }
    }

    /**
     * A back press that steps back in the page history keeps the login going. Only the one that
     * closes the screen releases the auth lock, and idAuthSemaphore when it has no permit left.
     */
    override fun onBackPressed() {
        if (idGatewayWebView.canGoBack()) {
            idGatewayWebView.goBack()
        } else {
            printer!!.d("releaseAuthLock IdGatewayActivity onBackPressed")
            Lock.releaseAuthLock(this)
            // This tops the semaphore up to exactly one permit. With 0 permits it releases one and
            // reaches 1; with 1 permit it does nothing.
            if (IDSdk.idAuthSemaphore.availablePermits() < 1) IDSdk.idAuthSemaphore.release()
            super.onBackPressed()
            printer!!.d("onBackPressed()")
            Smapi.logEvent(
                SmapiConstants.ID_INIT,
                SmapiConstants.IDGATEWAY_WEBVIEW_USER_CANCELLED,
                SmapiConstants.IDGATEWAY_WEBVIEW
            )
            IDSDKEvents.sendEvent(
                this, SmapiConstants.ID_INIT,
                SmapiConstants.IDGATEWAY_WEBVIEW_USER_CANCELLED, SmapiConstants.IDGATEWAY_WEBVIEW
            )
            // Posts InitCompleteEvent on the default EventBus, so a registered
            // SplashScreenActivity closes too.
            sendInitEvent("BackPressed")
            if (Const.iSdkResult != null) {
                val result = Result()
                result.message = Const.BACK
                result.code = ErrorCode.WEBVIEW_BACK_PRESSED_CODE
                result.data = ""
                result.url = ""
                Const.iSdkResult!!.onResult(result)

                Utility.flushResult(TAG, this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        printer = Printer.getInstance(this@IdGatewayActivity)
        printer!!.d(TAG, "********onCreated called*******")
        setContentView(R.layout.activity_idgateway_webview)
        // Locked to portrait; the layout is not built for rotation.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // From API 30, content is drawn behind the system bars and swiped bars reappear; older
        // versions set the same layout with the deprecated flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window?.setDecorFitsSystemWindows(false)
            @Suppress("DEPRECATION")
            window?.insetsController?.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE)
        } else {
            @Suppress("DEPRECATION")
            window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        window?.statusBarColor = Color.TRANSPARENT

        // basicInit must come before the SMS setup, because registerSmsReceiver reads
        // idGatewayWebView.
        basicInit()
        // Even when basicInit has already called finish because the device is offline, this still
        // runs and can register the receiver.
        if(autoOtpFlow){
            printer!!.d("autoOtpFlow start smsListener and register receiver: $autoOtpFlow")
            registerSmsReceiver()
            initSmsListener()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        printer!!.d(TAG, "********onNewIntent called*******")
        // basicInit reads the new intent and builds a web view that replaces the current one.
        setIntent(intent)
        findViewById<FrameLayout>(R.id.frame_layout).removeView(idGatewayWebView)
        // This SMS setup is not repeated when a new intent arrives, even if that intent sets
        // autoOtpFlow.
        idGatewayWebView.destroy()
        basicInit()
    }

    override fun onDestroy() {
        // Destroys whichever web view is current, including one swapped in by onNewIntent.
        idGatewayWebView.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        printer!!.i("onPause")
        super.onPause()
        // Covers the content with layout_hide, sized to the parent's current width and height. The
        // hide_contents lookup stops a second pause from stacking another cover, and any exception
        // is ignored so pausing never fails here.
        try {
            val parent = findViewById<FrameLayout>(android.R.id.content)
            if (parent != null) {
                val hide = parent.findViewById<View>(R.id.hide_contents)
                if (hide == null) {
                    layoutInflater.inflate(R.layout.layout_hide, null).also {
                        parent.addView(it, parent.width, parent.height)
                    }
                }
            }
        }catch (e: Exception){

        }
    }

    override fun onResume() {
        super.onResume()
        printer!!.i("onResume")
        try {
            val parent = findViewById<FrameLayout>(android.R.id.content)
            if (parent != null) {
                // Removes the view found by the same hide_contents id that onPause checks, and
                // ignores any exception.
                parent.removeView(findViewById<View>(R.id.hide_contents))
            }
        }catch (e: Exception){

        }
    }

    /**
     * Delivered to every subscriber currently registered for InitCompleteEvent on the default bus.
     */
    private fun sendInitEvent(msg: String){
        val event = InitCompleteEvent(msg)
        EventBus.getDefault().post(event)
    }
}
