/*
 * Holds the settings used to create a SecLib instance, built either by the Builder or from a
 * parsed JSON map by the Factory. The Builder collects a verbose flag, an environment flag, an
 * optional trace source and a map of configurations keyed by name, each paired with an optional
 * initial enabled state. build passes these to the private constructor. isDefaultInstance starts
 * false and can be changed only through setAsDefaultInstance.
 */
package com.ixvoza.lib.seclibng

import com.ixvoza.lib.seclibng.utilities.getBooleanOrDefault

class SecLibConfiguration private constructor(
    internal val verboseEnabled: Boolean,
    internal val isProductionEnv: Boolean,
    internal val configurations: Map<String, Pair<Any?, Boolean?>>,
    internal val customTraceSource: String? = null,
) {

    internal var isDefaultInstance: Boolean = false
        private set

    internal fun setAsDefaultInstance() {
        this.isDefaultInstance = true
    }

    class Builder(
        private var verboseEnabled: Boolean = false,
        private var isProductionEnv: Boolean = true,
        private val configurations: MutableMap<String, Pair<Any?, Boolean?>> = mutableMapOf(),
        private var customTraceSource: String? = null,
    ) {


        fun addConfiguration(
            configuration: Configuration,
            initialStateEnabled: Boolean? = null,
        ) = apply {
            // A second configuration with the same name replaces the earlier pair.
            configurations[configuration.name] = Pair(
                configuration, initialStateEnabled
            )
        }

        internal fun addJsonConfiguration(key: String, json: Map<String, Any>) = apply {
            // JSON sections are stored with an initial state of false, whereas addConfiguration
            // defaults to null.
            configurations[key] = Pair(json, false)
        }

        fun setCustomTraceSource(name: String?) = apply {
            this.customTraceSource = name
        }

        fun setIsProductionEnvironment(isProductionEnv: Boolean) =
            apply { this.isProductionEnv = isProductionEnv }

        fun setVerboseLoggingEnabled(enabled: Boolean) =
            apply { this.verboseEnabled = enabled }

        fun build(): SecLibConfiguration {
            return SecLibConfiguration(
                verboseEnabled, isProductionEnv, configurations, customTraceSource
            )
        }
    }

    companion object Factory {
        fun createFromJsonDataMap(jsonData: Map<*, *>): SecLibConfiguration {
            val builder = Builder()
            // A missing key gives verbose logging off and production on, the same defaults as the
            // Builder.
            jsonData.getBooleanOrDefault("verbose_logging", false).let {
                builder.setVerboseLoggingEnabled(it)
            }
            jsonData.getBooleanOrDefault("production_environment", true).let {
                builder.setIsProductionEnvironment(it)
            }
            (jsonData["trace_source"] as? String).let { builder.setCustomTraceSource(it) }

            // Each top-level entry whose value is itself a map becomes a configuration under its
            // key, and scalar entries such as trace_source are skipped. For example,
            // {"verbose_logging": true, "x": {...}} yields the single configuration "x".
            jsonData.entries.forEach {
                val value = it.value
                if (value is Map<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    builder.addJsonConfiguration(it.key.toString(), value.toMap() as Map<String, Any>)
                }
            }
            return builder.build()
        }
    }
}
