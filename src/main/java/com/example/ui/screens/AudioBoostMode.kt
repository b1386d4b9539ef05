/*
 * Pairs each boost level's millibel gain with its display label; next() wraps from OFF back to
 * BOOST.
 */
package com.example.ui.screens

/**
 * Cycles through the three audio boost levels, with gain in millibels (mB):
 * BOOST = +12 dB, MAX = +20 dB, OFF = 0 dB (flat).
 */
enum class AudioBoostMode(val gainMb: Int, val shortLabel: String) {
    BOOST(1200, "+12dB"),
    MAX(2000, "+20dB"),
    OFF(0, "0dB");

    fun next(): AudioBoostMode = when (this) {
        BOOST -> MAX
        MAX -> OFF
        OFF -> BOOST
    }
}
