/*
 * Picks the backend environment from an EnvironmentType and stores the matching Environments value
 * through AppSharedPreference as soon as the object is built. The is* getters and printEnv then
 * report that choice.
 */
package com.ixvoza.idsdk.id.utils

import android.content.Context
import android.util.Log
import com.ixvoza.idsdk.id.constants.Environments
import com.ixvoza.idsdk.id.storage.AppSharedPreference
import com.ixvoza.idsdk.utils.EnvironmentType

internal class SDKEnvironment(environmentType: EnvironmentType, context: Context?) {
    private val environmentType: EnvironmentType

    init {
        this.environmentType = environmentType
        val instance = AppSharedPreference.getInstance(context!!)
        // The checks run in order: staging, stagingRef, then local. PROD and any other type fall
        // through to ENV_PROD. The field is assigned first because these getters read it.
        val env = if (isStaging)
            Environments.ENV_STAGING else if (isStagingRef) Environments.ENV_STAGINGREF else if (isLocal) Environments.ENV_LOCAL else Environments.ENV_PROD
        instance!!.setEnvironmentUrl(env)
    }

    val isStaging: Boolean
        get() = environmentType == EnvironmentType.STAGING
    val isStagingRef: Boolean
        get() = environmentType == EnvironmentType.STAGINGREF
    val isProd: Boolean
        get() = environmentType == EnvironmentType.PROD
    val isLocal: Boolean
        get() = environmentType == EnvironmentType.LOCAL

    fun printEnv() {
        Log.i("IDSdK", "env selected is : " + environmentType.name)
    }
}
