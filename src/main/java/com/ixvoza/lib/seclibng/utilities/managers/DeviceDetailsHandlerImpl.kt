/*
 * Gathers device, OS, display, storage, memory, battery, telephony and network facts from Android
 * system services and static build info, and returns most of them as display strings, with "NA"
 * when a value is missing or its lookup fails. Most getters query the system again on every call,
 * so their results are separate snapshots that can differ between calls. createDeviceDetails is
 * the path that combines them: it calls many of the getters in turn and packs the results into one
 * Device. The only mutable state is networkSubTypeName, which getNetworkTypeName rewrites each
 * time it runs, so getNetworkBearer and createDeviceDetails refresh it as well. Many lookups catch
 * their errors and pass them to the injected logger, but some can still throw.
 */
package com.ixvoza.lib.seclibng.utilities.managers

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager

import androidx.core.os.ConfigurationCompat

import com.ixvoza.lib.seclibng.utilities.interfaces.DeviceDetailsHandler
import com.ixvoza.lib.seclibng.utilities.interfaces.InternetCheckerManager
import com.ixvoza.lib.seclibng.utilities.interfaces.Logger
import com.ixvoza.lib.seclibng.utilities.models.Device
import com.ixvoza.lib.seclibng.utilities.models.Orientation

import java.io.IOException
import java.lang.reflect.Field
import java.text.DecimalFormat

class DeviceDetailsHandlerImpl(
    private val logger: Logger,
    private val internetCheckerManager: InternetCheckerManager,
    val context: Context
) : DeviceDetailsHandler {
    /**
     * Tag used for every message this class logs, both through the logger and in the direct Log.e
     * call in createDeviceDetails.
     */
    val tag = "DeviceDetailsHandler:"

    /**
     * SIM_MCC and SIM_MNC select which part of the SIM operator code simDetails returns. The
     * KEYNAME values are the exact strings the network methods return and compare against,
     * ignoring case.
     */
    companion object {
        private const val SIM_MCC = 1
        private const val SIM_MNC = 2
        private const val KEYNAME_MOBILE = "Mobile"
        private const val KEYNAME_WIFI = "WiFi"
        private const val KEYNAME_TWOG = "2G"
        private const val KEYNAME_THREEG = "3G"
        private const val KEYNAME_FOURG = "4G"
        private const val KEYNAME_FIVEG = "5G"
        private const val DEVICE_LABEL = ";Device:"
        private const val MANUFACTURER_LABEL = ";Manufacturer:"
        private const val ANDROID_TEXT = "android"
    }

    /**
     * Subtype name of the active network as seen by the last getNetworkTypeName call. It is "NA"
     * before any call, when there is no active network or when the subtype name is empty. Only
     * this class can write it.
     */
    var networkSubTypeName = "NA"
        private set

    override fun getOsVersion() = Build.VERSION.RELEASE

    override fun getPlatform() = "Android"

    /**
     * Scans the public fields of Build.VERSION_CODES by reflection and returns the name of the
     * first field whose int value equals the running SDK_INT, so the result is a constant's name;
     * "NA" when no field matches.
     */
    override fun getOsName(): String {
        val fields: Array<Field> = Build.VERSION_CODES::class.java.fields
        for (field in fields) {
            val fieldName: String = field.name
            var fieldValue = 0
            try {
                // The fields are static, so the object passed here is ignored. If reading a field
                // fails, its value stays 0, which cannot equal the running SDK_INT, and the scan
                // moves on.
                fieldValue = field.getInt(Any())
            } catch (e: IllegalArgumentException) {
                logger.logException(tag, "IllegalArgumentException getting osName " + e.message)
            } catch (e: IllegalAccessException) {
                logger.logException(tag, "IllegalAccessException getting osName " + e.message)
            } catch (e: NullPointerException) {
                logger.logException(tag, "NullPointerException getting osName " + e.message)
            }
            if (fieldValue == Build.VERSION.SDK_INT) {
                return fieldName
            }
        }
        return "NA"
    }

    /**
     * Reads the country of the first locale in the system-wide configuration rather than the
     * context's. It returns "NA" when that country is empty or null, or when any exception is
     * thrown.
     */
    override fun getLocale(): String {
        var countryCode = "NA"
        try {
            val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
            val country = locales[0]?.country
            countryCode = if (country?.isNotEmpty() == true) {
                country
            } else {
                "NA"
            }
        } catch (e: Exception) {
        }
        return countryCode
    }

    override fun getWidth(): String {
        // The size comes from the default display, which is queried twice per call. A non-positive
        // value gives an empty string, so createDeviceDetails can produce " x " for the
        // resolution.
        return if (displayMetrics().x <= 0) "" else displayMetrics().x.toString()
    }

    override fun getHeight(): String {
        return if (displayMetrics().y <= 0) "" else displayMetrics().y.toString()
    }

    /**
     * Returns the network operator name, turning an empty name, or one equal to "android" in any
     * case, into "NA". Unlike most getters it catches no exceptions.
     */
    override fun getCarrierName(): String {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var operator = telephonyManager.networkOperatorName
        if (TextUtils.isEmpty(operator) || operator.equals(ANDROID_TEXT, ignoreCase = true)) {
            operator = "NA"
        }
        return operator
    }

    /**
     * Picks the unit by 1024-based ranges, from Bytes up to EB, and formats the value with at most
     * two decimals. For example, 1536 falls in [1024, 1048576), so 1536 / 1024 = 1.5 gives "1.5
     * KB", while 1048576 falls in the next range and gives "1 MB". Negative input takes the first
     * branch and is shown as Bytes.
     */
    private fun convertFreeDisk(freeDisk: Long): String {
        var convertedValue = "NA"
        try {
            convertedValue = if (freeDisk < 1024) {
                floatForm(freeDisk.toDouble()) + " Bytes"
            } else if (freeDisk >= 1024 && freeDisk < 1024 * 1024) {
                floatForm(freeDisk.toDouble() / 1024) + " KB"
            } else if (freeDisk >= 1024 * 1024 && freeDisk < 1024 * 1024 * 1024) {
                floatForm(freeDisk.toDouble() / (1024.0 * 1024)) + " MB"
            } else if (freeDisk >= 1024.0 * 1024 * 1024 && freeDisk < 1024.0 * 1024 * 1024 * 1024) {
                floatForm(freeDisk.toDouble() / (1024.0 * 1024 * 1024)) + " GB"
            } else if (freeDisk >= 1024.0 * 1024 * 1024 * 1024 && freeDisk < 1024.0 * 1024 * 1024 * 1024 * 1024) {
                floatForm(freeDisk.toDouble() / (1024.0 * 1024 * 1024 * 1024)) + " TB"
            } else if (freeDisk >= 1024.0 * 1024 * 1024 * 1024 * 1024 && freeDisk < 1024.0 * 1024 * 1024 * 1024 * 1024 * 1024) {
                floatForm(freeDisk.toDouble() / (1024.0 * 1024 * 1024 * 1024 * 1024)) + " PB"
            } else if (freeDisk >= 1024.0 * 1024 * 1024 * 1024 * 1024 * 1024) {
                floatForm(freeDisk.toDouble() / (1024.0 * 1024 * 1024 * 1024 * 1024 * 1024)) + " EB"
            } else {
                "NA"
            }
        } catch (e: Exception) {
            logException("Exception in convertFreeDisk:$e")
        }
        return convertedValue
    }

    /**
     * Measures the filesystem that holds the system root directory, not app or external storage.
     * For example, 1,000,000 free blocks of 4096 bytes is 4,096,000,000 bytes, which
     * convertFreeDisk shows as "3.81 GB".
     */
    override fun getAvailableFreeDisk(): String {
        val path = Environment.getRootDirectory().absolutePath
        val stat = StatFs(path)
        return convertFreeDisk(stat.freeBlocksLong * stat.blockSizeLong)
    }

    override fun getTotalRAM(): Long {
        return getMemoryInfo().totalMem
    }

    /**
     * Formats memoryInfo.availMem in the largest unit whose value is strictly above 1. So
     * 3221225472 gives "3 GB", but exactly 1073741824 gives "1024 MB".
     */
    override fun getAvailableFreeRAM(): String {
        return try {
            val memoryInfo = getMemoryInfo()
            val availMem = memoryInfo.availMem
            val df = DecimalFormat("#.##")
            val inMB = availMem / (1024.0 * 1024)
            val inGB = availMem / (1024.0 * 1024 * 1024)
            val inTB = availMem / (1024.0 * 1024 * 1024 * 1024)
            if (inTB > 1) {
                df.format(inTB) + " TB"
            } else if (inGB > 1) {
                df.format(inGB) + " GB"
            } else if (inMB > 1) {
                df.format(inMB) + " MB"
            } else if (availMem / 1024.0 > 1) {
                df.format(availMem / 1024.0) + " KB"
            } else {
                // No ratio is above 1 below 1024 bytes, so for example 512 is shown as "512
                // Bytes".
                df.format(availMem) + " Bytes"
            }
        } catch (e: Exception) {
            logException("Exception in getAvailableFreeRAM:$e")
            "NA"
        }
    }

    /**
     * Counts used bytes on the same filesystem as getTotalDiskSpace, as all blocks minus free
     * blocks. For example, 2,000,000 blocks with 500,000 free at 4096 bytes each gives
     * 6,144,000,000.
     */
    override fun getUsedDiskSpace(): Long {
        val path = Environment.getRootDirectory().absolutePath
        val stat = StatFs(path)
        val total = stat.blockCountLong * stat.blockSizeLong
        val available = stat.freeBlocksLong * stat.blockSizeLong
        return total - available
    }

    override fun getTotalDiskSpace(): Long {
        val path = Environment.getRootDirectory().absolutePath
        val stat = StatFs(path)
        return stat.blockCountLong * stat.blockSizeLong
    }

    /**
     * Each call takes its own memory snapshot, so this figure and getAvailableFreeRAM's may come
     * from different moments.
     */
    override fun getUsedRAM(): Long {
        val memoryInfo = getMemoryInfo()
        return memoryInfo.totalMem - memoryInfo.availMem
    }

    /**
     * Returns true only while the battery broadcast reports the device plugged into USB, AC or a
     * wireless charger. A missing EXTRA_PLUGGED gives -1, which matches none of these. The method
     * reads power state only and makes no network check.
     */
    override fun isConnected(): Boolean {
        val batteryStatus: Intent? =
            IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { iff ->
                context.registerReceiver(null, iff)
            }
        // The sticky intent is asserted non-null, so a null result throws instead of returning
        // false.
        val chargePlug: Int = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        val usbCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
        val acCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_AC
        val wirelessCharge: Boolean = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS
        return usbCharge || acCharge || wirelessCharge
    }

    /**
     * Appends "%" to the capacity reported by BatteryManager, so 87 becomes "87%". Any exception
     * leaves "NA".
     */
    override fun getBatteryPercentage(): String {
        var battery = "NA"
        try {
            val batteryManager =
                context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val batteryPercentage = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            battery = "$batteryPercentage%"
        } catch (e: Exception) {
            logException("Exception in getBatteryPercentage:$e")
        }
        return battery
    }

    @SuppressLint("HardwareIds")
    override fun getSubjectId(): String {
        // Only a SecurityException becomes "NA"; other failures propagate to the caller.
        val deviceID = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (ex: SecurityException) {
            logException("Unable to retrieve Android ID ${ex.message}")
            "NA"
        }
        return deviceID
    }

    /**
     * Uses the current network's country ISO code from the telephony service. It returns "NA" when
     * the code is empty or the lookup throws.
     */
    override fun getSubjectRegion(): String {
        var region = "NA"
        try {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val networkCountryIso = telephonyManager.networkCountryIso
            if (networkCountryIso.isNotEmpty()) {
                region = networkCountryIso
            }
        } catch (e: Exception) {
            logException(e.localizedMessage)
        }
        return region
    }

    /**
     * Reports "YES" when starting an "su" process succeeds; any exception from exec leaves "NO".
     * The started process is destroyed at once, and its output is never read.
     */
    override fun isDeviceRooted(): String {
        var isRooted = "NO"
        try {
            val process = Runtime.getRuntime().exec("su")
            isRooted = "YES"
            try {
                process?.destroy()
            } catch (e: Exception) {
                logException("Exception in isDeviceRooted:$e")
            }
        } catch (e: Exception) {
        }
        return isRooted
    }

    /**
     * Returns a generation label only for mobile connections. It first asks getNetworkTypeName,
     * which also refreshes networkSubTypeName, then maps the active network's subtype to 2G, 3G,
     * 4G or 5G. Wi-Fi, no active network and any subtype not listed all give "NA".
     */
    override fun getNetworkBearer(): String {
        var bearerKeyName = "NA"
        try {
            // getNetworkTypeName can run twice here, once for each branch test, and each run
            // queries the system again.
            if (getNetworkTypeName().equals(KEYNAME_WIFI, ignoreCase = true)) {
                bearerKeyName = "NA"
            } else if (getNetworkTypeName().equals(KEYNAME_MOBILE, ignoreCase = true)) {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo =
                    cm.activeNetworkInfo ?: return "NA"
                when (networkInfo.subtype) {
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_IDEN -> bearerKeyName = KEYNAME_TWOG
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_TD_SCDMA,
                    TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_HSPAP,
                    TelephonyManager.NETWORK_TYPE_UMTS -> bearerKeyName = KEYNAME_THREEG
                    // The literal 19 is matched together with the 4G types.
                    TelephonyManager.NETWORK_TYPE_LTE,
                    TelephonyManager.NETWORK_TYPE_IWLAN,
                    19 -> bearerKeyName = KEYNAME_FOURG
                    TelephonyManager.NETWORK_TYPE_NR -> bearerKeyName = KEYNAME_FIVEG
                }
            }
        } catch (se: SecurityException) {
            logException("Missing permission,android.permission.ACCESS_NETWORK_STATE")
        }
        return bearerKeyName
    }

    override fun getMcc(): String {
        return simDetails(SIM_MCC)
    }

    override fun getMnc(): String {
        return simDetails(SIM_MNC)
    }

    /**
     * Classifies the active network by its subtype name. An empty name is reported as "WiFi"; a
     * non-empty name is reported as "Mobile" and stored in networkSubTypeName. With no active
     * network it returns "NA" and resets that property. A SecurityException is logged and other
     * exceptions are ignored; both leave "NA" and keep the property as it was.
     */
    override fun getNetworkTypeName(): String {
        var typeKeyName = "NA"
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = cm.activeNetworkInfo
            if (netInfo != null) {
                if (TextUtils.isEmpty(netInfo.subtypeName)) {
                    networkSubTypeName = "NA"
                    typeKeyName = KEYNAME_WIFI
                } else {
                    networkSubTypeName = netInfo.subtypeName
                    typeKeyName = KEYNAME_MOBILE
                }
            } else {
                networkSubTypeName = "NA"
            }
        } catch (se: SecurityException) {
            logException("Missing permission,android.permission.ACCESS_NETWORK_STATE")
        } catch (nsme: Exception) {
        }
        return typeKeyName
    }

    /**
     * Splits the SIM operator code after its first three characters: "310260" gives "310" for
     * SIM_MCC and "260" for SIM_MNC. A null code, a code shorter than four characters or any
     * exception gives "NA".
     */
    private fun simDetails(item: Int): String {
        var result = "NA"
        try {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val networkOperator = telephonyManager.simOperator
            if (networkOperator != null && networkOperator.length >= 4) {
                // Any item other than SIM_MCC returns the MNC.
                result = if (item == SIM_MCC) {
                    networkOperator.substring(0, 3)
                } else {
                    networkOperator.substring(3)
                }
            }
        } catch (e: Exception) {
            logException("Error while getting simDetails")
        }
        return result
    }

    /**
     * Appends ";Device:<model>" and then ";Manufacturer:<manufacturer>" to the http.agent system
     * property. Each label is skipped when its value is null or empty.
     */
    override fun getUserAgent(): String {
        var ua = System.getProperty("http.agent")
        val devicename = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        if (devicename != null && devicename.isNotEmpty()) {
            ua += "$DEVICE_LABEL$devicename"
        }
        if (manufacturer != null && manufacturer.isNotEmpty()) {
            ua += "$MANUFACTURER_LABEL$manufacturer"
        }
        return ua
    }

    /**
     * Builds a Device from a fresh run of the getters, and a null orientation becomes
     * Orientation.UNKNOWN. cpuName is "NA" when the CPU info has no "cpu_model" entry, but null
     * when reading it throws IOException. storageAvailable is total minus used, which equals free
     * blocks times block size. Each call also starts an "su" process for the root check and
     * refreshes networkSubTypeName.
     */
    override fun createDeviceDetails(orientation: Orientation?): Device {
        val cpuName: String? = try {
            CPUHandler.getCPUInfo()["cpu_model"] ?: "NA"
        } catch (e: IOException) {
            Log.e(tag, "createDevice: ${e.message}")
            null
        }
        return Device(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            cpuName = cpuName,
            osVersion = getOsVersion(),
            osName = getOsName(),
            platform = getPlatform(),
            locale = getLocale(),
            totalRam = getTotalRAM(),
            usedRam = getUsedRAM(),
            orientation = orientation ?: Orientation.UNKNOWN,
            screenResolution = "${getWidth()} x ${getHeight()}",
            storage = getTotalDiskSpace(),
            storageAvailable = getTotalDiskSpace() - getUsedDiskSpace(),
            isRooted = isDeviceRooted() == "YES",
            deviceBearer =  getNetworkTypeName(),
        )
    }

    /**
     * Sends the message to the injected logger under this class's tag.
     */
    private fun logException(message: String) {
        logger.logException(tag, message)
    }

    /**
     * Formats with up to two fraction digits and no trailing zeros, so 1.5 gives "1.5" and 3.0
     * gives "3"; rounding uses DecimalFormat's default half-even mode.
     */
    private fun floatForm(d: Double): String {
        return DecimalFormat("#.##").format(d)
    }

    /**
     * Fills a new MemoryInfo on every call, so each caller gets its own snapshot.
     */
    override fun getMemoryInfo(): ActivityManager.MemoryInfo {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    @Suppress("DEPRECATION")
    private fun displayMetrics(): Point {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        var size = Point()
        display.getSize(size)
        return size
    }
}
