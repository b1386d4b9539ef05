package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.model.MediaItem

@Composable
fun WatchScreen(
    detail: MediaItem,
    related: List<MediaItem>,
    watchlistIds: Set<String>,
    initialSeason: Int,
    initialEpisode: Int,
    initialResumePositionMs: Long,
    onRecordProgress: (Long, Long, Int, Int) -> Unit,
    onBack: () -> Unit,
    onOpenRelated: (MediaItem) -> Unit,
    onLoadEpisodes: (Int) -> Unit,
    onToggleWatchlist: (MediaItem) -> Unit,
) {
    Column { Text(detail.title) }
}
