/*
 * Checks the device details SecLib builds on a shadowed device: manufacturer and model from Build,
 * the screen resolution, total and available storage from the root directory's StatFs, the rooted
 * flag and free RAM. StatFs is registered in blocks, so the expected byte counts are block counts
 * times ShadowStatFs.BLOCK_SIZE.
 */
package com.ixvoza.lib.seclibng

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import com.ixvoza.lib.seclibng.SecLibTestSupport.app
import com.ixvoza.lib.seclibng.utilities.components.UtilitiesComponent
import com.ixvoza.lib.seclibng.utilities.managers.LoggerImp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class DeviceDetailsTest {

    @Test
    fun deviceDetailsReportScreenStorageRootAndFreeMemory() {
        ShadowBuild.setManufacturer("Maker")
        ShadowBuild.setModel("Phone 7")
        ShadowBuild.setDevice("codename")
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 30, 30)
        // totalMem is 4 GiB (4 shl 30); availMem is 3 shl 29, which is 1.5 GiB and gives the "1.5
        // GB" expected below.
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 3L shl 29 }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(memory)
        val handler = UtilitiesComponent(app, LoggerImp(false)).deviceDetailsHandler

        val device = handler.createDeviceDetails(null)

        assertEquals("Maker", device.manufacturer)
        assertEquals("Phone 7", device.model)
        // portrait: the narrow side first
        assertEquals("320 x 470", device.screenResolution)
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, device.storage)
        assertEquals(30L * ShadowStatFs.BLOCK_SIZE, device.storageAvailable)
        // isRooted is checked against the handler's own answer, true exactly when isDeviceRooted
        // returns "YES".
        assertEquals(handler.isDeviceRooted() == "YES", device.isRooted)
        assertEquals("1.5 GB", handler.getAvailableFreeRAM())
    }
}
