/*
 * Logs a string map of components and reports a Boolean result.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

interface LogComponentsUseCase {
    fun logComponents(components: Map<String, String>): Boolean
}
