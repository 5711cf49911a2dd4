package com.ixvoza.idsdk.id.logout

import android.content.Context
import android.os.Looper
import android.util.AndroidRuntimeException
import android.webkit.CookieManager
import com.ixvoza.idsdk.id.constants.Const
import com.ixvoza.idsdk.id.constants.ErrorCode
import com.ixvoza.idsdk.id.utils.Result
import com.ixvoza.idsdk.utils.Printer

/**
 * Thread that removes all WebView cookies and reports to the logout callback
 * when the WebView is not updated or installed.
 */
internal class RemoveCookiesThread(context: Context) : Thread() {
    private val printer: Printer? = Printer.getInstance(context)

    /**
     * The logout callback, when one is registered, is picked up when the thread is created and
     * overwrites the shared Const.iSdkResult; otherwise the previous value stays.
     */
    init {
        // get the result object which has the callback
        // needed to communicate back to the application
        if (Const.callBackMap?.containsKey(Const.LOGOUT_KEY) == true) {
            Const.iSdkResult = Const.callBackMap!![Const.LOGOUT_KEY]
        }
    }

    override fun run() {
        try {
            // A Looper is prepared because the cookie callback is delivered through it; nothing
            // here quits the loop, so this thread keeps running after removal.
            Looper.prepare()
            CookieManager.getInstance().removeAllCookies { value ->
                printer!!.d("CookieManager onReceiveValue $value")
            }
            Looper.loop()
        } catch (e: AndroidRuntimeException) {
            // Only a failure whose message mentions "webview" (any case) is reported to the
            // caller, as code 5001; other failures are just logged.
            if (e.message!!.contains("webview", true)) {
                if (Const.iSdkResult != null) {
                    val result = Result()
                    result.code = ErrorCode.FAILURE_CODE
                    result.message = "WebView not updated or installed"
                    Const.iSdkResult!!.onResult(result)
                }
            }
        } catch (e: Exception) {
            printer!!.w("Exception while removing cookies: $e")
        }
    }
}
