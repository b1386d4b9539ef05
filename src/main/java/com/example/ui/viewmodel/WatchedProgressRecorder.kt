/*
 * Holds one playback snapshot for a user, media item, season and episode, including position and
 * duration in milliseconds. Calling record forwards the snapshot unchanged to the repository.
 */
package com.example.ui.viewmodel

import com.example.data.WatchlistRepository
import com.example.model.MediaItem

/**
 * Stores the playback position of a media item for a user; the result is ignored.
 */
internal class WatchedProgressRecorder(
    private val repository: WatchlistRepository,
    private val uid: String,
    private val media: MediaItem,
    private val positionMs: Long,
    private val durationMs: Long,
    private val season: Int,
    private val episode: Int
) {
    suspend fun record() {
        repository.recordWatchedProgress(uid, media, positionMs, durationMs, season, episode)
    }
}
