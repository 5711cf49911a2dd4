package com.ixvoza.lib.seclibng.core.interfaces

import android.app.Activity
import com.ixvoza.lib.seclibng.common.components.Component
import com.ixvoza.lib.seclibng.utilities.interfaces.lifecycle.CustomNamesManager
import kotlinx.coroutines.flow.StateFlow

/**
 * sessionId gives the current value, while sessionIdFlow lets callers observe later session
 * changes.
 */
interface CoreComponent : CustomNamesManager, Component {
    /**
     * Updates the user id
     * @param userId the user id to set
     * @return user id string
     */
    fun setUserId(userId: String?): String?

    /**
     * Updates the foreground activity
     * @param activity the current activity
     */
    fun setActivity(activity: Activity?)

    /**
     * Expose session Id
     */
    val sessionId: String

    /**
     * Expose session Id flow
     */
    val sessionIdFlow: StateFlow<String>
}
