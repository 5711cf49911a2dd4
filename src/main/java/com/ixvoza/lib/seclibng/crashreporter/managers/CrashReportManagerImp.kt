/*
 * Gathers crash data and uploads it. Uncaught exceptions reported by CrashHandler go to the saving
 * handler, but only while both the smapi status and the configuration allow it. Exceptions logged
 * by the app are turned into CrashModel objects on the dispatcher and sent at once. A failed send
 * is put in an in-memory queue, and each later success sends one queued entry, so a run of
 * successes drains it. Stored crashes are sent when the home doc arrives and are deleted after
 * success. Disabling reporting, or a false smapi status, deletes stored crashes in the background.
 */
package com.ixvoza.lib.seclibng.crashreporter.managers

import com.ixvoza.lib.seclibng.crashreporter.CrashHandler
import com.ixvoza.lib.seclibng.crashreporter.components.CrashReportConfiguration
import com.ixvoza.lib.seclibng.crashreporter.interfaces.CrashModelBuilder
import com.ixvoza.lib.seclibng.crashreporter.interfaces.CrashNetworkManager
import com.ixvoza.lib.seclibng.crashreporter.interfaces.CrashReportManager
import com.ixvoza.lib.seclibng.crashreporter.interfaces.CrashStorageManager
import com.ixvoza.lib.seclibng.crashreporter.interfaces.SavingExceptionHandler
import com.ixvoza.lib.seclibng.crashreporter.interfaces.UncaughtExceptionListener
import com.ixvoza.lib.seclibng.crashreporter.models.CrashModel
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import com.ixvoza.lib.seclibng.utilities.launchCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class CrashReportManagerImp(
    private val logger: Logger,
    private val crashReportConfiguration: CrashReportConfiguration,
    private val crashNetworkManager: CrashNetworkManager,
    private val savingExceptionHandler: SavingExceptionHandler,
    private val crashModelBuilder: CrashModelBuilder,
    internal val crashStorageManager: CrashStorageManager,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : CrashReportManager, UncaughtExceptionListener {

    /**
     * Runs at construction, so the configured whitelist reaches storage asynchronously and this
     * object starts receiving CrashHandler callbacks right away.
     */
    init {
        setCrashReportingWhiteList(crashReportConfiguration.whiteListedModules)
        CrashHandler.addListener(this)
    }

    /**
     * Exceptions whose send failed, oldest first. Entries are only removed by popException after a
     * later success.
     */
    val exceptions: ArrayDeque<CrashModel> =
        ArrayDeque()
    /**
     * Starts true. While false, uncaught exceptions are not passed to the saving handler.
     */
    var smapiStatus: Boolean = true

    private suspend fun submitCrash(
        crashModel: CrashModel,
        onError: (Throwable) -> Unit = {},
        onSuccess: suspend (Int) -> Unit
    ) {
        // With no submit URL nothing is sent and neither callback runs, so a logged exception is
        // dropped rather than queued.
        crashStorageManager.getSubmitCrashUrl()?.let {
            crashNetworkManager.submitCrash(
                it,
                crashModel,
                onError,
                onSuccess
            )
        }
    }

    fun checkIfThereAreExceptionsExist() {
        popException()?.let { submitException(it) }
    }

    override fun disableCrashReporting() {
        crashReportConfiguration.enableCrashReporting = false
        clearDataBase()

    }

    /**
     * Returns at once. Building and sending happen in a coroutine, so callers never block on the
     * network.
     */
    override fun logException(throwable: Throwable) {
        coroutineDispatcher.launchCoroutine {
            try {
                val crashData =
                    crashModelBuilder.createCrash(Thread.currentThread(), throwable, false)
                submitException(crashData)
            } catch (e: Exception) {
                // Catches failures from building the model or starting the send. Network errors
                // come back through onError instead.
                logException("Error while logging the exception event:$e")
            }
        }
    }

    override suspend fun onExceptionCaught(thread: Thread, throwable: Throwable) {
        // Both flags must be true, for example smapiStatus true with reporting disabled skips
        // saving.
        if (smapiStatus && crashReportConfiguration.enableCrashReporting)
            savingExceptionHandler.logException(thread, throwable)
    }

    override fun onSmapiStatusChanged(smapiStatus: Boolean) {
        this.smapiStatus = smapiStatus
        if (!smapiStatus) clearDataBase()
    }

    private fun logException(message: String) {
        logger.logException(TAG, message)
    }

    private fun addNewException(crashModel: CrashModel) {
        exceptions.addLast(crashModel)
    }


    /**
     * Fire-and-forget. Callers return before the deletion finishes.
     */
    private fun clearDataBase() {
        coroutineDispatcher.launchCoroutine { crashStorageManager.deleteAllCrashes() }
    }

    private fun logVerbose(message: String) {
        logger.logVerbose(TAG, message)
    }

    /**
     * Returns null when the queue is empty, which ends the chain of sends started by a success.
     */
    private fun popException(): CrashModel? = exceptions.removeFirstOrNull()

    // A failed submission is queued again; a successful one continues with the next queued exception.
    private fun submitException(crashModel: CrashModel) {
        coroutineDispatcher.launchCoroutine {
            submitCrash(
                crashModel,
                onError = { addNewException(crashModel) },
                onSuccess = { responseCode ->
                    logVerbose("Log exception Response code:$responseCode")
                    checkIfThereAreExceptionsExist()
                }
            )
        }
    }

    fun checkIfThereAreCrashesExist() {
        coroutineDispatcher.launchCoroutine {
            // A null result means no stored crash. On error the default onError does nothing, so
            // the crashes stay stored until a later call succeeds.
            crashStorageManager.getCrashes()?.let { crashes ->
                submitCrash(
                    crashes,
                    onSuccess = { responseCode ->
                        logVerbose("Submit crash Response code:$responseCode")
                        crashStorageManager.deleteAllCrashes()
                    }
                )
            }
        }
    }

    override fun onHomeDocReceived() {
        checkIfThereAreCrashesExist()
    }

    override fun setCrashReportingWhiteList(whiteList: Set<String>?) {
        coroutineDispatcher.launchCoroutine {
            crashStorageManager.setWhitelistedModules(whiteList)
        }
    }

    override fun startCrashReporting() {
        crashReportConfiguration.enableCrashReporting = true
    }

    companion object {
        internal const val TAG = "CrashReportManager"
    }
}
