/*
 * Builds and holds the core managers and forwards app calls to them. start creates a network
 * manager and a storage manager from the BaseManager and passes both to a CoreManagerImp, whose
 * construction immediately requests the home doc. Activity and fragment naming calls go straight
 * to the utilities' activityDetailsManager, so they work whether or not start has run.
 * onSmapiStatusChanged and setUserId do nothing before start, while sessionId and sessionIdFlow
 * read the lateinit storage field directly and need start to have run first.
 */
package com.ixvoza.lib.seclibng.core.managers

import android.app.Activity
import androidx.fragment.app.Fragment
import com.ixvoza.lib.seclibng.common.interfaces.BaseManager
import com.ixvoza.lib.seclibng.common.interfaces.BroadcastSender
import com.ixvoza.lib.seclibng.core.interfaces.CoreComponent
import com.ixvoza.lib.seclibng.core.interfaces.CoreStorageManager
import com.ixvoza.lib.seclibng.utilities.components.UtilitiesComponent
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import kotlinx.coroutines.flow.StateFlow

internal class CoreComponentImp(
    private val broadcastSender: BroadcastSender,
    private val utilities: UtilitiesComponent,
    private val packageName: String,
    private val logger: Logger
) : CoreComponent {
    private lateinit var coreStorageManager: CoreStorageManager
    private lateinit var coreManagerImp: CoreManagerImp

    /**
     * Each call builds new managers and replaces the old ones, and each new CoreManagerImp starts
     * another home doc request.
     */
    override fun start(baseManager: BaseManager) {
        val apiManager = CoreNetworkManagerImp(baseManager)
        coreStorageManager = CoreStorageManagerImp(baseManager)
        coreManagerImp =
            CoreManagerImp(
                logger,
                broadcastSender,
                packageName,
                utilities.activityDetailsManager,
                coreStorageManager,
                apiManager
            )
    }


    override fun setActivity(activity: Activity?) {
        utilities.activityDetailsManager.setActivity(activity)
    }

    override fun onSmapiStatusChanged(isEnabled: Boolean) {
        // Before start this returns without effect, so no pending calls are cancelled.
        if (!::coreManagerImp.isInitialized) return
        coreManagerImp.onSmapiStatusChanged(isEnabled)
    }

    override fun setActivityName(activity: Class<out Activity>, name: String) {
        utilities.activityDetailsManager.setActivityName(activity, name)
    }

    override fun setFragmentName(fragment: Class<out Fragment>, name: String) {
        utilities.activityDetailsManager.setFragmentName(fragment, name)
    }


    override fun setUserId(userId: String?): String? {
        // Returns null before start, and the user id is not kept for later.
        if (!::coreStorageManager.isInitialized) return null
        return coreStorageManager.setUserId(userId)
    }

    /**
     * No initialization guard, so reading this before start throws.
     */
    override val sessionId: String
        get() = coreStorageManager.getSessionId()

    override val sessionIdFlow: StateFlow<String>
        get() = coreStorageManager.getSessionIdFlow()
}
