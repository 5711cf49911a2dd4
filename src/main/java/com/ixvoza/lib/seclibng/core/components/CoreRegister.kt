/*
 * Creates the core component from the process-wide SharedComponent instance. It passes that
 * instance's broadcast sender and utilities component along with the trace source id and logger.
 */
package com.ixvoza.lib.seclibng.core.components

import android.app.Application
import com.ixvoza.lib.seclibng.common.components.Component
import com.ixvoza.lib.seclibng.common.components.ComponentRegistrar
import com.ixvoza.lib.seclibng.common.components.basecomponent.SharedComponent
import com.ixvoza.lib.seclibng.common.setup.SetupConfigurations
import com.ixvoza.lib.seclibng.core.managers.CoreComponentImp
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger

internal class CoreRegister : ComponentRegistrar {
    override fun getComponent(
        application: Application,
        configuration: SetupConfigurations,
        sharedComponent: SharedComponent,
        traceSourceId: String,
        logger: Logger
    ): Component? {
        // Returns null while SharedComponent.instance is unset, so callers must handle a missing
        // core component.
        return SharedComponent.instance?.let { instance ->
            CoreComponentImp(
                instance.broadcastSender,
                instance.utilitiesComponent,
                traceSourceId,
                logger
            )
        }
    }
}
