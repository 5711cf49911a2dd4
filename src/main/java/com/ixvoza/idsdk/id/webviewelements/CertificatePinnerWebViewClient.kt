/*
 * A WebViewClient base that checks the server certificate chain of HTTPS requests against a
 * certificate pinner before the WebView loads them, and ends the flow when a refresh trigger
 * appears. shouldInterceptRequest either closes the WebView or hands the URI to processRequest.
 * processRequest opens its own TLS socket, sets SNI and passes the peer certificates to the
 * pinner. On failure it releases the shared auth lock, posts a webViewFailed InitCompleteEvent and
 * returns an empty response. Returning null lets the WebView load the request normally.
 */
package com.ixvoza.idsdk.id.webviewelements

import android.app.Activity
import android.content.Context
import android.net.SSLCertificateSocketFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.gson.Gson
import com.ixvoza.idsdk.id.constants.CertfPinner
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.eventbus.InitCompleteEvent
import com.ixvoza.idsdk.id.utils.Lock
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.id.utils.Utility
import com.ixvoza.idsdk.utils.Printer

import okhttp3.CertificatePinner

import java.io.IOException
import java.security.cert.Certificate

import javax.net.ssl.SNIHostName
import javax.net.ssl.SNIServerName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import org.greenrobot.eventbus.EventBus

/**
 * This Class Handle the WebView Client
 *
 * This Class also contain the Certificate Pinner Functionality
 *
 *
 */

abstract class CertificatePinnerWebViewClient : WebViewClient {

    /**
     * Context is kept for the auth lock and result flushing; activity is finished when the flow is
     * closed.
     */
    private val context: Context?
    private val activity: Activity?
    private val certificatePinner: CertificatePinner?
    private val printer: Printer?

    constructor(context: Context?, activity: Activity?) {
        this.printer = Printer.getInstance(context)
        this.printer!!.i("CertificatePinnerWebViewClient Constructor")
        this.context = context
        this.activity = activity
        // The pinner is built once per client, so every request checked by this client uses the
        // same pins.
        this.certificatePinner = CertfPinner.provideCertificatePinner(context)
    }


    /**
     * WebView calls this off the UI thread, which is why closeWebview posts its UI work to the
     * main looper.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        this.printer!!.d("Request:  $request")
        this.printer.d("Request header:  " + Gson().toJson(request.requestHeaders))

        val url = request.url.toString()
        printer.d("shouldInterceptRequest url $url")
        // Any URL containing this substring ends the flow; null is still returned, so the WebView
        // may go on with the request while the close is queued.
        if (url.contains("trigger=refresh")) {
            closeWebview(view)
            return null
        }
        return processRequest(request.url)
    }

    private fun closeWebview(webView: WebView) {
        printer!!.d("closeWebview called...")
        printer.d("releaseAuthLock CertPinner 1")
        // Released before posting, so the lock is freed even before the queued runnable runs.
        releaseAuthLock()
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable {
            val result = Result()
            val authErrorMessage = "Authorization timeout"
            result.code = ErrorCode.FAILURE_CODE
            result.message = authErrorMessage
            val iSdkResult = Const.iSdkResult
            // The failure result is delivered and flushed only when a callback is registered; the
            // WebView is stopped and the activity finished in either case.
            if (iSdkResult != null) {
                iSdkResult.onResult(result)
                Utility.flushResult(TAG, context)
            }
            webView.stopLoading()
            sendInitEvent("webViewFailed")
            activity!!.finish()
        })
    }


    private fun processRequest(uri: Uri): WebResourceResponse? {
        printer!!.d("processRequest uri :" + uri)
        // Non-HTTPS requests get no pin check and fall through to the null return.
        if (TextUtils.equals(uri.scheme, "https")) {
            try {
                val host = uri.host!!
                // Certificate pinning is skipped for these hosts
                if (!isHostOrSubdomainOf(host, "mock-portal.example")
                        && !isHostOrSubdomainOf(host, "preprod-gateway.example")) {

                    val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    // Always connects on port 443, whatever port the URI names.
                    val socket = factory.createSocket(uri.host, 443) as SSLSocket
                    socket.enabledProtocols = arrayOf("TLSv1.2")
                    setSNIHost(factory, socket, uri.host)

                    // Reading the session performs the handshake; if it fails, peerCertificates
                    // throws SSLPeerUnverifiedException, an IOException caught below.
                    val sslSocketCertificates = socket.session.peerCertificates
                    val certificates: List<Certificate> = sslSocketCertificates.toList()
                    // OkHttp's check throws SSLPeerUnverifiedException when pins exist for the
                    // host and none match the chain; a host with no configured pins passes.
                    this.certificatePinner!!.check(host, certificates)
                    socket.close()
                } else {
                    printer.d("skip cert check...")
                }
            } catch (e: IOException) {
                printer.d("releaseAuthLock CertPinner 2")
                releaseAuthLock()
                sendInitEvent("webViewFailed")
                printer.e("Exception IO :Certificate Pinning:  " + Log.getStackTraceString(e))
                printer.e("IOException Certificate Pinning failed for host :" + uri.host + " ::::" + e.message)
                // A response with no MIME type, encoding or data gives the WebView an empty result
                // instead of the real page.
                return WebResourceResponse(null, null, null)
            } catch (e: Exception) {
                printer.d("releaseAuthLock CertPinner 2")
                releaseAuthLock()
                sendInitEvent("webViewFailed")
                printer.e("Exception:Certificate Pinning:  " + Log.getStackTraceString(e))
                printer.e("Exception Certificate Pinning failed for host :" + uri.host + " ::::" + e.message)
                return WebResourceResponse(null, null, null)
            }
        }
        return null
    }

    private fun isHostOrSubdomainOf(host: String, domain: String): Boolean {
        // The leading dot stops false suffix matches: "api.host.example" matches "host.example",
        // while "xhost.example" does not.
        return host.equals(domain, ignoreCase = true) || host.endsWith(".$domain", ignoreCase = true)
    }

    private fun releaseAuthLock() {
        printer!!.d("release auth lock: CertificatePinnerWebViewClient")
        Lock.releaseAuthLock(context)
    }

    private fun setSNIHost(factory: SSLSocketFactory, socket: SSLSocket, host: String) {
        // API 24 and above set SNI through SSLParameters; older devices try the platform factory,
        // then reflection.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            printer!!.d("Setting SNI via SSLParameters")
            val hostname = SNIHostName(host)
            val socketParameters = socket.sslParameters
            socketParameters.serverNames = listOf<SNIServerName>(hostname)
            socket.sslParameters = socketParameters
        } else if (factory is SSLCertificateSocketFactory) {
            printer!!.d("Setting SNI via SSLCertificateSocketFactory")
            factory.setHostname(socket, host)
        } else {
            printer!!.d("Setting SNI via SSLParametersSetting SNI via reflection")
            try {
                val setHostnameMethod = socket.javaClass.getMethod("setHostname", String::class.java)
                setHostnameMethod.invoke(socket, host)
            } catch (e: Exception) {
                printer.d("releaseAuthLock CertPinner 4")
                releaseAuthLock()
                printer.e("Exception Could not call SSLSocket#setHostname(String) method:  " + Log.getStackTraceString(e))
            }

        }
    }


    private fun sendInitEvent(status: String) {
        // Posts to the default EventBus, so any subscriber to InitCompleteEvent receives the
        // status string.
        EventBus.getDefault().post(InitCompleteEvent(status))
    }

    companion object {

        private val TAG = "CertificatePinnerWebClient"
    }

}
