/*
 * Copies the UI state, replacing liveTrending with the given list.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem

internal fun withTrending(state: GlobalFlixUiState, trending: List<MediaItem>): GlobalFlixUiState =
    state.copy(liveTrending = trending)
