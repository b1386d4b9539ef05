/*
 * Represents the watchlist stream as one of four states: loading, guest, a synced list of items,
 * or an error message.
 */
package com.example.ui.viewmodel

import com.example.model.WatchlistItem

sealed interface WatchlistStreamState {
    data object Loading : WatchlistStreamState
    data object Guest : WatchlistStreamState
    data class Synced(val items: List<WatchlistItem>) : WatchlistStreamState
    data class Error(val message: String) : WatchlistStreamState
}
