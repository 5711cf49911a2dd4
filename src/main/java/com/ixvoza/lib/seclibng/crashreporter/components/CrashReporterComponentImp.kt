/*
 * Wires the crash-reporting managers together and exposes them through CrashReporterComponent.
 * start builds the network, database, storage, thread, model-builder and saving-handler managers,
 * hands them to one CrashReportManagerImp, and then registers a local broadcast receiver. Every
 * public method, and the receiver, delegates to that manager. So start must run first: before it,
 * the lateinit field is unset and any call throws UninitializedPropertyAccessException. One
 * storage manager instance is shared by the model builder, the saving handler and the report
 * manager.
 */
package com.ixvoza.lib.seclibng.crashreporter.components

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixvoza.lib.seclibng.common.dp.DatabaseCreator
import com.ixvoza.lib.seclibng.common.interfaces.BaseManager
import com.ixvoza.lib.seclibng.crashreporter.db.CrashDao
import com.ixvoza.lib.seclibng.crashreporter.db.CrashDatabase
import com.ixvoza.lib.seclibng.crashreporter.interfaces.CrashReportManager
import com.ixvoza.lib.seclibng.crashreporter.managers.CrashDatabaseManagerImp
import com.ixvoza.lib.seclibng.crashreporter.managers.CrashModelBuilderImp
import com.ixvoza.lib.seclibng.crashreporter.managers.CrashNetworkManagerImp
import com.ixvoza.lib.seclibng.crashreporter.managers.CrashReportManagerImp
import com.ixvoza.lib.seclibng.crashreporter.managers.CrashStorageManagerImp
import com.ixvoza.lib.seclibng.crashreporter.managers.ExceptionThreadsBuildersImp
import com.ixvoza.lib.seclibng.crashreporter.managers.SavingExceptionHandlerImp
import com.ixvoza.lib.seclibng.utilities.components.UtilitiesComponent
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger

class CrashReporterComponentImp(
    private val application: Application,
    private val crashReportConfiguration: CrashReportConfiguration,
    private val utilities: UtilitiesComponent,
    private val traceSourceId: String,
    private val logger: Logger,
    private val coreSdkVersion: String
) : CrashReporterComponent {
    /**
     * Assigned only in start, and read by every delegating method and by onNotice.
     */
    private lateinit var crashReportManager: CrashReportManager

    /**
     * Forwards home-document notices to the manager and ignores broadcasts meant for other trace
     * sources.
     */
    private val onNotice = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a missing extra yields null, which never equals the non-null
            // traceSourceId, so such broadcasts are dropped.
            if (intent?.getStringExtra("package-name") != traceSourceId)
                return
            when (intent?.action) {
                "notify-homedoc-received" -> crashReportManager.onHomeDocReceived()
            }
        }
    }

    /**
     * Opens the crash database scoped by traceSourceId under the name crashes-dp and returns its
     * DAO; each call builds a new creator.
     */
    private fun getDatabaseDao(): CrashDao {
        return DatabaseCreator(traceSourceId)
            .createDatabase(application, CrashDatabase::class.java, "crashes-dp", false)
            .crashDao()
    }

    private fun registerBroadcastReceivers() {
        // The filter carries only the one action that onNotice handles.
        val filters = IntentFilter("notify-homedoc-received")
        LocalBroadcastManager.getInstance(application)
            .registerReceiver(onNotice, filters)
    }

    override fun start(baseManager: BaseManager) {
        //creation of all component managers
        val crashNetworkManager = CrashNetworkManagerImp(baseManager)
        val crashDatabaseManager = CrashDatabaseManagerImp(getDatabaseDao())
        val crashStorageManager = CrashStorageManagerImp(baseManager, crashDatabaseManager)
        val threadsBuilders = ExceptionThreadsBuildersImp()
        val crashModelBuilder = CrashModelBuilderImp(
            coreSdkVersion,
            threadsBuilders,
            utilities.deviceDetailsHandler,
            utilities.applicationDetailsHandler,
            crashStorageManager
        )
        // Saves exceptions through the same storage manager and model builder that the report
        // manager uses.
        val savingExceptionHandler =
            SavingExceptionHandlerImp(logger, crashStorageManager, crashModelBuilder)
        crashReportManager = CrashReportManagerImp(
            logger,
            crashReportConfiguration,
            crashNetworkManager,
            savingExceptionHandler,
            crashModelBuilder,
            crashStorageManager
        )
        // Registered last, after crashReportManager is assigned, so onNotice cannot reach an
        // uninitialized field.
        registerBroadcastReceivers()
    }

    override fun startCrashReporting() {
        crashReportManager.startCrashReporting()
    }

    override fun logException(throwable: Throwable) {
        crashReportManager.logException(throwable)
    }

    override fun disableCrashReporting() {
        crashReportManager.disableCrashReporting()
    }

    override fun setCrashReportingWhiteList(whiteListedModules: Set<String>?) {
        crashReportManager.setCrashReportingWhiteList(whiteListedModules)
    }

    /**
     * Passes the status change to the manager unchanged.
     */
    override fun onSmapiStatusChanged(isEnabled: Boolean) {
        crashReportManager.onSmapiStatusChanged(isEnabled)
    }
}
