/*
 * Begins and ends a named UI trace group.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

interface GroupEventUseCase {
    fun startUITrace(groupName: String)
    fun endUITrace()
}
