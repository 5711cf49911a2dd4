/*
 * Adapts a suspending lambda that returns an Int to Api, and invoking it just runs the lambda.
 */
package com.ixvoza.lib.seclibng.crashreporter.managers

import com.ixvoza.lib.seclibng.common.network.Api

internal class CrashSubmitApi(
    private val api: suspend () -> Int
) : Api<Int>() {
    override suspend operator fun invoke(): Int {
        return api()
    }
}
