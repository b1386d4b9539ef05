/*
 * Copies the UI state, replacing trendingMovies with the given list.
 */
package com.example.ui.viewmodel

import com.example.model.MediaItem

internal fun globalFlixViewModelUiState7(state: GlobalFlixUiState, trending: List<MediaItem>): GlobalFlixUiState =
    state.copy(liveTrending = trending)
