/*
 * Handles SMS Retriever broadcasts by pulling the first run of digits from the retrieved message.
 * Each broadcast with extras produces one SmsRetrieveEvent on the default EventBus, carrying a
 * timeout flag and the code string.
 */
package com.ixvoza.idsdk.id.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.WebView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.ixvoza.idsdk.id.eventbus.SmsRetrieveEvent
import org.greenrobot.eventbus.EventBus
import java.util.regex.Pattern

class SmsBroadcastReceiver : BroadcastReceiver {

    private var webview: WebView? = null
    private val TAG = "SmsBroadcastReceiver"

    constructor() {}

    constructor(webview: WebView) {
        this.webview = webview
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras
            if (extras != null) {
                // The status extra is cast unconditionally. A broadcast without it throws here.
                val status = extras[SmsRetriever.EXTRA_STATUS] as Status

                var timeout = false
                var otpCode: String? = null
                when (status.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // SMS has been retrieved, extract the one-time code
                        val otpMessage = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String?
                        if (otpMessage != null) {
                            // Takes the first digit run only. "Your code is 482913" yields
                            // "482913", but "Step 2: code 1234" yields "2".
                            val p = Pattern.compile("\\d+")
                            val m = p.matcher(otpMessage)
                            if (m.find()) {
                                otpCode = m.group()
                            }
                        }
                    }
                    // Any other status code leaves timeout false and otpCode null, so the event is
                    // still flagged by the null check below.
                    CommonStatusCodes.TIMEOUT -> timeout = true
                }

                // Logs only whether a code was found, never the code itself.
                Log.i(TAG, "otpCode received: ${otpCode != null}")

                // A null otpCode becomes the string "null" here, in an event that counts as timed out.
                EventBus.getDefault().post(SmsRetrieveEvent(timeout || otpCode == null, otpCode.toString()))
            }
        }
    }
}
