/*
 * Logs a watched progress stream failure as a warning with its stack trace; the collector it is
 * given never receives a value.
 */
package com.example.ui.viewmodel

import android.util.Log
import com.example.data.WatchedProgress
import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs failures of the watched progress stream without emitting anything downstream.
 */
internal class WatchedProgressErrorHandler {
    suspend fun handle(collector: FlowCollector<List<WatchedProgress>>, error: Throwable) {
        Log.w("GlobalFlixVM", "Error observing watched progress", error)
    }
}
