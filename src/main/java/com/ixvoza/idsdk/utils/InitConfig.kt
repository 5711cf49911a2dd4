/*
 * Carries setup values; the Activity is @Transient, so serialization drops it and a deserialized
 * copy holds null.
 */
package com.ixvoza.idsdk.utils

import android.app.Activity
import java.io.Serializable

class InitConfig : Serializable {
    @Transient @JvmField var context: Activity? = null
    @JvmField var market: String? = null
    @JvmField var channelId: String? = null
    /**
     * Reading scopes before assigning it throws UninitializedPropertyAccessException.
     */
    lateinit var scopes: Array<String>
}
