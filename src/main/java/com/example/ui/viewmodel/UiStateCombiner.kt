/*
 * Bundles the item list and the selected category into a pair, changing neither, for building UI
 * state.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem

/**
 * Pairs the media items with the selected navigation category for the UI state.
 */
internal class UiStateCombiner {
    suspend fun combine(
        items: List<MediaItem>,
        category: NavCategory
    ): Pair<List<MediaItem>, NavCategory> {
        return Pair(items, category)
    }
}
