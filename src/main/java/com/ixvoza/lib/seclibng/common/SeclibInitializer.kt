package com.ixvoza.lib.seclibng.common

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.ixvoza.lib.seclibng.common.components.Component
import com.ixvoza.lib.seclibng.common.components.basecomponent.SharedComponent
import com.ixvoza.lib.seclibng.common.managers.BaseManagerImp
import com.ixvoza.lib.seclibng.common.managers.NetworkManagerImp
import com.ixvoza.lib.seclibng.common.managers.PreferencesConstants.SHARED_PREFERENCE_NAME
import com.ixvoza.lib.seclibng.common.managers.PreferencesManagerImp
import com.ixvoza.lib.seclibng.common.managers.SharedStorageManagerImp
import com.ixvoza.lib.seclibng.common.managers.StorageManagerImp
import com.ixvoza.lib.seclibng.common.network.RetrofitBuilder
import com.ixvoza.lib.seclibng.common.setup.SetupConfigurations
import com.ixvoza.lib.seclibng.core.components.CoreRegister
import com.ixvoza.lib.seclibng.crashreporter.components.CrashReporterRegister
import com.ixvoza.lib.seclibng.utilities.defaultVerboseEnabled
import com.ixvoza.lib.seclibng.utilities.managers.LoggerImp

/**
 * Builds the parts of one SecLib instance: the shared parts once per process, the managers of the
 * trace source, then every configured component, started with Core last.
 */
internal object SeclibInitializer {

    /** DataStore allows one instance per file in a process. */
    private val dataStores = mutableMapOf<String, DataStore<Preferences>>()

    fun initializeComponents(
        application: Application,
        setup: SetupConfigurations,
        traceSource: String
    ): List<Component> {
        val logger = LoggerImp(setup.verboseEnabled || application.defaultVerboseEnabled(), traceSource)
        // Set before any registrar runs: CoreRegister reads the static.
        val shared = SharedComponent.instance
            ?: SharedComponent(application, logger).also { SharedComponent.instance = it }
        val baseManager = BaseManagerImp(
            StorageManagerImp(SharedStorageManagerImp, PreferencesManagerImp(dataStore(application, traceSource))),
            NetworkManagerImp(
                logger,
                shared.utilitiesComponent.internetCheckerManager,
                RetrofitBuilder.buildRetrofit(setup.environmentUrl, traceSource, logger)
            )
        )
        // Core comes last: its start fetches the home document, whose broadcast the other
        // components must already be registered for.
        val registrars = listOf(
            CrashReporterRegister(),
            // the analytics registrar goes here, before Core
            CoreRegister()
        )
        return registrars
            .mapNotNull { it.getComponent(application, setup, shared, traceSource, logger) }
            .onEach { it.start(baseManager) }
    }

    private fun dataStore(application: Application, traceSource: String): DataStore<Preferences> {
        val file = application.preferencesDataStoreFile("${SHARED_PREFERENCE_NAME}_$traceSource")
        return synchronized(dataStores) {
            dataStores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
        }
    }
}
