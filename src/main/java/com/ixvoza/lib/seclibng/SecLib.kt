package com.ixvoza.lib.seclibng

import android.app.Application
import android.content.Context
import android.util.Log

import com.ixvoza.lib.seclibng.common.SeclibInitializer
import com.ixvoza.lib.seclibng.common.components.Component
import com.ixvoza.lib.seclibng.common.setup.SetupConfigurations
import com.ixvoza.lib.seclibng.utilities.JsonFileReader
import com.ixvoza.lib.seclibng.utilities.getStringOrDefault

/**
 * Main entry point for 'lib_seclibng'
 * To initialize lib_seclibng as a default instance use either
 *  - [setup]
 *  @param context context instance
 *  @param configuration SecLibConfiguration to be used to initialize [SecLib]
 *  @param traceSource name under which the instance is registered
 *  or
 *  - [setup]
 *  @param context context instance
 *  @param configuration SecLibConfiguration to be used to initialize [SecLib]
 *  or
 *  - [setup]
 *  @param context context instance
 *  it will load config from smapi-config.json file
 *
 * You can use [getInstance] to get default instance
 *
 * To initialize a named instance of lib_seclibng instead of default one use
 * - [setup]
 * @param context context instance
 * @param configuration SecLibConfiguration to be used to initialize [SecLib]
 * @param traceSource name of instance <br/>
 * Use [getInstance] with same traceSource to get this instance<br/>
 * Named instances allow only one active instance with same name.
 *
 * **/
class SecLib(
    application: Application, configuration: SecLibConfiguration, traceSource: String,
) {

    internal var smapiStatus = true
    /**
     * Components are built once, during construction. getComponent and status changes only ever
     * use this list.
     */
    private val componentsList: List<Component> = SeclibInitializer.initializeComponents(
        application, createSetupConfiguration(configuration), traceSource
    )

    private fun createSetupConfiguration(configuration: SecLibConfiguration): SetupConfigurations {
        return SetupConfigurations(
            getEnvironmentUrl(configuration.isProductionEnv),
            configuration.verboseEnabled,
            configuration.isDefaultInstance,
            configuration.configurations
        )
    }

    private fun getEnvironmentUrl(isProductionEnv: Boolean): String {
        // Only two targets exist: production, or pre-production for any false value.
        return if (isProductionEnv) Environment.GCP_PROD.baseUrl else Environment.GCP_PRE.baseUrl
    }

    fun <T : Component> getComponent(classType: Class<T>): T? {
        // The first matching component wins. isAssignableFrom lets a lookup by interface or base
        // class find any subtype.
        val component = componentsList.firstOrNull { classType.isAssignableFrom(it::class.java) }
        componentLog(component)
        @Suppress("UNCHECKED_CAST")
        return component as T?
    }


    private fun componentLog(component: Component?) {
        if (component == null) Log.e(
            "SecLib:",
            "This component has been not setup ,Setup the component by adding it's configurations via Json file or SeclibConfiguration"
        )
    }

    /**
     * The flag is stored before components are notified, so component() already reflects the new
     * status during the callbacks.
     */
    internal fun onSmapiStatusChanged(status: Boolean) {
        smapiStatus = status
        componentsList.forEach {
            it.onSmapiStatusChanged(status)
        }
    }

    companion object {


        /**
         * Only the two setups without an explicit trace source assign this. Until one of them
         * runs, getInstance() throws.
         */
        private var defaultPackageName: String? = null
        /**
         * Holds one instance per trace source.
         */
        private val seclibInstances: MutableMap<String, SecLib> = mutableMapOf()

        @JvmStatic
        fun getInstance(): SecLib {
            return seclibInstances[defaultPackageName]
                ?: throw IllegalStateException("SecLib is not initialized. Make sure to call SecLib.setup(Application) first or enable SecLibProvider for automatic initialization.")
        }

        @JvmStatic
        fun getInstance(traceSource: String): SecLib {
            return seclibInstances[traceSource]
                ?: throw IllegalStateException("SecLib is not initialized with this packageName. Make sure to call SecLib.setup(Application,environment,verboseEnabled,packageName) first")
        }

        @JvmStatic
        fun setup(
            context: Context,
            configuration: SecLibConfiguration,
            traceSource: String,
        ) {
            // A second setup with the same trace source throws. This includes the case where
            // SecLibProvider already set up from smapi-config.json.
            if (seclibInstances[traceSource] == null) {
                // This check runs only after the duplicate check, so a duplicate is reported first
                // even with a non-Application context.
                if (context !is Application) throw IllegalArgumentException("Context must be instance of Application")
                val instance = SecLib(context, configuration, traceSource)
                seclibInstances[traceSource] = instance
            } else {
                throw IllegalStateException("SecLib is already initialized. You must disable SecLibProvider before calling setup function")
            }
        }

        @JvmStatic
        fun setup(context: Context, configuration: SecLibConfiguration) {
            // This marks the caller's configuration object itself as the default.
            configuration.setAsDefaultInstance()
            val traceSource = configuration.customTraceSource ?: context.packageName()
            // This is assigned before delegating, so it changes even if the delegated setup throws
            // for a duplicate.
            defaultPackageName = traceSource
            setup(context, configuration, traceSource)
        }

        @JvmStatic
        fun setup(context: Context) {
            // A null result, meaning the file was missing or unreadable, only logs an error. No
            // instance is created and getInstance() keeps throwing.
            JsonFileReader(context.applicationContext as Application).readConfigFile("smapi-config.json")
                ?.let { config ->
                    SecLibConfiguration.createFromJsonDataMap(config)
                        .also {
                            it.setAsDefaultInstance()
                            // The "trace_source" value from the JSON wins. Otherwise the
                            // CUSTOM_TRACE_SOURCE meta-data is used, then the package name.
                            val traceSource = config.getStringOrDefault(
                                "trace_source", context.packageName()
                            )
                            defaultPackageName = traceSource
                            setup(context.applicationContext, it, traceSource)
                        }
                }
                ?: Log.e("SecLib:", "SMAPI can not be intilized please add your config file")
        }
    }
}
