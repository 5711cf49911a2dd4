/*
 * Drives the sign-in page shown in a WebView and turns its outcome into an SDK result. Every
 * navigation goes through shouldOverrideUrlLoading into checkRedirectAuthorized, which compares
 * the target with the redirect given to setRedirectConditions. A matching redirect with the
 * expected state starts AccessTokenWorker with the code. An error parameter, a state mismatch, a
 * timeout link or a page load error releases the auth lock, reports to Smapi and IDSDKEvents, and
 * calls Const.iSdkResult. Each page start injects utag data, with visitor ids filled in on a
 * background coroutine. An SMS code delivered over EventBus is injected into the login validate
 * page, either at once or after a delay that follows the page finishing, and three shared flags
 * decide which.
 */
package com.ixvoza.idsdk.id.webviewelements

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView

import com.ixvoza.idsdk.id.accesstoken.AccessTokenWorker
import com.ixvoza.idsdk.id.analytics.IDSDKEvents
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.eventbus.InitCompleteEvent
import com.ixvoza.idsdk.id.eventbus.SmsRetrieveEvent
import com.ixvoza.idsdk.id.network.HttpApi
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.id.tealium.TealiumConst
import com.ixvoza.idsdk.id.utils.Lock
import com.ixvoza.idsdk.id.utils.OrgIdGroup
import com.ixvoza.idsdk.id.utils.OrgIdMarket
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.id.utils.smapi.Smapi
import com.ixvoza.idsdk.id.utils.smapi.SmapiConstants
import com.ixvoza.idsdk.utils.Printer

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

/**
 * WebView client for the sign-in flow. activity must be non-null on every path that ends the flow,
 * since each of those paths uses activity!!. otpFlowTimeInMillis is the delay before the code
 * injection check that runs after a page finishes.
 */
@Suppress("DEPRECATION")
class IdGatewayWebViewClient(context: Context, private val activity: Activity?, private var isFromEnableBiometric: Boolean, private val autoOtpFlow: Boolean, private var otpFlowTimeInMillis: Long) : CertificatePinnerWebViewClient(context, activity) {
    private val context: Context
    /**
     * Holds the last Result handed to Const.iSdkResult; each failure path builds a new one.
     */
    private var result: Result? = null
    /**
     * redirectUri, state and nonce stay null until setRedirectConditions is called, and until then
     * checkRedirectAuthorized never treats a URL as the redirect.
     */
    private var redirectUri: Uri? = null
    private var state: String? = null
    private var nonce: String? = null
    private var webView: WebView? = null
    /**
     * Set only by onReceiveSms for an event that did not time out; read by the delayed check in
     * onPageFinished.
     */
    private var otpReceived = false
    /**
     * Set when the delayed path injects the code, so a later SMS event does not inject it a second
     * time.
     */
    private var smsAlreadyFilled = false
    /**
     * Becomes true once any finished page URL contains LOGIN_VALIDATE and is never reset; it lets
     * onReceiveSms inject directly.
     */
    private var pageisLoaded = false
    private var otp: String? = null
    val printer: Printer
    /**
     * Substring that marks the page whose script provides injectOTPCode.
     */
    private val LOGIN_VALIDATE = "loginvalidate"
    val appPref: AppSharedPreference

    companion object {
        private val TAG = "AcmeIDSDK : " + IdGatewayWebViewClient::class.java.simpleName
        private const val STATE_PARAM = "state"
        private const val CODE_PARAM = "code"
        private const val ERROR_PARAM = "error"
        private const val ERROR_DESCRIPTION_PARAM = "error_description"
        private const val ERROR_PARAM_ACCESS_DENIED = "access_denied"
        private const val ERROR_USER_FAILED_TO_AUTHENTICATE_LOGIN_REQUIRED = "login_required"
        private const val ERROR_USER_FAILED_TO_AUTHENTICATE_INVALID_SCOPE = "invalid_scope"
        private const val ERROR_USER_CANCELLED_FLOW = "cancel"
    }

    init {
        this.context = context
        printer = Printer.getInstance(context)
        printer.d("IdGatewayWebViewClient constructor")
        appPref = AppSharedPreference.getInstance(context)
        // Copies the auth callback from the shared map into Const.iSdkResult, which every result
        // path below checks for null before calling it.
        if (null != Const.callBackMap) {
            Const.iSdkResult = Const.callBackMap!!.get(Const.AUTH_KEY)
        }
        // Registration is what delivers SmsRetrieveEvent and any String posted on the default bus
        // to the @Subscribe methods below, until IdGatewayWebView.destroy unregisters it.
        EventBus.getDefault().register(this)
    }

    private fun checkRedirectAuthorized(uri: Uri): Boolean {
        printer.d("************** 2nd API Call(Http)- PART- 2 ::Redirect Authorization************** ")
        printer.d("RedirectAuthorized Uri output : $uri")
        printer.d("redirectUri  : $redirectUri")
        printer.d("state  : $state")
        printer.d("nonce  : $nonce")
        printer.d("redirectUri.getScheme()  : " + redirectUri?.scheme)
        printer.d("uri.getScheme()  : " + uri.scheme)
        printer.d("redirectUri.getPort()  : " + redirectUri?.port)
        printer.d("uri.getPort()  : " + uri.port)
        printer.d("redirectUri.getHost()  : " + redirectUri?.host)
        printer.d("uri.getHost()  : " + uri.host)
        printer.d("redirectUri.getPath()  : " + redirectUri?.path)
        printer.d("uri.getPath()  : " + uri.path)
        val timeParsed = SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS").format(Calendar.getInstance().time)
        printer.d("PERFORMANCE Webview redirects page: $timeParsed")
        // Without redirect, state and nonce, no URL counts as the redirect, but an error parameter
        // is still reported further down.
        if (null == redirectUri || TextUtils.isEmpty(state) || TextUtils.isEmpty(nonce)) {
            // Not enough params to check redirect
        } else if (redirectUri!!.scheme.equals(uri.scheme, ignoreCase = true)
                && redirectUri!!.port == uri.port
                && redirectUri!!.host.equals(uri.host, ignoreCase = true)
                && redirectUri!!.path.equals(uri.path, ignoreCase = true)) {
            val error = uri.getQueryParameter(ERROR_PARAM)
            val errorDescription = uri.getQueryParameter(ERROR_DESCRIPTION_PARAM)
            printer.d("error: $error")
            printer.d("errorDescription: $errorDescription")
            // With no error parameter, the returned state must equal the stored one before the
            // code is used.
            if (TextUtils.isEmpty(error)) {
                printer.d("Error uri: $uri")
                val uriState = uri.getQueryParameter(STATE_PARAM)
                val uriCode = uri.getQueryParameter(CODE_PARAM)
                printer.d("UriState: $uriState")
                printer.d("UriCode: " + !TextUtils.isEmpty(uriCode))
                if (TextUtils.equals(state, uriState)) {
                    if (TextUtils.isEmpty(uriCode)) {
                        val errorMsg = "Redirect error: Missing Code parameter"
                        printer.e(errorMsg)
                        Smapi.logEvent(SmapiConstants.ID_INIT, SmapiConstants.IDGATEWAY_WEBVIEW_REDIRECT_FAILED + " : Missing Code parameter",SmapiConstants.IDGATEWAY_WEBVIEW, SmapiConstants.PARAM_NOT_AVAILABLE,"redirectUri", uri.toString(),SmapiConstants.SDK_ID, appPref.sdkId)
                        IDSDKEvents.sendEvent(context,SmapiConstants.ID_INIT,SmapiConstants.IDGATEWAY_WEBVIEW_REDIRECT_FAILED + " : Missing Code parameter",SmapiConstants.IDGATEWAY_WEBVIEW, SmapiConstants.PARAM_NOT_AVAILABLE,"redirectUri", uri.toString(),SmapiConstants.SDK_ID, appPref.sdkId
                        )
                        sendErrorCallback(errorMsg, uri.toString())
                    } else {
                        printer.i("Redirect successful with code")
                        // On success this method neither releases the auth lock nor finishes the
                        // activity.
                        AccessTokenWorker(context, uriCode).start(isFromEnableBiometric)
                    }
                } else {
                    val errorMsg = "Redirect error: State parameter not matching, expected: " + state + ", received: " + uriState
                    printer.e(errorMsg)
                    Smapi.logEvent(SmapiConstants.ID_INIT, SmapiConstants.IDGATEWAY_WEBVIEW_REDIRECT_FAILED + " " + errorMsg, SmapiConstants.IDGATEWAY_WEBVIEW, SmapiConstants.PARAM_NOT_AVAILABLE, "redirectUri", uri.toString(), SmapiConstants.SDK_ID, appPref.sdkId)
                    IDSDKEvents.sendEvent(context, SmapiConstants.ID_INIT, SmapiConstants.IDGATEWAY_WEBVIEW_REDIRECT_FAILED+ " "+errorMsg, SmapiConstants.IDGATEWAY_WEBVIEW, SmapiConstants.PARAM_NOT_AVAILABLE, "redirectUri", uri.toString(), SmapiConstants.SDK_ID, appPref.sdkId)
                    sendErrorCallback(errorMsg, uri.toString())
                }
            } else {
                // Error names are matched ignoring case. Every branch except cancel ends in
                // sendErrorCallback with "error, description": for example, access_denied with
                // description denied gives the message "access_denied, denied".
                if (error.equals(ERROR_PARAM_ACCESS_DENIED, ignoreCase = true)) {
                    printer.e("Redirect error: ", error, ", Description 1: $errorDescription")
                    val errorMsg = "$error, $errorDescription"
                    sendErrorCallback(errorMsg, uri.toString())
                } else if (error.equals(ERROR_USER_FAILED_TO_AUTHENTICATE_LOGIN_REQUIRED, ignoreCase = true)) {
                    printer.e("Redirect error: ", error, ", Description 2: $errorDescription")
                    val errorMsg = "$error, $errorDescription"
                    sendErrorCallback(errorMsg, uri.toString())
                } else if (error.equals(ERROR_USER_FAILED_TO_AUTHENTICATE_INVALID_SCOPE, ignoreCase = true)) {
                    printer.e("Redirect error: ", error, ", Description 3: $errorDescription")
                    val errorMsg = "$error, $errorDescription"
                    sendErrorCallback(errorMsg, uri.toString())
                } else if (error.equals(ERROR_USER_CANCELLED_FLOW, ignoreCase = true)) {
                    printer.e("Redirect error: ", error, ", Description 4: $errorDescription")
                    sendBackArrowErrorCallback(uri.toString())
                } else {
                    printer.e("Redirect error: ", error, ", Description 5 : $errorDescription")
                    val errorMsg = "$error, $errorDescription"
                    sendErrorCallback(errorMsg, uri.toString())
                }
            }
            printer.d("checkRedirectAuthorized returned true")
            val timeParse = SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS").format(Calendar.getInstance().time)
            printer.d("PERFORMANCE Webview ends: $timeParse")
            return true
        }
        // A URL that is not the redirect but carries an error parameter still ends the flow with a
        // failure callback. false is returned all the same, so the WebView loads that URL.
        printer.d("else-part uri: $uri")
        val error = uri.getQueryParameter(ERROR_PARAM)
        val errorDescription = uri.getQueryParameter(ERROR_DESCRIPTION_PARAM)
        printer.d("else-part error if any: ", error, ", Description 6 : $errorDescription")
        if (!TextUtils.isEmpty(error)) {
            printer.d("error is not empty, sending callback...")
            val errorMsg = "$error, $errorDescription"
            sendErrorCallback(errorMsg, uri.toString())
        }
        return false
    }


    /**
     * a. Generate AdobeId with orgId
     * b. Save to AppPreference
     * c. put in tealiumJsonObject
     */
    fun genAndSaveGroupAdobeId(utagJsonObj:JSONObject){
        // Runs inside the IO coroutine of injectTealiumUtagData, so id generation stays off the
        // main thread. utagJsonObj is changed in place.
        val adobeId = HttpApi.generateAdobeId(OrgIdGroup.ORG_ID,printer)
        appPref.setAecIdGroup(adobeId)
        printer.i("appPref.aecIdGroup: " + appPref.aecIdGroup)
        utagJsonObj.put(TealiumConst.VISITOR_ID_GROUP, adobeId)
    }

    /**
     * a. Generate AdobeId with the market's orgId
     * b. Save to AppPreference
     * c. put in tealiumJsonObject
     */
    fun genAndSaveMarketAdobeId(utagJsonObj:JSONObject){
        // Only markets al, cz and ie, in any case, map to an org id; for any other market
        // visitorId keeps its initial value, which is still saved and put into the JSON.
        // appPref.market must be non-null or the !! throws.
        var visitorId: String = ""
        when (appPref.market!!.lowercase()) {
            "al" -> {
                visitorId = HttpApi.generateAdobeId(OrgIdMarket.AL,printer)
            }
            "cz" -> {
                visitorId = HttpApi.generateAdobeId(OrgIdMarket.CZ,printer)
            }
            "ie" -> {
                visitorId = HttpApi.generateAdobeId(OrgIdMarket.IE,printer)
            }
        }
        appPref.setAecIdMarket(visitorId)
        utagJsonObj.put(TealiumConst.VISITOR_ID_MARKET, visitorId)
    }

    /**
     * Inject utagData for Tealium
     * 1st: Get the Tealium json obj from TealiumConst.tealiumJsonObj
     * 2nd: visitor_id_aecid: saved, or generated when missing or empty
     * 3rd: visitor_id_aecid_group: saved, or generated when missing or empty
     * 4th: evaluate the window utag data bridge with the updated json on the main thread
     */
    private fun injectTealiumUtagData(view: WebView) {
        // Nothing is injected when no utag JSON is stored. The JSON is parsed on the calling
        // thread, so malformed text throws here, inside onPageStarted.
        if (!TextUtils.isEmpty(TealiumConst.tealiumJsonObj)) {
            printer.d(TAG, "injectTealiumUtagData")
            val utagJsonObj = JSONObject(TealiumConst.tealiumJsonObj)
            // Lookup and generation run on Dispatchers.IO in GlobalScope, so the work is not tied
            // to the page or activity lifetime.
            GlobalScope.launch(Dispatchers.IO) {
                // A saved non-empty market id is reused and copied into preferences; a missing or
                // empty one is generated. The group id below follows the same rule.
                if (utagJsonObj.has(TealiumConst.VISITOR_ID_MARKET)) {
                    val visitorId = utagJsonObj.getString(TealiumConst.VISITOR_ID_MARKET)
                    if (TextUtils.isEmpty(visitorId)) {
                        genAndSaveMarketAdobeId(utagJsonObj)
                    } else {
                        appPref.setAecIdMarket(visitorId)
                    }
                } else genAndSaveMarketAdobeId(utagJsonObj)

                if (utagJsonObj.has(TealiumConst.VISITOR_ID_GROUP)) {
                    val visitorId = utagJsonObj.getString(TealiumConst.VISITOR_ID_GROUP)
                    if (TextUtils.isEmpty(visitorId)) genAndSaveGroupAdobeId(utagJsonObj)
                    else {
                        appPref.setAecIdGroup(visitorId)
                    }
                } else genAndSaveGroupAdobeId(utagJsonObj)

                // WebView calls must run on the main thread. Writing the updated JSON back to
                // TealiumConst.tealiumJsonObj means later page starts find non-empty ids and skip
                // generation. The script is the bridge prefix, then the JSON, then a semicolon.
                withContext(Dispatchers.Main) {
                    TealiumConst.tealiumJsonObj = utagJsonObj.toString()
                    val utagDataScript = TealiumConst.windowUTagDataBridge + TealiumConst.tealiumJsonObj + ";"
                    printer.i("Tealium utagData: $utagDataScript")
                    view.evaluateJavascript(utagDataScript, object : ValueCallback<String> {
                        override fun onReceiveValue(s: String) {
                            printer.i("Tealium evaluateJavascript onReceiveValue onPageFinished : $s")
                        }
                    })
                }
            }
        }
    }

    /**
     * Called first on every failure path, so the lock is freed even if the callback or finish that
     * follows throws.
     */
    private fun releaseAuthLock() {
        printer.d("release auth lock: IdGatewayWebViewClient")
        Lock.releaseAuthLock(context)
    }

    /**
     * Used only for the cancel error. Unlike sendErrorCallback, the init event, the result flush
     * and the activity finish happen only when a callback is registered.
     */
    private fun sendBackArrowErrorCallback(url: String) {
        releaseAuthLock()

        Smapi.logEvent(SmapiConstants.ID_INIT, SmapiConstants.IDGATEWAY_WEBVIEW_REDIRECT_FAILED + " " + ErrorCode.BACK_PRESS_LOGIN_MSG, SmapiConstants.IDGATEWAY_WEBVIEW, SmapiConstants.PARAM_NOT_AVAILABLE, "redirectUri", url, SmapiConstants.SDK_ID, appPref.sdkId)
        IDSDKEvents.sendEvent(context,SmapiConstants.ID_INIT,SmapiConstants.IDGATEWAY_WEBVIEW_REDIRECT_FAILED + " " + ErrorCode.BACK_PRESS_LOGIN_MSG,SmapiConstants.IDGATEWAY_WEBVIEW, SmapiConstants.PARAM_NOT_AVAILABLE,"redirectUri", url,SmapiConstants.SDK_ID, appPref.sdkId)
        if (null != Const.iSdkResult) {
            result = Result()
            result!!.code = ErrorCode.WEBVIEW_BACK_PRESSED_CODE
            result!!.message = ErrorCode.BACK_PRESS_LOGIN_MSG
            result!!.url = url
            Const.iSdkResult!!.onResult(result)

            sendInitEvent("webViewFailed")
            Utility.flushResult(TAG, context)
            activity!!.finish()
        }

    }

    /**
     * Any message containing cancel, for example "access_denied, user cancel", is reported with
     * the back-press code and message; other messages get FAILURE_CODE with the text as given. The
     * init event, flush and finish run even when no callback is registered.
     */
    private fun sendErrorCallback(errorMessage: String, url: String) {
        releaseAuthLock()
        if (null != Const.iSdkResult) {
            result = Result()
            printer.d("sendErrorCallback message:$errorMessage")
            if (errorMessage.contains("cancel")) {
                result!!.code = ErrorCode.WEBVIEW_BACK_PRESSED_CODE
                result!!.message = ErrorCode.BACK_PRESS_LOGIN_MSG
            } else {
                result!!.code = ErrorCode.FAILURE_CODE
                result!!.message = errorMessage
            }
            result!!.url = url
            Const.iSdkResult!!.onResult(result)
        } else printer.d("Const.iSdkResult is null...")
        sendInitEvent("webViewFailed")
        Utility.flushResult(TAG, context)
        activity!!.finish()
    }

    /**
     * Records the view and marks the login validate page, then injects the code after
     * otpFlowTimeInMillis if it has already arrived.
     */
    override fun onPageFinished(view: WebView, url: String) {
        val cookies = CookieManager.getInstance().getCookie(url)
        printer.d(TAG, " onPageFinished called url: $url")
        printer.d(TAG, " url cookies: " + !TextUtils.isEmpty(cookies))


        printer.d(TAG, " otpFlowTimeInMillis: $otpFlowTimeInMillis")
        webView = view
        /**
         * - Use url: LOGIN_VALIDATE to capture it for JS injection, once it is loaded
         */
        if (url.contains(LOGIN_VALIDATE)) pageisLoaded = true
        printer.d(TAG, "onPageFinished otpReceived: $otpReceived")

        // The check uses this call's url, so a delayed check from an earlier page does nothing.
        // With a delay of 2000 ms, a code that arrives 1500 ms after the login page finishes is
        // injected at 2000 ms. A code that arrives later is handled by onReceiveSms, because
        // pageisLoaded is already true.
        Handler(Looper.getMainLooper()).postDelayed({
            if (otpReceived && url.contains(LOGIN_VALIDATE)) {
                printer.d(TAG, "onPageFinished starting injection")
                smsAlreadyFilled = true
                webView!!.evaluateJavascript(injectOtpScript(), object : ValueCallback<String> {
                    override fun onReceiveValue(s: String) {
                        printer.i("injectOTPCode evaluateJavascript completed")
                    }
                })
            }
        }, otpFlowTimeInMillis)
    }


    /**
     * Every page start, intermediate hops included, injects the utag data again.
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        webView = view
        injectTealiumUtagData(view)
    }

    /**
     * Any String posted on the default bus closes the activity, whatever its content.
     */
    @Subscribe
    fun onReceiveEvent(message: String) {
        printer.d("accessTokenApiEvent: close webView: $message")
        activity!!.finish()
    }

    /**
     * Stores the message even for a timed-out event. The code is injected at once only if the
     * login validate page has already finished and the delayed path has not filled it; otherwise
     * the delayed check in onPageFinished picks it up.
     */
    @Subscribe
    fun onReceiveSms(smsRetrieveEvent: SmsRetrieveEvent) {
        otp = smsRetrieveEvent.message
        printer.i("smsOtp received")
        printer.i("pageisLoaded: $pageisLoaded")
        printer.i("smsAlreadyFilled: $smsAlreadyFilled")
        if (!smsRetrieveEvent.timedOut) {
            // Only an event with a code counts as received for the delayed injection in
            // onPageFinished.
            otpReceived = true
            if (pageisLoaded && !smsAlreadyFilled) {
                printer.i("otpReceived: $otpReceived")
                webView!!.evaluateJavascript(injectOtpScript(), object : ValueCallback<String> {
                    override fun onReceiveValue(s: String) {
                        printer.i("injectOTPCode evaluateJavascript...")
                    }
                })
            }
        } else {
            printer.w("javascript:injectOTPCode failed...")
        }
    }

    /**
     * Every load error releases the lock and is reported. A name resolution failure, or a missing
     * callback, leaves the activity open with no result sent. errorCode is passed through
     * unchanged as the result code, and no result flush happens on this path.
     */
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        releaseAuthLock()
        printer.d("description: $description")
        /**
         * - Publish Error to SMAPI with ID_AUTH
         */
        Smapi.logEvent(
            SmapiConstants.ID_AUTH,
            SmapiConstants.IDGATEWAY_WEBVIEW_FAILED,
            SmapiConstants.IDGATEWAY_WEBVIEW,
            SmapiConstants.PARAM_NOT_AVAILABLE,
            "failingUrl", failingUrl,
            SmapiConstants.SDK_ID, appPref.sdkId,
            SmapiConstants.ID_RESULT_MESSAGE, description
        )

        IDSDKEvents.sendEvent(
            context, SmapiConstants.ID_AUTH,
            SmapiConstants.IDGATEWAY_WEBVIEW_FAILED,
            SmapiConstants.IDGATEWAY_WEBVIEW,
            SmapiConstants.PARAM_NOT_AVAILABLE,
            "failingUrl", failingUrl,
            SmapiConstants.SDK_ID, appPref.sdkId,
            SmapiConstants.ID_RESULT_MESSAGE, description
        )

        if (!description.contains("ERR_NAME_NOT_RESOLVED") && null != Const.iSdkResult) {

            result = Result()
            result!!.code = errorCode
            result!!.message = description
            result!!.url = failingUrl
            sendInitEvent("webViewFailed")
            Const.iSdkResult!!.onResult(result)
            activity!!.finish()
        }

    }

    /**
     * Must be called before any redirect is loaded; until then checkRedirectAuthorized only
     * reports error parameters.
     */
    fun setRedirectConditions(redirectUri: Uri?, nonce: String?, state: String?) {
        this.redirectUri = redirectUri
        this.nonce = nonce
        this.state = state
    }

    /**
     * Older overload: the URL is decoded with Uri.decode before parsing, unlike the request
     * overload, which uses request.url as it is.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        printer.d("Loading url [dep] deprecated:$url")
        val uri = Uri.parse(Uri.decode(url))
        return checkRedirectAuthorized(uri)
    }

    /**
     * Checks run in order. A trigger=refresh link ends the flow as an authorization timeout, links
     * containing portal-pet or .pdf open in another app, and everything else goes to
     * checkRedirectAuthorized.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val urlLoading = request.url.toString()
        printer.d("shouldOverrideUrlLoading url :$urlLoading")

        if (urlLoading.contains("trigger=refresh")) {
            printer.d("shouldOverrideUrlLoading contains trigger=refresh, avoid loading url")
            sendErrorCallback("Authorization timeout", urlLoading)
            return true
        }
        if (urlLoading.contains("portal-pet") || urlLoading.contains(".pdf")) {
            /**
             * - Open in browser
             */
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(request.url.toString())
                // If no app handles the link it is only logged; true is still returned, so the
                // WebView never loads it.
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                printer.w("Activity not found")
            } catch (e: Exception) {
                printer.e("Exception while opening links")
            }
            return true
        }
        return checkRedirectAuthorized(request.url)
    }

    /**
     * Posts InitCompleteEvent on the default bus; every failure path in this class sends
     * webViewFailed.
     */
    private fun sendInitEvent(msg: String) {
        EventBus.getDefault().post(InitCompleteEvent(msg))
    }

    /**
     * JSONObject.quote turns the code into a JavaScript string literal, so 123456 becomes
     * injectOTPCode("123456"). A null otp becomes the text null before quoting.
     */
    private fun injectOtpScript(): String {
        return "javascript:injectOTPCode(" + JSONObject.quote(otp.toString()) + ")"
    }
}
