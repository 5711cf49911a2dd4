/*
 * Holds crash-reporting settings, built from a parsed JSON map: an optional set of whitelisted
 * module names and an internal enable flag.
 */
package com.ixvoza.lib.seclibng.crashreporter.components

import com.ixvoza.lib.seclibng.Configuration
import com.ixvoza.lib.seclibng.utilities.getBooleanOrDefault
import com.ixvoza.lib.seclibng.utilities.getListOrDefault

data class CrashReportConfiguration(
    val whiteListedModules: Set<String>? = null
) : Configuration {
    override val name: String = "CrashReportConfiguration"
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore it, and copy() resets it
     * to false.
     */
    internal var enableCrashReporting = false
    companion object {
        fun buildFromJson(jsonMap: Map<String, Any?>): CrashReportConfiguration {
            return CrashReportConfiguration(
                jsonMap.getListOrDefault("whitelisted_module", null)?.toSet()
            ).apply {
                enableCrashReporting = jsonMap.getBooleanOrDefault("enabled", false)
            }
        }
    }
}
