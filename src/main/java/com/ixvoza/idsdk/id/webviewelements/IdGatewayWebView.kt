/*
 * A WebView that enables JavaScript, DOM storage and a custom user agent, installs an
 * IdGatewayWebViewClient and refuses to load an authorization URL that lacks a redirect URI, nonce
 * or state. The secondary constructor must be used, because it sets printer, prefs and client,
 * which loadUrl dereferences. loadUrl reads the three query parameters and passes them to the
 * client through setRedirectConditions before loading. If any parameter is empty, it releases the
 * auth lock, reports code 400 through Const.iSdkResult, posts webViewFailed and finishes the
 * activity.
 */
package com.ixvoza.idsdk.id.webviewelements

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.core.content.pm.PackageInfoCompat

import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.eventbus.InitCompleteEvent
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.utils.Lock
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.utils.Printer

import org.greenrobot.eventbus.EventBus

/**
 * This Class Handle the All Webview Configuration
 * <p>
 * Such as Javascript Enabling,application type, application details(getCustomUserAgent())
 */

class IdGatewayWebView(
        private val context: Context
) : WebView(context) {

    private var printer: Printer? = null
    private var appPrefs: AppSharedPreference? = null
    private var idGatewayWebViewClient: IdGatewayWebViewClient? = null
    private var activity: Activity? = null
    private var otpFlowTimeInMillis: Long = 0


    constructor(context: Context, activity: Activity?, sdkAuthTransactionId: String?, webviewUrl: String?, isFromEnableBiometric: Boolean, autoOtpFlow: Boolean, otpFlowTimeInMillis: Long) : this(context) {
        this.printer = Printer.getInstance(context)
        this.activity = activity
        printer!!.d(TAG, "IdGatewayWebView constructor")
        // Must be set before getCustomUserAgent runs, since that method writes the host app name
        // into these prefs.
        appPrefs = AppSharedPreference.getInstance(context)
        val mWebChromeClient = WebChromeClient()
        idGatewayWebViewClient = IdGatewayWebViewClient(context, activity, isFromEnableBiometric, autoOtpFlow, otpFlowTimeInMillis)
        webChromeClient = mWebChromeClient
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.userAgentString = getCustomUserAgent()
        printer!!.d("customUserAgent: " + settings.userAgentString)

        // Replaces the chrome client set above; returning true marks each console message as
        // handled after it is logged.
        webChromeClient = object : WebChromeClient() {
            // print logs from web view
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                printer!!.d(("IDSDK WebLogs :" + " " + "Message :" + " "), consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + "sourceId : " + consoleMessage.sourceId() + " : Level :" + consoleMessage.messageLevel())
                return true
            }
        }
        // Selects the auth callback from the shared map by AUTH_KEY; later failure reports go to
        // Const.iSdkResult, which stays null if no entry exists.
        if (null != Const.callBackMap) {
            Const.iSdkResult = Const.callBackMap!![Const.AUTH_KEY]
        }
        // Installed after the callback is chosen, so the client sees the current Const.iSdkResult.
        webViewClient = idGatewayWebViewClient!!
        // Web contents can be inspected only in a debuggable build of the host app.
        WebView.setWebContentsDebuggingEnabled(0 != (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
    }

    private fun getCustomUserAgent(): String {
        val builder = StringBuilder()
        // Builds the WebView default agent followed by a bracketed suffix, e.g. "<default>
        // [HostApp/1.2;12;Android;<environment>]".
        val defaultUserAgent = WebSettings.getDefaultUserAgent(context)
        val applicationContext = context.applicationContext
        val packageManager = applicationContext.packageManager
        try {
            val packageInfo = packageManager.getPackageInfo(applicationContext.packageName, 0)
            val versionName = packageInfo.versionName
            // The long version code is narrowed with toInt, so only its low 32 bits are kept.
            val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
            val hostAppName = packageInfo.applicationInfo.loadLabel(context.packageManager).toString()
            // Stores the host app label as a side effect, so later readers of the prefs depend on
            // this constructor having run.
            appPrefs!!.setHostAppName(hostAppName)
            builder.append(defaultUserAgent)
            builder.append(" [")
            builder.append(hostAppName + "/")
            builder.append("$versionName;")
            builder.append("$versionCode;")
            builder.append("Android;")
            builder.append(appPrefs!!.environment)
            builder.append("]")

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return builder.toString()
    }

    override fun loadUrl(url: String) {
        // Routes through the header overload so the parameter check applies to both entry points.
        loadUrl(url, HashMap<String, String>())
    }

    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
        printer!!.d("opening webview :" + url)

        val parsedUri = Uri.parse(url)
        val urlState = parsedUri.getQueryParameter(Const.STATE_PARAM)
        val urlNonce = parsedUri.getQueryParameter(Const.NONCE_PARAM)
        val urlRedirectUri = parsedUri.getQueryParameter(Const.REDIRECT_URI_PARAM)
        // TextUtils.isEmpty is true for both null and "", so a missing or blank parameter takes
        // this branch.
        if (TextUtils.isEmpty(urlRedirectUri) || TextUtils.isEmpty(urlNonce) || TextUtils.isEmpty(urlState)) {
            printer!!.d("Values are empty:")
            printer!!.d("redirect : $urlRedirectUri")
            printer!!.d("nonce :$urlNonce")
            printer!!.d("state :$urlState")
            // With no callback registered, nothing is reported, the lock is kept and the activity
            // stays open; the URL is still not loaded.
            if (Const.iSdkResult != null) {
                Lock.releaseAuthLock(context)
                val result = Result()
                val responseCode = 400
                val errorMessage = "Values are empty"
                result.code = responseCode
                result.message = errorMessage
                Const.iSdkResult!!.onResult(result)
                sendInitEvent("webViewFailed")
                Utility.flushResult(TAG, context)
                activity!!.finish()
            }
            return
        } else {
            val redirectUri = Uri.parse(urlRedirectUri)
            printer!!.d("redirectUri : $redirectUri")
            printer!!.d("nonce : $urlNonce")
            printer!!.d("state : $urlState")
            // Conditions are handed to the client before loading, so they are in place before the
            // first request reaches it.
            idGatewayWebViewClient!!.setRedirectConditions(redirectUri, urlNonce, urlState)
            printer!!.d("additionalHttpHeaders has values : " + url)
            super.loadUrl(url, additionalHttpHeaders)
        }
    }

    /**
     * Takes the client off the event bus it joined in its constructor.
     */
    override fun destroy() {
        idGatewayWebViewClient?.let { EventBus.getDefault().unregister(it) }
        super.destroy()
    }

    private fun sendInitEvent(status: String) {
        EventBus.getDefault().post(InitCompleteEvent(status))
    }

    companion object {

        private val TAG = "VodafoneIDSDK : " + IdGatewayWebView::class.java.getSimpleName()
    }
}
