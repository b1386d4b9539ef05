package com.example.data

import com.example.model.MediaItem

/**
 * Watched progress entry.
 */
data class WatchedProgress(
    val media: MediaItem,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    // Season & episode being watched
    val season: Int = 1,
    val episode: Int = 1,
    val watchedAtMs: Long = 0L
)
