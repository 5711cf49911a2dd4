/*
 * Starts and stops the UI hang feature.
 */
package com.ixvoza.lib.seclibng.analytics.interfaces

interface UIHangsUseCase {
    fun startUIHangs()
    fun stopUIHangs()
}
