/*
 * Classifies device memory once: the first detect call reads ActivityManager figures, builds a
 * DeviceProfile and stores it in a volatile cache that later calls return directly.
 */
package com.example.util

import android.app.ActivityManager
import android.content.Context

object DeviceProfileDetector {
    @Volatile private var cached: DeviceProfile? = null

    fun detect(context: Context): DeviceProfile {
        cached?.let { return it }
        val am = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memInfo = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
        val totalRamMb = memInfo.totalMem / (1024 * 1024)
        // Without an ActivityManager, totalMem stays 0 so the RAM range never matches, and the 256
        // MB fallback is above the 192 cutoff.
        val memoryClassMb = am?.memoryClass ?: 256
        // The system low-RAM flag, a known RAM size below 2451 MB, or a small per-app heap all mark the device as low-spec.
        val isLow = am?.isLowRamDevice == true ||
            totalRamMb in 1..2450 ||
            memoryClassMb <= 192
        val profile = DeviceProfile(isLowRam = isLow, totalRamMb = totalRamMb)
        cached = profile
        return profile
    }
}
