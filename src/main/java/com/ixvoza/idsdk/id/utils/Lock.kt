/*
 * Holds two process-wide flags, one for init and one for auth, in companion fields shared by every
 * caller.
 */
package com.ixvoza.idsdk.id.utils

import android.content.Context

class Lock {
    companion object {
        var initLocked = false
        var authLocked = false

        /**
         * Sets the flag without waiting or checking whether it is already set, so a second acquire
         * also succeeds.
         */
        fun acquireAuthLock(context: Context?) {
            authLocked = true
        }

        fun acquireInitLock(context: Context?) {
            initLocked = true
        }

        fun isAuthLocked(context: Context?): Boolean {
            return authLocked
        }

        fun isInitLocked(context: Context?): Boolean {
            return initLocked
        }

        fun releaseAuthLock(context: Context?) {
            authLocked = false
        }

        fun releaseInitLock(context: Context?) {
            initLocked = false
        }
    }
}
