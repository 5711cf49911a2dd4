package com.ixvoza.lib.seclibng.common.components

import android.app.Application
import com.ixvoza.lib.seclibng.common.components.basecomponent.SharedComponent
import com.ixvoza.lib.seclibng.common.setup.SetupConfigurations
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger

/**
 * Builds its component from the setup configuration, or gives null when it is not configured.
 */
internal interface ComponentRegistrar {
    fun getComponent(
        application: Application,
        configuration: SetupConfigurations,
        sharedComponent: SharedComponent,
        traceSourceId: String,
        logger: Logger
    ): Component?
}
