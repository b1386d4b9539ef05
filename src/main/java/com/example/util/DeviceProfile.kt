/*
 * Holds the detected memory profile, and isLowSpecTv just mirrors the low-RAM flag.
 */
package com.example.util

data class DeviceProfile(
    val isLowRam: Boolean,
    val totalRamMb: Long
) {
    fun isLowSpecTv(): Boolean = isLowRam
}
