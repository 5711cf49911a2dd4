/*
 * Turns setup configurations into a crash-reporter component, or into nothing when crash reporting
 * is not configured. A prebuilt configuration under the CrashReportConfiguration key wins.
 * Otherwise a crash_reporting JSON map is parsed, and if neither is usable, getComponent returns
 * null.
 */
package com.ixvoza.lib.seclibng.crashreporter.components

import android.app.Application

import com.ixvoza.lib.seclibng.common.components.Component
import com.ixvoza.lib.seclibng.common.components.ComponentRegistrar
import com.ixvoza.lib.seclibng.common.components.basecomponent.SharedComponent
import com.ixvoza.lib.seclibng.common.setup.SetupConfigurations
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger

internal class CrashReporterRegister : ComponentRegistrar {

    private fun createFromJson(configuration: SetupConfigurations): CrashReportConfiguration? {
        // Only the first element of the crash_reporting pair is read; a first element that is not
        // a Map, such as a string, gives null.
        return when (val crashReportingConfig = configuration.configurations["crash_reporting"] as Pair<*, *>?) {
            null -> null
            else -> {
                when (val crashReportingCfg = crashReportingConfig.first) {
                    is Map<*, *> -> CrashReportConfiguration.buildFromJson(crashReportingCfg as Map<String, Any?>)
                    else -> null
                }
            }
        }
    }

    private fun getCrashReporterConfigurations(configuration: SetupConfigurations): CrashReportConfiguration? {
        return when (val crashReportingConfiguration = configuration.configurations["CrashReportConfiguration"] as Pair<*, *>?) {
            null -> createFromJson(configuration)
            else -> {
                (crashReportingConfiguration.first as CrashReportConfiguration).apply {
                    // Mutates the supplied object in place: Pair(cfg, true) enables reporting,
                    // while Pair(cfg, null) or Pair(cfg, false) sets it to false.
                    enableCrashReporting = crashReportingConfiguration.second as Boolean? ?: false
                }
            }
        }
    }

    override fun getComponent(
        application: Application,
        configuration: SetupConfigurations,
        sharedComponent: SharedComponent,
        traceSourceId: String,
        logger: Logger
    ): Component? {
        // The component takes its utilities and core SDK version from the shared component.
        return getCrashReporterConfigurations(configuration)?.let {
            CrashReporterComponentImp(
                application,
                it,
                sharedComponent.utilitiesComponent,
                traceSourceId,
                logger,
                sharedComponent.coreSdkVersion
            )
        }
    }
}
