/*
 * Tracks whether the whole process is in the foreground or background through
 * ProcessLifecycleOwner and forwards launch and foreground/background transitions to the event
 * flow. It also keeps a session ID: one is created when the single instance is built. A new one is
 * created whenever the app returns to the foreground more than five minutes after
 * backgroundStartTime was stamped on stop. Each state change also goes to the LifeCycleSetter, and
 * a process stop clears its current activity.
 */
package com.ixvoza.lib.seclibng.common.loggers

import android.app.Application

import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.ixvoza.lib.seclibng.common.interfaces.SharedStorageManager
import com.ixvoza.lib.seclibng.common.observe
import com.ixvoza.lib.seclibng.utilities.helpers.TimeHelper
import com.ixvoza.lib.seclibng.utilities.helpers.UUIDHelper
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import com.ixvoza.lib.seclibng.utilities.interfaces.lifecycle.LifeCycleSetter
import com.ixvoza.lib.seclibng.utilities.models.AppState

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableSharedFlow

internal class AppStateLifeCycleLogger private constructor(
    application: Application,
    private val lifeCycleEventChannel: MutableSharedFlow<LifeCycleEvent>,
    private val logger: Logger,
    private val storageManager: SharedStorageManager,
    private val lifeCycleSetter: LifeCycleSetter,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    companion object {
        @Volatile
        private var instance: AppStateLifeCycleLogger? = null
        private val TAG = ActivityLifeCycleLogger::class.java.name
        /**
         * Only the first call, made while no instance is stored, builds one; its init starts
         * observing and creates the first session, and later calls do nothing.
         */
        fun createAppStateLifeCycleLogger(
            application: Application,
            lifeCycleEventChannel: MutableSharedFlow<LifeCycleEvent>,
            logger: Logger,
            storageManager: SharedStorageManager,
            lifeCycleSetter: LifeCycleSetter
        ) {
            if (instance == null) {
                synchronized(this) {
                    instance = AppStateLifeCycleLogger(
                        application,
                        lifeCycleEventChannel,
                        logger,
                        storageManager,
                        lifeCycleSetter,
                    )
                }
            }
        }
    }

    /**
     * This stays null until the first background, so a foreground with no earlier background
     * leaves the session untouched.
     */
    private var backgroundStartTime: Long? = null

    init {
        observeAppState(application)
        createNewSession()
    }

    /**
     * For example, background at 1,000,000 ms and foreground at 1,200,000 give 200,000, which is
     * within the 300,000 ms limit, so the session is kept. Foreground at 1,400,000 gives 400,000
     * and starts a new session, and a negative difference starts one too.
     */
    private fun checkSessionTime() {
        backgroundStartTime?.let {
            val diffTime = TimeHelper.now() - it
            backgroundStartTime = 0
            if(diffTime in 0..TimeUnit.MINUTES.toMillis(5)){
                logger.logVerbose(TAG, "App within same session")
            } else {
                createNewSession()
                logger.logVerbose(TAG, "App session time out")
            }
        }
    }

    private fun createNewSession() {
        // NewSessionCreated with the new ID is emitted whatever Boolean setSessionId returns, and
        // that Boolean is the lambda's result.
        val setSessionFunc: suspend () -> Boolean = {
            val sessionID = UUIDHelper.generateUUID()
            storageManager.setSessionId(sessionID).also {
                lifeCycleEventChannel.tryEmit(LifeCycleEvent.NewSessionCreated(sessionID))
            }
        }
        // The lambda is handed to observe with the dispatcher, which is IO unless the constructor
        // is given another.
        setSessionFunc.observe(dispatcher)
    }

    private fun setAppState(appState: AppState) {
        lifeCycleSetter.setCurrentAppState(appState)
        if (appState == AppState.FOREGROUND) {
            checkSessionTime()
        } else if (appState == AppState.BACKGROUND){
            backgroundStartTime = TimeHelper.now()
        }
    }

    private fun observeAppState(application: Application) {
        // Registration is posted to the main executor because the lifecycle registry accepts
        // observers only on the main thread. The block runs later, so the constructor returns
        // before the observer is added.
        ContextCompat.getMainExecutor(application).execute {
            val observer = object : DefaultLifecycleObserver {

                var isRegistered = false

                override fun onCreate(owner: LifecycleOwner) {
                    // The process is created once, before the observer is added, so its create
                    // event only ever comes replayed and is forwarded all the same.
                    lifeCycleEventChannel.tryEmit(LifeCycleEvent.AppLaunched)
                }

                // If the process is already started when the observer is added, the replayed start
                // still records FOREGROUND but emits nothing, since isRegistered is still false.
                override fun onStart(owner: LifecycleOwner) {
                    setAppState(AppState.FOREGROUND)
                    if (isRegistered) {
                        lifeCycleEventChannel.tryEmit(LifeCycleEvent.AppSentToForeground)
                    }
                }

                override fun onStop(owner: LifecycleOwner) {
                    setAppState(AppState.BACKGROUND)
                    lifeCycleSetter.setActivity(null)
                    if (isRegistered) {
                        lifeCycleEventChannel.tryEmit(LifeCycleEvent.AppSentToBackground)
                    }
                }

            }
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
            // Of the events replayed while the observer is being added, only the create is
            // forwarded
            observer.isRegistered = true
        }
    }
}
