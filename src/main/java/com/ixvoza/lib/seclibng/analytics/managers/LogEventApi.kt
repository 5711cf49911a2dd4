/*
 * Wraps a suspend lambda as an Api<Unit> whose invoke just runs it.
 */
package com.ixvoza.lib.seclibng.analytics.managers

import com.ixvoza.lib.seclibng.common.network.Api

internal class LogEventApi(private val api : suspend () -> Unit) : Api<Unit>() {
    override suspend fun invoke() = api()
}
