package com.ixvoza.lib.seclibng.utilities.managers

import java.io.File
import java.io.IOException

/**
 * Reads the processor name from /proc/cpuinfo.
 */
object CPUHandler {
    /**
     * Gives "cpu_model" from the "Hardware" line, else the first "model name" line; empty when
     * neither is there.
     */
    @Throws(IOException::class)
    fun getCPUInfo(): Map<String, String> {
        val fields = File("/proc/cpuinfo").readLines()
            .filter { it.contains(':') }
            .map { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        val model = fields.firstOrNull { it.first == "Hardware" }?.second
            ?: fields.firstOrNull { it.first == "model name" }?.second
        return if (model == null) emptyMap() else mapOf("cpu_model" to model)
    }
}
