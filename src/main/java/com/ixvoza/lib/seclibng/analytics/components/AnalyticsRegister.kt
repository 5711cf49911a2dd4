/*
 * Decides from the setup configuration whether this trace source gets an analytics component, and
 * builds it from the shared parts and the flags under the analytics key. The flag map is taken
 * from the first element of a Pair.
 */
package com.ixvoza.lib.seclibng.analytics.components

import android.app.Application
import com.ixvoza.lib.seclibng.common.components.Component
import com.ixvoza.lib.seclibng.common.components.ComponentRegistrar
import com.ixvoza.lib.seclibng.common.components.basecomponent.SharedComponent
import com.ixvoza.lib.seclibng.common.setup.SetupConfigurations
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger

internal class AnalyticsRegister : ComponentRegistrar {

    /**
     * The analytics value must be a Pair or null. Any other type makes the cast throw
     * ClassCastException instead of returning null.
     */
    override fun getComponent(
        application: Application,
        configuration: SetupConfigurations,
        sharedComponent: SharedComponent,
        traceSourceId: String,
        logger: Logger
    ): Component? {
        // Only a map under "analytics" gives a component; without it analytics stays off.
        val analyticsConfig = (configuration.configurations["analytics"] as Pair<*, *>?)?.first as? Map<*, *>
            ?: return null
        // Flags that are missing or not Boolean fall back to enabled true and both tracking flags
        // false. For example, "enabled" given as the string "no" still starts enabled.
        return AnalyticsComponentImp(
            application,
            sharedComponent.utilitiesComponent,
            sharedComponent.lifeCycleFlow,
            traceSourceId,
            logger,
            sharedComponent.coreSdkVersion,
            analyticsConfig["enabled"] as? Boolean ?: true,
            analyticsConfig["fragment_tracking"] as? Boolean ?: false,
            analyticsConfig["ui_hangs_tracking"] as? Boolean ?: false
        )
    }
}
