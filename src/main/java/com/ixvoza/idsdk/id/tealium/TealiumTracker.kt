/*
 * Takes a caller's JSON event, adds bridge data, environment, market, host app, visitor ids and
 * account fields to it, then posts it through HttpApi on a new thread. The given printer is stored
 * in a shared field that the background thread reads later. Any exception raised before that
 * thread starts is logged, and then no event is sent.
 */
package com.ixvoza.idsdk.id.tealium

import android.text.TextUtils
import android.util.Log
import com.ixvoza.idsdk.id.network.HttpApi
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.utils.Printer
import org.json.JSONObject

object TealiumTracker {
    private const val TAG = "TealiumTracker "
    private var printer: Printer? = null

    fun trackEventStream(data: JSONObject, printer: Printer?, prefs: AppSharedPreference) {
        try {
            this.printer = printer
            //  Copy all the keys of the utag_data_bridge json object into the event data
            if (!TextUtils.isEmpty(utagDataBridge)) {
                // Malformed JSON throws here and is caught below, so nothing is sent.
                val tealiumBridgeObj = JSONObject(utagDataBridge)
                val keys = tealiumBridgeObj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    data.put(key, tealiumBridgeObj[key].toString())
                    data.put("has_utag_data_bridge", true)
                }
            }

            // The match ignores case, so "stagingref" also becomes "preprod". Any other
            // environment value passes through unchanged.
            if (prefs.environment.equals("STAGINGREF", ignoreCase = true)) {
                data.put(TealiumConst.ENV, "preprod")
            } else {
                data.put(TealiumConst.ENV, prefs.environment)
            }
            data.put(TealiumConst.PAGE_COUNTRY, prefs.market)
            data.put(TealiumConst.PAGE_PLATFORM, prefs.hostAppName)
            /**
             * page_name is always n/a
             */
            data.put(TealiumConst.PAGE_NAME, "N/A")
            // Visitor ids set by the caller win. Stored ids fill in only when missing and
            // non-empty.
            if (!data.has(TealiumConst.VISITOR_ID_MARKET)) {
                if (!prefs.aecIdMarket.isNullOrEmpty()) data.put(TealiumConst.VISITOR_ID_MARKET, prefs.aecIdMarket)
            }
            if (!data.has(TealiumConst.VISITOR_ID_GROUP)) {
                if (!prefs.aecIdGroup.isNullOrEmpty()) data.put(TealiumConst.VISITOR_ID_GROUP, prefs.aecIdGroup)
            }

            //For events
            data.put(TealiumConst.TEALIUM_ACCOUNT, "YOUR_TEALIUM_ACCOUNT")
            data.put(TealiumConst.TEALIUM_PROFILE, "YOUR_TEALIUM_PROFILE")
            data.put(TealiumConst.TEALIUM_DATASOURCE, "YOUR_TEALIUM_DATASOURCE")
            // If printer is null, this throws; the catch handles it and no event is sent.
            printer!!.i("Tealium JsonObject: $data")

            // Sending runs off the caller's thread, so failures in it are not caught by this try
            // block.
            Thread { HttpApi.sendTealiumEvents(data, TealiumTracker.printer!!) }.start()
        } catch (e: Exception) {
            Log.w(TAG, "Exception : " + e.message)
            e.printStackTrace()
        }
    }



    /**
     * Read fresh on each access, so changes to TealiumConst.tealiumJsonObj apply to the next
     * event.
     */
    private val utagDataBridge: String?
       get() {
            return TealiumConst.tealiumJsonObj
       }
}
