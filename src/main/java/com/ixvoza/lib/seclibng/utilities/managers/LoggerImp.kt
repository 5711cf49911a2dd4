/*
 * Writes log messages only when verboseEnable is exactly true, with null treated as off. Each tag
 * is prefixed with "SecLib:<appName>:", and exceptions go to error level while verbose messages go
 * to info.
 */
package com.ixvoza.lib.seclibng.utilities.managers

import android.util.Log

import com.ixvoza.lib.seclibng.utilities.interfaces.Logger

class LoggerImp(
    private val verboseEnable: Boolean?,
    appName: String = ""
): Logger {
    private val prefix = "SecLib:$appName:"

    override fun logException(tag:String, message: String) {
        if (verboseEnable == true) {
            Log.e("$prefix$tag", message)
        }
    }
    override fun logVerbose(tag: String, message: String) {
        if (verboseEnable == true) {
            Log.i("$prefix$tag", message)
        }
    }
}
