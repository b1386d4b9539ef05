/*
 * Lets a collector of watchlist stream states collect raw media lists, wrapping each list as
 * Synced before passing it on.
 */
package com.example.ui.viewmodel

import com.example.model.WatchlistItem
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps each watchlist snapshot in a synced stream state.
 */
class SyncedWatchlistCollector(
    private val downstream: FlowCollector<WatchlistStreamState>,
) : FlowCollector<List<WatchlistItem>> {
    override suspend fun emit(value: List<WatchlistItem>) {
        downstream.emit(WatchlistStreamState.Synced(value))
    }
}
