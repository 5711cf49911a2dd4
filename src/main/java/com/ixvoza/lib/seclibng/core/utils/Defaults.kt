/*
 * Shared default ApiRetry, created once from ApiRetry's no-argument constructor.
 */
package com.ixvoza.lib.seclibng.core.utils

import com.ixvoza.lib.seclibng.core.model.ApiRetry

object Defaults {
    val DEFAULT_API_RETRY = ApiRetry()
}
